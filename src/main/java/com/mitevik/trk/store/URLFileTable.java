/*
 * Stores URL rows in a cached file table where each row is a single writeUTF string, and migrates
 * version 0 files to version 1. During an upgrade, files matching the filter are copied into an
 * upgrade folder; the version file is among them because it also starts with the data file prefix.
 * upgradeFromOld then reads the old version from that copy and rewrites the table row by row.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.io.ExDataOutputStream;
import com.mitevik.trk.Tracker;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class URLFileTable extends CachedFileTable<ZURLTableRow> {
	public static final String TABLE_NAME = "TRK_URLS";

	public URLFileTable(String home) throws ZXTableException {
		super(home, TABLE_NAME, new ZURLTableRow(""));
	}

	protected synchronized int getCurrentVersion() {
		return 1;
	}

	protected synchronized FilenameFilter getUpgradeFilesFilter(int version) {
		Tracker.sLogger.log("Preparing for upgrade of TRK URLs");
		
		return new FilenameFilter() {
			
			public boolean accept(File dir, String name) {
				return name.startsWith("FileTableTOC_" + TABLE_NAME) || name.startsWith("FileTable_" + TABLE_NAME);
			}
		};
	}

	protected synchronized void upgradeFromOld(File dataFolder, File homeFolder) throws IOException {
		// A missing version file in the saved copy means version 0.
		int oldVersion = readVersion(dataFolder.getAbsolutePath(), "FileTable_" + TABLE_NAME + "Version.dat", 0);
		switch (oldVersion) {
			case 0:
				new Version0To1Converter().convert(TABLE_NAME, dataFolder, homeFolder);
				
				return;
			default:
				throw new IOException("Illegal upgrade state, found version " + oldVersion);
		}
	}

	protected synchronized ZURLTableRow readRowFromFileTable(RandomAccessFile raf) throws IOException {
		// Only the full URL is stored; ZURLTableRow derives the query-less form again when the row
		// is read.
		return new ZURLTableRow(raf.readUTF());
	}

	protected synchronized int getRowSize(ZURLTableRow o) {
		return ExDataOutputStream.getUTFLen(o.mURL);
	}

	protected synchronized void writeRowToFileTable(RandomAccessFile raf, ZURLTableRow o) throws IOException {
		raf.writeUTF(o.mURL);
	}

	protected class Version0To1Converter extends VersionConverterRowByRow {

		protected Version0To1Converter() {
		}

		public int getTargetVersion() {
			return 1;
		}

		public void convertRow(RandomAccessFile oldTable, DataOutputStream newTable) throws IOException {
			// Keeps only the first UTF string of an old row, but the rest must still be consumed
			// to reach the next row: two UTF strings, a boolean, and one more UTF only when that
			// boolean is true.
			newTable.writeUTF(oldTable.readUTF());
			
			// Skip the old row's remaining fields
			oldTable.readUTF();
			
			oldTable.readUTF();
			
			boolean softUser = oldTable.readBoolean();
			
			if (softUser) {
				oldTable.readUTF();
			}
			
		}
	}

}
