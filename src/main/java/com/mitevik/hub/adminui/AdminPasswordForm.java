/*
 * Struts form bean that carries the old, new and confirmation passwords for an administrator
 * password change.
 */
package com.mitevik.hub.adminui;

import org.apache.struts.action.ActionForm;

public class AdminPasswordForm extends ActionForm {
	private String mOldPassword;
	private String mNewPassword;
	private String mConfirmPassword;
	
	public void setmNewPassword(String pNewPassword) {
		mNewPassword = pNewPassword;
	}
	
	public void setmConfirmPassword(String pConfirmPassword) {
		mConfirmPassword = pConfirmPassword;
	}	
	
	public void setmOldPassword(String pOldPassword) {
		mOldPassword = pOldPassword;
	}
	
	public String getmNewPassword() {
		return mNewPassword;
	}
	
	public String getmConfirmPassword() {
		return mConfirmPassword;
	}
	
	public String getmOldPassword() {
		return mOldPassword;
	}

	/**
	 * Empty strings, not null, keep the non-null asserts in Administrator.applyNewPassword
	 * satisfied if this form is submitted again.
	 */
	public void clearPasswords() {
	    mOldPassword = "";
	    mNewPassword = "";
	    mConfirmPassword = "";
	}
}
