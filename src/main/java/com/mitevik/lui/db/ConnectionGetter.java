package com.mitevik.lui.db;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>
 * A wrapper class around java.sql.Connection. If the given connection is
 * <code>DummyConnection.GET_INTERNAL_CONNECTION</code>, a connection is taken
 * from LUIMain.getMainDBConnection(); such an own connection is committed by
 * <code>commit()</code> and released back to LUIMain by <code>close()</code>.
 * Otherwise the given connection is used as is and is neither committed nor
 * released, unless <code>commit(true)</code> is called.
 * </p>
 * <p>
 * <b>Example:</b>
 * 
 * <pre>
 * <b>try (ConnectionGetter getter = new ConnectionGetter(conn))</b> {
 * 	...
 * 	stmt = getter.mConn.createStatement();
 * 	...
 * 	stmt.close();
 * 	stmt = null;
 * 	<b>getter.commit()</b>;
 * }
 * </pre>
 * 
 * </p>
 */
public class ConnectionGetter implements AutoCloseable{

	public final Connection mConn;

	/**
	 * True only when mConn came from LUIMain. It decides whether commit() commits and whether
	 * close() releases.
	 */
	private boolean mHasOwnConnection = false;

	public ConnectionGetter(@NotNull Connection connection) throws SQLException {
		super();
		// Identity comparison: only the sentinel object itself selects the pooled main connection.
		// Any other connection, even an equal one, is used as given.
		if (connection == DummyConnection.GET_INTERNAL_CONNECTION) {
			mConn = LUIMain.getMainDBConnection();
			mHasOwnConnection = true;
		} else {
			mConn = connection;
		}

	}

	/**
	 * Use this method when finishing a method using the internal connection.
	 * The connection will be committed if it is the internal one.
	 */
	public void commit() throws SQLException {
		if (mHasOwnConnection) {
			mConn.commit();
		}
	}

	/**
	 * Use this method when finishing a method using the internal connection.
	 * The connection will be committed.
	 * 
	 * @param commitAnyway
	 *            Use this to commit the connection even if its owned by an
	 *            external caller.
	 */
	public void commit(boolean commitAnyway) throws SQLException {
		// commitAnyway also commits a caller's connection, which ends that caller's transaction
		// too.
		if (mHasOwnConnection || commitAnyway) {
			mConn.commit();
		}
	}

	/**
	 * Use this method when finishing a method using the internal connection.
	 * The internal connection will be released.
	 * 
	 */
	@Override
	public void close() {
		// A caller-supplied connection is left open, so its owner stays responsible for closing
		// it.
		if (mHasOwnConnection) {
			if (mConn != null) {
				// return the connection back to the pool
				LUIMain.releaseMainDBConnection(mConn);
			}
		}
	}

	/**
	 * @return the mHasOwnConnection
	 */
	public boolean ismHasOwnConnection() {
		return mHasOwnConnection;
	}

}
