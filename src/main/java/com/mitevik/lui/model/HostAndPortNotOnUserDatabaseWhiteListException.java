/*
 * Checked exception for a host and port absent from the user database whitelist; it keeps the
 * rejected value.
 */
package com.mitevik.lui.model;

public class HostAndPortNotOnUserDatabaseWhiteListException extends Exception {

	public final String mHostAndPort;
	
	public HostAndPortNotOnUserDatabaseWhiteListException(String hostAndPort) {
		super("Host not on whitelist: " + hostAndPort);
		mHostAndPort = hostAndPort;
	}
}
