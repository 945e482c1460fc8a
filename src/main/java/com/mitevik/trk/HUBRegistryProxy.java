/*
 * Mirrors registry settings exposed to the registry hub and applies selected changes to the
 * running tracker. Each put and delete calls the superclass while inside the tracker gatekeeper,
 * and put also holds Tracker.STARTUP_SYNC while it reacts to the changed entry. Writes under the
 * application key change the backup slave's retention count or folder, or move the communication
 * socket to a new port. Writes under adminNotify re-initialise or test e-mail notification.
 * Deleting the backup-folder entry resets the folder to the default beneath the tracker home.
 */
package com.mitevik.trk;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.RegistryProxy;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Gatekeeper;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A RegistryProxy that holds data to be exposed to the registry hub. Changes are applied while
 * holding the tracker gatekeeper.
 */
public class HUBRegistryProxy extends RegistryProxy {

	/**
	 * The overridden put stores the proxy's own export address under domain "TRK", so it runs
	 * inside the gatekeeper. The name "HubRegProxy" matches no handled entry, so it is only
	 * logged.
	 */
	public HUBRegistryProxy(int pExportPort, RemoteRegistry pParentRegistry, String pUUID) throws RemoteException, ZXObjectStoreException, ZXRemoteException {		
		super(Defaults.HUB_REGISTRY_PROXY_EXPORT_NAME, pExportPort, pParentRegistry, pUUID, determineHubHostAndRMIPort(), "hub.reg.main", false, Tracker.getSSLFactoryProvider());
		//register ourself at the registry as an application!
		this.put("TRK", "application", "HubRegProxy", "//" + Tracker.getHostName() + ":" + pExportPort + "/" + Defaults.HUB_REGISTRY_PROXY_EXPORT_NAME);
	}
	
	private static String determineHubHostAndRMIPort() {
		// Yields "host:port". If the ini has no hub host and determineHubRMIPort returns 1099, the
		// result is "localhost:1099".
		return Tracker.sIniValues.getIniString(TRKIni.Entry.REGISTRY_HUB_HOST, Defaults.REGISTRY_HUB_HOST) + ":" + Tracker.determineHubRMIPort();
	}
	
	/**
	 * Enters the gatekeeper, changes values and leaves the gatekeeper.
	 */
	@Override
	public void put(String pDomainID, String pKey, String pName, Serializable pValue) throws ZXObjectStoreException, ZXRemoteException {
		try {
			Tracker.GATEKEEPER.enter();
	
			// The value is stored before the side effects below run. A failed cast or port change
			// then throws, but the registry already holds the new value.
			super.put(pDomainID, pKey, pName, pValue);
			
			synchronized(Tracker.STARTUP_SYNC) {
				if (pKey.equals(Keys.KEY_APPLICATION)) {
					if (pName.equals("OldBackupsToKeep") && Tracker.getBackupSlave() != null) {
						// pValue must be an Integer here, or a ClassCastException is thrown after
						// the value was stored.
						Tracker.getBackupSlave().setOldBackupsToKeep((Integer)pValue);
						Tracker.sLogger.log("Old backups to keep changed to: " + pValue);
					} else if (pName.equals(Keys.ENTRY_BACKUP_FOLDER) && Tracker.getBackupSlave() != null) {
						/*
						 * Update the backup folder.
						 */
						File lBackupFolder = new File((String)pValue);
						String lPath;
						// A relative value is resolved against the tracker home, so "bak" becomes
						// the home path plus separator plus "bak".
						if (lBackupFolder.isAbsolute()) lPath = lBackupFolder.getAbsolutePath();
						else lPath = Tracker.getHome().getAbsolutePath() + File.separator + pValue;
						synchronized (Tracker.getBackupSlave()) {
							Tracker.getBackupSlave().setBackupFolder(new File(lPath));
						}
						Tracker.sLogger.log("Backup folder changed to: " + lPath);
					} else if (pName.equals(Keys.ENTRY_COMM_SOCKET_PORT) && Tracker.getCommSocketManager() != null) {
						try {
							// setmPort closes the current server socket, which makes the run loop
							// in CommSocketManager bind again on the new port. Any failure,
							// including a non-Integer value, is reported as
							// ZXObjectStoreException.
							Tracker.getCommSocketManager().setmPort((int)pValue);
						} catch (Exception e) {
							throw new ZXObjectStoreException("Unable to change communication port port");
						}
					} else {
						Tracker.sLogger.log("New value for " + pName + ": " + pValue);
					}
	
				} else if (pKey.equals("adminNotify")) { // e-mail notification settings changed
					switch(pName) {
						case "enabled":
							// Notification is re-initialised whether the flag is true or false.
							// pValue must be a Boolean.
							RegistryHub.initEMailNotify(Tracker.getHubRegistryProxy(), "TRK", Tracker.sLogger);
							boolean lEnabled = (boolean)pValue;
							if (lEnabled) {
								Tracker.sLogger.log("Administrative e-mail notifications have been enabled");
							} else {
								Tracker.sLogger.log("Administrative e-mail notifications have been disabled");
							}
							break;
						case "sendTest":
							boolean lExecuteTest = (boolean)pValue;
							if (lExecuteTest) Tracker.sLogger.logAndNotifyInformationMessage("This message is for testing that administrative e-mail notifications have been enabled correctly, there is no problem with the application!", "Test Notification");
							break;
						default:
							Tracker.sLogger.log("New value for e-mail notification setting " + pName + ": " + pValue);
					}
				} else {
					Tracker.sLogger.log("New value for domain " + pDomainID + ", key " + pKey + ", name " + pName + ": " + pValue);
				}
				
			}
			
		} finally {
			Tracker.GATEKEEPER.exit();
		}
	}
	
	
	@Override
	public synchronized void delete(String pDomainID, String pKey) throws ZXObjectStoreException, ZXRemoteException {		
		// The gatekeeper is released when the try-with-resources block closes it.
		try (Gatekeeper lGK = Tracker.GATEKEEPER.enter()) {
			super.delete(pDomainID, pKey);
		}
	}

	@Override
	public synchronized void deleteDomain(String pDomainID) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
		try (Gatekeeper lGK = Tracker.GATEKEEPER.enter()) {
			super.deleteDomain(pDomainID);
		}
	}
	
	/**
	 * Enters the gatekeeper, deletes or resets values and leaves the gatekeeper.
	 */
	@Override
	public void delete(String pDomainID, String pKey, String pName) throws ZXObjectStoreException, ZXRemoteException {		
		try (Gatekeeper lGK = Tracker.GATEKEEPER.enter()) {
			super.delete(pDomainID, pKey, pName);
			if (pKey.equals(Keys.KEY_APPLICATION)) {
				if (pName.equals(Keys.ENTRY_BACKUP_FOLDER) && Tracker.getBackupSlave() != null) {
					/*
					 * Reset the backup folder to the default.
					 */
					String lPath = Tracker.getHome().getAbsolutePath() + File.separator + Defaults.BACKUP_FOLDER;
					synchronized (Tracker.getBackupSlave()) {
						Tracker.getBackupSlave().setBackupFolder(new File(lPath));
					}
					Tracker.sLogger.log("Backup folder reset to default: " + lPath);
				} else {
					Tracker.sLogger.log("Value for " + pName + " deleted");
				}
			} else {
				Tracker.sLogger.log("Value for domain " + pDomainID + ", key " + pKey + ", name " + pName + " deleted");
			}
		}
	}

}
