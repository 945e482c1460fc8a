/*
 * Edits the create-target-groups permission as a three-state value: true, false, or null for
 * inherit. The value lives at the registry key chosen by the base form's current state.
 * readFromRegistry loads both the application-level ceiling and this key's own value from the main
 * registry. The string getter and setter translate the field to and from InheritTrueFalse names
 * for the form. storeInRegistry writes the field back through a registry proxy, deleting the entry
 * when it is null.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

/**
 * Target groups restrictions section in User Settings dialog
 */
public class SectionTargetGroupRestrictionsForm extends SettingsSectionBaseForm {

    /** Enable creating target groups */
    private Boolean mCreateTargetGroupsAllowed;
    /** Highest (maximum allowed permissions through all variants) allowing of option creating TG */
    private boolean mAppLevelCreateTargetGroupsAllowed;

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        // Read app level value
        Boolean appLevelCreateTargetGroups = (Boolean) reg.get( HUBReg.Key.APPLICATION,
                HUBReg.Entry.CREATE_TARGET_GROUPS_ALLOWED );
        // An absent application-level entry counts as allowed, so the ceiling defaults to true.
        mAppLevelCreateTargetGroupsAllowed = (appLevelCreateTargetGroups == null ? true : appLevelCreateTargetGroups);

        mCreateTargetGroupsAllowed = (Boolean) reg.get( key, HUBReg.Entry.CREATE_TARGET_GROUPS_ALLOWED );

        // With both mGroup and mUserSeqNo null the form is at the top level, which has no parent
        // to inherit from, so a missing entry is shown as TRUE rather than INHERIT.
        if ( mGroup == null && mUserSeqNo == null && mCreateTargetGroupsAllowed == null) {
            // Config level always has value defined
            mCreateTargetGroupsAllowed = true;
        }
    }

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        // A group-level form whose group is no longer found in the user list writes nothing at
        // all.
        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // Skip group level for removed group
            return;
        }

        // The stored value is read from the main registry only for comparison; every change goes
        // through the proxy for mRegDomain.
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy( mRegDomain, "application",
                "HubRegProxy" ) );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        if ( mCreateTargetGroupsAllowed == null ) {
            // Remove inherited value
            regProxy.delete( key, HUBReg.Entry.CREATE_TARGET_GROUPS_ALLOWED );
        } else {
            // Set lower-level value
            Boolean regCreateTargetGroupsAllowed = (Boolean) reg.get( key,
                    HUBReg.Entry.CREATE_TARGET_GROUPS_ALLOWED );

            // Puts only when the key has no stored value or the != check against the stored
            // Boolean holds; otherwise the registry is left untouched.
            if ( regCreateTargetGroupsAllowed == null || mCreateTargetGroupsAllowed != regCreateTargetGroupsAllowed ) {
                regProxy.put( key, HUBReg.Entry.CREATE_TARGET_GROUPS_ALLOWED, mCreateTargetGroupsAllowed );
            }
        }
    }

    public String getmCreateTargetGroupsAllowed_String() {
        if ( mCreateTargetGroupsAllowed == null ) {
            return InheritTrueFalse.INHERIT.toString();
        }
        return ( mCreateTargetGroupsAllowed ? InheritTrueFalse.TRUE : InheritTrueFalse.FALSE ).toString();
    }

    public void setmCreateTargetGroupsAllowed_String( String value ) {
        // Any name other than TRUE or FALSE, INHERIT included, leaves the field null, so the next
        // storeInRegistry deletes the entry.
        InheritTrueFalse val = InheritTrueFalse.valueOf( value );

        if ( val == InheritTrueFalse.TRUE ) {
            mCreateTargetGroupsAllowed = true;
        } else if ( val == InheritTrueFalse.FALSE ) {
            mCreateTargetGroupsAllowed = false;
        } else {
            mCreateTargetGroupsAllowed = null;
        }
    }

    public boolean ismAppLevelCreateTargetGroupsAllowed() {
        return mAppLevelCreateTargetGroupsAllowed;
    }

}
