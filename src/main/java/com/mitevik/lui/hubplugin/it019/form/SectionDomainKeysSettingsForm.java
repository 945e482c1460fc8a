package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

/**
 * Form section for two DKIM flags. Each flag is tri-state: null means inherit from the level
 * above, and TRUE or FALSE is a value of its own.
 */
public class SectionDomainKeysSettingsForm extends SettingsSectionBaseForm
{
    //////////////////////////////////////////////////////////////////////////////////////////
    // Private members to hold form data

    // Sign outgoing messages for DKIM by default
    private Boolean mSignForDKIMByDefault;
    /**
     * Application-level values are read separately so the page can show what would be inherited.
     * An unset value reads as false.
     */
    private boolean mAppLevelSignForDKIMByDefault;

    // Allow users to decide about DKIM signing of outgoing messages
    private Boolean mUserMayDecideAboutDKIMSigning;
    private boolean mAppLevelUserMayDecideAboutDKIMSigning;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Form data reading and storing methods

    /**
     * Reads registry values and assigns corresponding form members
     * @throws ZXObjectStoreException, ZXRemoteException
     */
    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        Boolean value;

        // Sign outgoing messages for DKIM by default
        value = (Boolean) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.SIGN_FOR_DKIM_BY_DEFAULT);
        mAppLevelSignForDKIMByDefault = (value == null) ? false : value.booleanValue();
        mSignForDKIMByDefault = (Boolean) reg.get(regKey, HUBReg.Entry.SIGN_FOR_DKIM_BY_DEFAULT);

        // define an application level default if it is not defined
        if (mGroup == null && mUserSeqNo == null && mSignForDKIMByDefault == null) {
            // At application level nothing can be inherited, so an unset flag is shown as false
            // instead of inherit.
            mSignForDKIMByDefault = false;
        }

        // Allow users to decide about DKIM signing of outgoing messages
        value = (Boolean) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING);
        mAppLevelUserMayDecideAboutDKIMSigning = (value == null) ? false : value.booleanValue();
        mUserMayDecideAboutDKIMSigning = (Boolean) reg.get(regKey, HUBReg.Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING);

        // define an application level default if it is not defined
        if (mGroup == null && mUserSeqNo == null && mUserMayDecideAboutDKIMSigning == null) {
            mUserMayDecideAboutDKIMSigning = false;
        }
    }

    /**
     * Stores the form contents in the registry
     * @throws ZXObjectStoreException, ZXRemoteException
     */
    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        // work only for existing groups or applications- level or for user level,
        // if the group is not found then we simply return OK without any errors
        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            return;
        }

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));

        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        Boolean oldValue;

        // save SIGN_FOR_DKIM_BY_DEFAULT
        {
            // Inherit deletes the entry on every save, without checking whether one exists.
            if (mSignForDKIMByDefault == null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.SIGN_FOR_DKIM_BY_DEFAULT);
            } else {
                // save
                oldValue = (Boolean) reg.get(regKey, HUBReg.Entry.SIGN_FOR_DKIM_BY_DEFAULT);

                // The stored value is unboxed and compared by value, so an equal stored value
                // causes no write.
                if (oldValue == null || mSignForDKIMByDefault != oldValue.booleanValue()) {
                    proxyReg.put(regKey, HUBReg.Entry.SIGN_FOR_DKIM_BY_DEFAULT, mSignForDKIMByDefault);
                }
            }
        }
        // save USER_MAY_DECIDE_ABOUT_DKIM_SIGNING
        {
            if (mUserMayDecideAboutDKIMSigning == null) {
                // undefine
                proxyReg.delete(regKey, HUBReg.Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING);
            } else {
                // save
                oldValue = (Boolean) reg.get(regKey, HUBReg.Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING);

                if (oldValue == null || mUserMayDecideAboutDKIMSigning != oldValue.booleanValue()) {
                    proxyReg.put(regKey, HUBReg.Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING, mUserMayDecideAboutDKIMSigning);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // getters and setters

    public String getmSignForDKIMByDefault_String() {
        if (mSignForDKIMByDefault == null) {
            return InheritTrueFalse.INHERIT.toString();
        }
        return (mSignForDKIMByDefault.booleanValue()) ? InheritTrueFalse.TRUE.toString() : InheritTrueFalse.FALSE.toString();
    }

    public void setmSignForDKIMByDefault_String(String pse) {
        // Any value other than TRUE or FALSE, INHERIT included, sets the flag to null.
        InheritTrueFalse value = InheritTrueFalse.valueOf(pse);

        if (value == InheritTrueFalse.TRUE) {
          mSignForDKIMByDefault = true;
        } else if (value == InheritTrueFalse.FALSE) {
          mSignForDKIMByDefault = false;
        } else {
          mSignForDKIMByDefault = null;
        }
    }

    public boolean ismAppLevelSignForDKIMByDefault() {
        return mAppLevelSignForDKIMByDefault;
    }

    public void setmAppLevelSignForDKIMByDefault(boolean appLevelSignForDKIMByDefault) {
        this.mAppLevelSignForDKIMByDefault = appLevelSignForDKIMByDefault;
    }

    public String getmUserMayDecideAboutDKIMSigning_String() {
        if (mUserMayDecideAboutDKIMSigning == null) {
            return InheritTrueFalse.INHERIT.toString();
        }
        return (mUserMayDecideAboutDKIMSigning.booleanValue()) ? InheritTrueFalse.TRUE.toString() : InheritTrueFalse.FALSE.toString();
    }

    public void setmUserMayDecideAboutDKIMSigning_String(String pse) {
        // As above, anything but TRUE or FALSE means inherit.
        InheritTrueFalse value = InheritTrueFalse.valueOf(pse);

        if (value == InheritTrueFalse.TRUE) {
            mUserMayDecideAboutDKIMSigning = true;
        } else if (value == InheritTrueFalse.FALSE) {
            mUserMayDecideAboutDKIMSigning = false;
        } else {
            mUserMayDecideAboutDKIMSigning = null;
        }
    }

    public boolean ismAppLevelUserMayDecideAboutDKIMSigning() {
        return mAppLevelUserMayDecideAboutDKIMSigning;
    }

    public void setmAppLevelUserMayDecideAboutDKIMSigning(
            boolean mAppLevelUserMayDecideAboutDKIMSigning) {
        this.mAppLevelUserMayDecideAboutDKIMSigning = mAppLevelUserMayDecideAboutDKIMSigning;
    }

}
