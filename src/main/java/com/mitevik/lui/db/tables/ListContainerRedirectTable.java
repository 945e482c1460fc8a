/*
 * Describes the table that pairs a list container sequence number with a redirect URL. It is
 * always written to and restored from standard backups, and get() and name() resolve it through
 * the table list at the same fixed version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class ListContainerRedirectTable extends StandardBackupTable
{
  /**
   * SEQ_NO is the sequence number that the redirect's URL belongs to; the enum constant names
   * double as column names for the backup framework.
   */
  public enum Col implements TableColumn
  {
    SEQ_NO,
    URL;

    @Override
    public TableID getTableID()
    {
      return TableID.LIST_CONTAINER_REDIRECT_TABLE;
    }
  }

  public static ListContainerRedirectTable get()
  {
    return (ListContainerRedirectTable) TableList.getTable(TableID.LIST_CONTAINER_REDIRECT_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.LIST_CONTAINER_REDIRECT_TABLE, 52);
  }

  public ListContainerRedirectTable(ZTableWithIndexes pTableDefinition)
  {
    super(pTableDefinition);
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
}
