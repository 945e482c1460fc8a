/*
 * Maps a three-way action tracking choice (disabled, enabled or inherit) onto an optional Boolean
 * registry entry at the key for the current form state. Reading turns a missing entry into ENABLED
 * at application level and into INHERIT at any other level. Storing deletes the entry for INHERIT.
 * For the other choices it writes through a registry proxy for the form's domain, but only when
 * the main registry value is missing or differs. getDefaultText picks between two given texts from
 * the application-level value.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionActionTrackingRestrictionsForm
        extends SettingsSectionBaseForm {

    /**
     * Holds DISABLED, ENABLED or INHERIT; the setter stores any int without checking its range.
     */
    protected int mActionTrackingEnabled;

    public static final int DISABLED = 0;
    public static final int ENABLED = 1;
    public static final int INHERIT = 2;

    public void readFromRegistry()
            throws ZXObjectStoreException, ZXRemoteException {
        final HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        final HUBReg.Key regKey = this.getRegKeyForCurrentFormState();
        final Boolean actionTrackingEnabled =
                (Boolean)reg.get(regKey, HUBReg.Entry.ACTION_TRACKING_ENABLED);

        if (actionTrackingEnabled == null) {
            // The application key has no level above it, so a missing entry reads as enabled there
            // instead of inherited.
            if (regKey.equals(HUBReg.Key.APPLICATION)) {
                this.mActionTrackingEnabled = ENABLED;
            } else {
                this.mActionTrackingEnabled = INHERIT;
            }
        } else if (actionTrackingEnabled.booleanValue()) {
            this.mActionTrackingEnabled = ENABLED;
        } else {
            this.mActionTrackingEnabled = DISABLED;
        }
    }

    public void storeInRegistry()
            throws ZXObjectStoreException, ZXRemoteException {
        // A group-level form whose group is not in the user list writes nothing.
        if (this.isForGroupLevel()
                && RegistryHub.getUserList().getGroup(this.mGroup) == null)
        {
            return;
        }
        // The current value is read from the main registry, but all changes go through the proxy
        // for mRegDomain.
        final HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        final HUBReg proxyReg =
                new HUBReg(RegistryHub.getRegistryProxy(this.mRegDomain,
                        "application",
                        "HubRegProxy"));
        final HUBReg.Key regKey = this.getRegKeyForCurrentFormState();
        final Boolean actionTrackingEnabled =
                (Boolean)reg.get(regKey, HUBReg.Entry.ACTION_TRACKING_ENABLED);

        // Choosing INHERIT when a value is stored removes the entry, so this level falls back to
        // the level above it.
        if (this.mActionTrackingEnabled == INHERIT
                && actionTrackingEnabled != null) {
            proxyReg.delete(regKey, HUBReg.Entry.ACTION_TRACKING_ENABLED);
        } else {
            if (this.mActionTrackingEnabled == INHERIT) {
                // INHERIT sätts här, men redan INHERIT sedan innan.
                return;
            } else {
                // Nothing is stored yet, so the choice is written as true for ENABLED and as false
                // otherwise.
                if (actionTrackingEnabled == null) {
                    proxyReg.put(regKey,
                            HUBReg.Entry.ACTION_TRACKING_ENABLED,
                            (this.mActionTrackingEnabled == ENABLED));
                } else if (actionTrackingEnabled.booleanValue() ?
                    this.mActionTrackingEnabled == DISABLED :
                    this.mActionTrackingEnabled == ENABLED)
                {
                    proxyReg.put(regKey,
                            HUBReg.Entry.ACTION_TRACKING_ENABLED,
                            (this.mActionTrackingEnabled == ENABLED));
                }
            }
        }
    }

    /**
     * For a user or group form, reads the application-level value of theEntry and returns
     * ifHelgonFalse only when that value is stored as false. Otherwise, including at application
     * level, it returns ifHelgonTrue.
     */
    public String getDefaultText(final HUBReg.Entry theEntry,
            final String ifHelgonTrue, final String ifHelgonFalse)
            throws ZXObjectStoreException, ZXRemoteException {
        if (this.mUserSeqNo != null || this.mGroup != null) {
            final HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
            // The cast requires that theEntry is stored as a Boolean.
            final Boolean b =
                 (Boolean)reg.get(HUBReg.Key.APPLICATION, theEntry);
            if (b == null || b.booleanValue()) {
                return ifHelgonTrue;
            } else {
                return ifHelgonFalse;
            }
        }

        // Kod-helgon svarar för default
        return ifHelgonTrue;
    }

    public int getmActionTrackingEnabled() {
        return this.mActionTrackingEnabled;
    }

    public void setmActionTrackingEnabled(int mActionTrackingEnabled) {
        this.mActionTrackingEnabled = mActionTrackingEnabled;
    }
}
