/*
 * Checked exception declared by the native registry methods of RegistryUtil, holding only a
 * message.
 */
package com.mitevik.lib.win;

public class RegistryException extends Exception {
	public RegistryException(String message) {
		super(message);
	}
}
