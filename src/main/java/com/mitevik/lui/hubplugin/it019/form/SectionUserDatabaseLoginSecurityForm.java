/*
 * Edits the login-lockout settings, meaning the maximum failed logins and the lock time in
 * minutes, for one registry level: default application, group or user. Each setting is kept twice,
 * as an integer and as the text shown in the form. readFromRegistry fills both from the main
 * registry, including inherited values. validate parses the text back into the integers and
 * records form errors. storeInRegistry writes the integers through the registry proxy, so it
 * depends on validate having run first. An integer of -1 means unset and shows as an empty field.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionUserDatabaseLoginSecurityForm extends SettingsSectionBaseForm {

    /**
     * Integer value used by storeInRegistry; -1 means no value of its own, and the paired _String
     * field holds the form text that validate parses into it.
     */
    private int mMaxNumberOfUnsuccessfulLogins = -1;
    private String mMaxNumberOfUnsuccessfulLogins_String = "";

    private int mLoginLockTimeMinutes = -1;
    private String mLoginLockTimeMinutes_String = "";

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg.Key key = getRegKeyForCurrentFormState();

        // The two-argument get yields null when this level has no entry of its own, which is how
        // an own value is told apart from an inherited one.
        Integer currentSetting = (Integer)reg.get(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS);
        if (currentSetting == null) {
            // current level does not have this setting -> read the inherited setting from higher level
            mMaxNumberOfUnsuccessfulLogins = reg.get(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS, Integer.valueOf(-1));
            // An inherited -1 is shown as an empty field, e.g. no limit anywhere gives "".
            mMaxNumberOfUnsuccessfulLogins_String = mMaxNumberOfUnsuccessfulLogins == -1 ? "" : String.valueOf(mMaxNumberOfUnsuccessfulLogins);
        }
        else {
            mMaxNumberOfUnsuccessfulLogins = currentSetting;
            // A stored 0 or below at group or user level, such as the -1 written by
            // storeInRegistry for an entered 0, is shown as "0" so the explicit switch-off
            // survives a reload; at default level -1 still shows empty.
            if (!isForDefaultApplicationLevel() && mMaxNumberOfUnsuccessfulLogins <= 0) {
                mMaxNumberOfUnsuccessfulLogins_String = "0";
            } else {
                mMaxNumberOfUnsuccessfulLogins_String = mMaxNumberOfUnsuccessfulLogins == -1 ? "" : String.valueOf(mMaxNumberOfUnsuccessfulLogins);
            }
        }

        // Same own-versus-inherited split for the lock time, with the same display rules.
        currentSetting = (Integer)reg.get(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES);
        if (currentSetting == null) {
            mLoginLockTimeMinutes = reg.get(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES, Integer.valueOf(-1));
            mLoginLockTimeMinutes_String = mLoginLockTimeMinutes == -1 ? "" : String.valueOf(mLoginLockTimeMinutes);
        }
        else {
            mLoginLockTimeMinutes = currentSetting;
            if (!isForDefaultApplicationLevel() && mLoginLockTimeMinutes <= 0) {
                mLoginLockTimeMinutes_String = "0";
            } else {
                mLoginLockTimeMinutes_String = mLoginLockTimeMinutes == -1 ? "" : String.valueOf(mLoginLockTimeMinutes);
            }
        }
    } // readFromRegistry()

    @Override
    public void validate(ActionErrors errors, ActionMapping actionMapping, HttpServletRequest request) {
        try {
            // Passes -1 as the default and a lower bound of 1 at default level or 0 below it, so 0
            // is only a valid entry for group or user.
            mMaxNumberOfUnsuccessfulLogins = Util.getValidatedInteger(mMaxNumberOfUnsuccessfulLogins_String, -1, isForDefaultApplicationLevel() ? 1 : 0, null);
        } catch (NumberFormatException ex) {
            // On a parse failure the integer keeps its previous value, and the general message is
            // paired with a marker on the field itself.
            errors.add("errors", new ActionError("plugin/LUI19/include/userDatabaseSettings.err.invalidMaxNumberOfUnsuccessfulLogins", mMaxNumberOfUnsuccessfulLogins_String));
            errors.add("mMaxNumberOfUnsuccessfulLogins_String", new ActionError("plugin/LUI19/app.err.fieldMarker"));
        }

        try {
            if (isForDefaultApplicationLevel()) {
                // registry default level
                mLoginLockTimeMinutes = Util.getValidatedInteger(mLoginLockTimeMinutes_String, -1, 0, null);
                // At default level a maximum without a lock time is rejected, because no higher
                // level can supply one.
                if (mMaxNumberOfUnsuccessfulLogins != -1 && mLoginLockTimeMinutes == -1) {
                    errors.add("errors", new ActionError("plugin/LUI19/include/userDatabaseSettings.err.invalidMissingLoginLockTime", mLoginLockTimeMinutes_String));
                    errors.add("mLoginLockTimeMinutes_String", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                }
            }
            else {
                // lower registry level -> use group or user level
                HUBReg regProxy = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
                // Below default level an empty lock time is acceptable only if the application
                // level has one to inherit, e.g. max 5, empty field and a default-level value of
                // -1 gives an error.
                int loginLockTimeOnDefaultLevel = regProxy.get(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES, Integer.valueOf(-1)).intValue();
                // Tests the raw text before parsing, so the check does not depend on what
                // getValidatedInteger returns for an empty string.
                if (mMaxNumberOfUnsuccessfulLogins != -1 && mLoginLockTimeMinutes_String.isEmpty() && loginLockTimeOnDefaultLevel == -1) {
                    errors.add("errors", new ActionError("plugin/LUI19/include/userDatabaseSettings.err.invalidMissingLoginLockTime", mLoginLockTimeMinutes_String));
                    errors.add("mLoginLockTimeMinutes_String", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                }
                mLoginLockTimeMinutes = Util.getValidatedInteger(mLoginLockTimeMinutes_String, -1, 0, null);
            }
        }
        catch (ZXObjectStoreException | ZXRemoteException ex) {
            // Registry access failures are not user input errors and abort validation as an Error
            // instead of becoming form messages.
            throw new Error("Error during validation", ex);
        }
        catch (NumberFormatException ex) {
            errors.add("errors", new ActionError("plugin/LUI19/include/userDatabaseSettings.err.invalidLoginLockTime", mLoginLockTimeMinutes_String));
            errors.add("mLoginLockTimeMinutes_String", new ActionError("plugin/LUI19/app.err.fieldMarker"));
        }
        // Any negative result is normalised to -1 so storeInRegistry sees a single unset marker.
        if (mLoginLockTimeMinutes < 0) {
            mLoginLockTimeMinutes = -1;
        }
    } // validate()

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {

        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // group has been deleted -> don't store anything in registry
            return;
        }

        // Reads go through the main registry but writes go through this proxy for the form's
        // registry domain.
        HUBReg regProxy = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
        HUBReg.Key key = getRegKeyForCurrentFormState();

        if (!isForDefaultApplicationLevel() && mMaxNumberOfUnsuccessfulLogins == 0) {
            // setting zero for group or user means no inherited setting
            regProxy.put(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS, -1);
        }
        else if (regProxy.get(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS, Integer.valueOf(-1)).intValue() != mMaxNumberOfUnsuccessfulLogins) {
            // The value differs from what the lookup returns: -1 removes this level's entry so it
            // inherits, and anything else is written as its own value.
            if (mMaxNumberOfUnsuccessfulLogins == -1) {
                regProxy.delete(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS);
            }
            else {
                regProxy.put(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS, mMaxNumberOfUnsuccessfulLogins);
            }
        }
        else if (mMaxNumberOfUnsuccessfulLogins == -1) {
            // The submitted value equals what the lookup with a default returns. An unchanged own
            // value stays; an empty field deletes this level's entry (also a stored -1 for an
            // entered 0), so the value comes from inheritance.
            regProxy.delete(key, HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS);
        }

        // Same three-way handling for the lock time as for the maximum above.
        if (!isForDefaultApplicationLevel() && mLoginLockTimeMinutes == 0) {
            // setting zero for group or user means no inherited setting
            regProxy.put(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES, -1);
        }
        else if (regProxy.get(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES, Integer.valueOf(-1)).intValue() != mLoginLockTimeMinutes) {
            if (mLoginLockTimeMinutes == -1) {
                regProxy.delete(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES);
            }
            else {
                regProxy.put(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES, mLoginLockTimeMinutes);
            }
        }
        else if (mLoginLockTimeMinutes == -1) {
            // The empty field matches the lookup's default, so this level's entry is deleted and
            // the value comes from inheritance.
            regProxy.delete(key, HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES);
        }
    } // storeInRegistry()

    //****** Getter and setter methods ******

    public String getmMaxNumberOfUnsuccessfulLogins_String() {
        return mMaxNumberOfUnsuccessfulLogins_String;
    }

    /**
     * Text set here only becomes the stored integer after validate parses it.
     */
    public void setmMaxNumberOfUnsuccessfulLogins_String(String mMaxNumberOfUnsuccessfulLogins_String) {
        this.mMaxNumberOfUnsuccessfulLogins_String = mMaxNumberOfUnsuccessfulLogins_String;
    }

    public String getmLoginLockTimeMinutes_String() {
        return mLoginLockTimeMinutes_String;
    }

    /**
     * Same as the setter above: the lock-time text is parsed by validate before storeInRegistry
     * uses it.
     */
    public void setmLoginLockTimeMinutes_String(String mLoginLockTimeMinutes_String) {
        this.mLoginLockTimeMinutes_String = mLoginLockTimeMinutes_String;
    }
}
