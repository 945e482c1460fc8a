/*
 * Stores the listserv connection settings through the shared base action, but only when the
 * request carries the OK parameter or is a cancel. After the base action returns, it removes the
 * session-held form.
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

public class SetListservConnectionAction extends SetSettingsBaseAction {

    public static final String OK = "OK";
    
    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {
        // Any other submit redirects back to the input page without storing, so the session form
        // keeps its current values.
        if (request.getParameter(OK) == null && !isCancelled(request)) {
            // back to settings
            return new ActionForward(mapping.getInput(), true);

        }

        ActionForward ret = super.performAction(mapping, form, request,
                response);

        // Only reached when the base action returns normally; if storing throws, the session form
        // is kept.
        request.getSession().removeAttribute("lui19ListservSettingsForm");

        return ret;
    }

}
