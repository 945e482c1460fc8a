/*
 * Stores one column of a details report sort order: the column name, where null means the count
 * column, and an ascending flag that toggleAscending flips in place.
 */
package com.mitevik.lui.report.model.v08;

import com.mitevik.lib.util.Util;

import java.io.Serializable;

public class DetailsReportOrderByEntry implements Serializable
{
	private static final long serialVersionUID = -6214588360920506133L;
	
	/** The name of the column that should be ordered.  null indicates a count.  */
	public final String mColumnName;
	private boolean mAscending;

	public DetailsReportOrderByEntry(String columnName, boolean asc)
	{
		mColumnName = columnName;
		mAscending = asc;
	}
	
	public DetailsReportOrderByEntry(boolean asc)
	{
		mColumnName = null;
		mAscending = asc;
	}

	public boolean isAscending()
	{
		return mAscending;
	}

	public void toggleAscending()
	{
		mAscending = !mAscending;
	}

	/**
	 * equals and hashCode use only the column name, so entries with opposite directions are equal.
	 * isSame also compares the direction, which is what DetailsReportOrderBy.equals relies on.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DetailsReportOrderByEntry))
			return false;
		DetailsReportOrderByEntry that = (DetailsReportOrderByEntry)obj;
		return Util.areObjectsEqual(mColumnName, that.mColumnName);
	}
	
	public boolean isSame(Object obj)
	{
		if (!(obj instanceof DetailsReportOrderByEntry))
			return false;
		DetailsReportOrderByEntry that = (DetailsReportOrderByEntry)obj;
		return Util.areObjectsEqual(mColumnName, that.mColumnName) && mAscending == that.mAscending;
	}
	
	@Override
	public int hashCode()
	{
		return mColumnName == null ? 0 : mColumnName.hashCode();
	}

}
