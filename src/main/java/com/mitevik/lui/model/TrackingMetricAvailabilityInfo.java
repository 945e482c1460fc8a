package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StatisticsType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;

import java.util.EnumMap;

/**
 * For given mail job and given user holds information about every tracking metric to be available or not supported.
 * Also present name of job.
 */
public class TrackingMetricAvailabilityInfo
{
    public final String mID;
    public final String mFullID;
    public final String mTitle;

    private final EnumMap<StatisticsType, TrackingMetricAvailabilityState> mStates;

    /**
     * @param pMailJob source of data
     * @param pUser source of data
     * @param pContentVariantRef Content Variant ref in pMailJob, passed on to the availability check.
     */
    public TrackingMetricAvailabilityInfo(MailJob pMailJob, User pUser, Integer pContentVariantRef) throws InternalServerException
    {
        // The read lock spans the name fields and every availability lookup, so all come from one
        // job state.
        try (Sync.Lock pMailJobLock = Sync.getReadLock(pMailJob))
        {
            mID = pMailJob.getmID();
            mFullID = pMailJob.getmFullID();
            mTitle = pMailJob.getmTitle();
    
            TrackingInfo ti = pMailJob.getmTrackingInfo();
    
            mStates = new EnumMap<StatisticsType, TrackingMetricAvailabilityState>(StatisticsType.class);
            // Every StatisticsType gets a key, so getState never misses one; the value is whatever
            // getAvailabilityState returned.
            for (StatisticsType st : StatisticsType.values())
            {
                mStates.put(st, ti.getAvailabilityState(st, pUser, pContentVariantRef));
            }
        }
    }

    public TrackingMetricAvailabilityState getState(final StatisticsType pStatisticsType)
    {
        return (mStates.get(pStatisticsType));
    }
}
