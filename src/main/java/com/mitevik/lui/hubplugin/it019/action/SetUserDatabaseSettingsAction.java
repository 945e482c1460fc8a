/*
 * Handles three submits on the user database settings page. One sets a registry flag to unlock
 * locked user databases. One reloads inherited hidden-plugin settings into the form. Any other
 * request saves through the shared base action and removes the session-held form. Registry
 * exceptions from any branch become an `InternalServerException`.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.SectionHiddenUserDatabasePluginsForm;
import com.mitevik.lui.hubplugin.it019.form.UserDatabaseSettingsForm;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetUserDatabaseSettingsAction extends SetSettingsBaseAction {
    public static final String UNLOCK_ACCOUNTS_BUTTON = "unlockAccountsButton";
    public static final String RELOAD = "reload";

    public ActionForward performAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            ActionException, InternalServerException {
        try {
            // The registry domain is read from the "LUI" plugin properties and used to build a
            // proxy for the application registry.
            if( request.getParameter( UNLOCK_ACCOUNTS_BUTTON ) != null ) {
                String regDomain = SessionAwarePluginServlet.getPluginProperties( "LUI" ).getIniString("RegistryDomain", "");
                HUBReg reg = new HUBReg( RegistryHub.getRegistryProxy(regDomain, "application", "HubRegProxy") );
                
                reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.UNLOCK_LOCKED_USER_DATABASES, true);
                // Records in the session that unlock was requested; the form itself is not stored.
                request.getSession().setAttribute(UNLOCK_ACCOUNTS_BUTTON, true);
                
                // Redirects back to the input page, so the user stays on the settings form.
                return new ActionForward( mapping.getInput(), true);
            }
            else if( request.getParameter( RELOAD ) != null ) {
                SectionHiddenUserDatabasePluginsForm hiddenDatabasePluginsForm = (( UserDatabaseSettingsForm ) form).getmHiddenDatabasePlugins();
                // Only an inheriting section reloads. Otherwise "reload" just redirects back with
                // the form unchanged.
                if( hiddenDatabasePluginsForm.isInherit() ) {
                    hiddenDatabasePluginsForm.reloadInheritedSettings();
                }
                return new ActionForward( mapping.getInput(), true);
            }
            
            // Only requests with neither unlock nor reload reach the normal save path.
            ActionForward ret = super.performAction(mapping, form, request,
                    response);
    
            request.getSession().removeAttribute("lui19UserDatabaseSettingsForm");
    
            return ret;
        }
        catch( ZXObjectStoreException | ZXRemoteException e ) {
            throw new InternalServerException(
                    "Unable to apply user database settings", e );
        }
        
    }

}
