package com.mitevik.lui.action;

import com.mitevik.lui.form.ListservPasswordForm;
import com.mitevik.lui.model.it019.User;

import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action caches the listserv password for users that provide it inside a password input form after a
 * listserv authentication error had occurred.
 *
 */
public class ListservPasswordAction extends Action {

	/**
	 * The passwords of the input users.
	 */
	public static HashMap<Integer, String> sCachedListservPasswords = new HashMap<> ();

	/**
	 * The passwords of the input admins.
	 */
	public static HashMap<String, String> sCachedAdminListservPasswords = new HashMap<> ();

	public static final String PASSWORD_IS_USER_INPUT_PARAM = "pwuserinput";

	@Override
	public ActionForward perform (ActionMapping inMapping, ActionForm inForm,
			HttpServletRequest inRequest, HttpServletResponse inResponse)

	throws ServletException {
		ListservPasswordForm form = (ListservPasswordForm) inForm;

		User user = (User) inRequest.getSession ().getAttribute (User.SESSION_KEY);

		// Admin passwords are keyed by the host name from the form, user passwords by the user's
		// reference. Both maps are static and shared by all sessions, and a new entry replaces an
		// old one.
		if (user.isAdmin()) {
			synchronized (sCachedAdminListservPasswords) {
				sCachedAdminListservPasswords.put (form.getmAdminHostName (), form.getmPassword ());
			}
		} else {
			synchronized (sCachedListservPasswords) {
				sCachedListservPasswords.put (user.getmRef(), form.getmPassword ());
			}
		}

		String retryUrl = form.getmRetryUrl();
		// The password is already cached when the retry URL is checked, so a rejected URL still
		// leaves it stored.
		if (!isLocalUrl (retryUrl)) {
			throw new ServletException ("Invalid retry URL: " + retryUrl);
		}

		// true makes this a redirect to the retry URL.
		return new ActionForward (retryUrl, true);
	}

	/**
	 * @return <code>true</code> if the supplied URL has neither a scheme nor a host part.
	 */
	private static boolean isLocalUrl (String inUrl) {
		// Backslashes and a leading "//" are rejected, since either can be read as the start of a
		// host part.
		if (inUrl == null || inUrl.indexOf ('\\') >= 0 || inUrl.startsWith ("//")) {
			return false;
		}
		// Only the text before the first '/', '?' or '#' is searched for ':'. So "a/b:c" and
		// "?x=y:z" pass, but "http:x" fails.
		int end = inUrl.length();
		for (char c : new char[] {'/', '?', '#'}) {
			int pos = inUrl.indexOf (c);
			if (pos >= 0 && pos < end) {
				end = pos;
			}
		}
		return inUrl.substring (0, end).indexOf (':') < 0;
	}
}
