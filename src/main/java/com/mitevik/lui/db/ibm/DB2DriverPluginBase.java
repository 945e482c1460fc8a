/*
 * Generates DB2 DDL and SQL fragments as strings and runs the DDL over a caller-supplied JDBC
 * connection, committing on that connection after most schema changes. String column sizes are
 * kept in characters and turned into byte widths by multiplying by three, both in the emitted
 * VARCHAR types and in the byte budgets. createTable sizes string columns before building CREATE
 * TABLE. It rewrites the caller's table and index definition arrays in place so that indexed
 * strings fit the per-column cap from the subclass. It also fits unbounded strings into the index
 * and row byte limits, then creates the table, optionally creates indexes, and drops the table if
 * index creation fails.
 */
package com.mitevik.lui.db.ibm;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * support the initial version of DB2 capability
 *
 */
public abstract class DB2DriverPluginBase extends SystemDatabasePlugin
{
	/**
	 * Byte limits and per-column byte overheads that createTable uses to size string columns; all
	 * values are in bytes.
	 */
	private static final int MAX_BYTES_IN_VARCHAR=4000;
	private static final int DB2_MAXIMUM_BYTES_IN_INDEX=1024;
	private static final int DB2_MAX_BYTES_IN_ROW=32677;
	private static final int DB2_DECIMAL_BYTE_OVERHEAD=3;
	private static final int DB2_VARCHAR_BYTE_OVERHEAD=5;
	/**
	 * Multiplier from declared character length to VARCHAR byte length, so a 100-character column
	 * becomes VARCHAR(300).
	 */
	private static final int UTF_8_MAX_BYTES_PER_CHARACTER=3;
	
	/**
	 * Byte cap for one indexed column; createTable divides it by three to get a character length
	 * and also uses it to cap each index's per-column budget.
	 */
	protected abstract int getMaximumBytesInIndexedCol();

	public DB2DriverPluginBase()
	{
	}
	
	/**
	 * Performs no check, so any connection is accepted.
	 */
	public void verifyDBVersionForSystemConnection(Connection inConn, EMailNotifyLogger inLogger) throws SQLException {
	}
	
	/**
	 * Names are concatenated into the statement as given, producing "rename table OLD to NEW", and
	 * the change is committed right away.
	 */
	public void renameTable(String inOldTableName, String inNewTableName, Connection inConn, EMailNotifyLogger inLogger) throws SQLException {
		logWithPrefix(inLogger, "Trying to rename table "+inOldTableName+" to "+inNewTableName);

		try (Statement stmt=inConn.createStatement())
		{
			StringBuilder aSB=new StringBuilder();
			
			aSB.append("rename table ");
			aSB.append(inOldTableName);
			aSB.append(" to ");
			aSB.append(inNewTableName);
			
			stmt.execute(aSB.toString());
			
			inConn.commit();
		}
		
	}
	
