/*
 * Builds SQL text for detailed event reports by mapping the caller's profile column names onto
 * database columns and wrapping them around a caller-supplied select fragment. The constructor
 * splits two parallel semicolon lists into matching name vectors, which getSelectStatement then
 * uses to resolve each requested column or replace it with a null placeholder. With an order-by it
 * yields a grouped per-value count query; without one it yields a single row count.
 * setEventTypesIntoStatement then binds the enabled event-type codes into the prepared statement
 * built from that text.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.report.model.v08.DetailsReportOrderBy;
import com.mitevik.lui.report.model.v08.DetailsReportOrderByEntry;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class ResultInfo implements Serializable {
	private static final long serialVersionUID = -4726359993082989895L;
	/**
	 * Being an aggregate, this placeholder can stand in the select list of a GROUP BY query
	 * without being grouped itself, and it always yields null.
	 */
	private static final String DUMMY_REPLACEMENT_FOR_MISSING_PROFILE_COLUMN = "min(cast(null as CHAR))";
	public final String mTableName;
	public final String mUserNames;
	public final String mDBNames;
	public final TreeSet<String> mJobs;
	private String mSelectFragment;
	private boolean mUseOpenUpEvents, mUseClickEvents, mUseForwardToFriendEvents, mUseActionEvents,
			mUseSocialSharingEvents, mUseSubscribeEvents, mUseUnsubscribeEvents;
	public final boolean mIsAnonymousProfile;
	public final boolean mHostedJobsUsed;
	private boolean mPermissionBasedPersonalTrackingForHLL;
	private EventDeviceType mDevicesToInclude;
	
	public ResultInfo(String aTableName, TreeSet<String> aJobs, String aUserNames, String aDBNames, String aSelectFragment,
			boolean aUseOpenUpEvents, boolean aUseClickEvents,
			boolean aUseForwardToFriendEvents, boolean aUseSocialSharingEvents,
			boolean aUseSubscribeEvents, boolean aUseUnsubscribeEvents, boolean aUseActionEvents, boolean aIsAnonymousProfile,
			EventDeviceType aDevicesToInclude, boolean aHostedJobsUsed, boolean aPermissionBasedPersonalTrackingForHLL) {
		mTableName = aTableName;
		mJobs = aJobs;
		mUserNames = aUserNames;
		mDBNames = aDBNames;
		mSelectFragment = aSelectFragment;
		mUseOpenUpEvents = aUseOpenUpEvents;
		mUseClickEvents = aUseClickEvents;
		mUseForwardToFriendEvents = aUseForwardToFriendEvents;
		mUseSocialSharingEvents = aUseSocialSharingEvents;
		mUseSubscribeEvents = aUseSubscribeEvents;
		mUseUnsubscribeEvents = aUseUnsubscribeEvents;
		mUseActionEvents = aUseActionEvents;
		mIsAnonymousProfile = aIsAnonymousProfile;
		mHostedJobsUsed = aHostedJobsUsed;
		mDevicesToInclude = aDevicesToInclude;
		mPermissionBasedPersonalTrackingForHLL = aPermissionBasedPersonalTrackingForHLL;
		// Both lists stay null unless both strings are given. The i-th user name pairs with the
		// i-th DB name, so the user-name string needs at least as many ;-separated tokens as the
		// DB-name string.
		if (null != mDBNames && null != mUserNames) {
			StringTokenizer st1 = new StringTokenizer(mDBNames, ";");
			StringTokenizer st2 = new StringTokenizer(mUserNames, ";");
			mListOfDBNames = new Vector<String>();
			mListOfUserNames = new Vector<String>();
			while (st1.hasMoreTokens()) {
				mListOfDBNames.add(st1.nextToken());
				mListOfUserNames.add(st2.nextToken());
			}
		}
	}

	/**
	 * Passing no order-by selects the count branch of getSelectStatement, so the result is one row
	 * holding a count rather than grouped rows.
	 */
	public String getRowCountSelectStatement(Vector<String> aColumnNames, String aTableName, Connection aConnection)
			throws SQLException {
		return getSelectStatement(aColumnNames, aTableName, null, aConnection);
	}

	@SuppressWarnings("unchecked")
	public String getSelectStatement(Vector<String> aColumnNames, String aTableName, DetailsReportOrderBy aOrderBy,
			Connection aConnection) throws SQLException {
		Vector<Pair<String, String>> columns = new Vector<>();
		TreeSet<Integer> replacedWithDummyIndexes = new TreeSet<Integer>();
		// Without a name mapping, EMAIL resolves to the recipient id of the event alias e and
		// every other column becomes the null placeholder. For example [EMAIL, CITY] gives e's
		// recipient-id column and the placeholder, with index 1 marked as dummy.
		if (null == mUserNames || null == mDBNames) {
			for (int i = 0; i < aColumnNames.size(); i++) {
				String key = aColumnNames.get(i);
				if ("EMAIL".equals(key)) {
					columns.add(new Pair<>(key, "e." + EventsTable.Col.RECIPIENT_ID));
				} else {
					replacedWithDummyIndexes.add(i);
					columns.add(new Pair<>(key, DUMMY_REPLACEMENT_FOR_MISSING_PROFILE_COLUMN));
				}
			}
		} else {
			for (int i = 0; i < aColumnNames.size(); i++) {
				String key = aColumnNames.get(i);
				// A name missing from the user-name list gets the placeholder, so unknown columns
				// still keep their position in the select list.
				int index = mListOfUserNames.indexOf(key);
				if (index > -1) {
					columns.add(new Pair<>(key, aTableName + "." + mListOfDBNames.elementAt(index)));
				} else {
					replacedWithDummyIndexes.add(i);
					columns.add(new Pair<>(key, DUMMY_REPLACEMENT_FOR_MISSING_PROFILE_COLUMN));
				}
			}
		}
		String countString = "count(e." + EventsTable.Col.RECIPIENT_ID + ")";
		DatabaseMetaData md = aConnection.getMetaData();
		// Names the count alias must not clash with: reserved words, every mapped DB column name,
		// or the recipient-id column when there is no mapping.
		TreeSet<String> others = LUIMain.getMainDBPlugin().getReservedWords();
		if (mDBNames != null) {
			for (StringTokenizer st = new StringTokenizer(mDBNames, ";"); st.hasMoreTokens();) {
				others.add(st.nextToken());
			}
		} else {
			others.add(EventsTable.Col.RECIPIENT_ID.name());
		}
		final String countAlias = LUIMain.makeDBSafeColumnHeader("COUNT_ALIAS", md, others);
		// Grouped form: the count comes first under its alias, then each column's expression in
		// request order, while only real columns go into GROUP BY.
		if (null != aOrderBy) {
			StringBuilder columnsToSelect = new StringBuilder();
			columnsToSelect.append(countString).append(' ').append(countAlias);
			for (Pair<String, String> entry : columns) {
				columnsToSelect.append(", ");
				columnsToSelect.append(entry.mSecond);
			}
			StringBuilder columnsToGroupBy = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				if (replacedWithDummyIndexes.contains(i)) {
					continue;
				}
				if (columnsToGroupBy.length() > 0) {
					columnsToGroupBy.append(", ");
				}
				columnsToGroupBy.append(columns.get(i).mSecond);
			}
			StringBuilder resultOrderBy = new StringBuilder();
			// Entries naming a column that is absent or a placeholder are skipped, desc included.
			// An entry with a null column name sorts by the count alias.
			for (DetailsReportOrderByEntry orderByEntry : aOrderBy.getEntries()) {
				boolean addOrderBy = false;
				if (null != orderByEntry.mColumnName) {
					for (Pair<String, String> column : columns) {
						if (DUMMY_REPLACEMENT_FOR_MISSING_PROFILE_COLUMN.equals(column.mSecond)) {
							continue;
						}
						if (column.mFirst.equals(orderByEntry.mColumnName)) {
							if (resultOrderBy.length() > 0) {
								resultOrderBy.append(", ");
							}
							resultOrderBy.append(column.mSecond);
							addOrderBy = true;
							break;
						}
					}
				} else {
					if (resultOrderBy.length() > 0) {
						resultOrderBy.append(", ");
					}
					resultOrderBy.append(countAlias);
					addOrderBy = true;
				}
				if (addOrderBy && !orderByEntry.isAscending()) {
					resultOrderBy.append(" desc");
				}
			}
			// mSelectFragment follows the select list with no separator, so it must begin with its
			// own whitespace and end where a GROUP BY or ORDER BY may follow.
			String orderByClause = resultOrderBy.length() > 0 ? " ORDER BY " + resultOrderBy : "";
			// When every column is a placeholder nothing is grouped, so the aggregate-only select
			// returns one row.
			if (0 < columnsToGroupBy.length()) {
				return "SELECT " + columnsToSelect + mSelectFragment + " GROUP BY " + columnsToGroupBy
						+ orderByClause;
			} else {
				return "SELECT " + columnsToSelect + mSelectFragment + orderByClause;
			}
		} else {
			Vector<String> columnsForCountDistinct = new Vector<String>();
			for (int i = 0; i < columns.size(); i++) {
				Pair<String, String> column = columns.get(i);
				if (replacedWithDummyIndexes.contains(i)) {
					continue;
				}
				columnsForCountDistinct.add(column.mSecond);
			}
			// With no real column to count distinct values of, all matching rows are counted
			// instead.
			if (columnsForCountDistinct.isEmpty()) {
				return "SELECT COUNT(*) " + mSelectFragment;
			} else {
				final String[] columnNames = columnsForCountDistinct
						.toArray(new String[columnsForCountDistinct.size()]);
				// One flag per column, all set to true, passed with the names to the database
				// plugin's count-distinct builder.
				boolean[] useIsNotEmptyWhenTrype = new boolean[columnNames.length];
				Arrays.fill(useIsNotEmptyWhenTrype, true);
				final String countDistinctString = LUIMain.getMainDBPlugin().getCountDistinctString(columnNames,
						useIsNotEmptyWhenTrype);
				return "SELECT " + countDistinctString + " " + mSelectFragment;
			}
		}
	}

	/**
	 * Binds one code per enabled event type, starting at aParameterIndex, in a fixed order: open,
	 * forward, click, social share, subscribe, unsubscribe, action. The placeholders in the
	 * fragment must follow this order and count. For example, with open and click enabled and
	 * index 3, parameter 3 gets OPEN_UP and 4 gets CLICK.
	 */
	public void setEventTypesIntoStatement(PreparedStatement aPreparedStatement, int aParameterIndex) throws SQLException {
		if (mUseOpenUpEvents) {
			aPreparedStatement.setByte(aParameterIndex++, EventType.OPEN_UP.mCode);
		}
		if (mUseForwardToFriendEvents) {
			aPreparedStatement.setByte(aParameterIndex++, EventType.EMAIL_FORWARD.mCode);
		}
		if (mUseClickEvents) {
			aPreparedStatement.setByte(aParameterIndex++, EventType.CLICK.mCode);
		}
		if (mUseSocialSharingEvents) {
			aPreparedStatement.setByte(aParameterIndex++, EventType.SOCIAL_SHARE.mCode);
		}
		if (mUseSubscribeEvents) {
			aPreparedStatement.setByte(aParameterIndex++, EventType.SOCIAL_SUBSCRIBE.mCode);
		}
		if (mUseUnsubscribeEvents) {
			aPreparedStatement.setByte(aParameterIndex++, EventType.UNSUBSCRIBE.mCode);
		}
		if (mUseActionEvents) {
			aPreparedStatement.setByte(aParameterIndex, EventType.ACTION.mCode);
		}
	}

	public boolean ismPermissionBasedPersonalTrackingForHLL() {
		return mPermissionBasedPersonalTrackingForHLL;
	}

	/**
	 * Parallel vectors filled by the constructor: an index found in the user-name list selects the
	 * DB column at that same index.
	 */
	protected Vector<String> mListOfDBNames;
	protected Vector<String> mListOfUserNames;
}
