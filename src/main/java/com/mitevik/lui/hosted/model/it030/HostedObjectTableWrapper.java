/*
 * Abstract, serializable holder for a hosted list's database table: the table, its system columns
 * under database-safe names, and the user columns actually present in the database. Subclasses
 * supply the table name, index prefix, index definitions and initWrapper. The table fields are
 * transient, so they are null after deserialization until set again. The DML methods write one
 * subscriber row. They bind user columns first, in user-column order and skipping multi-value
 * suggestion lists. System columns follow in mSystemColumns order, with systemColumnValues indexed
 * in parallel to mSystemColumns.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Null;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.TreeSet;

public abstract class HostedObjectTableWrapper implements Serializable {

	private static final long serialVersionUID = 2156085307064127551L;

	/**
	 * Init the object that represent the table definition based on the state of this list
	 */
	public abstract void initWrapper(
		String tablename,
		UserColumns userColumns
	) throws InternalServerException;
	
	/**
	 * Get an array containing the index definitions for the database table that exist in the owner list
	 */
	public abstract ZIndexDefinition[] getIndexDefinitions();
	
	protected transient DatabaseTable mDatabaseTable;
	
	/**
	 * This order fixes both the order of system columns in the SQL and the position of each value
	 * in systemColumnValues.
	 */
	protected transient ZColumnDefinition[] mSystemColumns;

	/**
	 * defineSystemColumns reads these names as taken, so this must be set before that call.
	 */
	protected transient	UserColumns mActualDatabaseUserColumns;
	
	/**
	 * Implementation defined suffix counter to ensure the uniqueness of index names
	 */
	private transient int mIndexNameUniquenessSuffixCounter;
	
	/**
	 * Get the system columns of this list in this context, renamed where needed to be database safe
	 */
	protected ZColumnDefinition[] defineSystemColumns(
		HostedObjectSystemColumn[] systemColumnDefinitions,
		Connection connection
	) throws SQLException {
		ZColumnDefinition[] systemColumns = new ZColumnDefinition[systemColumnDefinitions.length];
		for (int i = 0; i < systemColumnDefinitions.length; i++) {
			systemColumns[i] = new ZColumnDefinition(systemColumnDefinitions[i]);
		}
		
		// The database's reserved words plus every user column name, so a system column never
		// receives a name a user column already has.
		TreeSet<String> reservedColumnNames = LUIMain.getMainDBPlugin().getReservedWords();
		
		//adding user column names to prevent clashes
		for (int i = 0; i < mActualDatabaseUserColumns.sizeOfSingle(); i++) {
			UserColumnDefinition ucd = mActualDatabaseUserColumns.getFromSingle(i);
			reservedColumnNames.add(ucd.getmName());
		}
		for (int i = 0; i < systemColumns.length; i++) {
			// Each name is made safe against the driver metadata and the current reserved set.
			String headerConverted = LUIMain.makeDBSafeColumnHeader(
					systemColumns[i].mName, 
					connection.getMetaData(), 
					reservedColumnNames
			);
			// The converted name joins the set, so later system columns in this array cannot take
			// it.
			reservedColumnNames.add(headerConverted);
			// Only the name changes; the system column type is carried over from the source
			// definition.
			systemColumns[i] = new ZColumnDefinition(
					headerConverted,
					systemColumns[i].mSystemColumnType
			);
		}
		
		// The result is returned, not stored; the caller decides whether it becomes
		// mSystemColumns.
		return systemColumns;
	}

	public ZColumnDefinition[] getSystemColumns() {
		return mSystemColumns;
	}
	
	public String[] getSystemColumnNames(ZColumnDefinition[] systemColumns) {
		// Names come out in the same order as the definitions; an empty array gives an empty
		// array.
		String[] systemColumnNames = new String[systemColumns.length];
		for (int i = 0; i < systemColumnNames.length; i++) {
			systemColumnNames[i] = systemColumns[i].mName;
		}
		return systemColumnNames;
	}
	

	

	
	/*
	 * Accessors and meta-data
	 */
	
	public synchronized DatabaseTable getmDatabaseTable() {
		// The assert only fires when the JVM runs with assertions enabled; otherwise an unset
		// field comes back as null.
		assert mDatabaseTable != null;
		return mDatabaseTable;
	}

	public synchronized ZColumnDefinition[] getmSystemColumns() {
		assert mSystemColumns != null;
		return mSystemColumns;
	}

	public synchronized UserColumns getmActualDatabaseUserColumns() {
		assert mActualDatabaseUserColumns != null;
		return mActualDatabaseUserColumns;
	}

	/**
	 * Check whether the associated table exists
	 */
	public synchronized boolean checkIsTableCreated(Connection connection) throws SQLException {
		// Uses getTableName(), so this check does not read mDatabaseTable.
		return DBUtil.checkTableExists(getTableName(), connection);
	}

	
	/*
	 * Calculate the Name
	 */
	
	public abstract String getTableName();
	public abstract String getIndexNamePrefix();
	/**
	 * Calculate a unique name for a new index
	 */
	public synchronized String getIndexNameForNewIndexToCreate() {
		// Example: prefix IX at millisecond 1000 gives IX_RS_0, then IX_RS_1 within the same
		// millisecond. The counter is transient and restarts at 0 after deserialization, so the
		// timestamp part separates those names.
		return getIndexNamePrefix() + "_" + Long.toString(System.currentTimeMillis(), 36).toUpperCase() + "_" + mIndexNameUniquenessSuffixCounter++;
	}

	
	/*
	 * DML
	 */
	
	public void updateSubscriberTableRow(
			String charset,
			UserColumns userColumns,
			Object[] userColumnValues,
			int firstUserColumnInEntityValuesArrayIndex,
			Object[] systemColumnValues,
			String subscribersTableSeqNoColumnName,
			long subscriberSeqNo,
			Connection connection
	) throws SQLException, InternalServerException {
		// Table and column names are written straight into the SQL, and only values use
		// placeholders. They are bound below in the same order as they are appended.
		StringBuilder updateStatementBuilder = new StringBuilder("update ");
		updateStatementBuilder.append(mDatabaseTable.getName()).append(" set ");

		// add the list of user columns
		for (int i = 0; i < userColumns.sizeOfSingle(); i++) {
			UserColumnDefinition userColumn = userColumns.getFromSingle(i);

			if (i > 0) {
				updateStatementBuilder.append(',');
			}

			// use the position of the user columns not the position of the columns in the shared database table (i)
			// and mark with a question mark
			updateStatementBuilder.append(userColumn.getmName()).append("=?");
		}
		
		// add the list of system columns
		boolean noColumnsToSet = (userColumns.sizeOfSingle() == 0);
		// Null.NULL in systemColumnValues means leave the column unchanged, and plain null means
		// write SQL NULL. Example: user columns A,B and system columns X,Y with Y = Null.NULL give
		// "set A=?,B=?,X=? where SEQ=?".
		for (int i = 0; i < mSystemColumns.length; i++) {
			if (systemColumnValues[i] != Null.NULL) {
				// noColumnsToSet also means nothing has been appended yet, which decides whether a
				// comma is needed.
				if (!noColumnsToSet) {
					updateStatementBuilder.append(',');
				}
				noColumnsToSet = false;
				// use the position of the system columns not the position of the columns in the shared database table (i)
				updateStatementBuilder.append(mSystemColumns[i].mName).append("=?");
			}
		}

		// Finally add the where clause
		// skip this step when we cannot use the where clause meaningfully. (There is no field to update.)
		if (noColumnsToSet) {
			// With no user columns and every system value Null.NULL, no statement is prepared and
			// the row is left untouched.
			return;
		}
		updateStatementBuilder.append(" where ").append(subscribersTableSeqNoColumnName).append("=?");
		
		try (
				PreparedStatement statement = connection.prepareStatement(updateStatementBuilder.toString() )
		){

			// JDBC parameters start at 1; param moves forward after each bind, so it always names
			// the next placeholder.
			int param = 1;

			// set the user columns
			int offset;

			// Binding walks all user columns and skips multi-value ones. The number bound must
			// equal the placeholders the SET clause built from the single-value columns. Values
			// are read at offset plus firstUserColumnInEntityValuesArrayIndex, so with a start
			// index of 3, column 0 is read from element 3.
			for (offset = 0; offset < userColumns.sizeOfAll(); offset++) {
				UserColumnDefinition userColumn = userColumns.getFromAll(offset);
				// skip multivalues
				if (userColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
					continue;
				}
				// User values must be Strings or null; anything else fails the cast.
				String value = (String) userColumnValues[offset + firstUserColumnInEntityValuesArrayIndex];
				if (userColumn.getmType() == UserColumnDataType.LONG) {
					if (value == null || value.isEmpty()) {
						// Empty or null becomes SQL NULL; non-numeric text throws
						// NumberFormatException before anything is executed.
						statement.setNull(param++, UserColumnDataType.LONG.mTypeForSetNull);
					} else {
						statement.setLong(param++, Long.parseLong(value));
					}
				} else if (userColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
					if (value == null || value.isEmpty()) {
						// An empty selection is stored as -1, not as SQL NULL.
						statement.setLong(param++, -1);
					} else {
						statement.setLong(param++, Long.parseLong(value));
					}
				} else if (userColumn.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
					// Any value other than "T", null included, stores "*".
					if ("T".equals(value)) {
						DBUtil.setStringCharsetSafe(statement, param++, ((String) userColumnValues[0]).toUpperCase(), charset);
					} else {
						DBUtil.setStringCharsetSafe(statement, param++, "*", charset);
					}
				} else {
					if (value == null || value.isEmpty()) {
						statement.setNull(param++, UserColumnDataType.STRING.mTypeForSetNull);
					} else {
						DBUtil.setStringCharsetSafe(statement, param++, value, charset);
					}
				}
			}


			// set the system columns
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			for (int i = 0; i < mSystemColumns.length; i++) {
				if (systemColumnValues[i] != Null.NULL) {
					// System values get the same handling: an empty or null string becomes SQL
					// NULL.
					if (mSystemColumns[i].mDatatype == JDBCPluginDataType.STRING) {
						if (systemColumnValues[i] == null || ((String) systemColumnValues[i]).isEmpty()) {
							statement.setNull(param++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
						} else {
							DBUtil.setStringCharsetSafe(statement, param++, (String) systemColumnValues[i], charset);
						}
					} else if (mSystemColumns[i].mDatatype == JDBCPluginDataType.INT) {
						if (systemColumnValues[i] == null) {
							statement.setNull(param++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
						} else {
							statement.setInt(param++, (Integer) systemColumnValues[i]);
						}
					} else if (mSystemColumns[i].mDatatype == JDBCPluginDataType.LONG) {
						if (systemColumnValues[i] == null) {
							statement.setNull(param++, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
						} else {
							statement.setLong(param++, (Long) systemColumnValues[i]);
						}
					} else if (mSystemColumns[i].mDatatype == JDBCPluginDataType.BOOLEAN) {
						// The value is unboxed, so a BOOLEAN system column must not receive null.
						statement.setBoolean(param++, (boolean) systemColumnValues[i]);
					} else {
						// An unsupported type aborts before execution; try-with-resources still
						// closes the statement.
						throw new IllegalArgumentException("The JDBCPluginDataType " + mSystemColumns[i].mDatatype +" is not supported by the current code.");
					}
				}
			}

			// set the where clause
			statement.setLong(param, subscriberSeqNo);
			
			// The seq-no was bound at param without incrementing, and after the loops that is
			// exactly the where placeholder's index.
			statement.executeUpdate();
		}
	}

	public void insertSubscriberTableRow(
			String charset,
			UserColumns userColumns,
			Object[] userColumnValues,
			int firstUserColumnInEntityValuesArrayIndex,
			Object[] systemColumnValues,
			Connection connection
	) throws SQLException, InternalServerException {
		// HostedUtil builds the statement from mDatabaseTable; its placeholder order must match
		// the binding order in setStatementValuesForInsertSubscriberTableRow. The statement is
		// closed even if binding or execution fails.
		try (
				PreparedStatement preparedStatementToInsert = HostedUtil.prepareInsertSubscriberTableRowStatement(mDatabaseTable, connection);
		){
			setStatementValuesForInsertSubscriberTableRow(
					preparedStatementToInsert,
					charset,
					userColumns,
					userColumnValues,
					firstUserColumnInEntityValuesArrayIndex,
					systemColumnValues);
			preparedStatementToInsert.executeUpdate();
		}
	}

	public void setStatementValuesForInsertSubscriberTableRow(
			PreparedStatement preparedStatement,
			String charset,
			UserColumns userColumns,
			Object[] userColumnValues,
			int firstUserColumnInEntityValuesArrayIndex,
			Object[] systemColumnValues
	) throws SQLException, InternalServerException {

		// param counts the user columns bound so far and starts at zero, so each one goes to index
		// param + 1.
		int param = 0;
		
		for (int i = 0; i < userColumns.sizeOfAll(); i++) {
			UserColumnDefinition userColumn = userColumns.getFromAll(i);
			// skip multivalues 
			if (userColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
				continue;
			}
			String value = (String) userColumnValues[i + firstUserColumnInEntityValuesArrayIndex];
			if (userColumn.getmType() == UserColumnDataType.LONG) {
				if (value == null || value.isEmpty()) {
					preparedStatement.setNull(param + 1, UserColumnDataType.LONG.mTypeForSetNull);
				} else {
					preparedStatement.setLong(param + 1, Long.parseLong(value));
				}
			} else if (userColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
				if (value == null || value.isEmpty()) {
					preparedStatement.setLong(param + 1, -1);
				} else {
					preparedStatement.setLong(param + 1, Long.parseLong(value));
				}
			} else if (userColumn.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
				if ("T".equals(value)) {
					DBUtil.setStringCharsetSafe(preparedStatement, param + 1, (String) systemColumnValues[1], charset);
				} else {
					DBUtil.setStringCharsetSafe(preparedStatement, param + 1, "*", charset);
				}
			} else {
				if (value == null || value.isEmpty()) {
					// Empty values for boolean-stored types are written as "F"; other types get
					// SQL NULL.
					if (userColumn.getmType().isStoredAsBoolean()) {
						DBUtil.setStringCharsetSafe(preparedStatement, param + 1, "F", charset);
					} else {
						preparedStatement.setNull(param + 1, UserColumnDataType.STRING.mTypeForSetNull);
					}
				} else {
					DBUtil.setStringCharsetSafe(preparedStatement, param + 1, value, charset);
				}
			}
			
			// Skipped multi-value columns never reach this line, so they use no parameter index.
			param++;
		}
		
		
		// system columns follow the user columns in the statement
		SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
		// Every system column is bound here, at param + i + 1. Example: two bound user columns put
		// system column 0 at index 3 and column 1 at index 4.
		for(int i = 0; i < mSystemColumns.length; i++){
			if (mSystemColumns[i].mDatatype == JDBCPluginDataType.STRING) {
				if (systemColumnValues[i] == null || ((String)systemColumnValues[i]).isEmpty()) {
					preparedStatement.setNull(param + i + 1, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
				} else {
					DBUtil.setStringCharsetSafe(preparedStatement, param + i + 1, (String)systemColumnValues[i], charset);
				}
			} else if (mSystemColumns[i].mDatatype == JDBCPluginDataType.INT) {

				if (systemColumnValues[i] == null) {
					preparedStatement.setNull(param + i + 1, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
				} else {
					preparedStatement.setInt(param + i + 1, (Integer)systemColumnValues[i]);
				}
			} else if (mSystemColumns[i].mDatatype == JDBCPluginDataType.LONG) {

				if (systemColumnValues[i] == null) {
					preparedStatement.setNull(param + i + 1, mainDBPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
				} else {
					preparedStatement.setLong(param + i + 1, (Long)systemColumnValues[i]);
				}
			} else if (mSystemColumns[i].mDatatype == JDBCPluginDataType.BOOLEAN) {
				// The value is unboxed, so it must not be null.
				preparedStatement.setBoolean(param + i + 1, (boolean)systemColumnValues[i]);
			} else {
				throw new IllegalArgumentException("The JDBCPluginDataType " + mSystemColumns[i].mDatatype +" is not supported by the current code.");
			}
		}
	}
}
