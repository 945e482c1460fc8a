package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.SenderProfile;

/**
 * Each mode picks the form bean and decides what the sender page lets the user edit. EDIT_PROFILE
 * and SAVE_SENDER_AS_PROFILE share the profile form, and only EDIT_SENDER can load or create
 * profiles.
 */
public enum SenderProfileDisplayType
{
	/** Creating or editing a sender profile */
	EDIT_PROFILE(SenderProfileForm.NAME, true, true, false),
	
	/** Job setup wizard editing the sender info */
	EDIT_SENDER(SenderInfoForm.NAME, false, true, true),
	
	/** Saving the job's sender information as a profile */
	SAVE_SENDER_AS_PROFILE(SenderProfileForm.NAME, true, false, false),
	
	/** The profile viewer does not use form */
	VIEW_PROFILE(null, false, false, false),
	
	/** Job setup wizard sender information */
	VIEW_SENDER(SenderInfoForm.NAME, false, false, false);

	/** Form session key name or null for no form used (like for VIEW_PROFILE) */
	public final String mFormName;
	
	/** Session key of the current SenderProfileDetailsProvider */
	public final String mProviderSessionKey;
	
	/** true if the profile title is editable */
	public final boolean mIsTitleEditable;
	
	/** true if other sender profile fields are editable */
	public final boolean mIsProfileEditable;
	
	/** true if it is possible to load or create a new profile in this mode */
	public final boolean mIsLoadProfileAvailable;
	
	/** Creates a new display type object.
	
	@param formName a Struts form bean name to use
	@param isTitleEditable true if sender profile title should be supplied
	@param isProfileEditable false to disable all fields and turn page into a profile viewer
	@param isLoadProfileAvailable true to make "load profile" and "create new profile" buttons visible
	*/
	SenderProfileDisplayType(
			final String formName, final boolean isTitleEditable, final boolean isProfileEditable, final boolean isLoadProfileAvailable)
	{
		this.mFormName = formName;
		// Without a form, the details provider is looked up under the profile's own session key.
		this.mProviderSessionKey = this.mFormName != null ? this.mFormName : SenderProfile.SESSION_KEY; 
		this.mIsTitleEditable = isTitleEditable;
		this.mIsProfileEditable = isProfileEditable;
		this.mIsLoadProfileAvailable = isLoadProfileAvailable;
	}
}
