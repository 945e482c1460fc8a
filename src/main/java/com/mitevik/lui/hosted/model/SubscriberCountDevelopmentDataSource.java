/*
 * Report data source that plots the running total of subscribers over consecutive intervals.
 * initializeFromDB must run first: it counts the subscribers already present before the first
 * interval and seeds the running count with that number. Each getValue call then adds that
 * interval's additions and subtracts its deletions. Because the count is changed in place,
 * intervals must be requested once each and in order.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Evaluates the development of the count of subscribed users 
 */
public class SubscriberCountDevelopmentDataSource extends SubscriberStatisticsDataSource
{
	/**
	 * Running total that getValue mutates and initializeFromDB resets; it is the only changing
	 * state besides mInitialValue.
	 */
	private int mCurrentSubscriberCount;
	
	private final int mSeqNoAsInt;
	private final TableJoinTree mSubscriberTablesJoinTree;
	private final String mSubscriberTableName;
	private final String mSubscriberTableAlias;
	private final String mSubscribeTimeColumnName;
	private final String mConfirmedSubscribersCondition;
	private int mInitialValue;
	private final Color mMarkerColor;
	
	/**
	 * Copies the configuration and the initial value but not mCurrentSubscriberCount, so a clone
	 * starts its running total at 0 until initializeFromDB is called on it.
	 */
	private SubscriberCountDevelopmentDataSource(SubscriberCountDevelopmentDataSource base)
	{
		super(base);
		
		mSeqNoAsInt                   = base.mSeqNoAsInt;
		mSubscriberTablesJoinTree     = base.mSubscriberTablesJoinTree;
		mSubscriberTableName          = base.mSubscriberTableName;
		mSubscriberTableAlias         = base.mSubscriberTableAlias;
		mSubscribeTimeColumnName      = base.mSubscribeTimeColumnName;
		mConfirmedSubscribersCondition= base.mConfirmedSubscribersCondition;
		
		mInitialValue = base.mInitialValue;
		mMarkerColor  = base.mMarkerColor;
	}
	
	public SubscriberCountDevelopmentDataSource(String graphTitle,
			HostedObjectType hotype, int seqNo, 
			TableJoinTree subscriberTablesJoinTree,
			String subscriberTableName, String subscriberTableAlias,
			String subscribeTimeColumnName, 
			String confirmedSubscribersCondition)
	{
		super(hotype, 
			  AdministrativeReportDataSource.ReportTarget.SUBSCRIBER_TOTALS, 
			  UIColors.Report.Background.EXISTING_SUBSCRIBERS, 
			  graphTitle);
		
		mSeqNoAsInt                    = seqNo;
		mSubscriberTablesJoinTree      = subscriberTablesJoinTree;
		mSubscriberTableName           = subscriberTableName;
		mSubscriberTableAlias          = subscriberTableAlias;
		mSubscribeTimeColumnName       = subscribeTimeColumnName;
		mConfirmedSubscribersCondition = confirmedSubscribersCondition;
		
		mInitialValue = 0;
		mCurrentSubscriberCount = 0;
		// The marker colour is fixed at black, and copies keep it.
		mMarkerColor  = Color.BLACK;
	}
	
	@Override
	public SubscriberCountDevelopmentDataSource clone()
	{
		return new SubscriberCountDevelopmentDataSource(this);
	}
	
	/**
	 * Adds the subscriptions and subtracts the deletions of the specified
	 * interval from the running subscriber count and returns the new count.
	 */
	@Override
	public int getValue(int intervalIdx, SubscriberStatisticsDataProvider intervalInfo)
	{
		// Each call changes the running total, so asking for the same interval twice counts it
		// twice. For example, with a start of 100, 3 admin and 5 subscriber additions, and 2
		// deletions, the result is 100 + 3 + 5 - 2 = 106.
		Set<SubscriptionChangeSource> adds    = EnumSet.of(SubscriptionChangeSource.ADMIN_ADD, 
				                                           SubscriptionChangeSource.SUBSCRIBER_ADD);
		Set<SubscriptionChangeSource> removes = EnumSet.of(SubscriptionChangeSource.ADMIN_DELETE,
				                                           SubscriptionChangeSource.AUTO_DELETE,
				                                           SubscriptionChangeSource.SUBSCRIBER_DELETE);
		
		for(SubscriptionChangeSource source: adds)
		{
			mCurrentSubscriberCount += intervalInfo.getCount(intervalIdx, source);
		}
		
		for(SubscriptionChangeSource source: removes)
		{
			mCurrentSubscriberCount -= intervalInfo.getCount(intervalIdx, source);			
		}
		
    	return mCurrentSubscriberCount;
	}
	
