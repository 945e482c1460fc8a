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

/**
 * Saves user rights and then lets the initial user settings sequence pick the next page.
 */
public class SetUserRightsAction extends SetSettingsBaseAction {
    
    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {

        ActionForward ret = super.performAction(mapping, form, request,
                response);

        HttpSession session = request.getSession();
        
        // Removed on both save and cancel, but not when the base action throws.
        session.removeAttribute("lui19UserRightSettingsForm");

        // The forward returned is the one InitialUserSettingsPages chooses, which is given the
        // base result as its input.
        return InitialUserSettingsPages.getSubsequentPage( session, mapping, ret );
    }

}
