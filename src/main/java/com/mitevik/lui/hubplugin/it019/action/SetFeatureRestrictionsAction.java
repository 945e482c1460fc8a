/*
 * Handles the feature restrictions submit. The shared base action processes the form and picks the
 * forward, and then the feature restrictions form is cleared from the session so a later visit
 * does not reuse it.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetFeatureRestrictionsAction
extends SetSettingsBaseAction {

	@Override
	public ActionForward performAction(ActionMapping     mapping,
										  ActionForm        form,
										  HttpServletRequest   request,
										  HttpServletResponse  response)
	throws ServletException,
	ActionException,
	InternalServerException {

		// The removal below runs only if this call returns normally; on an exception the form
		// remains in the session.
		ActionForward	forward	= super.performAction(mapping, form, request, response);

		request.getSession().removeAttribute("lui19FeatureRestrictionsSettingsForm");
		return forward;
	}

}
