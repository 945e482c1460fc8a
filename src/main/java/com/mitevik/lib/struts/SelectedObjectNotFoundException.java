/*
 * Checked exception carrying an ActionException built from the message wrapped in an ActionError
 * and the given forward, optionally with an error key, exposed through a public field.
 */
package com.mitevik.lib.struts;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;

public class SelectedObjectNotFoundException extends Exception
	{
	public final ActionException mActionException;

	public SelectedObjectNotFoundException(String message, ActionForward mapping)
		{
		mActionException = new ActionException(new ActionError(message), mapping);
		}

	public SelectedObjectNotFoundException(String errorKey, String message, ActionForward mapping)
		{
		mActionException = new ActionException(errorKey, new ActionError(message), mapping);
		}
	}
