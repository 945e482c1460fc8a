package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.GenericProfileFieldType;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;

/**
 * Column types offered for an upload; each constant uses exactly one constructor: display key with
 * required flag, a predefined field type, or a generic field type.
 */
public enum UploadColumnType
{
	EMAIL				("hosted/upload/importColumnSettings.msg.emailColumn", true),
	US_STATE			(PredefinedProfileFieldType.US_STATE),
	COUNTRY				(PredefinedProfileFieldType.COUNTRY),
	BIRTHDAY			(PredefinedProfileFieldType.BIRTHDAY),
	GENDER				(PredefinedProfileFieldType.GENDER),
	TEXT_ONLY			(PredefinedProfileFieldType.TEXT_ONLY),
	STRING				(GenericProfileFieldType.STRING),
	LONG				(GenericProfileFieldType.LONG),
	BOOLEAN				(GenericProfileFieldType.BOOLEAN),
	SINGLE_VALUE_SUGGESTION_LIST (GenericProfileFieldType.SINGLE_VALUE_SUGGESTION_LIST),
	DATE				(GenericProfileFieldType.DATE),

	CONSENT_TO_TERMS	("hosted/upload/importColumnSettings.msg.consentField", true),
	;

	public final String							mDisplayNameKey;
	public final boolean						mAlwaysRequired;
	public final boolean						mHasMandatoryMappingDetails;

	// type - only one of these will be set, so be careful about sequence of checks against these values
	public final PredefinedProfileFieldType		mPredefinedType;
	public final GenericProfileFieldType		mGenericType;


	// constructors
	private UploadColumnType(
		String pDisplayNameKey,
		final boolean pAlwaysRequired
		)
	{
		this.mDisplayNameKey = pDisplayNameKey;
		mAlwaysRequired = pAlwaysRequired;
		mHasMandatoryMappingDetails = false;

		mPredefinedType = null;
		mGenericType = null;
	}


	private UploadColumnType(
		final PredefinedProfileFieldType pPredefinedType
		)
	{
		mDisplayNameKey = pPredefinedType.mDisplayNameKey;
		// TEXT_ONLY is the only predefined type forced to required.
		mAlwaysRequired = pPredefinedType == PredefinedProfileFieldType.TEXT_ONLY;
		mHasMandatoryMappingDetails = pPredefinedType == PredefinedProfileFieldType.BIRTHDAY;	// birthday is the only predefined type always requiring additional details

		mPredefinedType = pPredefinedType;
		mGenericType = null;
	}


	private UploadColumnType(
		final GenericProfileFieldType pGenericType
		)
	{
		mDisplayNameKey = pGenericType.mDisplayNameKey;
		// BOOLEAN is the only generic type forced to required.
		mAlwaysRequired = pGenericType == GenericProfileFieldType.BOOLEAN;
		mHasMandatoryMappingDetails = pGenericType == GenericProfileFieldType.DATE;				// date type always needs additional details (e.g. format)

		mGenericType = pGenericType;
		mPredefinedType = null;
	}

	// public methods

	// convert to an internal data type
	public UserColumnDataType getInternalDataType()
	{
		// Generic is checked before predefined; EMAIL and CONSENT_TO_TERMS have neither and fall
		// through to STRING.
		if (mGenericType != null)
		{
			return mGenericType.mInternalDataType;
		}

		if (mPredefinedType != null)
		{
			return mPredefinedType.getInternalDataType();
		}

		return UserColumnDataType.STRING;
	}


	// is type a predefined single selection type
	public boolean isPredefinedSingleSelect()
	{
		// A predefined type counts as single-select only when it has a lookup key prefix.
		return mPredefinedType != null && mPredefinedType.mLookupTableEntryKeyPrefix != null;
	}


	// is type a single selection type
	public boolean isSingleSelect()
	{
		return this == SINGLE_VALUE_SUGGESTION_LIST || isPredefinedSingleSelect();
	}


	// is type a date/time type
	public boolean isDate()
	{
		// BIRTHDAY counts as a date although it is predefined, so it also gets a date validator.
		return this == BIRTHDAY || this == DATE;
	}


	// is type a boolean type
	public boolean isBoolean()
	{
		// Follows the internal data type mapping, not the constant itself.
		return getInternalDataType().isBoolean();
	}
}
