package com.mitevik.hub;

import java.io.Serializable;

/**
 * Data transfer object holding request count related statistics about a HUB.
 */
public class ZHUBRequestStatistics
  implements Serializable
{
  private static final long serialVersionUID = 5856521357654445060L;

  /**
   * Number of already processed requests and their processing time.
   */
  public final long mRequestCount, mSumOfResponseTimes;

  /**
   * Total number of already processed requests and their processing time.
   */
  public final long mTotalRequestCount, mTotalSumOfResponseTimes;


  /**
   * No values are checked. The mean response time is mSumOfResponseTimes / mRequestCount, for
   * example 200 / 4 = 50, so callers must guard against a count of 0.
   */
  public ZHUBRequestStatistics(
    long requestCount,
    long sumOfResponseTimes,
    long totalRequestCount,
    long totalSumOfResponseTimes
    )
  {
    mRequestCount = requestCount;
    mSumOfResponseTimes = sumOfResponseTimes;
    mTotalRequestCount = totalRequestCount;
    mTotalSumOfResponseTimes = totalSumOfResponseTimes;
  }
}
