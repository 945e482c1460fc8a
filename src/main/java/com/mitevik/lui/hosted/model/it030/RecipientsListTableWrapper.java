/*
 * Describes the database table behind a hosted recipient list: its columns, its table definition
 * and its indexes. initWrapper reads the user-column counts, chooses the system-column set from
 * the store's recorded version, and builds the DatabaseTable from getTableDefinition.
 * getIndexDefinitions rebuilds the same column list to place its indexes, so it depends on the
 * user and system columns that initWrapper set. Both methods assert that the list already has a
 * sequence number.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.sql.Connection;
import java.sql.SQLException;

public class RecipientsListTableWrapper
extends HostedListTableWrapper
{
    static final long serialVersionUID = -1468673852352467731L;

    // System cols definition
    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS =
        new HostedObjectSystemColumn[] { //
                HostedObjectSystemColumn.SEQ_NO, //
                HostedObjectSystemColumn.SUBSCRIBE_TIME, //
                HostedObjectSystemColumn.CHANGED_MANUALLY, //
                HostedObjectSystemColumn.UPLOAD_ID, //
                HostedObjectSystemColumn.NO_MAIL, //
                HostedObjectSystemColumn.SUBSCRIPTION_CHANGE_SOURCE, };
    /**
     * Same as the full set but without SUBSCRIPTION_CHANGE_SOURCE. Every set begins with the same
     * four columns in the same order, and newer sets only add columns at the end.
     */
    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V15 =
        new HostedObjectSystemColumn[] { //
                HostedObjectSystemColumn.SEQ_NO, //
                HostedObjectSystemColumn.SUBSCRIBE_TIME, //
                HostedObjectSystemColumn.CHANGED_MANUALLY, //
                HostedObjectSystemColumn.UPLOAD_ID, //
                HostedObjectSystemColumn.NO_MAIL, };
    /**
     * The same array instance as the version-15 set, not a copy.
     */
    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V14 = DB_TABLE_SYSTEM_COLS_V15;
    /**
     * The oldest set, which also lacks NO_MAIL.
     */
    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V13 =
        new HostedObjectSystemColumn[] { //
                HostedObjectSystemColumn.SEQ_NO, //
                HostedObjectSystemColumn.SUBSCRIBE_TIME, //
                HostedObjectSystemColumn.CHANGED_MANUALLY, //
                HostedObjectSystemColumn.UPLOAD_ID, };

    public RecipientsListTableWrapper(HostedListBase pMyList) {
        super(pMyList);
    }

    /**
     * Passes null to the superclass constructor and then assigns mMyList directly, so the list is
     * set only after construction.
     */
    public static Object createFromOld(HostedRecipientList pMyList) {
        RecipientsListTableWrapper tableWrapper = new RecipientsListTableWrapper(null);
        tableWrapper.mMyList = pMyList;
        return tableWrapper;
    }

    /**
     * Synchronized so that concurrent calls do not interleave their writes to the column fields
     * and the table. The store version picks the system columns: above 24 the full set, 15 to 24
     * the version-15 set, exactly 14 the version-14 set, and below 14 the version-13 set. For
     * example, version 20 gives the five columns without SUBSCRIPTION_CHANGE_SOURCE.
     */
    @Override
    public synchronized void initWrapper(
            String pListName,
            UserColumns pUserColumns)
    throws InternalServerException
    {
        // Get user columns
        try (Connection conn = LUIMain.getMainDBConnection()) {

            // Assert seqNo is set (must be assured by store method)
            assert mMyList.getmSeqNo() != null : "List Seq-No must be assigned first (in store method)";

            // The counts come from the pUserColumns argument, while the columns actually used for
            // the table come from the list itself.
            mContainerUserColumnCountOfAll = pUserColumns.sizeOfAll();
            mContainerUserColumnCountOfSingle = pUserColumns.sizeOfSingle();
            mActualDatabaseUserColumns = mMyList.getmUserColumns();

            // Get system columns depending on the store version
            HostedObjectSystemColumn[] systemColumns = null;
            // Read from the store as an Integer; a missing entry would make the intValue calls
            // below throw NullPointerException.
            Integer dbVersion = (Integer) LUIMain.getStore().get("LUIMain.Version");
            if (dbVersion.intValue() > 24) {
                systemColumns = DB_TABLE_SYSTEM_COLS;
            } else if (dbVersion.intValue() > 14) {
                systemColumns = DB_TABLE_SYSTEM_COLS_V15;
            } else if (dbVersion.intValue() == 14) {
                systemColumns = DB_TABLE_SYSTEM_COLS_V14;
            } else {
                systemColumns = DB_TABLE_SYSTEM_COLS_V13;
            }

            // System columns
            mSystemColumns = defineSystemColumns(systemColumns, conn);

            // Init db table
            mDatabaseTable = new DatabaseTable(getTableDefinition());
        } catch (SQLException | ZXObjectStoreException e) {
            // SQL and store failures are both wrapped into one InternalServerException. The
            // connection has already been closed by the try-with-resources block by the time this
            // runs.
            throw new InternalServerException("Unable to initialize table", e);
        }
    }

    /**
     * Builds the columns from the list's actual user columns and the chosen system columns,
     * passing -1 as in getIndexDefinitions, and names the table with getTableName.
     */
    private ZTable getTableDefinition() {
        // Assert seqNo is set (must be assured by store method)
        assert mMyList.getmSeqNo() != null : "List Seq-No must be assigned first (in store method)";

        // Columns
        ZColumnDefinition[] columns = HostedUtil.getColumnDefinitions(mActualDatabaseUserColumns, -1, mSystemColumns);

        // Table definition
        return new ZTable(getTableName(), columns, "HostedRecipientList table");
    }

    /**
     * mActualDatabaseUserColumns are inited in the initWrapper method
     */
    @Override
    public ZIndexDefinition[] getIndexDefinitions() {
        // Get system and user columns
        ZColumnDefinition[] tableColumns =
            HostedUtil.getColumnDefinitions(mActualDatabaseUserColumns, -1, mSystemColumns);

        // Indexes
        ZIndexDefinition[] indexes = new ZIndexDefinition[mActualDatabaseUserColumns.sizeOfSingle() + 3];
        // The array holds one non-unique index per single user column, then three more. For
        // example, with 2 single columns it has 5 entries: non-unique indexes on columns 0 and 1,
        // a unique index on column 2, an index on column 3, and a combined index on columns 5 and
        // 4, in that order.
        for (int i = 0; i < mActualDatabaseUserColumns.sizeOfSingle(); i++)
        {
            indexes[i] = new ZIndexDefinition(
                    getIndexNameForNewIndexToCreate(),
                    new ZColumnDefinition[] { tableColumns[i] },
                    false);
        }

        // ctSnglCol stays fixed as the offset of the columns after the single user columns, while
        // ct moves forward through the index array.
        int ctSnglCol;
        int ct = ctSnglCol = mActualDatabaseUserColumns.sizeOfSingle();
        // Unique index on the first column after the single user columns
        indexes[ct++] = new ZIndexDefinition(
                getIndexNameForNewIndexToCreate(),
                new ZColumnDefinition[] { tableColumns[ctSnglCol] },
                true);
        // Index on the second column after the single user columns
        indexes[ct++] = new ZIndexDefinition(
                getIndexNameForNewIndexToCreate(),
                new ZColumnDefinition[] { tableColumns[ctSnglCol + 1] },
                false);
        // Combined index on the fourth and third column after the single user columns
        indexes[ct] = new ZIndexDefinition(
                getIndexNameForNewIndexToCreate(),
                new ZColumnDefinition[] { tableColumns[ctSnglCol + 3], tableColumns[ctSnglCol + 2] },
                false);

        // Each index gets its name from a separate call to getIndexNameForNewIndexToCreate.
        return indexes;
    }
}
