/*
 * Declares a deprecated table of pending topics changes, with one row per container and list
 * holding a maximum subscriber sequence number, a step count and a NEW_SUBSCRIBED_BY_DEFAULT
 * value. The table stays in standard backup write and restore for every archive format version.
 * get() and name() go to TableList on every call, and nothing is cached.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

@Deprecated
public class PendingTopicsChangesTable
    extends StandardBackupTable
{
  public static enum Col implements TableColumn
  {
    CONTAINER_SEQ_NO,
    LIST_SEQ_NO,
    MAX_SUBSCRIBER_SEQ_NO,
    STEP_COUNT,
    NEW_SUBSCRIBED_BY_DEFAULT;

    @Override
    public TableID getTableID()
    {
      return TableID.PENDING_TOPICS_CHANGES_TABLE;
    }
  }

  public static PendingTopicsChangesTable get()
  {
    return (PendingTopicsChangesTable)TableList.getTable(
        TableID.PENDING_TOPICS_CHANGES_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.PENDING_TOPICS_CHANGES_TABLE,
                                                                52);
  }

  public PendingTopicsChangesTable(ZTableWithIndexes pTableDefinition)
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
