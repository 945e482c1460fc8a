/*
 * Maps a job ID received from an originating instance to the local mail job ID, using a
 * three-column table that is written to and restored from standard backups for every archive
 * format version. The lookup borrows the main DB connection, queries by instance and origin job
 * ID, and always hands the connection back in its finally block.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*******************************************************************************
A table for mapping origin mail job ID to local mail job ID.
*******************************************************************************/
public class MailJobIDMappingTable
    extends StandardBackupTable
{
  public static enum Col implements TableColumn
  {
    INSTANCE_ID,  // instance that originated the job
    ORI_JOB_ID,
    JOB_ID; // corresponding local job ID

    @Override
    public TableID getTableID()
    {
      return TableID.MAIL_JOB_ID_MAPPING_TABLE;
    }
  }

  /**
   * Each call asks TableList again for the table with this ID and 52, rather than caching the
   * result in a static field as some sibling tables do.
   */
  public static MailJobIDMappingTable get()
  {
    return (MailJobIDMappingTable)TableList.getTable(
        TableID.MAIL_JOB_ID_MAPPING_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.MAIL_JOB_ID_MAPPING_TABLE, 52);
  }

  public MailJobIDMappingTable(ZTableWithIndexes pTableDefinition)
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
   * Returns the job_id of the first row matching both the instance and the origin job ID, or null
   * when no row matches; if several rows match, only the first is used.
   */
  public static String getMappedJobID(String pInstanceName, String pOriginJobID)
      throws InternalServerException
  {
    Connection lConn = null;
    PreparedStatement lPreparedStatement = null;
    try
    {
      lConn = LUIMain.getMainDBConnection();
      lPreparedStatement = lConn
          .prepareStatement("select job_id from " + MailJobIDMappingTable.name() + " where instance_id = ? and ori_job_id = ?");
      lPreparedStatement.setString(1, pInstanceName);
      lPreparedStatement.setString(2, pOriginJobID);
      ResultSet lResultSet = lPreparedStatement.executeQuery();
      if (lResultSet.next() == false)
      {
        return null;
      }
      return lResultSet.getString(1);
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable to map origin job id to loal job id", e);
    }
    finally
    {
      // Errors from closing and releasing are swallowed, so they cannot replace the returned value
      // or an InternalServerException that is already being thrown.
      try
      {
        lPreparedStatement.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        LUIMain.releaseMainDBConnection(lConn);
      }
      catch (Exception e)
      {
      }
    }
  }
}
