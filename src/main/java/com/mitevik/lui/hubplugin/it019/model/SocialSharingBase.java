/*
 * Holds the state shared by sharing targets: a display name, an optional icon, a default-enabled
 * flag and a unique ID, while subclasses supply the type and numeric ref. The HUBReg form of
 * initUniqueId strips disallowed characters from the name. It then checks the result against every
 * social media application stored in the registry and appends a counter until no stored app has
 * that ID. Callers must hold SocialSharingSettingsForm.SOCIAL_MEDIA_APP_SYNC so that another
 * thread cannot interleave between the check and the assignment.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.SocialSharingSettingsForm;

import java.io.Serializable;
import java.util.Vector;

public abstract class SocialSharingBase implements Serializable {

    private static final long serialVersionUID = -7930611485165920209L;

    public static final String ALLOWED_ID_CHARS_UPPERCASE_AND_DIGITS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZÃ–Ã„Ãœ0123456789";

    /**
     * Membership list consulted by initUniqueId: any name character not found here is dropped from
     * the ID.
     */
    public static final String ALLOWED_ID_CHARS =
            "abcdefghijklmnopqrstuvwxyzÃ¶Ã¤Ã¼" + ALLOWED_ID_CHARS_UPPERCASE_AND_DIGITS;

    private SocialSharingIcon mIcon;
    private boolean mEnabledByDefault;
    protected String mName;

    private String mUniqueId; //derived from the name, see initUniqueId(HUBReg)

    protected SocialSharingBase(String name,
            SocialSharingIcon icon,
            boolean enabled) {
        mName = name;
        mIcon = icon;
        mEnabledByDefault = enabled;
    }

    public abstract SocialMediaApplicationType getType();
    
    public abstract int getRef();
    
    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * Sets the ID directly, with no character filtering and no duplicate check.
     */
    public void initUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }
    
    /**
     * Initializes a unique id for this {@link SocialMediaSharingApplication} by
     * removing disallowed characters from its name. Appends an increasing
     * number (starting at 2) in case of a naming collision. See {@link #ALLOWED_ID_CHARS}.
     */
    public void initUniqueId(HUBReg socialMediaAppsFromHUBReg) throws ZXObjectStoreException, ZXRemoteException {
        // This check runs only when assertions are enabled; otherwise the lock requirement goes
        // unchecked.
        assert Thread.holdsLock(SocialSharingSettingsForm.SOCIAL_MEDIA_APP_SYNC);

        StringBuilder uniqueId = new StringBuilder();
        for (int i = 0; i < mName.length(); i++) {
            char letter = mName.charAt(i);
            //the first character of the id is uppercase
            if (uniqueId.isEmpty()) {
                // Uppercasing applies while the builder is still empty, so when leading characters
                // are dropped, the first accepted one is still uppercased; a name of myApp gives
                // MyApp.
                letter = Character.toUpperCase(letter);
            }
            if (ALLOWED_ID_CHARS.indexOf(letter) > -1) {
                uniqueId.append(letter);
            }
        }
        String candidateId = uniqueId.toString();
        // The counter is incremented before use, so the first suffix tried is 2: with MyApp taken,
        // candidates run MyApp2, then MyApp3, and so on.
        int appendedNumber = 1;
        while (isDuplicateId(candidateId, socialMediaAppsFromHUBReg)) {
            appendedNumber++;
            // Each candidate appends the number to the stripped base, not to the previous
            // candidate, so suffixes never pile up.
            candidateId = uniqueId.toString() + appendedNumber;
        }
        mUniqueId = candidateId;
    }

    private boolean isDuplicateId(String uniqueId, HUBReg socialMediaAppsFromHUBReg) throws ZXObjectStoreException, ZXRemoteException {
        // Rereads every registry entry under SOCIAL_MEDIA_APPLICATION on each call, so
        // initUniqueId rescans the registry once per candidate. Each stored value is cast to
        // SocialMediaSharingApplication, and any other type would throw ClassCastException.
        for (HUBReg.Entry entry : (Vector<HUBReg.Entry>) (Vector) socialMediaAppsFromHUBReg.getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION)) {
            SocialMediaSharingApplication existingApp = (SocialMediaSharingApplication) socialMediaAppsFromHUBReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, entry);
            if (Util.areObjectsEqual(existingApp.getUniqueId(), uniqueId)) {
                return true;
            }
        }
        return false;
    }

    public SocialSharingIcon getIcon() {
        return mIcon;
    }

    public void setIcon(SocialSharingIcon icon) {
        mIcon = icon;
    }

    public boolean isEnabledByDefault() {
        return mEnabledByDefault;
    }

    public void setEnabledByDefault(boolean enabledByDefault) {
        mEnabledByDefault = enabledByDefault;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // Trims the name and keeps null as null. The unique ID is not recomputed when the name
        // changes.
        mName = name == null ? null : name.trim();
    }
}
