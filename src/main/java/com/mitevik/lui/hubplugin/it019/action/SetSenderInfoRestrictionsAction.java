/*
 * Saves sender info restriction settings through the shared base action, then removes the
 * session-held form. It needs no OK parameter, unlike the listserv and recipients actions.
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

public class SetSenderInfoRestrictionsAction extends SetSettingsBaseAction {

    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {

        ActionForward ret = super.performAction(mapping, form, request,
                response);

        // Only reached when the base action returns normally, so a failed store leaves the form in
        // the session.
        request.getSession().removeAttribute("lui19SenderInfoRestrictionsSettingsForm");

        return ret;
    }

}
