package com.mitevik.trk;

import java.rmi.registry.Registry;
import java.util.logging.Level;

/**
 * Contains default values for TRK. The values here are used if no other value has been set (or
 * is set in a given context).
 */
public final class Defaults {
	
	/**
	 * Don't allow instantiation of this class, it serves only as a holder of default values.
	 */
	private Defaults() {}
	
	/**
	 * Default host name for the registry hub.
	 */
	public static final String REGISTRY_HUB_HOST = "localhost";
	
	/**
	 * Default RMI port of the registry hub.
	 */
	public static final String HUB_RMI_PORT = String.valueOf(Registry.REGISTRY_PORT);

	/**
	 * Default name of the backup sub-folder.
	 */
	public static final String BACKUP_FOLDER = "backup";
	
	/**
	 * Default value for the number of previous backups to keep when cleaning up old backups.
	 */
	public static final int OLD_BACKUPS_TO_KEEP = 1;
	
	/**
	 * Default RMI port used by TRK.
	 */
	public static final String RMI_PORT = String.valueOf(Registry.REGISTRY_PORT);
	
	/**
	 * Minimum level for logging.
	 */
	public static final Level LOG_LEVEL = Level.FINE;
	
	/**
	 * Export name of the registry proxy which provides data to the registry hub.
	 */
	public static final String HUB_REGISTRY_PROXY_EXPORT_NAME = "TRKRegistryProxyForHUB";
	
	/**
	 * Name of the ini file.
	 */
	public static final String INI_FILE_NAME = "tracker.ini";
	
	/**
	 * TRK communication socket port.
	 */
	public static final int COMM_SOCKET_PORT = 7000;

	/**
	 * Name of our ssl.ini file.
	 */
	public static final String SSL_INI_FILE_NAME = "../commands/ssl.ini";
	
	/**
	 * The maximum number of events in the event queue.
	 */
	public static final int MAX_EVENT_QUEUE_LENGTH = 1000000;

}
