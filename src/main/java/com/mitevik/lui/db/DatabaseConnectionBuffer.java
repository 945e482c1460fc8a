/*
 * Pools wrapped system-database connections so they can be reused. getSystemConnection moves a
 * connection from the idle list to the in-use list, or opens a new one when none is idle.
 * releaseSystemConnection takes it back off the in-use list and either parks it as idle or
 * discards it. Idle connections that belong to another plugin or fail their checks are discarded
 * and replaced. Each newly opened connection also queues a background task that records a
 * connection timestamp and count. The get, release and cleanup methods are synchronized, but the
 * size getters are not.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.ThreadState;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.SystemInfoTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;

public class DatabaseConnectionBuffer {
	/**
	 * Cap on idle plus in-use connections. It is checked only at release, so more than this many
	 * can be handed out at once.
	 */
	private int mMaxBufferedConnections;
	private LinkedList<ExConnection> mUnusedConnections;
	private LinkedList<ExConnection> mUsedConnections;

	public DatabaseConnectionBuffer(int maxBufferedConnections) {
		mUnusedConnections = new LinkedList<>();
		mUsedConnections = new LinkedList<>();
		mMaxBufferedConnections = maxBufferedConnections;
	}

	public void setMaxBufferSize(int maxBufferedConnections) {
		mMaxBufferedConnections = maxBufferedConnections;
	}
	
	public int getActualBufferSize() {
		return mUnusedConnections.size() + mUsedConnections.size();
	}

	public int getUnusedConnectionsSize() {
		return mUnusedConnections.size();
	}
	
	public int getUsedConnectionsSize() {
		return mUsedConnections.size();
	}
	
	public synchronized ExConnection getSystemConnection(final EMailNotifyLogger logger, SystemDatabasePlugin currentPlugin) throws SQLException {
		return getSystemConnection(logger, false, currentPlugin);
	}
	
	/**
	 * skipConnectionBookkeeping is true only for the bookkeeping task's own connection, so that
	 * connection does not queue yet another bookkeeping task.
	 */
	private synchronized ExConnection getSystemConnection(final EMailNotifyLogger logger, boolean skipConnectionBookkeeping, final SystemDatabasePlugin currentPlugin) throws SQLException	{
		ExConnection toReturn = null;
		// Every idle connection that is tried leaves the list, so the loop ends once the list is
		// empty at the latest. The open branch then either yields a connection or throws.
		while(toReturn == null) {
			if (!mUnusedConnections.isEmpty()) {
				toReturn = mUnusedConnections.removeFirst();
				try {
					// Plugins are compared by identity. A connection opened by a different plugin
					// is cleaned up by that plugin, not by the current one.
					if(currentPlugin == toReturn.getDatabasePlugin()) {
						currentPlugin.checkIfConnectionIsUsable(toReturn);
						// Clears any leftover transaction state. If it fails, the connection is
						// treated as dead.
						toReturn.rollback();
					} else {
						//stale connection - release it and try again...
						toReturn.getDatabasePlugin().cleanupDeadSystemConnection(toReturn, logger);
						toReturn = null;
					}
				} catch(SQLException e) {
					logger.log("Found dead database connection in buffer during rollback, opening new connection. Problem on old connection was: "
									+ Util.getStackTrace(e)
									);
					currentPlugin.cleanupDeadSystemConnection(toReturn, logger);
					toReturn = null;
				} catch (SystemDatabasePlugin.ConnectionNotUsableException e) {
					logger.log("Found dead database connection in buffer, opening new connection. Problem on old connection was: " + Util.getStackTrace(e.getCause()));
					currentPlugin.cleanupDeadSystemConnection(toReturn, logger);
					toReturn = null;
				}
			} else {
				final ExConnection connection = new ExConnection(currentPlugin.openSystemConnection(logger), logger, currentPlugin);
				// Hands releaseSystemConnection to the connection as its close delegate, so the
				// delegate returns it to this buffer.
				connection.setCloseDelegate(() -> {
					releaseSystemConnection(connection, logger);
				});
				toReturn = connection;
				try {
					currentPlugin.verifyDBVersionForSystemConnection(toReturn, logger);
					toReturn.setAutoCommit(false);
				} catch (SQLException | RuntimeException | Error e) {
					currentPlugin.cleanupDeadSystemConnection(connection, logger);
					throw e;
				}
				if (!skipConnectionBookkeeping) {
					performConnectionBookkeeping(logger);
				}
			}
		}
		mUsedConnections.add(toReturn);
		// The caller's stack trace is recorded for diagnosis and removed again on release.
		ThreadState.CONNECTION_STACK_TRACES.put(toReturn, new ThreadState.ThreadInfo(Thread.currentThread().getName(), ThreadState.Type.SYSDB_CONNECTION_GET, Util.getStackTrace()));
		return toReturn;
	}
	
	private void performConnectionBookkeeping(final EMailNotifyLogger logger) {
		TaskPerformerThread.addTaskForImmediateExecution(() -> {
			// Runs on another thread. Because getSystemConnection is synchronized, the task waits
			// until no other caller holds this buffer.
			try (Gatekeeper k = LUIMain.GATEKEEPER.enter(); Connection tmpConn = getSystemConnection(logger, true, LUIMain.getMainDBPlugin());) {
				SystemInfoTable sit = SystemInfoTable.get();
				if (sit.existsTable(tmpConn)) {	//table may not exist yet
					try (PreparedStatement st = tmpConn.prepareStatement("update " + sit.getTableDefinition().mName
							+ " set " + SystemInfoTable.Col.LAST_CONNECTION_TIMESTAMP + "=?," + SystemInfoTable.Col.CONNECTIONS_COUNT
							+ "=" + SystemInfoTable.Col.CONNECTIONS_COUNT + "+1 where " + SystemInfoTable.Col.INSTANCE_ID + "=?");) {
						// The same timestamp is written both to the store and to the table.
						long now = System.currentTimeMillis();
						LUIMain.getStore().put("LUIMain.LastConnectionTimestamp", now);
						st.setLong(1, now);
						st.setString(2, LUIMain.getInstanceID());
						int rc = st.executeUpdate();
						// This Error is caught below and reported, and the commit is skipped.
						if (rc != 1) {
							throw new Error("Expected to find a matching record with instance id " + LUIMain.getInstanceID());
						}
						tmpConn.commit();
					}
				}
			} catch (SQLException | ZXObjectStoreException | RuntimeException | Error e) {
				LUIMain.sLogger.logAndNotify("Unable to record last connection timestamp in database or on disk:\r\n" + Util.getStackTrace(e));
			}
			return -1l;
		});
	}

	public final synchronized void releaseSystemConnection(ExConnection tBackendConnection, final EMailNotifyLogger logger) {
		// A null argument is silently ignored. A non-null connection that is not in use, for
		// example one released twice, raises an Error.
		if(!mUsedConnections.contains(tBackendConnection)) {
			if(tBackendConnection != null) {
				throw new Error("Given connection already released");
			}
		} else {
			ThreadState.CONNECTION_STACK_TRACES.remove(tBackendConnection);
			final SystemDatabasePlugin currentPlugin = tBackendConnection.getDatabasePlugin();
			// It is removed before the checks, so whether it is pooled or discarded, it never
			// stays marked as in use.
			mUsedConnections.remove(tBackendConnection);
			try {
				currentPlugin.cleanupConnectionAfterStreamingAccess(tBackendConnection);
				if(!tBackendConnection.isClosed()) {
					tBackendConnection.rollback();	//rollback so that no operation stays in a transactional state
					// Marked not reusable by cleanupAfterMainPluginChange. The null cause means
					// the handler below discards it without logging.
					if(!tBackendConnection.isReUsable()) {
						throw new SystemDatabasePlugin.ConnectionNotUsableException(null);
					}
					currentPlugin.checkIfConnectionIsUsable(tBackendConnection);
				}
				// Runs only when assertions are enabled, so the call is skipped otherwise.
				assert tBackendConnection.developmentUtil_cleanupForRelease();
				// The count already excludes this connection. With a cap of 5, 2 idle and 2 still
				// in use, 4 < 5, so it is kept.
				if(getActualBufferSize() < mMaxBufferedConnections) {
					mUnusedConnections.add(tBackendConnection);
				} else {
					currentPlugin.cleanupDeadSystemConnection(tBackendConnection, logger);
				}
			} catch(SQLException e) {
				logger.log("Encountered problem on existing connection during release-rollback - connection discarded. Problem was: " + Util.getStackTrace(e));
				currentPlugin.cleanupDeadSystemConnection(tBackendConnection, logger);
			} catch (SystemDatabasePlugin.ConnectionNotUsableException e) {
				if(e.getCause() != null) {
					logger.log("Encountered problem on existing connection during release - connection discarded. Problem was: " + Util.getStackTrace(e.getCause()));
				}
				currentPlugin.cleanupDeadSystemConnection(tBackendConnection, logger);
			}
		}
	}

	/**
	 * In-use connections are only flagged so that their later release discards them. Idle ones are
	 * closed now and dropped.
	 */
	public final synchronized void cleanupAfterMainPluginChange() throws SQLException {
		for(ExConnection ec : mUsedConnections) {
			ec.setReUsable(false);
		}
		for(ExConnection ec : mUnusedConnections) {
			ec.closeWrappedConnection();
		}
		mUnusedConnections.clear();
	}
}
