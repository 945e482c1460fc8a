/*
 * Stores the caller's return URL and session value in the HTTP session, then redirects to the
 * requested target path. Targets that do not begin with exactly one slash, or that contain a
 * backslash, are rejected with a 400 error.
 */
package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SwitchFromOtherComponentAction extends Action
{

	public static final String TARGET_PARAM        = "target";
	public static final String RETURN_URL_PARAM    = "return";
	public static final String RETURN_SESSION_PARAM = "session";

	/**
	 * Class.toString() includes the "class " prefix, so the key reads "class
	 * com.mitevik.lib.struts.SwitchFromOtherComponentAction#return".
	 */
	public static final String SESSION_KEY_RETURN_URL        = SwitchFromOtherComponentAction.class + "#" + RETURN_URL_PARAM;
	public static final String SESSION_KEY_RETURN_SESSION    = SwitchFromOtherComponentAction.class + "#" + RETURN_SESSION_PARAM;

	public ActionForward perform(
		ActionMapping pMapping,
		ActionForm pForm,
		HttpServletRequest request,
		HttpServletResponse response) throws IOException, ServletException 
	{
		
		final HttpSession lSession = request.getSession();

		final String lReturnURL = request.getParameter(RETURN_URL_PARAM);
		// A request without the parameter clears any value stored by an earlier switch, so a stale
		// return URL is not kept.
		if(lReturnURL != null)
		{
			lSession.setAttribute(SESSION_KEY_RETURN_URL, lReturnURL);
		}
		else
		{
			lSession.removeAttribute(SESSION_KEY_RETURN_URL);
		}
		final String lReturnSession = request.getParameter(RETURN_SESSION_PARAM);
		if(lReturnSession != null)
		{
			lSession.setAttribute(SESSION_KEY_RETURN_SESSION, lReturnSession);
		}
		else
		{
			lSession.removeAttribute(SESSION_KEY_RETURN_SESSION);
		}

		final String lTarget = request.getParameter(TARGET_PARAM);
		// The session attributes are already updated before this check, even when the target is
		// then rejected; returning null means Struts performs no forward.
		if(!isApplicationRelativePath(lTarget))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		// The true flag makes this a client redirect rather than a server-side forward.
		return new ActionForward(lTarget, true);
	}

	/**
	 * @return true if the given path denotes a location inside this application
	 */
	private static boolean isApplicationRelativePath(final String pPath)
	{
		// "/home.do" passes, "//example.org" fails the second test, "/a\b" fails the third, and
		// null fails the first.
		return pPath != null
			&& pPath.startsWith("/")
			&& !pPath.startsWith("//")
			&& pPath.indexOf('\\') < 0;
	}
}
