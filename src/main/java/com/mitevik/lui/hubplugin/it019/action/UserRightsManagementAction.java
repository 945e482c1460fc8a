/*
 * Handles the user rights management page. OK and APPLY both store the form: OK then forwards
 * home, while APPLY redirects back to the input page. Cancel goes home without storing.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UserRightsManagementAction extends ExceptionAwareAction {

    public static final String OK_BUTTON = "OK";
    public static final String APPLY_BUTTON = "APPLY";

    public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, InternalServerException, ZXObjectStoreException, ZXRemoteException {
        // Cancel is checked first, so a cancelled request never stores even if OK or APPLY is also
        // present.
        if (isCancelled(request)) {
            return mapping.findForward("home");
        }
        // The form is cast and stored only on OK or APPLY. Any other submit skips storing and
        // redirects back to the input page.
        if( (request.getParameter( OK_BUTTON ) != null) ||
            (request.getParameter( APPLY_BUTTON ) != null) ) {
            UserRightsManagementForm urmf = (UserRightsManagementForm)form;
            urmf.store();
        }
        if( request.getParameter( OK_BUTTON ) != null ) {
            return mapping.findForward("home");
        }

        // Reached by APPLY after storing, or by any other non-cancel submit, and redirects back to
        // the input page.
        return new ActionForward(mapping.getInput(), true);
    }

}
