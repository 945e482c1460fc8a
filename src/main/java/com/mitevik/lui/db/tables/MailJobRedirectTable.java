/*
 * Describes a two-column table that pairs a mail job ID with a URL, with static accessors that
 * look up the table object and its name through TableList using the table ID and 52. Both backup
 * hooks return true, so its rows are written to and restored from standard backups whatever the
 * archive format version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class MailJobRedirectTable
    extends StandardBackupTable
{
  public static enum Col
      implements TableColumn
  {
    JOB_ID,
    URL;

    @Override
    public TableID getTableID()
    {
      return TableID.MAIL_JOB_REDIRECT_TABLE;
    }
  }

  public static MailJobRedirectTable get()
  {
    return (MailJobRedirectTable)TableList.getTable(
        TableID.MAIL_JOB_REDIRECT_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.MAIL_JOB_REDIRECT_TABLE,
                                                                52);
  }

  public MailJobRedirectTable(ZTableWithIndexes pTableDefinition)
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
