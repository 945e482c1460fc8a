/*
 * Loads and saves one three-way setting, whether A/B split jobs may be created, at the registry
 * key chosen by the current form state. readFromRegistry reads the application-level flag
 * separately for display, and the key's own value, where null means inherit. The string getter and
 * setter map null, true and false to InheritTrueFalse. storeInRegistry reads the old value from
 * the main registry and writes through the proxy registry, deleting the entry for inherit.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;

public class SectionJobRestrictionsForm extends SettingsSectionBaseForm {

	private Boolean mCreateABSplitJobsAllowed;
	private boolean mAppLevelCreateABSplitJobsAllowed;

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
		Key key = getRegKeyForCurrentFormState();

		Boolean appLevel = (Boolean)reg.get(HUBReg.Key.APPLICATION, Entry.AB_SPLIT_JOBS_ALLOWED);
		// A missing application-level entry counts as allowed.
		mAppLevelCreateABSplitJobsAllowed = (appLevel == null) ? true : appLevel.booleanValue();

		mCreateABSplitJobsAllowed = (Boolean) reg.get(key, Entry.AB_SPLIT_JOBS_ALLOWED);

		// Group and user sequence number both null mark the application level, where inherit has
		// nothing above it, so a missing entry shows as true instead of null.
		if (mGroup == null && mUserSeqNo == null && mCreateABSplitJobsAllowed == null) {
			// for application level -> A/B-Split-Jobs are allowed by default
			mCreateABSplitJobsAllowed = true;
		}
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		if( isForGroupLevel() )
		{
			if( RegistryHub.getUserList().getGroup(mGroup) == null )
			{
				// The group is not used anymore. So there's no need to store something.
				return;
			}
		}

		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
		Key key = getRegKeyForCurrentFormState();

		if (mCreateABSplitJobsAllowed == null) {
			proxyReg.delete(key, Entry.AB_SPLIT_JOBS_ALLOWED);
		}
		else {
			Boolean oldValue = (Boolean)reg.get(key, Entry.AB_SPLIT_JOBS_ALLOWED);
			// Writes only when no entry is stored or the stored value differs.
			if (oldValue == null || mCreateABSplitJobsAllowed != oldValue) {
				proxyReg.put(key, Entry.AB_SPLIT_JOBS_ALLOWED, mCreateABSplitJobsAllowed);
			}
		}

	}

	public boolean ismAppLevelCreateABSplitJobsAllowed() {
		return mAppLevelCreateABSplitJobsAllowed;
	}

	public String getmCreateABSplitJobsAllowed_String() {
		if (mCreateABSplitJobsAllowed == null) {
			return SettingsSectionBaseForm.InheritTrueFalse.INHERIT.toString();
		}
		else if (mCreateABSplitJobsAllowed.booleanValue()) {
			return SettingsSectionBaseForm.InheritTrueFalse.TRUE.toString();
		}
		else {
			return SettingsSectionBaseForm.InheritTrueFalse.FALSE.toString();
		}
	}

	public void setmCreateABSplitJobsAllowed_String(String mCreateABSplitJobsAllowed_String) {
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant; any
		// constant other than TRUE or FALSE, such as INHERIT, becomes null.
		InheritTrueFalse selectedValue = InheritTrueFalse.valueOf(mCreateABSplitJobsAllowed_String);
		if (selectedValue == InheritTrueFalse.TRUE) {
			mCreateABSplitJobsAllowed = true;
		}
		else if(selectedValue == InheritTrueFalse.FALSE) {
			mCreateABSplitJobsAllowed = false;
		}
		else {
			mCreateABSplitJobsAllowed = null;
		}
	}
}
