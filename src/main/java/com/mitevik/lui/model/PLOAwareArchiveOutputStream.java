/*
 * Serializes objects into the zip entry the caller has open, replacing each PersistentLargeObject
 * with an ArchivedPLOReplacement and keeping a list of the non-null ones. On close it ends that
 * entry and writes each listed object's data as its own "<key>.dat" entry, the name the input
 * stream looks up. The set of archived keys comes from the caller, so several streams writing into
 * one zip can share it. Close leaves the underlying zip stream open for the caller.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ArchivedPLOReplacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PLOAwareArchiveOutputStream extends ObjectOutputStream {

	protected ZipOutputStream mOut;
	protected Vector<PersistentLargeObject> mPLOList;
	protected TreeSet<String> mPLOsAlreadyArchived;

	public PLOAwareArchiveOutputStream(ZipOutputStream out, TreeSet<String> plos_already_archived)
	throws IOException {
		super(out);
		mPLOsAlreadyArchived = plos_already_archived;
		mOut = out;
		mPLOList = new Vector<PersistentLargeObject>();
		// ObjectOutputStream only calls replaceObject once this is enabled.
		this.enableReplaceObject(true);
	}

	@Override
	public void close()
	throws IOException {
		// Buffered block data must reach the current entry before that entry is closed.
		flush();
		// Ending the serialized entry first keeps the data entries out of it.
		mOut.closeEntry();
		completePLOs();
		flush();
	}

	@Override
	protected Object replaceObject(Object obj) {
		if (obj instanceof PersistentLargeObject) {
			// NULL_PLO is still replaced by a placeholder, but it gets no data entry.
			if (obj != PersistentLargeObject.NULL_PLO) {
				mPLOList.add((PersistentLargeObject)obj);
			}
			return new ArchivedPLOReplacement((PersistentLargeObject)obj);
		}
		else {
			return obj;
		}
	}

	/**
	 * The shared already-archived set stops the same key from being written twice. Any error is
	 * logged and thrown on as an IOException, as the remaining PLOs are not written.
	 */
	private void completePLOs() throws IOException {
		try {
			for (PersistentLargeObject plo : mPLOList) {
				// The same object may be listed several times; after its first copy its key is in
				// the set, so the later copies are skipped.
				String key = plo.getKey();
				//if the PLO had been already archived, skip it
				if (!mPLOsAlreadyArchived.contains(key)) {
					InputStream is = plo.getInputStream();
					try {
						ZipEntry ze = new ZipEntry(getPLOFileNameForArchive(key));
						mOut.putNextEntry(ze);
						IOUtil.copyStreams(is, mOut);
						mOut.closeEntry();
					}
					finally {
						is.close();
					}
					// A key is recorded only after its entry is fully copied.
					mPLOsAlreadyArchived.add(key);
				}
			}
		}
		catch (Throwable t) {
			LUIMain.sLogger.log(Util.getStackTrace(t));
			throw new IOException("Unable to archive the large objects", t);
		}
	}

	public static String getPLOFileNameForArchive(String plo_key) {
		return plo_key + ".dat";
	}

}