	public int getmInitialValue()
	{
		return mInitialValue;
	}
	
	public Color getMarkerColor()
	{
		return mMarkerColor;
	}

	/**
	 * Values are cumulative totals rather than per-interval amounts.
	 */
	public boolean isValueAccumulated()
	{
		return true;
	}

	/**
	 * The starting count is the sum of two counts taken at intervalStartTime. The first is the
	 * confirmed subscribers in the subscriber table who subscribed before that time, and is
	 * skipped when no table name is configured. The second is the rows in the subscribe-time
	 * statistics table for this seq-no and object type whose subscription spans that time.
	 */
	public void initializeFromDB(long intervalStartTime, Connection lautusDBConnection) throws SQLException
	{
		// Reset first so that repeated calls do not add onto an earlier result.
		mInitialValue = 0;
		
		if (mSubscriberTableName!=null) 
		{
			String queryString;
			// With a join tree the database plugin builds the joined COUNT query; otherwise a
			// single-table query uses the alias directly. Both bind the start time to the single
			// placeholder.
			if(mSubscriberTablesJoinTree != null)
			{
				queryString =
						LUIMain.getMainDBPlugin().getJoin("COUNT(*)", mSubscriberTablesJoinTree, 
								"("+mSubscriberTableAlias+"."+mSubscribeTimeColumnName+" < ? AND "+
									mConfirmedSubscribersCondition+")");
			}
			else
			{

				queryString =
	 					"SELECT COUNT(*) "+
	 					"FROM " + mSubscriberTableName + " " + mSubscriberTableAlias + " "+
	 					"WHERE " + mSubscriberTableAlias+"."+mSubscribeTimeColumnName + " < ? AND " +
	 						mConfirmedSubscribersCondition;
			}
			
			try(PreparedStatement stmt = lautusDBConnection.prepareStatement(queryString))
			{
				stmt.setLong(1, intervalStartTime);
				// A failed query is ignored only when the subscriber table does not exist, which
				// adds 0; any other SQL error is rethrown.
				try
				{
					ResultSet subscrCntResultSet = stmt.executeQuery();
		 		       
					if(subscrCntResultSet.next())
					{
						mInitialValue += subscrCntResultSet.getInt(1);
					}
				}
				catch(SQLException e)
				{
					// A missing subscriber table is tolerated
					if(DBUtil.checkTableExists(mSubscriberTableName, lautusDBConnection))
					{
						throw e;
					}
				}
			}
		}
 		
		// Counts subscriptions that began strictly before the start and ended at or after it, so a
		// subscription ending exactly at the start still counts.
		try(PreparedStatement stmt = 
				lautusDBConnection.prepareStatement("SELECT COUNT(*)"+
                " FROM "+SubscribeTimeStatsTable.name()+
                " WHERE SUBSCRIBE_TIME < ? AND ? <= UNSUBSCRIBE_TIME"+
                " AND SEQ_NO = ? AND TYPE = ?"))
		{
			stmt.setLong(1, intervalStartTime);
			stmt.setLong(2, intervalStartTime); 
			stmt.setInt(3, mSeqNoAsInt);
			stmt.setByte(4, mHostedObjectType.mCatalogTableRowValue);
			ResultSet lastRes = stmt.executeQuery();
		 	if(lastRes.next())
		 	{
		 		mInitialValue += lastRes.getInt(1);
		 	}
		}
		
		// Seeds the running total that the following getValue calls build on.
		mCurrentSubscriberCount = mInitialValue;

	}
}
