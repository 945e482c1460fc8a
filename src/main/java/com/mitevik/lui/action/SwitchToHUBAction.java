/*
 * Redirects the user to the HUB's switchFromLUI.do entry point after recording "HUB" as the last
 * used component. The target inside the HUB is the return URL stored in the session if there is
 * one. Otherwise an admin gets a login URL with a disposable password, and any other user gets
 * InvalidUsageException. The redirect carries the stored HUB session ID in the path, along with
 * the encoded target, return page, this session's ID and the window name.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.struts.SwitchFromOtherComponentAction;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBRegistryProxy;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.menu.ListservMenuItem;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SwitchToHUBAction extends ExceptionAwareAction
{
	public static final String ACTION_PATH = "/switchToHUB.do";

	/** HUB base directory; used for constructing HUB base URL */
	public static final String HUB_CONTEXT = "hub";

	public SwitchToHUBAction()
	{}

	@Override
	public ActionForward performAction(ActionMapping actionmapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response) throws InternalServerException,
		IOException, ServletException, ActionUserInputException, ActionException,
		InvalidUsageException, SelectedObjectNotFoundException
	{
		String hubURL, sessionPart, returnPart, menuURL;
		HttpSession session = request.getSession();

		// remember last used component
		PreferencesUser.getFromSession(session).putDefaultEntry(
			PreferencesUser.Key.LAST_COMPONENT_USED_BY_ADMIN, "HUB");

		// A return URL stored in the session by an earlier switch from the HUB takes precedence
		// over building a login URL.
		hubURL = (String)session.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_URL);
		if (hubURL == null)
		{
			// only admins may log in to the HUB with a disposable password
			User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			if (! user.isAdmin())
			{
				throw new InvalidUsageException();
			}
			final int ref = user.getmRef();
			// For example, ref 42 gives "/login.do?ref=42&pw=" followed by the generated password;
			// the whole string is then encoded as the target parameter.
			hubURL = "/login.do?ref=" + ref + "&pw=" + HUBRegistryProxy.createDisposablePassword(ref);
		}

		// menuURL briefly holds the stored HUB session ID; without one, no jsessionid segment is
		// added to the path.
		menuURL = (String)session.getAttribute(
			SwitchFromOtherComponentAction.SESSION_KEY_RETURN_SESSION);
		if (menuURL == null)
		{
			sessionPart = "";
		}
		else
		{
			sessionPart = ";jsessionid=" + menuURL;
		}

		returnPart = "/JSP/index.jsp";
		String baseURL = LUIMain.getHubServerProtocolAndHostForAdmin() + "/" + HUB_CONTEXT;
		// Built from baseURL, "/switchFromLUI.do", the optional jsessionid segment, and the
		// parameters target, return, session and waWindow, each value encoded.
		menuURL = baseURL + "/switchFromLUI.do" + sessionPart + "?" +
			"target" + "=" + Util.encodeURLString(hubURL)
			+ "&" + "return" + "=" + Util.encodeURLString(returnPart) + "&" +
			"session" + "=" + Util.encodeURLString(session.getId()) + 
			"&" + "waWindow" + "=" +
			Util.encodeURLString(ListservMenuItem.getWAWindowNameFromSession(session));
		LUIMain.sLogger.log("Switching admin interface to HUB, using: " + baseURL);
		response.sendRedirect(menuURL);
		// Null because the redirect has already been sent.
		return null;
	}
}
