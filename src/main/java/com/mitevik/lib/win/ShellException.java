/*
 * Checked exception declared by the native shell methods of ShellUtil, holding only a message.
 */
package com.mitevik.lib.win;

public class ShellException extends Exception {
	public ShellException(String message) {
		super(message);
	}
}
