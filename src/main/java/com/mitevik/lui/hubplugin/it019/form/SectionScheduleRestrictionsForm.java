/*
 * Loads and saves three allow/prohibit flags (triggered delivery, advanced scheduling, auto-repeat
 * jobs) for the registry key of the current form state. readFromRegistry reads each flag twice
 * from the main registry: once at the APPLICATION key, defaulting to true when absent, and once at
 * the current key. Only at application level, where mGroup and mUserSeqNo are both null, does a
 * missing value become true. The _String getters and setters convert each tri-state Boolean to and
 * from InheritTrueFalse names. storeInRegistry then writes whatever the fields hold through a
 * registry proxy, deleting on null and putting otherwise.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

public class SectionScheduleRestrictionsForm extends SettingsSectionBaseForm
{
	/**
	 * Tri-state value for the current level: null means the entry is absent (INHERIT), true means
	 * allow and false means prohibit; the other two flag pairs below follow the same pattern.
	 */
	private Boolean mTriggeredDeliveryAllowed;
	/**
	 * Application-level value with true substituted when the APPLICATION entry is missing; the
	 * String setters never change it, so it keeps what readFromRegistry found.
	 */
	private boolean mAppLevelTriggeredDeliveryAllowed;
	
	private Boolean mAdvancedSchedulingAllowed;
	private boolean mAppLevelAdvancedSchedulingAllowed;
	
	private Boolean mCreateAutoRepeatJobsAllowed;
	private boolean mAppLevelCreateAutoRepeatJobsAllowed;
	
	/**
	 * The three flags are read in the same order of steps, so the blocks are independent and each
	 * can be changed on its own.
	 */
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
		
		HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
		
		Boolean appLevelTriggeredDeliveryAllowed = (Boolean)reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.TRIGGERED_DELIVERY_ALLOWED);
		// Example: no TRIGGERED_DELIVERY_ALLOWED entry at APPLICATION gives null here, which
		// becomes true; a stored false stays false.
		mAppLevelTriggeredDeliveryAllowed = (appLevelTriggeredDeliveryAllowed != null ? appLevelTriggeredDeliveryAllowed : true);
		// For group or user levels a missing entry stays null, which the getter reports as
		// INHERIT.
		mTriggeredDeliveryAllowed = (Boolean)reg.get(regKeyForCurrentFormState, HUBReg.Entry.TRIGGERED_DELIVERY_ALLOWED);
		
		// the application level needs an initial value for either 'Allow' or 'Prohibit', null (inherit) is only for group / user levels
		if (mGroup == null && mUserSeqNo == null)
		{
			if (mTriggeredDeliveryAllowed == null)
				mTriggeredDeliveryAllowed = true;
		}
		
		Boolean appLevelAdvancedSchedulingAllowed = (Boolean)reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.ADVANCED_SCHEDULING_ALLOWED);
		mAppLevelAdvancedSchedulingAllowed = (appLevelAdvancedSchedulingAllowed != null ? appLevelAdvancedSchedulingAllowed : true);
		mAdvancedSchedulingAllowed = (Boolean)reg.get(regKeyForCurrentFormState, HUBReg.Entry.ADVANCED_SCHEDULING_ALLOWED);
		
		// the application level needs an initial value for either 'Allow' or 'Prohibit', null (inherit) is only for group / user levels
		if (mGroup == null && mUserSeqNo == null)
		{
			if (mAdvancedSchedulingAllowed == null)
				mAdvancedSchedulingAllowed = true;
		}
		
		Boolean appLevelCreateAutoRepeatJobsAllowed = (Boolean)reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.AUTO_REPEAT_JOBS_ALLOWED);
		mAppLevelCreateAutoRepeatJobsAllowed = (appLevelCreateAutoRepeatJobsAllowed != null? appLevelCreateAutoRepeatJobsAllowed : true);
		mCreateAutoRepeatJobsAllowed = (Boolean)reg.get(regKeyForCurrentFormState, HUBReg.Entry.AUTO_REPEAT_JOBS_ALLOWED);
		
		// the application level needs an initial value for either 'Allow' or 'Prohibit', null (inherit) is only for group / user levels
		if (mGroup == null && mUserSeqNo == null)
		{
			if (mCreateAutoRepeatJobsAllowed == null)
				mCreateAutoRepeatJobsAllowed = true;
		}
	}

	/**
	 * Reads compare against the main registry, while every put and delete goes through the proxy
	 * for mRegDomain.
	 */
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		// Returning here stores none of the three flags, not just one.
		if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null)
		{
			// do not allow adding settings for non-existent groups
			return;
		}
		
		// Two handles: readOnlyReg fetches the currently stored value for comparison, and regProxy
		// performs the writes.
		HUBReg readOnlyReg = new HUBReg( RegistryHub.getMainRegistry() );
		HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy") );
		
		HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
		// A null (INHERIT) removes the entry so that this level no longer holds its own value.
		if (mTriggeredDeliveryAllowed == null)
		{
			regProxy.delete(regKeyForCurrentFormState, HUBReg.Entry.TRIGGERED_DELIVERY_ALLOWED);
		}
		else
		{
			Boolean oldValue = (Boolean)readOnlyReg.get(regKeyForCurrentFormState, HUBReg.Entry.TRIGGERED_DELIVERY_ALLOWED);
			// A missing stored value always leads to a put; otherwise the stored Boolean is
			// checked with != against the form's value before putting.
			if (oldValue == null || mTriggeredDeliveryAllowed != oldValue)
				regProxy.put(regKeyForCurrentFormState, HUBReg.Entry.TRIGGERED_DELIVERY_ALLOWED, mTriggeredDeliveryAllowed);
		}
		
		if (mAdvancedSchedulingAllowed == null)
		{
			regProxy.delete(regKeyForCurrentFormState, HUBReg.Entry.ADVANCED_SCHEDULING_ALLOWED);
		}
		else
		{
			Boolean oldValue = (Boolean)readOnlyReg.get(regKeyForCurrentFormState, HUBReg.Entry.ADVANCED_SCHEDULING_ALLOWED);
			if (oldValue == null || mAdvancedSchedulingAllowed != oldValue)
				regProxy.put(regKeyForCurrentFormState, HUBReg.Entry.ADVANCED_SCHEDULING_ALLOWED, mAdvancedSchedulingAllowed);
		}
		
		if (mCreateAutoRepeatJobsAllowed == null)
		{
			regProxy.delete(regKeyForCurrentFormState, HUBReg.Entry.AUTO_REPEAT_JOBS_ALLOWED);
		}
		else
		{
			Boolean oldValue = (Boolean)readOnlyReg.get(regKeyForCurrentFormState, HUBReg.Entry.AUTO_REPEAT_JOBS_ALLOWED);
			if (oldValue == null || mCreateAutoRepeatJobsAllowed != oldValue)
				regProxy.put(regKeyForCurrentFormState, HUBReg.Entry.AUTO_REPEAT_JOBS_ALLOWED, mCreateAutoRepeatJobsAllowed);
		}
	}
	

	/**
	 * Maps null to INHERIT, true to TRUE and false to FALSE, returning the constant's string form.
	 */
	public String getmTriggeredDeliveryAllowed_String()
	{
		if (mTriggeredDeliveryAllowed == null)
			return InheritTrueFalse.INHERIT.toString();
		
		if (mTriggeredDeliveryAllowed == true)
			return InheritTrueFalse.TRUE.toString();

		return InheritTrueFalse.FALSE.toString();
	}
	
	/**
	 * Reverse of the getter: TRUE gives true, FALSE gives false, and any other constant gives
	 * null, which storeInRegistry turns into a delete.
	 */
	public void setmTriggeredDeliveryAllowed_String(String aTrafficAllowingLevel)
	{
		InheritTrueFalse trafficAllowingLevel = InheritTrueFalse.valueOf(aTrafficAllowingLevel);
		
		if (trafficAllowingLevel == InheritTrueFalse.TRUE)
			mTriggeredDeliveryAllowed = true;
		else if (trafficAllowingLevel == InheritTrueFalse.FALSE)
			mTriggeredDeliveryAllowed = false;
		else
			mTriggeredDeliveryAllowed = null;
	}
	
	/**
	 * Never null, because readFromRegistry substitutes true for a missing application entry.
	 */
	public boolean ismAppLevelTriggeredDeliveryAllowed()
	{
		return mAppLevelTriggeredDeliveryAllowed;
	}
	
	
	/**
	 * Same null/true/false to INHERIT/TRUE/FALSE mapping as the triggered-delivery getter.
	 */
	public String getmAdvancedSchedulingAllowed_String()
	{
		if (mAdvancedSchedulingAllowed == null)
			return InheritTrueFalse.INHERIT.toString();
		
		if (mAdvancedSchedulingAllowed == true)
			return InheritTrueFalse.TRUE.toString();

		return InheritTrueFalse.FALSE.toString();
	}
	
	/**
	 * Any constant other than TRUE or FALSE leaves the field null, so the entry is deleted on
	 * store.
	 */
	public void setmAdvancedSchedulingAllowed_String(String aTrafficAllowingLevel)
	{
		InheritTrueFalse trafficAllowingLevel = InheritTrueFalse.valueOf(aTrafficAllowingLevel);
		
		if (trafficAllowingLevel == InheritTrueFalse.TRUE)
			mAdvancedSchedulingAllowed = true;
		else if (trafficAllowingLevel == InheritTrueFalse.FALSE)
			mAdvancedSchedulingAllowed = false;
		else
			mAdvancedSchedulingAllowed = null;
	}
	
	public boolean ismAppLevelAdvancedSchedulingAllowed()
	{
		return mAppLevelAdvancedSchedulingAllowed;
	}
	
	
	/**
	 * Never null; true unless the APPLICATION entry holds false.
	 */
	public boolean ismAppLevelCreateAutoRepeatJobsAllowed()
	{
		return mAppLevelCreateAutoRepeatJobsAllowed;
	}
	
	/**
	 * Same tri-state mapping as the other two _String getters.
	 */
	public String getmCreateAutoRepeatJobsAllowed_String()
	{
		if (mCreateAutoRepeatJobsAllowed == null)
			return InheritTrueFalse.INHERIT.toString();
		
		if (mCreateAutoRepeatJobsAllowed == true)
			return InheritTrueFalse.TRUE.toString();

		return InheritTrueFalse.FALSE.toString();
	}
	
	/**
	 * Any constant other than TRUE or FALSE leaves the field null, so the entry is deleted on
	 * store.
	 */
	public void setmCreateAutoRepeatJobsAllowed_String(String aTrafficAllowingLevel)
	{
		InheritTrueFalse trafficAllowingLevel = InheritTrueFalse.valueOf(aTrafficAllowingLevel);
		
		if (trafficAllowingLevel == InheritTrueFalse.TRUE)
			mCreateAutoRepeatJobsAllowed = true;
		else if (trafficAllowingLevel == InheritTrueFalse.FALSE)
			mCreateAutoRepeatJobsAllowed= false;
		else
			mCreateAutoRepeatJobsAllowed = null;
	}

}
