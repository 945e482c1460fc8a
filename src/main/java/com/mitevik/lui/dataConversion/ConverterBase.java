package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.SystemStatusMonitorImpl;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.ibm.DB2DriverPluginBase;
import com.mitevik.lui.db.oracle.OracleDriverPluginBase;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Converter of data from one version to another
 */
public abstract class ConverterBase
{
  /**
   * Converts data to given version
   * @param toVersion version to convert to
   * @throws ConversionErrorsException
   */
  public void convert(int toVersion) throws ConversionErrorsException
  {
    SystemStatusMonitorImpl tablesMonitor = LUIMain.getSystemDatabaseMonitor();
    // toVersion is used only in activity messages. The work itself is whatever performConversion
    // does.
    tablesMonitor.setAndLogCurrentActivityStep(getClass().getSimpleName() + ": starting to convert V" + toVersion + " data...");
    try
    {
      performConversion();

      tablesMonitor.setAndLogCurrentActivityStep(getClass().getSimpleName() + ": conversion completed successfully.");
    }
    catch (IOException | InternalServerException | ExceptionAwareIterator.IteratorException | SQLException | ZXObjectStoreException e)
    {
      // Checked failures are wrapped, which aborts startup. A ConversionErrorsException from
      // performConversion passes through unchanged, and so do unchecked exceptions.
      throw new ConversionErrorsException(getClass().getSimpleName() + ": error encountered during conversion, aborting startup.", e);
    }
  }

  /**
   * Perform actual conversion
   * @throws IOException
   * @throws InternalServerException
   * @throws ExceptionAwareIterator.IteratorException
   * @throws SQLException
   * @throws ConversionErrorsException
   * @throws ZXObjectStoreException
   */
  protected abstract void performConversion()
    throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException, ZXObjectStoreException;

  /**
   * Gets mail job without exceptions
   * @param jobId
   * @return job or null if it cannot be loaded
   */
  @Nullable
  protected MailJob getJobIfPossible(String jobId)
  {
    MailJob job;
    try
    {
      // RuntimeException and Error are caught too, so one corrupt job is logged and skipped
      // instead of ending the conversion. Callers must handle a null result.
      job = LUIMain.getJobCache().getJob(jobId);
    }
    catch (InternalServerException | RuntimeException | Error e)
    {
      LUIMain.sLogger.log("MailJob " + jobId + " corrupted and could not be loaded (conversion continues with next job). Reason:\r\n" +
          Util.getStackTrace(e));
      job = null;
    }
    return job;
  }

  /**
   * Gets AB test mail job without exceptions
   * @param jobId
   * @return job or null if it cannot be loaded
   */
  @Nullable
  protected ABSplitJob getABSplitJobIfPossible(String jobId)
  {
    ABSplitJob job;
    try
    {
      // Same rule as getJobIfPossible: any load failure, including RuntimeException and Error, is
      // logged and turned into null.
      job = LUIMain.getJobCache().getABSplitJob(jobId);
    }
    catch (InternalServerException | RuntimeException | Error e)
    {
      LUIMain.sLogger.log("MailJob " + jobId + " corrupted and could not be loaded (conversion continues with next job). Reason:\r\n" +
          Util.getStackTrace(e));
      job = null;
    }
    return job;
  }

  /**
   * Conversion utility function: recreates data in given DatabaseTable from itself (via a temporary table)
   * @param table
   * @param connection
   * @param dataConnection
   * @throws SQLException
   * @throws InternalServerException
   */
  public static void recreateTableFromSelf(DatabaseTableWithIndexes table, Connection connection, Connection dataConnection)
      throws SQLException, InternalServerException
  {
    SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
    // This procedure is not meant for the Oracle or DB2 plugins. The check only runs when
    // assertions are enabled.
    assert !((Object) mainDBPlugin instanceof OracleDriverPluginBase) && !((Object) mainDBPlugin instanceof DB2DriverPluginBase);

    // create temporary table with the same definition
    ZTableWithIndexes zedTableDef = new ZTableWithIndexes(
        table.getName() + "_T",
        table.getColumns(),
        table.getTableDefinition().mDescription,
        table.getIndexes());

    // make new table and drop old one
    DatabaseTableWithIndexes tempTable = new DatabaseTableWithIndexes(zedTableDef);
    // The temporary name is the original plus "_T", e.g. JOBS becomes JOBS_T. A temporary table
    // left by an interrupted run is dropped before it is filled again.
    if (table.existsTable(connection))
    {
      if (tempTable.existsTable(connection))
      {
        mainDBPlugin.dropTable(tempTable, connection);
      }

      tempTable.checkIfTableExistsAndInitIfNecessary(connection, true);
      tempTable.getDataFromOtherTable(table, connection, dataConnection);
      // The original is dropped only after the copy, so a failed copy leaves the original data in
      // place.
      mainDBPlugin.dropTable(table, connection);
    }

    // Also runs when the original is missing. This lets a rerun rename a temporary table left by a
    // run that stopped between the drop and the rename.
    if (tempTable.existsTable(connection))
    {
      // rename temporary table to original name
      mainDBPlugin.renameTable(zedTableDef.mName, table.getName(), connection, LUIMain.sLogger);
    }
  }

