package com.mitevik.trk;

import java.io.Serializable;

public class ZTRKSystemStatistics
   implements Serializable
{
   private static final long serialVersionUID = 7924718194810087849L;
   
   /**
    * These markers are negative, so they cannot be confused with a real size or count, which is
    * non-negative.
    */
   public static final long ERROR = -1L;
   public static final long UNDEFINED = -2L;
   public static final long UNSUPPORTED = -3L;

   /** Disk space used by the Tracking Server and VE, in bytes */
   public final long mUsedDiskSpace;
   /** Disk storage free on all file systems that contain Tracking data  */
   public final long mFreeDiskSpace;
   /**  Count of handled HTTP requests  */
   public final long mRequestCount;
   /**  Sum of response times for the handled HTTP requests  */
   public final long mSumOfResponseTimes;
   
   /**
    * Any argument may be one of the markers above instead of a measured value.
    */
   public ZTRKSystemStatistics(long usedDiskSpace, long freeDiskSpace, long requestCount, long sumOfResponseTimes)
   {
      mUsedDiskSpace = usedDiskSpace;
      mFreeDiskSpace = freeDiskSpace;
      mRequestCount = requestCount;
      mSumOfResponseTimes = sumOfResponseTimes;
   }
}
