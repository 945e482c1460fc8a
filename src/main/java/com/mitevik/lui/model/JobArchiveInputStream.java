package com.mitevik.lui.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ArchivedPLOReplacement;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for archive imports to replace archived PLO replacement objects by a persistent large object reference.
 */
public class JobArchiveInputStream extends PLOAwareArchiveInputStream {

	/**
	 * May be null, in which case an existing PLO is always reused without comparing data.
	 */
	private final ZArchivedJobInfo mArchivedJobInfo;
	private final boolean          mAdditionalPLORefNeeded;

	public JobArchiveInputStream(InputStream iInputStream, String iDebugInfoName, ZArchivedJobInfo iArchivedJobInfo, boolean iAdditionalPLORefNeeded) throws IOException {
		super(iInputStream, iDebugInfoName);
		mArchivedJobInfo = iArchivedJobInfo;
		mAdditionalPLORefNeeded = iAdditionalPLORefNeeded;
	}

	/**
	 * Whether or not an additional reference for the PLOs being imported is needed.
	 */
	public boolean ismAdditionalPLORefNeeded() {
		return mAdditionalPLORefNeeded;
	}

	/**
	 * Whether the job restore is being performed on the same LISTSERV Maestro instance on which the
	 * job has been archived.
	 */
	public boolean isRestoreOfJobFromThisInstance() {
		// Compares the instance ID recorded in the archive with this instance's ID.
		return mArchivedJobInfo != null && Util.areObjectsEqual(mArchivedJobInfo.mOriInstanceID, LUIMain.getInstanceID());
	}

	@Override
    protected Object resolveObject(Object iRestoredObject) throws IOException {
        PersistentLargeObject lPLO;

        // Only replacement placeholders become PLOs; every other object passes through unchanged.
        if (iRestoredObject instanceof ArchivedPLOReplacement) {
            String lID;

            lID = ((ArchivedPLOReplacement) iRestoredObject).mID;
            // A null ID stands for the null PLO.
            if (lID == null) {
                return PersistentLargeObject.NULL_PLO;
            }

            PersistentLargeObject lExistingPLO = PersistentLargeObject.getWithID(lID);

            try {
                // An existing PLO with the same ID is locked once more and reused. Archives older
                // than version 2 first compare data; on a mismatch the copy just read is returned
                // and the existing PLO is not locked.
                if (lExistingPLO != null) {
                    // for archive versions prior to version 2,
                    // if the data is equal, re-use the existing PLO, otherwise create a new PLO
                    if (mArchivedJobInfo != null && mArchivedJobInfo.mArchiveVersion < 2) {
						lPLO = readPLOFromZipFile((ArchivedPLOReplacement) iRestoredObject);
                        if (lExistingPLO.hasSameData(lPLO)) {
                            lExistingPLO.lockPersistentRef();
							// When the data is equal, the copy just read is released, so only the
							// existing PLO stays referenced.
							lPLO.releasePersistentRef(LUIMain.sLogger);
                            lPLO = lExistingPLO;
                        } else {
                            return lPLO;
                        }
                    } else {
                        lExistingPLO.lockPersistentRef();
                        lPLO = lExistingPLO;
                    }
                } else {
					lPLO = readPLOFromZipFile((ArchivedPLOReplacement) iRestoredObject);
                }
                return lPLO;
            } catch (ZXObjectStoreException x) {
                // Wrapped because this overridden method may only throw IOException.
                throw new IOException("Unable to resolve PLO", x);
            }
        } else {
            return iRestoredObject;
        }
    }

}
