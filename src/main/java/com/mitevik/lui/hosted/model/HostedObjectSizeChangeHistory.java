package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Sync;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Vector;

/**
 * Encapsulates information about the development of a {@link HostedObjectBase}.<br>
 * All properties will be calculated on instantiation, thus caution regarding memory consumption must be taken when using this for a large number of hosted objects!
 **/
public class HostedObjectSizeChangeHistory
{
    /**
     * SINCE_LAST_JOB is never filled in this class, and LAST_24_HOURS is filled for list sizes
     * only. The getters return null for periods that were not filled.
     */
    public enum TimePeriod
    {
        GLOBAL_TOTAL,
        LAST_24_HOURS,
        LAST_7_DAYS,
        SINCE_LAST_JOB
    }

    /** Maps the list sizes, i.e. the difference of add and remove actions, by period. **/
    protected EnumMap<TimePeriod, Integer> mListSizes = new EnumMap<>(TimePeriod.class);

    /** Maps the number of add actions by period. **/
    protected EnumMap<TimePeriod, Integer> mSubscribeCounts = new EnumMap<>(TimePeriod.class);

    /** Maps the number of delete actions by period. **/
    protected EnumMap<TimePeriod, Integer> mUnsubscribeCounts = new EnumMap<>(TimePeriod.class);

    /** Maps the number of auto-deletions by period. **/
    protected EnumMap<TimePeriod, Integer> mAutoDeleteCounts = new EnumMap<>(TimePeriod.class);

    protected String mSubscriberTableName;
    protected String mSubscriberTableAlias;
    protected String mSubscribeTimeColumnName;
    protected TableJoinTree mTableJoinTree;
    /**
     * One instant taken at construction. All three periods are measured back from it, so the
     * windows share the same end point.
     */
    protected final long mTimestampNow = System.currentTimeMillis();
    protected String mConfirmedSubscribersCondition;
    protected HostedObjectType mHostedObjectType;


