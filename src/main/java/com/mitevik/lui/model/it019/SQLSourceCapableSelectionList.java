/*
 * A selection list whose entries either come from the inherited, manually supplied list or are
 * loaded from a configured SQL SELECT statement. populateSelectionList validates the statement,
 * opens a JDBC connection through the plugin named in the connection values, and runs the query
 * with a plugin-specific row limit. It copies up to the maximum list size into a new Entries
 * object and installs it with a single setValues call. The setters refuse changes once the list is
 * petrified and flag the list as changed only when the value really differs. Completeness depends
 * on the current mode.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.recipients.model.SQLSourceToSelectionListEntryIterator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A selection list which may be supplied manually or filled from an SQL query.
 */
public class SQLSourceCapableSelectionList extends SelectionList {

        static final long serialVersionUID = -2762544280790476323L;

        /**
         * Starts as true, so a new list counts as manually supplied until it is switched to SQL
         * mode.
         */
        private boolean mSuppliedManually = true;
        
        /**
         * @uml.property  name="mSQLStatement"
         */
        private String mSQLStatement;
        
        /**
         * Default Constructor
         */
        public SQLSourceCapableSelectionList() { 
                super();
        }

        /**
         * Copy Constructor
         */
        public SQLSourceCapableSelectionList(SQLSourceCapableSelectionList sscsl) {
                super(sscsl);

                setmSQLStatement(sscsl.getmSQLStatement());
                setmSuppliedManually(sscsl.ismSuppliedManually());
        }

        /**
         * @param aSQLStatement
         *            The mSQLStatement to set.
         * @uml.property name="mSQLStatement"
         */
        public void setmSQLStatement(String aSQLStatement) {
                if (ismPetrified()) {
                        throw new PetrificationException();
                }
                // Null-safe change test: true when exactly one side is null, or both are non-null
                // and differ. Example: null to "SELECT a" changes the value; "SELECT a" to "SELECT
                // a" does not.
                if (((aSQLStatement == null) ? 1 : 0) != ((mSQLStatement == null) ? 1 : 0) || ((aSQLStatement != null) && (!aSQLStatement.equals(mSQLStatement)))) {

                        mSQLStatement = aSQLStatement;
                        setChanged(true);
                }
        }

        /**
         * @return Returns the mSQLStatement.
         * @uml.property name="mSQLStatement"
         */
        public String getmSQLStatement() {
                return mSQLStatement;
        }

        public void populateSelectionList(DatabaseConnectionValuesJDBC aDcv, boolean aUseOnlyNumericData, CacheScope lccb) throws SQLException, TooManySelectionListEntriesException, InternalServerException, HostAndPortNotOnUserDatabaseWhiteListException {
                if (ismPetrified()) {
                        throw new PetrificationException();
                }

                // Validation runs before any connection is opened, so a rejected statement never
                // reaches the database.
                DBUtil.validateAllowedSelectStatement(mSQLStatement);

                JDBCPlugin dbPlugin = LUIMain.instantiateDBPlugin(aDcv.getmDatabasePluginClass());

                // Declared outside the try so the finally block can close the statement.
                Statement statement = null;
                
                try (Connection conn = aDcv.openConnection(dbPlugin, lccb)) {
                	statement = conn.createStatement();
                	int maxSize = getMaxSelectionListSize();
	                // The plugin may rewrite the SQL to limit the number of rows to maxSize; the
	                // loop below still enforces the cap on its own.
	                SQLSourceToSelectionListEntryIterator iterator = new SQLSourceToSelectionListEntryIterator(statement.executeQuery(dbPlugin.optimizeSQLForLimitedResultRows(mSQLStatement, maxSize)));
	                SelectionList.Entries tempValues = new SelectionList.Entries();
	                int currentEntryIndex = 0;
	                try {
	                        // currentEntryIndex counts only accepted entries, so skipped
	                        // non-numeric rows do not use up the limit. Example: with maxSize 3
	                        // and numeric-only mode, rows "1","x","2","3" yield 1, 2, 3.
	                        while (iterator.hasNext() && (currentEntryIndex < maxSize)) {
	                                SelectionListEntry iteratorData = iterator.next();
	                                
	                                // The edit index is set to the next free position before each
	                                // add.
	                                tempValues.setmListEditIndex(currentEntryIndex);

	                                if (aUseOnlyNumericData) { // Check if we can parse
								 						   // the internal value into a
								 						   // long. If yes, then all is well,
													   // otherwise we just skip this entry.
	                                        try {
	                                                Long.parseLong(iteratorData.getmInternalValue());
	                                                
	                                                tempValues.addElementForEdit(iteratorData);
	                                                currentEntryIndex++;
	                                        } catch (NumberFormatException e) {
	                                                // just ignore wrong values
	                                        }
	                                }
	                                else{
	                                        tempValues.addElementForEdit(iteratorData);
	                                        currentEntryIndex++;
	                                }
	                        }
	                } catch (ExceptionAwareIterator.IteratorException e) {
	                        // The iterator wraps the underlying failure, and its cause is rethrown
	                        // as the SQLException this method declares.
	                        throw (SQLException) e.getCause();
	                }
	                
	                // The edit index is reset before the entries are handed to the superclass.
	                tempValues.setmListEditIndex(0);
	                // Values are replaced only after the whole result has been read, so an
	                // exception earlier leaves the previous entries in place.
	                super.setValues(tempValues);
                } finally {
                        // Close errors are swallowed so they cannot replace the method's result or
                        // an exception already in flight.
                        if (statement != null) {
                                try {
                                        statement.close();
                                } catch (Exception e) { }
                        }
                }
        }
        
        @Override
        public boolean isComplete() {
                // In manual mode the superclass rule applies; in SQL mode the list is complete
                // only when the statement is non-null and non-empty, so "" counts as incomplete.
                return mSuppliedManually ? super.isComplete() : (mSQLStatement != null) && !mSQLStatement.isEmpty();
        }

        @Override
        public boolean ismSuppliedManually() {
                return mSuppliedManually;
        }

        public void setmSuppliedManually(boolean aSuppliedManually) {
                if (ismPetrified()) {
                        throw new PetrificationException();
                }
                // Only an actual change sets the changed flag.
                if (mSuppliedManually != aSuppliedManually) {
                        mSuppliedManually = aSuppliedManually;
                        setChanged(true);
                }
        }
}
