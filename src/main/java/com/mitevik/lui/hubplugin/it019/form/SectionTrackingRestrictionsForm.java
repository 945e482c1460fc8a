package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.v06.TrackingPreset;

import java.util.TreeSet;

/**
 * Tracking restrictions section in User Settings dialog
 */
public class SectionTrackingRestrictionsForm extends SettingsSectionBaseForm {

    /**
     * Options for selecting the tracking preset
     */
    public enum PresetType {
        /**
         * Tracking options - don't specify, inherit from upper level
         */
        INHERIT(null),
        /**
         * Tracking options preset - personal tracking, full automatic
         */
        PERSONAL_AUTO(TrackingPreset.PERSONAL_FULL_AUTOMATIC),
        /**
         * Tracking options preset - unique tracking, full automatic
         */
        UNIQUE_AUTO(TrackingPreset.UNIQUE_FULL_AUTOMATIC),
        /**
         * Tracking options preset - blind tracking, full automatic
         */
        BLIND_AUTO(TrackingPreset.BLIND_FULL_AUTOMATIC),
        /**
         * Tracking options preset - tracking off 
         */
        TRACKING_OFF(TrackingPreset.NO_TRACKING),
        /**
         * Preset type is undefined, use list of allowed types instead
         */
        INDIVIDUAL(null);

        /** Tracking preset provided by this option, <code>null</code> -  option provides no definite preset */
        @Nullable
        private final TrackingPreset mPreset;

        /**
         * @param preset Instance of tracking preset provided by this option, <code>null</code> -
         *     option provides no definite preset
         */
        private PresetType( @Nullable TrackingPreset preset ) {
            mPreset = preset;
        }

        /**
         * Returns preset type which corresponds to given tracking preset, or <code>null</code> if none
         */
        private static PresetType getTypeByPreset( @NotNull final TrackingPreset preset ) {
            // INHERIT and INDIVIDUAL carry a null preset, so a non-null preset never matches them;
            // a preset with no PresetType gives null.
            for (PresetType candidate : PresetType.values()) {
                if (preset == candidate.mPreset)
                    return candidate;
            }

            return null;
        }
    }

    /** Selected tracking preset option */
    private PresetType mPresetType;
    /** 
     * Tracking preset on app (HIGHEST) level (maximum tracking permission),
     * {@link com.mitevik.lui.hubplugin.it019.form.SectionTrackingRestrictionsForm.PresetType#INDIVIDUAL} if
     * corresponding registry field is absent
     */
    private PresetType mAppLevelPresetType;
    /** Individual tracking types array (used instead of preset if it's corresponding registry field contains) */
    private TreeSet<TrackingType> mAllowedTrackingTypes;
    /** 
     * Individual tracking types array from app (HIGHEST) level (as maximum tracking permission)
     * (if filled, is used instead of {@link #mAppLevelPresetType} )
     */
    private TreeSet<TrackingType> mAppLevelAllowedTrackingTypes;

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        TrackingPreset preset;

        // Read app level preset value into mAppLevelPresetType and
        // read app level allowed tracking type list into mAppLevelAllowedTrackingTypes if corresponding preset is undefined

        preset = (TrackingPreset)reg.get( HUBReg.Key.APPLICATION, HUBReg.Entry.TRACKING_PRESET );
        if (preset != null) {
            // Can be null if the stored preset has no matching PresetType.
            mAppLevelPresetType = PresetType.getTypeByPreset(preset);
            // A stored preset takes priority, and the individual list is read only when no preset
            // is stored.
            mAppLevelAllowedTrackingTypes = null;
        } else {
            mAppLevelPresetType = PresetType.INDIVIDUAL;
            mAppLevelAllowedTrackingTypes = (TreeSet<TrackingType>) reg.get(
                    HUBReg.Key.APPLICATION,
                    HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES );
        }

        // With a preset or no stored list, the app-level ceiling is every tracking type, so all
        // types show as allowed.
        if ( mAppLevelAllowedTrackingTypes == null ) {
            // Config level always has value defined
            mAppLevelAllowedTrackingTypes = new TreeSet<TrackingType>( TrackingType.values() );
        }

        // Read value of preset and allowed tracking type list fot current form level

