package com.mitevik.lib.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form of the login panel.
 *
 */
public class LoginForm
extends ActionForm
{

	/**
	 * Session attribute name under which this form is kept.
	 */
	public static final String SESSION_KEY = "com.mitevik.lib.LoginForm$sessionKey";

	/** prefix added to the relevant key for a bad login error message */
	private final String mErrorKeyPrefix;

	private String mUsername;
	private String mPassword;


	/**
	 * @param errorKeyPrefix prefix added to the relevant key for a bad login error message
	 */
	public LoginForm(final String errorKeyPrefix) {
		mErrorKeyPrefix = errorKeyPrefix;
	}

	/**
	 * @return The username provided in the login form.
	 */
	public String getmUsername()
	{
		return mUsername;
	}

	/**
	 * @param username The username to set.
	 */
	public void setmUsername(final String username)
	{
		String result;

		if (username != null) {
			// Trimming makes a username of only blanks empty, so validate rejects it.
			result = username.trim();
		} else {
			result = username;
		}

		mUsername = result;
	}

	/**
	 * @return The password provided in the login form.
	 */
	public String getmPassword()
	{
		return mPassword;
	}

	/**
	 * @param password The password to set.
	 */
	public void setmPassword(final String password)
	{
		mPassword = password;
	}

	@Override
	public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request){
		final ActionErrors result = new ActionErrors();

		// Only the username is checked here; an empty password passes.
		if (mUsername == null || mUsername.isEmpty()) {
			// The password is cleared whenever the username is missing.
			mPassword = ""; //(clear the password)
			// The error key is the prefix plus ".loginFailed". For example, prefix "app" gives
			// "app.loginFailed".
			result.add("errors", new ActionError(mErrorKeyPrefix + ".loginFailed"));
		}

		return result;
	}
}