    protected HostedObjectSizeChangeHistory(
        HostedObjectBase            i_HostedObject,
        HostedObjectType            i_HostedObjectType,
        Connection                  i_Connection
    )
    throws SQLException
    {
        mHostedObjectType = i_HostedObjectType;

        // The arithmetic is done in int before widening to long: 86,400,000 ms per day and
        // 604,800,000 ms per week. Both fit, but a window of 25 days or more would exceed
        // 2,147,483,647 and overflow.
        final long l_Timestamp24HoursAgo = mTimestampNow - 1000 * 60 * 60 * 24;
        final long l_TimestampWeekAgo = mTimestampNow - 1000 * 60 * 60 * 24 * 7;

        // The only comparison point is "now", so each provider covers the span from its start
        // timestamp up to this moment.
        Vector<Long> l_TimestampsToCompare = new Vector<Long>();

        l_TimestampsToCompare.add(mTimestampNow);

        // The sequence number must parse as an int, or this throws NumberFormatException.
        int l_ListIDCode = Integer.parseInt(i_HostedObject.getmSeqNo());

        // Determine the properties for the database query
        if (i_HostedObject.ismTableCreated() && !i_HostedObject.ismClosedForConversion())
        {
            if (i_HostedObject instanceof HostedListBase)
            {
                ListContainer l_ListContainer = i_HostedObject.getListContainer();

                // A list is queried through a join of container ("cont") and list ("list") on
                // their sequence number columns. mSubscriberTableName stays null in this case.
                mTableJoinTree = new TableJoinTree(
                    l_ListContainer.getmTableWrapper().getmDatabaseTable().getName() + " cont",
                    i_HostedObject.getmTableWrapper().getmDatabaseTable().getName() + " list",
                    "cont." + l_ListContainer.getSeqNoColumnName(),
                    "list." + i_HostedObject.getSeqNoColumnName(),
                    false
                );

                mSubscriberTableAlias = i_HostedObject.getTableAlias();
                mSubscribeTimeColumnName = i_HostedObject.getSubscribeTimeColumnName();
            }
            else
            {
                // A container needs no join tree and is queried by its table name only.
                ListContainer l_ListContainer = (ListContainer)i_HostedObject;

                mSubscriberTableName = l_ListContainer.getmTableWrapper().getTableName();
                mSubscriberTableAlias = l_ListContainer.getTableAlias();
                mSubscribeTimeColumnName = l_ListContainer.getSubscribeTimeColumnName();
            }

            mConfirmedSubscribersCondition = i_HostedObject.getConfirmedSubscribersWhereSQL();
        };

        SubscriberStatisticsDataProvider l_GlobalStats;
        SubscriberStatisticsDataProvider l_24HoursStats;
        SubscriberStatisticsDataProvider l_WeekStats;

        // Read locks are taken on the container first and then on the hosted object. Keep this
        // order wherever both are locked. The providers are built under the locks, and their
        // counts are read after the locks are released.
        try (Sync.Lock l_Lock = Sync.getReadLock(i_HostedObject.getListContainer());
             Sync.Lock l_GroupLock = Sync.getReadLock(i_HostedObject))
        {
            // Create data providers

            l_GlobalStats =
                new SubscriberStatisticsDataProvider(
                    l_ListIDCode,
                    mHostedObjectType,
                    mTableJoinTree,
                    mSubscriberTableName,
                    mSubscriberTableAlias,
                    mSubscribeTimeColumnName,
                    mConfirmedSubscribersCondition,
                    i_Connection,
                    0,
                    l_TimestampsToCompare
                )
            ;

            l_24HoursStats =
                new SubscriberStatisticsDataProvider(
                    l_ListIDCode,
                    mHostedObjectType,
                    mTableJoinTree,
                    mSubscriberTableName,
                    mSubscriberTableAlias,
                    mSubscribeTimeColumnName,
                    mConfirmedSubscribersCondition,
                    i_Connection,
                    l_Timestamp24HoursAgo,
                    l_TimestampsToCompare
                )
            ;

            l_WeekStats =
                new SubscriberStatisticsDataProvider(
                    l_ListIDCode,
                    mHostedObjectType,
                    mTableJoinTree,
                    mSubscriberTableName,
                    mSubscriberTableAlias,
                    mSubscribeTimeColumnName,
                    mConfirmedSubscribersCondition,
                    i_Connection,
                    l_TimestampWeekAgo,
                    l_TimestampsToCompare
                )
            ;
        }

        // Now set the properties for each time period

        mListSizes.put(
            TimePeriod.GLOBAL_TOTAL,
            l_GlobalStats.getmTotalCountAdded() - l_GlobalStats.getmTotalCountDeleted()
        );

        // Unlike the global total, which uses total added minus total deleted, this sums the add
        // sources and subtracts the three delete sources. Example: 5 + 2 - 1 - 3 - 1 = 2. The
        // result may be negative.
        mListSizes.put(
            TimePeriod.LAST_24_HOURS,
            l_24HoursStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_ADD) + l_24HoursStats.getTotalCount(SubscriptionChangeSource.ADMIN_ADD)
                - l_24HoursStats.getTotalCount(SubscriptionChangeSource.ADMIN_DELETE) - l_24HoursStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_DELETE) - l_24HoursStats.getTotalCount(SubscriptionChangeSource.AUTO_DELETE)
        );

        mListSizes.put(
            TimePeriod.LAST_7_DAYS,
            l_WeekStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_ADD) + l_WeekStats.getTotalCount(SubscriptionChangeSource.ADMIN_ADD)
                - l_WeekStats.getTotalCount(SubscriptionChangeSource.ADMIN_DELETE) - l_WeekStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_DELETE) - l_WeekStats.getTotalCount(SubscriptionChangeSource.AUTO_DELETE)
        );

        // Only SUBSCRIBER_ADD counts here, so admin adds are left out. No 24-hour value is stored.
        mSubscribeCounts.put(TimePeriod.GLOBAL_TOTAL, l_GlobalStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_ADD));
        mSubscribeCounts.put(TimePeriod.LAST_7_DAYS, l_WeekStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_ADD));

        mUnsubscribeCounts.put(TimePeriod.GLOBAL_TOTAL, l_GlobalStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_DELETE));
        mUnsubscribeCounts.put(TimePeriod.LAST_7_DAYS, l_WeekStats.getTotalCount(SubscriptionChangeSource.SUBSCRIBER_DELETE));

        mAutoDeleteCounts.put(TimePeriod.GLOBAL_TOTAL, l_GlobalStats.getTotalCount(SubscriptionChangeSource.AUTO_DELETE));
        mAutoDeleteCounts.put(TimePeriod.LAST_7_DAYS, l_WeekStats.getTotalCount(SubscriptionChangeSource.AUTO_DELETE));
    }

    /**
     * @return the change of the list size (adds minus removes) within the specified period, or null if not calculated for that period.
     **/
    public Integer getListSizeCount(TimePeriod i_Period)
    {
        return mListSizes.get(i_Period);
    }

    /**
     * @return the number of new subscribers within the specified period, or null if not calculated for that period.
     **/
    public Integer getSubscribeCount(TimePeriod i_Period)
    {
        return mSubscribeCounts.get(i_Period);
    }

    /**
     * @return the number of unsubscriptions within the specified period, or null if not calculated for that period.
     **/
    public Integer getUnsubscribeCount(TimePeriod i_Period)
    {
        return mUnsubscribeCounts.get(i_Period);
    }

    /**
     * @return the number of subscribers that have been automatically deleted within the specified period, or null if not calculated for that period.
     **/
    public Integer getAutoDeleteCount(TimePeriod i_Period)
    {
        return mAutoDeleteCounts.get(i_Period);
    }
}
