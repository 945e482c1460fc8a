/*
 * Upgrades data to V16 by adding two columns to existing tables: the column at index 9 of the V16
 * events table and the one at index 8 of the V16 pending confirmations table. The main database
 * connection is released on every exit path.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.SQLException;

/**
 * Converter of data from anything to V16 data format
 */
public class ToV16Converter
  extends ConverterBase
{
  @Override
  public void performConversion() throws SQLException, InternalServerException
  {
    ExConnection connection = null;
    try
    {
      connection = LUIMain.getMainDBConnection();
      SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();

      DatabaseTable eventsTable = TableList.getTable(TableID.EVENTS_TABLE, 16);
      // A missing table is skipped, so an installation without it passes through untouched; if the
      // first addition throws, the second is not attempted.
      if (eventsTable.existsTable(connection))
      {
        plugin.addNewColumn(eventsTable.getName(),
            eventsTable.getTableDefinition().mColumns[9],
            connection, LUIMain.sLogger);
      }

      DatabaseTable confirmationsTable = TableList.getTable(TableID.PENDING_CONFIRMATIONS_TABLE, 16);
      if (confirmationsTable.existsTable(connection))
      {
        plugin.addNewColumn(confirmationsTable.getName(),
            confirmationsTable.getTableDefinition().mColumns[8],
            connection, LUIMain.sLogger);
      }
    }
    finally
    {
      // Release errors are ignored so they cannot replace an exception thrown by the conversion
      // itself.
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
