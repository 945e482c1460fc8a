package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Base of a settings page of the LUI plug-in. A page reads its values from the HUB registry when
 * its menu item is clicked (PluginMain.prepareMenuItem) and stores them when it is submitted
 * (SetSettingsBaseAction). Most pages hold one or more SettingsSectionBaseForm sections and hand
 * these calls on to them; the level (application, group or user) is chosen by the constructor.
 */
public abstract class SettingsBaseForm extends ActionForm implements SettingsSection {

    /**
     * Loads the form's values from the main HUB registry.
     */
    public abstract void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException, InternalServerException;

    @Override
    public abstract void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException, InternalServerException, UserDataActionException;

    /**
     * Nothing to do after storing unless a page says otherwise.
     */
    @Override
    public void doAfterStoreInRegistry(ActionMapping mapping)
        throws ActionException, InternalServerException {
    }

    /**
     * Called for a submit that stays on the page (no OK, no cancel); nothing to do by default.
     */
    public void doAfterFormSubmit()
        throws ZXObjectStoreException, ZXRemoteException {
    }
}
