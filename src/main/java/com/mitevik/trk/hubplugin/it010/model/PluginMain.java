/*
 * Plugin entry point: it supplies the global settings menu, migrates stored registry data at
 * start-up and answers backup queries. initPlugin reads the data version stored in the domain,
 * counting a missing one as 0. It runs each conversion step in turn, so older data climbs one
 * version at a time to 5, then writes the reached version back. Most steps only delete obsolete
 * keys or sections; the 2-to-3 step also copies a backup retention value from the hub's own
 * component into the domain.
 */
package com.mitevik.trk.hubplugin.it010.model;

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

public class PluginMain implements SandBoxBackupAware {

	/**
	 * Registry key, stored with a null section at the domain's top level, that holds the data
	 * version.
	 */
	private static final String VERSION_ENTRY = "version";

	private PluginMain() {
	}

	public static PulldownMenu getGlobalSettingsMenu(MitevikProperties myPluginDef) {
		return new GlobalSettingsMenu(myPluginDef, "HUBMainMenu");
	}

	/**
	 * Called upon plugin initialization. Converts the stored plugin data
	 * step by step to the current version and stores the resulting version number.
	 */
	public static void initPlugin(MitevikProperties myPluginDef) throws ZXObjectStoreException {
		MainRegistry reg = RegistryHub.getMainRegistry();

		// A null default lets a missing key be detected; an empty value is not rejected.
		String domain = myPluginDef.getIniString("RegistryDomain", null);
		if (domain == null) {
			throw new IllegalArgumentException(
					"Plugin definition does not contain domain entry with key RegistryDomain");
		}

		// get highest known version of stored data
		int version;
		Integer obj = (Integer) reg.get(domain, null, VERSION_ENTRY);
		if (obj == null) {
			version = 0;
		}
		else {
			version = obj.intValue();
		}

		// These are consecutive ifs, not else-ifs. Starting at 2, the steps 2→3, 3→4 and 4→5 all
		// run and version ends at 5. A stored version of 5 or more matches none and is written
		// back unchanged.
		if (version == 0) {
			convert0To1(myPluginDef, reg, domain);
			version = 1;
		}

		if (version == 1) {
			convert1To2(myPluginDef, reg, domain);
			version = 2;
		}
		if (version == 2) {
			convert2To3(myPluginDef, reg, domain);
			version = 3;
		}
		if (version == 3) {
			convert3To4(myPluginDef, reg, domain);
			version = 4;
		}
		if (version == 4) {
			convert4To5(myPluginDef, reg, domain);
			version = 5;
		}

		// store highest used version number
		reg.put(domain, null, VERSION_ENTRY, version);
	}

	private static void convert4To5(MitevikProperties myPluginDef, MainRegistry reg, String domain) throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting plugin data of "
				+ myPluginDef.getIniString("DisplayName", "<unknown>") + " from 4 to 5.");

		// Removes the whole "redirect" section of the domain, the same name the settings menu
		// holds as REDIRECT_URLS.
		reg.delete(domain, "redirect");
	}

	private static void convert3To4(MitevikProperties myPluginDef, MainRegistry reg, String domain) throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting plugin data of "
				+ myPluginDef.getIniString("DisplayName", "<unknown>") + " from 3 to 4.");

		reg.delete(domain, "EventListener");
		reg.delete(domain, "jobsWithEvents");
	}

	private static void convert2To3(MitevikProperties myPluginDef, MainRegistry reg, String domain) throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting plugin data of "
				+ myPluginDef.getIniString("DisplayName", "<unknown>") + " from 2 to 3.");

		reg.delete(domain, "application", "LogLevel");

		// Mirrors the hub component's retention value into this domain; if the hub has none, any
		// copy in the domain is removed so the two agree.
		Integer obj = (Integer) reg.get(RegistryHub.COMPONENT_NAME, "application", "OldBackupsToKeep");
		if (obj == null) {
			reg.delete(domain, "application", "OldBackupsToKeep");
		}
		else {
			reg.put(domain, "application", "OldBackupsToKeep", obj);
		}
	}

	private static void convert1To2(MitevikProperties myPluginDef, MainRegistry reg, String domain) throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting plugin data of "
				+ myPluginDef.getIniString("DisplayName", "<unknown>") + " from 1 to 2.");

		reg.delete(domain, "application", "freshInstallation");
	}

	private static void convert0To1(MitevikProperties myPluginDef, MainRegistry reg, String domain) throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting plugin data of "
				+ myPluginDef.getIniString("DisplayName", "<unknown>") + " from 0 to 1.");

		reg.delete(domain, "application", "EventMsgInterval");
		// Host and Port sat at the domain's top level with a null section, unlike the application
		// settings.
		reg.delete(domain, null, "Host");
		reg.delete(domain, null, "Port");
	}

	// -------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.hub.plugin.SandBoxBackupAware#getHubRegFilesReplacedInBackup
	 * (com.mitevik.lib.backup.BackupMaster.BackupType, java.util.Collection,
	 * java.util.Collection)
	 */
	public BackupAwareFileObjectStore.ZFileReplacement[] getHubRegFilesReplacedInBackup(BackupMaster.BackupType type,
			Collection<CacheScope> backupScopes, Collection<CacheScope> requestScopes) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.hub.plugin.SandBoxBackupAware#getHubRegFilesExcludedFromBackup
	 * (com.mitevik.lib.backup.BackupMaster.BackupType)
	 */
	public String[] getHubRegFilesExcludedFromBackup(BackupMaster.BackupType type) {
		// This method receives no plugin definition, so it loads the TRK10 properties file from
		// the plugin folder under the hub home.
		MitevikProperties myPluginDef = new MitevikProperties(RegistryHub.getHome() + File.separator + "plugin"
				+ File.separator + "TRK10" + ".properties");
		String domain = myPluginDef.getIniString("RegistryDomain", null);
		// Every entry is the domain name run through FileObjectStore's key-to-filename encoding.
		return new String[] {
				FileObjectStore.encodeKeyToFilename(domain + "") + "",
				FileObjectStore.encodeKeyToFilename(domain + "") + "",
				FileObjectStore.encodeKeyToFilename(domain + "") + "",
				FileObjectStore.encodeKeyToFilename(domain + "") + "" };
	}

}
