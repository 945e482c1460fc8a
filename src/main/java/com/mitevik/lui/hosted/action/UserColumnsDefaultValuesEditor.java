package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.form.UserColumnsDefaultValuesForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;

/**
 * Utility for UserColumnsDefaultValuesForm
 */
public class UserColumnsDefaultValuesEditor
{
	/**
	 * Request parameter used to specify selected column.
	 */
	public static final String PARAM_COLUMN_FOR_DEFAULT_EDIT = "col";

	/**
	 * Request parameter used to accept changes.
	 */
	public static final String ACCEPT_DEFAULT_VALUE_CHANGES = "accept";

	/**
	 * Request parameter used to cancel changes.
	 */
	public static final String CANCEL_DEFAULT_VALUE_CHANGES = "cancel";

	/**
     * Constructor
     */
    public UserColumnsDefaultValuesEditor()
    {
    }

	/**
	 * Handles cancel, accept and column selection requests for default value editing.
	 *
	 * @return the given forward if the request was handled, otherwise null
	 */
	public ActionForward processRequest(HttpServletRequest request, UserColumnsDefaultValuesForm form, ActionForward forward) throws ActionUserInputException, InternalServerException
	{
		// Cancel takes precedence over accept, and accept over column selection, when several
		// parameters arrive together.
		if (request.getParameter(CANCEL_DEFAULT_VALUE_CHANGES) != null)
		{
			// Selecting -1 leaves no default value selected for editing.
			form.selectDefaultValueForEdit(-1);
		}
		else if (request.getParameter(ACCEPT_DEFAULT_VALUE_CHANGES) != null)
		{
			form.saveDefaultValueChanges(request);
		}
		else
		{
			String columnIndexValue = request.getParameter(PARAM_COLUMN_FOR_DEFAULT_EDIT);
			if (columnIndexValue != null)
			{
				// A non-numeric "col" value makes Integer.parseInt throw NumberFormatException,
				// which is not caught here.
				form.selectDefaultValueForEdit(Integer.parseInt(columnIndexValue));
			}
			else
			{
				// A null forward tells the caller that the request was not handled here.
				forward = null;
			}
		}

		return forward;
	}
}
