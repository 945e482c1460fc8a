/*
 * Saves the report preferences through the inherited flow and afterwards removes the report
 * preferences form from the session.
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
 * Stellt Aktion bereit, um die Report-Einstellungen zu speichern.
 *
 */
public class ChangeReportPreferencesAction extends ChangePreferencesAction {

    @Override
    public ActionForward performAction(
            ActionMapping    mapping,
            ActionForm         form,
            HttpServletRequest request,
            HttpServletResponse  response)
            throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {

        // Exceptions from the parent, such as those for missing rights or a wrong form, leave the
        // session form in place.
        ActionForward f = super.performAction(mapping, form, request, response);

        // The form is also removed when the request was cancelled, since the parent returns a
        // forward then as well.
        request.getSession().removeAttribute("reportPreferencesForm");

        return f;
    }

}
