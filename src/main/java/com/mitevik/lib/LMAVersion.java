package com.mitevik.lib;

public class LMAVersion {
	
	/**
	 * Holds constants only; no instances are created.
	 */
	private LMAVersion() {
	}
	
	/**
	 * Gets the full name of the application, i.e. "LISTSERV Maestro".
	 */
	public static final String APPLICATION_NAME = "LISTSERV Maestro";

	/**
	 * Gets the short name of the application, i.e. "Maestro".
	 */
	public static final String APPLICATION_SHORT_NAME = "Maestro";
	
	/**
	 * Gets the version of the application.
	 */
	public static final String APPLICATION_VERSION = "11.0";
	
	/**
	 * Version and build joined by a hyphen: "11.0-19" is version "11.0", build 19.
	 */
	public static final String APPLICATION_VERSION_AND_BUILD = "11.0-19";
	
	/**
	 * Gets the release date of the application, in milliseconds since the epoch.
	 */
	public static final long RELEASE_DATE = 1710374400000l; // 3/14/2024
	
}
