/*
 * Loads and saves two yes/no registry settings, open-rate metric and open-rate tracking, for a
 * settings form at either application or group level, showing each as a three-way radio choice.
 * readFromRegistry always reads the application-level values and, for other levels, the value
 * stored under the form's own key. storeInRegistry compares each chosen option with what the main
 * registry holds and writes through a proxy registry only when they differ. The string getters and
 * setters carry the options to and from the form as enum constant names.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;

public class SectionOpenRateMetricRestrictionsForm extends SettingsSectionBaseForm {

	/**
	 * INHERITED stands for "no entry under the form's key"; readFromRegistry only produces it
	 * below application level, and storing it deletes the entry.
	 */
	public static enum RadioOption {
		INHERITED,
		ALLOWED,
		DISABLED
	}

    /**
     * Read from the application key on every load, whatever level the form is for; a missing entry
     * counts as true.
     */
    private boolean mAppLevelOpenRateMetricAllowed;
    private RadioOption mOpenRateMetricOption;

    private boolean mAppLevelOpenRateTrackingAllowed;
    private RadioOption mOpenRateTrackingOption;

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());

		// ignore the users name in getRegKeyForCurrentFormState(), and get app-level keys directly from the registry
		mAppLevelOpenRateMetricAllowed = reg.get(HUBReg.Key.APPLICATION, Entry.OPEN_RATE_METRIC_ALLOWED, Boolean.valueOf(true));

		// if we're not on the app-level, compute the actual group level value and store it in mOpenRateMetricOption
		if (this.isForDefaultApplicationLevel()) {
            // At application level there is no inherited state. For example, a stored false gives
            // DISABLED, and a missing entry reads as true and gives ALLOWED.
            this.mOpenRateMetricOption = this.mAppLevelOpenRateMetricAllowed ? RadioOption.ALLOWED : RadioOption.DISABLED;
		} else {
            Key key = getRegKeyForCurrentFormState();
            Boolean groupOpenRateMetricRestrictions = (Boolean) reg.get(key, Entry.OPEN_RATE_METRIC_ALLOWED);
            // A null result means the group holds no entry of its own for this setting.
            if (groupOpenRateMetricRestrictions == null) {
                this.mOpenRateMetricOption = RadioOption.INHERITED;
            } else {
                this.mOpenRateMetricOption = groupOpenRateMetricRestrictions ? RadioOption.ALLOWED : RadioOption.DISABLED;
            }
		}

		// ignore the users name in getRegKeyForCurrentFormState(), and get app-level keys directly from the registry
		mAppLevelOpenRateTrackingAllowed = reg.get(HUBReg.Key.APPLICATION, Entry.OPEN_RATE_TRACKING_ALLOWED, Boolean.valueOf(true));

		// if we're not on the app-level, compute the actual group level value and store it in mOpenRateTrackingOption
		if (this.isForDefaultApplicationLevel()) {
            // Same mapping as for the metric option above.
            this.mOpenRateTrackingOption = this.mAppLevelOpenRateTrackingAllowed ? RadioOption.ALLOWED : RadioOption.DISABLED;
		} else {
            Key key = getRegKeyForCurrentFormState();
            Boolean groupOpenRateTrackingRestrictions = (Boolean) reg.get(key, Entry.OPEN_RATE_TRACKING_ALLOWED);
            if (groupOpenRateTrackingRestrictions == null) {
                this.mOpenRateTrackingOption = RadioOption.INHERITED;
            } else {
                this.mOpenRateTrackingOption = groupOpenRateTrackingRestrictions ? RadioOption.ALLOWED : RadioOption.DISABLED;
            }
        }
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		// A group that no longer exists in the user list gets nothing written for it.
		if (isForGroupLevel()) {
			if (RegistryHub.getUserList().getGroup(this.mGroup) == null) {
				// The group is not used anymore. So there's no need to store something.
				return;
			}
		}

		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
		// Reads come from the main registry while writes go through the proxy for mRegDomain.
		// Comparing first means an unchanged option causes no write.
		HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(this.mRegDomain, "application", "HubRegProxy"));

        Key key = getRegKeyForCurrentFormState();
        Boolean oldOpenRateMetricValue = (Boolean) reg.get(key, Entry.OPEN_RATE_METRIC_ALLOWED);
        // mOpenRateMetricOption must already be set, by readFromRegistry or the string setter,
        // before this runs, because a switch on null throws.
        switch (this.mOpenRateMetricOption) {
            case INHERITED:
                // Deleting happens only when an entry exists, so an already inherited setting
                // stays untouched.
                if (oldOpenRateMetricValue != null) {
                    proxyReg.delete(key, Entry.OPEN_RATE_METRIC_ALLOWED);
                }
			    break;

            case ALLOWED:
                // A true entry is written when the value is missing or false. For example, old
                // false means put true, and old true means no write.
                if (oldOpenRateMetricValue == null || ! oldOpenRateMetricValue.booleanValue()) {
                    proxyReg.put(key, Entry.OPEN_RATE_METRIC_ALLOWED, true);
                }
                break;

            case DISABLED:
                if (oldOpenRateMetricValue == null || oldOpenRateMetricValue.booleanValue()) {
                    proxyReg.put(key, Entry.OPEN_RATE_METRIC_ALLOWED, false);
                }
                break;
        }

        // The tracking entry follows the same three rules, under the same key.
        Boolean oldOpenRateTrackingValue = (Boolean) reg.get(key, Entry.OPEN_RATE_TRACKING_ALLOWED);
        switch (this.mOpenRateTrackingOption) {
            case INHERITED:
                if (oldOpenRateTrackingValue != null) {
                    proxyReg.delete(key, Entry.OPEN_RATE_TRACKING_ALLOWED);
                }
                break;

            case ALLOWED:
                if (oldOpenRateTrackingValue == null || ! oldOpenRateTrackingValue.booleanValue()) {
                    proxyReg.put(key, Entry.OPEN_RATE_TRACKING_ALLOWED, true);
                }
                break;

            case DISABLED:
                if (oldOpenRateTrackingValue == null || oldOpenRateTrackingValue.booleanValue()) {
                    proxyReg.put(key, Entry.OPEN_RATE_TRACKING_ALLOWED, false);
                }
                break;
        }

	}

	public boolean ismAppLevelOpenRateMetricAllowed() {
		return this.mAppLevelOpenRateMetricAllowed;
	}

    /**
     * Returns the constant name, which is exactly what the matching setter accepts back.
     */
    public String getmOpenRateMetricOption_String() {
        return this.mOpenRateMetricOption.toString();
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for anything but the three
     * constant names, for example "allowed".
     */
    public void setmOpenRateMetricOption_String(String option) {
        this.mOpenRateMetricOption = SectionOpenRateMetricRestrictionsForm.RadioOption.valueOf(option);
    }

    public boolean ismAppLevelOpenRateTrackingAllowed() {
        return this.mAppLevelOpenRateTrackingAllowed;
    }

    public String getmOpenRateTrackingOption_String() {
        return this.mOpenRateTrackingOption.toString();
    }

    public void setmOpenRateTrackingOption_String(String option) {
        this.mOpenRateTrackingOption = SectionOpenRateMetricRestrictionsForm.RadioOption.valueOf(option);
    }

}
