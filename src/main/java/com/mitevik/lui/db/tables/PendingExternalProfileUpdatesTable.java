/*
 * Declares the table of pending external profile updates, whose rows hold an ID, a LUI ID and
 * type, container, list and subscriber sequence numbers, an expiration time and user values. The
 * table is included in standard backups. The class also classifies a password value as a digest or
 * as clear text by its leading marker characters.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class PendingExternalProfileUpdatesTable
    extends StandardBackupTable
{
  public static enum Col implements TableColumn
  {
    ID,
    LUI_ID,
    LUI_ID_TYPE,
    CONTAINER_SEQ_NO,
    LIST_SEQ_NO,
    SUBSCRIBER_SEQ_NO,
    EXPIRATION_TIME,
    USER_VALUES;

    @Override
    public TableID getTableID()
    {
      return TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE;
    }
  }

  private static PendingExternalProfileUpdatesTable sCurrentVersion;

  // Prefix marking a password value as a digest
  public static final char PASSWORD_DIGEST_MARKER_FIRST_CHAR =
      '*';
  /**
   * Starts with PASSWORD_DIGEST_MARKER_FIRST_CHAR, so getPasswordDigest can test that single char
   * before checking the full prefix.
   */
  public static final String PASSWORD_DIGEST_MARKER =
      "*/";

  public static synchronized PendingExternalProfileUpdatesTable get()
  {
    if (sCurrentVersion == null)
    {
      sCurrentVersion = (PendingExternalProfileUpdatesTable)
          TableList.getTable(
              TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE,
              52);
    }
    return sCurrentVersion;
  }

  public static String name()
  {
    return TableList.getTableName(
        TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE, 52);
  }

  public PendingExternalProfileUpdatesTable(ZTableWithIndexes pTableDefinition)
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

  /**
   Digest indicated?
   @param v callerprovided password
   @return a digest or null if clear text password indicated
   */
  public static String getPasswordDigest(String v)
  {
    // v must be non-empty, since charAt(0) throws on an empty string. Any value that does not
    // start with '*' counts as clear text; for example, "secret" gives null.
    if (v.charAt(0) != PASSWORD_DIGEST_MARKER_FIRST_CHAR)
    {
      return null;
    }
    else if (v.startsWith(PASSWORD_DIGEST_MARKER))
    {
      return v.substring(PASSWORD_DIGEST_MARKER.length());
    }
    else
    {
      // A '*' prefix without the slash, such as "*abc", is returned whole, marker included.
      return v;
    }

  }
}
