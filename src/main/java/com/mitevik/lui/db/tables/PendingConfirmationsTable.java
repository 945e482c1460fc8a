/*
 * Declares the pending confirmations table, whose rows carry a confirmation ID, container,
 * subscriber and list sequence numbers, the email in given and uppercase form, an expiration time,
 * and a LUI ID and type. The table is opted into standard backup write and restore. A synchronized
 * get() caches the table object, while name() is looked up on each call.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class PendingConfirmationsTable
    extends StandardBackupTable
{
  public static enum Col
      implements TableColumn
  {
    ID,
    CONTAINER_SEQ_NO,
    SUBSCRIBER_SEQ_NO,
    EMAIL,
    UEMAIL,
    EXPIRATION_TIME,
    LUI_ID,
    LUI_ID_TYPE,
    FRIEND_CONVERS,
    LIST_SEQ_NO,
    @Deprecated
    OWNER_REF;

    @Override
    public TableID getTableID()
    {
      return TableID.PENDING_CONFIRMATIONS_TABLE;
    }
  }

  private static PendingConfirmationsTable sCurrentVersion;

  /**
   * Lazily caches the TableList result, so later calls return the same object without another
   * lookup.
   */
  public static synchronized PendingConfirmationsTable get()
  {
    if (sCurrentVersion == null)
    {
      sCurrentVersion = (PendingConfirmationsTable)TableList.getTable(
          TableID.PENDING_CONFIRMATIONS_TABLE, 52);
    }
    return sCurrentVersion;
  }

  public static String name()
  {
    return TableList.getTableName(
        TableID.PENDING_CONFIRMATIONS_TABLE, 52);
  }

  public PendingConfirmationsTable(ZTableWithIndexes pTableDefinition)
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
}
