package com.mitevik.trk;

import com.mitevik.lib.util.MitevikProperties;

import java.io.File;

/**
 * The tracker's ini file (tracker.ini in TRK's home folder). Besides these entries it holds the
 * DoNotTrack.* keys that DoNotTrackFilter reads.
 */
public class TRKIni extends MitevikProperties {

	public enum Entry {
		REGISTRY_HUB_HOST("RegistryHubHost"),
		HUB_RMI_PORT("HubRMIPort"),
		RMI_PORT("RMIPort"),
		HOST_NAME("HostName"),
		LOG_FOLDER("LogFolder"),
		REMOTE_ADMIN_PASSWORD("RemoteAdminPassword"),
		URL_BLACKLIST("URLBlacklist"),
		MAX_EVENT_QUEUE_LENGTH("MaxEventQueueLength"),
		COOKIES_FOR_ROOT_PATH("CookiesForRootPath"),
		ABA_INSTANCE_ID_WORKAROUND("ABAInstanceIDWorkaround")
		;

		public final String mName;

		private Entry(final String pName) {
			mName = pName;
		}
	}

	public TRKIni(final File pFile) {
		super(pFile);
	}

	public synchronized boolean getIniBoolean(final Entry pIniEntry, final boolean pDefaultValue) {
		return getIniBoolean(pIniEntry.mName, pDefaultValue);
	}

	public synchronized int getIniInteger(final Entry pIniEntry, final int pDefaultValue) {
		return getIniInteger(pIniEntry.mName, pDefaultValue);
	}

	public synchronized String getIniString(final Entry pIniEntry, final String pDefaultValue) {
		return getIniString(pIniEntry.mName, pDefaultValue);
	}

	public synchronized String remove(final Entry pIniEntry) {
		return remove(pIniEntry.mName);
	}
}
