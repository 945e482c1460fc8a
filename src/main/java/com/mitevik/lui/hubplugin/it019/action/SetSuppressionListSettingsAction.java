/*
 * Handles the submit of the suppression list settings page. When the request carries the
 * create-empty parameter, the settings form stored in the session creates and uses an empty
 * suppression list, scoped to the selected group if one is set and otherwise to the logged-in
 * user, and control goes back to the parent page. Any other submit goes to the base settings
 * action, and the session form is then dropped.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExtendablePropertyResourceBundle;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetSuppressionListSettingsAction extends SetSettingsBaseAction {
    
    public static final String CREATE_EMPTY_SUPPRESSION_LIST = "createAndUseEmptySuppressionList";

    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {

        HttpSession s = request.getSession();
        // Only the presence of the parameter counts; its value is ignored.
        if( request.getParameter( CREATE_EMPTY_SUPPRESSION_LIST ) != null ) {

            // read resources
            Locale locale = ( Locale )s.getAttribute( "org.apache.struts.action.LOCALE" );
            // Without a Struts locale in the session, the bundle is loaded for the default locale.
            ResourceBundle bundle = locale != null ? ResourceBundle.getBundle( "com.mitevik.hub.adminui.res.HUBAdminUIResources", locale ) : ResourceBundle.getBundle( "com.mitevik.hub.adminui.res.HUBAdminUIResources" );
            // The cast requires the loaded bundle to be an ExtendablePropertyResourceBundle, or it
            // throws ClassCastException.
            ExtendablePropertyResourceBundle fb = ( ExtendablePropertyResourceBundle )bundle;
            
            // The form comes from the session, not from the form argument, so it must already be
            // stored under this key before this branch runs.
            SuppressionListSettingsForm form2 = (SuppressionListSettingsForm)s.getAttribute("lui19SuppressionListSettingsForm");
            
            String group = (String)s.getAttribute( SelectGroupAction.SESSION_KEY_GROUP );

            try {
                // A selected group wins: the user name is passed only when no group is selected,
                // and the unused argument is null.
                if( group != null ) {
                    form2.createAndUseEmptySuppressionList(fb, null, group);
                }
                else {
                    User user = (User)s.getAttribute(User.SESSION_KEY);
                    form2.createAndUseEmptySuppressionList(fb, user.getmUserName(), null);
                }
            }
            catch( ZXObjectStoreException | ZXRemoteException e ) {
                throw new InternalServerException(
                        "Unable to set suppression list settings", e );
            }

            // This path returns before the session form is removed below, so the form stays in the
            // session.
            return returnToParent(mapping, request);
        }        
        
        ActionForward ret = super.performAction(mapping, form, request,
                response);

        // The form is removed only after the base action has run, so that action can still use it.
        s.removeAttribute("lui19SuppressionListSettingsForm");
        
        return ret;
    }
    
}
