/*
 * Exception raised when a follow-up job's source job is no longer suitable, carrying the job's
 * seq-no and type name.
 */
package com.mitevik.lui.hosted.model;

public class SourceOfFollowUpJobNoLongerSuitableException
	extends IncompatibleOrMissingSourceJobException
{
	public SourceOfFollowUpJobNoLongerSuitableException(String jobSeqNo, String jobTypeName)
	{
		super("app.err.sendExceptionSourceNotSuitableForJobResponse", jobSeqNo, jobTypeName);
	}
}
