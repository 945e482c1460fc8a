/*
 * Sort entry pairing a job list column with a direction that can be toggled in place. Equality and
 * hash code use only the column, so two entries for one column are equal whatever their direction.
 */
package com.mitevik.lui.model.v06;

import java.io.Serializable;

public class JobListOrderByEntry implements Serializable
{
	private static final long serialVersionUID = 8291794759646989141L;

	public final JobListColumn mColumn;
	private boolean mAscending;

	public JobListOrderByEntry(JobListColumn column, boolean ascending)
	{
		mColumn = column;
		mAscending = ascending;
	}

	public boolean isAscending()
	{
		return mAscending;
	}

	public void toggleAscending()
	{
		mAscending = !mAscending;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof JobListOrderByEntry))
		{
			return false;
		}

		JobListOrderByEntry o = (JobListOrderByEntry) other;

		return mColumn == o.mColumn;
	}

	@Override
	public int hashCode()
	{
		return mColumn.hashCode();
	}
}
