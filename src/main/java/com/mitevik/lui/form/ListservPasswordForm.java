/*
 * Struts form holding a user-entered password together with a retry URL and an admin host name.
 * The URL and host name are fixed by the constructor; only the password has a setter.
 */
package com.mitevik.lui.form;

import org.apache.struts.action.ActionForm;

public class ListservPasswordForm extends ActionForm
{
	public static final String NAME = "listservPasswordForm";

	private String mPassword;

	private String mRetryUrl;
	private String mAdminHostName;

	public ListservPasswordForm(
			final String retryUrl,
			final String adminHostName)
	{
		mRetryUrl = retryUrl;
		mAdminHostName = adminHostName;
	}

	public String getmPassword() {
		return mPassword;
	}

	public void setmPassword(final String password) {
		this.mPassword = password;
	}

	public String getmRetryUrl() {
		return mRetryUrl;
	}

	public String getmAdminHostName() {
		return mAdminHostName;
	}
}
