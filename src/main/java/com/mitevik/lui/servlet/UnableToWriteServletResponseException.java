package com.mitevik.lui.servlet;

/**
 * Thrown when a servlet is unable to write its response
 *
 */
public class UnableToWriteServletResponseException extends Exception {

	/**
	 * Constructor
	 *
	 * @param theMessage exception message
	 * @param theCause cause
	 */
	public UnableToWriteServletResponseException(String theMessage, Throwable theCause) {
		// Keeps the underlying failure, such as an IOException, in the stack trace.
		super(theMessage, theCause);
	}

	/**
	 * Constructor
	 *
	 * @param theMessage exception message
	 */
	public UnableToWriteServletResponseException(String theMessage) {
		// For failures that have no underlying exception.
		super(theMessage);
	}


}
