package com.mitevik.lui.hosted.subs.model;

/**
 * This exception is thrown when a recursive subreplacement is defined within a replacement for a placeholder, which would cause an infinite replacment loop.
 */
public class InvalidRecursiveReplacementException
extends Exception
{
	public InvalidRecursiveReplacementException(String subplaceholderName)
	{
		super();
		mPlaceholder = subplaceholderName;
	}

	public final String mPlaceholder;

	@Override
	public String getMessage()
	{
		// The message is built here because the constructor passes none to Exception.
		return "Invalid recursive replacement error detected for '" + mPlaceholder + "'";
	}
}
