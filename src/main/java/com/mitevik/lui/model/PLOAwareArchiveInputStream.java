/*
 * Deserializes an object graph and swaps each ArchivedPLOReplacement placeholder for a live
 * PersistentLargeObject. A placeholder with no ID becomes NULL_PLO. A placeholder whose ID is
 * already registered reuses that object after locking its persistent reference. Any other
 * placeholder is rebuilt from the "<key>.dat" entry of the named zip file, which is opened and
 * closed for each such lookup.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lui.model.it019.ArchivedPLOReplacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PLOAwareArchiveInputStream extends ObjectInputStream {

	protected String mZipFileName;

	public PLOAwareArchiveInputStream(InputStream source_stream, String zip_file_name)
	throws IOException {
		super(source_stream);
		// ObjectInputStream only calls resolveObject once this is enabled, so without it
		// placeholders would reach callers unchanged.
		this.enableResolveObject(true);
		mZipFileName = zip_file_name;
	}

	@Override
	protected Object resolveObject(Object obj)
	throws IOException {
		if (obj instanceof ArchivedPLOReplacement) {
			ArchivedPLOReplacement archived = (ArchivedPLOReplacement)obj;
			if (archived.mID == null) {
				//null PLO
				return PersistentLargeObject.NULL_PLO;
			}
			PersistentLargeObject plo = PersistentLargeObject.getWithID(archived.mID);
			try {
				if (plo != null) {
					// The reused object gets a persistent-reference lock before it is handed to
					// the new graph.
					plo.lockPersistentRef();
					return plo;
				}
				return readPLOFromZipFile(archived);
			}
			catch (ZXObjectStoreException e) {
				// resolveObject may only throw IOException, so store errors are wrapped in one.
				throw new IOException("Unable to resolve PLO", e);
			}
		}
		return obj;
	}

	protected PersistentLargeObject readPLOFromZipFile(ArchivedPLOReplacement archived)
	throws IOException,
	ZXObjectStoreException {
		// The finally blocks close both the entry stream and the zip file, even if building the
		// object fails.
		ZipFile zip_file = new ZipFile(mZipFileName);
		try {
			ZipEntry zip_entry = zip_file.getEntry(archived.mKey + ".dat");
			if (zip_entry == null) {
				throw new IOException("Zip-entry " + archived.mKey + ".dat not found");
			}
			InputStream is = zip_file.getInputStream(zip_entry);
			try {
				return new PersistentLargeObject(
						is, 
						archived.mID, 
						true, 
						archived.mNestedSize, 
						archived.mDescription);
			}
			finally {
				is.close();
			}
		}
		finally {
			zip_file.close();
		}
	}

}
