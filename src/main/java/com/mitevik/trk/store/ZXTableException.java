package com.mitevik.trk.store;

/**
 * Class for declaring a specific table exception.
 */
public class ZXTableException extends Exception {
 
	/**
	 * The constructor.
	 * 
	 * @param msg
	 *            The error message.
	 */
	public ZXTableException(String msg) {
		super(msg);
	}

	/**
	 * The constructor.
	 * 
	 * @param msg
	 *            The error message.
	 * @param e
	 *            The cause.
	 */
	public ZXTableException(String msg, Exception e) {
		// The cause must be an Exception, not any Throwable.
		super(msg, e);
	}
}
