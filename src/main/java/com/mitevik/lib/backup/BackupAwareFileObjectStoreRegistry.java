/*
 * Object store registry whose constructors let the base registry initialise, then replace mStore
 * with a BackupAwareFileObjectStore for the same config path, so backup and emergency abort
 * requests can be forwarded to that store.
 */
package com.mitevik.lib.backup;

import com.mitevik.lib.io.FileObjectStoreRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.GatekeeperChecker;

import java.io.File;

/**
 * A file object store registry that can be backed up.
 */
public class BackupAwareFileObjectStoreRegistry extends FileObjectStoreRegistry
	{
	public BackupAwareFileObjectStoreRegistry(String host, int port, String configPath, boolean compressed, SSLFactoryProvider factoryProvider, GatekeeperChecker gatekeeperChecker)
		throws ZXObjectStoreException, ZXRemoteException
		{
		super(host, port, configPath, compressed, factoryProvider, gatekeeperChecker);
		// Runs after the base constructor, so the store it assigns overwrites mStore.
		initBackupAwareFileObjectStore(configPath, gatekeeperChecker);
		}

	public BackupAwareFileObjectStoreRegistry(String host, String config, GatekeeperChecker gatekeeperChecker)
		throws ZXObjectStoreException, ZXRemoteException
		{
		// The short form passes true for persistent.
		this(host, config, true, gatekeeperChecker);
		}

	public BackupAwareFileObjectStoreRegistry(String host, String config, boolean persistent, GatekeeperChecker gatekeeperChecker)
		throws ZXObjectStoreException, ZXRemoteException
		{
		super(host, config, persistent, gatekeeperChecker);
		initBackupAwareFileObjectStore(config, gatekeeperChecker);
		}

	private void initFileObjectStore(String config)
		{ }

	private void initBackupAwareFileObjectStore(String config, GatekeeperChecker gatekeeperChecker) throws ZXObjectStoreException
		{mStore = new BackupAwareFileObjectStore(config, gatekeeperChecker);}

	/**
	 * The cast relies on the constructors having installed a BackupAwareFileObjectStore as mStore.
	 */
	public void doBackup(BackupSlaveBaseImpl backupSlave, File backupDir, SandboxBackupType sandboxBackupType, BackupAwareFileObjectStore.BackupFileFilter backupFileFilter) throws ZXBackupException
		{((BackupAwareFileObjectStore)mStore).doBackup(backupSlave, backupDir, sandboxBackupType, backupFileFilter);}

	public void emergencyAbortBackup()
		{((BackupAwareFileObjectStore)mStore).emergencyAbortBackup();}
	}
