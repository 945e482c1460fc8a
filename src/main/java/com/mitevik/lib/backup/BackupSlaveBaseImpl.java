package com.mitevik.lib.backup;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.FilenameFilterStartsWith;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CommandMonitor;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Base for a component that takes part in backups coordinated by a BackupMaster. A round runs
 * guardForBackup, then doBackup, then one or more endBackup calls, then unguardForBackup. The
 * monitor of this object serialises these steps and also wakes the master ping thread.
 */
@SuppressWarnings("nls")
public abstract class BackupSlaveBaseImpl extends UnicastRemoteObject implements BackupSlave
{
    protected String mComponentName;
    protected String mRMIName;
    protected int mRMIPort;
    protected String mLocalHost;
    protected String mRemoteHost;
    protected String mMasterRMIName;
    protected String mRegistryName;
    protected int mOldBackupsToKeep;
    protected boolean mIsGuarded;
    /**
     * Count of backups still expected to report through endBackup. Only the call that brings it to
     * zero or below finishes the round.
     */
    protected int mCurrentBackupsRunning;
    protected boolean mCurrentCompletionSuccess;
    /**
     * Null until the first doBackup, so endBackup must not be reached before doBackup has run.
     */
    protected StringBuilder mCurrentCompletionMessage;
    protected boolean mWasUnguardedInEmergency;
    protected SSLFactoryProvider mSSLFactoryProvider;
    protected EMailNotifyLogger mLogger;
    protected BackupMaster.BackupType mBackupType;

    /**
     * Can be set by descendants to filter DB rows to back up.
     */
    protected TreeSet<String> mJobIdsForRowFilter;

    protected TreeSet<Integer> mJobRefsForRowFilter;

    protected String mBackupID;
    protected File mBackupFolder;
    protected File mBackupTempFolder;

    private static final String BACKUP_ZIP_FILE_SUFFIX = ".zip";
    private static final String TEMP_FILE_PREFIX = "MiteVikBackupTemp";
    private static final String FILE_NAME_SEPARATOR = " - ";

    /**
     * Entry name of the version information file in the backup ZIP file.
     */
    public static final String INFO_ENTRY_NAME = "backupVersionInfo.txt";

    /**
     * Exports this object on the given port, binds it in a local registry on that same port, then
     * announces it to the application registry. A port of zero or below means the standard
     * registry port 1099, so local host "h1" with name "slave" announces "//h1:1099/slave". Throws
     * AlreadyBoundException when the RMI name is already bound.
     */
    protected BackupSlaveBaseImpl(
        String pComponentName,
        String pRMIName,
        int pPort,
        String pLocalHost,
        String pRemoteHost,
        String pMasterRMIName,
        String pRegistryName,
        File pBackupFolder,
        int pOldBackupsToKeep,
        SSLFactoryProvider pSSLFactoryProvider,
        EMailNotifyLogger pLogger
    ) throws RemoteException, ZXBackupException, AlreadyBoundException
    {
        super(
            pPort > 0 ? pPort : Registry.REGISTRY_PORT,
            new RMINamedClientSocketFactory(pRMIName, pSSLFactoryProvider != null),
            new RMINamedServerSocketFactory(pRMIName, pSSLFactoryProvider != null)
        );

        mComponentName = pComponentName;
        mRMIName = pRMIName;
        // Kept equal to the port passed to super, so the announced URL names the port actually in
        // use.
        mRMIPort = pPort > 0 ? pPort : Registry.REGISTRY_PORT;
        mLocalHost = pLocalHost;
        mRemoteHost = pRemoteHost;
        mMasterRMIName = pMasterRMIName;
        mRegistryName = pRegistryName;
        mBackupFolder = pBackupFolder;
        mOldBackupsToKeep = pOldBackupsToKeep;
        mSSLFactoryProvider = pSSLFactoryProvider;
        mLogger = pLogger;

        // Backup folder must exist as a folder, if it exists
        if (mBackupFolder.exists() && !(mBackupFolder.isDirectory()))
        {
            throw new ZXBackupException("Backup folder is not a directory");
        }

        // Make sure the RMI registry is running, and bind ourself to it
        Registry registry = NetUtil.createLocalRMIRegistryWithNamedSockets(
            mRMIPort,
            mSSLFactoryProvider
        );
        // Bound before the announcement below, so the published URL resolves as soon as it is
        // visible.
        registry.bind(mRMIName, this);

        try
        {
            // Register with application's RMI registry
            (new RegistryClient(mRegistryName, mRemoteHost, mSSLFactoryProvider, mLogger))
                .put("HUBBackup", "BackupSlaves", mComponentName, "//" + mLocalHost + ":" + mRMIPort + "/" + mRMIName);
        }
        catch (ZXObjectStoreException | ZXRemoteException zxose)
        {
            throw new ZXBackupException("Could not register as backup slave: " + zxose);
        }
    }

