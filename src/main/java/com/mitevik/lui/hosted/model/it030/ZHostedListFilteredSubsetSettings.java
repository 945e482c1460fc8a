/*
 * Immutable, serializable value object that holds the settings for one filtered subset of a hosted
 * list: a subset type, a column index and two filter flags. Instances are built either from all
 * four values or by copying another instance. Two instances are equal when the type is the same
 * reference and the other three fields match. hashCode combines the same four fields so that equal
 * objects hash alike.
 */
package com.mitevik.lui.hosted.model.it030;

import java.io.Serializable;

public class ZHostedListFilteredSubsetSettings
	implements Serializable
{
// Serializable
    static final long serialVersionUID = -7945059581744157519L;
	
	// sending data
	public final HostedListFilteredSubsetType		mType;
		
	// time-specific setting
	public final int									mColumnIndex;
	public final boolean								mUseTimeSinceFiltering;
	
	// birthday-specific settings
	public final boolean								mUseBirthdayAgeFiltering;
	
	/**
	 * Copies each field one for one by passing it to the four-argument constructor, so a copy
	 * equals its source; a null argument throws NullPointerException on the first field access.
	 */
	public ZHostedListFilteredSubsetSettings(final ZHostedListFilteredSubsetSettings settings)
	{ this(settings.mType,
		   settings.mColumnIndex,
		   settings.mUseTimeSinceFiltering,
		   settings.mUseBirthdayAgeFiltering); }

	public ZHostedListFilteredSubsetSettings(final HostedListFilteredSubsetType type, final int columnIndex, final boolean useTimeSinceFiltering, final boolean useBirthdayAgeFiltering)
	{	mType = type;
		
		mColumnIndex = columnIndex;
		mUseTimeSinceFiltering = useTimeSinceFiltering;
		mUseBirthdayAgeFiltering = useBirthdayAgeFiltering;
	}
	
	/**
	 * mType is compared by reference (==) and the other fields by value; a null target fails the
	 * instanceof test and yields false.
	 */
	@Override
	public boolean equals(final Object target)
	{ return target instanceof ZHostedListFilteredSubsetSettings &&
				((ZHostedListFilteredSubsetSettings) target).mType == mType &&
				((ZHostedListFilteredSubsetSettings) target).mColumnIndex == mColumnIndex &&
				((ZHostedListFilteredSubsetSettings) target).mUseTimeSinceFiltering == mUseTimeSinceFiltering &&
				((ZHostedListFilteredSubsetSettings) target).mUseBirthdayAgeFiltering == mUseBirthdayAgeFiltering; }

	@Override
	public int hashCode()
	{ int result = (mType == null) ? 0 : mType.hashCode();
		// Standard multiply-by-31 combination; for example a null type, column 2, time filtering
		// on and birthday filtering off give 0, then 2, then 63, then 1953.
		result = 31 * result + mColumnIndex;
		result = 31 * result + (mUseTimeSinceFiltering ? 1 : 0);
		result = 31 * result + (mUseBirthdayAgeFiltering ? 1 : 0);
		return result; }
}
