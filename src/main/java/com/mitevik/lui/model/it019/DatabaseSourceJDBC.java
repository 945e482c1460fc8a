/*
 * Provides the JDBC variant of the database source, whose connection values name a JDBC plugin
 * class. createPreview checks that the SQL is an allowed select statement and opens a connection
 * through the plugin. It then runs the query limited to ten rows and turns each row, via the
 * recipient-row iterator, into a vector of string beans. appendLogMessagePart describes the source
 * for logs by plugin class and query.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.SQLSourceToParsedRecipientRowIterator;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.SQLSourceDBList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.naming.NamingException;

public class DatabaseSourceJDBC extends DatabaseSource {

	private static final long serialVersionUID = 931936583946258841L;

	public DatabaseSourceJDBC() {
	}

	public DatabaseSourceJDBC(String aDatabaseConnectionSeqNo, String aQuery) {
		// A source built this way is not just-in-time and has no execution timestamp.
		super(aDatabaseConnectionSeqNo, aQuery, false, null);
	}

	public DatabaseSourceJDBC(String aDatabaseConnectionSeqNo, SQLSourceDBList aDBList) {
		super(aDatabaseConnectionSeqNo, aDBList.getmSQLStatement(), aDBList.ismJustInTime(), aDBList.getmExecuteTimestamp());
	}

    public DatabaseSourceJDBC(DatabaseSourceJDBC aSrc) {
        super(aSrc);
	}

	@Override
	public void reset() {
		super.reset();
		
        // Also clears the timestamp, which marks the source changed if one was set. The
        // just-in-time flag is reset through its setter, which throws when petrified.
        setExecuteTimestamp(null);
        setJustInTime(false);
	}

	@Override
	public boolean isHostedObjectSource() {
		return false;
	}

	@Override
	public Vector<VectorBean<String>> createPreview(ListHeaders aHeaders, ProgressReporter aReporter, String aOptimizedSQL, DatabaseConnectionSettings.Values aConnectionValues, String aChangeableProperty, CacheScope aScope)
		throws LDAPAuthenticationChecker.ZXLDAPAuthenticationException, InternalServerException, NamingException, SQLException, HostAndPortNotOnUserDatabaseWhiteListException
	{
        // The connection values must be JDBC values; any other kind fails this cast.
        DatabaseConnectionValuesJDBC lDBSettings = (DatabaseConnectionValuesJDBC)aConnectionValues;

        JDBCPlugin lDBPlugin = LUIMain.instantiateDBPlugin(lDBSettings.getmDatabasePluginClass());

        // Validation runs before any connection is opened, so a rejected statement never reaches
        // the database.
        DBUtil.validateAllowedSelectStatement(aOptimizedSQL);

        // Try-with-resources closes the statement and then the connection on every exit, and under
        // JDBC closing the statement also closes its result set.
        try (Connection lDBCon = lDBSettings.openConnection(lDBPlugin, aScope); Statement lDBStmt = lDBCon.createStatement())
		{
			Vector<VectorBean<String>> rsVectorPrev = new Vector<VectorBean<String>>();

			// The plugin rewrites the SQL so the database returns at most ten rows, and the
			// iterator receives the same limit of ten.
			ResultSet lRSDB = lDBStmt.executeQuery(lDBPlugin.optimizeSQLForLimitedResultRows(aOptimizedSQL, 10));

            SQLSourceToParsedRecipientRowIterator iter =
					new SQLSourceToParsedRecipientRowIterator(lRSDB, aHeaders, 10, aReporter, aChangeableProperty, aScope);

            //build the result vector in memory
			try {
                while (iter.hasNext()) {
                    ParsedRecipientRow lData = iter.next();
                    rsVectorPrev.addElement(new VectorBean<String>(lData.mSplittedRow));
                }
            } catch (ExceptionAwareIterator.IteratorException e) {
                // The iterator wraps row failures, so the cause is unwrapped and rethrown as the
                // SQLException this method declares.
                throw (SQLException)e.getCause();
            }
			return rsVectorPrev;
		}
		
	}

    @Override
    public StringBuilder appendLogMessagePart(@NotNull StringBuilder sb, @NotNull CacheScope aScope)
    {
        DatabaseConnectionSettings.Values lSettings;
        try {
            lSettings = LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(aScope, getDatabaseConnectionSeqNo());
        } catch (InternalServerException e) {
            lSettings = null;
        }
        // Null or non-JDBC settings fail this check and are logged as "(DELETED CONNECTION)".
        // Otherwise the output reads like "dbPlugin(SomePluginClass), sql(SELECT ...)".
        if (lSettings instanceof DatabaseConnectionValuesJDBC) {
        	sb.append("dbPlugin(").append(((DatabaseConnectionValuesJDBC)lSettings).getmDatabasePluginClass()).append(')');
        }
        else {
        	sb.append("(DELETED CONNECTION)");
        }
        sb.append(", sql(").append(getQuery()).append(')');
        return sb;
    }

}
