/*
 * File table of job rows. In the current version, 3, each row is one boolean, the track-IP flag,
 * stored as a single byte. Reading, writing and sizing rows follow that one-byte layout.
 * upgradeFromOld reads the version recorded in the source directory and runs exactly one converter
 * to the next version. The first two converters rewrite rows one at a time, while the last one
 * copies the data and repairs TOC entries that point at offset 0.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.trk.Tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JobFileTable
    extends CachedFileTable<ZJobTableRow> {

    public final static String TABLE_NAME = "TRK_JOBS";

    public JobFileTable(String sJobTableDir)
        throws ZXTableException {
        // The placeholder is its own instance and is matched by identity, so a real row with the
        // flag false is not mistaken for an empty one.
        super(sJobTableDir,
              TABLE_NAME,
              new ZJobTableRow(false));
    }

    @Override
    protected synchronized int getCurrentVersion() {
        return 3;
    }

    @Override
    protected synchronized FilenameFilter getUpgradeFilesFilter(int currentVersion){
        Tracker.sLogger.log("Preparing for upgrade of TRK jobs");

        // The data prefix also matches the version file, since FileTable_TRK_JOBSVersion.dat
        // starts with FileTable_TRK_JOBS.
        return (dir, name) ->
                name.startsWith(TOC_NAME_PREFIX + TABLE_NAME)
                || name.startsWith(DATA_NAME_PREFIX + TABLE_NAME);
    }

    @Override
    protected synchronized void upgradeFromOld(File sourceDir, File targetDir) throws IOException {
        int sourceVersion = readVersion(sourceDir.getAbsolutePath(), DATA_NAME_PREFIX + TABLE_NAME + VERSION_SUFFIX + NAME_SUFFIX, 0);

        // Versions 0, 1 and 2 each advance by one step; any other value, including the current 3,
        // throws.
        switch(sourceVersion){
            case 0:
                new Version0To1Converter().convert(TABLE_NAME, sourceDir, targetDir);
                break;
            case 1:
                new Version1To2Converter().convert(TABLE_NAME, sourceDir, targetDir);
                break;
            case 2:
                new Version2To3Converter().convert(TABLE_NAME, sourceDir, targetDir);
                break;
            default:
                throw new IOException("Illegal upgrade state, found version "+ sourceVersion);
        }
    }

    @Override
    protected synchronized ZJobTableRow readRowFromFileTable(RandomAccessFile dataFile) throws IOException {
        return new ZJobTableRow(dataFile.readBoolean());
    }

    /**
     * Every row has the same size, so updateRow always overwrites in place and never rebuilds the
     * data file.
     */
    @Override
    protected synchronized int getRowSize(ZJobTableRow datum) {
        return 1; // boolean
    }

    @Override
    protected synchronized void writeRowToFileTable(RandomAccessFile dataFile, ZJobTableRow datum) throws IOException {
        dataFile.writeBoolean(datum.mTrackIPAddress);
    }

    /**
     * Copies each version-0 field as it is and inserts a track-IP value of true ahead of the
     * creation time. The optional field is present only when its flag is true.
     */
    protected class Version0To1Converter extends VersionConverterRowByRow {

        @Override
        public int getTargetVersion() {
            return 1;
        }

        @Override
        public void convertRow(RandomAccessFile input, DataOutputStream output) throws IOException {
            output.writeUTF(input.readUTF()); // sName
            output.writeUTF(input.readUTF()); // sSourceType
            boolean bHasExtra = input.readBoolean();
            output.writeBoolean(bHasExtra);
            if(bHasExtra) { // has extra
                output.writeUTF(input.readUTF()); // sSourceExtra
            }
            output.writeUTF(input.readUTF()); // sInstanceID
            output.writeByte(input.readByte()); // nTrackingDevice
            output.writeBoolean(true); // tracking IP
            output.writeLong(input.readLong()); // creation time
        }
    }

    /**
     * Reads past every field but the track-IP boolean, so each version-2 row becomes that single
     * byte.
     */
    protected class Version1To2Converter extends VersionConverterRowByRow {

        @Override
        public int getTargetVersion() {
            return 2;
        }

        @Override
        public void convertRow(RandomAccessFile input, DataOutputStream output) throws IOException {
            input.readUTF(); // sName
            input.readUTF(); // sSourceType
            if(input.readBoolean()) { // has extra
                input.readUTF(); // sSourceExtra
            }
            input.readUTF(); // sInstanceID
            input.readByte(); // nTrackingDevice
            output.writeBoolean(input.readBoolean()); // tracking IP
            input.readLong(); // creation time
        }
    }

    /**
     * Copies the data file unchanged and rewrites the TOC. Other offsets, including -1, pass
     * through. Zero-offset slots get a fresh one-byte row appended, except the first when the data
     * file is non-empty. With a 3-byte data file and TOC 0, 0, 2, 0, the output is 0, 3, 2, 4,
     * with two recreated rows.
     */
    protected class Version2To3Converter extends VersionConverter {

        @Override
        public int getTargetVersion() {
            return 3;
        }

        @Override
        protected void convertTOCAndDataFiles(File sourceTOCFile, File sourceDataFile, File targetTOCFile, File targetDataFile) throws IOException {
            IOUtil.copyFile(sourceDataFile, targetDataFile);

            boolean trackIPAddressFlag = false;
            long nHashTableOffset = targetDataFile.length();
            // rows pointing to offset 0 are recreated, except the first one when the data file holds a row there
            boolean bRecreateZeroOffsets;
            if (nHashTableOffset > 0) {
                bRecreateZeroOffsets = false;
                try (DataInputStream dis = new DataInputStream(new FileInputStream(targetDataFile))) {
                    // Recreated rows take their flag from the row at byte 0; with an empty data
                    // file they get false.
                    trackIPAddressFlag = dis.readBoolean();
                }
            } else {
                bRecreateZeroOffsets = true;
            }

            int recordsRecreatedCount = 0;

            try(DataInputStream tocInputStream = new DataInputStream(new FileInputStream(sourceTOCFile));
                DataOutputStream tocOutputStream = new DataOutputStream(new ExFileOutputStream(targetTOCFile));
                DataOutputStream dataOutputStream = new DataOutputStream(new ExFileOutputStream(targetDataFile, true))) {
                try {
                    for (; ; ) {
                        long nOldOffset = tocInputStream.readLong();
                        long nNewOffset = nOldOffset;
                        if (nOldOffset == 0) {
                            if (bRecreateZeroOffsets) {
                                nNewOffset = nHashTableOffset;
                                dataOutputStream.writeBoolean(trackIPAddressFlag);
                                ++nHashTableOffset;
                                ++recordsRecreatedCount;
                            }
                            bRecreateZeroOffsets = true;
                        }
                        tocOutputStream.writeLong(nNewOffset);
                    }
                } catch (EOFException eofe) {
                    Tracker.sLogger.log(recordsRecreatedCount + " records recreated in jobs table");
                }
            }
        }
    }
}
