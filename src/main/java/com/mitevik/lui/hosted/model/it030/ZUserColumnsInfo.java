package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.io.Serializable;

/**
    Wraps UserColumns together with the time stamp of the
    source data they were created from.
*/
public class ZUserColumnsInfo implements Serializable
{	// attributes that are ignored when comparing column definitions
	/**
	 * A difference in only these attributes never makes new columns incompatible in
	 * areNewColumnsCompatible.
	 */
	public static final UserColumnDefinition.Attribute[] ATTRIBUTES_TO_IGNORE = new UserColumnDefinition.Attribute[]
	{ UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
	  UserColumnDefinition.Attribute.DISPLAY_NAME,
	  UserColumnDefinition.Attribute.DESCRIPTION };

// Serializable
	private static final long serialVersionUID = 7474649177962909602L;
	
	public final UserColumns	mUserColumns;
	/**
		The time stamp of the source data that was used to create mUserColumns, or -1 if unknown.
	*/
	public final long 			mLatestTimeStamp;
	
	public ZUserColumnsInfo(final UserColumns userColumns, final long latestTimeStamp)
	{	mUserColumns = userColumns;
		mLatestTimeStamp = latestTimeStamp;
	}
	
	/**
		Creates an info without time stamp; compatibility is then decided
		by comparing the columns themselves.
	*/
	public ZUserColumnsInfo(final UserColumns userColumns)
	{	mUserColumns = userColumns;
		// -1 disables the time stamp shortcut in areNewColumnsCompatible. For example, stamps 1000
		// and 1000 are compatible at once, but 1000 against -1 falls back to comparing the
		// columns.
		mLatestTimeStamp = -1;
	}

	/**
	 * The columns are cloned and the time stamp is copied. Only clone() uses this constructor.
	 */
	private ZUserColumnsInfo(final ZUserColumnsInfo source)
	{ this((UserColumns) source.mUserColumns.clone(), source.mLatestTimeStamp); }
	
// data methods
	/**
		The columns are compatible if both objects have their mLatestTimeStamp set and
		they are the same, or if the columns are equal apart from ATTRIBUTES_TO_IGNORE.
	*/
	public synchronized boolean areNewColumnsCompatible(final ZUserColumnsInfo newColumns)
	{	return (mLatestTimeStamp != -1 && newColumns.mLatestTimeStamp != -1 &&
			    mLatestTimeStamp == newColumns.mLatestTimeStamp) ||
				mUserColumns.equalsIgnoreAttributes(newColumns.mUserColumns, ATTRIBUTES_TO_IGNORE); }

	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public ZUserColumnsInfo clone()
	{ return new ZUserColumnsInfo(this); }
}
