package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A class for wrapping two connections, one for regular queries & DML,
 * and the other for streaming queries that must not be otherwise used per "contract" with JDBC spec.
 */
public class StreamingConnectionWrapper implements AutoCloseable
{
	/**
	 * Both fields are filled lazily and may refer to the same Connection when the plugin says no
	 * extra connection is needed for streaming. close() relies on that identity so a shared
	 * connection is not closed twice.
	 */
	private Connection mStreamingConnection;
	private Connection mNonStreamingConnection;

	public PreparedStatement prepareStreamingStatement(String sql) throws SQLException
	{
		return asStreaming().prepareStatement(sql);
	}

	public void rollbackStreamingConnection() throws SQLException
	{
		asStreaming().rollback();
	}

	public Connection asStreaming() throws SQLException
	{
		// Only the first call chooses a connection. Later calls return the same one for the life
		// of the wrapper.
		if(mStreamingConnection == null)
		{
			SystemDatabasePlugin mainDBPlugin = LUIMain.getMainDBPlugin();
			// Sharing happens only if the non-streaming side is already open. Otherwise a new
			// connection is taken even when sharing is allowed, and asNonStreaming() may reuse it
			// later.
			if(!mainDBPlugin.isExtraConnectionRequiredForStreamingAccess() &&
				mNonStreamingConnection != null)
			{
				mStreamingConnection = mNonStreamingConnection;	//use non-streaming connection for streaming access
											// when the database plugin says that's okay
			}
			else
			{
				mStreamingConnection = LUIMain.getMainDBConnection();
				//notify the plugin that we will be doing perhaps odd things with this connection
				mainDBPlugin.prepareConnectionForStreamingAccess(mStreamingConnection);
			}
		}
		return mStreamingConnection;
	}

	public PreparedStatement prepareNonStreamingStatement(String sql) throws SQLException
	{
		return asNonStreaming().prepareStatement(sql);
	}

	public void commitNonStreamingConnection() throws SQLException
	{
		asNonStreaming().commit();
	}

	/**
	 * Creates the given system table for this connection
	 * 
	 * @param ctwi
	 *            the system table to create in the database
	 * @throws SQLException
	 *             if a SQL error occurs
	 * @throws InternalServerException
	 *             if a server error occurs
	 */
	public void createTable(ZTableWithIndexes ctwi) throws SQLException, InternalServerException
	{
		LUIMain.getMainDBPlugin().createTable(ctwi, asNonStreaming(), LUIMain.sLogger, true);
	}

	/**
	 * Drops the given system table for this connection
	 * 
	 * @param tableName
	 *            the name of the table to drop
	 * @throws SQLException
	 *             if a SQL error occurs
	 */
	public void dropTable(String tableName) throws SQLException
	{
		LUIMain.getMainDBPlugin().dropTable(tableName, asNonStreaming());
	}

	public boolean isBatchInsertSupported() throws SQLException
	{
		return LUIMain.getMainDBPlugin().isBatchInsertSupported(asNonStreaming());
	}

	public Connection asNonStreaming() throws SQLException
	{
		if(mNonStreamingConnection == null)
		{

			// Mirrors asStreaming(). A new connection taken here is not passed to
			// prepareConnectionForStreamingAccess.
			if(!LUIMain.getMainDBPlugin().isExtraConnectionRequiredForStreamingAccess() &&
				mStreamingConnection != null)
			{
				mNonStreamingConnection = mStreamingConnection;	//use streaming connection for non-streaming access
											// when the database plugin says that's okay
			} else
			{
				mNonStreamingConnection = LUIMain.getMainDBConnection();
			}
		}
		return mNonStreamingConnection;
	}

	@Override
	public void close() throws SQLException
	{
		//close both connections
		Throwable e = null;
		// Each close is attempted even if the other fails. When both fail, only the later
		// exception is rethrown.
		if(mStreamingConnection != null)
		{
			try
			{
				mStreamingConnection.close();
			}
			catch(SQLException | RuntimeException | Error e2)
			{
				e = e2;
			}
		}
		// The identity check skips a connection that serves both roles, which was already closed
		// above.
		if(mNonStreamingConnection != null &&
			mNonStreamingConnection != mStreamingConnection)
		{
			try
			{
				mNonStreamingConnection.close();
			}
			catch(SQLException | RuntimeException | Error e2)
			{
				e = e2;
			}
		}
		if(e != null)
		{
			// e can only hold one of the three caught kinds, so the final cast to Error cannot
			// fail.
			if(e instanceof SQLException)
				throw (SQLException)e;
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw (Error)e;
		}
	}
}
