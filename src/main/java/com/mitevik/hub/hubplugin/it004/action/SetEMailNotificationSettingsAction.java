package com.mitevik.hub.hubplugin.it004.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.hubplugin.it004.form.EMailNotificationSettingsForm;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that saves e mail notification general settings
 */
public class SetEMailNotificationSettingsAction extends ExceptionAwareAction {
    @Override
    public ActionForward performAction(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws ServletException, ActionException, InternalServerException {

        if (isCancelled(request)) {
            return mapping.findForward("home");
        }

        String domain = (String) request.getSession().getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);
        if (domain == null || domain.isEmpty()) {
            throw new InternalServerException("Error while trying to set general settings: domain not found");
        }

        try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()){
            EMailNotificationSettingsForm f = EMailNotificationSettingsForm.class.cast(form);
            f.storeDataInRegistry(domain);
        } catch (ZXObjectStoreException | ZXRemoteException ex){
            throw new InternalServerException("Unable to store settings in registry", ex);
        }

        return mapping.findForward("home");

    }
}
