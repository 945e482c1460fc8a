/*
 * Loads the hosted-table settings for either the application or one group from the main registry,
 * checks the manual list suffix, and writes back only the entries that changed. readFromRegistry
 * always reads the application values first, then either copies them into the editable flags or
 * reads the group's own overrides. storeInRegistry compares each value with what the main registry
 * holds and writes or deletes through a registry proxy for mRegDomain. Whether application or
 * group entries are used depends on the key from getRegKeyForCurrentFormState. reset clears the
 * checkbox flags so that values bound from a request can set them again.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;
import com.mitevik.lui.recipients.model.it019.ListservListNameSuffixType;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionHostedTableSettingsForm extends SettingsSectionBaseForm {
	/**
	 * Read and stored only under the application key; group-level saves never touch it.
	 */
	private boolean mAllDatasetsClosedForMaintenance;
	/**
	 * Group-level manual suffix; an empty string means no entry is stored for the group.
	 */
	private String mSuffix;
	/**
	 * Kept in step with mSuffixTypeText by both setters.
	 */
	private ListservListNameSuffixType mSuffixType;
	private String mSuffixTypeText;
	/**
	 * True when the group has none of the three flags stored locally; read sets it false at
	 * application level.
	 */
	private boolean mSettingsInherited;
	private boolean mCreateSubscriberListsAllowed;
	/**
	 * Application-level copies of the three flags, kept next to the editable values.
	 */
	private boolean mAppLevelCreateSubscriberListsAllowed;
	private boolean mCreateMultiListDatasetsAllowed;
	private boolean mAppLevelCreateMultiListDatasetsAllowed;
	private boolean mSwitchSubscriberListToAdvancedAllowed;
	private boolean mAppLevelSwitchSubscriberListToAdvancedAllowed;


	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
		Key regKeyForCurrentFormState = this.getRegKeyForCurrentFormState();

		// always read app level values
		mSuffixType = (ListservListNameSuffixType) reg.get(Key.APPLICATION, Entry.HOSTED_LISTSERV_LIST_SUFFIX_TYPE);
		// Fallbacks for missing entries: the suffix type uses Defaults, the two create flags
		// default to true, and the switch and maintenance flags default to false.
		if (mSuffixType == null) mSuffixType = Defaults.HOSTED_LISTSERV_LIST_SUFFIX_TYPE;
		mSuffixTypeText = mSuffixType.toString();
		Boolean tmpBool = (Boolean) reg.get(Key.APPLICATION, Entry.CREATE_SUBSCRIBER_LIST);
		mAppLevelCreateSubscriberListsAllowed = tmpBool == null ? true : tmpBool;
		tmpBool = (Boolean) reg.get(Key.APPLICATION, Entry.CREATE_MULTI_LIST_DATASETS);
		mAppLevelCreateMultiListDatasetsAllowed = tmpBool == null ? true : tmpBool;
		tmpBool = (Boolean) reg.get(Key.APPLICATION, Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED);
		mAppLevelSwitchSubscriberListToAdvancedAllowed = tmpBool == null ? false : tmpBool;
		tmpBool = (Boolean) reg.get(Key.APPLICATION, Entry.ALL_DATASETS_CLOSED_FOR_MAINTENANCE);
		mAllDatasetsClosedForMaintenance = tmpBool == null ? false : tmpBool;

		// These stay null at application level, where only the application values apply.
		Boolean b1 = null;
		Boolean b2 = null;
		Boolean b3 = null;
		if (!regKeyForCurrentFormState.equals(Key.APPLICATION)) {
			// begin - group level specific initializations
			// get the suffix
			mSuffix = (String) reg.get(regKeyForCurrentFormState, Entry.MANUAL_HOSTED_LISTSERV_LIST_SUFFIX);
			// A missing suffix becomes "" so storeInRegistry can call isEmpty on it for a group.
			if (mSuffix == null) mSuffix = "";

			// decide if any of the settings are specified locally on this level
			b1 = (Boolean) reg.get(regKeyForCurrentFormState, Entry.CREATE_SUBSCRIBER_LIST);
			b2 = (Boolean) reg.get(regKeyForCurrentFormState, Entry.CREATE_MULTI_LIST_DATASETS);
			b3 = (Boolean) reg.get(regKeyForCurrentFormState, Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED);
			// A single local entry is enough to end inheritance. For example, with only
			// CREATE_MULTI_LIST_DATASETS=false stored, the group gets true, false, false from the
			// fixed defaults below, not from the application values.
			mSettingsInherited = b1 == null && b2 == null && b3 == null;
			// end - group level specific initializations
		} else {
			mSettingsInherited = false;
		}
		if (regKeyForCurrentFormState.equals(Key.APPLICATION) || mSettingsInherited) {
			// the exact same values always apply on group level as defined by the app level
			mCreateSubscriberListsAllowed = mAppLevelCreateSubscriberListsAllowed;
			mCreateMultiListDatasetsAllowed = mAppLevelCreateMultiListDatasetsAllowed;
			mSwitchSubscriberListToAdvancedAllowed = mAppLevelSwitchSubscriberListToAdvancedAllowed;
		} else {
			// apply group level values separately
			mCreateSubscriberListsAllowed = b1 == null ? true : b1;
			mCreateMultiListDatasetsAllowed = b2 == null ? true : b2;
			mSwitchSubscriberListToAdvancedAllowed = b3 == null ? false : b3;
		}
	}


	@Override
	public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest request) {
		// A null or empty suffix passes, because it means no manual suffix.
		if (mSuffix == null || mSuffix.isEmpty()) return;

		for (int i = 0; i < mSuffix.length(); i++) {
			// Any character that is not a letter or digit fails the check, so "AB-1" fails at
			// index 2. The form-level message and the field marker are added together, and break
			// makes sure they are added once.
			if (!Character.isLetterOrDigit(mSuffix.charAt(i))) {
				errors.add(
						"errors",
						new ActionError("plugin/LUI19/include/hostedTableSettingsUser.err.invalidSuffix"));
				errors.add(
						"mHostedTableSettings.mSuffix",
						new ActionError("plugin/LUI19/app.err.fieldMarker"));
				break;
			}
		}
	}


	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		// Nothing is written when the group has been removed since the form was loaded.
		if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null)
			// group no longer exists
			return;
		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
		// Current values are read from the main registry, while all writes and deletes go through
		// this proxy.
		HUBReg regProxy = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
		Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
		Boolean b;

		// Deleting the local entries makes the group fall back to the application values on the
		// next read.
		if (mSettingsInherited) {
			regProxy.delete(regKeyForCurrentFormState, Entry.CREATE_SUBSCRIBER_LIST);
			regProxy.delete(regKeyForCurrentFormState, Entry.CREATE_MULTI_LIST_DATASETS);
			regProxy.delete(regKeyForCurrentFormState, Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED);
		} else {
			b = (Boolean) reg.get(regKeyForCurrentFormState, Entry.CREATE_SUBSCRIBER_LIST);
			// A missing entry is always written, even when the value equals the default, which
			// pins the value at this level.
			if (b == null || mCreateSubscriberListsAllowed != b) {
				regProxy.put(regKeyForCurrentFormState, Entry.CREATE_SUBSCRIBER_LIST, mCreateSubscriberListsAllowed);
			}

			b = (Boolean) reg.get(regKeyForCurrentFormState, Entry.CREATE_MULTI_LIST_DATASETS);
			if (b == null || mCreateMultiListDatasetsAllowed != b) {
				regProxy.put(regKeyForCurrentFormState, Entry.CREATE_MULTI_LIST_DATASETS, mCreateMultiListDatasetsAllowed);
			}

			b = (Boolean) reg.get(regKeyForCurrentFormState, Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED);
			if (b == null || mSwitchSubscriberListToAdvancedAllowed != b) {
				regProxy.put(
						regKeyForCurrentFormState,
						Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED,
						mSwitchSubscriberListToAdvancedAllowed);
			}
		}
		if (regKeyForCurrentFormState.equals(Key.APPLICATION)) {
			ListservListNameSuffixType t =
					(ListservListNameSuffixType) reg.get(regKeyForCurrentFormState, Entry.HOSTED_LISTSERV_LIST_SUFFIX_TYPE);
			if (t == null || t != mSuffixType) {
				regProxy.put(regKeyForCurrentFormState, Entry.HOSTED_LISTSERV_LIST_SUFFIX_TYPE, mSuffixType);
			}
			b = (Boolean) reg.get(regKeyForCurrentFormState, Entry.ALL_DATASETS_CLOSED_FOR_MAINTENANCE);
			// A missing entry counts as false here, so false is written only when an entry already
			// exists and holds true.
			if ((b == null && mAllDatasetsClosedForMaintenance) || (b != null && b != mAllDatasetsClosedForMaintenance)) {
				regProxy.put(regKeyForCurrentFormState, Entry.ALL_DATASETS_CLOSED_FOR_MAINTENANCE, mAllDatasetsClosedForMaintenance);
			}
		} else {
			String s = (String) reg.get(regKeyForCurrentFormState, Entry.MANUAL_HOSTED_LISTSERV_LIST_SUFFIX);
			// For example, stored "AB" with an empty form value deletes the entry, and stored "AB"
			// with form "AB" writes nothing.
			if (mSuffix.isEmpty() && s != null) {
				regProxy.delete(regKeyForCurrentFormState, Entry.MANUAL_HOSTED_LISTSERV_LIST_SUFFIX);
			} else if (!mSuffix.isEmpty() && !mSuffix.equals(s)) {
				regProxy.put(regKeyForCurrentFormState, Entry.MANUAL_HOSTED_LISTSERV_LIST_SUFFIX, mSuffix);
			}
		}
	}

	/**
	 * Resolves a string entry in order: the group, but only when both a user and a group are set,
	 * then the application, then valueNoEntry, then "". An empty result shows displayEmpty.
	 * Otherwise a non-empty prefix is joined with a space, so prefix "Default:" and value "X" give
	 * "Default: X".
	 */
	public String getDefaultText(Entry entry, String valueNoEntry, String strPrefix, String displayEmpty)
            throws ZXObjectStoreException, ZXRemoteException {
        String strDefault = null;

        // With neither a user nor a group, the registry is not read at all.
        if (mUserSeqNo == null && mGroup == null) {
            strDefault = valueNoEntry != null ? valueNoEntry : "";
        } else {
            HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());

            if (mUserSeqNo != null && mGroup != null && !mGroup.isEmpty())
                strDefault = (String) reg.get(Key.GROUP.subkey(mGroup.toLowerCase()), entry);

            if (strDefault == null) {
                strDefault = (String) reg.get(Key.APPLICATION, entry);

                if (strDefault == null) {
                    if (valueNoEntry != null) {
                        strDefault = valueNoEntry;
                    } else {
                        strDefault = "";
                    }
                }
            }
        }

        if (strDefault.isEmpty())
            return displayEmpty;

        return (((strPrefix != null) && !strPrefix.isEmpty())? (strPrefix + " ") : "") + strDefault;
    }


	public ListservListNameSuffixType getmSuffixType() {
		return mSuffixType;
	}


	/**
	 * Also refreshes the display text from the new type.
	 */
	public void setmSuffixType(ListservListNameSuffixType suffixType) {
		this.mSuffixType = suffixType;
		this.mSuffixTypeText = this.mSuffixType.toString();
	}


	public String getmSuffixTypeText() {
		return mSuffixTypeText;
	}


	public void setmSuffixTypeText(String suffixTypeText) {
		this.mSuffixTypeText = suffixTypeText;
		// The name is looked up to find the matching type. An unknown name leads to
		// IllegalArgumentException, and by then the text field already holds the rejected name.
		this.mSuffixType = ListservListNameSuffixType.getTypeByName(mSuffixTypeText);
		if (this.mSuffixType == null) {
			throw new IllegalArgumentException("The parameter does not represent a valid suffix type");
		}
	}


	public String getmSuffix() {
		return mSuffix;
	}


	public void setmSuffix(String suffix) {
		// Stored upper-cased and trimmed, so " ab1 " becomes "AB1" before validate runs.
		this.mSuffix = suffix.toUpperCase().trim();
	}


	public boolean ismCreateSubscriberListsAllowed() {
		return mCreateSubscriberListsAllowed;
	}


	public void setmCreateSubscriberListsAllowed(boolean allowed) {
		this.mCreateSubscriberListsAllowed = allowed;
	}


	public boolean ismSwitchSubscriberListToAdvancedAllowed() {
		return this.mSwitchSubscriberListToAdvancedAllowed;
	}


	public void setmSwitchSubscriberListToAdvancedAllowed(boolean allowed) {
		this.mSwitchSubscriberListToAdvancedAllowed = allowed;
	}


	public boolean ismCreateMultiListDatasetsAllowed() {
		return this.mCreateMultiListDatasetsAllowed;
	}


	public void setmCreateMultiListDatasetsAllowed(boolean allowed) {
		this.mCreateMultiListDatasetsAllowed = allowed;
	}


	public boolean ismSettingsInherited() {
		return mSettingsInherited;
	}


	/**
	 * Setting true makes storeInRegistry delete the group's three local flag entries.
	 */
	public void setmSettingsInherited(boolean inherit) {
		this.mSettingsInherited = inherit;
	}


	/**
	 * Returns the application-level create-subscriber-lists flag.
	 */
	public boolean ismAppLevelCreateHostedRecipientListsAllowed() {
		return mAppLevelCreateSubscriberListsAllowed;
	}


	/**
	 * Returns the application-level switch-to-advanced flag.
	 */
	public boolean ismAppLevelCreateHostedLSVListsAllowed() {
		return mAppLevelSwitchSubscriberListToAdvancedAllowed;
	}


	public boolean ismAppLevelCreateMultiListDatasetsAllowed() {
		return mAppLevelCreateMultiListDatasetsAllowed;
	}


	public boolean ismAllDatasetsClosedForMaintenance() {
		return mAllDatasetsClosedForMaintenance;
	}


	public void setmAllDatasetsClosedForMaintenance(boolean closed) {
		this.mAllDatasetsClosedForMaintenance = closed;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		boolean appLevel = this.getRegKeyForCurrentFormState().equals(Key.APPLICATION);

		// The three flags are cleared only when they will be edited: at application level, or when
		// the request marks the group as not inherited. A box that is checked in the request can
		// then set its flag true again, and an unchecked box, which sends no parameter, leaves it
		// false.
		if (appLevel || "false".equals(request.getParameter("mHostedTableSettings.mSettingsInherited"))) {
			/* manual settings entered */
			this.mSwitchSubscriberListToAdvancedAllowed = false;
			this.mCreateSubscriberListsAllowed = false;
			this.mCreateMultiListDatasetsAllowed = false;
		}

		if (appLevel) {
			// The maintenance flag is cleared only when its parameter is absent from the request,
			// which is the case for an unchecked box.
			if (request.getParameter("mHostedTableSettings.mAllDatasetsClosedForMaintenance") == null) {
				this.mAllDatasetsClosedForMaintenance = false;
			}
		}
	}

}
