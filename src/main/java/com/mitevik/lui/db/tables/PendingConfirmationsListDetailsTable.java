/*
 * Declares the table of per-list pending confirmation details, where each row ties a confirmation
 * ID to a list sequence number and an options value. The table is included in standard backup
 * writes and restores for all archive format versions. get() caches the table object on first use,
 * while name() asks TableList on each call.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

/*******************************************************************************
Per-list details of pending confirmations.
*******************************************************************************/
public class PendingConfirmationsListDetailsTable
    extends StandardBackupTable
{
  public static enum Col implements TableColumn
  {
    CONFIRMATION_ID,
    LIST_SEQ_NO,
    LSV_OPTIONS;

    @Override
    public TableID getTableID()
    {
      return TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE;
    }
  }

  /**
   * Filled once by get() and then reused. Because get() is synchronized, concurrent first calls
   * cannot both perform the lookup.
   */
  private static PendingConfirmationsListDetailsTable sCurrentVersion;

  public static synchronized PendingConfirmationsListDetailsTable get()
  {
    if (sCurrentVersion == null)
    {
      sCurrentVersion = (PendingConfirmationsListDetailsTable)
          TableList.getTable(
          TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE,
          52);
    }
    return sCurrentVersion;
  }

  public static String name()
  {
    return TableList.getTableName(
        TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE, 52);
  }

  public PendingConfirmationsListDetailsTable(ZTableWithIndexes pTableDefinition)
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
