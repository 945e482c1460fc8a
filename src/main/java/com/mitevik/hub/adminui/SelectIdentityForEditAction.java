/*
 * Prepares the session's identity form for editing: with a seq_no parameter it loads that identity
 * from the registry, stores it in the session and copies its data into the form, otherwise it
 * leaves an empty form, then forwards to "edit".
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.InternalServerException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Prepare the IdentityForm with information from the selected Identity before
 * starting to edit it.
 * 
 */
public class SelectIdentityForEditAction extends ExceptionAwareAction
{
	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,InternalServerException
	{
		HttpSession session = request.getSession();
		IdentityForm idForm = (IdentityForm) session.getAttribute("identityForm");
		String id = request.getParameter("seq_no");

		// get information about the selected/new identity from registry			
		if (idForm == null || id == null)
		{
			idForm = new IdentityForm();
			session.setAttribute("identityForm", idForm);
		}			
		
		if (id != null)
		{
			IdentityList list = RegistryHub.getIdentityList();
			// parseInt throws NumberFormatException when seq_no is not an integer.
			Identity identity = list.get(Integer.parseInt(id));
			assert identity != null : "Identity was not found";
			// Assertions run only when enabled, so this check rejects a missing identity
			// regardless.
			if (identity == null)
			{
				throw new ServletException("Identity was not found");
			}
			session.setAttribute(Identity.SESSION_KEY, identity);
			identity.modelToBean(idForm);
		}

		return mapping.findForward("edit");
	}
}
