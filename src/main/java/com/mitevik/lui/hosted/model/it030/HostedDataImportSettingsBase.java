/*
 * Holds the chosen import source and an optional CSV file for a hosted data import, and manages
 * reference locks on the CSV file's raw-data large object. Subclasses decide completeness and
 * check compatibility against a hosted list. The setter and the data protection cleanup do not
 * change the held CSV file; they swap in a petrified clone. The transient and persistent lock and
 * release methods forward to the raw-data object. Store failures are rethrown as
 * InternalServerException.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.ZErrorInfo;

import java.io.Serializable;
import java.util.logging.Logger;

abstract public class HostedDataImportSettingsBase
extends ActionFormModelBase
implements Serializable {
	
	private static final long serialVersionUID = 5403408542663601728L;
	
	private ImportSourceType mImportSourceType;
	private CSVFile mCSVFile; //may be null
		
	protected HostedDataImportSettingsBase() {
		super();
	}
	
	protected HostedDataImportSettingsBase(
		@NotNull final ImportSourceType importSourceType,
		@Nullable final CSVFile csvFile) {
		super();
		
		mImportSourceType = importSourceType;		
		// Stores a new CSVFile built from the argument rather than the argument itself; a null
		// argument leaves no file.
		mCSVFile = csvFile == null ? null : new CSVFile(csvFile);
	}
	
	abstract public boolean isComplete();
	
	abstract public ZErrorInfo verifyCompatibility(
		@NotNull final HostedListBase availableHostedList)
	throws InternalServerException;
	
	public synchronized ImportSourceType getmImportSourceType() {
		return mImportSourceType;
	}
	
	public synchronized void setmImportSourceType(@NotNull ImportSourceType importSourceType) {
		mImportSourceType = importSourceType;
	}
	
	public synchronized CSVFile getmCSVFile() {
		return mCSVFile;
	}
	
	public synchronized void setmCSVFile(@Nullable final CSVFile csvFile)
	throws InternalServerException {
		// Stays null when the argument is null, so passing null clears the held file.
		CSVFile newFileClone = null;
		
		if (csvFile != null) {
			newFileClone = (CSVFile) csvFile.clone();
			newFileClone.petrify();
		}
		
		try {
			// The field takes whatever the helper returns for the old and new files, not
			// newFileClone directly.
			mCSVFile = CSVFile.lockAndReleaseTransientRefs(
				mCSVFile,
				newFileClone);
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}
	}
	
	protected Logger getLogger() {
		return LUIMain.sLogger;
	}
	
	/**
	 * @return true if cleanup was done, false if the source is DB or there is no CSV file
	 * @throws InternalServerException
	 *   indicates storage failure
	 */
	public synchronized boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()
	throws InternalServerException {
		// A DB source returns false even when a CSV file is still held, so its data is left
		// untouched.
		if ( (mImportSourceType == ImportSourceType.DB)			||
			 (mCSVFile == null)) {
			return false;
		}
		
		try {
			// The old raw data is read before the swap, so its persistent ref can still be
			// released once the field points at the cleaned clone.
			final PersistentLargeObject oldPLO =
				mCSVFile.getmRawData();
				
			// The clone is cleaned and petrified before it is assigned, so the field never holds a
			// half-cleaned file.
			final CSVFile currentCSVFileClone = (CSVFile) mCSVFile.clone();
			currentCSVFileClone.cleanupForDataProtection();
			currentCSVFileClone.petrify();
			
			mCSVFile = currentCSVFileClone;
			
			// With no raw data there is nothing to release, but true is still returned because the
			// field was replaced.
			if (oldPLO != null) {
				oldPLO.releasePersistentRef(LUIMain.sLogger);
			}
			
			return true;
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}
	}
	
	public void lockTransientRef()
	throws InternalServerException {
		// Does nothing when there is no CSV file or the file has no raw data; the other three lock
		// and release methods follow the same rule.
		final PersistentLargeObject currentPLO =
			mCSVFile == null ? null :
				mCSVFile.getmRawData();
		
		if (currentPLO == null) {
			return;
		}
		
		try {
			currentPLO.lockTransientRef();
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(
				"Unable to lock transient CSV file PLO ref",
				e);
		}
	}
	
	public void releaseTransientRef()
	throws InternalServerException {
		final PersistentLargeObject currentPLO =
			mCSVFile == null ? null :
				mCSVFile.getmRawData();
		
		if (currentPLO == null) {
			return;
		}
		
		try {
			currentPLO.releaseTransientRef(LUIMain.sLogger);
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(
				"Unable to release transient CSV file PLO ref",
				e);
		}
	}
	
	public void lockPersistentRef()
	throws InternalServerException {
		final PersistentLargeObject currentPLO =
			mCSVFile == null ? null :
				mCSVFile.getmRawData();
		
		if (currentPLO == null) {
			return;
		}
		
		try {
			currentPLO.lockPersistentRef();
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(
				"Unable to lock persistent CSV file PLO ref",
				e);
		}
	}
	
	public void releasePersistentRef()
	throws InternalServerException {
		final PersistentLargeObject currentPLO =
			mCSVFile == null ? null :
				mCSVFile.getmRawData();
		
		if (currentPLO == null) {
			return;
		}
		
		try {
			currentPLO.releasePersistentRef(LUIMain.sLogger);
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(
				"Unable to release persistent CSV file PLO ref",
				e);
		}
	}
	
}
