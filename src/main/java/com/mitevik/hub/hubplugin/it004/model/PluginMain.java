/*
 * Supplies the plugin's global settings menu and brings the plugin's registry data up to the
 * current layout at start-up. initPlugin reads the stored version from the plugin's registry
 * domain and runs the upgrade steps in sequence. One call therefore moves data from any older
 * version to 3 and records the result. The backup callbacks name the domain's registry files to
 * leave out of backups that are not regular ones.
 */
package com.mitevik.hub.hubplugin.it004.model;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SandBoxBackupAware;
import com.mitevik.lib.backup.BackupAwareFileObjectStore;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.File;
import java.util.Collection;

/**
 *
 * Plugin main class. Checks version and uses version converter to upgrade the plugin.
 *
 */
public class PluginMain implements SandBoxBackupAware {
	private static final String VERSION_ENTRY = "version";

	private PluginMain() {}

	public static PulldownMenu getGlobalSettingsMenu( MitevikProperties plugin )
	{
		return( new GlobalSettingsMenu( plugin, "HUBMainMenu" ) );
	}

	public static void initPlugin( MitevikProperties plugin )
	throws ZXObjectStoreException
	{
		MainRegistry mainRegistry = RegistryHub.getMainRegistry();
		// The null default makes a missing RegistryDomain fail before anything is read or deleted.
		String domain = plugin.getIniString( "RegistryDomain", null );
		if( domain == null ) {
			throw new IllegalArgumentException( "Plugin definition does not contain domain entry with key RegistryDomain" );
		}

		Integer version = (Integer)mainRegistry.get( domain, null, VERSION_ENTRY );
		// A missing version entry is handled as version 0, so every step runs.
		if( version == null ) {
			version = 0;
		}

		// The steps are plain ifs, not else-ifs, so each falls into the next: a stored 1 skips
		// convert0To1, becomes 2, runs convert2To3 and ends at 3; a stored 3 or higher runs no
		// step.
		if( version == 0 ) {
			convert0To1( plugin, mainRegistry, domain );
			version = 1;
		}

		if( version == 1 ) {
			//No data conversion needed from 1 to 2.
			version = 2;
		}

		if( version == 2 ) {
			convert2To3( plugin, mainRegistry, domain );
			version = 3;
		}

		// Written back even when no step ran, so the entry exists after the first start.
		mainRegistry.put( domain, null, VERSION_ENTRY, version );
	}

	//Update von 0 auf 1
	private static void convert0To1( MitevikProperties plugin, MainRegistry mainRegistry, String domain )
	throws ZXObjectStoreException
	{
		RegistryHub.sLogger.log( "Converting plugin data of " + plugin.getIniString( "DisplayName", "<unknown>" ) + " from 0 to 1." );
		mainRegistry.delete( domain, "application", "LogLevel" );
	}

	//Update von 2 auf 3
	private static void convert2To3( MitevikProperties plugin, MainRegistry mainRegistry, String domain )
	throws ZXObjectStoreException
	{
		RegistryHub.sLogger.log( "Converting plugin data of " + plugin.getIniString( "DisplayName", "<unknown>" ) + " from 2 to 3." );
		mainRegistry.delete( domain, "application", "MaxNoOfUnsuccessfullLogins" );
		mainRegistry.delete( domain, "application", "LoginLockTimeMinutes" );
	}

	@Override
	public BackupAwareFileObjectStore.ZFileReplacement[] getHubRegFilesReplacedInBackup(BackupMaster.BackupType bckType, Collection<CacheScope> cacheScopes, Collection<CacheScope> singleUserCacheScopes) {
		// Null for every backup type.
		return null;
	}

	@Override
	public String[] getHubRegFilesExcludedFromBackup(BackupMaster.BackupType bckType) {
		// Regular backups exclude nothing.
		if (bckType == BackupMaster.BackupType.REGULAR)
			return null;

		// No plugin properties reach this callback, so the domain is read from HUB4.properties in
		// the home plugin directory.
		MitevikProperties prop = new MitevikProperties(RegistryHub.getHome() + File.separator + "plugin" + File.separator + "HUB4.properties");
		String domain = prop.getIniString("RegistryDomain", null);
		return new String[]{
				FileObjectStore.encodeKeyToFilename(domain+"")+ "",
				FileObjectStore.encodeKeyToFilename(domain+"")+ "",
				FileObjectStore.encodeKeyToFilename(domain+"")+ "",
				FileObjectStore.encodeKeyToFilename(domain+"")+ "",
				FileObjectStore.encodeKeyToFilename(domain+"")+ ""};
	}
}
