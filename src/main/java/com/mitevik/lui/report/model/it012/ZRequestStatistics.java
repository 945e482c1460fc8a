/*
 * A serializable holder of two request counts and two response-time sums, one pair plain and one
 * pair total. All fields are final and set in the constructor.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

public class ZRequestStatistics implements Serializable {

	private static final long serialVersionUID = -8402690827849407218L;

	public final long mRequestCount;
	public final long mSumOfResponseTimes;
	
	public final long mTotalRequestCount;
	public final long mTotalSumOfResponseTimes;
	
	public ZRequestStatistics(long pRequestCount, long pSumOfResponseTimes, long pTotalRequestCount, long pTotalSumOfResponseTimes) {
		super();
		mRequestCount = pRequestCount;
		mSumOfResponseTimes = pSumOfResponseTimes;
		mTotalRequestCount = pTotalRequestCount;
		mTotalSumOfResponseTimes = pTotalSumOfResponseTimes;
	}
}
