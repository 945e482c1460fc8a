package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import org.apache.struts.action.ActionMapping;

/**
 * A submitted settings form that SetSettingsBaseAction stores: both the settings pages
 * (SettingsBaseForm) and the section forms used directly as a page (SettingsSectionBaseForm).
 */
public interface SettingsSection {

    /**
     * Writes the form's values through the registry proxy of the LUI domain.
     */
    void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException, InternalServerException, UserDataActionException;

    /**
     * Runs after a successful storeInRegistry, while the registry gatekeeper is still held.
     */
    void doAfterStoreInRegistry(ActionMapping mapping)
        throws ActionException, InternalServerException;
}
