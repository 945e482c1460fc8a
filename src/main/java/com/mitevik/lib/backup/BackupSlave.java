package com.mitevik.lib.backup;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Gatekeeper;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Basic {@link Remote} for a component that is backed up by {@link BackupMaster}.
 */
public interface BackupSlave extends Remote {

    /**
     * All methods are called remotely through RMI, so each must declare RemoteException. The
     * master calls guardForBackup first, then doBackup, then unguardForBackup, and doBackup relies
     * on the guard being set. Fields of an interface are implicitly public static final.
     */
    public static final String SANDBOX_BACKUP_INDICATOR_FILENAME = "sandbox.dat";

    /**
     * Time the slave waits for a ping from the master.
     */
    public static final long WAIT_TIME_FOR_MASTER_PING = 60000;


    /**
     * Guard for backup; must be called by the master before invoking {@link #doBackup()}.
     *
     * @param	zqCertComponentID
     *          ID of the component to back up.
     * @param	backupType
     *          The type of the backup.
     * @param   maxWaitTime
     *          Maximum time to wait for the guard.
     * @throws  ZXBackupException
     *          Some error occurred the master should log.
     * @throws  Gatekeeper.GateNotEmptyException
     *          If the guard could not be set.
     * @throws  ZXObjectStoreException
     *          Object store related error.
     * @throws java.rmi.RemoteException
     *          Communication related error.
     */
    void guardForBackup(String zqCertComponentID, BackupMaster.BackupType backupType, long maxWaitTime)
        throws RemoteException, ZXBackupException, Gatekeeper.GateNotEmptyException, ZXObjectStoreException;

    /**
     * Releases the guard set by {@link #guardForBackup(String, BackupMaster.BackupType, long)}.
     *
     * @param skipIfAlreadyDisabled Whether to skip if the guard is already disabled.
     *
     * @throws	ZXBackupException
     * 			Some error occurred the master should log.
     * @throws RemoteException Communication related error.
     */
    void unguardForBackup(boolean skipIfAlreadyDisabled) throws RemoteException, ZXBackupException;

    /**
     * Performs the backup. The guard must be set prior to this call.
     *
     * @throws	ZXBackupException
     * 			Some error occurred the master should log.
     * @throws RemoteException Communication related error.
     */
    void doBackup() throws RemoteException, ZXBackupException;


}
