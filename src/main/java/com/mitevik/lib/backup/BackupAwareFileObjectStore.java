/*
 * Extends the file object store so its work folder can be zipped on a background thread while
 * writes go on. Any key about to be overwritten, renamed or deleted is first copied into the
 * archive in its old state. doBackup builds a doubly linked list of BackupFile nodes from the
 * folder listing plus in-memory replacements, then starts run on a new thread, which walks the
 * list with mCurrentFile as cursor. Mutating methods call backupFile, which queues the matching
 * node on mPriorityFiles and blocks until run has archived it. The result goes to the backup slave
 * through endBackup, and file operations are retried with growing waits.
 */
package com.mitevik.lib.backup;

import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.FilenameFilterStartsWith;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An object store that can index files on disk so that the whole store can
 * be backed up.
 * Thread-safe, uses synchronization.
 */
public class BackupAwareFileObjectStore extends FileObjectStore implements Runnable
	{
	private File mBackupFile;
	private SandboxBackupType mSandboxBackupType;
	private BackupFileFilter mBackupFileFilter;
	private BackupSlaveBaseImpl mBackupSlave;
	/**
	 * Counts only the files listed from disk, not names added only from in-memory replacements.
	 */
	private int mFileCount;

	/**
	 * Nodes requested by writers; run takes from the front of this queue before moving the cursor,
	 * locking the Vector itself, the same monitor its add uses.
	 */
	private final Vector<BackupFile> mPriorityFiles = new Vector<BackupFile>();
	/**
	 * Next node in folder order still to process; null when no backup is running or none are left.
	 */
	private volatile BackupFile mCurrentFile;
	private volatile boolean mBackupInProgress;
	/**
	 * Holds the failure that ended run, and is also set by emergencyAbortBackup so the loop stops
	 * after its current file.
	 */
	private volatile Throwable mBackupException;

	public BackupAwareFileObjectStore(String workFolder, GatekeeperChecker gatekeeperChecker) throws ZXObjectStoreException
		{
		super(workFolder, gatekeeperChecker);
		}

	public synchronized void doBackup(BackupSlaveBaseImpl backupSlave, File backupDir, SandboxBackupType sandboxBackupType, BackupFileFilter backupFileFilter) throws ZXBackupException
		{
		if (mBackupInProgress)
			{throw new ZXBackupException("Backup already in progress");}

		mBackupSlave = backupSlave;
		// For a work folder named store this is store.zip in backupDir; an existing archive is
		// never overwritten.
		mBackupFile = new File(backupDir, mWorkFolder.getName() + ".zip");
		mSandboxBackupType = sandboxBackupType;
		mBackupFileFilter = backupFileFilter;
		if (mBackupFile.exists())
			{throw new ZXBackupException("Backup file " + mBackupFile + " already exists");}

		File[] files = mWorkFolder.listFiles((dir, name) -> (mBackupFileFilter == null || mBackupFileFilter.isBackedUp(name)));

		// listFiles returns null if the work folder is missing or cannot be read
		if (files == null)
			{
			// Fails without starting the thread, so mBackupInProgress stays false.
			mBackupSlave.endBackup(false, "Invalid folder to back up " + mWorkFolder);
			return;
			}

		// getReplacedFiles returns a fresh set, so removing names below leaves the filter
		// untouched; what remains are replacements with no file on disk.
		TreeSet<String> filesToBackupFromMemory = null;
		if (backupFileFilter != null)
			{filesToBackupFromMemory = backupFileFilter.getReplacedFiles();}

		BackupFile tail = null;
		for (File file : files)
			{
			// The first node becomes the cursor head; each later constructor links itself after
			// tail.
			if (tail == null)
				{
				tail = new BackupFile(file, null);
				mCurrentFile = tail;
				}
			else
				{tail = new BackupFile(file, tail);}

			if (filesToBackupFromMemory != null)
				{filesToBackupFromMemory.remove(file.getName());}
			}

		if (filesToBackupFromMemory != null)
			{
			for (final String filename : filesToBackupFromMemory)
				{
				tail = new BackupFile(new File(mWorkFolder, filename), tail);
				// With an empty folder listing, the first in-memory node has no predecessor and
				// must become the head.
				if (tail.mPrevious == null)
					{mCurrentFile = tail;}
				}
			}

		mFileCount = files.length;
		// Set before the thread starts, so run and backupFile see the backup as active from its
		// first step.
		mBackupInProgress = true;
		mBackupException = null;
		new Thread(this, "BackupAwareFileObjectStore").start();
		}

	public synchronized void emergencyAbortBackup()
		{
		// Does not stop run at once: the loop throws this after finishing its current file, and
		// the finally block reports the failure.
		if (mBackupInProgress)
			{mBackupException = new InterruptedException("Backup aborted by emergency unguard");}
		}

	@Override public void run()
		{
		long startTime = System.currentTimeMillis();

		try (ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(mBackupFile)))
			{
			// A priority node stays in the list, so when the cursor reaches it later mIsBackedUp
			// is already true and it is skipped.
			while (mCurrentFile != null)
				{
				BackupFile fileToBackUp;
				boolean wasPriorityFile;
				synchronized(mPriorityFiles)
					{
					if (mPriorityFiles.isEmpty())
						{
						fileToBackUp = mCurrentFile;
						wasPriorityFile = false;
						}
					else
						{
						fileToBackUp = mPriorityFiles.remove(0);
						wasPriorityFile = true;
						}
					}

				if (!fileToBackUp.mIsBackedUp)
					{
					String entryName = fileToBackUp.mFile.getName();
					// A replacement wins over a disk file of the same name; a name with neither
					// gets no entry but is still marked complete.
					boolean replaceFileFromMemory = (mBackupFileFilter != null && mBackupFileFilter.isReplaced(entryName));
					if (fileToBackUp.mFile.exists() || replaceFileFromMemory)
						{
						outputStream.putNextEntry(new ZipEntry(entryName));
						if (replaceFileFromMemory)
							{mBackupFileFilter.writeReplacedFile(entryName, outputStream);}
						else
							{
							try (FileInputStream inputStream = new FileInputStream(fileToBackUp.mFile))
								{
								IOUtil.copyStreams(inputStream, outputStream);
								}
							}

						outputStream.closeEntry();
						}

					// Called even when no entry was written, otherwise a writer waiting on a
					// vanished file would wait until the backup ends.
					fileToBackUp.backupComplete();
					}

				if (mBackupException != null)
					{throw mBackupException;}

				// The cursor moves only on a sequential step, so serving a priority node does not
				// skip the current one.
				if (!wasPriorityFile)
					{mCurrentFile = mCurrentFile.mNext;}
				}

			if (mSandboxBackupType == SandboxBackupType.SANDBOX_WITH_INDICATOR_FILE)
				{
				// Empty marker entry, written after all files and only for
				// SANDBOX_WITH_INDICATOR_FILE.
				outputStream.putNextEntry(new ZipEntry("sandbox.dat"));
				outputStream.closeEntry();
				}
			}
		catch (Throwable t)
			{mBackupException = t;}
		finally
			{
			synchronized(this)
				{
				// release waiting threads
				mBackupInProgress = false;
				// Marks every unprocessed node complete so writers blocked in
				// waitForBackupComplete resume after a failure or abort; this leaves mCurrentFile
				// null.
				while (mCurrentFile != null)
					{
					mCurrentFile.backupComplete();
					mCurrentFile = mCurrentFile.mNext;
					}

				if (mBackupException == null)
					{
					// For example 90000 ms gives 90000 / 60000 = 1.5, reported as 1.5 min.
					long durationMilliseconds = System.currentTimeMillis() - startTime;
					mBackupSlave.endBackup(true, "All files backed up successfully to file " +
						mBackupFile.getName() + " (" + mFileCount + " files, " +
						Util.round(durationMilliseconds / 60000d, 2) + " min)");
					}
				else if (mCurrentFile == null)
					{mBackupSlave.endBackup(false, "Error during backup: " + mBackupException);}
				else
					{mBackupSlave.endBackup(false, "Error during backup of file " + mCurrentFile.mFile + ": " + mBackupException);}
				}
			}
		}

	/**
	 * Called before any change to a key's file so the archive gets its old content. Only nodes
	 * from the cursor onward are searched, since earlier ones are already archived; a key with no
	 * node, such as a new key, returns at once. The hashCode test is a cheap check before equals.
	 */
	private void backupFile(String key)
		{
		if (!mBackupInProgress)
			{return;}

		// \todo this is not pretty; I should have a hash table for quick access; the method
		// should further be thread-safe
		File fileToCheck = new File(mWorkFolder, encodeKeyToFilename(key) + ".s");
		BackupFile file = mCurrentFile;
		while (file != null)
			{
			if (file.mFile.hashCode() == fileToCheck.hashCode() && file.mFile.equals(fileToCheck))
				{
				// If run has already archived this node, the wait returns at once and run skips
				// the node when it dequeues it.
				mPriorityFiles.add(file);
				file.waitForBackupComplete();
				break;
				}

			file = file.mNext;
			}
		}

	@Override public void put(String key, Serializable object)
		throws ZXObjectStoreException
		{
		// Archives the stored value before super.put overwrites it.
		backupFile(key);
		super.put(key, object);
		}

	@Override public OutputStream getOutputStream(String key, boolean alsoRead)
		throws ZXObjectStoreException
		{
		// Archives the current content before the stream can overwrite it.
		backupFile(key);
		return super.getOutputStream(key, alsoRead);
		}

	@Override public void renameKey(String oldKey, String key)
		throws ZXObjectStoreException
		{
		assert mGatekeeperChecker == null || mGatekeeperChecker.check();
		// Only the old name is archived, since the file leaves it; Files.move without options
		// fails on an existing target, and that IOException is retried like any other.
		backupFile(oldKey);

		final File fNew = new File(mWorkFolder, encodeKeyToFilename(key) + ".s");
		final File fOld = new File(mWorkFolder, encodeKeyToFilename(oldKey) + ".s");
		new FileOperationRepeater() { public void callback() throws IOException { Files.move(fOld.toPath(), fNew.toPath()); }}
			.perform("Could not rename key " + oldKey + " to " + key);
		}

	@Override public void delete(String key)
		throws ZXObjectStoreException
		{
		assert mGatekeeperChecker == null || mGatekeeperChecker.check();
		backupFile(key);
		new FileOperationRepeater() { public void callback() throws IOException { Files.deleteIfExists(new File(mWorkFolder, encodeKeyToFilename(key) + ".s").toPath()); }}
			.perform("Could not delete key " + key);
		}

	@Override public void deleteAll(String parentNamespace)
		throws ZXObjectStoreException
		{
		assert mGatekeeperChecker == null || mGatekeeperChecker.check();
		// Every key under the namespace is archived before any file is removed.
		Vector<String> keys = getKeys(parentNamespace);
		for (int t = 0; t < keys.size(); t++)
			{backupFile(keys.elementAt(t));}

		for (final File f : mWorkFolder.listFiles(new FilenameFilterStartsWith(encodeKeyToFilename(parentNamespace), ".s")))
			{
			new FileOperationRepeater() { public void callback() throws IOException { Files.deleteIfExists(f.toPath()); }}.perform("Could not delete file " + f);
			}
		}

	/**
	 * Helper class that takes care of timed repetition if a file operation fails.
	 */
	private interface FileOperationRepeater
		{
		void callback() throws IOException;

		/**
		 * Waits double from 2 up to 32 seconds: failures sleep 2, 4, 8, 16 and 32 seconds, and the
		 * fifth failure throws with 5 attempts and 62 seconds total, after that last sleep.
		 */
		default void perform(String cannotPerformMessage) throws ZXObjectStoreException
			{
			final long second = 1000;
			long repeatWait = 2 * second;
			long maxRepeatWait = 32 * second;
			long totalWait = 0;
			int repetitions = 1;

			while (true)
				{
				try
					{
					callback();
					break;
					}
				catch (IOException exception)
					{
					// An interrupt ends only this sleep; totalWait still adds the full repeatWait.
					try
						{Thread.sleep(repeatWait);}
					catch (InterruptedException interruptedException)
						{ }
					totalWait += repeatWait;

					if (repeatWait == maxRepeatWait)
						throw new ZXObjectStoreException(cannotPerformMessage + " (giving up after " + repetitions +
							" attempts and having waited a total of " + totalWait / 1000 + " seconds)", exception);
					repeatWait *= 2;
					repetitions++;
					}
				}
			}
		}

	/**
	 * Node of the doubly linked backup list; mIsBackedUp is set once and waited on through the
	 * node's own monitor.
	 */
	private static class BackupFile
		{
		public File mFile;
		public BackupFile mNext;
		public BackupFile mPrevious;

		private boolean mIsBackedUp;

		/**
		 * Constructing a node appends it after previous by setting previous.mNext.
		 */
		private BackupFile(File file, BackupFile previous)
			{
			mFile = file;
			mPrevious = previous;
			if (mPrevious != null)
				{mPrevious.mNext = this;}
			}

		public synchronized void backupComplete()
			{
			mIsBackedUp = true;
			notifyAll();
			}

		/**
		 * Returns at once if the file is already backed up; otherwise it waits until
		 * backupComplete has been called.
		 */
		public synchronized void waitForBackupComplete()
			{
			if (mIsBackedUp)
				{return;}

			// An interrupt does not end the wait; the thread's interrupt flag is restored once the
			// node is complete.
			boolean interrupted = false;
			while (!mIsBackedUp)
				{
				try
					{wait();}
				catch (InterruptedException exception)
					{interrupted = true;}
				}
			if (interrupted)
				{Thread.currentThread().interrupt();}
			}
		}

	/**
	 * Filter to exclude files from backup or to replace files with raw data taken from memory.
	 */
	public static class BackupFileFilter
		{
		/**
		 * Matched by exact file name against the folder listing.
		 */
		private final TreeSet<String> mExcludedFileNames = new TreeSet<String>();
		private final Hashtable<String, byte[]> mReplacedFiles = new Hashtable<String, byte[]>();

		public void addExcludedFiles(String... filesToExclude)
			{
			if (filesToExclude != null)
				{Collections.addAll(mExcludedFileNames, filesToExclude);}
			}

		public boolean isBackedUp(String fileName)
			{return !mExcludedFileNames.contains(fileName);}

		public void addReplacedFiles(ZFileReplacement... filesToReplace)
			{
			if (filesToReplace != null)
				{
				for (ZFileReplacement replacement : filesToReplace)
					{mReplacedFiles.put(replacement.mFilename, replacement.mData);}
				}
			}

		public boolean isReplaced(String fileName)
			{return mReplacedFiles.containsKey(fileName);}

		/**
		 * Callers check isReplaced first, as run does; the whole byte array is written as the
		 * entry body.
		 */
		public void writeReplacedFile(String fileName, OutputStream outputStream) throws IOException
			{outputStream.write(mReplacedFiles.get(fileName));}

		/**
		 * Returns a new sorted set, so callers may change it without touching the map.
		 */
		public TreeSet<String> getReplacedFiles()
			{
			TreeSet<String> set = new TreeSet<String>();
			set.addAll(mReplacedFiles.keySet());
			return set;
			}
		}

	/**
	 * File to be replaced by a new version from memory.
	 */
	public static class ZFileReplacement
		{
		public final String mFilename;
		public final byte[] mData;

		/**
		 * The byte array is kept by reference, so changes to it before it is written show in the
		 * archive.
		 */
		public ZFileReplacement(String dataFilename, byte[] data)
			{
			mFilename = dataFilename;
			mData = data;
			}
		}
	}
