/*
 * Handles the identity edit form. Unless cancelled, a form with sequence number -1 is added to the
 * identity list as new, and any other form is applied as a change, both on behalf of the
 * administrator stored in the session. Validation and concurrent-change errors become Struts
 * messages that return the user to the input page. Identity list failures become an
 * InternalServerException, and a clean run forwards to "userlist".
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Receives the form data from the identity edit page and adds or updates the identity in the global identity list accordingly.
 */
public class IdentityAction extends ExceptionAwareAction {

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse rsp)
			throws IOException, ServletException, ActionUserInputException, ActionException, InternalServerException, InvalidUsageException {

		ActionErrors errs = new ActionErrors();
		IdentityForm idform = (IdentityForm)form;

		if (!isCancelled(req)) {
			try {
				IdentityList identityList = RegistryHub.getIdentityList();
				Administrator admin = (Administrator)req.getSession().getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
				
				// -1 is IdentityForm's default, so a form never given a sequence number counts as
				// new.
				if (idform.getmSeqNo() == -1) {
					identityList.add(idform, admin);
				} else {
					identityList.changeIdentity(idform, admin);
				}
			} catch (Identity.InvalidIdentityException e) {
				errs.add("errors", new ActionError(e.getMessageKey()));
			} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
				errs.add("errors", new ActionError(e.getMessageKey()));
			} catch (IdentityList.IdentityListException e) {
				throw new InternalServerException("Error maintaining identity list", e);
			}
		}
		
		if (!errs.empty()) {
			// Indicate where errors occurred
			errs.add("header", new ActionError("user.err.header"));
			errs.add("footer", new ActionError("user.err.footer"));
			saveErrors(req, errs);
			return new ActionForward(mapping.getInput());
		}

		return mapping.findForward("userlist");
	}

}
