/*
 * Deletes one identity, chosen by the seq_no request parameter, on behalf of the logged-in
 * administrator, and sends identity list errors back to the input page. It extends Action
 * directly, so it runs outside ExceptionAwareAction's shared lock and catch-all handling.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Initiates removal of chosen identity object.
 */
public class DeleteIdentityAction extends Action  {

	public DeleteIdentityAction() {
	}

	public ActionForward perform(
		final ActionMapping aActionMapping, 
		final ActionForm aActionForm, 
		final HttpServletRequest aRequest, 
		final HttpServletResponse aResponse) throws IOException, ServletException	{

		try {
			final String lSeqNo = aRequest.getParameter("seq_no");

			// The assert runs only when assertions are enabled. Otherwise a missing parameter
			// reaches Integer.parseInt, which throws NumberFormatException, as it does for any
			// non-numeric value, and nothing here catches it.
			assert lSeqNo != null : "seq_no parameter was missing";

			Administrator administrator = (Administrator)(aRequest.getSession().getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY));

			RegistryHub.getIdentityList().delete(Integer.parseInt(lSeqNo), administrator);
		}
		catch (IdentityList.IdentityListException ex) {
			ActionErrors errors = new ActionErrors();

			errors.add("header", new ActionError("user.err.headerDelete"));
			// The exception supplies its own message key, which is placed between the delete
			// header and the footer.
			errors.add("errors", new ActionError(ex.getMessageKey()));
			errors.add("footer", new ActionError("user.err.footer"));

			saveErrors(aRequest, errors);

			return new ActionForward(aActionMapping.getInput());
		}

		return aActionMapping.findForward("success");
	}
}
