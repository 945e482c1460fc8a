package com.mitevik.trk;

/**
 * Contains keys used when registering various values with the registry.
 */
public final class Keys {
	
	/**
	 * Used to register settings that control the application behavior with the registry.
	 */
	public static final String KEY_APPLICATION = "application";
	
	/**
	 * Used to register settings that control the group behavior with the registry. 
	 */
	public static final String KEY_GROUP = "group";

	/**
	 * Used to register settings that control the user account behavior with the registry. 
	 */
	public static final String KEY_USER = "account";
	
	/**
	 * Key for redirect settings.
	 */
	@Deprecated
	public static final String KEY_REDIRECT = "redirect";
	
	/**
	 * Name of the registry entry (under the application key) under which HUBRegistryProxy registers its export address.
	 */
	public static final String ENTRY_HUB_REGISTRY_PROXY_EXPORT_NAME = "HubRegProxy";
	
	/**
	 * Entry name for the backup base folder.
	 */
	public static final String ENTRY_BACKUP_FOLDER = "BackupBaseFolder";
	
	/**
	 * Entry name for the instance ID.
	 */
	public static final String ENTRY_INSTANCE_ID = "ID";
	
	/**
	 * Entry name for the instance ID suffix.
	 */
	public static final String ENTRY_INSTANCE_ID_SUFFIX = "IDSuffix";

	/**
	 * Entry name for the job ref maximums.
	 */
	public static final String ENTRY_INSTANCE_ID_JOB_REF_MAXIMUMS = "JobRefMaximums";

	/**
	 * Entry name for the migrated job ref maximums.
	 */
	public static final String ENTRY_INSTANCE_ID_MIGRATED_JOB_REF_MAXIMUMS = "MigratedJobRefMaximums";

	/**
	 * Entry name for the communication socket port.
	 */
	public static final String ENTRY_COMM_SOCKET_PORT = "commPort";

	/**
	 * Entry name for the request statistics.
	 */
	public static final String ENTRY_REQUEST_STATISTICS = "RequestStatistics";
	
	/**
	 * Don't allow instantiation of this class, it serves only to hold a collection of static key values.
	 */
	private Keys() {}
	
}
