package com.mitevik.lui.form;

/**
 * General Form exception.
 *
 */
public class ZXFormException extends Exception {
	/**
	 * Creates a new ZXFormException
	 */
	public ZXFormException() {
		super();
	}

	/**
	 * Creates a new ZXFormException with message
	 *
	 * @param message message associated with exception
	 */
	public ZXFormException(String message) {
		super(message);
	}

	/**
	 * Get the message key of the resource bundle. A message
	 * key is equal to the message itself.
	 * @return resource bundle key
	 */
	public String getMessageKey() {
		// The message itself is the bundle key, so the key is null when no message was given.
		return super.getMessage();
	}
}
