package com.mitevik.lui.model;

/**
 * Thrown when an invalid (not conforming to host:port syntax) host/port value was used
 */
public class HostAndPortValueException extends Exception {

	/**
	 * The message is the rejected value itself.
	 */
	public HostAndPortValueException(String hostAndPort) {
		super(hostAndPort);
	}
}
