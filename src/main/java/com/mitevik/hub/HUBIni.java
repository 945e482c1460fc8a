package com.mitevik.hub;

import com.mitevik.lib.util.MitevikProperties;

import java.io.File;

/**
 * The HUB's ini file (hub.ini in the HUB's home folder).
 */
public class HUBIni extends MitevikProperties {

	public enum Entry {
		HOST_NAME("HostName"),
		RMI_PORT("RMIPort"),
		REMOTE_ADMIN_PASSWORD("RemoteAdminPassword"),
		LOG_FOLDER("LogFolder"),
		AFTER_BACKUP_RMI_FAIL_ACTION("AfterBackupRMIFailAction"),
		UNLOCK_LOCKED_ACCESS("UnlockLockedAccess"),
		ENABLE_SCOPE_MIGRATION("EnableScopeMigration")
		;

		public final String mName;

		private Entry(final String pName) {
			mName = pName;
		}
	}

	public HUBIni(final File pFile) {
		super(pFile);
	}

	public synchronized boolean getIniBoolean(final Entry pIniEntry, final boolean pDefaultValue) {
		return getIniBoolean(pIniEntry.mName, pDefaultValue);
	}

	public synchronized String getIniString(final Entry pIniEntry, final String pDefaultValue) {
		return getIniString(pIniEntry.mName, pDefaultValue);
	}

	public synchronized String remove(final Entry pIniEntry) {
		return remove(pIniEntry.mName);
	}
}
