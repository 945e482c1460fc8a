/*
 * Upgrades data to V20 by adding the column at index 13 of the V20 job summaries table, only when
 * that table already exists. The main connection is released afterwards.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.SQLException;

/**
 * Converter of data from anything to V20 data format
 */
public class ToV20Converter
  extends ConverterBase
{
  @Override
  public void performConversion() throws SQLException
  {
    ExConnection connection = null;
    try
    {
      connection = LUIMain.getMainDBConnection();
      SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();

      DatabaseTable jobSummaryTable = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 20);
      if (jobSummaryTable.existsTable(connection))
      {
        plugin.addNewColumn(jobSummaryTable.getName(),
            jobSummaryTable.getTableDefinition().mColumns[13],
            connection, LUIMain.sLogger);
      }
    }
    finally
    {
      // Any error from releasing is swallowed so it cannot replace an exception from addNewColumn.
      try
      {
        LUIMain.releaseMainDBConnection(connection);
      }
      catch (Exception e)
      {
      }
    }
  }

}
