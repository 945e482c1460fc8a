/*
 * Exception raised when a follow-up job's source job is not personally tracked, carrying the job's
 * seq-no and type name.
 */
package com.mitevik.lui.hosted.model;

public class SourceOfFollowUpJobNotPersonallyTrackedException
	extends IncompatibleOrMissingSourceJobException
{
	public SourceOfFollowUpJobNotPersonallyTrackedException(String jobSeqNo, String jobTypeName)
	{
		super("app.err.sendExceptionSourceOfFollowUpJobNotPersonallyTracked", jobSeqNo, jobTypeName);
	}
}
