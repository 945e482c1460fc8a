package com.mitevik.lui.report.model;

import java.util.Vector;

/**
 * Base for providers whose intervals start at mFromMillis, with one interval ending at each entry
 * of mRightIntervalBorders.
 */
public abstract class StatisticsDataProvider
{
	protected long mFromMillis;
	protected int mIntervalCount;
	protected Vector<Long> mRightIntervalBorders;
	
	protected StatisticsDataProvider(long fromMillis, Vector<Long> rightIntervalBorders)
	{
		mFromMillis = fromMillis;
		// The count is fixed here, and the vector is kept by reference, so later changes to it do
		// not update mIntervalCount.
		mIntervalCount = rightIntervalBorders.size();
		mRightIntervalBorders = rightIntervalBorders;
	}

	/**
	 * Returns whether a value is available for the specified interval.
	 * By default, this method always returns true.
	 * 
	 */
	public boolean isValueAvailable(int zeroBasedInterval)
	{
		return true;
	}
}
