/*
 * Struts form bean for two general application settings, a backup base folder and a communication
 * port. readDataFromRegistry fills both from the main registry, with defaults where nothing is
 * stored. validate rejects a port below 1. storeDataInRegistry compares each value with what the
 * main registry currently holds and sends only the changes through a remote registry proxy for the
 * same domain.
 */
package com.mitevik.trk.hubplugin.it010.form;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ApplicationGeneralSettingsForm extends ActionForm {

	/**
	 * Session attribute key under which the settings menu keeps this form instance.
	 */
	public static final String NAME = "trk10AppGeneralSettingsForm";

	private String mBackupFolder;
	private int mCommPort;

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		// Zero and negative ports fail; there is no upper bound, so 70000 passes.
		if (mCommPort < 1) {
			errors.add("errors", new ActionError("plugin/TRK10/applicationGeneral.err.wrongCommPort"));
		}
		// Header and footer messages frame the list and are added only when at least one real
		// error exists.
		if (errors.size() > 0) {
			errors.add("header", new ActionError("plugin/TRK10/app.err.header"));
			errors.add("footer", new ActionError("plugin/TRK10/app.err.footer"));
		}
		return errors;
	}


	/**
	 * @return the mCommPort
	 */
	public int getmCommPort() {
		return mCommPort;
	}

	/**
	 * @param mCommPort the mCommPort to set
	 */
	public void setmCommPort(int mCommPort) {
		this.mCommPort = mCommPort;
	}


	/**
	 * @return the mBackupFolder
	 */
	public String getmBackupFolder() {
		return mBackupFolder;
	}

	/**
	 * @param mBackupFolder the mBackupFolder to set
	 */
	public void setmBackupFolder(String mBackupFolder) {
		this.mBackupFolder = mBackupFolder;
	}

	/**
	 * A missing folder becomes an empty string and a missing port becomes 7000, so the form always
	 * shows defined values; read failures propagate as ZXObjectStoreException.
	 */
	public void readDataFromRegistry(String domain) throws ZXObjectStoreException {
		MainRegistry reg = RegistryHub.getMainRegistry();

		mBackupFolder = (String) reg.get(domain, "application", "BackupBaseFolder");
		if (mBackupFolder == null) {
			mBackupFolder = "";
		}

		Integer port = (Integer) reg.get(domain, "application", "commPort");
		mCommPort = port != null ? port : 7000;
	}

	public void storeDataInRegistry(String domain) throws ZXObjectStoreException, ZXRemoteException {
		MainRegistry reg = RegistryHub.getMainRegistry();
		try {
			RemoteRegistry proxy = RegistryHub.getRegistryProxy(domain, "application", "HubRegProxy");
			String old;

			// store backup folder
			old = (String) reg.get(domain, "application", "BackupBaseFolder");
			// Writes only on a real change: nothing stored and a non-empty new value, or a stored
			// value that differs. Example: stored null with new "" is left alone; stored "/bk"
			// with new "" deletes the entry.
			if ((old == null && mBackupFolder != null && !mBackupFolder.isEmpty()) || (old != null && !old.equals(mBackupFolder))) {
				if (!mBackupFolder.isEmpty()) {
					proxy.put(domain, "application", "BackupBaseFolder", mBackupFolder);
				}
				else {
					// Clearing the field removes the key instead of storing an empty string, so a
					// later read gets null and maps it back to "".
					proxy.delete(domain, "application", "BackupBaseFolder");
				}
			}

			// store comm port
			Integer oldPort;
			// Boxing lets equals compare values: stored 7000 and new 7000 skip the write, while a
			// missing stored value always writes.
			Integer newPort = mCommPort;
			oldPort = (Integer) reg.get(domain, "application", "commPort");
			if (oldPort == null || !oldPort.equals(newPort)) {
				proxy.put(domain, "application", "commPort", newPort);
			}

		}
		catch (RemoteException e) {
			// RMI failures from the proxy are rethrown as ZXRemoteException, which the save action
			// catches together with store errors.
			throw new ZXRemoteException(e);
		}
	}
}
