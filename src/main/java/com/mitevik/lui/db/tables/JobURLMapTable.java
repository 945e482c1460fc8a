/*
 * Describes the table that maps a job and a content variant to a URL reference. It is always
 * written to and restored from standard backups, and it uses the same fixed-version lookup pattern
 * as the other job tables.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class JobURLMapTable extends StandardBackupTable
{
  /**
   * There are three key columns and no payload; each row links a job ref and a content variant ref
   * to a URL ref.
   */
  public enum Col implements TableColumn
  {
    JOB_REF,
    CONTENT_VARIANT_REF,
    URL_REF;

    @Override
    public TableID getTableID()
    {
      return TableID.JOB_URL_MAP_TABLE;
    }
  }

  public static JobURLMapTable get()
  {
    return (JobURLMapTable) TableList.getTable(TableID.JOB_URL_MAP_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.JOB_URL_MAP_TABLE, 52);
  }

  public JobURLMapTable(ZTableWithIndexes pTableDefinition)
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