  /**
   * Converts data in table (fromVersion) to new table format (toVersion)
   * @param tableId
   * @param fromVersion
   * @param toVersion
   * @param connection
   * @param dataConnection
   * @throws SQLException
   * @throws InternalServerException
   */
  protected void convertTableToNewVersion(TableID tableId, int fromVersion, int toVersion, Connection connection, Connection dataConnection)
      throws SQLException, InternalServerException
  {
    SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
    // check if old table exists (it can be new installation if not)
    DatabaseTableWithIndexes oldTable = TableList.getTable(tableId, fromVersion);
    // A missing old table means there is nothing to copy. The new table is then not created here.
    if (oldTable.existsTable(connection))
    {
      // there is old data - create new table (if necessary), copy data to it and delete old table
      DatabaseTableWithIndexes newTable = TableList.getTable(tableId, toVersion);
      // The names must differ because the new table is created before the old one is dropped.
      assert !(oldTable.getName().equals(newTable.getName()));
      if (newTable.existsTable(connection))
      {
        // A new table left by an earlier run is dropped and refilled, so a rerun copies everything
        // again from the old table.
        mainDBPlugin.dropTable(newTable, connection);
      }

      // create table if needed
      newTable.checkIfTableExistsAndInitIfNecessary(connection, true);
      // copy
      newTable.getDataFromOtherTable(oldTable, connection, dataConnection);
      // Discards anything left uncommitted on dataConnection before the old table is dropped.
      dataConnection.rollback();
      // drop old table
      mainDBPlugin.dropTable(oldTable, connection);
    }
  }

  /**
   * Adds new column to the end of table if table exists
   * @param toVersion
   * @param tableId
   * @param defaultValue
   * @throws InternalServerException
   */
  protected void addColumnToEndOfTable(int toVersion, TableID tableId, String defaultValue) throws InternalServerException
  {
    try (Connection connection = LUIMain.getMainDBConnection())
    {
      // get current and previous table
      DatabaseTable prevTable = TableList.getTable(tableId, toVersion - 1);
      // The column is added only if the table exists and still has exactly the previous version's
      // column count. An already converted table is left alone, so a rerun does not add the column
      // twice.
      if (DBUtil.checkTableExists(prevTable.getName(), connection) &&
          (DBUtil.getColumnCount(prevTable.getName(), connection) == prevTable.getColumns().length))
      {
        DatabaseTable currentTable = TableList.getTable(tableId, toVersion);
        // Both versions must use the same table name because the column is added in place. The
        // check only runs when assertions are enabled.
        assert currentTable.getName().equals(prevTable.getName());
        // take new column to add
        ZColumnDefinition[] cols = currentTable.getColumns();
        // Only the last column of the new definition is added. The new version must therefore
        // differ from the previous one by exactly one trailing column.
        LUIMain.getMainDBPlugin().addNewColumn(currentTable.getName(), cols[cols.length - 1],
            connection, LUIMain.sLogger, defaultValue, "UTF-8");
      }
    }
    catch (SQLException | UnsupportedEncodingException e)
    {
      throw new InternalServerException("Unable to add column to table " + tableId, e);
    }
  }

  /**
   * Adds new columns to the end of table if table exists
   * @param toVersion
   * @param tableId
   * @param columnsCount
   * @throws InternalServerException
   */
  protected void addColumnsToEndOfTable(int toVersion, TableID tableId, int columnsCount) throws InternalServerException
  {
    try (Connection connection = LUIMain.getMainDBConnection())
    {
      // get current and previous table
      DatabaseTable prevTable = TableList.getTable(tableId, toVersion - 1);
      if (DBUtil.checkTableExists(prevTable.getName(), connection) &&
          (DBUtil.getColumnCount(prevTable.getName(), connection) == prevTable.getColumns().length))
      {
        DatabaseTable currentTable = TableList.getTable(tableId, toVersion);
        assert currentTable.getName().equals(prevTable.getName());
        // take new columns to add
        ZColumnDefinition[] cols = currentTable.getColumns();
        // add columns from left to right, last columnsCount columns
        for (int i = columnsCount; i >= 1; i--)
        {
          LUIMain.getMainDBPlugin().addNewColumn(currentTable.getName(),
              cols[cols.length - i],
              connection, LUIMain.sLogger);
        }
      }
    }
    catch (SQLException e)
    {
      throw new InternalServerException("Unable to add column to table " + tableId, e);
    }
  }

  /**
   * Gets current connection or returns new one if special handling is needed for streaming access
   * @param currentConnection current connection
   * @return connection for streaming access (new one is created if the plugin requires an extra connection)
   * @throws SQLException
   */
  @Deprecated
  protected static Connection getAndPrepareStreamingAccessConnection(Connection currentConnection) throws SQLException
  {
    Connection streamingAccessConnection;
    // When a new connection is returned, the caller should release it. When currentConnection is
    // returned, the caller must not release it twice.
    if (LUIMain.getMainDBPlugin().isExtraConnectionRequiredForStreamingAccess())
    {
      // create new connection and prepare it for streaming access
      streamingAccessConnection = LUIMain.getMainDBConnection();
      LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(streamingAccessConnection);
    }
    else
    {
      // use current connection
      streamingAccessConnection = currentConnection;
    }
    return streamingAccessConnection;
  }
}
