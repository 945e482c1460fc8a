package com.mitevik.lui.hosted.model;

import org.apache.struts.action.ActionError;

/**
 * Carries an ActionError for the return page. No message or cause is passed to Exception, so
 * getMessage returns null.
 */
public class ListOrGroupFieldsNowIncompatibleException extends Exception
{
	/**
	 * The action error to be sent back to the user in the return page.
	 */
	public final ActionError mActionError;

	/**
	 * Constructor for the exception.
	 * 
	 * @param actionError The action error describing the problem.
	 */
	public ListOrGroupFieldsNowIncompatibleException(ActionError actionError)
	{
		mActionError = actionError;
	}
}
