/*
 * Runs the tracker's side of a coordinated backup, registered over RMI through
 * BackupSlaveBaseImpl. guardForBackup flushes request statistics and closes the tracker's
 * gatekeeper, and unguardForBackup reopens it. Between the two, doBackup copies the ini file,
 * request statistics, mapping tables and cached file tables into the temporary backup folder. Each
 * item reports its outcome through endBackup, and doBackup first sets mCurrentBackupsRunning to
 * the number of reports it expects. prepareForZipFile packs the data subfolder into data.zip.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupSlave;
import com.mitevik.lib.backup.BackupSlaveBaseImpl;
import com.mitevik.lib.backup.ZXBackupException;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.TRKIni;
import com.mitevik.trk.TRKSystemStatisticsCollector;
import com.mitevik.trk.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TRKBackupSlave extends BackupSlaveBaseImpl implements BackupSlave {

	public TRKBackupSlave(String workFolder, int majorVersionNumber) throws RemoteException, ZXBackupException,
			AlreadyBoundException {
		super("TRK", "TRKBackupSlave", Tracker.determineTrackerRMIPort(), Tracker.getHostName(), determineHubHostAndRMIPort(),
				"BackupMaster", "hub.reg.main", new File(workFolder), majorVersionNumber,
				Tracker.getSSLFactoryProvider(), Tracker.sLogger);
	}

	/**
	 * Builds host:port for the hub, taking the host from the ini file with localhost as the
	 * default.
	 */
	private static String determineHubHostAndRMIPort() {
		return Tracker.sIniValues.getIniString(TRKIni.Entry.REGISTRY_HUB_HOST, "localhost") + ':'
				+ Tracker.determineHubRMIPort();
	}

	@Override
	public void guardForBackup(String customMessage, BackupMaster.BackupType bt, long maxWaitTime) throws ZXBackupException,
			Gatekeeper.GateNotEmptyException, ZXObjectStoreException {
		mLogger.log(mRMIName + ": Being guarded for backup");

		// If storing request statistics...
		TRKSystemStatisticsCollector sysStatsCollector = Tracker.getSystemStatisticsCollector();
		// Statistics are stored through an ordinary gate entry before closeGate, so the write
		// finishes while the gate is still open; a store failure is only logged and does not stop
		// guarding.
		if (sysStatsCollector != null) {
			try {
				// Enter the gate to get access to modify statistics...
				Tracker.GATEKEEPER.enter();

				sysStatsCollector.storeRequestStatistics();
			} catch (ZXObjectStoreException e) {
				Tracker.sLogger.log("Unable to store request statistics:\r\n" + Util.getStackTrace(e));
			} finally {
				Tracker.GATEKEEPER.exit();
			}
		}

		mLogger.log(mRMIName + ": Closing gate (maxWaitTime: " + maxWaitTime + ")");
		// An exception from closeGate itself is thrown before the try below is entered, so the
		// reopen in its finally does not run for it.
		Tracker.GATEKEEPER.closeGate(maxWaitTime);
		boolean success = false;

		try {

			super.guardForBackup(customMessage, bt, maxWaitTime);
			mLogger.log(mRMIName + ": Guarding complete");
			success = true;
		} catch (ZXObjectStoreException | ZXBackupException e) {
			throw e;
		} catch (Throwable e) {
			throw new ZXObjectStoreException("Unexpected error while guarding for backup", e);
		} finally {
			// Reopens the gate only when guarding failed; on success the gate stays closed until
			// unguardForBackup.
			if (!success) {
				Tracker.GATEKEEPER.openGate();
			}
		}

	}

	@Override
	public void doBackup() throws ZXBackupException {
		mLogger.log(mRMIName + ": Initiating backup");

		super.doBackup();

		// Expected number of endBackup reports: a fixed 3, plus one each for the ini and
		// statistics files when they exist, plus one per mapping file in each mapping table. For
		// example, both optional files and 2+1 mapping files give 8.
		mCurrentBackupsRunning = 3;

		// The home folder comes from the mitevik.trk.home system property, falling back to the
		// working directory.
		File iniFile = new File(System.getProperty("mitevik.trk.home", System.getProperty("user.dir")) + File.separator
				+ "tracker.ini");
		if (iniFile.exists()) {
			mCurrentBackupsRunning++;
		}
		File statsFile = new File(Tracker.getWorkFolder() + File.separator
				+ TRKSystemStatisticsCollector.REQUEST_STATISTICS_FILENAME);
		if (statsFile.exists()) {
			mCurrentBackupsRunning++;
		}

		mCurrentBackupsRunning += Tracker.sJobMappingsTable.getTableCount();
		mCurrentBackupsRunning += Tracker.sUrlMappingsTable.getTableCount();

		File dataBackupFolderFile = new File(mBackupTempFolder, "data");
		// mkdirs also returns false when the folder already exists, so a leftover data folder
		// aborts the backup here.
		if (!dataBackupFolderFile.mkdirs()) {
			throw new ZXBackupException("Unable to create folder " + dataBackupFolderFile);
		}

		// Started only after the expected count is final and the data folder exists.
		EventQueue.getInstance().startBackupThread(this, dataBackupFolderFile);

		if (iniFile.exists()) {
			try {
				File copiedIniFile = new File(mBackupTempFolder, "tracker.ini");
				IOUtil.copyFile(iniFile, copiedIniFile);

				// Regular backups keep the ini copy as it is. Other types strip host name, RMI
				// port, hub host and hub RMI port from the copy only. The copy sits in the
				// temporary folder root, not in data.
				if (mBackupType == BackupMaster.BackupType.REGULAR) {
					endBackup(true, "tracker.ini successfully backed up.");
				} else {

					TRKIni copiedIni = new TRKIni(copiedIniFile);
					copiedIni.remove(TRKIni.Entry.HOST_NAME);
					copiedIni.remove(TRKIni.Entry.RMI_PORT);
					copiedIni.remove(TRKIni.Entry.REGISTRY_HUB_HOST);
					copiedIni.remove(TRKIni.Entry.HUB_RMI_PORT);
					copiedIni.store();

					endBackup(true, "tracker.ini successfully backed up and prepared for "
							+ mBackupType.mBackupTypeText + '.');
				}
			} catch (IOException e) {
				endBackup(false, "Error backing up tracker.ini:\r\n" + Util.getStackTrace(e));
			}
		}

		// Each optional item reports exactly once, success or failure, keeping the tally set
		// above.
		if (statsFile.exists()) {
			try {

				IOUtil.copyFile(statsFile.getAbsolutePath(), dataBackupFolderFile + File.separator
						+ TRKSystemStatisticsCollector.REQUEST_STATISTICS_FILENAME);
				endBackup(true, "Request statistics successfully backed up.");
			} catch (IOException e) {
				endBackup(false, "Error backing up request statistics:\r\n" + Util.getStackTrace(e));
			}
		}

		Tracker.sJobMappingsTable.backup(mBackupTempFolder, this);
		Tracker.sUrlMappingsTable.backup(mBackupTempFolder, this);

		// A failed copy in copyCachedTableFile skips that table's remaining files and counts as
		// one failed report.
		try {
			copyCachedTableFile("TRK_JOBS");
			endBackup(true, "Jobs table successfully backed up.");
		} catch (IOException e) {
			endBackup(false, "Error backing up jobs table: " + e);
		}

		try {

			copyCachedTableFile(URLFileTable.TABLE_NAME);

			endBackup(true, "URLs table successfully backed up.");
		} catch (IOException e) {
			endBackup(false, "Error backing up URLs table:\r\n" + Util.getStackTrace(e));
		}

		mLogger.log(mRMIName + ": Backup initiation complete");
	}

	@Override
	public synchronized void unguardForBackup(boolean emergency) throws ZXBackupException {
		mLogger.log(mRMIName + ": Being unguarded for backup (emergency unguard: " + emergency + ")");
		try {
			// The gate is opened in finally, so it reopens even if the superclass unguard throws;
			// the completion log is then skipped.
			super.unguardForBackup(emergency);
		} finally {
			mLogger.log(mRMIName + ": Opening gate");
			Tracker.GATEKEEPER.openGate();
		}
		mLogger.log(mRMIName + ": Unguarding complete");
	}

	protected void prepareForZipFile() throws IOException {
		File dataBackupFolderFile = new File(mBackupTempFolder, "data");

		File zipFile = new File(mBackupTempFolder, "data.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {

			File[] files = dataBackupFolderFile.listFiles();
			// listFiles returns null when the folder is missing or cannot be read.
			if (files == null) {
				throw new IOException("Unable to list files in " + dataBackupFolderFile);
			}

			for (File file : files) {
				// Entries are flat and named by file name only.
				ZipEntry ze = new ZipEntry(file.getName());
				zos.putNextEntry(ze);

				try (FileInputStream fip = new FileInputStream(file)) {

					IOUtil.copyStreams(fip, zos);
				}

				zos.closeEntry();
			}
		}
	}

	/**
	 * Copies the data, TOC and version files of a cached file table from the work folder into
	 * data; the first failing copy stops the rest.
	 */
	private void copyCachedTableFile(String tableName) throws IOException {
		String backupDataFolder = mBackupTempFolder.getAbsolutePath() + File.separator + "data";

		IOUtil.copyFile(Tracker.getWorkFolder() + File.separator + "FileTable_" + tableName + ".dat", backupDataFolder
				+ File.separator + "FileTable_" + tableName + ".dat");

		IOUtil.copyFile(Tracker.getWorkFolder() + File.separator + "FileTableTOC_" + tableName + ".dat", backupDataFolder
				+ File.separator + "FileTableTOC_" + tableName + ".dat");

		IOUtil.copyFile(Tracker.getWorkFolder() + File.separator + "FileTable_" + tableName + "Version" + ".dat",
				backupDataFolder + File.separator + "FileTable_" + tableName + "Version" + ".dat");

	}

	/**
	 * True only when the backup folder holds a regular tracker.ini file next to a data directory.
	 */
	protected boolean isOldStyleBackupFolder() {
		File iniFile = new File(mBackupFolder, "tracker.ini");
		if (iniFile.exists() && iniFile.isFile()) {
			File dataFolder = new File(mBackupFolder, "data");
			if (dataFolder.exists() && dataFolder.isDirectory()) {
				return true;
			}
			return false;
		}
		return false;
	}

	protected String getComponentID() {
		return "TRK";
	}

	protected String getComponentVersionNumber() {
		return "11.0-19";
	}

	protected String getApplicationPrefix() {
		return "LMA";
	}

}
