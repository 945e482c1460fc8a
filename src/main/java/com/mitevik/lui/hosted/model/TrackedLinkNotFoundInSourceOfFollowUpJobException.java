package com.mitevik.lui.hosted.model;

/**
 * Thrown when a tracked link is not found in the source job of a follow-up job.
 */

public class TrackedLinkNotFoundInSourceOfFollowUpJobException extends IncompatibleOrMissingSourceJobException
	{

	public TrackedLinkNotFoundInSourceOfFollowUpJobException(String sourceJobDescription, String sourceJobID)
		{
		// Passes the message key, the source job description and the source job ID to the base
		// exception.
		super("app.err.sendExceptionTrackedLinkInSourceOfFollowUpJobNotFound", sourceJobDescription, sourceJobID);
		}

	}
