package com.mitevik.trk.store;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.IOUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * A table stored on disk that upgrades itself in place and can resume after a crash.
 */
public abstract class UpgradeableTable {

	protected abstract int getCurrentVersion();
	protected abstract FilenameFilter getUpgradeFilesFilter(int oldVersion);
	protected abstract void upgradeFromOld(File dataFolder, File homeFolder) throws IOException;
	
	protected abstract boolean checkIfUpgradeRequired(String home, String tableName) throws IOException;
	
	protected synchronized void upgrade(String home, String tableName, String versionFileName, int originalVersion) throws ZXTableException, IOException {
		
		boolean returnToCheckIfUpgradeRequired = false;
		
		do {
			
			returnToCheckIfUpgradeRequired = false;
		
		
			// The original files are saved to the upgrade folder to allow crash recovery in case of a problem along the way.
			
			File dataFolder = new File(home, tableName + ".upgrade");
			File readyFile = new File(dataFolder, tableName + ".complete");
			
			boolean upgradeRequired = false;
			
			// A folder with the marker holds a complete copy of the originals, so the upgrade
			// resumes from it. Without the marker the copy was interrupted, so it is discarded and
			// redone from the live files.
			if (dataFolder.exists()) {
				if (readyFile.exists()) {
					upgradeRequired = true;
				} else {
					IOUtil.removeDir(dataFolder);
				}
			}
			
			if (!upgradeRequired) {
			
				int version = readVersion(home, versionFileName, originalVersion);
	
				// A newer on-disk version than supported stops the table from opening.
				if (version > getCurrentVersion()) {
					throw new ZXTableException("Table " + tableName + " is of a later version than supported");
				}
	
				if (version < getCurrentVersion()) {
					// A subclass may decide an older version needs no conversion. In that case
					// only the version file is rewritten as current.
					upgradeRequired = checkIfUpgradeRequired(home, tableName);
				}
	
				if (upgradeRequired) {
				
					// Save backups to the upgrade folder... We'll be using these during the actual upgrade.
					if (!dataFolder.mkdirs()) {
						throw new ZXTableException("Error when creating table upgrade folder: Could not create folder");
					}
					
					saveOriginalsToUpgradeDir(dataFolder, new File(home), version);
					
					// The marker is created only after every original is copied. This order is
					// what makes the folder usable after a crash.
					if (!readyFile.createNewFile()) {
						throw new ZXTableException("Error when creating table upgrade folder: Could not create marker file");
					}
					
				} else {
					writeVersion(getCurrentVersion(), home + File.separator + versionFileName);
				}
			}
			
			if (upgradeRequired) {
				// Run the actual upgrade. At this stage we should have a complete backup of all necessary files for upgrade
				// in the data folder, so should a crash occur during upgrade we should be able to pick
				// up and retry upgrade next time around.
				upgradeFromOld(dataFolder, new File(home));
				
				
				// Upgrade done, remove the ready file and the folder:
				if (!readyFile.delete()) {
					throw new ZXTableException("Error after upgrade, could not remove upgrade marker");
				}
				
				IOUtil.removeDir(dataFolder);
				
				// Loops back to reread the version, so chained upgrades run one step per pass
				// until the table is current.
				returnToCheckIfUpgradeRequired = true;
			}
		
		} while (returnToCheckIfUpgradeRequired);
		
		
	}
	
	protected synchronized void writeVersion(int version, String file) throws IOException {
		try (DataOutputStream dos = new DataOutputStream(new ExFileOutputStream(file))) {
			dos.writeInt(version);
		}
	}

	/**
	 * Returns alt only when the file is missing. An empty file throws EOFException.
	 */
	protected synchronized int readVersion(String home, String verFile, int alt) throws IOException {
		File f = new File(home, verFile);
		if (!f.exists()) {
			return alt;
		}
		try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
			return dis.readInt();
		}
		
	}
	
	private synchronized void saveOriginalsToUpgradeDir(File targetDir, File sourceDir, int version) throws IOException {
		File[] filesToSave = sourceDir.listFiles(getUpgradeFilesFilter(version));
		
		// A null listing means the folder was unreadable. Finding no matching files is also an
		// error.
		if (filesToSave == null || filesToSave.length == 0) {
			throw new IOException("Error when trying to prepare upgrade, no files found");
		}
		
		for (File file : filesToSave) {
			IOUtil.copyFile(file, new File(targetDir, file.getName()));
		}
		
	}

}
