/*
 * Struts action that changes the logged-in administrator's password. A cancelled request goes
 * straight to the "success" forward. The administrator is read from the session, and the change
 * runs through UserList.changePassword between GATEKEEPER enter and exit. On any failure the
 * form's passwords are blanked and an ActionUserInputException is thrown. Input errors keep their
 * details; any other exception becomes a generic could-not-save error.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeAdminPasswordAction extends ExceptionAwareAction {
	@Override
	public ActionForward performAction(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest,
			HttpServletResponse pReponse) throws IOException, ServletException, ActionUserInputException, ActionException,
			InternalServerException, InvalidUsageException {
		if (!isCancelled(pRequest)) {
			final Administrator admin = (Administrator)pRequest.getSession().getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
			if (admin == null)
				throw new InvalidUsageException();
			AdminPasswordForm form = (AdminPasswordForm) pForm;
			try {
				RegistryHub.GATEKEEPER.enter();
				RegistryHub.getUserList().changePassword(admin, form);
			} catch (UserDataInputException ex) {
				// Entered passwords are cleared before the form is shown again.
				form.clearPasswords();
				throw new ActionUserInputException(ex.getActionErrors("changeAdminPassword"));				
			} catch (Exception ex) {
				form.clearPasswords();
				throw new ActionUserInputException("changeAdminPassword.err", new ActionError("changeAdminPassword.err.couldNotSavePassword"));
			} finally {
				// Exit sits in finally, so the gatekeeper is released on success and on every
				// exception path.
				RegistryHub.GATEKEEPER.exit();
			}
		}
		return pMapping.findForward("success");
	}
}
