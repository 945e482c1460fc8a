/*
 * Exception raised when a follow-up job's source job was not sent to the same dataset, carrying
 * the job's seq-no and type name.
 */
package com.mitevik.lui.hosted.model;

public class SourceOfFollowUpJobNotSentToSameDatasetException
	extends IncompatibleOrMissingSourceJobException
{
	public SourceOfFollowUpJobNotSentToSameDatasetException(String jobSeqNo, String jobTypeName)
	{
		super("app.err.sendExceptionSourceOfFollowUpJobNotSentToSameDataset", jobSeqNo, jobTypeName);
	}
}
