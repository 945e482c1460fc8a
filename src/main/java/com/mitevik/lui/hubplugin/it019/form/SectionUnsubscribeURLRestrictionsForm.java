/*
 * Edits whether the unsubscribe URL drop-in is optional, as true, false, or null for inherit, at
 * the registry key for the current form state. readFromRegistry reads the application-level value
 * and this key's value from the main registry. Unlike the create-permission sections, a missing
 * value here defaults to false. The form reads and sets the field as InheritTrueFalse names.
 * storeInRegistry writes it through a registry proxy, deleting the entry for null.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

/**
 * Unsubscribe URL restrictions section in User Settings dialog
 */
public class SectionUnsubscribeURLRestrictionsForm extends SettingsSectionBaseForm {

    /** Whether the unsubscribe URL drop-in is optional */
    private Boolean mUnsubscribeURLDropInOptional;
    /** Highest (maximum allowed permissions through all variants) of option */
    private boolean mAppLevelUnsubscribeURLDropInOptional;

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        // Read app level value
        Boolean appLevelUnsubscribeURLDropInOptional = (Boolean) reg.get( HUBReg.Key.APPLICATION,
                HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL );
        // A missing application-level entry means the drop-in is not optional, so this ceiling
        // defaults to false.
        mAppLevelUnsubscribeURLDropInOptional = (appLevelUnsubscribeURLDropInOptional == null) ? false : appLevelUnsubscribeURLDropInOptional;

        mUnsubscribeURLDropInOptional = (Boolean)reg.get( key, HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL );

        // When mGroup and mUserSeqNo are both null the form is at the top level; with no parent to
        // inherit from, a missing entry becomes false.
        if ( mGroup == null && mUserSeqNo == null && mUnsubscribeURLDropInOptional == null) {
            // Config level always has value defined
            mUnsubscribeURLDropInOptional = false;
        }
    }
    
    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
         // A group-level form for a group absent from the user list returns before touching the
         // registry.
         if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // Skip group level for removed group
            return;
        }

        // Compares against the main registry but sends every put and delete through the proxy for
        // mRegDomain.
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy( mRegDomain,
                "application", "HubRegProxy" ) );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        if ( mUnsubscribeURLDropInOptional == null ) {
            // Remove inherited value
            regProxy.delete( key, HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL );
        } else {
            // Set lower-level value
            Boolean regUnsubscribeUrlDropInOptional = (Boolean) reg.get( key,
                    HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL );

            // Writes when the key holds no value or the != check with the stored Boolean holds;
            // otherwise the registry keeps its entry.
            if ( regUnsubscribeUrlDropInOptional == null || mUnsubscribeURLDropInOptional != regUnsubscribeUrlDropInOptional ) {
                regProxy.put( key, HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL, mUnsubscribeURLDropInOptional );
            }
        }
    }

    public String getmUnsubscribeURLDropInOptional_String() {
        if ( mUnsubscribeURLDropInOptional == null ) {
            return InheritTrueFalse.INHERIT.toString();
        }
        // Example: a stored false is shown as FALSE, whereas a null field is shown as INHERIT.
        return (mUnsubscribeURLDropInOptional ? InheritTrueFalse.TRUE : InheritTrueFalse.FALSE).toString();
    }

    public void setmUnsubscribeURLDropInOptional_String( String value ) {
        // Names other than TRUE or FALSE set null, so storeInRegistry later deletes the key's
        // entry.
        InheritTrueFalse val = InheritTrueFalse.valueOf( value );

        if ( val == InheritTrueFalse.TRUE ) {
            mUnsubscribeURLDropInOptional = true;
        } else if ( val == InheritTrueFalse.FALSE ) {
            mUnsubscribeURLDropInOptional = false;
        } else {
            mUnsubscribeURLDropInOptional = null;
        }
    }

    public boolean ismAppLevelUnsubscribeURLDropInOptional() {
        return mAppLevelUnsubscribeURLDropInOptional;
    }

}