	@Override
	public void createTable(ZTable inTable, ZIndexDefinition[] inIndexDefinitions, Connection inConn, EMailNotifyLogger inLogger,
			boolean inAlsoCreateIndexes) throws SQLException
	{
		// DB2 has a limit of 1024 bytes for the contents of a row which are indexed. Therefore,
		// we need to see if we have some column with a declared varchar longer than that. If so,
		// shorten the column if it is referenced by an index
		
		boolean aHasIndexes=inIndexDefinitions!=null;
		
		// First pass: an indexed string column whose declared length exceeds the cap gets a
		// shortened copy, e.g. a cap of 1000 bytes gives 333 characters, emitted as VARCHAR(999).
		// The copy replaces the original in both the index and the table arrays.
		if (aHasIndexes) {
			// shorten all indexed string columns that exceed the maximum bytes allowed in an indexed column
			int aMaxColLen=getMaximumBytesInIndexedCol();
			aMaxColLen/=UTF_8_MAX_BYTES_PER_CHARACTER;
			
			for (ZIndexDefinition aDef : inIndexDefinitions) {
				for (int i=0;i<aDef.mIndexColumns.length;i++) {
					ZColumnDefinition aColDef=aDef.mIndexColumns[i];
					
					// Columns with size -1 are unbounded and are skipped here; the later passes
					// size them.
					if (aColDef.mDatatype == JDBCPluginDataType.STRING && aColDef.mSize>-1 && aColDef.mSize>aMaxColLen) {
						LUIMain.sLogger.log("Create table: Downgrading column " + aColDef.mName + " to length " + aMaxColLen);
						
						// downgrade. First, make a new definition, then find all locations...
						ZColumnDefinition aNewDef=new ZColumnDefinition(aColDef.mName, aColDef.mDatatype, aMaxColLen, aColDef.mScale, aColDef.mNullableType, aColDef.mDescription);
						
						aDef.mIndexColumns[i]=aNewDef;
						// The table column is matched by object identity, so it must be the same
						// instance the index refers to; otherwise the table keeps its old length.
						for (int r=0;r<inTable.mColumns.length;r++) {
							if (inTable.mColumns[r]==aColDef) {
								inTable.mColumns[r]=aNewDef;
								break;
							}
						}
					}
				}
			}
		}
		
		// second round: Make sure no columns as defined is too large for the maximum row size limit
		// Find all columns with varchar(-1) - for them the maximum size has to be calculated
		int aKnownExpansionWidth=0;
		// Second pass: count unbounded strings and sum the byte width of every other column. For
		// example, INT (5) + LONG (9) + STRING(100) (305) gives 319 known bytes.
		int aNumVarcharMax=0;
		for (ZColumnDefinition aCol:inTable.mColumns) {
			if (aCol.mDatatype == JDBCPluginDataType.STRING && aCol.mSize<=-1) {
				aNumVarcharMax++;
			} else {
				aKnownExpansionWidth+=getRowBytesForDatatype(aCol.mDatatype, aCol.mSize);
			}
		}
		
		if (aHasIndexes) {
			// Maps an index name to the byte budget for each unbounded string in that index; two
			// indexes with the same name share one entry, the later one winning.
			Hashtable aMaxLengthsPerIndex=new Hashtable(); // max bytes in a single VARCHAR for index with name <String> 
			for (ZIndexDefinition aDef:inIndexDefinitions) {
				int aKnownWidthThisIndex=0;
				int aNumVarcharMaxThisIndex=0;
				for (ZColumnDefinition aCol:aDef.mIndexColumns) {
					if (aCol.mDatatype == JDBCPluginDataType.STRING && aCol.mSize <= -1) {
						aNumVarcharMaxThisIndex++;
					} else {
						aKnownWidthThisIndex += getRowBytesForDatatype(aCol.mDatatype, aCol.mSize);
					}
				}
				if (aNumVarcharMaxThisIndex>0) {
					// Budget is the index byte limit minus known widths and per-varchar overhead,
					// split evenly. For an index with one INT and two unbounded strings: (1024 - 5
					// - 2*5) / 2 = 504 bytes, then capped by getMaximumBytesInIndexedCol().
					int aIndexRowLength=(DB2_MAXIMUM_BYTES_IN_INDEX-aKnownWidthThisIndex-DB2_VARCHAR_BYTE_OVERHEAD*aNumVarcharMaxThisIndex);
					aIndexRowLength/=aNumVarcharMaxThisIndex;
					aIndexRowLength=Math.min(getMaximumBytesInIndexedCol(), aIndexRowLength);
					aMaxLengthsPerIndex.put(aDef.mName, Integer.valueOf(aIndexRowLength));
				}
			}
			
			for (int i=0;i<inTable.mColumns.length;i++) {
				ZColumnDefinition aColDef=inTable.mColumns[i];
				
				// Each unbounded string column takes the smallest budget of any index that
				// contains it, matched by identity.
				if (aColDef.mDatatype == JDBCPluginDataType.STRING && aColDef.mSize == -1) {
					int aCurrentMax=Integer.MAX_VALUE;
					
					for (ZIndexDefinition aIndexDef:inIndexDefinitions) {
						for (ZColumnDefinition aIColDef:aIndexDef.mIndexColumns) {
							if (aColDef==aIColDef) {
								// this is used for this index. Note: there can be multiple indexes using this column...
								aCurrentMax=Math.min(aCurrentMax, ((Integer)aMaxLengthsPerIndex.get(aIndexDef.mName)).intValue());
								break;
							}
						}
					}

					// Integer.MAX_VALUE means no index uses the column, so it is left for the
					// row-size pass. Otherwise the budget is converted to characters, e.g. 504 / 3
					// = 168. The new definition is swapped into the table and every index, and its
					// size is no longer -1.
					if (aCurrentMax<Integer.MAX_VALUE) {
						// there is at least one index using this, shrink it down to aCurMax bytes, worst case
						ZColumnDefinition aNewColDef=new ZColumnDefinition(aColDef.mName, aColDef.mDatatype, aCurrentMax/UTF_8_MAX_BYTES_PER_CHARACTER, aColDef.mScale, aColDef.mNullableType, aColDef.mDescription);
						
						inTable.mColumns[i]=aNewColDef;
						
						// find all places where this is used with the old length but change them
						for (ZIndexDefinition aIndexDef:inIndexDefinitions) {
							for (int x=0;x<aIndexDef.mIndexColumns.length;x++) {
								if (aColDef==aIndexDef.mIndexColumns[x]) {
									aIndexDef.mIndexColumns[x]=aNewColDef;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		if (aNumVarcharMax>0) {
			// Remaining unbounded strings share what is left of the row limit, capped at the
			// VARCHAR maximum. With 319 known bytes and two such columns: (32677 - 319 - 10) / 2 =
			// 16174, capped to 4000 bytes, giving 1333 characters.
			int aMaxVarCharBytes=DB2_MAX_BYTES_IN_ROW - aKnownExpansionWidth - aNumVarcharMax*DB2_VARCHAR_BYTE_OVERHEAD;
			aMaxVarCharBytes/=aNumVarcharMax;
			aMaxVarCharBytes=Math.min(MAX_BYTES_IN_VARCHAR, aMaxVarCharBytes);
			
			for (int i=0;i<inTable.mColumns.length;i++) {
				ZColumnDefinition aColDef=inTable.mColumns[i];
				
				if (aColDef.mDatatype == JDBCPluginDataType.STRING && aColDef.mSize == -1) {
					ZColumnDefinition aNewColDef=new ZColumnDefinition(aColDef.mName, aColDef.mDatatype, aMaxVarCharBytes/UTF_8_MAX_BYTES_PER_CHARACTER, aColDef.mScale, aColDef.mNullableType, aColDef.mDescription);
					
					inTable.mColumns[i]=aNewColDef;
				}
			}
		}
		

		// Emits only the name, the DB2 type and an optional NOT NULL for each column, in table
		// order; defaults and keys are not part of this statement.
		StringBuilder aSB=new StringBuilder("CREATE TABLE ");
		
		aSB.append(inTable.mName);
		aSB.append(" (");
		
		for (int i=0;i<inTable.mColumns.length;i++) {
			if (i>0) {
				aSB.append(',');
			}
			
			aSB.append(inTable.mColumns[i].mName);
			aSB.append(' ');
			aSB.append(getDatatype(inTable.mColumns[i].mDatatype, inTable.mColumns[i].mSize, inTable.mColumns[i].mScale));
			
			if (!inTable.mColumns[i].mNullableType.mIsNullable) {
				aSB.append(" NOT NULL");
			}
		}
		
		aSB.append(')');

		logWithPrefix(inLogger, aSB);

		// Tells apart a failed CREATE TABLE from a failure during index creation; only in the
		// second case does a table exist to drop.
		boolean aTableCreated=false;
		try ( Statement aStmt=inConn.createStatement() )
		{
			aStmt.executeUpdate(aSB.toString());	
			aTableCreated=true;
			if (aHasIndexes && inAlsoCreateIndexes) {
				createIndexes(inTable.mName, inIndexDefinitions, inConn, inLogger);
			}
		} catch (SQLException e) {
			logWithPrefix(inLogger, "Error in create table, dropping table " + inTable.mName + ". Error was: " + e.getMessage());
			
			if (aTableCreated) {
				try ( Statement aStmt=inConn.createStatement() ) {
					aStmt.executeUpdate("DROP TABLE " + inTable.mName);
				} catch (SQLException e2) {
					logWithPrefix(inLogger, "Unable to drop table " + inTable.mName + ": " + Util.getStackTrace(e2));
				}
			}
			
			// The wrapper's getMessage reads getNextException(), so setNextException must be
			// called before the message is used; that happens on the next statement.
			SQLException aExs=new SQLException("Error in creating table while executing:\r\n"+aSB.toString()) {
				public String getMessage() {
				    return super.getMessage()+"\r\nOriginal SQLException was:\r\n"+this.getNextException().getMessage();
				}
			};
			
			aExs.setNextException(e);
			
			throw aExs;
		} finally {
			// Commits on both success and failure paths, and ignores any exception from commit
			// itself.
			try {
				inConn.commit();
			} catch (Exception e) { // be OK with strange platform dependencies.
				
			}
		}
		
	}
	
	/**
	 * When indexes are to be recreated, indexes on the old column name are dropped first so the
	 * rename can proceed. After the rename, each given definition is recreated, and then
	 * everything is committed. Only the name of inNewColDef is used.
	 */
	public void renameColumn(String inTableName, String inOldColName, ZColumnDefinition inNewColDef, Connection inConn, EMailNotifyLogger inLogger, ZIndexDefinition[] inRecreateIndexes) throws SQLException {
		if (inRecreateIndexes != null) {
			Vector aColumnsToRename=new Vector();
			aColumnsToRename.add(inOldColName);
			dropIndexesWithColumns(inTableName, aColumnsToRename, inConn, inLogger);
		}
		
		StringBuilder aSB=new StringBuilder();
		
		aSB.append("ALTER TABLE ");
		aSB.append(inTableName);
		aSB.append(" RENAME COLUMN ");
		aSB.append(inOldColName);
		aSB.append(" TO ");
		aSB.append(inNewColDef.mName);

		logWithPrefix(inLogger, aSB);

		try (Statement stmt=inConn.createStatement())
		{
			stmt.execute(aSB.toString());
			
			if (inRecreateIndexes != null) {
				for (ZIndexDefinition aDef : inRecreateIndexes) {
					createIndex(inTableName, aDef, inConn, inLogger);
				}
			}
			
			inConn.commit();
		}
	}

	/**
	 * Issues up to three ALTER statements in order (data type, nullability, default) and commits
	 * once after all of them succeed.
	 */
	public void updateColumn(String inTableName, ZColumnDefinition inColdef, boolean inIsBoolean, Connection inConn, EMailNotifyLogger inLogger, String inNewDefaultValue, String inNewDefaultType, ZIndexDefinition[] inRecreateIndexes)
		throws SQLException, UnsupportedEncodingException
	{
		StringBuilder aSB=new StringBuilder();
		
		aSB.append("ALTER TABLE ");
		aSB.append(inTableName);
		aSB.append(" ALTER COLUMN ");
		aSB.append(inColdef.mName);
		aSB.append(" SET DATA TYPE ");
		aSB.append(getDatatype(inColdef.mDatatype, inColdef.mSize, inColdef.mScale));
		
		try (PreparedStatement aStmt=inConn.prepareStatement(aSB.toString()))
		{
			logWithPrefix(inLogger, aSB);
			aStmt.executeUpdate();
		}
		
		aSB=new StringBuilder();
		aSB.append("ALTER TABLE ");
		aSB.append(inTableName);
		aSB.append(" ALTER COLUMN ");
		aSB.append(inColdef.mName);
		
		// is the column set to DROP NOT NULL where we need to SET NOT NULL?
		aSB.append(inColdef.mNullableType==NullableType.NO ? " SET " : " DROP ");
		aSB.append("NOT NULL");
		
		try (PreparedStatement aStmt=inConn.prepareStatement(aSB.toString()))
		{
			logWithPrefix(inLogger, aSB);
			aStmt.executeUpdate();
		}
		
		// A null or empty default skips this statement, so the existing default stays;
		// appendDefaultClause writes the text that follows "SET ".
		if (inNewDefaultValue != null && ! inNewDefaultValue.isEmpty()) {
			aSB=new StringBuilder();
			
			aSB.append("ALTER TABLE ");
			aSB.append(inTableName);
			aSB.append(" ALTER COLUMN ");
			aSB.append(inColdef.mName );
			aSB.append(" SET ");
			appendDefaultClause(inColdef, inNewDefaultValue, inNewDefaultType, aSB);
			
			try (PreparedStatement aStmt=inConn.prepareStatement(aSB.toString()))
			{
				logWithPrefix(inLogger, aSB);
				aStmt.executeUpdate();
			}
		}
		
		inConn.commit();
	}
	
	/**
	 * Indexes referencing any of the columns are dropped first. All columns then go into one
	 * statement, e.g. A and B give "ALTER TABLE T DROP COLUMN A DROP COLUMN B". An empty
	 * collection yields a statement with no DROP clause.
	 */
	public void dropColumns(String inTableName, Collection<String> inColumnNames,	Connection inConn, EMailNotifyLogger inLogger) throws SQLException {

		dropIndexesWithColumns(inTableName, inColumnNames, inConn, inLogger);
		
		StringBuilder aSB=new StringBuilder();
		aSB.append("ALTER TABLE ");
		aSB.append(inTableName);
		
		for (String aName:inColumnNames) {
			aSB.append(" DROP COLUMN ");
			aSB.append(aName);
		}

		logWithPrefix(inLogger, aSB);

		try (Statement aStmt=inConn.createStatement()) {
			aStmt.execute(aSB.toString());
			
			inConn.commit();
		}
	}

	/**
	 * The table name is embedded inside the quoted command string passed to SYSPROC.ADMIN_CMD, and
	 * the call is committed afterwards.
	 */
	public void reorganizeTableAfterStructureChange(String inTableName,	Connection inConn, EMailNotifyLogger inLogger) throws SQLException
	{
		StringBuilder aSB=new StringBuilder();
		aSB.append("Call Sysproc.admin_cmd ('reorg Table ");
		aSB.append(inTableName);
		aSB.append("')");			

		logWithPrefix(inLogger, aSB);

		try (PreparedStatement aStmt=inConn.prepareStatement(aSB.toString()))
		{
			aStmt.execute();
			inConn.commit();
		}
	}
	
	/**
	 * Builds "CREATE [UNIQUE] INDEX name ON table (c1,c2,...)" with columns in definition order,
	 * then executes and commits.
	 */
	public void createIndexInternal(String inTableName, ZIndexDefinition inIndexDef, Connection inConn, EMailNotifyLogger inLogger) throws SQLException {
		StringBuilder aSB=new StringBuilder("CREATE ");
		
		if (inIndexDef.mUnique) {
			aSB.append("UNIQUE ");
		}
		
		aSB.append("INDEX ");
		aSB.append(inIndexDef.mName);
		aSB.append(" ON ");
		aSB.append(inTableName);
		
		aSB.append(" (");
		for (int i=0;i<inIndexDef.mIndexColumns.length;i++) {
			if (i>0) {
				aSB.append(',');
			}
			
			aSB.append(inIndexDef.mIndexColumns[i].mName);
		}

		aSB.append(')');
		
		logWithPrefix(inLogger, aSB);
		
		try ( Statement aStmt=inConn.createStatement() ) 
		{
			aStmt.executeUpdate(aSB.toString());
			inConn.commit();
		}	
	}
	
	/**
	 * Yields 1 when the bit whose value is inBitName is set. For example, field 13 with bit value
	 * 4 gives FLOOR(13/4) = 3, and MOD(3,2) = 1.
	 */
	public String getBitTestString(String inField, String inBitName) {
		return "MOD(FLOOR("+inField+"/"+inBitName+"), 2)";
	}

	public String getConcatString(String inField1, String inField2) {
		return inField1+"||"+inField2;
	}

	/**
	 * Counts distinct combinations by joining fields with '-' and wrapping non-string fields in
	 * CHAR(). For example, A (string) and B (number) give count(distinct A||'-'||CHAR(B)).
	 * inIsStringField must be at least as long as inFieldNames.
	 */
	public String getCountDistinctString(String[] inFieldNames, boolean[] inIsStringField) {
		StringBuilder aSB=new StringBuilder("count(distinct ");
		for (int i=0;i<inFieldNames.length;i++) {
			if (i > 0) {
				aSB.append("||'-'||");
			}
			
			if (inIsStringField[i]) {
				aSB.append(inFieldNames[i]);
			} else {
				aSB.append("CHAR(");
				aSB.append(inFieldNames[i]);
				aSB.append(')');
			}
		}
		aSB.append(')');
		return aSB.toString();
	}
	
	public String getChangeVarcharSizeString(String inTablename, String inColumn, int inNewSize, boolean inIfExists) throws SQLException
	{
	    // inNewSize is in characters and goes through getDatatype, so 100 becomes VARCHAR(300).
	    return "alter table " + inTablename + " alter column " + inColumn + " set data type " + getDatatype(JDBCPluginDataType.STRING, inNewSize, 0);
	}

	@Override
	public String optimizeSQLForLimitedResultRows(String inSQL, int inNumRows) {
		// a lot of problems with blanks, new lines, ...
		inSQL=DBUtil.trimSQLStatement(inSQL);
		
		// The statement is trimmed first so leading whitespace does not hide "select". Only
		// statements starting with select, in any case, get the FETCH FIRST clause; others come
		// back trimmed but otherwise unchanged.
		if (inSQL.toLowerCase().startsWith("select")) {
			// works only for select statements
			inSQL+=" fetch first "+inNumRows+" rows only";
		}
		
		return inSQL;
	}
	
	@Override
	public boolean isFullTransactionsSupported() {
		// Always reports that full transactions are not supported.
		return false;
	}
	
	// override to include VARCHAR conversions
	protected String getDatatype(JDBCPluginDataType inDatatype, int inSize, int inScale) throws SQLException {
		// STRING sizes are characters and become three times as many VARCHAR bytes. CHAR maps to
		// VARCHAR(3), one character. BOOLEAN, POSITIVE_BYTE and SHORT all map to SMALLINT, and any
		// other type throws.
		if (inDatatype == JDBCPluginDataType.STRING) {
			return "VARCHAR("+(inSize*UTF_8_MAX_BYTES_PER_CHARACTER)+")";
		} else if (inDatatype == JDBCPluginDataType.BOOLEAN) {
			return "SMALLINT";
		} else if (inDatatype == JDBCPluginDataType.POSITIVE_BYTE) {
			return "SMALLINT";
		} else if (inDatatype == JDBCPluginDataType.SHORT) {
			return "SMALLINT";
		} else if (inDatatype == JDBCPluginDataType.INT) {
			return "INTEGER";
		} else if (inDatatype == JDBCPluginDataType.LONG) {
			return "BIGINT";
		} else if (inDatatype == JDBCPluginDataType.FLOAT) {
			return "REAL";
		} else if (inDatatype == JDBCPluginDataType.DOUBLE) {
			return "DOUBLE";
		} else if (inDatatype == JDBCPluginDataType.CHAR) {
			return "VARCHAR("+UTF_8_MAX_BYTES_PER_CHARACTER+")";
		} else if (inDatatype == JDBCPluginDataType.DECIMAL) {
			return "DECIMAL("+inSize+","+inScale+")";
		} else {
			throw new SQLException("Unknown JDBCPluginDataType");
		}
	}
	
	public String castColumn(String inColumnName, JDBCPluginDataType inTargetDatatype) throws SQLException {
		// LONG is the only target type handled; any other throws SQLException.
		if (inTargetDatatype == JDBCPluginDataType.LONG) {
			return "CAST(" + inColumnName + " AS BIGINT)";
		} else {
			throw new SQLException("Unsupported JDBCPluginDataType");
		}
	}

	/**
	 * Estimates the row bytes createTable uses for its budgets. A string takes characters * 3 + 5
	 * (100 characters gives 305), a decimal takes precision + 3, and other types take a fixed
	 * count per type.
	 */
	private int getRowBytesForDatatype(JDBCPluginDataType inDatatype, int inSize) throws SQLException {
		if (inDatatype== JDBCPluginDataType.STRING) {
			return inSize*UTF_8_MAX_BYTES_PER_CHARACTER + DB2_VARCHAR_BYTE_OVERHEAD;
		} else if (inDatatype == JDBCPluginDataType.BOOLEAN) {
			return 3;
		} else if (inDatatype == JDBCPluginDataType.POSITIVE_BYTE) {
			return 3;
		} else if (inDatatype == JDBCPluginDataType.SHORT) {
			return 3;
		} else if (inDatatype == JDBCPluginDataType.INT) {
			return 5;
		} else if (inDatatype == JDBCPluginDataType.LONG) {
			return 9;
		} else if (inDatatype == JDBCPluginDataType.FLOAT) {
			return 5;
		} else if (inDatatype == JDBCPluginDataType.DOUBLE) {
			return 9;
		} else if (inDatatype == JDBCPluginDataType.CHAR) {
			return 8;
		} else if (inDatatype == JDBCPluginDataType.DECIMAL) {
			return inSize + DB2_DECIMAL_BYTE_OVERHEAD;
		} else {
			throw new SQLException("Unknown JDBCPluginDataType");
		}
	}
	
	public int getTypeForSetNull(JDBCPluginDataType inDatatype) throws SQLException {
		// Booleans are stored as SMALLINT, so null binding must use that type; all other types
		// defer to the parent.
		if (inDatatype == JDBCPluginDataType.BOOLEAN) {
			return Types.SMALLINT;
		} else {
			return super.getTypeForSetNull(inDatatype);
		}
	}
	
	public long getDBSize(Connection inConn) throws SQLException, UnsupportedOperationException {
		/* Implementation notes for DB2 8.1. This is actually a stored procedure in this DB engine
		 *  CREATE PROCEDURE SYSPROC.GET_DBSIZE_INFO  
			( OUT snapshottimestamp TIMESTAMP,
			OUT dbsize BIGINT, 
			OUT dbcapacity BIGINT,
			IN reserved_input_parameter INT DEFAULT 0)
			
			SNAPSHOTTIMESTAMP	is	The time that the statistics were acquired from the database.
			DBSIZE	giving	the total size of the database files (in bytes).
			DBCAPACITY	giving	the total capacity of the database (in bytes).
		*/
		if (inConn.getMetaData().getDatabaseMajorVersion()<8 || (inConn.getMetaData().getDatabaseMajorVersion()==8 && inConn.getMetaData().getDatabaseMinorVersion()<1)) {
			// Below DB2 8.1 the size procedure is not available: major 8 with minor 0 throws here,
			// while major 9 with any minor passes.
			throw new UnsupportedOperationException();
		}
		
		try (CallableStatement aCStmt=inConn.prepareCall("CALL SYSPROC.GET_DBSIZE_INFO(?,?,?,?)")) {
			aCStmt.registerOutParameter(1, Types.TIMESTAMP);
			aCStmt.registerOutParameter(2, Types.BIGINT);
			aCStmt.registerOutParameter(3, Types.BIGINT); // database capacity. May be larger than size
			// The fourth parameter is the reserved input and is always 0.
			aCStmt.setInt(4, 0);
			
			aCStmt.executeUpdate();
			// Returns the second output, the total size of the database files in bytes; the
			// capacity output is registered but not read, and nothing is committed.
			return aCStmt.getLong(2);
		}
	}
	
	protected abstract String getUserName();
}
