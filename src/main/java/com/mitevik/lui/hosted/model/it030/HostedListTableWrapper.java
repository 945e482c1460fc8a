package com.mitevik.lui.hosted.model.it030;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@SuppressWarnings("serial")
public abstract class HostedListTableWrapper extends HostedObjectTableWrapper {

    static final long serialVersionUID = 1211427410297285171L;

    protected HostedListBase mMyList;

    /**
     * Transient, so both counts are 0 after deserialization until set again.
     */
    protected transient int    mContainerUserColumnCountOfAll;
    protected transient int    mContainerUserColumnCountOfSingle;

    protected HostedListTableWrapper(HostedListBase pMyList) {
        mMyList = pMyList;
    }

    @Override
    public synchronized String getTableName() {
        // Derived from the list's sequence number, so sequence number 42 gives LUI_HOSTED42 and
        // index prefix LUI_H42.
        return "LUI_HOSTED" + mMyList.getmSeqNo();
    }

    @Override
    public synchronized String getIndexNamePrefix() {
        return "LUI_H" + mMyList.getmSeqNo();
    }

    public synchronized int getmContainerUserColumnCountOfAll() {
        return mContainerUserColumnCountOfAll;
    }

    public synchronized int getmContainerUserColumnCountOfSingle() {
        return mContainerUserColumnCountOfSingle;
    }

    /**
     * Returns true only when the base check passes, a SEQ_NO column exists, and the table holds at
     * least one row. An empty table counts as not created.
     */
    @Override
    public synchronized boolean checkIsTableCreated(Connection pCon) throws SQLException {
        if (!super.checkIsTableCreated(pCon)) {
            return false;
        }

        final String tabName = getTableName();

        final DatabaseMetaData metaData = pCon.getMetaData();
        // Check if SEQ_NO column exists
        try(final ResultSet rs = metaData.getColumns(pCon.getCatalog(), null, tabName, "SEQ_NO")) {
            if (!rs.next()) {
                return false;
            }
        }

        // if we didn't return false above, then the table was created before; now let's see if anything has been stored in it yet
        return isTableUsedBySubscriberRecords(pCon, tabName);
    }

    protected boolean isTableUsedBySubscriberRecords(Connection pCon, String pTabName) throws SQLException {
        // if we have created tables for the list, data *can* have been stored inside it... so see if anything has been stored
        try (Statement st = pCon.createStatement();
             ResultSet rs = st.executeQuery("select " + "SEQ_NO" + " from " + pTabName)) {

            // One row is enough to count the table as used.
            return rs.next();
        }
    }
}
