package com.mitevik.lui.db;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * This class emulates a hashtable in a database system table
 *
 * The inheriting class must implement the following methods for proper functionality:
 * ZTableWithIndexes getTableDefinition(String comment) // defines the table to be created
 * PreparedStatement getPutStatement(V val, boolean isUpdate, Connection conn) // return prepared put statement
 * PreparedStatement getGetStatement(K key, Connection conn) // return prepared get statement
 * PreparedStatement getDeleteStatement(K key, Connection conn) // return prepared delete statement
 * PreparedStatement getKeysStatement(Connection conn) // return prepared keyset statement
 * PreparedStatement getValuesStatement(Connection conn) // return prepared values statement
 * K createKey(ResultSet rset) // return object
 * V createObject(ResultSet rset) // return object
 * boolean isTableCompatible(ResultSet columnInfo) // return true if table exists correctly defined in db metadata
 */
public abstract class DBHashtable<K,V> {

	/* name of table to use in the database */
	private String mTableName;

	/* id of this instance */
	protected int mInstanceRef;

	/* counter for instances */
	private static int sInstanceCounter = 0;

	/* Set mTableName and make sure table exists or can be created */
	protected DBHashtable(String tableName, boolean tableMustExist, Connection conn)
		throws SQLException, InternalServerException
	{
		// set instance members:
		mTableName = tableName;
		// Class-wide lock so that concurrent constructors do not check, drop or create tables at
		// the same time, and so that instance numbers stay unique.
		synchronized (DBHashtable.class) {
			// initialize database tables if necessary:
			boolean tableExists = DBUtil.checkTableExists(mTableName, conn);
			String tableType = "DBHash";
			if (tableMustExist) {
				if (!tableExists)
					throw new SQLException("DBHashtable expected existing table, but not found");
				else if (!isTableCompatible(conn))
					throw new SQLException("DBHashtable found incompatible existing table");
			} else {
				// An existing table with the wrong columns is dropped and rebuilt, so any rows it
				// held are lost.
				if (!tableExists
						|| !isTableCompatible(conn)) {
					// create new table:
					if (tableExists) {
						// table existed but was not compatible; drop and create new table
						Statement st = null;
						try {
							st = conn.createStatement();
							st.executeUpdate("drop table " + mTableName);
							LUIMain.sLogger.log("Old " + tableType + " " + mTableName + " dropped.");
						}
						finally {
							try { st.close(); } catch (Exception ex) { }
						}
					}
					ZTableWithIndexes tableDef = getTableDefinition("DB-backed hashtable");
					LUIMain.getMainDBPlugin().createTable(tableDef, conn,
							LUIMain.sLogger, true);
					conn.commit();
				} else {
					// Table exists - drop all items:
					Statement st = null;
					// A compatible table is reused but emptied, so a new instance never sees
					// entries left from before.
					try {
						st = conn.createStatement();
						st.executeUpdate("delete from " + tableName);
						LUIMain.sLogger.log("Old values from " + tableType + " " + mTableName + " deleted.");
						conn.commit();
					} finally {
						try { st.close(); } catch (Exception ex) { }
					}
				}
			}

			// Instance numbers start at 0 and increase once per construction, always under the
			// class lock.
			mInstanceRef = sInstanceCounter++;
		}
	}

	/**
	 * Runs on garbage collection with its own pooled connection, since no caller connection is
	 * available then.
	 */
	@Override
	protected void finalize()
		throws Throwable
	{
		// remove table data; the table itself is kept
		ExConnection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = LUIMain.getMainDBConnection();
			// A null key makes the delete statement cover all keys, so this clears every row while
			// keeping the table.
			stmt = getDeleteStatement(null, conn);
			stmt.executeUpdate();
			conn.commit();
		} finally {
			try { stmt.close(); } catch (Exception ex) { }
			try { LUIMain.releaseMainDBConnection(conn); } catch (Exception ex) { }
		}

