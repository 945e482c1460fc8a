package com.mitevik.hub.hubplugin.it004.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.hubplugin.it004.form.ApplicationGeneralSettingsForm;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.ZXObjectStoreException;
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
 * Action that saves HUB engine general settings
 */
public class SetGeneralSettingsAction extends ExceptionAwareAction {
    public static final String BACKUP = "backup";
    public static final String SANDBOX_BACKUP = "sandbox";


    @Override
    public ActionForward performAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws ServletException, ActionException, InternalServerException{

        // parse request

        if (isCancelled(request)) {
            return mapping.findForward("home");
        }

        if(request.getParameter(BACKUP)!=null) {
            RegistryHub.getBackupMaster().triggerBackup(BackupMaster.BackupType.REGULAR);
            return new ActionForward(mapping.getInput(), true);
        }

        // test bed backup
        if(request.getParameter(SANDBOX_BACKUP)!=null) {
            RegistryHub.getBackupMaster().triggerBackup(BackupMaster.BackupType.TEST_BED);
            return new ActionForward(mapping.getInput(), true);
        }

        // save form data

        String domain = (String) request.getSession().getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);
        if (domain == null || domain.isEmpty()) {
            throw new InternalServerException("Error while trying to set general settings: domain not found");
        }

        try(Gatekeeper gk = RegistryHub.GATEKEEPER.enter()){
            ApplicationGeneralSettingsForm f = ApplicationGeneralSettingsForm.class.cast(form);
            f.storeDataInRegistry(domain);
        }catch(ZXObjectStoreException ex){
            throw new InternalServerException("Unable to store settings in registry", ex);
        }

        return mapping.findForward("home");
    }
}
