/*
 * Edits one create-reports permission for the current key. It has three states, where null means
 * inherit from the higher level. readFromRegistry also loads the application-level value for
 * display. storeInRegistry writes the value, or deletes it when inheriting. The String accessors
 * map the value to the InheritTrueFalse names used by the view.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionReportRestrictionsForm extends SettingsSectionBaseForm
{
	private Boolean mCreateReportsAllowed;

	private boolean mAppLevelCreateReportsAllowed;

	public SectionReportRestrictionsForm()
	{
	}

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg regAPI = new HUBReg(RegistryHub.getMainRegistry());

		HUBReg.Key regKey = getRegKeyForCurrentFormState();

		// application level
		Boolean appLevelCreateReportsAllowed = (Boolean) regAPI.get(HUBReg.Key.APPLICATION, HUBReg.Entry.CREATE_REPORTS_ALLOWED);
		// A missing application entry counts as allowed.
		mAppLevelCreateReportsAllowed = appLevelCreateReportsAllowed == null ? true : appLevelCreateReportsAllowed;

		mCreateReportsAllowed = (Boolean) regAPI.get(regKey, HUBReg.Entry.CREATE_REPORTS_ALLOWED);

		// At the application key (no group, no user) there is nothing to inherit, so a missing
		// value is shown as allowed.
		if (mGroup == null && mUserSeqNo == null && mCreateReportsAllowed == null)
		{
			// app level
			mCreateReportsAllowed = true;
		}
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		// A group key whose group no longer exists is skipped, so nothing is written.
		if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null)
		{
			return;
		}

		HUBReg regAPI = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg regAPI2 = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain
				, "application"
						, "HubRegProxy"
				));

		HUBReg.Key regKey = getRegKeyForCurrentFormState ();

		// Null means inherit, so deleting the entry makes the key fall back to the level above.
		if (mCreateReportsAllowed == null)
		{
			regAPI2.delete(regKey, HUBReg.Entry.CREATE_REPORTS_ALLOWED);
		}
		else
		{
			// The main registry is read to decide whether the proxy write is needed. When no value
			// is stored yet, the write always happens.
			Boolean enabled = (Boolean) regAPI.get(regKey, HUBReg.Entry.CREATE_REPORTS_ALLOWED);
			if (enabled == null || (mCreateReportsAllowed != enabled))
			{
				regAPI2.put(regKey, HUBReg.Entry.CREATE_REPORTS_ALLOWED, mCreateReportsAllowed);
			}
		}
	}

	public String getmCreateReportsAllowed_String()
	{
		// Example: null gives the INHERIT name, and Boolean.FALSE gives the FALSE name.
		if (mCreateReportsAllowed == null)
			return InheritTrueFalse.INHERIT.toString();

		if (mCreateReportsAllowed)
			return InheritTrueFalse.TRUE.toString();

		return InheritTrueFalse.FALSE.toString();
	}

	public void setmCreateReportsAllowed_String(String flag)
	{
		// Any constant other than TRUE or FALSE is taken as inherit and stored as null.
		InheritTrueFalse trueFalse = InheritTrueFalse.valueOf(flag);

		if (trueFalse == InheritTrueFalse.TRUE)
			mCreateReportsAllowed = true;
		else
		if (trueFalse == InheritTrueFalse.FALSE)
			mCreateReportsAllowed = false;
		else
			mCreateReportsAllowed = null; //inherit
	}

	public boolean ismAppLevelCreateReportsAllowed() {
		return mAppLevelCreateReportsAllowed;
	}


}
