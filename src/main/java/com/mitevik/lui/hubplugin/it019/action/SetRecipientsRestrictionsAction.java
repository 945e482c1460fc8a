/*
 * Saves recipient restriction settings through the shared base action, but only on OK or cancel.
 * It then removes the session-held form and lets `InitialUserSettingsPages` choose the next page,
 * starting from the base action's forward.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.adminui.InitialUserSettingsPages;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetRecipientsRestrictionsAction extends SetSettingsBaseAction {

    public static final String OK = "OK";
    
    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {
        // Without OK and without cancel, the request redirects back to the input page and nothing
        // is stored.
        if (request.getParameter(OK) == null && !isCancelled(request)) {
            // back to settings
            return new ActionForward(mapping.getInput(), true);

        }

        ActionForward ret = super.performAction(mapping, form, request,
                response);

        HttpSession session = request.getSession();
        
        session.removeAttribute("lui19RecipientsRestrictionsSettingsForm");
        
        // The forward from the base action, either home or the validated return page, is passed in
        // with the session and mapping; whatever that call returns is the final forward.
        return InitialUserSettingsPages.getSubsequentPage(session, mapping, ret);
    }

}
