/*
 * Declares one abstract archive step that writes a job's data to a zip stream over a database
 * connection, plus the shared pieces its implementations use. verifyJobIsStillPresent turns a
 * job's deleted or scope state into one of two checked exceptions that abort the run.
 * ZTempTableInfo collects temporary tables and prepared statements by integer key during an
 * archive and releases them all on close, so it belongs in a try-with-resources around the calls
 * that fill it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.model.it019.AbstractJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

public abstract class JobArchiver {


    public abstract void doArchive(
        ZipOutputStream zipOutputStream,
        Connection connection,
        String recipientsAndZTableNamePrefix,
        TreeSet<String> additionalRecipientLabelExpressions,
        String userJobSelection,
        boolean includeLegalStartAndEndRecipients,
        ZTempTableInfo tempTables,
        boolean autoQuietImportLegalInfo
    ) throws InternalServerException, JobDeletedException, JobBeingMigratedException;

    /**
     * Deletion is checked first, so a job that is both deleted and visible to a disabled scope
     * reports JobDeletedException. Passing mustBeInTheSameScope as true skips the scope check
     * entirely.
     */
    public static void verifyJobIsStillPresent(final AbstractJob abstractJob, final boolean mustBeInTheSameScope) throws JobDeletedException, JobBeingMigratedException, InternalServerException {
        if (abstractJob.isDeleted()) {
            throw new JobDeletedException();
        }
        if (!mustBeInTheSameScope && abstractJob.isVisibleToDisabledScope()) {
            throw new JobBeingMigratedException();
        }
    }

    public static class JobDeletedException
        extends Exception {
    }
    public static class JobBeingMigratedException
        extends Exception {
    }
    
    public static class ZTempTableInfo
        implements AutoCloseable {
        /**
         * Kept only to drop the temporary tables in close, so it must still be open when close
         * runs.
         */
        private final Connection mConnection;
        public final HashMap<Integer, ZTableWithIndexes> mTempTables;
        public final HashMap<Integer, PreparedStatement> mProfileCheckStatements;
        public final HashMap<Integer, PreparedStatement> mProfileInsertStatements;

        public ZTempTableInfo(Connection connection) {
            mConnection = connection;
            mTempTables = new HashMap<>();
            mProfileCheckStatements = new HashMap<>();
            mProfileInsertStatements = new HashMap<>();
        }

        @Override
        public void close() {
            // Each close failure is swallowed so one bad statement cannot stop the rest from being
            // released.
            for (PreparedStatement pstmt : mProfileCheckStatements.values()) {
                try {
                    pstmt.close();
                } catch (SQLException ignored) {}
            }
            for (PreparedStatement pstmt : mProfileInsertStatements.values()) {
                try {
                    pstmt.close();
                } catch (SQLException ignored) {}
            }
            // Runs after both statement loops, so every statement is closed before any table is
            // dropped; a failed drop is ignored and the next table is still tried.
            for (ZTable zTable : mTempTables.values()) {
                try {
                    LUIMain.getMainDBPlugin().dropTable(zTable.mName, mConnection);
                } catch (SQLException ignored) {}
            }
        }
    }
}
