package com.mitevik.hub;

import java.io.Serializable;

/**
 * Data transfer object holding hard disk space and last backup duration related
 * statistics about a HUB.
 */
public class ZHUBSystemStatistics
  implements Serializable
{
  private static final long serialVersionUID = -688399631454186695L;
  
  /**
   * The sentinels are negative so they cannot match a real size, duration or count. Test for them
   * before doing any arithmetic.
   */
  public static final long ERROR = -1L;
  public static final long UNDEFINED = -2L;
  /**
   * Written without the L suffix, but the int -3 widens to -3L, so comparisons still match.
   */
  public static final long UNSUPPORTED = -3;

  /**
   * Used hard disk space and free hard disk space,
   * -1 if an error happened, -2 if no value is available, -3 is
   * unsupported.
   */
  public final long mUsedDiskSpace;
  public final long mFreeDiskSpace;

  /**
   * Duration of the last backup, -1 if an error happened, -2 if no value 
   * is available, -3 is unsupported.
   */
  public final long mDurationOfLastBackup;

  /**
   * Number of already processed requests and their processing time, -1 if an
   * error happened, -2 if no value is available, -3 is unsupported.
   */
  public final long mRequestCount, mSumOfResponseTimes;


  /**
   * Values are stored as given, so sentinel handling is up to whoever creates the object.
   */
  public ZHUBSystemStatistics(
    long usedDiskSpace,
    long freeDiskSpace,
    long durationOfLastBackup,
    long requestCount,
    long sumOfResponseTimes
    )
  {
    mUsedDiskSpace = usedDiskSpace;
    mFreeDiskSpace = freeDiskSpace;
    mDurationOfLastBackup = durationOfLastBackup;
    mRequestCount = requestCount;
    mSumOfResponseTimes = sumOfResponseTimes;
  }
}
