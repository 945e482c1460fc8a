/*
 * Holds fixed defaults for the hub: backup naming, retention and timing, the RMI port, log level,
 * config file names, SMTP port and feature flags.
 */
package com.mitevik.hub;

import java.rmi.registry.Registry;
import java.util.logging.Level;

/**
 * All magic constants go here
 * 
 *
 */
public final class Defaults {

	// name of the backup directory
	public static final String	BACKUP_FOLDER						= "backup";

	public static final int		OLD_BACKUPS_TO_KEEP					= 7;

	/**
	 * Standard RMI registry port, kept as a string like the other settings.
	 */
	public static final String RMI_PORT = String.valueOf(Registry.REGISTRY_PORT);
	
	public static final Level LOG_LEVEL = Level.FINE;
	
	public static final String INI_FILE_NAME = "hub.ini";
	
	public static final String BACKUP_TIME = "00:00"; 
	
	public static final String SSL_INI_FILE_NAME = "../commands/ssl.ini";
	
	public static final String SMTP_PORT = "25";
	
	public static final boolean NOTIFY_ENABLED = false;
	
	public static final boolean NOTIFY_STARTUP_MESSAGE = false;
	
	public static final boolean ENABLE_SCOPE_MIGRATION = false;

	public static final boolean MAY_ADMINISTER_DATABASE = false;	
	
	/**
	 * 15*60*1000 = 900000 ms, i.e. fifteen minutes.
	 */
	public static final long BACKUP_MAX_WAIT_TIME = 15*60*1000L;
	
	public static final int BACKUP_MAX_REPEATS_UNTIL_ABORT = 3;
	
	/**
	 * 45*60*1000 = 2700000 ms, i.e. forty-five minutes between repeats.
	 */
	public static final long BACKUP_WAIT_UNTIL_NEXT_REPEAT = 45*60*1000L;

	/**
	 * Constructor
	 */
	private Defaults() {
	}

}
