package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;

import java.sql.SQLException;

/**
 * This class is deprecated
 *
 */
@Deprecated
public class RecipientsListTableWrapper extends HostedListTableWrapper {

    //============================================================================================================
    // Static Constants
    //============================================================================================================
    static final long serialVersionUID = -1468673852352467731L;

    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V15
            = HostedRecipientList.DB_TABLE_SYSTEM_COLS;

    /**
     * Versions 14 and 15 share the same array object.
     */
    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V14
            = DB_TABLE_SYSTEM_COLS_V15;

    /**
     * Order matters, because initWrapper picks system columns by position. Here SEQ_NO gets the
     * unique index, SUBSCRIBE_TIME a plain one, and UPLOAD_ID with CHANGED_MANUALLY the combined
     * one.
     */
    public static final HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS_V13 = {
            HostedObjectSystemColumn.SEQ_NO,
            HostedObjectSystemColumn.SUBSCRIBE_TIME,
            HostedObjectSystemColumn.CHANGED_MANUALLY,
            HostedObjectSystemColumn.UPLOAD_ID,
        };


    //============================================================================================================
    // Instance Variables
    //============================================================================================================
    /**
     * Set by initWrapper() to the number of single user columns passed to it.
     */
    private transient int mContainerColumnCountInResultSet;


    //============================================================================================================
    // Constructors
    //============================================================================================================
    /**
     * Creates a new instance of RecipientsListTableWrapper.
     *
     * @param   newObject
     *          the recipient list to wrap
     */
    public RecipientsListTableWrapper(HostedRecipientList newObject) {
        super(newObject);
    }


    //============================================================================================================
    // interface : DatabaseTableWrapper
    //============================================================================================================
    /**
     * @param  callerKey
     *         not used
     * @param  actualDatabaseUserColumns
     *         columns whose single count is kept as the container column count
     *
     * @throws  SQLException
     *          if an SQL error occurs
     * @throws  ZXObjectStoreException
     *          if the object store could not be accessed
     */
    @Override
    public synchronized void initWrapper(
            String callerKey,
            UserColumns actualDatabaseUserColumns)
        throws SQLException,
               ZXObjectStoreException {
        assert mMyList.getmSeqNo() != null : ("List Seq-No must be assigned first (in store method)");
        ExConnection mainDBConnection = null;

        try {
            final String tableName = getTableName();

            mainDBConnection = LUIMain.getMainDBConnection();

            // The count comes from the argument, while the columns used below come from the
            // wrapped list; the two need not match.
            mContainerColumnCountInResultSet = actualDatabaseUserColumns.sizeOfSingle();
            mActualDatabaseUserColumns = mMyList.getmUserColumns();

            HostedObjectSystemColumn[] systemColumns;
            // pick the system columns matching the store version
            Integer storeVersion = (Integer) LUIMain.getStore().get("LUIMain.Version");
            // A version above 14 uses the V15 columns and 14 uses the V14 ones. Anything else must
            // be 13; with assertions off, lower versions also get the V13 columns. A missing
            // version entry fails with NullPointerException here.
            if (storeVersion.intValue() > 14) {
                systemColumns = DB_TABLE_SYSTEM_COLS_V15;
            } else if (storeVersion.intValue() == 14) {
                systemColumns = DB_TABLE_SYSTEM_COLS_V14;
            } else {
                assert (storeVersion.intValue() == 13);
                systemColumns = DB_TABLE_SYSTEM_COLS_V13;
            }
            mSystemColumns = defineSystemColumns(systemColumns, getSystemColumnNames(systemColumns));

            // define columns
            ZColumnDefinition[] columns = HostedUtil.getColumnDefinitions(
                    mActualDatabaseUserColumns,
                    -1,
                    mSystemColumns);

            // define different kinds of indexes

            ZIndexDefinition[] indices = new ZIndexDefinition[mActualDatabaseUserColumns.sizeOfSingle()
                                                              + 3]; // one per user column plus three on system columns
            // Slots hold one index per single user column, then three on system columns. This
            // relies on columns holding the single user columns first and the system columns after
            // them, with at least four system columns. With 5 user columns, the array has length 8
            // and these indexes are named T_0 to T_4.
            for (int i = 0;
                 i < mActualDatabaseUserColumns.sizeOfSingle();
                 i++) {
                indices[i] = new ZIndexDefinition(tableName + "_" + i, new ZColumnDefinition[] {columns[i]}, false);
            }

            // define unique index on the first system column

            int index = mActualDatabaseUserColumns.sizeOfSingle();
            // The left side's index++ runs before the right side is evaluated, so index - 1 names
            // the slot being filled. With 5 user columns this is slot 5, named T_5, unique on
            // columns[5]; next comes slot 6, T_6, on columns[6]; the combined index then takes
            // slot 7, named T_8_7, on columns[8] and columns[7].
            indices[index++] = new ZIndexDefinition(
                    tableName + "_" + (index - 1),
                    new ZColumnDefinition[] {columns[mActualDatabaseUserColumns.sizeOfSingle() + 0]},
                    true);

            // define index on the second system column

            indices[index++] = new ZIndexDefinition(
                    tableName + "_" + (index - 1),
                    new ZColumnDefinition[] {columns[mActualDatabaseUserColumns.sizeOfSingle() + 1]},
                    false);

            // define combined index on the fourth and third system column
            indices[index] = new ZIndexDefinition(
                    tableName + "_" + (index
                                       + 1) + "_" + index,
                    new ZColumnDefinition[] {columns[mActualDatabaseUserColumns.sizeOfSingle() + 3], columns[mActualDatabaseUserColumns.sizeOfSingle() + 2]},
                    false);

            ZTableWithIndexes indicizedTable = new ZTableWithIndexes(
                    tableName,
                    columns,
                    "HostedRecipientList table",
                    indices);

            mDatabaseTable = new DatabaseTableWithIndexes(indicizedTable);
        } finally {
            // This runs even when the connection was never obtained and is still null. Release
            // errors are swallowed so they cannot hide an exception from the code above.
            try {
                LUIMain.releaseMainDBConnection(mainDBConnection);
            } catch (Exception e) {
                // silently ignore failures while releasing the connection
            }
        }
    }

    /**
     * @param  systemColumnNames
     *         the names to use for the system columns in the data base (in the same order as in
     *         {@link HostedRecipientList#DB_TABLE_SYSTEM_COLS})
     */
    @Override
    public ZColumnDefinition[] defineSystemColumns(String[] systemColumnNames) {
        // Names are paired with the current HostedRecipientList columns, not the version-specific
        // ones picked in initWrapper.
        return defineSystemColumns(HostedRecipientList.DB_TABLE_SYSTEM_COLS, systemColumnNames);
    }

    /**
     * @param  systemColumns
     *         the system columns to define
     * @param  systemColumnNames
     *         the names to use for the system columns in the data base (in the same order as systemColumns)
     */
    public ZColumnDefinition[] defineSystemColumns(HostedObjectSystemColumn[] systemColumns, String[] systemColumnNames) {
        ZColumnDefinition[] result = new ZColumnDefinition[systemColumns.length];

        for (int i = 0;
             i < result.length;
             i++) {
            // systemColumnNames must be at least as long as systemColumns. Extra names are
            // ignored; too few throw ArrayIndexOutOfBoundsException.
            result[i] = new ZColumnDefinition(systemColumnNames[i], systemColumns[i]);
        }
        return result;
    }


    //============================================================================================================
    // Variable getters/setters
    //============================================================================================================
    public synchronized int getmContainerColumnCountInResultSet() {
        return mContainerColumnCountInResultSet;
    }


}
