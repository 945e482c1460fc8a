/*
 * Checked exception declared by the native service methods of ServiceUtil, holding only a message.
 */
package com.mitevik.lib.win;

public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}
}
