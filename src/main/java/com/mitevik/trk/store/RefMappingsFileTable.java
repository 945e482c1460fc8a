/*
 * Persists a per-instance table that maps integer native refs to mapped refs, with one file per
 * instance name under the home folder. Each file is a flat array of 4-byte ints: the entry for
 * native ref n sits at byte n*4, and -1 marks an unset slot. Files are created on first use and
 * paired with an in-memory map in a soft-reference table. The in-memory map can therefore be
 * dropped and is then rebuilt from disk. Writes go to both the map and the file, while reads try
 * the map first.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.trk.Tracker;

import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class RefMappingsFileTable {

	private File mHomeFolder;
	private String mTableNamePrefix;
	private SoftRefHashtable<String, Pair<File, Hashtable<Integer, Integer>>> mMappings = new SoftRefHashtable<>();

	public static final String NAME_PREFIX = "FileTable_MAP_", NAME_SUFFIX = ".dat";

	public RefMappingsFileTable(String homeFolder, String tableName) {
		mHomeFolder = new File(homeFolder);
		mTableNamePrefix = NAME_PREFIX + tableName + '_';
	}
	
	public synchronized int getMappedRef(int nativeRef, String instanceName) throws IOException {
		// Checked only when assertions are enabled; the instance name follows the
		// underscore-terminated prefix in the file name.
		assert !instanceName.contains(Character.toString('_'));
		Pair<File, Hashtable<Integer, Integer>> pair = getRefMappingsForInstance(instanceName);
		Integer mappedRef = pair.mSecond.get(nativeRef);
		if (mappedRef == null) {
			try (RandomAccessFile file = new RandomAccessFile(pair.mFirst, "r")) {
				
				// The offset is computed as a long so that large refs do not overflow int; for
				// example, ref 600000000 gives byte 2400000000.
				file.seek((long) nativeRef * 4);
				try {
					mappedRef = file.readInt();					
				} catch (EOFException e) {
					// A read past the end means the slot was never written, so it is returned and
					// cached as -1, the same value used for padding.
					mappedRef = -1;
				}			
			}
			pair.mSecond.put(nativeRef, mappedRef);
		}
		return mappedRef;
	}

	public synchronized void putMappedRef(int nativeRef, int mappedRef, String instanceName) throws IOException {
		assert !instanceName.contains(Character.toString('_'));
		Pair<File, Hashtable<Integer, Integer>> pair = getRefMappingsForInstance(instanceName);
		pair.mSecond.put(nativeRef, mappedRef);

		try (RandomAccessFile file = new RandomAccessFile(pair.mFirst, "rw")) {

			long pos = (long) nativeRef * 4;
			// Fills any gap with -1 so that skipped slots read as unset; for example, a length of
			// 8 and ref 5 give pos 20 and diff 3, so -1 is written at 8, 12 and 16 before the
			// entry at 20.
			if (file.length() < pos) {
				long diff = (pos - file.length()) / 4;
				file.seek(file.length());
				for (long i = 0; i < diff; i++) {
					file.writeInt(-1);
				}
			}
			
			file.seek(pos);
			file.writeInt(mappedRef);
		}

	}

	private Pair<File, Hashtable<Integer, Integer>> getRefMappingsForInstance(String instanceName) throws IOException {
		Pair<File, Hashtable<Integer, Integer>> mappings = mMappings.getRefObject(instanceName);

		if (mappings == null) {

			// File name is NAME_PREFIX, then the table name and an underscore, then the instance
			// name and NAME_SUFFIX; getMappingFiles matches on the same prefix.
			File f = new File(mHomeFolder, mTableNamePrefix + instanceName + NAME_SUFFIX);
			if (!f.exists()) {
				if (!f.createNewFile()) {
					throw new IOException("Could not create new empty mapping file");
				}
				Tracker.sLogger.log("New mapping table " + f.getName() + " created");
			}

			mappings = new Pair<>(f, new Hashtable<Integer, Integer>());

			mMappings.putRefObject(instanceName, mappings);
		}

		return mappings;
	}

	public synchronized int getTableCount() {
		return getMappingFiles().length;
	}

	public synchronized void backup(File targetFolder, TRKBackupSlave slave) {
		String backupDataFolder = targetFolder.getAbsolutePath() + File.separator + "data";

		for (File file : getMappingFiles()) {
			try {
				IOUtil.copyFile(file.getAbsolutePath(), backupDataFolder + File.separator + file.getName());
				// Reports once per file, success or failure, matching the count that getTableCount
				// adds in TRKBackupSlave.doBackup.
				slave.endBackup(true, "Mapping table " + file.getName() + " successfully backed up");
			} catch (IOException e) {
				slave.endBackup(false, "Error backup up mapping table " + file.getName());
			}
		}
	}

	private synchronized File[] getMappingFiles() {
		return mHomeFolder.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.startsWith(mTableNamePrefix);
			}
		});
	}

}