        if (getCurrentFormState() == FormState.APPLICATION) {
            // The application form edits the app-level values; copying the set keeps form edits
            // out of mAppLevelAllowedTrackingTypes.
            mPresetType = mAppLevelPresetType;
            mAllowedTrackingTypes = new TreeSet<TrackingType>(mAppLevelAllowedTrackingTypes);
        }
        else {
            // Load preset for form level
            preset = (TrackingPreset)reg.get( regKey, HUBReg.Entry.TRACKING_PRESET );
            if (preset != null) {
                mPresetType = PresetType.getTypeByPreset(preset);
                mAllowedTrackingTypes = null;
            } else {
                // If corresponding registry field doesn't exist and allowed individual tracking
                // types field exists, set PresetType.INDIVIDUAL
                // else set PresetType.INHERIT (registry fields for this form level don't exist)

                mAllowedTrackingTypes = (TreeSet<TrackingType>)reg.get( regKey,
                        HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES );

                // INDIVIDUAL only when a list is stored at this level; neither field stored means
                // INHERIT.
                mPresetType = (mAllowedTrackingTypes != null ? PresetType.INDIVIDUAL : PresetType.INHERIT);
            }

            // Filling the list here means the checkbox accessors never see null. The copy keeps
            // toggles from changing the app-level set.
            if ( mAllowedTrackingTypes == null ) {
                // If registry doesn't contain value of allowed tracking type list,
                // use that value from app level (HIGHEST)
                mAllowedTrackingTypes = new TreeSet<TrackingType>( mAppLevelAllowedTrackingTypes );
            }
        }
    }

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // Skip group level for removed group
            return;
        }

        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy(
                mRegDomain, "application", "HubRegProxy" ) );

        // Requires mPresetType to be non-null. Preset and list are kept exclusive so that
        // readFromRegistry reads them back as the same choice.
        if (mPresetType.mPreset != null) {
            // Selected option provides a definite preset of registry fields - store that preset
            // and delete allowed individual tracking type list registry field (if exists)

            regProxy.put( regKey, HUBReg.Entry.TRACKING_PRESET, mPresetType.mPreset );
            regProxy.delete( regKey, HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES );
        } else if (mPresetType == PresetType.INDIVIDUAL) {
            // Selected option doesn't provide a definite preset (PresetType.INDIVIDUAL) -
            // preset registry field should not exist, store allowed tracking type list
            regProxy.delete( regKey, HUBReg.Entry.TRACKING_PRESET );
            // The list is stored even when empty, meaning no tracking type is allowed at this
            // level.
            regProxy.put( regKey, HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES, mAllowedTrackingTypes );
        } else {
            // Selected option is meaning to inherit all settings -
            // delete all corresponding registry fields (if exist)
            regProxy.delete( regKey, HUBReg.Entry.TRACKING_PRESET );
            // Deleting both fields makes this level fall back to the level above.
            regProxy.delete( regKey, HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES );
        }
    }

    /**
     * @return Returns selected preset type
     */
    public PresetType getPresetType() {
        return mPresetType;
    }

    public String getmPreset_String() {
        // A null selection is shown as an empty string, which setmPreset_String turns back into
        // null.
        return (mPresetType != null ? mPresetType.toString() : "");
    }

    /**
     * Sets preset type from its name; blank name clears the selection.
     */
    public void setmPreset_String(String presetTypeName) {
        // A non-blank name is passed untrimmed to valueOf, so surrounding spaces or an unknown
        // name make it throw IllegalArgumentException.
        if (presetTypeName == null || presetTypeName.trim().isEmpty())
            mPresetType = null;
        else
            mPresetType = PresetType.valueOf(presetTypeName);
    }

    /**
     * The checkboxes always edit the list, but storeInRegistry writes it only when INDIVIDUAL is
     * selected.
     */
    public boolean getmPersonalTrackingAllowed() {
        return isTrackingTypeAllowed(TrackingType.PERSONAL);
    }
    public void setmPersonalTrackingAllowed(boolean allowed) {
        setTrackingTypeAllowed(TrackingType.PERSONAL, allowed);
    }

    public boolean getmAnonymousTrackingAllowed() {
        return isTrackingTypeAllowed(TrackingType.ANONYMOUS);
    }
    public void setmAnonymousTrackingAllowed(boolean allowed) {
        setTrackingTypeAllowed(TrackingType.ANONYMOUS, allowed);
    }

    public boolean getmUniqueTrackingAllowed() {
        return isTrackingTypeAllowed(TrackingType.UNIQUE);
    }
    public void setmUniqueTrackingAllowed(boolean allowed) {
        setTrackingTypeAllowed(TrackingType.UNIQUE, allowed);
    }

    public boolean getmBlindTrackingAllowed() {
        return isTrackingTypeAllowed(TrackingType.BLIND);
    }
    public void setmBlindTrackingAllowed(boolean allowed) {
        setTrackingTypeAllowed(TrackingType.BLIND, allowed);
    }

    /**
     * @return Returns if given tracking type is allowed
     */
    private boolean isTrackingTypeAllowed( TrackingType type ) {
        // Requires readFromRegistry first; after it the list is non-null at every level.
        return mAllowedTrackingTypes.contains(type);
    }

    /**
     * Sets if given tracking type is allowed.
     * @param type Corresponding tracking type
     * @param allowed New state of given tracking type
     */
    private void setTrackingTypeAllowed( TrackingType type , boolean allowed) {
        boolean currentState = mAllowedTrackingTypes.contains(type);
        if (allowed != currentState) {
            if (allowed)
                mAllowedTrackingTypes.add(type);
            else
                mAllowedTrackingTypes.remove(type);
        }
    }

    /**
     * @return Returns preset type on app (HIGHEST) level
     */
    public PresetType getAppLevelPresetType() {
        return mAppLevelPresetType;
    }

    public boolean isAppLevelTrackingTypeAllowed( TrackingType type ) {
        // Non-null after readFromRegistry, since a missing app-level list is replaced by all
        // types.
        return mAppLevelAllowedTrackingTypes.contains(type);
    }
}
