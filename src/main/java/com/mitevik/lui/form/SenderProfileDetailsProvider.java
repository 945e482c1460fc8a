package com.mitevik.lui.form;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.model.it019.XHeaderField;

/** Provides access to field values with useful logic. Implemented by SenderInfoForm.
*/
public interface SenderProfileDetailsProvider
{
	String getmAddress();
	String getmName();
	String getmReplyToAddress();
	String getmBounceAddress();
	String getmToHeaderOverride();
	String getmListUnsubscribeHeader();
	PetrifiableVector<XHeaderField> getmXHeaders();
	boolean ismUseCustomDKIMSetting();
	boolean ismSignForDKIM();
	
	default String getmTitle()
	{
		return ""; // actual title used for profile editor only 
	}

	/**
	 * A non-null List-Unsubscribe header counts regardless of availability. SenderInfoForm
	 * overrides this with its stored flag.
	 */
	default boolean ismAdvancedSettingsVisible()
	{
		// visible if any advanced field is supplied
		if( getmToHeaderOverride() != null ||
				getmListUnsubscribeHeader() != null ) return true;
		final PetrifiableVector<XHeaderField> v = getmXHeaders();
		return v != null && !v.isEmpty();
	}
	
	/**
	 * These literals match the BOUNCE_HANDLING constants. A null or empty address gives "auto".
	 */
	default String getmBounceHandling()
	{
		final String address = getmBounceAddress();
		return address != null && !address.isEmpty() ? "manual" : "auto"; 
	}
}
