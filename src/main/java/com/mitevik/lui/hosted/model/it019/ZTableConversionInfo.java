/*
 * Snapshots the table layout of a hosted object before conversion steps change its model. It
 * records the user columns, the user columns the database actually holds and the system column
 * names. From these it derives the positions of the system columns and the sequence number column
 * in the stored table.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;

import java.io.Serializable;

/**
 * Helper class: retrieve information about the hosted object model in use
 * at a time when data is still collected, i.e. before everything is reshuffled
 * to adapt for model changes.
 */
public class ZTableConversionInfo implements Serializable
{
    static final long serialVersionUID = 6661029296310607857L;

    public final HostedObjectConversionStepBase mConversionSteps;

    public final UserColumns mOldUserColumns;

    private UserColumns mOldFullUserColumns;

    public final String[] mOldSystemColumnNames;

    public final int mOldSysColStartIndexInTable;

    public final int mOldSeqNoIndexInTable;

    public ZTableConversionInfo(
        final HostedObjectBase currentHostedObject,
        final HostedObjectConversionStepBase conversionSteps)
    {
        super();

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mConversionSteps = conversionSteps;
        mOldUserColumns = currentHostedObject.getmUserColumns();
        // Must run before the start index below is computed, because that step reads
        // mOldFullUserColumns.
        setFullUserColumns(currentHostedObject);
        mOldSystemColumnNames = currentHostedObject.getmTableWrapper().getSystemColumnNames(currentHostedObject.getmTableWrapper().getmSystemColumns());
        // System columns follow the actual database user columns; with 4 single columns, the start
        // is 5.
        mOldSysColStartIndexInTable = mOldFullUserColumns.sizeOfSingle() + 1;
        // Offsets the sequence number column by its distance from the first system column in the
        // result set. With a start of 5, the first system column at 7 and the sequence number
        // column at 9, the index is 5 + 9 - 7 = 7.
        mOldSeqNoIndexInTable = mOldSysColStartIndexInTable
            + currentHostedObject.getColumnIndexInResultSet(ColumnDescriptionType.SEQ_NO_COL)
            - currentHostedObject.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL);
    }

    /**
     * Public, so the full column snapshot can be replaced after construction; the indexes derived
     * from it in the constructor are not recomputed.
     */
    public void setFullUserColumns(final HostedObjectBase currentHostedObject)
    {
        mOldFullUserColumns = currentHostedObject.getmTableWrapper().getmActualDatabaseUserColumns();
    }

    public UserColumns getOldFullUserColumns()
    {
        return mOldFullUserColumns;
    }
}
