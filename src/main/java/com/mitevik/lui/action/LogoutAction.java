package com.mitevik.lui.action;

import com.mitevik.lib.struts.SwitchFromOtherComponentAction;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.GroupLoginForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * It does what its name suggests.
 *
 */
public class LogoutAction extends Action {

	@Override
	public ActionForward perform (	ActionMapping inMapping,
			ActionForm inForm,
			HttpServletRequest inRequest,
			HttpServletResponse inResponse)

	throws IOException, ServletException {
		HttpSession session = inRequest.getSession();
		// These attributes, and the window name below, are read before the session is invalidated,
		// because it cannot be read afterwards.
		String theSwitchFromReturnSessionId = (String) session.getAttribute (SwitchFromOtherComponentAction.SESSION_KEY_RETURN_SESSION);
		boolean isSwitchedComponent = session.getAttribute (SwitchFromOtherComponentAction.SESSION_KEY_RETURN_URL) != null;

		String theLogoutForward = "/login.do?mPrepareForLogin=true&mWindowName=" + GroupLoginForm.getWindowName (session);

		invalidateSession (session, session.getAttribute ("com.mitevik.lib.LoginForm$sessionKey") != null);	// Invalidate the session, perform manual logout only if a user is present

		// A session switched in from another component goes back through the hub with the hub's
		// return session id. It also sends two URL-encoded paths: this component's logout, then
		// the login page.
		if (isSwitchedComponent) {
			String returnUrl = LUIMain.getHubServerProtocolAndHostForAdmin() + "/hub/switchFromLUI.do;jsessionid=" + theSwitchFromReturnSessionId +
			"?target=" + Util.encodeURLString ("/logout.do") +
			"&return=" + Util.encodeURLString (theLogoutForward);

			LUIMain.sLogger.log ("Switching admin interface to HUB");
			inResponse.sendRedirect (returnUrl);
			return null;
		}
		else {
			return new ActionForward (theLogoutForward, true);
		}
	}

	/**
	 * Invalidates the supplied session, and optionally performs the
	 * necessary actions to record a manual logout.
	 *
	 * @param inSession the session to be invalidated.
	 * @param inHasSessionUser if this is <code>true</code>, a user is
	 * associated with the session; if it is <code>false</code>, there is
	 * no user associated with this session (for example, if the
	 * session has timed out).
	 */
	public static void invalidateSession (HttpSession inSession, boolean inHasSessionUser) {
		// The manual-logout flag is set on the stored login form before invalidation. With a user
		// present, that form must be in the session.
		if (inHasSessionUser) {
			((GroupLoginForm) inSession.getAttribute ("com.mitevik.lib.LoginForm$sessionKey")).
			setmManualLogoutPerformed (true);
		}
		inSession.invalidate();
	}
}
