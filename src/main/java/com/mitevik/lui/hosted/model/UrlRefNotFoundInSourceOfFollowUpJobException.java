package com.mitevik.lui.hosted.model;

/**
 * Thrown when a URL reference is not found in the source job of a follow-up job.
 */

public class UrlRefNotFoundInSourceOfFollowUpJobException extends IncompatibleOrMissingSourceJobException
	{

	public UrlRefNotFoundInSourceOfFollowUpJobException(String sourceJobDescription, String sourceJobID)
		{
		// Uses the same message key as TrackedLinkNotFoundInSourceOfFollowUpJobException.
		super("app.err.sendExceptionTrackedLinkInSourceOfFollowUpJobNotFound", sourceJobDescription, sourceJobID);
		}

	}
