package com.mitevik.lib.backup;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.CommandMonitor;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Restores a backup ZIP file that is referenced by a <tt>backupRestore.ini</tt> file.
 *
 * Usage:
 * <ol>
 * <li>Create a {@link BackupRestorer} via {@link BackupRestorer#initBackupRestorer(String, String, File)}. If
 * the method returns null, there is no backup to restore.</li>
 * <li>Configure the entries to restore with {@link #addFile(String, String)}, {@link #addFolder(String, String)},
 * {@link #skipFile(String)} and optionally {@link #setDefaultTargetFolder(File)}. Without a default target folder,
 * an entry that is neither configured nor skipped makes the restore fail with an {@link IOException}.</li>
 * <li>Call {@link BackupRestorer#restore(File, EMailNotifyLogger)} and wait for it to finish.</li>
 * </ol>
 * The messages written during the restore are available via {@link #getLog()}.
 */
public class BackupRestorer
{
    private final String mComponentID;
    private final ZVersionNumber mCurrentComponentVersionNumber;
    private ZVersionNumber mBackupVersionNumber;
    private final MitevikProperties mIniFile;
    private File mZipFile;
    private File mDefaultTargetFolder;
    private final HashMap<String, ZFileInfo> mFiles;
    private final TreeSet<String> mSkipFiles;
    private final Logger mLogger;

    public static final String INI_FILE_NAME = "backupRestore.ini";
    public static final String LOG_FILE_NAME = "backupRestore.log";
    public static final String INI_ENTRY_NAME = "BackupFile";
    private static final String TEMP_FILE_PREFIX = "MiteVikBackupRestore";

    /**
     * Allocate a new {@link BackupRestorer} to restore a backup specified in <tt>backupRestore.ini</tt>.
     *
     * The backupRestore.ini must be in the given directory and must point to the backup zip
     * to restore. Log messages are appended to <tt>backupRestore.log</tt> in the same directory.
     *
     * @param	componentID
     *            ID of the component that is calling this method. The content of backupVersionInfo.txt
     *            in the backup zip must start with this ID.
     *
     * @param	componentVersionNumber
     *            Version number of the component doing the restore. The backup must not have a greater
     *            version number.
     *
     * @param	componentCurrentDirectory
     *            The directory containing the <tt>backupRestore.ini</tt>. A relative backup zip path in the
     *            ini file is resolved against this directory.
     *
     * @return
     *			A new {@link BackupRestorer}, or null if no ini file was found.
     *
     * @throws	IOException
     *			If the log file cannot be opened, the ini file has no backup zip entry,
     *			or the zip file denoted does not exist.
     */
    public static BackupRestorer initBackupRestorer(String componentID, String componentVersionNumber,
        File componentCurrentDirectory) throws IOException
    {
        // The ini file alone triggers a restore. If the file is missing, or a directory has that
        // name, the method returns null instead of failing.
        File iniFile = new File(componentCurrentDirectory, INI_FILE_NAME);
        if(iniFile.exists() && iniFile.isFile())
        {
            try
            {
                // The log is opened in append mode, so messages from earlier restore attempts are
                // kept in the same file.
                BufferedWriter log = new BufferedWriter(
                    new FileWriter(
                        new File(componentCurrentDirectory, LOG_FILE_NAME), true));
                try
                {
                    return new BackupRestorer(componentID, componentVersionNumber, new MitevikProperties(iniFile),
                        componentCurrentDirectory, log);
                }
                catch(IOException | RuntimeException e)
                {
                    log.close();
                    throw e;
                }
            }
            catch(IOException ex)
            {
                throw new IOException("Trying to restore backup according to " + INI_FILE_NAME
                    + ", but unable to open " + LOG_FILE_NAME + ". Cause: " + Util.getStackTrace(ex));
            }
        }
        else
        {
            return null;
        }
    }

    private BackupRestorer(String componentID, String componentVersionNumber, MitevikProperties iniFile,
        File currentDirectory, BufferedWriter log) throws IOException
    {
        mComponentID = componentID;
        mCurrentComponentVersionNumber = new ZVersionNumber(componentVersionNumber);
        mIniFile = iniFile;
        mLogger = new Logger(log, mComponentID);
        String backupZipLocation = mIniFile.getIniString(INI_ENTRY_NAME, null);
        if(backupZipLocation == null)
        {
            mLogger.log("Unable to find entry '" + INI_ENTRY_NAME + "' in " + INI_FILE_NAME);
            throw new IOException("Unable to find entry '" + INI_ENTRY_NAME + "' in " + INI_FILE_NAME);
        }
        mZipFile = new File(backupZipLocation);
        if(!mZipFile.isAbsolute()) //relative paths are resolved against the folder where the ini file was found
        {
            mZipFile = new File(currentDirectory, backupZipLocation);
        }
        if(!mZipFile.exists() || !mZipFile.isFile())
        {
            mLogger.log("Value " + mZipFile.getAbsolutePath() + " for entry '" + INI_ENTRY_NAME
                + "' in " + INI_FILE_NAME + " does not point to a valid ZIP file");
            throw new IOException("Value " + mZipFile.getAbsolutePath() + " for entry '" + INI_ENTRY_NAME
                + "' in " + INI_FILE_NAME + " does not point to a valid ZIP file");
        }//else, we know that mZipFile is pointing to one
        mFiles = new HashMap<String, ZFileInfo>();
        mSkipFiles = new TreeSet<String>();
    }

    /**
     * Add a <b>single file</b> to be restored.
     * If more than 1 file should be restored, you have to invoke this method for each file separately.
     *
     * @param	filenameInZip
     *            The filename in the zip. Must be the <b>exact</b> entry name. The file is restored
     *            under the same name.
     *
     * @param	targetFolder
     *            Path of the target folder, where the file should be restored to.
     */
    public void addFile(String filenameInZip, String targetFolder)
    {
        // A second call with the same entry name replaces the earlier mapping. A configured entry
        // is restored even if it was also passed to skipFile, because restore checks mFiles first.
        mFiles.put(filenameInZip, new ZFileInfo(filenameInZip, targetFolder, true));
    }

    /**
     * Add a <b>folder</b> to be restored.
     * The folder is expected as a nested zip entry named <tt>&lt;folderNameInZip&gt;.zip</tt>.
     * If more than one folder should be restored, you have to invoke this method for each folder.
     *
     * @param	folderNameInZip
     *            The folder name, without the ".zip" ending.
     *
     * @param	targetFolder
     *            Path of the parent folder, where the folder should be restored to.
     */
    public void addFolder(String folderNameInZip, String targetFolder)
    {
        // The map key carries ".zip" so it matches the entry name, while ZFileInfo gets the bare
        // name. The folder is therefore restored as targetFolder/folderNameInZip. Example:
        // addFolder("data", "/opt/x") matches entry "data.zip" and restores into "/opt/x/data".
        mFiles.put(folderNameInZip + ".zip", new ZFileInfo(folderNameInZip, targetFolder, false));
    }

    /**
     * Marks an entry in the backup zip to be ignored during restore.
     *
     * @param	filenameInZip
     *            The <b>exact</b> entry name in the zip.
     */
    public void skipFile(String filenameInZip)
    {
        mSkipFiles.add(filenameInZip);
    }

    /**
     * By default, the restore fails with an {@link IOException} if an entry that is neither configured
     * with {@link #addFile(String, String)} or {@link #addFolder(String, String)} nor skipped with
     * {@link #skipFile(String)} is encountered in the zip archive.
     * If a default folder was set with this method, such entries are restored to the given folder instead.
     *
     * @param	folder
     *            The folder to restore all entries not explicitly configured for restore to.
     */
    public void setDefaultTargetFolder(File folder)
    {
        mDefaultTargetFolder = folder;
    }

    /**
     * Start the restore process. Throws an exception, if anything goes wrong.
     *
     * If successful, the method deletes the <tt>backupRestore.ini</tt> as the last step, so that a restore
     * that did not finish will be attempted again on the next start.
     *
     * @param	backupNativeFilesTo
     *            Optional properties file that receives settings from the <tt>backupRestore.ini</tt>.
     *            An ini entry <tt>&lt;name&gt;_key</tt> (where &lt;name&gt; is the name of this file) is
     *            copied as <tt>key</tt> only if the key is not yet set in this file; an entry
     *            <tt>&lt;name&gt;!_key</tt> always overwrites <tt>key</tt>. May be null to skip this step.
     *
     * @param	exLogger
     *            An {@link EMailNotifyLogger} passed on to the {@link CommandMonitor} running the restore.
     *
     * @throws IOException
     *            If anything goes wrong. Partially restored files may then exist, and the
     *            <tt>backupRestore.ini</tt> is not deleted.
     */
    public void restore(File backupNativeFilesTo, EMailNotifyLogger exLogger) throws IOException
    {
        CommandMonitor.execute(
            "Restoring backup from zip file " + getZipFileName(),
            exLogger,
            IOException.class,
            monitor -> {
                    mLogger.log("==BACKUP RESTORE START=====================================================");
                    mLogger.log("Starting backup restore from file " + mZipFile.getAbsolutePath());
                    try {
                        // Uses the same prefix as the temp files created in restoreFolder.
                        IOUtil.cleanTempFolder(TEMP_FILE_PREFIX + mComponentID);

                        //verify backup info data
                        try(ZipFile zipFile = new ZipFile(mZipFile)) {
                            ZipEntry backupVersionInfo = zipFile.getEntry("backupVersionInfo.txt");
                            if (backupVersionInfo == null) {
                                throw new IOException("Not a valid backup ZIP file for component " + mComponentID
                                        + " (entry  backupVersionInfo.txt is missing)");
                            } else {
                                try (InputStream in = zipFile.getInputStream(backupVersionInfo)) {
                                    verifyInfoData(IOUtil.readStringData(in, StandardCharsets.US_ASCII.name()));
                                }
                            }
                        }

                        TreeSet<String> retryFiles = null;
                        TreeSet<String> failedFiles = new TreeSet<>();
                        while(true) { //first pass extracts all entries, further passes only retry entries that failed
                            // Declared outside the try so the catch below can report the entry
                            // being processed.
                            ZipEntry zipEntry = null;
                            // ZipInputStream reads forward only, so each pass reopens the zip file
                            // from the start.
                            try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(mZipFile)))) {
                                while((zipEntry = zipIn.getNextEntry()) != null)
                                {
                                    // backupVersionInfo.txt was already checked above and is never
                                    // extracted.
                                    if((retryFiles == null || retryFiles.contains(zipEntry.getName())) && !"backupVersionInfo.txt".equals(zipEntry.getName()))
                                    {
                                        try {
                                            // Lookup order is configured entries first, then
                                            // skipped entries, then the default folder. Without a
                                            // default folder, an unknown entry aborts the whole
                                            // restore.
                                            ZFileInfo confInfo = mFiles.get(zipEntry.getName());
                                            if(confInfo != null)
                                            {
                                                if(confInfo.mIsFile)
                                                {
                                                    restoreFile(confInfo.mTarget, zipIn);
                                                    mLogger.log("File " + zipEntry.getName() + " restored");
                                                }
                                                else
                                                {
                                                    // When a folder entry is retried in a later pass,
                                                    // restoreFolder clears and rebuilds the folder from
                                                    // scratch.
                                                    restoreFolder(confInfo.mTarget, zipIn);
                                                }
                                            }
                                            else if(!mSkipFiles.contains(zipEntry.getName()))
                                            {//file found in zip, but skipping not requested
                                                if(mDefaultTargetFolder != null)
                                                {//default extract
                                                    // resolveInFolder rejects entry names that would
                                                    // land outside the default folder.
                                                    restoreFile(resolveInFolder(mDefaultTargetFolder, zipEntry.getName()), zipIn);
                                                }
                                                else
                                                {
                                                    throw new IOException("Not a valid backup ZIP file for component " + mComponentID
                                                            + ". Unexpected file " + zipEntry.getName()
                                                            + " found in ZIP file.");
                                                }
                                            }
                                        }
                                        catch (FileNotRestoredException e)
                                        {
                                            // Only FileNotRestoredException leads to a retry. Any
                                            // IOException ends the restore at once through the
                                            // outer catch.
                                            mLogger.log("Failed to extract file " + zipEntry.getName() + ", will try again");
                                            failedFiles.add(zipEntry.getName());
                                        }
                                    } //else: skipped, since not in retry list
                                    zipIn.closeEntry();
                                }
                            }
                            catch(IOException e)
                            {
                                mLogger.log("Error during backup restore");
                                if(zipEntry != null)
                                {
                                    mLogger.log("Currently working on entry " + zipEntry.getName());
                                }
                                mLogger.log("Cause: " + Util.getStackTrace(e));
                                throw e;
                            }
                            // Passes repeat until one finishes without a failed entry, or until a
                            // pass restores none of the retried entries.
                            if(failedFiles.isEmpty())
                            {//need no more retries, done
                                break;
                            }
                            else
                            {//prepare for next try
                                if(retryFiles != null && failedFiles.equals(retryFiles))
                                {
                                    mLogger.log("Unable to restore entries " + failedFiles);
                                    throw new IOException("Unable to restore entries " + failedFiles);
                                }
                                retryFiles = failedFiles;
                                failedFiles = new TreeSet<>();
                            }
                        }

                        //all files now successfully restored
                        mLogger.log("All files restored successfully");
                        if(backupNativeFilesTo != null) {
                            //ini entries "<name>_key" are copied to "key" only if "key" is not yet set,
                            //ini entries "<name>!_key" always overwrite "key"
                            String fileNamePrefix = backupNativeFilesTo.getName() + "_";
                            // "<name>!_" never matches the "<name>_" branch, because '!' differs
                            // from '_' at that position, so the two branches exclude each other.
                            // Example with a file named "app.cfg": ini key "app.cfg_port" sets
                            // "port" only if it is unset, and "app.cfg!_port" always sets "port".
                            String fileNamePrefix2 = backupNativeFilesTo.getName() + "!_";
                            int prefixLength = fileNamePrefix.length();
                            // The target file is loaded only once a matching key is found, and it
                            // is stored only in that case.
                            MitevikProperties backupIniFile = null;
                            for (String key : mIniFile.keySet()) {
                                if (key.startsWith(fileNamePrefix))
                                {
                                    String realKey = key.substring(prefixLength);
                                    if (backupIniFile == null)
                                    {
                                        backupIniFile = new MitevikProperties(backupNativeFilesTo);
                                    }
                                    //don't override an already existing value
                                    if (backupIniFile.getIniString(realKey, null) == null) {
                                        backupIniFile.setIniString(realKey, mIniFile.getIniString(key, ""));
                                    }
                                } else if (key.startsWith(fileNamePrefix2))
                                {
                                    // The second prefix is one character longer, hence
                                    // prefixLength + 1.
                                    String realKey = key.substring(prefixLength + 1);
                                    if (backupIniFile == null)
                                    {
                                        backupIniFile = new MitevikProperties(backupNativeFilesTo);
                                    }
                                    backupIniFile.setIniString(realKey, mIniFile.getIniString(key, ""));
                                }
                            }

                            if (backupIniFile != null) {
                                backupIniFile.store();
                            }
                        }

                        try {
                            //log the settings used for this restore
                            Iterator<String> it = mIniFile.getKeysInFileSequence();
                            mLogger.log("---------------------------------------------------------------------------");
                            mLogger.log("Backup restored with settings following below");
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = mIniFile.get(key);
                                mLogger.log(key + "=" + value);
                            }
                            mLogger.log("---------------------------------------------------------------------------");
                        }
                        catch(MitevikProperties.InvalidEmptyPropertiesFileException e)
                        {
                            //no settings to log, proceed with deleting the ini file
                        }
                        mLogger.log("Deleting " + INI_FILE_NAME);
                        // Deleting the ini file is the last step. Any earlier exception leaves it
                        // in place, so the restore runs again on the next startup.
                        if(mIniFile.getmPropertiesFile().delete())
                        {
                            mLogger.log("Backup restore complete");
                        }
                        else
                        {
                            mLogger.log("WARNING: Unable to delete " + INI_FILE_NAME + " file. As long as "
                                    + "this file is still present, the system will attempt another backup restore during the "
                                    + "next startup!!!");
                            // The restore is reported as failed even though every file was
                            // restored, because the remaining ini file would trigger another
                            // restore.
                            throw new IOException("WARNING: Unable to" + "elete " + INI_FILE_NAME + " file. As long as "
                                    + "this file is still present, the system will attempt another backup restore during the "
                                    + "next startup!!!");
                        }
                    }
                    finally {
                        mLogger.log("==BACKUP RESTORE END=======================================================");
                        mLogger.log("");
                        // The log writer is closed after every call. A second restore on the same
                        // instance fails on its first log call, while getLog still returns the
                        // collected messages.
                        mLogger.close();
                    }
            });
    }

    private void restoreFile(File targetFile, ZipInputStream zipIn) throws IOException, FileNotRestoredException {
        // Only fileOut is closed here, and zipIn stays open for the caller's next entry. Reads
        // from a ZipInputStream end at the end of the current entry, so only this entry's data is
        // copied.
        try (BufferedOutputStream fileOut = new BufferedOutputStream(new ExFileOutputStream(targetFile))) {
            IOUtil.copyStreams(zipIn, fileOut);
        }
        //the file must be readable after writing, otherwise the entry is retried by the caller
        if (!targetFile.exists() || !targetFile.canRead()) {
            // A file that was written but cannot be read is reported separately, so the caller
            // retries it instead of aborting.
            throw new FileNotRestoredException();
        }
    }

    /**
     * Restores a folder that is stored as a nested zip entry. The target folder is cleared first, the nested
     * zip is extracted to a temp file and each of its entries is then restored into the target folder.
     * Entries that could not be restored are retried in further passes over the temp file.
     */
    private void restoreFolder(File targetFolder, ZipInputStream nested) throws IOException, FileNotRestoredException {
        //ensure the target folder exists and is empty
        File tempFile = null;
        try {
            if (targetFolder.exists()) {
                if (targetFolder.isDirectory()) {
                    IOUtil.removeDir(targetFolder);
                } else {
                    if (!targetFolder.delete()) {
                        throw new IOException("Could not delete existing file " + targetFolder);
                    }
                }
            }
            // mkdirs returns false if the folder still exists, so a folder that removeDir could
            // not remove fails here.
            if (!targetFolder.mkdirs()) {
                throw new IOException("Could not create target folder " + targetFolder);
            }
            // The nested zip is copied to a temp file because it must be read once per pass, and
            // the outer stream can be read only once.
            tempFile = File.createTempFile(TEMP_FILE_PREFIX + mComponentID, ".zip");
            // A FileNotRestoredException for the temp file propagates, so the caller retries the
            // whole folder.
            restoreFile(tempFile, nested);
            mLogger.log("Temp file for folder " + targetFolder.getName() + " extracted");
            TreeSet<String> retryFiles = null;
            TreeSet<String> failedFiles = new TreeSet<>();
            while(true)
            {
                ZipEntry tempEntry = null;
                try (ZipInputStream tempIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(tempFile)))) {
                    while ((tempEntry = tempIn.getNextEntry()) != null) {
                        if((retryFiles == null || retryFiles.contains(tempEntry.getName())))
                        {//is a real target that yet needs to be unzipped/retried?
                            try
                            {
                                // Sub-entries are resolved with the same containment check as
                                // top-level entries.
                                restoreFile(resolveInFolder(targetFolder, tempEntry.getName()), tempIn);
                            }
                            catch(FileNotRestoredException e) {
                                mLogger.log("Failed to extract file " + tempEntry.getName() + ", will try again");
                                failedFiles.add(tempEntry.getName());
                            }
                        }
                        tempIn.closeEntry();
                    }
                } catch (IOException e) {
                    mLogger.log("Error during backup restore while restoring folder " + targetFolder);
                    if (tempEntry != null) {
                        mLogger.log("Currently working on sub-entry " + tempEntry.getName());
                    }
                    throw e;
                }
                if(failedFiles.isEmpty())
                {
                    break;
                }
                else
                {
                    if(retryFiles != null && failedFiles.equals(retryFiles))
                    {
                        mLogger.log("Unable to restore sub-entries " + failedFiles + " of folder " + targetFolder);
                        throw new IOException("Unable to restore sub-entries " + failedFiles + " of folder " + targetFolder);
                    }
                    retryFiles = failedFiles;
                    failedFiles = new TreeSet<>();
                }
            }
            mLogger.log("Folder " + targetFolder.getName() + " restored");
        }
        finally
        {
            try {
                if (tempFile != null) {
                    // Runs on success and on failure, so no temp file is left behind after a pass.
                    Files.deleteIfExists(tempFile.toPath());
                }
            }catch(IOException e)
            {
                //deleting the temp file is best effort only
            }
        }
    }

    private static File resolveInFolder(File folder, String entryName) throws IOException
    {
        File target = new File(folder, entryName);
        // Both sides are canonicalised, so ".." segments and symbolic links are resolved before
        // comparing. Path.startsWith compares whole name elements, so "/base2/x" does not count as
        // inside "/base". Example: entry "../etc/x" under folder "/opt/app" resolves to
        // "/opt/etc/x" and is rejected.
        File base = new File(folder, ".").getCanonicalFile();
        if(!target.getCanonicalFile().toPath().startsWith(base.toPath()))
        {
            throw new IOException("Entry " + entryName + " lies outside of target folder " + folder);
        }
        return target;
    }

    private void verifyInfoData(String info) throws IOException
    {
        if(!info.startsWith(mComponentID))
        {
            throw new IOException("Not a valid backup ZIP file for component " + mComponentID
                + " (incorrect component ID in backupVersionInfo.txt)");
        }
        try
        {
            // The single character after the ID is skipped as a separator. Example: ID "ABC" with
            // info "ABC 2.3-beta4" parses "2.3-beta4".
            mBackupVersionNumber = new ZVersionNumber(info.substring(mComponentID.length() + 1));
            // Equal versions are accepted. Only a backup newer than the running component is
            // rejected.
            if(!mCurrentComponentVersionNumber.isGreaterOrEqual(mBackupVersionNumber))
            {
                throw new IOException("Not a valid backup ZIP file for component " + mComponentID + " (version number "
                    + mBackupVersionNumber + " in backupVersionInfo.txt is greater than current version number "
                    + mCurrentComponentVersionNumber + ")");
            }
        }
        catch(NumberFormatException | StringIndexOutOfBoundsException e)
        {
            // The NumberFormatException from ZVersionNumber is turned into an IOException, so
            // callers handle a single exception type.
            throw new IOException("Not a valid backup ZIP file for component " + mComponentID
                + " (invalid version number in backupVersionInfo.txt)");
        }
    }

    public String getZipFileName() {
        return mZipFile.getAbsolutePath();
    }

    public String getLog()
    {
        // Holds only the message texts, without timestamp or component ID.
        return mLogger.mLog.toString();
    }

    public ZVersionNumber getBackupVersionNumber()
    {
        // Null until restore has read backupVersionInfo.txt.
        return mBackupVersionNumber;
    }

    private static class ZFileInfo {
        public final File mTarget;
        public final boolean mIsFile;

        private ZFileInfo(String fileNameInZip, String targetDirectory, boolean isFile) {
            // For files fileNameInZip is the full entry name, and for folders it is the name
            // without ".zip". The target is always that name inside targetDirectory.
            this.mTarget = new File(targetDirectory, fileNameInZip);
            this.mIsFile = isFile;
        }
    }

    /**
     * Signals a written file that is not readable afterwards. Callers retry the entry in a later
     * pass rather than aborting.
     */
    private static class FileNotRestoredException extends Exception
    {

    }

    private static class Logger {

        private final BufferedWriter mLogFile;
        private final StringBuilder mLog;
        private final String mComponentID;
        private final String mLinebreak;
        private final SimpleDateFormat mDateFormat;

        private Logger(BufferedWriter logFile, String componentID)
        {
            mLogFile = logFile;
            mLog = new StringBuilder();
            mComponentID = componentID;
            mLinebreak = System.lineSeparator();
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        }

        public void log(String message) throws IOException {
            // Each message is flushed at once, so the file holds every message up to a crash. File
            // lines carry a timestamp and the component ID, while the in-memory copy holds only
            // the message.
            mLogFile.write(mDateFormat.format(new Date()));
            mLogFile.write(" ");
            mLogFile.write(mComponentID);
            mLogFile.write(": ");
            mLogFile.write(message);
            mLogFile.write(mLinebreak);
            mLogFile.flush();
            mLog.append(message);
            mLog.append(mLinebreak);
        }

        public void close() throws IOException {
            mLogFile.close();
        }
    }

    /**
     * Version strings have the form base-increment. The base is "major" or "major.minor", and the
     * increment is "alphaN", "betaN" or a plain number N.
     */
    public static class ZVersionNumber {

        private final long mValue;
        private final String mFullVersion;

        public ZVersionNumber(String fullVersionNumber)
        {
            // A version without '-' is rejected with NumberFormatException, as is any part that is
            // not a number.
            int index = fullVersionNumber.indexOf('-');
            if(index > -1)
            {
                mFullVersion = fullVersionNumber;
                String baseVersion = fullVersionNumber.substring(0, index);
                String increment = fullVersionNumber.substring(index + 1);
                long base = -1;
                index = baseVersion.indexOf('.');
                if(index > -1)
                {
                    // Example: "3.14-beta7" gives base 3*100000+14 = 300014 and value
                    // (300014*10+2)*100000+7 = 300014200007. "3.14-5" gives 300014300005, so the
                    // release ranks above the beta. Ordering holds only while minor and N stay
                    // below 100000.
                    base = Long.parseLong(baseVersion.substring(0, index)) * 100000
                        + Long.parseLong(baseVersion.substring(index + 1));
                }
                else
                {
                    base = Long.parseLong(baseVersion);
                }
                //encode the release stage so that alpha < beta < release for the same base version
                if(increment.startsWith("alpha"))
                {
                    mValue = (base *10 + 1) * 100000 + Long.parseLong(increment.substring("alpha".length()));
                }
                else if(increment.startsWith("beta"))
                {
                    mValue = (base *10 + 2) * 100000 + Long.parseLong(increment.substring("beta".length()));
                }
                else
                {
                    mValue = (base *10 + 3) * 100000 + Long.parseLong(increment);
                }
            }
            else
            {
                throw new NumberFormatException(fullVersionNumber);
            }
        }

        public boolean isGreaterOrEqual(ZVersionNumber other)
        {
            return mValue >= other.mValue;
        }

        public String toString()
        {
            // Returns the version string exactly as it was given.
            return mFullVersion;
        }
    }

}
