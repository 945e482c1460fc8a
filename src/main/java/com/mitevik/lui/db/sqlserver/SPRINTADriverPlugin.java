/*
 * Implements a retired SQL Server plugin for the i-net SPRINTA driver. prepareConnection expects
 * user-database connections only, yet the plugin still checks the server version of a system
 * connection. prepareConnection reads the values of a SPRINTADriverParameters container, builds an
 * inetdae7 URL and opens it through DriverManager. Before a table is created on SQL Server 7,
 * prepareForCreateTable drops indexes that hold boolean columns. It then bounds unbounded string
 * columns used in indexes to a size derived from a 900-byte key budget, measuring every other
 * column with getByteSizeForSQLServer7_0. Type mapping and column casting are unsupported here and
 * throw.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.RetiredFormerSystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

public class SPRINTADriverPlugin extends SQLServerDriverPluginBase implements RetiredFormerSystemDatabasePlugin {

	/**
	 * Static, so the SQL Server 7 warning goes out once for all instances while the class stays
	 * loaded, not once per plugin.
	 */
	private static boolean sHasLoggedWarningAboutSQLServer7_0 = false;

	@Override
	public String getMessageIfPluginFound() {
		return "The connection settings use the database plugin \"" + this.getDisplayName() + "\".\r\n"
				+ "This database plugin and the i-net SPRINTA JDBC-driver for SQL Server that is used by it are no longer supported for "
				+ "the system database.\r\n"
				+ "To solve this problem, check the LISTSERV Maestro administrator's guide for the supported JDBC-drivers for SQL Server. "
				+ "Obtain and install one of the supported JDBC-drivers. Login to the HUB and change the system database connection to use "
				+ "the database plugin for the *new* SQL Server JDBC-driver, but with the same connection settings as before.";
	}

	@Override
	public String getDriverClassName() {
		return "com.inet.tds.TdsDriver";
	}

	@Override
	public String getDisplayName() {
		return "SQL Server i-net SPRINTA Driver Database Plugin";
	}

	private String createURL(String aHostName, String aPort, String aDatabaseName) {
		String portPrefix;
		try{
			Integer.parseInt(aPort);
			portPrefix = ":";
		}catch (Exception e){
			portPrefix = "/";
		}
		return "jdbc:inetdae7://" + aHostName + portPrefix + aPort + "?database=" + aDatabaseName + "&useCursorsAlways=true";
	}

	@Override
	protected Connection prepareConnection(JDBCPluginParameters aParameters, boolean aIsSystemDatabaseConnection,
			EMailNotifyLogger aLogger) throws SQLException {
		// Checked only with assertions enabled: this plugin is meant for user-database
		// connections.
		assert !aIsSystemDatabaseConnection;
		if (!(aParameters instanceof SPRINTADriverParameters)) {
			throw new IllegalArgumentException("Wrong parameter container for this plugin");
		}

		final String username = aParameters.getParameterValue(SPRINTADriverParameters.KEY_USER_NAME);
		final String url = this.createURL(aParameters.getParameterValue("databaseHost"),
				aParameters.getParameterValue("databasePort"),
				aParameters.getParameterValue(SPRINTADriverParameters.KEY_DATABASE_NAME));
		aLogger.log("SPRINTADriverPlugin: Getting user database connection from " + url + " for user " + username);

		final Connection c = DriverManager.getConnection(url, username,
				aParameters.getParameterValue(SPRINTADriverParameters.KEY_PASSWORD));

		return c;
	}

	@Override
	public void verifyDBVersionForSystemConnection(Connection aConnection, EMailNotifyLogger aLogger) throws SQLException {
		// Below 7 the connection is refused, 7 gets a warning that is logged and notified once,
		// and anything above 7 passes silently.
		int dbVersion = getDatabaseMajorVersion(aConnection);
		if (dbVersion < 7) {
			throw new SQLException("Your SQL Server version is not supported as a system database. "
					+ "Please upgrade to SQL Server 2000 or later or use any of the other supported databases.");
		}
		else if (dbVersion == 7) {
			if (!sHasLoggedWarningAboutSQLServer7_0) {
				sHasLoggedWarningAboutSQLServer7_0 = true;
				aLogger.logAndNotify("Your LISTSERV Maestro system database is SQL Server 7.0.\r\n"
						+ "This older version of SQL Server is no longer officially supported as the LISTSERV Maestro system database.\r\n"
						+ "Please upgrade to SQL Server 2000 or later as soon as possible, or use any of the other supported databases, "
						+ "to avoid problems that may arise out of using a not fully compatible database.");
			}
		}
		//else: A supported version. No message.
	}

	@Override
	public void verifyDBVersion(Connection aConnection) throws SQLException {
		//No test needed
	}

	@Override
	public JDBCPluginParameters createParameterContainer(boolean aIsSystemDatabase) {
		return new SPRINTADriverParameters();
	}

	@Override
	protected void prepareForCreateTable(ZTable aTable, ZIndexDefinition[] aIndexDefinitionsOnNewTable,
			EMailNotifyLogger aLogger, Connection aConnection) throws SQLException {

		// Runs only for SQL Server major version 7 and only when the new table gets indexes. The
		// caller's index array and the table's columns are changed in place.
		if (aIndexDefinitionsOnNewTable != null && this.getDatabaseMajorVersion(aConnection) == 7) {

			//Remove all indexes that refer to a boolean column.
			for (int i = 0; i < aIndexDefinitionsOnNewTable.length; i++) {
				ZColumnDefinition[] columns = aIndexDefinitionsOnNewTable[i].mIndexColumns;
				for (ZColumnDefinition col: columns) {
					if (col.mDatatype == JDBCPluginDataType.BOOLEAN) {
						aIndexDefinitionsOnNewTable[i] = null;
						break;
					}
				}
			}

			// One slot per table column, where Integer.MAX_VALUE means no limit. A column used in
			// several indexes keeps the smallest limit found.
			int[] maxLength = new int[aTable.mColumns.length];
			Arrays.fill(maxLength, Integer.MAX_VALUE);
			for (ZIndexDefinition indDef: aIndexDefinitionsOnNewTable) {

				if (indDef != null) {

					//How much will be left for text columns from 900 key bytes?
					int maxUnlimitedLength = 900;
					int countUnlimited = 0;
					// Unbounded strings (STRING with size -1) are counted, and every other column
					// subtracts its byte size from the 900.
					for (ZColumnDefinition col: indDef.mIndexColumns) {
						if (col.mDatatype == JDBCPluginDataType.STRING && col.mSize == -1) {
							countUnlimited++;
						}
						else {
							maxUnlimitedLength -= getByteSizeForSQLServer7_0(col.mDatatype, col.mSize);
						}
					}

					//Calculate max text field length for unlimited text fields.
					if (countUnlimited > 0) {
						// The bytes left are shared equally and halved at two bytes per character.
						// An index with one INT and two unbounded strings gives (900 - 4) / 2 / 2
						// = 224 characters each.
						maxUnlimitedLength = maxUnlimitedLength / countUnlimited / 2;

						//Downgrade all unlimited text columns to bounded size.
						for (ZColumnDefinition col: indDef.mIndexColumns) {
							if (col.mDatatype == JDBCPluginDataType.STRING && col.mSize == -1) {
								for (int j = 0; j < aTable.mColumns.length; j++) {
									// Columns are matched by identity, so the index must reference
									// the same ZColumnDefinition objects the table holds.
									if (aTable.mColumns[j] == col) {
										maxLength[j] = Math.min(maxUnlimitedLength, maxLength[j]);
										break;
									}
								}
							}
						}
					}
				}
			}

			for (int i = 0; i < maxLength.length; i++) {
				if (maxLength[i] < Integer.MAX_VALUE) {
					// The column is replaced by a bounded STRING with zero decimal places that
					// keeps its name, nullability and description.
					aTable.mColumns[i] = new ZColumnDefinition(aTable.mColumns[i].mName, JDBCPluginDataType.STRING,
							maxLength[i], 0, aTable.mColumns[i].mNullableType, aTable.mColumns[i].mDescription);

					aLogger.log("Create table: Downgrading column " + aTable.mColumns[i].mName + " to size " + maxLength[i]);
				}
			}
		}
	}

	@Override
	protected String getDatatype(JDBCPluginDataType aDatatype, int aLength, int aDecimalPlaces) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String castColumn(String aColumnName, JDBCPluginDataType aDatatype) throws SQLException {
		// Any call throws UnsupportedOperationException, since this plugin casts no columns.
		throw new UnsupportedOperationException();
	}

	// Returns the number of index key bytes a column of the given type and size occupies.
	private int getByteSizeForSQLServer7_0(JDBCPluginDataType aDatatype, int aSize) throws SQLException {

		// Strings count two bytes per character, so size 50 gives 100. A size of zero or below
		// counts as 8000.
		if (aDatatype == JDBCPluginDataType.STRING) {
			return (aSize > 0 ? aSize * 2 : 8000);
		}
		else if (aDatatype == JDBCPluginDataType.BOOLEAN
				|| aDatatype == JDBCPluginDataType.POSITIVE_BYTE) {
			return 1;
		}
		else if (aDatatype == JDBCPluginDataType.SHORT) {
			return 2;
		}
		else if (aDatatype == JDBCPluginDataType.INT) {
			return 4;
		}
		else if (aDatatype == JDBCPluginDataType.LONG) {
			return 9;
		}
		else if (aDatatype == JDBCPluginDataType.FLOAT) {
			return 4;
		}
		else if (aDatatype == JDBCPluginDataType.DOUBLE) {
			return 8;
		}
		else if (aDatatype == JDBCPluginDataType.CHAR) {
			return 2;
		}
		else if (aDatatype == JDBCPluginDataType.DECIMAL) {
			// Decimals are sized by precision: above 28 take 17 bytes, 20 to 28 take 13, 10 to 19
			// take 9, and 9 or less take 5. Size 15 gives 9.
			return (aSize > 28 ? 17 : aSize > 19 ? 13 : aSize > 9 ? 9 : 5);
		}

		// Any type not handled above ends here, and the SQLException also aborts
		// prepareForCreateTable.
		throw new SQLException("Unknown JDBCPluginDataType");
	}
}
