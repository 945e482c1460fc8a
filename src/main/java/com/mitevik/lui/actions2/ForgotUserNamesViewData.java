/*
 * Form model for the forgotten-user-names page: it holds the address the user enters and the
 * Referer header captured when the model is created. After its account scan, ForgotUserNamesAction
 * sets the login URL, or sets it to null when the matching accounts use different login contexts.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ForgotUserNamesViewData extends Struts2ViewData {
	private String mEmailAddress;
	private String mRefererURL;
	private String mLoginURL;

	public static final String SESSION_KEY = ForgotUserNamesViewData.class.getSimpleName() + ".sessionKey";

	public ForgotUserNamesViewData(ResourceBundle pBundle, HttpServletRequest pRequest) {
		super(pBundle);

		final String lRefererURL = pRequest.getHeader("Referer");

		// A missing or empty Referer leaves mRefererURL null.
		if (lRefererURL != null && lRefererURL.length() > 0)
			mRefererURL = lRefererURL;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String pEmailAddress) {
		mEmailAddress = pEmailAddress;
	}

	public String getRefererURL() {
		return mRefererURL;
	}

	/**
	 * May be null if the accounts associated with the address
	 * have no common login-context.
	 */
	public String getLoginURL() {
		return mLoginURL;
	}

	public void setLoginURL(String pLoginURL) {
		mLoginURL = pLoginURL;
	}
}
