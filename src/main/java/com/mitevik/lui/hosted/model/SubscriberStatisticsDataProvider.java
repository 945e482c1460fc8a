/*
 * Counts subscriptions and unsubscriptions per report interval and per change source, all in the
 * constructor. Up to three grouped queries cover the half-open range from mFromMillis to the last
 * right border. The first is an optional query over a caller-given table or join. The other two
 * read subscribe and unsubscribe times from SubscribeTimeStatsTable for one sequence number and
 * type. Every result row adds its count to one shared map per interval and to the added or deleted
 * total. The getters then read those maps.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.report.model.StatisticsDataProvider;
import com.mitevik.lui.report.model.ZReportPeriodIntervalTreeNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Vector;

/**
 * Data provider for Subscriber activity report
 *
 */
public class SubscriberStatisticsDataProvider
extends StatisticsDataProvider {
	public enum Type {
		CONTAINER,
		LIST,
	}
	/**
	 * Sum of the optional table query and the subscribe-time query; unsubscriptions go to
	 * mTotalCountDeleted instead.
	 */
	private int mTotalCountAdded;  
	/**
	 * One map per interval, indexed by the interval number from column 1. Subscribe and
	 * unsubscribe counts land in the same map, keyed by change source.
	 */
	private Vector<EnumMap<SubscriptionChangeSource, Integer>> mCounts =
		new Vector<EnumMap<SubscriptionChangeSource, Integer>>();
	private int mTotalCountDeleted;

	public SubscriberStatisticsDataProvider(
		int seqNo,
		HostedObjectType type,
		TableJoinTree joinTree,
		String value,
		String valueAlias,
		String valueColumn,
		String conditionInFilter,
		Connection dbPooledConn,
		long from,
		Vector<Long> rightIntervalBorders
	) throws SQLException {
		super(from, rightIntervalBorders);

		// Creates a map for every interval up front, so elementAt(branch) below only needs the
		// branch to lie in 0 to mIntervalCount-1.
		for(int i = 0; i < mIntervalCount; i++) {
			mCounts.add(new EnumMap<SubscriptionChangeSource, Integer>(SubscriptionChangeSource.class));
		}

		//start with totals
		mTotalCountAdded = 0;
		mTotalCountDeleted = 0;

		PreparedStatement stmt = null;
		// The first query runs only when a join tree or a table name is given.
		boolean gotTableSubscribeTimeForType = joinTree != null || value != null;
		try {
			if (gotTableSubscribeTimeForType) {
				// The interval expression is selected as column 1, and its value is used directly
				// as the index into mCounts.
				String intervalTree = ZReportPeriodIntervalTreeNode.buildIntervalTree(
					mRightIntervalBorders,
					0, mRightIntervalBorders.size() - 1,
					valueAlias + "." + valueColumn).toString();
	
				String query; 
				if (joinTree != null) {
					query = LUIMain.getMainDBPlugin().getJoin(
							intervalTree +
							"," + valueAlias + ".SUBSCRIPTION_CHANGE_SOURCE" +
							", COUNT(*)",
							joinTree,
							"(? <= " + valueAlias + "." + valueColumn + " AND " + valueAlias + "." + valueColumn + " < ? AND " + conditionInFilter + ")" +
							" GROUP BY " +
							(mRightIntervalBorders.size() == 1 ? "" : intervalTree + ", ") +
							valueAlias + ".SUBSCRIPTION_CHANGE_SOURCE");
				} else {
					query =
						"SELECT " +
						intervalTree +
						"," + valueAlias + ".SUBSCRIPTION_CHANGE_SOURCE" +
						", COUNT(*)" +
						" FROM " + value + " " + valueAlias +
						" WHERE ? <= " + valueAlias + "." + valueColumn + " AND " + valueAlias + "." + valueColumn + " < ? AND " + conditionInFilter +
						" GROUP BY " +
						(mRightIntervalBorders.size() == 1 ? "" : intervalTree + ", ") +
						valueAlias + ".SUBSCRIPTION_CHANGE_SOURCE";
				}
	
				stmt = dbPooledConn.prepareStatement(query);
				stmt.setLong(1, mFromMillis);
				// Binds a half-open range: with from 0 and borders 100 and 200, the query counts
				// values t with 0 <= t < 200.
				stmt.setLong(2, mRightIntervalBorders.lastElement());
				ResultSet resultSet = stmt.executeQuery();
				while (resultSet.next()) {
					int branch = resultSet.getInt(1);
					EnumMap<SubscriptionChangeSource, Integer> map = mCounts.elementAt(branch);
					String changeSource = resultSet.getString(2);
					SubscriptionChangeSource cs = Util.safeValueOf(SubscriptionChangeSource.class, changeSource);
					int count = resultSet.getInt(3);
					// An unknown or null source is counted under SUBSCRIBER_ADD; in the
					// unsubscribe query below the fallback is SUBSCRIBER_DELETE.
					if (cs != null) {
						Integer c = map.get(cs);
						map.put(cs, c == null ? count : c + count);
					} else {
						//for backward compatibility
						Integer c = map.get(SubscriptionChangeSource.SUBSCRIBER_ADD);
						map.put(SubscriptionChangeSource.SUBSCRIBER_ADD, c == null ? count : c + count);
					}
					mTotalCountAdded += count;
				}
				// Closed here because stmt is reassigned below, and the finally block closes only
				// the last statement.
				stmt.close();

			}

			String intervalTree = ZReportPeriodIntervalTreeNode.buildIntervalTree(
				mRightIntervalBorders,
				0, mRightIntervalBorders.size() - 1,
				"SUBSCRIBE_TIME").toString();

			stmt = dbPooledConn.prepareStatement(
				"SELECT " +
				intervalTree +
				", SUBSCRIBE_CHANGE_SOURCE" +
				", COUNT(*)" +
				" FROM " + SubscribeTimeStatsTable.name() +
				" WHERE ? <= SUBSCRIBE_TIME AND SUBSCRIBE_TIME < ? AND SEQ_NO = ?" +
					" AND TYPE = ?" +
				" GROUP BY " +
				(mRightIntervalBorders.size() == 1 ? "" : intervalTree + ", ") +
				"SUBSCRIBE_CHANGE_SOURCE");
			stmt.setLong(1, mFromMillis);
			stmt.setLong(2, mRightIntervalBorders.lastElement());
			stmt.setInt(3, seqNo);
			// Filters by the catalog row value of the given object type together with the sequence
			// number.
			stmt.setByte(4, type.mCatalogTableRowValue);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				int branch = resultSet.getInt(1);
				EnumMap<SubscriptionChangeSource, Integer> map = mCounts.elementAt(branch);
				String changeSource = resultSet.getString(2);
				SubscriptionChangeSource cs = Util.safeValueOf(SubscriptionChangeSource.class, changeSource);
				int count = resultSet.getInt(3);
				if (cs != null) {
					Integer c = map.get(cs);
					map.put(cs, c == null ? count : c + count);
				} else {
					//for backward compatibility
					Integer c = map.get(SubscriptionChangeSource.SUBSCRIBER_ADD);
					map.put(SubscriptionChangeSource.SUBSCRIBER_ADD, c == null ? count : c + count);
				}
				mTotalCountAdded += count;
			}
			stmt.close();

			intervalTree = ZReportPeriodIntervalTreeNode.buildIntervalTree(
					mRightIntervalBorders,
					0, mRightIntervalBorders.size() - 1,
					"UNSUBSCRIBE_TIME").toString();

			stmt = dbPooledConn.prepareStatement(
				"SELECT " +
				intervalTree +
				", UNSUBSCRIBE_CHANGE_SOURCE" +
				", COUNT(*)" +
				" FROM " + SubscribeTimeStatsTable.name() +
				" WHERE ? <= UNSUBSCRIBE_TIME AND UNSUBSCRIBE_TIME < ? AND SEQ_NO = ?" +
				" AND TYPE = ?" +
				" GROUP BY " +
				(mRightIntervalBorders.size() == 1 ? "" : intervalTree + ", ") +
				"UNSUBSCRIBE_CHANGE_SOURCE");
			stmt.setLong(1, mFromMillis);
			stmt.setLong(2, mRightIntervalBorders.lastElement());
			stmt.setInt(3, seqNo);
			stmt.setByte(4, type.mCatalogTableRowValue);

			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				int branch = resultSet.getInt(1);
				EnumMap<SubscriptionChangeSource, Integer> map = mCounts.elementAt(branch);
				String changeSource = resultSet.getString(2);
				SubscriptionChangeSource cs = Util.safeValueOf(SubscriptionChangeSource.class, changeSource);
				int count = resultSet.getInt(3);
				if (cs != null) {
					Integer c = map.get(cs);
					map.put(cs, c == null ? count : c + count);
				} else {
					//for backward compatibility
					Integer c = map.get(SubscriptionChangeSource.SUBSCRIBER_DELETE);
					map.put(SubscriptionChangeSource.SUBSCRIBER_DELETE, c == null ? count : c + count);
				}
				// Unsubscriptions add to the same per-interval maps as subscriptions; only the
				// totals are kept apart.
				mTotalCountDeleted += count;
			}
		} finally {
			try {
				// stmt is null if the first prepareStatement failed; the resulting exception is
				// swallowed along with any close error.
				stmt.close();
			} catch(Exception ex) {
				// good bye!
			}
		}

	}

	public int getmTotalCountAdded() {
		return mTotalCountAdded;
	}

	/**
	 * Returns total count for specific type of the process conducted for subscribe/unsubscribe time
	 * @param subscProcesse - specific type of the process conducted for subscribe/unsubscribe time
	 */
	public int getTotalCount(SubscriptionChangeSource subscProcesse) {
		// Sums one source over all intervals; for example, counts of 3 and 5 in two intervals give
		// 8, and an absent key counts as 0.
		int sum = 0;
		for (EnumMap<SubscriptionChangeSource, Integer> map : mCounts) {
			final Integer s = map.get(subscProcesse);
			sum += s == null ? 0 : s;
		}
		return sum;
	}

	/**
	 * @return range data for presentation graphics
	 */
	public int getCount(int interval, SubscriptionChangeSource subscProc) {
		EnumMap<SubscriptionChangeSource, Integer> map = mCounts.elementAt(interval);
		final Integer res = map.get(subscProc);
		return res == null ? 0 : res;
	}

	@Override
	public boolean isValueAvailable(int interval) {
		// True when the interval has a count for any source, even a count of 0 returned by the
		// query.
		for (SubscriptionChangeSource subscProc : SubscriptionChangeSource.values()) {
			EnumMap<SubscriptionChangeSource, Integer> map = mCounts.elementAt(interval);
			if (map.get(subscProc) != null) {
				return true;
			}
		}
		return false;
	}

	public int getmTotalCountDeleted() {
		return mTotalCountDeleted;
	}

}
