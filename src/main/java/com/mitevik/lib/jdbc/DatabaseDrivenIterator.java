package com.mitevik.lib.jdbc;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Provides an iterator whose data is prepared by initIterator using a connection
 * taken from the main database connection pool.
 *
 * Implementers write
 * - A class extending this iterator
 * - The method of filling the elements of the iterator - initIterator()
 *
 * The connection is obtained in prepareWork and released again in stopWork.
 */

abstract public class DatabaseDrivenIterator<P> extends ResultSetDrivenIteratorBase<P> {

	protected Connection mConn;

	/*
	 * Populate the objects to iterate
	 */
	abstract protected void initIterator() throws SQLException, RemoteException, InternalServerException;

	/**
	 * The connection is taken before initIterator runs, so initIterator can use mConn.
	 */
	protected void prepareWork() throws InternalServerException {
		try {
			mConn = LUIMain.getMainDBConnection();
			initIterator();
		}
		catch (SQLException | RemoteException | RuntimeException | Error e) {
			// mConn may still be null here if getting the connection failed. Release errors are
			// ignored so the original cause reaches the InternalServerException.
			try {
				LUIMain.releaseMainDBConnection(mConn);
			}
			catch (Exception ignored) {
			}
			// Cleared so stopWork does not release the same connection again.
			mConn = null;
			throw new InternalServerException("Could not create Iterator", e);
		}
	}

	@Override
	synchronized public void stopWork() throws SQLException {
		super.stopWork();
		if (mConn != null) {
			try {
				LUIMain.releaseMainDBConnection(mConn);
			}
			catch (Exception ignored) { }
			mConn = null;
		}
	}
}
