/*
 * Upgrades stored data to version 25. It creates indexes 3, 4 and 5 of the version 25 events table
 * definition and converts the subscription time statistics table from the 24 to the 25 layout. It
 * then walks every list container. A container table, or a hosted recipient list table, whose
 * actual column count equals the version 24 count gets one new system column with a name that
 * clashes with no reserved word or user column. Hosted listserv list tables are rebuilt by copying
 * them into a temporary table with the version 25 column order and renaming it over the old table.
 * The list container cache is reset at the end, and both connections are released in finally.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerTableWrapper;
import com.mitevik.lui.hosted.model.it030.ListservListTableWrapper;
import com.mitevik.lui.hosted.model.it030.RecipientsListTableWrapper;
import com.mitevik.lui.model.CacheBase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Converter for data version 25; all of its work happens in performConversion.
 */
public class ToV25Converter extends ConverterBase
{
    @Override
    public void performConversion()
            throws InternalServerException
    {
// A new column is added to the tables of
//  - list container datasets
//  - hosted recipient lists
// In addition, the column order of the hosted listserv list tables is fixed
// by copying their content into a new table with the V25 column layout.
        ListContainerCache listContainerCache = LUIMain.getListContainerCache();
        // The cache iterator is obtained before any database work; it is consumed by the main loop
        // further down.
        ExceptionAwareIterator iterator = listContainerCache.getEntryList();
        SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
        Connection streamingMainDBConnection = null;

        Connection mainDBConnection = null;
        try
        {
            mainDBConnection = LUIMain.getMainDBConnection();

            // add new indexes to the events table
            DatabaseTableWithIndexes eventsTable = TableList.getTable(TableID.EVENTS_TABLE, 25);
            // Each index is created in its own try, so a failing index does not stop the next one;
            // every SQLException from createIndex is ignored here, not only the one for an index
            // that already exists.
            try
            {
                plugin.createIndex(eventsTable.getName(), eventsTable.getIndexes()[3], mainDBConnection, LUIMain.sLogger);
            }
            catch (SQLException ignore)
            {
                // indexes may already exist
            }
            try
            {
                plugin.createIndex(eventsTable.getName(), eventsTable.getIndexes()[4], mainDBConnection, LUIMain.sLogger);
            }
            catch (SQLException ignore)
            {
                // indexes may already exist
            }
            try
            {
                plugin.createIndex(eventsTable.getName(), eventsTable.getIndexes()[5], mainDBConnection, LUIMain.sLogger);
            }
            catch (SQLException ignore)
            {
                // indexes may already exist
            }
            // rewrite system table of subscription time statistics
            streamingMainDBConnection = getAndPrepareStreamingAccessConnection(mainDBConnection);
            // The statistics table is converted using both connections, before any list table is
            // touched.
            convertTableToNewVersion(TableID.SUBSCRIBE_TIME_STATS_TABLE, 24, 25, mainDBConnection, streamingMainDBConnection);
            while (iterator.hasNext())
            {
                ListContainer list;
                CacheBase.EntryInfo lcEntry = (CacheBase.EntryInfo)iterator.next();
                list = (ListContainer)lcEntry.mEntry;

                if (list.ismTableCreated())
                {
                    String tableName = list.getmTableWrapper().getmDatabaseTable().getName();
                    UserColumns fields = list.getmUserColumns();
                    // The actual column count is compared with the version 24 system columns plus
                    // the user columns. For example, with 7 system columns and 3 user columns, a
                    // table with 10 columns gets the new column, and any other count is logged as
                    // already converted.
                    int numDBCols = DBUtil.getColumnCount(tableName, mainDBConnection);
                    if (numDBCols == ListContainerTableWrapper.SUBSCRIBERS_TABLE_SYSTEM_COLS_V24.length+fields.sizeOfSingle())
                    {
                        DatabaseMetaData databaseMetaData = mainDBConnection.getMetaData();
                        // User column names are added to the plugin's reserved words so that the
                        // generated column name avoids them as well.
                        TreeSet reservedWords = LUIMain.getMainDBPlugin().getReservedWords();
                        for (int k = 0; k < fields.sizeOfSingle(); k++)
                        {
                            reservedWords.add(fields.getFromSingle(k).getmName());
                        }
                        // System column 7 of the version 25 layout is the template; it is rebuilt
                        // with the safe name and otherwise unchanged type, size, scale,
                        // nullability and description.
                        ZColumnDefinition newCol = new ZColumnDefinition(ListContainerTableWrapper.SUBSCRIBERS_TABLE_SYSTEM_COLS[7]);
                        // avoid clashes with reserved words and user column names
                        String newIndexColName = LUIMain.makeDBSafeColumnHeader(newCol.mName, databaseMetaData, reservedWords);
                        newCol = new ZColumnDefinition(newIndexColName, newCol.mDatatype, newCol.mSize, newCol.mScale, newCol.mNullableType, newCol.mDescription);

                        plugin.addNewColumn(tableName, newCol, mainDBConnection, LUIMain.sLogger);
                    }
                    else
                    {
                        LUIMain.sLogger.log("Dataset table " + tableName + " already has SUBSCRIPTION_CHANGE_SOURCE column, skipping...");
                    }
                }
                // Hosted lists are processed whether or not the container's own table exists.
                Iterator listLists = list.getHostedLists();
                while (listLists.hasNext())
                {
                    HostedListBase hlb = (HostedListBase)listLists.next();
                    if (!hlb.ismTableCreated())
                    {
                        continue;
                    }
                    if (hlb instanceof HostedRecipientList)
                    {
                        boolean tableLacksSource = true;
                        String tableName = hlb.getmTableWrapper().getmDatabaseTable().getName();
                        int columnCount;
                        // The column count comes from the metadata of a select over the whole
                        // table; the statement is closed by try-with-resources.
                        try (Statement statement = mainDBConnection.createStatement())
                        {
                            ResultSet rs = statement.executeQuery("select * from " + tableName);
                            columnCount = rs.getMetaData().getColumnCount();
                        }
                        UserColumns fields = hlb.getmUserColumns();
                        // The expected count without the new column is the system column array
                        // length minus one, plus the user columns. With 6 system columns and 4
                        // user columns, a table with 9 columns lacks the column, which is built
                        // from system column 5.
                        tableLacksSource = columnCount == (RecipientsListTableWrapper.DB_TABLE_SYSTEM_COLS.length-1+fields.sizeOfSingle());
                        if (tableLacksSource)
                        {
                            DatabaseMetaData databaseMetaData = mainDBConnection.getMetaData();
                            TreeSet reservedWords = LUIMain.getMainDBPlugin().getReservedWords();
                            for (int k = 0; k < fields.sizeOfSingle(); k++)
                            {
                                reservedWords.add(fields.getFromSingle(k).getmName());
                            }
                            ZColumnDefinition newCol = new ZColumnDefinition(RecipientsListTableWrapper.DB_TABLE_SYSTEM_COLS[5]);
                            // avoid clashes with reserved words and user column names
                            String newIndexColName = LUIMain.makeDBSafeColumnHeader(newCol.mName, databaseMetaData, reservedWords);
                            newCol = new ZColumnDefinition(newIndexColName, newCol.mDatatype, newCol.mSize, newCol.mScale, newCol.mNullableType, newCol.mDescription);

                            plugin.addNewColumn(tableName, newCol, mainDBConnection, LUIMain.sLogger);
                        }
                        else
                        {
                            LUIMain.sLogger.log("Table " + tableName + " already has SUBSCRIPTION_CHANGE_SOURCE column, skipping...");
                        }
                    }
                    else
                    {
                        /* correct column order of hosted listserv list table */
                        HostedObjectSystemColumn[] systemColumns;
                        // Exactly one name column uses the plain version 24 layout; a null array
                        // or any other length gets the full name column appended as the last
                        // system column.
                        if ((hlb.getmNameColumnIndexes() != null) &&
                                (hlb.getmNameColumnIndexes().length == 1))
                        {
                            /* normal case: just one column containing either first or full name */
                            systemColumns = ListservListTableWrapper.DB_TABLE_SYSTEM_COLS_V24;
                        }
                        else
                        {
                            /* names are spread over multiple columns, separate full name column needed */
                            systemColumns =
                                new HostedObjectSystemColumn
                                    [ListservListTableWrapper.DB_TABLE_SYSTEM_COLS_V24.length + 1];
                            System.arraycopy(
                                ListservListTableWrapper.DB_TABLE_SYSTEM_COLS_V24,
                                0,
                                systemColumns,
                                0,
                                ListservListTableWrapper.DB_TABLE_SYSTEM_COLS_V24.length);
                            systemColumns[systemColumns.length-1] =
                                ListservListTableWrapper.DB_TABLE_FULL_NAME_SYSTEM_COL;
                        }
                        ListservListTableWrapper wrapper = (ListservListTableWrapper)hlb.getmTableWrapper();
                        // The wrapper is first initialized with the version 24 columns and the
                        // container's user columns, so its table definition describes the existing
                        // old table.
                        wrapper.initWrapperWithSystemColumns(list.getmUserColumns(), systemColumns, mainDBConnection);
                        ZTableWithIndexes oldTableDefinition = wrapper.getTableDefinition();
                        DatabaseTable oldTable = new DatabaseTableWithIndexes(oldTableDefinition);
                        // Listserv tables that do not exist yet are left alone.
                        if (oldTable.existsTable(mainDBConnection))
                        {
                            /* get V25 table definition including full name column */
                            if ((hlb.getmNameColumnIndexes() != null) &&
                                    (hlb.getmNameColumnIndexes().length == 1))
                        {
                            /* normal case: just one column containing either first or full name */
                            systemColumns = ListservListTableWrapper.DB_TABLE_SYSTEM_COLS;
                        }
                            else
                        {
                            /* names are spread over multiple columns, separate full name column needed */
                            systemColumns =
                                new HostedObjectSystemColumn
                                    [ListservListTableWrapper.DB_TABLE_SYSTEM_COLS.length + 1];
                            System.arraycopy(
                                ListservListTableWrapper.DB_TABLE_SYSTEM_COLS,
                                0,
                                systemColumns,
                                0,
                                ListservListTableWrapper.DB_TABLE_SYSTEM_COLS.length);
                            systemColumns[systemColumns.length-1] =
                                ListservListTableWrapper.DB_TABLE_FULL_NAME_SYSTEM_COL;
                        }
                            // Re-initializing with the version 25 columns leaves the wrapper
                            // describing the new layout after this block.
                            wrapper.initWrapperWithSystemColumns(list.getmUserColumns(), systemColumns, mainDBConnection);
                            ZTableWithIndexes newTableDefinition = wrapper.getTableDefinition();
                            DatabaseTableWithIndexes newTable = new DatabaseTableWithIndexes(newTableDefinition);
                            /* create temporary table in correct column order */
                            ZTableWithIndexes newTempTableDefinition = new ZTableWithIndexes(newTable.getName() + "_T",
                                            newTable.getColumns(),
                                            newTable.getTableDefinition().mDescription,
                                            newTable.getIndexes());
                            // The temporary table has the new table's name with a "_T" suffix,
                            // plus its columns, description and indexes.
                            DatabaseTableWithIndexes newTempTable = new DatabaseTableWithIndexes(newTempTableDefinition);
                            // A table already carrying the temporary name is dropped first, so the
                            // copy goes into a freshly created, empty table.
                            if (newTempTable.existsTable(mainDBConnection))
                            {
                                plugin.dropTable(newTempTable, mainDBConnection);
                            }
                            newTempTable.checkIfTableExistsAndInitIfNecessary(mainDBConnection, true);
                            /* copy content over */
                            newTempTable.getDataFromOtherTable(oldTable, mainDBConnection, streamingMainDBConnection);
                            // Ends the transaction the copy opened on the streaming connection
                            // before the old table is dropped.
                            streamingMainDBConnection.rollback();
                            /* replace old table by table with correct column order */
                            plugin.dropTable(oldTable, mainDBConnection);
                            // Renaming gives the rebuilt table the name of the version 25
                            // definition, so the list keeps using the same table name.
                            plugin.renameTable(newTempTable.getName(), newTable.getName(), mainDBConnection, LUIMain.sLogger);
                        }
                    }
                }
            }
            // The cache is reset only after every list has been processed without an exception.
            listContainerCache.reset();
        }
        catch (SQLException | ExceptionAwareIterator.IteratorException exception)
        {
            throw new InternalServerException("Error during V24->V25 conversion", exception);
        }
        finally
        {
            // The streaming connection is released here only when it is not the main connection,
            // which is released right after.
            if (streamingMainDBConnection != mainDBConnection)
            {
                try
                {
                    LUIMain.releaseMainDBConnection(streamingMainDBConnection);
                }
                catch(Exception e)
                {
                }
            }
            try
            {
                LUIMain.releaseMainDBConnection(mainDBConnection);
            }
            catch (Exception e)
            {
            }
        }
    }
}
