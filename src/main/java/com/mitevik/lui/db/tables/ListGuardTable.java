package com.mitevik.lui.db.tables;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

/**
 * Holds two kinds of rows keyed by the uppercased address. Bounce rows carry a scope in lui_id and
 * lui_id_type and have a null list_seq_no. Unsubscribe rows carry list_seq_no and have both lui_id
 * columns null. Every query below picks one kind by which of these columns is null.
 */
public class ListGuardTable
    extends StandardBackupTable
{
  public static enum Reason
  {
    BOUNCE,
    UNSUBSCRIBE
  }

  /**
   * Constant order must match the table's column order. ordinal() + 1 serves both as a result-set
   * column index and as a parameter index for the four-placeholder insert, so reordering or adding
   * a constant shifts every read and write.
   */
  public static enum Col
      implements TableColumn
  {
    LUI_ID,
    LUI_ID_TYPE,
    LIST_SEQ_NO,
    UEMAIL;

    @Override
    public TableID getTableID()
    {
      return TableID.LIST_GUARD_TABLE;
    }
  }

  /**
   * Serializes bounce-row lookups and changes within this process, so two threads cannot
   * interleave between the check and the insert in addBouncedEmailAddress. It does not coordinate
   * with other processes sharing the database.
   */
  private static final Object SYNC_FOR_BOUNCE_ENTRIES = new Object();
  private static ListGuardTable sCurrentVersion;

  /**
   * Looks the table up once and caches it. It is synchronized so that concurrent first calls share
   * one lookup.
   */
  public static synchronized ListGuardTable get()
  {
    if (sCurrentVersion == null)
    {
      sCurrentVersion =
          (ListGuardTable)TableList.getTable(TableID.LIST_GUARD_TABLE, 52);
    }
    return sCurrentVersion;
  }

  public static String name()
  {
    return TableList.getTableName(TableID.LIST_GUARD_TABLE, 52);
  }

  public ListGuardTable(ZTableWithIndexes pTableDefinition)
  {
    super(pTableDefinition);
  }

  @Override
  public boolean isIncludedInStandardBackupWrite()
  {
    return true;
  }

  @Override
  public boolean isIncludeInStandardBackupRestore(int pArchiveDataFormatVersion)
  {
    return true;
  }

  /***************************************************************************
   Get the count of unsubscribed addresses for a list.
   @param pList The list.
   @return The number of unsubscribed addresses for the list.
   ***************************************************************************/
  public static long getCountOfUnsubscribedAddresses(HostedListBase pList)
      throws InternalServerException
  {
    try
    {
      // The read lock on the list holds for the whole count. Try-with-resources closes the
      // connection on every path.
      try (Sync.Lock lock = Sync.getReadLock(pList);
           Connection lConn = LUIMain.getMainDBConnection())
      {
        // Bounce rows have a null list_seq_no and never match, so only unsubscribe rows are
        // counted.
        try (PreparedStatement lPreparedStatement = lConn.prepareStatement(
            "select count(*) from " + name() +
            " where list_seq_no = ?"))
        {
          // A non-numeric sequence number throws NumberFormatException, which is not wrapped in
          // InternalServerException.
          lPreparedStatement.setInt(1, Integer.parseInt(pList.getmSeqNo()));
          try (ResultSet rs = lPreparedStatement.executeQuery())
          {
            if (!rs.next())
            {
              return 0;
            }
            return rs.getLong(1);
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new InternalServerException(
          "Unable to get count of protected addresses for list", e);

    }
  }

  /***************************************************************************
   Get all the scopes (across all lists) for which a particular address bounced.
   @param pUEmail The uppercased email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @return A tree set containing any scopes for which the address is registered
   (empty tree set if none).
   ***************************************************************************/
  public static TreeSet<CacheScope> getScopesForWhichAddressBounced(
      String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    // The lui_id and lui_id_type tests keep only bounce rows. Columns are then read by Col
    // ordinal, so the definition's select list must follow Col order.
    String lSelectSQL =
        get().getTableDefinition().getSelectSQL() +
        " where lui_id is not null and lui_id_type " +
        "is not null and uemail = ?";
    try (PreparedStatement lPreparedStatement =
             pConnection.prepareStatement(lSelectSQL))
    {
      lPreparedStatement.setString(1, pUEmail.toUpperCase());
      // The comparator decides which scopes are equal, so the same scope from several rows becomes
      // one entry. An address with no bounce rows yields an empty set.
      TreeSet<CacheScope> lScopes = new TreeSet<>(new CacheScope.MyComparator());
      try (ResultSet rs = lPreparedStatement.executeQuery())
      {
        while (rs.next())
        {
          lScopes.add(
              DBUtil.getScopeFromLuiID(rs, Col.LUI_ID.ordinal() + 1, Col.LUI_ID_TYPE.ordinal() + 1));
        }
      }
      return lScopes;
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable to get data for address", e);
    }
  }

  /***************************************************************************
   Gets a list of all lists for which an address has unsubscribed.
   @param pUEmail Uppercased unsubscribed email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @return A set of list sequence numbers.
   ***************************************************************************/
  public static TreeSet<Integer> getListsForWhichAddressHasUnsubscribed(
      String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    String lSelectSQL =
        get().getTableDefinition().getSelectSQL() +
        " where list_seq_no is not null and uemail = ?";
    try (PreparedStatement lPreparedStatement =
             pConnection.prepareStatement(lSelectSQL))
    {
      lPreparedStatement.setString(1, pUEmail.toUpperCase());
      // The set is sorted ascending and is empty when the address has no unsubscribe rows.
      TreeSet<Integer> lList = new TreeSet<>();
      try (ResultSet rs = lPreparedStatement.executeQuery())
      {
        while (rs.next())
        {
          lList.add(rs.getInt(Col.LIST_SEQ_NO.ordinal() + 1));
        }
      }
      return lList;
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable to get data for address", e);
    }
  }

  /***************************************************************************
   Determine the reason an address is registered in the guard table for a particular list.
   @param pScope Scope.
   @param pList The list, or null to check bounce entries only.
   @param pUEmail Uppercased unsubscribed email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @return Reason for registration, or null if not registered for given list.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static Reason getReasonForAddress(
      CacheScope pScope, HostedListBase pList, String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    // AND binds tighter than OR, so this matches either the scope's bounce row or the list's
    // unsubscribe row for the address. The four placeholders sit in Col order, which is why
    // parameters are set by Col ordinal.
    String lSelectSQL =
        get().getTableDefinition().getSelectSQL() +
        " where (lui_id = ? and lui_id_type = ? and list_seq_no is null " +
        "or list_seq_no = ?) and uemail = ?";
    // With no list, list_seq_no is bound to SQL NULL. "list_seq_no = NULL" is never true, so only
    // a bounce row can match and any hit means BOUNCE.
    if (pList == null)
    {
      // This is the same monitor the bounce add and delete methods hold. Java monitors are
      // reentrant, so addBouncedEmailAddress can call this while already holding it.
      synchronized (SYNC_FOR_BOUNCE_ENTRIES)
      {
        try (PreparedStatement lPreparedStatement =
                 pConnection.prepareStatement(lSelectSQL))
        {
          DBUtil.setLuiIDFromScope(pScope, lPreparedStatement, Col.LUI_ID.ordinal()
                                                               + 1, Col.LUI_ID_TYPE.ordinal() + 1);
          lPreparedStatement.setNull(Col.LIST_SEQ_NO.ordinal() + 1, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.INT));
          lPreparedStatement.setString(Col.UEMAIL.ordinal() + 1, pUEmail.toUpperCase());
          try (ResultSet rs = lPreparedStatement.executeQuery())
          {
            if (!rs.next())
            {
              return null;
            }
            return Reason.BOUNCE;
          }
        }
        catch (SQLException e)
        {
          throw new InternalServerException(
              "Unable to determine register reason for " +
              "address", e);
        }
      }
    }
    else
    {
      // Unsubscribe lookups are guarded by the list's read lock instead of the bounce monitor.
      try (Sync.Lock lock = Sync.getReadLock(pList))
      {
        try (PreparedStatement lPreparedStatement =
                 pConnection.prepareStatement(lSelectSQL))
        {
          DBUtil.setLuiIDFromScope(pScope, lPreparedStatement, Col.LUI_ID.ordinal()
                                                               + 1, Col.LUI_ID_TYPE.ordinal() + 1);
          lPreparedStatement.setInt(Col.LIST_SEQ_NO.ordinal() + 1,
                                    Integer.parseInt(pList.getmSeqNo()));
          lPreparedStatement.setString(Col.UEMAIL.ordinal() + 1, pUEmail.toUpperCase());
          try (ResultSet rs = lPreparedStatement.executeQuery())
          {
            // Only the first matching row is inspected, and the query sets no order. When both a
            // bounce and an unsubscribe row exist, either reason can come back.
            if (!rs.next())
            {
              return null;
            }
            // A row with a null list_seq_no is the scope's bounce row, also for the list numbered 0.
            if (rs.getObject(Col.LIST_SEQ_NO.ordinal() + 1) == null)
            {
              return Reason.BOUNCE;
            }
            return Reason.UNSUBSCRIBE;
          }
        }
        catch (SQLException e)
        {
          throw new InternalServerException(
              "Unable to determine register reason for " +
              "address", e);
        }
      }
    }
  }

  /***************************************************************************
   Add a bounced email address for the given scope, if not already there.
   @param pScope Scope.
   @param pUEmail Uppercased bounced email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static void addBouncedEmailAddress(
      CacheScope pScope, String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    // The check and the insert run under one hold of the monitor, so another thread in this
    // process cannot slip in between them. The new row is kept only once the caller commits.
    synchronized (SYNC_FOR_BOUNCE_ENTRIES)
    {
      // With no list passed, only an existing bounce row for this scope can stop the insert.
      if (getReasonForAddress(pScope, null, pUEmail, pConnection) == Reason.BOUNCE)
      {
        // Already registered; nothing to do
        return;
      }
      // Values go in Col order: the scope into lui_id and lui_id_type, NULL for list_seq_no, then
      // the uppercased address.
      try (PreparedStatement lPreparedStatement =
               pConnection.prepareStatement("insert into " +
                                            name() + " values (?,?,?,?)"))
      {
        DBUtil.setLuiIDFromScope(pScope, lPreparedStatement, Col.LUI_ID.ordinal()
                                                             + 1, Col.LUI_ID_TYPE.ordinal() + 1);
        lPreparedStatement.setNull(Col.LIST_SEQ_NO.ordinal() + 1, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.INT));
        lPreparedStatement.setString(Col.UEMAIL.ordinal() + 1, pUEmail.toUpperCase());
        lPreparedStatement.executeUpdate();
      }
      catch (SQLException e)
      {
        throw new InternalServerException("Unable add address for scope", e);
      }
    }
  }

  /***************************************************************************
   Delete a bounced email address for the given scope.
   @param pScope Scope.
   @param pUEmail Uppercased bounced email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @return Number of records deleted.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static int deleteBouncedEmailAddress(
      CacheScope pScope, String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    synchronized (SYNC_FOR_BOUNCE_ENTRIES)
    {
      // Unsubscribe rows have a null lui_id, so this removes only the scope's bounce rows for the
      // address. It returns 0 when there are none.
      try (PreparedStatement lPreparedStatement =
               pConnection.prepareStatement("delete from " +
                                            name() + " where lui_id = ? and lui_id_type " +
                                            "= ? and uemail = ?"))
      {
        DBUtil.setLuiIDFromScope(pScope, lPreparedStatement, Col.LUI_ID.ordinal()
                                                             + 1, Col.LUI_ID_TYPE.ordinal() + 1);
        lPreparedStatement.setString(3, pUEmail.toUpperCase());
        return lPreparedStatement.executeUpdate();
      }
      catch (SQLException e)
      {
        throw new InternalServerException("Unable delete address for scope",
                                          e);
      }
    }
  }

  /***************************************************************************
   Delete all bounced addresses for the given scope.
   @param pScope Scope.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static void deleteAllBouncedAddressesForScope(
      CacheScope pScope, Connection pConnection)
      throws InternalServerException
  {
    synchronized (SYNC_FOR_BOUNCE_ENTRIES)
    {
      // Removes every bounce row of the scope whatever the address. Unsubscribe rows are
      // untouched.
      try (PreparedStatement lPreparedStatement =
               pConnection.prepareStatement("delete from " +
                                            name() + " where lui_id = ? and lui_id_type " +
                                            "= ?"))
      {
        DBUtil.setLuiIDFromScope(pScope, lPreparedStatement, Col.LUI_ID.ordinal()
                                                             + 1, Col.LUI_ID_TYPE.ordinal() + 1);
        lPreparedStatement.executeUpdate();
      }
      catch (SQLException e)
      {
        throw new InternalServerException("Unable delete all addresses for list",
                                          e);
      }
    }
  }

  /***************************************************************************
   Add an unsubscribed email address for the given list, if not already there.
   @param pList The list.
   @param pUEmail Uppercased unsubscribed email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static void addUnsubscribedEmailAddress(
      HostedListBase pList, String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    // Takes the list's read lock even though it writes. The assert runs only when assertions are
    // enabled.
    try (Sync.Lock lock = Sync.getReadLock(pList))
    {
      assert ListContainer.checkIfDatabaseWriteAllowed(pList);
      // Only the list's own unsubscribe row stops the insert. The reason lookup can answer BOUNCE
      // while that row exists too, so an unsubscribe row is added next to a bounce row only once.
      if (getListsForWhichAddressHasUnsubscribed(pUEmail, pConnection).contains(
          Integer.parseInt(pList.getmSeqNo())))
      {
        // Already registered; nothing to do
        return;
      }
      try (PreparedStatement lPreparedStatement =
               pConnection.prepareStatement("insert into " +
                                            name() + " values (?,?,?,?)"))
      {
        // Both lui_id columns are bound to NULL of the plugin's string null type, which is what
        // marks this as an unsubscribe row.
        int lSetNullType =
            LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.STRING);
        lPreparedStatement.setNull(Col.LUI_ID.ordinal() + 1, lSetNullType);
        lPreparedStatement.setNull(Col.LUI_ID_TYPE.ordinal() + 1,
                                   lSetNullType);
        lPreparedStatement.setInt(Col.LIST_SEQ_NO.ordinal() + 1,
                                  Integer.parseInt(pList.getmSeqNo()));
        lPreparedStatement.setString(Col.UEMAIL.ordinal() + 1, pUEmail.toUpperCase());
        lPreparedStatement.executeUpdate();
      }
      catch (SQLException e)
      {
        throw new InternalServerException("Unable add address for list", e);
      }
    }
  }

  /***************************************************************************
   Delete an unsubscribed email address for the given list.
   @param pList The list.
   @param pUEmail Uppercased unsubscribed email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @return Number of records deleted.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static int deleteUnsubscribedEmailAddress(
      HostedListBase pList, String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    assert ListContainer.checkIfDatabaseWriteAllowed(pList);
    // Unlike the add method, no list lock is taken here. It returns the number of rows removed, 0
    // when the address was not on the list.
    try (PreparedStatement lPreparedStatement =
             pConnection.prepareStatement("delete from " +
                                          name() + " where list_seq_no = ? " + "and uemail = ?"))
    {
      lPreparedStatement.setInt(1,
                                Integer.parseInt(pList.getmSeqNo()));
      lPreparedStatement.setString(2, pUEmail.toUpperCase());
      return lPreparedStatement.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable delete address for list", e);
    }
  }

  /***************************************************************************
   Delete all unsubscriptions for an email address for any list.
   @param pUEmail Uppercased unsubscribed email address.
   @param pConnection DB connection which must be committed or rolled back by
   caller.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static void deleteUnsubscribedEmailAddressFromAllLists(
      String pUEmail, Connection pConnection)
      throws InternalServerException
  {
    // The list_seq_no test leaves the address's bounce rows in place.
    try (PreparedStatement lPreparedStatement =
             pConnection.prepareStatement("delete from " +
                                          name() + " where list_seq_no is not null " + "and uemail = ?"))
    {
      lPreparedStatement.setString(1, pUEmail.toUpperCase());
      lPreparedStatement.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable delete address for list", e);
    }
  }

  /***************************************************************************
   Delete all unsubscribed addresses for a list.
   @param pList List whose unsubscribed addresses are to be deleted.
   @throws InternalServerException If an unrecoverable error occurs.
   ***************************************************************************/
  public static void deleteAllUnsubscribedAddressesForList(HostedListBase pList)
      throws InternalServerException
  {
    try
    {
      // The write lock keeps readers of the list out while its rows are deleted. This method uses
      // its own connection and commits it, unlike the methods that take a caller's connection.
      try (Sync.Lock lock = Sync.getWriteLock(pList);
           Connection lConn = LUIMain.getMainDBConnection())
      {
        try (PreparedStatement lPreparedStatement = lConn.prepareStatement(
            "delete from " + name() +
            " where list_seq_no = ?"))
        {
          lPreparedStatement.setInt(1, Integer.parseInt(pList.getmSeqNo()));
          lPreparedStatement.executeUpdate();
          lConn.commit();
        }
      }
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable delete all addresses for list", e);
    }
  }
}
