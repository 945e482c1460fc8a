/*
 * Struts login form for administrators. validate() reports a wrong-password error when the request
 * has no "pw" parameter and the stored password is null or empty. The form also holds an
 * Administrator set through initAdministrator(), and isUserValid() accepts it only when one is set
 * and it is not marked deleted.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lib.struts.LoginValidator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class AdminLoginForm extends LoginForm implements LoginValidator {
	private Administrator mAdmin;

	public AdminLoginForm() {
		super("login.msg");
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		assert getmPassword() != null || request.getParameter("pw") != null : "Password was null";
		// an empty password is only rejected if no "pw" request parameter is present
		if (request.getParameter("pw") == null && (getmPassword() == null || getmPassword().isEmpty())) {
			ActionErrors errors = new ActionErrors();
			errors.add("errors", new ActionError("login.err.wrongPassword"));
			return errors;
		}
		// Returning null tells Struts that validation found no errors.
		return null;
	}

	public boolean isUserValid() {
		// A deleted administrator counts as invalid even though the field still holds it.
		return mAdmin != null && !mAdmin.isDeleted();
	}

	public Administrator getAdministrator() {
		return mAdmin;
	}

	public void initAdministrator(Administrator admin) {
		mAdmin = admin;
	}
}
