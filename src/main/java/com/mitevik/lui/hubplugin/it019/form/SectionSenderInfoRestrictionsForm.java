/*
 * Reads and saves the single tri-state flag FORCE_SENDER_PROFILES_ONLY for the current form level,
 * using the same INHERIT/TRUE/FALSE string mapping as the other section forms. Unlike the schedule
 * flags, a missing value defaults to false. On store, null deletes the entry and anything else is
 * put, without comparing to the stored value.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionSenderInfoRestrictionsForm extends SettingsSectionBaseForm
{
	/**
	 * Null means INHERIT (no entry at this level); only group and user levels can keep null after
	 * reading.
	 */
	private Boolean mForceSenderProfilesOnly;
	private boolean mAppLevelForceSenderProfilesOnly;
	
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg readReg = new HUBReg( RegistryHub.getMainRegistry() );
		
		HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
		
		Boolean appLevelForceSenderProfilesOnly = (Boolean)readReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.FORCE_SENDER_PROFILES_ONLY);
		// Only a stored true gives true here; both null and false give false.
		mAppLevelForceSenderProfilesOnly = (appLevelForceSenderProfilesOnly != null && appLevelForceSenderProfilesOnly);
		
		Boolean forceSenderProfilesOnly = (Boolean)readReg.get(regKeyForCurrentFormState, HUBReg.Entry.FORCE_SENDER_PROFILES_ONLY);
		mForceSenderProfilesOnly = forceSenderProfilesOnly;
        
		// the application level needs an initial value, null (inherit) is only for group / user levels
		if (mGroup == null && mUserSeqNo == null)
		{
			if (mForceSenderProfilesOnly == null)
				mForceSenderProfilesOnly = false;
		}
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();

		HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy") );
		
		// There is no group-existence check and no comparison with the stored value, so every save
		// performs either a delete or a put.
		if (mForceSenderProfilesOnly == null)
			regProxy.delete(regKeyForCurrentFormState, HUBReg.Entry.FORCE_SENDER_PROFILES_ONLY);
		else
			regProxy.put(regKeyForCurrentFormState, HUBReg.Entry.FORCE_SENDER_PROFILES_ONLY, mForceSenderProfilesOnly);
	}
	

	
	public String getmForceSenderProfilesOnly_String()
	{
		if (mForceSenderProfilesOnly == null)
			return InheritTrueFalse.INHERIT.toString();
		
		if (mForceSenderProfilesOnly == true)
			return InheritTrueFalse.TRUE.toString();

		return InheritTrueFalse.FALSE.toString();
	}
	
	/**
	 * TRUE gives true, FALSE gives false, and any other constant gives null, which storeInRegistry
	 * turns into a delete.
	 */
	public void setmForceSenderProfilesOnly_String(String aForceSenderProfilesOnly)
	{
		InheritTrueFalse forceSenderProfilesOnly = InheritTrueFalse.valueOf(aForceSenderProfilesOnly);
		
		if (forceSenderProfilesOnly == InheritTrueFalse.TRUE)
			mForceSenderProfilesOnly = true;
		else if (forceSenderProfilesOnly == InheritTrueFalse.FALSE)
			mForceSenderProfilesOnly = false;
		else
			mForceSenderProfilesOnly = null;
	}
	

	public boolean ismAppLevelForceSenderProfilesOnly()
	{
		return mAppLevelForceSenderProfilesOnly;
	}
}
