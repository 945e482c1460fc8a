/*
 * Maps each column's database name to the qualified SQL expression used to sort by it and to
 * filter on it, computed once in a constructor. One constructor takes a list container's user and
 * system columns. The other also adds a hosted list's user and system columns, then the
 * container's UE mail column. A suggestion-list column that has a selection list source sorts by
 * the order column of a selection-list table, aliased by table name, "_C" or "_L" and the column
 * index, but is filtered on its own column. Both maps are TreeMaps keyed by name, so a later
 * column with the same name replaces an earlier one's entry.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.util.TreeMap;

public class HostedObjectDatabaseColumnsInfo
{
    /**
     * Value is the expression to sort by: for example "cont.NAME" for a plain container column, or
     * "<table>_C2.<order column>" for a suggestion-list column at index 2.
     */
    private TreeMap<String, String> mDatabaseColumnNamesToOrderByColumnNames; // for use in "order by" clause
    /**
     * Value is the expression to filter on. For a suggestion-list column it stays on the owning
     * table's own column ("cont.<name>" here) instead of the joined selection-list table.
     */
    private TreeMap<String, String> mDatabaseColumnNamesToSQLWhereColumnNames; // for use in "where" clause

    public HostedObjectDatabaseColumnsInfo(ListContainer listContainer) throws InternalServerException
    {
        UserColumns userColumns = listContainer.getmUserColumns();
        StringBuilder builder = new StringBuilder();
        String columnNameWhereClause = null;
        String columnNameOrderByClause = null;
        String columnNameVisibleAndSelectClause = null;
        TreeMap<String, String> databaseColumnNamesToOrderByColumnNames = new TreeMap<>();
        TreeMap<String, String> databaseColumnNamesToSQLWhereColumnNames = new TreeMap<>();

        // Iterate through user columns of listContainer
        for (int x = 0; x < userColumns.sizeOfSingle(); x++)
        {
            // Reset on every pass. A suggestion-list column without a list source then leaves this
            // null and is skipped below, instead of reusing the previous column's expressions,
            // since the where and order-by variables are not reset.
            columnNameVisibleAndSelectClause = null;

            // Adds a comma only once something is already in the list, so the first column gets no
            // leading separator.
            if (builder.length() > 0)
            {
                builder.append(',');
            }

            final UserColumnDefinition userColumnDefinition = userColumns.getFromSingle(x);

            // Only a suggestion-list column reads its display and order values from a separate
            // table. Every other type uses the container column directly for select, sort and
            // filter.
            if (userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            {
                final SelectionListSource listSource = userColumnDefinition.getmSelectionListSource();

                if (listSource != null)
                {
                    // The selection-list table is looked up in the cache by the container's owner
                    // and the source's sequence number. The alias carries the column index, so two
                    // columns backed by the same table T get distinct aliases, for example T_C0
                    // and T_C3.
                    final String tableName = LUIMain.getSelectionListCache()
                            .getEntry(listContainer.getmOwner(), listSource.getmSelectionListSeqNo()).getmTable().getName();

                    columnNameVisibleAndSelectClause = tableName + "_C" + x + "." + DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName;
                    columnNameOrderByClause = tableName + "_C" + x + "." + DBSelectionList.DefaultColumn.ORDER_COLUMN.mName;
                    columnNameWhereClause = "cont." + userColumnDefinition.getmName();
                }
            }
            else
            {
                columnNameVisibleAndSelectClause = "cont." + userColumnDefinition.getmName();
                columnNameOrderByClause = columnNameVisibleAndSelectClause;
                columnNameWhereClause = columnNameVisibleAndSelectClause;
            }

            // Null only for a suggestion-list column with no list source. Such a column gets no
            // map entry.
            if (columnNameVisibleAndSelectClause != null)
            {
                builder.append(columnNameVisibleAndSelectClause);
                databaseColumnNamesToSQLWhereColumnNames.put(userColumnDefinition.getmName(), columnNameWhereClause);
                databaseColumnNamesToOrderByColumnNames.put(userColumnDefinition.getmName(), columnNameOrderByClause);
            }
        }

        // System columns are always qualified with "cont." and use one expression for select, sort
        // and filter. They come after the user columns, so a system column sharing a user column's
        // name overwrites its entries.
        for (ZColumnDefinition systemColumn: listContainer.getmTableWrapper().getmSystemColumns())
        {
            columnNameVisibleAndSelectClause = "cont." + systemColumn.mName;
            builder.append(',').append(columnNameVisibleAndSelectClause);
            databaseColumnNamesToSQLWhereColumnNames.put(systemColumn.mName, columnNameVisibleAndSelectClause);
            databaseColumnNamesToOrderByColumnNames.put(systemColumn.mName, columnNameVisibleAndSelectClause);
        }

        // instantiate non-null structures for later retrieval
        mDatabaseColumnNamesToSQLWhereColumnNames = databaseColumnNamesToSQLWhereColumnNames;
        // Both maps are assigned even when no column was added, so the getter never copies a null
        // map.
        mDatabaseColumnNamesToOrderByColumnNames = databaseColumnNamesToOrderByColumnNames;
    }

    /**
     * Repeats the container-column pass of the other constructor, then adds the hosted list's own
     * columns on top of it.
     */
    public HostedObjectDatabaseColumnsInfo(HostedListBase list) throws InternalServerException
    {
        ListContainer listContainer = list.getListContainer();

        StringBuilder builder = new StringBuilder();
        TreeMap<String, String> databaseColumnNamesToOrderByColumnNames = new TreeMap<>();
        TreeMap<String, String> databaseColumnNamesToSQLWhereColumnNames = new TreeMap<>();

        UserColumns userColumns = listContainer.getmUserColumns();

        // Iterate through user columns of listContainer
        String columnNameVisibleAndSelectClause = null;
        String columnNameWhereClause = null;
        String columnNameOrderByClause = null;

        for (int x = 0; x < userColumns.sizeOfSingle(); x++)
        {
            columnNameVisibleAndSelectClause = null;

            if (builder.length() > 0)
            {
                builder.append(',');
            }

            final UserColumnDefinition userColumnDefinition = userColumns.getFromSingle(x);

            if (userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            {
                final SelectionListSource listSource = userColumnDefinition.getmSelectionListSource();

                if (listSource != null)
                {
                    final String tableName = LUIMain.getSelectionListCache()
                            .getEntry(listContainer.getmOwner(), listSource.getmSelectionListSeqNo()).getmTable().getName();
                    columnNameVisibleAndSelectClause = tableName + "_C" + x + "." + DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName;
                    columnNameOrderByClause = tableName + "_C" + x + "." + DBSelectionList.DefaultColumn.ORDER_COLUMN.mName;
                    columnNameWhereClause = "cont." + userColumnDefinition.getmName();
                }
            }
            else
            {
                columnNameVisibleAndSelectClause = "cont." + userColumnDefinition.getmName();
                columnNameOrderByClause = columnNameVisibleAndSelectClause;
                columnNameWhereClause = columnNameVisibleAndSelectClause;
            }

            if (columnNameVisibleAndSelectClause != null)
            {
                builder.append(columnNameVisibleAndSelectClause);
                databaseColumnNamesToSQLWhereColumnNames.put(userColumnDefinition.getmName(), columnNameWhereClause);
                databaseColumnNamesToOrderByColumnNames.put(userColumnDefinition.getmName(), columnNameOrderByClause);
            }
        }

        // The hosted list's own user columns. Suggestion-list aliases use "_L" so they differ from
        // container aliases at the same index (T_C1 and T_L1). Plain columns are qualified with
        // the list's table alias instead of "cont.".
        UserColumns columns = list.getmUserColumns();

        // Iterate through user columns of list
        columnNameVisibleAndSelectClause = null;
        columnNameWhereClause = null;
        columnNameOrderByClause = null;

        for (int x = 0; x < columns.sizeOfSingle(); x++)
        {
            columnNameVisibleAndSelectClause = null;
            builder.append(',');

            final UserColumnDefinition userColumnDefinition = columns.getFromSingle(x);

            if (userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            {
                final SelectionListSource listSource = userColumnDefinition.getmSelectionListSource();

                if (listSource != null)
                {
                    // Looks up the selection list with the list's owner here, not the container's
                    // owner.
                    final String tableName = LUIMain.getSelectionListCache()
                            .getEntry(list.getmOwner(), listSource.getmSelectionListSeqNo()).getmTable().getName();
                    columnNameVisibleAndSelectClause = tableName + "_L" + x + "." + DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName;
                    columnNameOrderByClause = tableName + "_L" + x + "." + DBSelectionList.DefaultColumn.ORDER_COLUMN.mName;
                    columnNameWhereClause = list.getTableAlias() + "." + userColumnDefinition.getmName();
                }
            }
            else
            {
                columnNameVisibleAndSelectClause = list.getTableAlias() + "." + userColumnDefinition.getmName();
                columnNameOrderByClause = columnNameVisibleAndSelectClause;
                columnNameWhereClause = columnNameVisibleAndSelectClause;
            }

            if (columnNameVisibleAndSelectClause != null)
            {
                builder.append(columnNameVisibleAndSelectClause);
                databaseColumnNamesToSQLWhereColumnNames.put(userColumnDefinition.getmName(), columnNameWhereClause);
                databaseColumnNamesToOrderByColumnNames.put(userColumnDefinition.getmName(), columnNameOrderByClause);
            }
        }

        // System columns of list
        for (ZColumnDefinition systemColumn: list.getmTableWrapper().getmSystemColumns())
        {
            columnNameVisibleAndSelectClause = list.getTableAlias() + "." + systemColumn.mName;
            builder.append(',').append(columnNameVisibleAndSelectClause);
            databaseColumnNamesToSQLWhereColumnNames.put(systemColumn.mName, columnNameVisibleAndSelectClause);
            databaseColumnNamesToOrderByColumnNames.put(systemColumn.mName, columnNameVisibleAndSelectClause);
        }

        // UE Mail Address
        columnNameVisibleAndSelectClause = "cont." + listContainer.getUEMailColumnName();
        // The container's UE mail column is added last with the "cont." prefix, so it replaces any
        // earlier entry of the same name in both maps.
        builder.append(',').append(columnNameVisibleAndSelectClause);
        databaseColumnNamesToSQLWhereColumnNames.put(listContainer.getUEMailColumnName(), columnNameVisibleAndSelectClause);
        databaseColumnNamesToOrderByColumnNames.put(listContainer.getUEMailColumnName(), columnNameVisibleAndSelectClause);

        // instantiate non-null structures for later retrieval
        mDatabaseColumnNamesToSQLWhereColumnNames = databaseColumnNamesToSQLWhereColumnNames;
        mDatabaseColumnNamesToOrderByColumnNames = databaseColumnNamesToOrderByColumnNames;
    }

    public TreeMap<String, String> getDatabaseColumnNamesToOrderByColumnNames()
    {
        // Returns a copy, so a caller can change the returned map without changing this object's
        // map.
        return new TreeMap<>(mDatabaseColumnNamesToOrderByColumnNames);
    }
}
