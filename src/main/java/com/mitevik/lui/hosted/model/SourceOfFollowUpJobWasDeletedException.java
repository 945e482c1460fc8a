/*
 * Exception raised when a follow-up job's source job has been deleted, carrying the job's seq-no
 * and type name.
 */
package com.mitevik.lui.hosted.model;

public class SourceOfFollowUpJobWasDeletedException
	extends IncompatibleOrMissingSourceJobException
{
	public SourceOfFollowUpJobWasDeletedException(String jobSeqNo, String jobTypeName)
	{
		super("app.err.sendExceptionSourceOfFollowUpJobDeleted", jobSeqNo, jobTypeName);
	}
}
