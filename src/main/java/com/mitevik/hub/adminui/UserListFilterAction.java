/*
 * Handles a filter request without doing any work of its own and sends the browser back to the
 * mapping's input page.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.struts.InternalServerException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UserListFilterAction extends ExceptionAwareAction
{

	public UserListFilterAction()
	{
	}


	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, InternalServerException
	{
		// The true flag makes this a client redirect, not a forward, so reloading the resulting
		// page does not resend the request.
		return new ActionForward(mapping.getInput(), true);
	}

}
