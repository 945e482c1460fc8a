/*
 * Exception raised when a follow-up job's source job has not yet been delivered, carrying the
 * job's seq-no and type name.
 */
package com.mitevik.lui.hosted.model;

public class SourceOfFollowUpJobYetUndeliveredException
	extends IncompatibleOrMissingSourceJobException
{
	public SourceOfFollowUpJobYetUndeliveredException(String jobSeqNo, String jobTypeName)
	{
		super("app.err.sendExceptionSourceOfFollowUpJobYetUndelivered", jobSeqNo, jobTypeName);
	}
}