    /**
     * Records the backup ID and type and starts a thread that checks every 60 seconds whether the
     * master is still bound. If it is not, the slave unguards itself in emergency mode. Guarding a
     * slave that is already guarded is treated as an error: it unguards in emergency mode, which
     * also ends the existing ping thread, and then throws.
     */
    @Override
    public void guardForBackup(String pBackupID, BackupMaster.BackupType pBackupType, long pSecondsOfActivityToWaitForEvent)
        throws ZXBackupException, Gatekeeper.GateNotEmptyException, ZXObjectStoreException
    {
        if (!mIsGuarded)
        {
            mBackupID = pBackupID;
            mBackupType = pBackupType;
            mIsGuarded = true;
            // Cleared so that endBackup accepts this round's results. Only an emergency unguard
            // makes it drop them.
            mWasUnguardedInEmergency = false;
            mLogger.log(mRMIName + ": Starts backup-master-ping-thread");
            new Thread("BackupSlavePingOfMaster")
            {
                @Override
                public void run()
                {
                    // The thread holds this monitor for its whole life, and wait releases it.
                    // doBackup, endBackup and the other synchronized methods can therefore run
                    // only while the thread waits.
                    synchronized (BackupSlaveBaseImpl.this)
                    {
                        try
                        {
                            while (true)
                            {
                                // Also returns early on the notifyAll in unguardForBackup, and the
                                // thread then exits without another lookup.
                                BackupSlaveBaseImpl.this.wait(60000);
                                if (!mIsGuarded)
                                {
                                    break;
                                }
                                // Only reachability matters here: any exception from the lookup
                                // counts as the master being gone.
                                try
                                {
                                    // the returned value does not matter, we are after the exception
                                    NetUtil
                                        .lookupRMIObjectWithNamedSockets
                                            ("//" + mRemoteHost,
                                             mMasterRMIName,
                                             mSSLFactoryProvider
                                            );
                                }
                                catch (Exception e)
                                {
                                    mLogger.log
                                        (
                                            mRMIName +
                                                ": BackupMaster \"" +
                                                mMasterRMIName +
                                                "\" was found unbound, unguarding. Lookup result: " +
                                                Util.getStackTrace(e)
                                        );
                                    // Master has apparently been shut down, unguard
                                    notifyBackupMasterLost();
                                    try
                                    {
                                        // After this the loop waits up to 60 seconds more before
                                        // it sees the slave unguarded and ends.
                                        unguardForBackup(true);
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            mLogger.log
                                (
                                    mRMIName +
                                        ": BackupMaster ping thread was interrupted, unguarding..."
                                );
                            // Thread was interrupted, assume unguarding
                            try
                            {
                                // If the slave was already unguarded this throws, and that is
                                // ignored here.
                                unguardForBackup(true);
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    }
                }
            }.start();
        }
        else
        {
            mLogger.log(mRMIName + ": Being guarded, when it already was guarded. Error, unguarding!");
            // Also wakes the ping thread of the earlier round, which then ends.
            unguardForBackup(true);
            throw new ZXBackupException("Slave was already guarded, now unguarded!");
        }
    }

    /**
     * Starts the backup of a guarded slave. It ensures the backup folder exists, prunes old data,
     * creates a fresh temp folder and writes its readme. Throws if the slave is not guarded. Must
     * come before endBackup, which appends to the readme and the message buffer set up here.
     */
    @Override
    public synchronized void doBackup() throws ZXBackupException
    {
        if (mIsGuarded)
        {
            if (mBackupFolder.exists())
            {
                if (!mBackupFolder.isDirectory())
                {
                    throw new ZXBackupException("Backup folder " + mBackupFolder.getAbsolutePath() +
                        " is not a directory");
                }
            }
            else
            {
                // Created on demand, since the constructor only rejects an existing path that is
                // not a folder.
                if (!mBackupFolder.mkdirs())
                {
                    throw new ZXBackupException("Backup folder " + mBackupFolder.getAbsolutePath() +
                        " could not be created");
                }
            }

            // Remove older backup files
            removeOlderBackups();

            // Make temporary backup folder
            try
            {
                // removeOlderBackups cleans temp data by this same prefix, so the new temp folder
                // is created only after that cleanup.
                mBackupTempFolder = Files.createTempDirectory(TEMP_FILE_PREFIX + getComponentID())
                    .toFile();
            }
            catch (IOException ioe)
            {
                throw new ZXBackupException("Could not create temp folder for backup", ioe);
            }

            // Write a file telling when this backup was started
            try
            {
                // The temp folder is new, so this creates the readme that endBackup later appends
                // to. A failure here is ignored and does not stop the backup.
                PrintWriter readme = new PrintWriter(
                    new OutputStreamWriter(
                        new ExFileOutputStream(new File(mBackupTempFolder, "readme.txt"))
                    )
                );
                readme.println(getBackupType() + "-ID: " + mBackupID);
                readme.println(getBackupType() + " started at: " + new Date());
                readme.close();
            }
            catch (IOException ignored)
            {
            }

            // Prepare for a new round of backups
            mCurrentCompletionSuccess = true;
            // The round counts as successful until an endBackup call or a bundling step reports a
            // failure.
            mCurrentCompletionMessage = new StringBuilder();
        }
        else
        {
            mLogger.log(mRMIName + ": Refuses backup because it was unguarded!");
            throw new ZXBackupException("Slave was not guarded, refusing to backup!");
        }
    }

    /**
     * Ends the round and wakes the ping thread through notifyAll so it exits. After an emergency
     * unguard, later endBackup calls of this round have no effect. Unguarding a slave that is not
     * guarded throws.
     */
    @Override
    public synchronized void unguardForBackup(boolean pWasUnguardedInEmergency) throws ZXBackupException
    {
        if (mIsGuarded)
        {
            mIsGuarded = false;
            mWasUnguardedInEmergency = pWasUnguardedInEmergency;
            notifyAll();
        }
        else
        {
            mLogger.log(mRMIName + ": Being unguarded, when it was not guarded. Error!");
            throw new ZXBackupException("Slave was not guarded!");
        }
    }

    /**
     * Method called when a backup has completed.
     *
     * @param pSuccess        Indicates whether backup succeeded
     * @param pStatusMessages A String containing status messages from backup
     */
    public synchronized void endBackup(boolean pSuccess, String pStatusMessages)
    {
        // Results arriving after an emergency unguard are dropped: no readme update, no ZIP and no
        // report to the master. After a normal unguard they are still processed.
        if (!mIsGuarded && mWasUnguardedInEmergency)
        {
            return;
        }
        // One failing part marks the whole round as failed. Messages are joined with CRLF.
        mCurrentCompletionSuccess &= pSuccess;
        if (mCurrentCompletionMessage.length() > 0)
        {
            mCurrentCompletionMessage.append("\r\n");
        }
        mCurrentCompletionMessage.append(pStatusMessages);
        mCurrentBackupsRunning--;
        // Earlier calls only collect results; the last one writes the readme, builds the ZIP and
        // reports.
        if (mCurrentBackupsRunning > 0)
        {
            return;
        }
        Date backupEndTime = new Date();
        // Appends to the readme that doBackup created.
        try (PrintWriter readme = new PrintWriter(
            new OutputStreamWriter(
                new ExFileOutputStream(new File(mBackupTempFolder, "readme.txt"), true)
            )
        ))
        {
            if (!mCurrentCompletionSuccess)
            {
                readme.println("There were errors during backup: ");
            }
            readme.println(mCurrentCompletionMessage);
            readme.println(getBackupType() + " completed at: " + backupEndTime);
            if (mBackupType.mSpecialCompletionSuccessMessage != null)
            {
                if (mCurrentCompletionSuccess)
                {
                    readme.println(mBackupType.mSpecialCompletionSuccessMessage);
                }
            }
        }
        catch (IOException ignored)
        {
        }

        // Bundle all files in the temp folder into the backup ZIP file
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date follows the fixed prefix so that name order is date order, which
        // removeOlderBackups relies on. Application prefix "App" and type prefix "Reg" give
        // "App-Reg - yyyy-MM-dd - <backup ID> - <component ID>.zip".
        final String backupFileName =
            getFilenamePrefix()
                + FILE_NAME_SEPARATOR
                + shortDateFormat.format(backupEndTime)
                + FILE_NAME_SEPARATOR
                + mBackupID
                + FILE_NAME_SEPARATOR
                + getComponentID() + BACKUP_ZIP_FILE_SUFFIX;

        try
        {
            CommandMonitor.execute(mRMIName + ": Bundling backup into ZIP file",
                mLogger, InternalServerException.class,
                monitor ->
                {
                    // When the round has already failed, nothing is bundled and the temp folder
                    // stays; the next doBackup clears it.
                    if (mCurrentCompletionSuccess)
                    {
                        try
                        {
                            // A failure here skips the ZIP but still removes the temp folder.
                            prepareForZipFile();
                        }
                        catch (IOException ioe)
                        {
                            mLogger.log("Error while preparing for backup ZIP file: " + Util.getStackTrace(ioe));
                            mCurrentCompletionSuccess = false;
                            mCurrentCompletionMessage
                                .append("\r\nError while preparing for backup ZIP file: ")
                                .append(ioe);
                        }

                        if (mCurrentCompletionSuccess)
                        {
                            File backupFile = new File(mBackupFolder, backupFileName);
                            boolean ioOK = true;
                            try (ZipOutputStream backupZipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile))))
                            {
                                // start with the info data file
                                ZipEntry zipInfoEntry = new ZipEntry(INFO_ENTRY_NAME);
                                // The version entry always comes first in the ZIP.
                                backupZipOutputStream.putNextEntry(zipInfoEntry);
                                // Holds the component ID and version separated by a blank, for
                                // example "DB 3.1".
                                IOUtil.writeStringData(backupZipOutputStream, getComponentID() + " " + getComponentVersionNumber());
                                backupZipOutputStream.closeEntry();

                                // include the other files
                                File[] tempFiles = mBackupTempFolder.listFiles();
                                if (tempFiles == null)
                                {
                                    throw
                                        new IOException("Unable to list files in " + mBackupTempFolder);
                                }
                                // Only plain files directly in the temp folder are added;
                                // subfolders are skipped.
                                for (File file : tempFiles)
                                {
                                    if (file.isFile())
                                    {
                                        ZipEntry zipEntry = new ZipEntry(file.getName());
                                        // If it's a ZIP file, don't compress it further
                                        if (file.getName().toLowerCase().endsWith(".zip"))
                                        {
                                            // The level stays in effect for later entries until
                                            // changed, so it is set for every file. Nested ZIP
                                            // files are written at level zero.
                                            backupZipOutputStream.setLevel(Deflater.NO_COMPRESSION);
                                        }
                                        else
                                        {
                                            backupZipOutputStream.setLevel(Deflater.DEFAULT_COMPRESSION);
                                        }
                                        backupZipOutputStream.putNextEntry(zipEntry);
                                        try (FileInputStream fileInputStream = new FileInputStream(file))
                                        {
                                            IOUtil.copyStreams(fileInputStream, backupZipOutputStream);
                                        }
                                        backupZipOutputStream.closeEntry();
                                    }
                                }
                            }
                            catch (IOException ioe)
                            {
                                mLogger.log("Error while creating backup ZIP file: " + Util.getStackTrace(ioe));
                                mCurrentCompletionSuccess = false;
                                mCurrentCompletionMessage
                                    .append("\r\nError while creating backup ZIP file: ")
                                    .append(ioe);
                                ioOK = false;
                            }

                            // Keeps a failed round from leaving a truncated ZIP that later pruning
                            // would count as a backup.
                            if (!ioOK)
                            {
                                // There was an I/O error. Delete the partially created file.
                                backupFile.delete();
                            }
                        }

                        // Attempt to remove the backup temp folder.
                        try
                        {
                            // Failing to remove the temp folder does not change the result; the
                            // next doBackup clears it.
                            IOUtil.removeDir(mBackupTempFolder);
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                });
        }
        catch (InternalServerException ise)
        {
            mLogger.log("Error while creating backup ZIP file: " + Util.getStackTrace(ise));
            mCurrentCompletionSuccess = false;
            mCurrentCompletionMessage
                .append("\r\nError while creating backup ZIP file: ")
                .append(ise);
        }

        mLogger.log(mRMIName + ": Backup complete (success: " + mCurrentCompletionSuccess + ")");
        // The report runs on its own thread so this synchronized method does not hold the monitor
        // during the remote call. The master receives the ZIP file name even when no ZIP was
        // written.
        new Thread("BackupSlaveEndOfBackup")
        {
            @Override
            public void run()
            {
                mLogger.log(mRMIName + ": Notifying backup master about completion");
                String statusString = mCurrentCompletionMessage.toString();
                try
                {
                    BackupMaster backupMaster = (BackupMaster) NetUtil
                        .lookupRMIObjectWithNamedSockets
                            ("//" + mRemoteHost,
                             mMasterRMIName,
                             mSSLFactoryProvider
                            );
                    backupMaster
                        .endBackup
                            (
                                mComponentName,
                                "//" + mLocalHost + ":" + mRMIPort + "/" + mRMIName,
                                mCurrentCompletionSuccess,
                                backupFileName,
                                statusString
                            );
                }
                catch (Exception e)
                {
                    // A master that cannot be reached is only logged with notification; the report
                    // is not retried.
                    mLogger.logAndNotify
                        (
                            mRMIName +
                                ": Could not notify backup master about end of backup: " +
                                e + "\r\n" +
                                "Completion message was: " +
                                statusString
                        );
                }
            }
        }.start();
    }

    /**
     * Returns the filename prefix that is to be used for the backup file name.
     * The prefix depends on the backup type and the application.
     *
     * @return the prefix for the backup filename.
     */
    private String getFilenamePrefix()
    {
        // Used both to name new files and to select old ones for pruning, so the two stay in step.
        return getApplicationPrefix() + "-" + mBackupType.mFileNamePrefix;
    }

    /**
     * Clears the backup temp folder and, for a regular backup, removes older backups.
     * <p/>
     * If this is a regular backup, meaning the mBackupType field is set to
     * <code>BackupMaster.BackupType.REGULAR</code>, then an old-style backup folder
     * is renamed, the old-style backup folder with the highest number is deleted,
     * and the oldest backup files beyond the number to keep are deleted.
     * <p/>
     * If this is not a regular backup, then only the temp folder is cleared.
     *
     * @throws ZXBackupException if any folder or file could not be deleted, with an appropriate message.
     */
    private void removeOlderBackups() throws ZXBackupException
    {
        // Clean temp folder
        try
        {
            // Removes temp data left by earlier rounds of this component, including rounds that
            // were never bundled.
            IOUtil.cleanTempFolder(TEMP_FILE_PREFIX + getComponentID());
        }
        catch (IOException ioe)
        {
            throw new ZXBackupException("Could not delete temp backup folder: " + TEMP_FILE_PREFIX + getComponentID(), ioe);
        }

        // If our backup type is regular, remove old version backup folders
        if (mBackupType == BackupMaster.BackupType.REGULAR)
        {
            // Old-style data moves to the folder name plus "0", so "backup" becomes "backup0", and
            // an empty folder with the original name replaces it.
            if (isOldStyleBackupFolder())
            {
                // If the backup folder exists with the old name, give it a new name
                File oldFlatBackupFolder = new File(mBackupFolder.getParent(), mBackupFolder.getName() + "0");
                if (!mBackupFolder.renameTo(oldFlatBackupFolder))
                {
                    throw new ZXBackupException("Could not rename backup folder " + mBackupFolder + " to " + oldFlatBackupFolder);
                }

                // Re-create the backup folder with the old name
                if (!mBackupFolder.mkdirs())
                {
                    throw new ZXBackupException("Backup folder " + mBackupFolder.getAbsolutePath() +
                        " could not be created");
                }
            }

            // Get names of all old-style backup folders
            final String backupFolderPrefix = mBackupFolder.getName();
            // Matches siblings whose name extends the backup folder name, such as "backup0" or
            // "backup1" next to "backup". A non-numeric suffix such as "backupOld" is skipped
            // below.
            File[] parentFolders = mBackupFolder.getParentFile().listFiles(
                (dir, name) -> !name.equals(backupFolderPrefix) &&
                    name.startsWith(backupFolderPrefix) &&
                    new File(dir, name).isDirectory()
            );

            if (parentFolders != null && parentFolders.length > 0)
            {
                // Find the old folder with the highest last digit
                int lastDigit = -1;
                for (File parentFolder : parentFolders)
                {
                    try
                    {
                        int lastDigitOfName = Integer.parseInt(
                            parentFolder.getName().substring(backupFolderPrefix.length())
                        );
                        lastDigit = Math.max(lastDigit, lastDigitOfName);
                    }
                    catch (NumberFormatException ignored)
                    {
                        // No last digit. Ignore this folder.
                    }
                }

                // Only the highest-numbered old folder is removed per regular backup: of "backup0"
                // to "backup2", only "backup2".
                if (lastDigit >= 0)
                {
                    // Now delete the folder with the highest last digit
                    File oldFlatBackupFolderToBeDeleted =
                        new File(mBackupFolder.getParent(), backupFolderPrefix + lastDigit);
                    try
                    {
                        IOUtil.removeDir(oldFlatBackupFolderToBeDeleted);
                    }
                    catch (IOException ioe)
                    {
                        throw new ZXBackupException("Could not delete backup folder: " + oldFlatBackupFolderToBeDeleted, ioe);
                    }
                }
            }

            // Now delete any backup files that we don't want to keep
            File[] backupFiles =
                mBackupFolder.listFiles(new FilenameFilterStartsWith(getFilenamePrefix(),
                    getComponentID() + BACKUP_ZIP_FILE_SUFFIX));
            // Runs before the new ZIP is written, so afterwards at most mOldBackupsToKeep + 1
            // backups exist. Keeping 3 of 5 matching files deletes the 2 alphabetically first,
            // which are the oldest by date. Within one day the order follows the backup ID as
            // text. A keep count of 0 deletes them all.
            if (backupFiles != null && backupFiles.length > mOldBackupsToKeep)
            {
                // Delete the alphabetically first file names until only the
                // number of backups to keep remains.
                TreeSet<String> fileNames = new TreeSet<>();
                for (File f : backupFiles)
                {
                    fileNames.add(f.getName());
                }
                do
                {
                    String firstBackupFileName = fileNames.first();
                    File firstBackupFile = new File(mBackupFolder, firstBackupFileName);
                    try
                    {
                        // A file that cannot be deleted aborts the backup, because doBackup passes
                        // the exception on.
                        Files.delete(firstBackupFile.toPath());
                    }
                    catch (IOException ioe)
                    {
                        throw new ZXBackupException("Could not delete previous backup file: " + firstBackupFile, ioe);
                    }
                    fileNames.remove(firstBackupFileName);
                }
                while (fileNames.size() > mOldBackupsToKeep);
            }
        }
    }

    /**
     * Indicates whether flat backup naming scheme is to be used.
     * If so, the existing backup folder is renamed and re-created.
     * <p/>
     * This method is only consulted if this is a regular backup.
     *
     * @return <code>true</code> if flat backup naming scheme should be used
     */
    protected abstract boolean isOldStyleBackupFolder();

    /**
     * Returns the component ID of this backup class.
     *
     * @return the component ID
     */
    protected abstract String getComponentID();

    /**
     * Returns the application component version number.
     *
     * @return the component version number
     */
    protected abstract String getComponentVersionNumber();

    /**
     * Returns the application prefix to be used in backup file names.
     *
     * @return the prefix for the backup filename
     */
    protected abstract String getApplicationPrefix();

    /**
     * Prepares the files in the backup temp folder for inclusion in a backup ZIP file.
     * <p/>
     * The default implementation is empty.
     *
     * @throws IOException if something goes wrong.
     */
    protected void prepareForZipFile() throws IOException
    {
    }

    /**
     * Synchronized so a new folder cannot take effect partway through doBackup or endBackup.
     */
    public synchronized void setBackupFolder(File pBackupFolder)
    {
        mBackupFolder = pBackupFolder;
    }

    public synchronized void setOldBackupsToKeep(int pOldBackupsToKeep)
    {
        mOldBackupsToKeep = pOldBackupsToKeep;
    }

    /**
     * Valid only after guardForBackup has set the backup type.
     */
    protected String getBackupType()
    {
        return mBackupType.mBackupTypeText;
    }

    /**
     * Is called when the backup class detects that the backup master is no longer running.
     * Empty by default; override to react to that (emergency) condition.
     */
    protected void notifyBackupMasterLost()
    {
        // Do nothing by default. See function description.
    }
}
