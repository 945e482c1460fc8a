package com.mitevik.trk;

import java.io.Serializable;

/**
 * Provides information on Tracking HTTP request handler statistics
 */
public class ZTRKRequestStatistics 
   implements Serializable
{
   private static final long serialVersionUID = -1314814687517334154L;

   /**  Count of handled HTTP requests  */
   public final long mRequestCount;
   /**  Sum of response times for the handled HTTP requests  */
   public final long mSumOfResponseTimes;
   
   /**
    * The average response time is mSumOfResponseTimes / mRequestCount, e.g. 5000 / 4 = 1250. A
    * count of 0 must be handled by the caller.
    */
   public ZTRKRequestStatistics(long requestCount, long sumOfResponseTimes)
   {
      mRequestCount = requestCount;
      mSumOfResponseTimes = sumOfResponseTimes;
   }
}
