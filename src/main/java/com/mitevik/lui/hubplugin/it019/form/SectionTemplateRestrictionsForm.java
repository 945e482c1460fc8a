/*
 * Edits the create-templates permission as a three-state value (true, false, or null for inherit)
 * at the registry key for the current form state. readFromRegistry fills the field and an
 * application-level ceiling from the main registry, and the form uses the InheritTrueFalse string
 * accessors to show and change it. storeInRegistry then writes the field back through a registry
 * proxy, or deletes the entry when the field is null.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

/**
 * Template restrictions section in User Settings dialog
 */
public class SectionTemplateRestrictionsForm extends SettingsSectionBaseForm {

    /** Enable creating templates */
    private Boolean mCreateTemplatesAllowed;
    /** Highest (maximum allowed permissions through all variants) allowing of option creating templates */
    private boolean mAppLevelCreateTemplatesAllowed;

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        // Read app level value
        Boolean appLevelCreateTemplates = (Boolean) reg.get( HUBReg.Key.APPLICATION,
                HUBReg.Entry.CREATE_TEMPLATES_ALLOWED );
        // Without an application-level entry, creating templates is treated as allowed, so the
        // ceiling is true.
        mAppLevelCreateTemplatesAllowed = (appLevelCreateTemplates == null ? true : appLevelCreateTemplates);

        mCreateTemplatesAllowed = (Boolean)reg.get( key, HUBReg.Entry.CREATE_TEMPLATES_ALLOWED );

        // At the top level, where both mGroup and mUserSeqNo are null, nothing can be inherited,
        // so a missing entry is read as true.
        if ( mGroup == null && mUserSeqNo == null && mCreateTemplatesAllowed == null) {
            // Config level always has value defined
            mCreateTemplatesAllowed = true;
        }
    }

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
         // Skips all writes for a group-level form whose group the user list no longer returns.
         if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // Skip group level for removed group
            return;
        }

        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy( mRegDomain,
                "application", "HubRegProxy" ) );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        if ( mCreateTemplatesAllowed == null ) {
            // Remove inherited value
            regProxy.delete( key, HUBReg.Entry.CREATE_TEMPLATES_ALLOWED );
        } else {
            // Set lower-level value
            Boolean regCreateTemplatesAllowed = (Boolean) reg.get( key,
                    HUBReg.Entry.CREATE_TEMPLATES_ALLOWED );

            // A put is issued when the key is empty or the != check with the stored Boolean holds;
            // otherwise nothing is written.
            if ( regCreateTemplatesAllowed == null || mCreateTemplatesAllowed != regCreateTemplatesAllowed ) {
                regProxy.put( key, HUBReg.Entry.CREATE_TEMPLATES_ALLOWED, mCreateTemplatesAllowed );
            }
        }
    }

    public String getmCreateTemplatesAllowed_String() {
        if ( mCreateTemplatesAllowed == null ) {
            return InheritTrueFalse.INHERIT.toString();
        }
        return (mCreateTemplatesAllowed ? InheritTrueFalse.TRUE : InheritTrueFalse.FALSE).toString();
    }

    public void setmCreateTemplatesAllowed_String( String value ) {
        // TRUE and FALSE set the field; every other name clears it to null, meaning inherit.
        InheritTrueFalse val = InheritTrueFalse.valueOf( value );

        if ( val == InheritTrueFalse.TRUE ) {
            mCreateTemplatesAllowed = true;
        } else if ( val == InheritTrueFalse.FALSE ) {
            mCreateTemplatesAllowed = false;
        } else {
            mCreateTemplatesAllowed = null;
        }
    }

    public boolean ismAppLevelCreateTemplatesAllowed() {
        return mAppLevelCreateTemplatesAllowed;
    }

}