		super.finalize();
	}

	/**
	 * Return the table definition, as a ZTableWithIndexes; for internal use only.
	 * Called by the constructor when the table has to be created.
	 * @param comment the comment to use for table creation
	 * @return the table definition
	 */
	protected abstract ZTableWithIndexes getTableDefinition(String comment);

	/**
	 * @param val an object value belonging to the hash table
	 * @param isUpdate whether this is an insert or update; true=update
	 * @return a prepared statement for insert/update using the given connection
	 */
	protected abstract PreparedStatement getPutStatement(V val, boolean isUpdate, Connection conn);

	/**
	 * @param key a hash-table key
	 * @return a prepared statement for read access using the given connection
	 */
	protected abstract PreparedStatement getGetStatement(K key, Connection conn);

	/**
	 * @param key a hash-table key, or null for all keys
	 * @return a prepared statement for delete using the given connection
	 */
	protected abstract PreparedStatement getDeleteStatement(K key, Connection conn);

	/**
	 * @return a prepared statement for retrieving all keys using the given connection
	 */
	protected abstract PreparedStatement getKeysStatement(Connection conn);

	/**
	 * @return a prepared statement for retrieving all objects using the given connection
	 */
	protected abstract PreparedStatement getValuesStatement(Connection conn);

	/**
	 * @param rset a ResultSet, positioned correctly
	 * @return a key object constructed from the data of the current record
	 */
	protected abstract K createKey(ResultSet rset);

	/**
	 * @param rset a ResultSet, positioned correctly
	 * @return a value object constructed from the data of the current record
	 */
	protected abstract V createObject(ResultSet rset);

	/**
	 * @param columnInfo a ResultSet with a record for each column in the hashtable's table
	 * @return whether the table columns match this class
	 */
	protected abstract boolean isTableCompatible(ResultSet columnInfo);

	/*
	 * Put object in hashtable; a null value removes the key.
	 * @param key key identifying dataset. key may not be null
	 * @param val Object to be stored
	 * @param conn the DB connection
	 */
	public synchronized void put(K key, V val, Connection conn)
		throws SQLException
	{
		assert key != null
			: "Key may not be null";
		assert conn != null
			: "Connection may not be null";

		// A null value is not stored; it removes the key instead.
		if (val == null) {
			remove(key, conn);
			return;
		}

		PreparedStatement ps = null;
		try {
			assert Thread.holdsLock(this)
				: "Need to be synchronized here, otherwise the call below risks a duplicate key violation in the database";
			// containsKey picks insert or update. Holding this object's lock keeps other puts on
			// this instance from slipping between the check and the write. The lock is reentrant,
			// so the nested synchronized call does not block.
			ps = getPutStatement(val, containsKey(key, conn), conn);
			ps.executeUpdate();
			conn.commit();
		}
		finally {
			try { ps.close(); } catch (Exception ex) { }
		}
	}

	/*
	 * Retrieve an object stored in hashtable
	 * @param key key identifying the data set requested. key may not be null
	 * @param conn the DB connection
	 */
	public synchronized V get(K key, Connection conn)
		throws SQLException
	{
		assert key != null
			: "Key may not be null";
		assert conn != null
			: "Connection may not be null";

		PreparedStatement ps = null;
		try {
			ps = getGetStatement(key, conn);
			ResultSet rset = ps.executeQuery();
			// Only the first matching row is used, and no match yields null, the same as a missing
			// key. Closing the statement below also closes this result set.
			return rset.next() ? createObject(rset) : null;
		}
		finally {
			try { ps.close(); } catch (Exception ex) { }
		}
	}

	/*
	 * Remove one object stored in hashtable
	 * @param key key identifying the data set to be removed. key may not be null
	 * @param conn the DB connection
	 */
	public synchronized void remove(K key, Connection conn)
		throws SQLException
	{
		assert key != null
			: "Key may not be null";
		assert conn != null
			: "Connection may not be null";

		PreparedStatement ps = null;
		try	{
			ps = getDeleteStatement(key, conn);
			ps.executeUpdate();
			conn.commit();
		} finally {
			try { ps.close(); } catch (Exception ex) {  }
		}
	}

	/*
	 * Find out if key exists in hashtable
	 */
	public synchronized boolean containsKey(K key, Connection conn)
		throws SQLException
	{
		assert key != null
			: "Key may not be null";
		assert conn != null
			: "Connection may not be null";

		PreparedStatement ps = null;
		try {
			ps = getGetStatement(key, conn);
			return ps.executeQuery().next();
		}
		finally {
			try { ps.close(); } catch (Exception ex) { }
		}
	}

	/*
	 * return all keys in table
	 */
	public synchronized Iterator<K> getKeys() {
		PreparedStatement ps = null;
		ExConnection conn = null;
		try {
			conn = LUIMain.getMainDBConnection();
			// The iterator owns this connection. It is released when the rows run out, on a read
			// error, or when the iterator is garbage collected, so callers should iterate to the
			// end to return it promptly.
			LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(conn);
			ps = getKeysStatement(conn);
			return new TableIterator<K>(ps, conn) {
				@Override
				protected K createNextObject(ResultSet rset) {
					return createKey(rset);
				}
			};
		}
		catch (SQLException ex) {
			LUIMain.sLogger.log("Unable to get keys from DBHashtable: " + Util.getStackTrace(ex));
			try { ps.close(); } catch (Exception ex2) { }
			try { LUIMain.releaseMainDBConnection(conn); } catch (Exception ex2) { }
			return null;
		}
	}

	/*
	 * return all values in table
	 */
	public synchronized Iterator<V> getValues() {
		PreparedStatement ps = null;
		ExConnection conn = null;
		try	{
			conn = LUIMain.getMainDBConnection();
			LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(conn);
			ps = getValuesStatement(conn);
			return new TableIterator<V>(ps, conn) {
				@Override
				protected V createNextObject(ResultSet rset) {
					return createObject(rset);
				}
			};
		}
		catch (SQLException ex) {
			LUIMain.sLogger.log("Unable to get values from DBHashtable: " + Util.getStackTrace(ex));
			try { ps.close(); } catch (Exception ex2) { }
			try { LUIMain.releaseMainDBConnection(conn); } catch (Exception ex2) { }
			return null;
		}
	}

	/* iterator over a query result that closes its statement and releases its connection when done */
	private abstract static class TableIterator<E> implements Iterator<E> {
		private PreparedStatement mStatement;
		private Connection mConn;
		private ResultSet mRset;
		private E mNext;

		protected TableIterator(PreparedStatement statement, Connection conn)
			throws SQLException
		{
			mStatement = statement;
			mConn = conn;
			mRset = mStatement.executeQuery();
		}

		@Override
		protected void finalize()
			throws Throwable
		{
			// Covers an iterator abandoned before its end. The fields are null once hasNext has
			// already released them.
			if (mStatement != null) {
				try { mStatement.close(); } catch (Exception ex) { }
			}
			if (mConn != null) {
				try { LUIMain.releaseMainDBConnection(mConn); } catch (Exception ex) { }
			}
			super.finalize();
		}

		protected abstract E createNextObject(ResultSet rset);

		@Override
		public boolean hasNext() {
			// mNext buffers one prefetched element so that repeated hasNext calls do not skip
			// rows. A null mRset marks that the resources are already released.
			if ((mNext == null) && (mRset != null)) {
				// Exhaustion and SQL errors both release resources and hasNext returns false from
				// then on; an SQL error is also reported to the caller as an unchecked exception.
				try	{
					// note: exceptions must be dealt with here, because hasNext() does not define
					// throws SQLException
					if (mRset.next())
						mNext = createNextObject(mRset);
					else {
						// free resources if we get all that we want
						mStatement.close();
						LUIMain.releaseMainDBConnection(mConn);
						mStatement = null;
						mConn = null;
						mRset = null;
					}
				} catch (SQLException e) {
					// if an exception occurs, free resources:
					try { mStatement.close(); } catch (Exception ex) { }
					try { LUIMain.releaseMainDBConnection(mConn); } catch (Exception ex) { }
					mStatement = null;
					mConn = null;
					mRset = null;
					throw new IllegalStateException("Unable to read next row from DBHashtable", e);
				}
			}
			return (mNext != null);
		}

		@Override
		public E next() {
			if (!hasNext())
				throw new NoSuchElementException();
			E result = mNext;
			mNext = null;
			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/*
	 * Check that a table is as defined for this DBHashtable
	 */
	private boolean isTableCompatible(Connection conn)
		throws SQLException
	{
		// Column metadata is matched with the table name as a pattern in the connection's catalog.
		// The result set is closed before returning.
		try (ResultSet columnInfo = conn.getMetaData().getColumns(conn.getCatalog(), null, mTableName, "%")) {
			return isTableCompatible(columnInfo);
		}
	}
}
