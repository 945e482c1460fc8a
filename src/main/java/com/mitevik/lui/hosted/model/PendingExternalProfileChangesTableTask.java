/*
 * Keeps the pending external profile update table and the inherited set of used confirmation ids
 * in step. At mail-delivery init, every id in the table is reloaded into that set, and each row
 * deletion also unregisters its id. doCleanup, run inside the gatekeeper, deletes rows whose
 * expiration time has passed and logs the count. deleteForContainer removes all rows of one
 * container, and both send each row through deleteConfirmationEntry.
 * getExternalProfileEditConfirmationEntryForID turns one row into a full pending-confirmation
 * info, and callers share one lazily created instance through getInstance.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable.Col;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class PendingExternalProfileChangesTableTask extends PendingConfirmationsTableTask
   implements NotificationMailDeliveryWorker.InitTask
{

   private static PendingExternalProfileChangesTableTask sInstance;


   private PendingExternalProfileChangesTableTask()
   {
   }


   public static PendingExternalProfileChangesTableTask getInstance()
   {
      // Created on first call; later calls return the same instance.
      if(sInstance == null)
      {
         sInstance = new PendingExternalProfileChangesTableTask();
      }
      return sInstance;
   }


   public void doInitMailDelivery() throws 
      InternalServerException
   {
      try(
            Connection conn = LUIMain.getMainDBConnection();
            Statement getAllStmt = conn.createStatement();            
         )
      {
         ResultSet rs = getAllStmt.executeQuery("select id from " + PendingExternalProfileUpdatesTable.name());
         // The set is emptied before the refill, so ids of rows that no longer exist do not stay
         // registered.
         mUsedConfirmIDs.clear();
         while(rs.next())
         {
            mUsedConfirmIDs.add(rs.getString(1));
         }
      }
      catch(SQLException e)
      {
         throw new InternalServerException("Unable to init pending confirmations table worker", e);
      }
   }

   public void doCleanup()
   {
      try(
            Gatekeeper hGK = LUIMain.GATEKEEPER.enter();
            Connection conn = LUIMain.getMainDBConnection();
            PreparedStatement cleanupStmt = conn.prepareStatement(
               "select " + Col.ID + " from " + PendingExternalProfileUpdatesTable.name() +
               " where " + Col.EXPIRATION_TIME + "<?");
         )
      {
         // Only rows whose expiration time is strictly earlier than the current millisecond count
         // are selected.
         cleanupStmt.setLong(1, System.currentTimeMillis());
         ResultSet rs = cleanupStmt.executeQuery();
         int cleanupCount = 0;
         while(rs.next())
         {
            // Each expired row is deleted and its id unregistered as the result set is walked; the
            // count only feeds the log line.
            deleteConfirmationEntry(rs.getString(1), conn);
            ++cleanupCount;
         }
         // Commits the cleanup connection once, after all deletes.
         conn.commit();
         if(cleanupCount > 0)
         {
            LUIMain.sLogger.log("Pending profile update confirmation table has been cleaned of " +
               cleanupCount + " expired unconfirmed changes");
         }
         else
         {
            LUIMain.sLogger.log("No expired pending profile update confirmations were found. Nothing to cleanup.");
         }
      }
      catch(Throwable t)
      {
         // Any Throwable is logged and notified here rather than rethrown, so doCleanup never
         // reports a failure to its caller.
         LUIMain.sLogger.logAndNotify("Error during cleanup of pending confirmations table: " + Util.getStackTrace(t));
      }
   }

   /**
    * Runs on the caller's connection and deletes every row of the given container one id at a time
    * through deleteConfirmationEntry.
    */
   public void deleteForContainer(int containerSeqNo, Connection conn) throws
      SQLException
   {
      PreparedStatement stmt = null;
      try
      {
         stmt = conn.prepareStatement("select " + Col.ID + " from " +
            PendingExternalProfileUpdatesTable.name() + " where " + Col.CONTAINER_SEQ_NO + "=?");
         stmt.setInt(1, containerSeqNo);
         ResultSet rs = stmt.executeQuery();         
         while(rs.next())
         {
            deleteConfirmationEntry(rs.getString(1), conn);
         }
      }
      finally
      {
         try
         {
            stmt.close();
         }
         catch(Exception e)
         {
         }
      }
   }

   /**
    * Deletes the row with this id, commits through the ConnectionGetter built on the given
    * connection, then unregisters the id. If the delete throws, the id stays registered. An id
    * with no row deletes nothing but is still unregistered.
    */
   public void deleteConfirmationEntry(String confirmationID, Connection conn) throws
      SQLException
   {
      try(
            ConnectionGetter batchConnGetter = new ConnectionGetter(conn);
            PreparedStatement deleteStmt = batchConnGetter.mConn.prepareStatement("delete from " +
               PendingExternalProfileUpdatesTable.name() + " where " + Col.ID + "=?");
         )
      {
         deleteStmt.setString(1, confirmationID);
         deleteStmt.executeUpdate();
         batchConnGetter.commit();
         unregisterConfirmationId(confirmationID);
      }
   }
   

   /**
    * Returns null when no row has this id. Otherwise the container is fetched from the cache using
    * the scope held in the LUI id columns. The single list seq no goes into the updated-lists
    * vector as a string, so list 7 gives ["7"]. The confirmation info carries the id, the
    * subscriber seq no and the user values, with two null arguments.
    */
   public ZFullPendingConfirmationInfo getExternalProfileEditConfirmationEntryForID(String id, Connection conn) throws
      SQLException,
      InternalServerException
   {
      try(
            ConnectionGetter batchConnGetter = new ConnectionGetter(conn);
            PreparedStatement ps = batchConnGetter.mConn.prepareStatement(
               PendingExternalProfileUpdatesTable.get().getTableDefinition().getSelectSQL() +
               " where " + Col.ID + "=?");
         )
      {
         ps.setString(1, id);
         ResultSet rs = ps.executeQuery();
         if(!rs.next())
         {
            return null;
         }
         // JDBC getInt returns 0 for SQL NULL, so a missing value becomes "0" here.
         String containerSeqNo = String.valueOf(rs.getInt(Col.CONTAINER_SEQ_NO.getJDBCIndex()));
         String listSeqNo = String.valueOf(rs.getInt(Col.LIST_SEQ_NO.getJDBCIndex()));
         Vector<String> updatedListsVec = new Vector<String>();
         updatedListsVec.add(listSeqNo);
         long subscriberSeqNo = rs.getLong(Col.SUBSCRIBER_SEQ_NO.getJDBCIndex());
         String userValues = rs.getString(Col.USER_VALUES.getJDBCIndex());
         CacheScope containerScope = DBUtil.getScopeFromLuiID(rs, Col.LUI_ID.getJDBCIndex(), Col.LUI_ID_TYPE.getJDBCIndex());
         ListContainer container = LUIMain.getListContainerCache().getEntry(containerScope, containerSeqNo);
         ListContainer.ZConfirmationInfo info = new ListContainer.ZConfirmationInfo(id, subscriberSeqNo, null, null, userValues);
         return new ZFullPendingConfirmationInfo(info, container, updatedListsVec);
      }
   }
}
