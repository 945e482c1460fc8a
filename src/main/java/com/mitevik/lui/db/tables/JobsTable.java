/*
 * Records tracker job references for mail jobs in the jobs table. Each new ref is taken from an
 * application counter in the hub registry, registered with the tracker wrapper, and then written
 * as a main row with content_variant_ref 0. Each content variant gets an extra row under the same
 * ref. The public methods are synchronized, so within this instance reading and bumping the
 * counter and writing the rows do not interleave.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.v06.MailJobVariant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class JobsTable extends StandardBackupTable
{
  public enum Col implements TableColumn
  {
    REF,
    CONTENT_VARIANT_REF,
    FULL_JOB_ID,
    JOB_ID,
    SEND_TIME,
    EVENT_COUNT,
    TRACKING_TYPE,
    @Deprecated ACCOUNT,
    @Deprecated LUI_GROUP,
    @Deprecated JOB_TYPE,
    @Deprecated JOB_TITLE;

    @Override
    public TableID getTableID()
    {
      return TableID.JOBS_TABLE;
    }
  }

  public static JobsTable get()
  {
    return (JobsTable) TableList.getTable(TableID.JOBS_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.JOBS_TABLE, 52);
  }

  public JobsTable(ZTableWithIndexes pTableDefinition)
  {
    super(pTableDefinition);
  }

  @Override
  public DatabaseTable.TableRowFilter getRowFilter(BackupMaster.BackupType pType, TreeSet<String> pActiveUserNames, TreeSet<Integer> pActiveGroupIDs)
  {
    // Same migration filter as the summaries table: rows are kept by their JOB_ID value against
    // the active user names.
    if (pType == BackupMaster.BackupType.MIGRATION)
      return (pRow) -> { return pActiveUserNames.contains(pRow.getString(Col.JOB_ID.toString())); };
    return null;
  }

  @Override
  public boolean isIncludedInStandardBackupWrite()
  {
    return true;
  }

  @Override
  public boolean isIncludeInStandardBackupRestore(int pFromVersion)
  {
    return true;
  }

  /**
   * A pRef of -1 means a new entry: a ref is allocated and the main row inserted. Any other value
   * updates that ref's main row. Either way the tracker is told about the ref before the database
   * write, and the ref used is returned.
   */
  public synchronized int registerOrUpdateTrackingInfoForJob(int pRef,
                                      String pJobId,
                                      String pFullId,
                                      long pSendTime,
                                      TrackingType pTrackingType) throws SQLException, ZXObjectStoreException, ZXRemoteException
  {
    int ref;
    String sql;
    boolean isInsertStatement;
    
    if (pRef == -1) {
      // A new entry is to be registered:
      isInsertStatement = true;
      ref = getNextJobRef();
      // The insert fixes content_variant_ref and event_count at 0, which leaves five placeholders,
      // the fifth being the tracking detail level.
      sql = "insert into " + getName() + " (full_job_id, job_id, send_time, ref, content_variant_ref, event_count, tracking_type) values (?,?,?,?,0,0,?)";
    }
    else {
      // For an existing mailing, only send time, job id and full job id are updated
      isInsertStatement = false;
      ref = pRef;
      sql = "update " + getName() + " set full_job_id=?, job_id=?, send_time=? where ref=? and content_variant_ref=0";
    }
    
    LUIMain.getTrackerWrapper().registerJob(ref, pTrackingType == TrackingType.PERSONAL);
    
    try (Connection conn = LUIMain.getMainDBConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, pFullId);
      stmt.setString(2, pJobId);
      stmt.setLong(3, pSendTime);
      stmt.setInt(4, ref);
      
      // The update has only four placeholders, so the tracking type of an existing row is never
      // bound or changed.
      if (isInsertStatement)
        stmt.setInt(5, pTrackingType.getDetailLevel());
      
      stmt.executeUpdate();
      
      conn.commit();
    }
    
    return ref;
  }

  /**
   * Inserts one variant row under an existing ref with an event count of 0. It writes through the
   * caller's connection, wrapped in ConnectionGetter, which recreateTrackerJobRef relies on to
   * keep its rows on one connection.
   */
  public synchronized void addContentVariantTrackingInfoForJob(
                                      int pRef,
                                      String pJobId,
                                      String pFullId,
                                      int pContentVariantRef,
                                      long pSendTime,
                                      TrackingType pTrackingType,
                                      Connection pConn) throws SQLException
  {
    String sql;
    sql = "insert into " + getName() + " (full_job_id, job_id, send_time, ref, content_variant_ref, event_count, tracking_type) values (?,?,?,?,?,0,?)";

    try (ConnectionGetter cn = new ConnectionGetter(pConn); PreparedStatement stmt = cn.mConn.prepareStatement(sql)) {
      stmt.setString(1, pFullId);
      stmt.setString(2, pJobId);
      stmt.setLong(3, pSendTime);
      stmt.setInt(4, pRef);
      stmt.setInt(5, pContentVariantRef);
      stmt.setInt(6, pTrackingType.getDetailLevel());
      
      stmt.executeUpdate();
      
      cn.commit();
    }
  }

  /**
   * Allocates a fresh ref and registers it with the tracker. It stores the ref on the job for a
   * main send, or on its test-send info otherwise, then inserts the main row. A test send gets a
   * "TEST-" prefixed full id and the current time, while a main send uses the job's send date and
   * also adds one row per content variant.
   */
  public synchronized int recreateTrackerJobRef(MailJob pJob, boolean pIsMainSend, Connection pConn) throws ZXObjectStoreException, SQLException, ZXRemoteException
  {
    int newJobRef = getNextJobRef();

    LUIMain.getTrackerWrapper().registerJob(newJobRef, pJob.getTrackingType() == TrackingType.PERSONAL);

    if (pIsMainSend)
      pJob.setmTrackerJobRef(newJobRef);
    else
      pJob.getmTestSendInfo().setmTrackerJobRef(newJobRef);
    
    String fullJobId = pIsMainSend ? pJob.getmFullID() : "TEST-" + pJob.getmFullID();
    
    String sql = "insert into " + getName() + " (full_job_id, job_id, send_time, ref, content_variant_ref, event_count, tracking_type) values (?,?,?,?,0,0,?)";
    
    try (PreparedStatement stmt = pConn.prepareStatement(sql)) {
      stmt.setString(1, fullJobId);
      stmt.setString(2, pJob.getmID());
      stmt.setLong(3, (pIsMainSend ? pJob.getmSendDate().getTime() : System.currentTimeMillis()));
      stmt.setInt(4, newJobRef);
      stmt.setInt(5, pJob.getTrackingType().getDetailLevel());
      
      stmt.executeUpdate();
      
      if (pIsMainSend) {
        Iterator<Map.Entry<Integer, MailJobVariant>> variantIterator = pJob.getContentVariants().getVariants();
        
        while (variantIterator.hasNext()) {
          Map.Entry<Integer, MailJobVariant> variant = variantIterator.next();
          int ref = variant.getKey().intValue();
          
          // Key 0 is skipped because the main row already holds content_variant_ref 0. Each
          // variant row uses that variant's earliest delivery time as its send time.
          if (ref > 0)
            addContentVariantTrackingInfoForJob(newJobRef, pJob.getmID(), fullJobId, ref, variant.getValue().getEarliestDeliveryTime(), pJob.getTrackingType(), pConn);
        }
      }
      
      pConn.commit();
    }

    return newJobRef;
  }
  
  /**
   * Reads the counter, stores the counter plus one, and returns the old value. For example, a
   * stored 100 returns 100 and leaves 101. A missing entry throws rather than starting from any
   * default. Every caller shown is synchronized, which keeps the read and the put from
   * interleaving within this object.
   */
  private int getNextJobRef() throws ZXObjectStoreException, ZXRemoteException
  {
    HUBRegLocal registry = LUIMain.getHubRegistry();
    
    Integer ref = (Integer) registry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_JOB_REF);
    
    if (ref == null) {
      throw new ZXObjectStoreException("Could not retrieve next job ref from registry");
    }
    
    registry.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_JOB_REF, ref + 1);
    
    return ref.intValue();
  }
}
