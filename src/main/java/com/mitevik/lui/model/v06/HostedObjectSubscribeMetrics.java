/*
 * Measures a hosted list's subscriber count at a base timestamp and its net change over each back
 * period. The constructor builds one join query over the container and list tables when the list
 * table exists. It then opens one main-database connection and calls getCount on it once for the
 * base timestamp and once per BackPeriodType. getCount combines that join count with add and
 * remove counts from the subscribe-time stats table. The stored container and list sequence
 * numbers also feed the view-details and notify-email URL builders.
 */
package com.mitevik.lui.model.v06;

import org.json.JSONException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ExplorerShortCutHostedList;
import com.mitevik.lui.model.it019.User;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HostedObjectSubscribeMetrics implements Serializable {
  private static final long serialVersionUID = -7269196436209092979L;

  public final String mListContainerName;
  public final String mListContainerSeqNo;
  public final String mListName;
  public final String mListSeqNo;

  /**
   * Results in order: index 0 holds the size at minSubscribeTimestamp with -1 in its first slot,
   * then one entry per BackPeriodType in declaration order (seven, thirty, ninety days), four
   * entries in all.
   */
  private final Vector<ZHostedObjectSizeChangeInfo> mCounts;
  
  public HostedObjectSubscribeMetrics(HostedListBase list, long minSubscribeTimestamp, EnumMap<BackPeriodType, Long> backPeriodMinSubscribeTimestampMap) throws SQLException {
    this.mListName = list.getmName();
    ListContainer listContainer = list.getListContainer();
    // In SINGLE membership-area mode the container name is left null, so readers of
    // mListContainerName must allow for null.
    if (listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
      this.mListContainerName = null;
    }
    else {
      this.mListContainerName = listContainer.getmName();
    }
    this.mListContainerSeqNo = listContainer.getSeqNo();
    this.mListSeqNo = list.getmSeqNo();
    this.mCounts = new Vector<ZHostedObjectSizeChangeInfo>();
    boolean dwhHealthAdminAddsDeletesConsidered = list.isDWHHealthAdminAddsDeletesConsidered();
    String tableAlias = list.getTableAlias();
    
    try (Connection conn = LUIMain.getMainDBConnection()) {
      String query = null;
      // Without a created list table, query stays null and getCount counts from the stats table
      // alone.
      if (list.ismTableCreated()) {
        String subscribeTimeColumnName = list.getSubscribeTimeColumnName();
        // The aliases cont and list are appended to the table names so the join condition below
        // can refer to cont.<seq column> and list.<seq column>.
        String listContainerTableName = listContainer.getmTableWrapper().getmDatabaseTable().getName() + " cont";
        String listTableName = list.getmTableWrapper().getmDatabaseTable().getName() + " list";
        String listContainerSeqNoColumnName = listContainer.getSeqNoColumnName();
        String listSeqNoColumnName = list.getSeqNoColumnName();
        String listContainerSeqNoColumnRef = "cont." + listContainerSeqNoColumnName;
        String listSeqNoColumnRef = "list." + listSeqNoColumnName;

        TableJoinTree listJoinTree = new TableJoinTree(listContainerTableName, listTableName, listContainerSeqNoColumnRef, listSeqNoColumnRef, false);

        // The two placeholders, bound in getCount, are the bounds of a half-open range [lower,
        // upper) on the subscribe-time column, limited to confirmed subscribers.
        query = LUIMain.getMainDBPlugin().getJoin("COUNT(*)", listJoinTree, "(? <= " + tableAlias + "." + subscribeTimeColumnName + " AND " + tableAlias + "." + subscribeTimeColumnName + " < ? AND " + list.getConfirmedSubscribersWhereSQL() + ")");
      }

      // Passing minSubscribeTimestamp as both start and end makes getCount skip the change
      // queries, so this entry is (-1, size before minSubscribeTimestamp, 0).
      this.mCounts.add(this.getCount(list, minSubscribeTimestamp, minSubscribeTimestamp, dwhHealthAdminAddsDeletesConsidered, conn, query, tableAlias, 0));
      for (BackPeriodType backPeriodType: BackPeriodType.values()) {
        // Each back period runs from its own timestamp to minSubscribeTimestamp. The map needs an
        // entry for every BackPeriodType, since the Long is unboxed to long. Example: 1000
        // subscribers before the seven-day mark and 50 net adds since give (1000, 50, expected
        // seven-day growth).
        this.mCounts.add(this.getCount(list, backPeriodMinSubscribeTimestampMap.get(backPeriodType), minSubscribeTimestamp, dwhHealthAdminAddsDeletesConsidered, conn, query, tableAlias, backPeriodType.getExpectedGrowthRate(list)));
      }
    }
    if (this.mCounts.isEmpty()) {
      this.mCounts.add(new ZHostedObjectSizeChangeInfo(-1, 0, 0));
      for (BackPeriodType backPeriodType: BackPeriodType.values()) {
        this.mCounts.add(new ZHostedObjectSizeChangeInfo(0, 0, backPeriodType.getExpectedGrowthRate(list)));
      }
    }
  }

  public String getViewDetailsURL(HttpServletRequest request) throws InternalServerException {
    String result = null;
    try {
      result = NotifyMessageContentData.getViewDetailsURL(new ExplorerShortCutHostedList(this.mListContainerSeqNo, this.mListSeqNo).createActionForward(request.getSession()).getPath(), request);
    }
    catch (InvalidUsageException ex) {
      throw new InternalServerException("Explorer tree not found");
    }
    return result;
  }

  public String getNotifyEmailViewInMaestroURL(User user) throws InternalServerException {
    String result = null;
    try {
      result = NotifyMessageContentData.getNotifyEmailViewInMaestroURL(new ExplorerShortCutHostedList(this.mListContainerSeqNo, this.mListSeqNo), user);
    }
    catch (JSONException ex) {
      throw new InternalServerException("Error creating shortcut URL");
    }
    return result;
  }

  // Counts the list size before startTime and, if endTime is later, the net change between startTime and endTime.
  private ZHostedObjectSizeChangeInfo getCount(HostedListBase list, long startTime, long endTime, boolean dwhHealthAdminAddsDeletesConsidered, Connection conn, String train, String tableAlias, double expectedGrowthRate) throws SQLException {
    // Starts from the confirmed rows in the list table with a subscribe time before startTime. It
    // then adds stats-table subscribes and subtracts stats-table unsubscribes over the same range
    // [0, startTime).
    int adds = 0;
    String subscribersStatsTableName = SubscribeTimeStatsTable.name();
    String sub1 = "SELECT COUNT(*) FROM " + subscribersStatsTableName + " WHERE ? <= SUBSCRIBE_TIME AND SUBSCRIBE_TIME < ? AND SEQ_NO = ? AND TYPE = ?";
    String unsub1 = "SELECT COUNT(*) FROM " + subscribersStatsTableName + " WHERE ? <= UNSUBSCRIBE_TIME AND UNSUBSCRIBE_TIME < ? AND SEQ_NO = ? AND TYPE = ?";

    if (train != null) {
      try (PreparedStatement st = conn.prepareStatement(train)) {
        int pos = 1;
        st.setLong(pos++, 0);
        st.setLong(pos++, startTime);
        ResultSet rs = st.executeQuery();
        if (rs.next()) adds = rs.getInt(1);
      }
    }
    try (PreparedStatement st = conn.prepareStatement(sub1)) {
      int pos = 1;
      st.setLong(pos++, 0);
      st.setLong(pos++, startTime);
      st.setInt(pos++, Integer.parseInt(list.getmSeqNo()));
      // SEQ_NO and TYPE limit the stats rows to this list as a hosted list. getmSeqNo must parse
      // as an int, or NumberFormatException is thrown.
      st.setByte(pos, HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);

      ResultSet rs = st.executeQuery();
      if (rs.next()) adds += rs.getInt(1);
    }

    try (PreparedStatement st = conn.prepareStatement(unsub1)) {
      int pos = 1;
      st.setLong(pos++, 0);
      st.setLong(pos++, startTime);
      st.setInt(pos++, Integer.parseInt(list.getmSeqNo()));
      st.setByte(pos, HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
      ResultSet rs = st.executeQuery();
      if (rs.next()) adds -= rs.getInt(1);
    }

    // When start equals end, as for the base entry, the change queries are skipped.
    if (endTime > startTime) {
      String sub2 = "SELECT COUNT(*) FROM " + subscribersStatsTableName + " WHERE ? <= SUBSCRIBE_TIME AND SUBSCRIBE_TIME < ? AND SEQ_NO = ? AND TYPE = ?";
      String unsub2 = "SELECT COUNT(*) FROM " + subscribersStatsTableName + " WHERE ? <= UNSUBSCRIBE_TIME AND UNSUBSCRIBE_TIME < ? AND SEQ_NO = ? AND TYPE = ?";

      int position = 0;
      if (train != null) {
        if (!dwhHealthAdminAddsDeletesConsidered) {
          // Reassigning the parameter leaves the caller's query unchanged, so the next getCount
          // call starts from the plain join again.
          train = train + " AND " + tableAlias + ".SUBSCRIPTION_CHANGE_SOURCE <> ?";
        }

        try (PreparedStatement st = conn.prepareStatement(train)) {
          int pos = 1;
          st.setLong(pos++, startTime);
          st.setLong(pos++, endTime);
          if (!dwhHealthAdminAddsDeletesConsidered) {
            st.setString(pos, SubscriptionChangeSource.ADMIN_ADD.toString());
          }

          ResultSet rs = st.executeQuery();
          if (rs.next()) position = rs.getInt(1);
        }
      }
      // Unless admin adds and deletes are counted, subscribes with source ADMIN_ADD and
      // unsubscribes with source ADMIN_DELETE are left out of the change.
      if (!dwhHealthAdminAddsDeletesConsidered) {
        sub2 = sub2 + " AND SUBSCRIBE_CHANGE_SOURCE <> ?";
        unsub2 = unsub2 + " AND UNSUBSCRIBE_CHANGE_SOURCE <> ?";
      }

      try (PreparedStatement st = conn.prepareStatement(sub2)) {
        int pos = 1;
        st.setLong(pos++, startTime);
        st.setLong(pos++, endTime);
        st.setInt(pos++, Integer.parseInt(list.getmSeqNo()));
        // Here pos keeps advancing because the change-source value may follow as the fifth
        // parameter.
        st.setByte(pos++, HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
        if (!dwhHealthAdminAddsDeletesConsidered) {
          st.setString(pos, SubscriptionChangeSource.ADMIN_ADD.toString());
        }

        ResultSet rs = st.executeQuery();
        if (rs.next()) position += rs.getInt(1);
      }

      try (PreparedStatement st = conn.prepareStatement(unsub2)) {
        int pos = 1;
        st.setLong(pos++, startTime);
        st.setLong(pos++, endTime);
        st.setInt(pos++, Integer.parseInt(list.getmSeqNo()));
        st.setByte(pos++, HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);
        if (!dwhHealthAdminAddsDeletesConsidered) {
          st.setString(pos, SubscriptionChangeSource.ADMIN_DELETE.toString());
        }

        ResultSet rs = st.executeQuery();
        if (rs.next()) position -= rs.getInt(1);
      }

      // Example: 1000 before startTime, then 40 join rows plus 20 stats subscribes minus 10
      // unsubscribes in the range give (1000, 50, rate).
      return new ZHostedObjectSizeChangeInfo(adds, position, expectedGrowthRate);
    }

    // The size goes in the second slot with -1 in the first, the same layout as the base entry.
    return new ZHostedObjectSizeChangeInfo(-1, adds, expectedGrowthRate);
  }
  
  public Vector<ZHostedObjectSizeChangeInfo> getCounts() {
    return this.mCounts;
  }
  
  public static enum BackPeriodType {
    SEVEN_DAYS_AGO, THIRTY_DAYS_AGO, NINETY_DAYS_AGO;

    /**
     * Maps each period to the list's own expected growth for that span; the three constants all
     * have a case, so the default branch is not reached.
     */
    private double getExpectedGrowthRate(HostedListBase list) {
      double result;
      switch (this) {
        case NINETY_DAYS_AGO:
          result = list.getExpectedNinetyDaysGrowth();
          break;
        case THIRTY_DAYS_AGO:
          result = list.getExpectedThirtyDaysGrowth();
          break;
        case SEVEN_DAYS_AGO:
          result = list.getExpectedSevenDaysGrowth();
          break;
        default:
          throw new Error();
      }
      return result;
    }
  }
}
