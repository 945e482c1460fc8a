/*
 * Remote RMI interface through which a finished backup is reported, together with string constants
 * and the enumeration of backup types.
 */
package com.mitevik.lib.backup;

import com.mitevik.lib.io.ZXObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BackupMaster extends Remote
	{
	String BACKUP_REGISTER_DOMAIN = "HUBBackup";
	String BACKUP_REGISTER_KEY = "BackupSlaves";
	String ENTRY_BACKUP_DURATION = "DurationOfLastGoodBackup";

    /**
     * Each type pairs a file name prefix, a display text and a completion success message.
     */
    enum BackupType
		{
		REGULAR("Backup", "Backup", "TODO"),
		TEST_BED("TestBedBackup", "Test-Bed-Backup", "Test-Bed-Backup successful."),
		MIGRATION("MigrationBackup", "Migration Backup", "Migration Backup successful.");

		public final String mFileNamePrefix;
		public final String mBackupTypeText;
		public final String mSpecialCompletionSuccessMessage;

		BackupType(String fileNamePrefix, String backupTypeText, String specialCompletionSuccessMessage)
			{
			mFileNamePrefix = fileNamePrefix;
			mBackupTypeText = backupTypeText;
			mSpecialCompletionSuccessMessage = specialCompletionSuccessMessage;
			}
		}

	/**
	 * As a remote call it can fail with RemoteException as well as with an object store error.
	 */
	public void endBackup(String backupType, String backupFile, boolean succeeded,
		String longReason, String shortReason)
		throws RemoteException, ZXObjectStoreException;
	}
