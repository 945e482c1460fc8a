/*
 * Edits which attachment types are allowed, at the application scope or at a narrower group or
 * domain scope. Reading always fetches the application-wide value first. The narrower scopes can
 * also inherit that value, which appears as an extra INHERITED choice. The options built during
 * reading feed a radio-button list. Storing writes through a registry proxy for the form's domain,
 * and a null selection deletes the scoped entry.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.model.v06.AttachmentType;

import java.util.Vector;

public class SectionAttachmentRestrictionsForm
        extends SectionUploadRestrictionsBaseForm {
    /**
     * A null value means inherited: it maps to the INHERITED option, and storing it deletes the
     * scoped entry.
     */
    private AttachmentType.Restriction mAttachmentTypeRestriction;

    private Vector<RestrictionOption> mRestrictionOptions;

    public void readFromRegistry()
            throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());

        // The option list is rebuilt on every read, so it reflects the current system value each
        // time.
        this.mRestrictionOptions = new Vector<>();
        // This application-wide value, with its default, supplies the inherited choice and its
        // label suffix.
        AttachmentType.Restriction systemRestriction =
            reg.get(
                HUBReg.Key.APPLICATION,
                HUBReg.Entry.ATTACHMENT_TYPE_RESTRICTION,
               Defaults.ATTACHMENT_TYPE_RESTRICTION);

        if (this.getCurrentFormState() == FormState.APPLICATION) {
            this.mAttachmentTypeRestriction = systemRestriction;
        } else {
            // A scope without its own entry keeps null here, which the form then shows as the
            // INHERITED option.
            this.mAttachmentTypeRestriction =
                (AttachmentType.Restriction)reg.get(this.getRegKeyForCurrentFormState(),
                    HUBReg.Entry.ATTACHMENT_TYPE_RESTRICTION);

            // The inherited option comes first, only below the application level, since the
            // application scope has nothing to inherit from.
            this.mRestrictionOptions.add(new RestrictionOption(null, systemRestriction));
        }

        for (AttachmentType.Restriction restriction : AttachmentType.Restriction.values()) {
            this.mRestrictionOptions.add(new RestrictionOption(restriction, systemRestriction));
        }
    }

    public void storeInRegistry()
            throws ZXObjectStoreException, ZXRemoteException {
        // A group-level form whose group no longer exists in the user list writes nothing.
        if (this.isForGroupLevel()
                && RegistryHub.getUserList().getGroup(this.mGroup) == null) {
            return;
        }

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(this.mRegDomain,
                "application",
                "HubRegProxy"));
        HUBReg.Key regKey = this.getRegKeyForCurrentFormState();

        // Deleting the entry makes the scope fall back to the system value.
        if (this.mAttachmentTypeRestriction == null) {
            proxyReg.delete(regKey, HUBReg.Entry.ATTACHMENT_TYPE_RESTRICTION);
        } else {
            // The current value is read from the main registry, but writes go through the proxy.
            // An unchanged value is therefore not rewritten.
            AttachmentType.Restriction currentValue =
                (AttachmentType.Restriction)reg.get(regKey,
                    HUBReg.Entry.ATTACHMENT_TYPE_RESTRICTION);

            if (currentValue == null || this.mAttachmentTypeRestriction != currentValue)
                proxyReg.put(regKey,
                    HUBReg.Entry.ATTACHMENT_TYPE_RESTRICTION,
                    this.mAttachmentTypeRestriction);
        }
    }

    public @NotNull String getmAttachmentTypeRestriction_String() {
        return RestrictionOption.getValue(this.mAttachmentTypeRestriction);
    }

    /**
     * Text that is neither INHERITED nor an enum constant name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public void setmAttachmentTypeRestriction_String(@NotNull String value) {
        this.mAttachmentTypeRestriction = RestrictionOption.getRestriction(value);
    }

    public Vector<RestrictionOption> getRestrictionOptions() {
        return this.mRestrictionOptions;
    }

    /**
     * One radio option: the submitted value, the element id and a message key, all derived from a
     * restriction or from null for inherited.
     */
    public static class RestrictionOption {
        private static final String INHERITED = "INHERITED";

        public final String mValue;
        public final String mRadioID;
        public final String mLabelKey;

        private RestrictionOption(@Nullable AttachmentType.Restriction restriction,
            @NotNull AttachmentType.Restriction systemRestriction) {

            this.mValue = RestrictionOption.getValue(restriction);
            this.mRadioID = "radioRestrictionOption_" + this.mValue;

            // Only the inherited option's label names the system value. For example, with null and
            // system restriction X, the value is INHERITED, the id is
            // radioRestrictionOption_INHERITED and the label ends in restriction.INHERITED_X.
            String postFix = RestrictionOption.INHERITED.equals(this.mValue) ?
                    "_" + systemRestriction :
                    "";

            this.mLabelKey =
                "plugin/LUI19/include/attachmentRestrictions.option.restriction." + this.mValue + postFix;
        }

        private static @NotNull String getValue(@Nullable AttachmentType.Restriction restriction) {
            return restriction == null ?
                    RestrictionOption.INHERITED :
                    String.valueOf(restriction);
        }

        /**
         * This is the inverse of getValue, provided the enum's string form equals its constant
         * name.
         */
        private static @Nullable AttachmentType.Restriction getRestriction(@NotNull String text) {
            return RestrictionOption.INHERITED.equals(text) ?
                    null :
                    AttachmentType.Restriction.valueOf(text);
        }
    }
}
