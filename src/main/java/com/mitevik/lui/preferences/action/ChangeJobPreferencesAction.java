/*
 * Saves the job preferences through the inherited flow and then drops the job preferences form
 * from the session.
 */
package com.mitevik.lui.preferences.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stellt Aktion bereit, um die mandantenunabhängigen Job-Einstellungen zu speichern.
 *
 */
public class ChangeJobPreferencesAction extends ChangePreferencesAction {

    @Override
    public ActionForward performAction(
            ActionMapping    pMapping,
            ActionForm         pForm,
            HttpServletRequest pRequest,
            HttpServletResponse  pResponse)
            throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
    {

        // Permission checks, cancel handling and forward selection all happen in the parent; an
        // exception there skips the removal below.
        ActionForward f = super.performAction(pMapping, pForm, pRequest, pResponse);

        // The removal also runs when the user cancelled, because the parent returns a forward in
        // that case too.
        pRequest.getSession().removeAttribute("jobPreferencesForm");

        return f;
    }

}
