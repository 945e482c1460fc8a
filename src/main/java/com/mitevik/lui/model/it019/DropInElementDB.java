package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.dataConversion.ToV42Converter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin;
import com.mitevik.lui.db.mysql.MySQLDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.form.EditDropInDBForm;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.struts.action.ActionForm;

/**
 * Drop-in whose content is the first column of the first row returned by a stored SQL query on a
 * configured connection.
 */
public class DropInElementDB extends DropInElementBase {

    static final long serialVersionUID = 4967890989290071729L;

    /**
     * Holds the connection reference and query. The deprecated fields below are only filled from
     * old serialized data until convertToV42 replaces them.
     */
    private volatile DatabaseSource mDatabaseSource;

    /**
     * @deprecated Do not use; used for data conversion from older databases
     */
    @Deprecated
    private volatile String mDatabasePluginClass;
    /**
     * @deprecated Do not use; used for data conversion from older databases
     */
    @Deprecated
    private volatile JDBCPluginParameters mDatabaseParameters;
    /**
     * @deprecated Do not use; used for data conversion from older databases
     */
    @Deprecated
    private volatile String mSQLStatement;

    public DropInElementDB(final String name, final String description) {
        super(name, description);

        // New drop-ins always start with a JDBC source.
        mDatabaseSource = new DatabaseSourceJDBC();
    }

    private DropInElementDB(final DropInElementDB other) {
        super(other);

        // The source is cloned so the copy can be edited independently. A null source stays null.
        if (other.mDatabaseSource != null) {
            mDatabaseSource = (DatabaseSource) other.mDatabaseSource.clone();
        }
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Old MySQL driver parameters are replaced by Connector/J parameters and plugin class
        // while deserializing. The casts through Object keep the compiler from rejecting the check
        // and cast between these declared types.
        if ((Object) mDatabaseParameters instanceof MySQLDriverParameters) {
            mDatabaseParameters =
                new MySQLConnectorJDriverParameters((MySQLDriverParameters) (Object) mDatabaseParameters);
            mDatabasePluginClass = MySQLConnectorJDriverPlugin.class.getName();
        }
    }

    @Override
    public DropInElementBase clone() {
        return new DropInElementDB(this);
    }

    public void convertToV42(@Nullable final CacheScope scope,
                             @NotNull final RunnableXA logEntryAdditions) throws InternalServerException {
        //Create the new database source for 4.2.0

        final DatabaseSource newDbSource =
            ToV42Converter.convertDatabaseConnection(scope,
                mSQLStatement, null, null, ToV42Converter.convertDatabaseConnectionValues(
                    mDatabasePluginClass, mDatabaseParameters, null));
        // The old fields are cleared once the new source is built. The log callback runs last,
        // after the state has switched.
        mDatabaseSource = newDbSource;
        mDatabasePluginClass = null;
        mDatabaseParameters = null;
        mSQLStatement = null;
        logEntryAdditions.run();
    }

    @Override
    public DropInElementBase beanToModel(final ActionForm actionForm, final User pCaller)
        throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException,
        InvalidUsageException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // Only an EditDropInDBForm keeps this instance; any other form makes the base class
            // replace it with the matching drop-in type.
            return super.beanToModel(actionForm,
                pCaller,
                actionForm instanceof EditDropInDBForm);
        }
    }

    @Override
    public ContentInfo getContent(final CacheScope scope)
        throws IOException, InternalServerException,
        DatabaseConnectionSettingsCache.ConnectionDeletedException,
        HostAndPortNotOnUserDatabaseWhiteListException {

        // Without a scope, no connection can be resolved, so this is reported the same way as a
        // deleted connection.
        if (scope == null) {
            throw new DatabaseConnectionSettingsCache.ConnectionDeletedException();
        }

        try {
            final DatabaseConnectionValuesJDBC jdbcVals =
                LUIMain.getDatabaseConnectionSettingsCache()
                    .getJDBCConnectionValues(scope, mDatabaseSource.getDatabaseConnectionSeqNo());

            //limit the statement to 1 row to make sure there is only one drop in
            JDBCPlugin plugin;
            String maxRowsStmt;

            // The read lock covers only reading the source and building the statement. Opening the
            // connection and running the query happen outside it, so a slow database does not
            // block writers.
            try (Sync.Lock l = Sync.getReadLock(this)) {
                plugin =
                    LUIMain.instantiateDBPlugin(jdbcVals.getmDatabasePluginClass());
                // The plugin rewrites the query for its database to return at most 1 row, because
                // only the first row is used.
                maxRowsStmt = plugin.optimizeSQLForLimitedResultRows(mDatabaseSource.getQuery(),
                    1);
            }

            try (Connection con = jdbcVals.openConnection(plugin, scope);
                 Statement stmt = con.createStatement()) {

                // Try-with-resources closes the reader first, then the statement, then the
                // connection, so the reader's result set is still open while reading.
                try (Reader reader = getReader(stmt, maxRowsStmt)) {
                    return new ContentInfo(getContentFromReader(reader), null);
                }
            }
        } catch (SQLException e) {
            throw new InternalServerException("Error reading from DB for drop-in", e);
        }
    }

    /**
     * Creates a reader to read the content of a drop-in that is associated with the given JDBC
     * statment.
     *
     * @param pStmt the statement opened on a DB connection on that the drop-in is to be executed
     * @param sql   the SQL statement stored with the drop-in
     * @return the reader for this drop-in; has to be closed by caller
     * @throws java.sql.SQLException on DB error
     */
    public static Reader getReader(final Statement pStmt, final String sql)
        throws SQLException {
        // Whitespace-only SQL is rejected before anything is sent to the database.
        final String trimmedSQLStatement = sql.trim();
        if (trimmedSQLStatement.isEmpty()) {
            throw new SQLException("Statement was empty");
        }

        DBUtil.validateAllowedSelectStatement(trimmedSQLStatement);

        // the result set stays open, the returned reader reads from it
        final ResultSet rs = pStmt.executeQuery(sql);
        if (rs.next()) {
            return rs.getCharacterStream(1);
        }

        // A query with no rows yields empty content rather than an error.
        return new StringReader("");
    }

    public DatabaseSource getmDatabaseSource() {
        return mDatabaseSource;
    }


    private void setmDatabaseSource(final DatabaseSource databaseSource) {
        assert Sync.hasWriteLock(this);

        mDatabaseSource = databaseSource;
    }

    @Override
    public void moveToNewScope(@NotNull final CacheScope oldScope, @NotNull final CacheScope newScope)
        throws InternalServerException {
        //Code specific for database source. Convert the dbConnectionSeqNo after moving
        super.moveToNewScope(oldScope, newScope);
        // The move runs first; the source then adjusts its connection reference from the old scope
        // to the new one. A null source is skipped.
        if (mDatabaseSource != null) {
            mDatabaseSource.convertAfterMoveToNewScope(oldScope, newScope);
        }
    }

}
