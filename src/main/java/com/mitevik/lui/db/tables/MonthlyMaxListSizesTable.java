/*
 * Declares a deprecated table keyed by LUI ID and type, container and list sequence numbers,
 * holding a month, a list size and a list name per row. The table object and name come from
 * TableList on every call and are not cached here. Both backup hooks return true, so existing rows
 * are still written and restored by standard backups.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

@Deprecated
public class MonthlyMaxListSizesTable
    extends StandardBackupTable
{
  public static enum Col
      implements TableColumn
  {
    LUI_ID,
    LUI_ID_TYPE,
    CONTAINER_SEQ_NO,
    LIST_SEQ_NO,
    MONTH,
    LIST_SIZE,
    LIST_NAME;

    @Override
    public TableID getTableID()
    {
      return TableID.MONTHLY_MAX_LIST_SIZES_TABLE;
    }
  }

  public static MonthlyMaxListSizesTable get()
  {
    return (MonthlyMaxListSizesTable)TableList.getTable(
        TableID.MONTHLY_MAX_LIST_SIZES_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(
        TableID.MONTHLY_MAX_LIST_SIZES_TABLE, 52);
  }

  public MonthlyMaxListSizesTable(ZTableWithIndexes pTableDefinition)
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
