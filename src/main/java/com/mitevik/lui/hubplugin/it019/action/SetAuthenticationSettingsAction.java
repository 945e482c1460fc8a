package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.adminui.InitialUserSettingsPages;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Authentication settings page that returns to itself after each edit and finishes only on OK or
 * cancel.
 */
public class SetAuthenticationSettingsAction extends SetSettingsBaseAction {

	public static final String USER_ACTION = "userAction";
	public static final String OK = "OK";

	public enum UserAction { TOGGLE_PAGE, SHOW_ONE_TIME_PASSWORD_CONTROLS }

	public SetAuthenticationSettingsAction() {
	}

	@Override
	public ActionForward performAction(ActionMapping     mapping,
										  ActionForm        form,
										  HttpServletRequest   request,
										  HttpServletResponse  response)
	throws ServletException,
	ActionException,
	InternalServerException {
		// The menu or the initial settings put the form in the session before the page, and OK or cancel removes it;
		// a page posted again after that has none (Struts cannot make one), which is a use the page does not support
		if(form == null) {
			throw new ActionException(new ActionError("app.err.invalidUsage"));
		}
		// OK or cancel ends editing. The base action handles the form, then the session form is
		// dropped so the next visit starts with a new one.
		if(request.getParameter(OK) != null || isCancelled(request)) {
			// wrap up after edits
			ActionForward   forward	= super.performAction(mapping, form, request, response);
			HttpSession		session	= request.getSession();

			session.removeAttribute("lui19AuthenticationSettingsForm");
			// The form is removed only after the base action has run on it.
			return InitialUserSettingsPages.getSubsequentPage(session, mapping, forward);
		}
		else {
			AuthenticationSettingsForm  authenticationSettingsForm	= (AuthenticationSettingsForm)form;

			String  userAction	= request.getParameter(USER_ACTION);
			// Any other userAction value, including none at all, leaves the one-time password flag
			// as it is.
			if(UserAction.SHOW_ONE_TIME_PASSWORD_CONTROLS.toString().equals(userAction)) {
				authenticationSettingsForm.getUserAuthentication().setDefineNewPassword(true);
			}

			try {
				authenticationSettingsForm.doAfterFormSubmit();
			}
			catch (ZXObjectStoreException | ZXRemoteException e) {
				// Store failures are reported as server errors, not as user input errors.
				throw new InternalServerException("Unable to store authentication settings", e);
			}
			// back to same page
			return new ActionForward(mapping.getInput(), true);
		}
	}

}
