/*
 * Saves tracking restriction settings through the shared base action, then removes the
 * session-held form. The form stays in the session when the base action throws.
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

public class SetTrackingRestrictionsAction extends SetSettingsBaseAction {

    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {

        ActionForward ret = super.performAction(mapping, form, request,
                response);

        request.getSession().removeAttribute("lui19TrackingRestrictionsSettingsForm");

        return ret;
    }

}
