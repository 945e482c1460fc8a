/*
 * Stores rows of type T on disk as a table of contents file of 8-byte offsets, one per row index,
 * plus a data file holding the row bytes, with -1 marking an empty or deleted slot. Subclasses
 * define how a row is read, written and measured, while this class maps indices to offsets and
 * keeps the offsets consistent when rows are added, replaced or removed. Rows read or written are
 * kept in a soft-reference cache keyed by index, and a daemon thread drops cache entries whose
 * references have been cleared. Every read and write of the two files and the cache map happens
 * under the instance monitor.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.trk.Tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.HashMap;

public abstract class CachedFileTable<T>
    extends UpgradeableTable
    implements Runnable {

    /**
     * Row index to cached row; a null row is stored as the placeholder, so a missing key means
     * "not loaded" and not "empty".
     */
    private HashMap<Integer, SoftReference<T>> mTable = new HashMap<Integer, SoftReference<T>>();

    /**
     * Receives each cache reference once it is cleared, so run() can remove that entry from
     * mTable.
     */
    private ReferenceQueue<T> mRefQueue = new ReferenceQueue<T>();

    /**
     * Stands for a null row in the cache and is recognised by identity (==), so a real row that is
     * this same object would also read back as null.
     */
    private T mNullValuePlaceholder;

    /**
     * Holds one long per row index, so row n's offset sits at byte 8 * n and the row count is the
     * length divided by 8.
     */
    private RandomAccessFile mTOCFile;

    /**
     * Row bytes; new rows are always appended at the current end of the file.
     */
    private RandomAccessFile mDataFile;

    private String mDataFilePath;

    private String mTOCFilePath;


    public static final String TOC_NAME_PREFIX = "FileTableTOC_";

    public static final String DATA_NAME_PREFIX = "FileTable_";

    protected static final String VERSION_SUFFIX = "Version";

    public static final String NAME_SUFFIX = ".dat";

    /**
     * The paths must be set before upgrade() is called, because checkIfUpgradeRequired() and the
     * converters read them; the files are opened in "rw" mode and are created if missing.
     */
    protected CachedFileTable(String sTableDir,
                              String sTableName,
                              T nullValuePlaceholder)
        throws ZXTableException {
        mNullValuePlaceholder = nullValuePlaceholder;
        try {
            // Appends a separator only if the directory has none, so "data" and "data/" give the
            // same paths.
            if(!sTableDir.endsWith("/")
               && !sTableDir.endsWith("\\")
               && !sTableDir.endsWith(File.separator)) {
                sTableDir += File.separator;
            }

            mTOCFilePath = sTableDir + TOC_NAME_PREFIX + sTableName + NAME_SUFFIX;
            mDataFilePath = sTableDir + DATA_NAME_PREFIX + sTableName + NAME_SUFFIX;

            upgrade(sTableDir, sTableName, CachedFileTable.DATA_NAME_PREFIX + sTableName + CachedFileTable.VERSION_SUFFIX + NAME_SUFFIX, 0);

            mTOCFile = new RandomAccessFile(mTOCFilePath,
                                            "rw");

            mDataFile = new RandomAccessFile(mDataFilePath,
                                             "rw");
        }
        catch(IOException ioe) {
            throw new ZXTableException("Error creating file table " + sTableName,
                                       ioe);
        }
        // Started last, after both files opened without error; as a daemon it does not keep the
        // JVM alive.
        Thread refCleaner = new Thread(this, "CachedFileTable");
        refCleaner.setDaemon(true);
        refCleaner.start();
    }

    @Override
    protected synchronized boolean checkIfUpgradeRequired(String sTableDir, String sTableName) {
        // True whenever a TOC file is already present at this table's path, so a new table with no
        // files reports false.
        File tocFile = new File(mTOCFilePath);
        return tocFile.exists();
    }

    protected abstract T readRowFromFileTable(RandomAccessFile dataFile)
        throws IOException;

    protected abstract void writeRowToFileTable(RandomAccessFile dataFile,
                                                T datum)
        throws IOException;

    /**
     * Must return the exact number of bytes writeRowToFileTable writes for the datum, since the
     * result is used to shift offsets and to skip bytes in the data file.
     */
    protected abstract int getRowSize(T datum);

    /**
     * Returns null for indices out of range and for deleted slots, and caches that result too. The
     * cache is checked first under a short lock, then again under the lock before any file access.
     */
    public T readRow(int nRowNum)
        throws ZXTableException {
        Object oRow = null;
        SoftReference<T> srRow;
        synchronized(this) {
            srRow = mTable.get(nRowNum);
        }
        // The referent may have been cleared since the lookup; a null here just falls through to
        // the locked path.
        if(srRow != null) {
            oRow = srRow.get();
        }
        if(oRow != null) {
            if(oRow == mNullValuePlaceholder) {
                return null;
            }
            return (T) oRow;
        }
        // The lookup is repeated under the lock because another thread may have loaded the row
        // since the first check.
        synchronized(this) {
            srRow = mTable.get(nRowNum);
            if(srRow != null) {
                oRow = srRow.get();
            }
            if(oRow != null) {
                if(oRow == mNullValuePlaceholder) {
                    return null;
                }
                return (T) oRow;
            }
            if(nRowNum < 0
               || nRowNum >= size()) {
                oRow = null;
            }
            else {
                try {
                    // The TOC is read only after the bounds check, so the seek stays inside the
                    // file.
                    mTOCFile.seek(8L * nRowNum);
                    long nRowPos = mTOCFile.readLong();
                    if(nRowPos == -1) {
                        oRow = null;
                    }
                    else {
                        mDataFile.seek(nRowPos);
                        oRow = readRowFromFileTable(mDataFile);
                    }
                }
                catch(IOException ioe) {
                    throw new ZXTableException("Error reading row from file table",
                                               ioe);
                }
            }
            // Caches both hits and nulls, so repeated reads of a deleted index do not touch the
            // files again.
            putIntoCache(nRowNum,
                         (T) oRow);
            return (T) oRow;
        }
    }

    public void addRow(int nRowNum,
                       T datum)
        throws ZXTableException {
        // The gatekeeper is entered before the monitor and is closed by try-with-resources after
        // it is released.
        try (Gatekeeper gk = Tracker.GATEKEEPER.enter()) {
            synchronized (this) {
                try {
                    long nTOCFilePos = 8L * nRowNum;
                    long nTOCFileSize = mTOCFile.length();
                    // A slot inside the TOC may be filled only if it holds -1; any other value
                    // throws and leaves both files unchanged.
                    if (nTOCFilePos < nTOCFileSize) {
                        mTOCFile.seek(nTOCFilePos);
                        long nOldFilePos = mTOCFile.readLong();
                        if (nOldFilePos != -1) {
                            throw new ZXTableException("Tried to add row with index " + nRowNum
                                    + " that already points to datafile pos: " + nOldFilePos);
                        }
                        // Seeks back over the long just read, so the offset written below replaces
                        // the -1 in place.
                        mTOCFile.seek(nTOCFilePos);
                    } else {
                        // Pads the gap with -1 entries; for example adding row 5 to an empty TOC
                        // writes five -1 longs at bytes 0 to 32, the offset lands at byte 40, and
                        // size() becomes 6.
                        mTOCFile.seek(nTOCFileSize);
                        for (; nTOCFileSize < nTOCFilePos; nTOCFileSize += 8) {
                            mTOCFile.writeLong(-1);
                        }
                    }
                    long nDataFilePos = mDataFile.length();
                    mDataFile.seek(nDataFilePos);
                    writeRowToFileTable(mDataFile, datum);
                    // The TOC entry is written only after the row bytes, so it never points past
                    // the data written so far.
                    mTOCFile.writeLong(nDataFilePos);
                    putIntoCache(nRowNum, datum);
                } catch (IOException ioe) {
                    throw new ZXTableException("Error writing row to file table", ioe);
                }
            }
        }
    }

    public void updateRow(int nRowNum, T newDatum)
            throws ZXTableException {
        deleteOrUpdateRow(nRowNum, newDatum);
    }

    public void deleteRow(int nRowNum)
            throws ZXTableException {
        deleteOrUpdateRow(nRowNum, null);
    }

    public synchronized int size()
        throws ZXTableException {
        try {
            // Any trailing bytes that do not make a whole long are not counted as a row.
            return (int) (mTOCFile.length() / 8);
        }
        catch(IOException ioe) {
            throw new ZXTableException("Error determining size if file table",
                                       ioe);
        }
    }

    /**
     * Replaces the row in place when the new datum has the same size; otherwise it rebuilds the
     * data file without the old row's bytes, appends the new datum if there is one, and rewrites
     * every TOC offset that lay after the removed bytes.
     */
    private void deleteOrUpdateRow(int nRowNum, T newDatum)
            throws ZXTableException {
        try (Gatekeeper gk = Tracker.GATEKEEPER.enter()) {
            synchronized (this) {
                try {
                    if (nRowNum < 0 || nRowNum >= size()) {
                        throw new IllegalArgumentException("Index out of bounds - element with this index does not exist");
                    }
                    mTOCFile.seek(8L * nRowNum);
                    long nRowPos = mTOCFile.readLong();
                    if (nRowPos == -1) {
                        throw new IllegalArgumentException("Index out of bounds - element with this index has been deleted");
                    }
                    mDataFile.seek(nRowPos);
                    // The old row is read back only to learn how many bytes it occupies.
                    int nOldDatumSize = getRowSize(readRowFromFileTable(mDataFile));
                    if (newDatum != null
                            && getRowSize(newDatum) == nOldDatumSize) {
                        mDataFile.seek(nRowPos);
                        writeRowToFileTable(mDataFile, newDatum);
                    } else {
                        // Flushes and closes the open file before renaming it, so the copy below
                        // reads complete data from the .tmp file.
                        mDataFile.getFD().sync();
                        mDataFile.close();
                        File dataFile = new File(mDataFilePath);
                        File tmpFile = new File(mDataFilePath + ".tmp");
                        // Reopens the data file if the rename fails, so the object is still usable
                        // after the exception.
                        if (!dataFile.renameTo(tmpFile)) {
                            mDataFile = new RandomAccessFile(mDataFilePath, "rw");
                            throw new IOException("Could not rename " + mDataFilePath + " to " + mDataFilePath + ".tmp");
                        }
                        try (FileInputStream in = new FileInputStream(tmpFile);
                             FileOutputStream out = new ExFileOutputStream(dataFile)) {
                            // Copies the bytes before the old row, skips the old row, then copies
                            // the rest; for rows at offsets 0 (10 bytes), 10 (20 bytes) and 30 (5
                            // bytes), removing the row at 10 gives a 15-byte file whose last row
                            // now starts at 10.
                            IOUtil.copyStreams(in, out, nRowPos);
                            in.skip(nOldDatumSize);
                            IOUtil.copyStreams(in, out);
                        } catch (IOException ioe) {
                            // Puts the untouched file back, so the table is reopened on its old
                            // data and not on the partial copy.
                            dataFile.delete();
                            tmpFile.renameTo(dataFile);
                            throw ioe;
                        } finally {
                            // Runs on success and failure alike, so mDataFile always refers to
                            // whatever file is at the data path when the block ends.
                            mDataFile = new RandomAccessFile(mDataFilePath, "rw");
                        }
                        tmpFile.delete();
                        // The new datum is appended at the end of the compacted file, not in the
                        // freed gap.
                        long nNewDataFilePos = mDataFile.length();
                        if (newDatum != null) {
                            mDataFile.seek(nNewDataFilePos);
                            writeRowToFileTable(mDataFile, newDatum);
                        }
                        // Walks every TOC entry until readLong hits the end of the file; the
                        // target row's slot is written directly, which moves the file pointer on
                        // to the next entry.
                        try {
                            int nRow = 0;
                            mTOCFile.seek(8L * nRow);
                            for (; ; ) {
                                if (nRow == nRowNum) {
                                    mTOCFile.writeLong(newDatum != null ? nNewDataFilePos : -1);
                                } else {
                                    long nCurrentDataFilePos = mTOCFile.readLong();
                                    // Only offsets beyond the removed row move back by its size;
                                    // -1 entries and earlier offsets are never greater than
                                    // nRowPos and stay as they are.
                                    if (nCurrentDataFilePos > nRowPos) {
                                        nCurrentDataFilePos -= nOldDatumSize;
                                        mTOCFile.seek(8L * nRow);
                                        mTOCFile.writeLong(nCurrentDataFilePos);
                                    }
                                }
                                ++nRow;
                            }
                        } catch (EOFException eofe) {
                            // end of TOC reached, all offsets adjusted
                        }
                    }
                    // Refreshes the cache so the next readRow sees the new row, or null after a
                    // delete.
                    putIntoCache(nRowNum, newDatum);
                } catch (IOException ioe) {
                    if (newDatum != null) {
                        throw new ZXTableException("Error updating row in file table", ioe);
                    }
                    throw new ZXTableException("Error deleting row in file table", ioe);
                }
            }
        }
    }

    private synchronized void putIntoCache(Integer nRowNumber,
                                           T datum) {
        // The reference is registered with mRefQueue so that, once cleared, run() can remove it.
        mTable.put(nRowNumber, new SoftReference<T>((datum != null ? datum : mNullValuePlaceholder), mRefQueue));
    }

    @Override
    public void run() {
        try {
            for(;;) {
                // Blocks until the garbage collector clears a cached reference.
                Reference<?> toRemove = mRefQueue.remove();
                synchronized(this) {
                    // Removes by identity, since SoftReference does not override equals, so an
                    // entry already replaced by a newer reference for the same row stays.
                    mTable.values().remove(toRemove);
                }
            }
        }
        catch(InterruptedException ie) {
            // Shouldn't happen
        }
    }

    protected abstract class VersionConverter {

        protected abstract int getTargetVersion();

        protected abstract void convertTOCAndDataFiles(File sourceTOCFile, File sourceDataFile,
                                                       File targetTOCFile, File targetDataFile)
                throws IOException;

        /**
         * Deletes the table's current files and the version file, builds new TOC and data files at
         * the table's own paths from same-named files in sourceDir, then writes the target
         * version.
         */
        public void convert(String tableName, File sourceDir, File targetDir) throws IOException {
            Tracker.sLogger.log("Upgrading table to " + getTargetVersion());

            Files.deleteIfExists(new File(mTOCFilePath).toPath());
            Files.deleteIfExists(new File(mDataFilePath).toPath());
            Files.deleteIfExists(new File(targetDir,
                    DATA_NAME_PREFIX + tableName + VERSION_SUFFIX + NAME_SUFFIX).toPath());

            convertTOCAndDataFiles(
                    new File(sourceDir, new File(mTOCFilePath).getName()), new File(sourceDir, new File(mDataFilePath).getName()),
                    new File(mTOCFilePath), new File(mDataFilePath));

            writeVersion(getTargetVersion(), targetDir + File.separator + DATA_NAME_PREFIX + tableName + VERSION_SUFFIX + NAME_SUFFIX);
        }
    }

    protected abstract class VersionConverterRowByRow extends VersionConverter {

        protected abstract void convertRow(RandomAccessFile input, DataOutputStream output) throws IOException;

        @Override
        protected void convertTOCAndDataFiles(File sourceTOCFile, File sourceDataFile,
                                              File targetTOCFile, File targetDataFile)
                throws IOException {

            // Offsets are rebuilt from the new data file, so rows are laid out in TOC order
            // whatever their old positions were.
            try (DataInputStream tocInput = new DataInputStream(new FileInputStream(sourceTOCFile));
                 RandomAccessFile dataInput = new RandomAccessFile(sourceDataFile, "r");
                 DataOutputStream tocOutput = new DataOutputStream(new ExFileOutputStream(targetTOCFile));
                 FileOutputStream dataOutputStream = new ExFileOutputStream(targetDataFile);
                 DataOutputStream dataOutput = new DataOutputStream(dataOutputStream)) {

                try {
                    for (; ; ) {
                        long nOldOffset = tocInput.readLong();
                        if (nOldOffset == -1) {
                            tocOutput.writeLong(nOldOffset);
                        } else {
                            // The target file length is the next row's offset; this is correct
                            // only because the previous row was flushed and synced before this
                            // length is read.
                            tocOutput.writeLong(targetDataFile.length());
                            dataInput.seek(nOldOffset);
                            convertRow(dataInput, dataOutput);
                            dataOutput.flush();
                            dataOutputStream.getFD().sync();
                        }
                    }
                } catch (EOFException eofe) {
                    // End of file reached
                }
            }
        }
    }
}
