/*
 * Holds the recipients of an A/B split job whose source is a CSV file, and manages the persistent
 * reference on that file's raw data. The raw data object is referenced while it is installed:
 * setmCSVFile moves the reference from the old to the new file, and release and data protection
 * cleanup give it up. For just-in-time files, createFinalRecipients parses the CSV into good and
 * bad recipients, removes duplicates when the server supports it, installs the result and stores
 * the job's recipients. Methods that touch several objects lock the job first, then the job's
 * recipients, then this object.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.model.DuplicateRecipientsSplitter;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.ListRecipientsSplitter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

/**
 * List recipients created by a CSV-file.
 */
public class ABSplitCSVListRecipients 
extends ABSplitListRecipients {
	//
	// construction ============================================================
	//
	/**
	 * Constructor for job
	 */
	public ABSplitCSVListRecipients(ABSplitJob job) {
		super(job);
		// Each instance starts with its own empty header definition; the e-mail header must be set
		// on it before final recipients are built.
		mListHeaders = new ListHeaders();
	} // ABSplitCSVListRecipients

	//
	// overrides from superclass ===============================================
	//
	public void release(Vector<ReleaseDemander> demanders, String userID) throws InternalServerException  {
		// The raw data reference is given up under the write lock, before the superclass releases
		// the rest.
		try (Sync.Lock wl = Sync.getWriteLock(this)) {
			try {
				if (mCSVFile != null && mCSVFile.getmRawData() != null)
					mCSVFile.getmRawData().releasePersistentRef(LUIMain.sLogger);
			} catch (ZXObjectStoreException e) {
				// A failed release is only logged and reported, so super.release still runs.
				LUIMain.sLogger.logAndNotify(this, "Unable to release PLO ref: " + Util.getStackTrace(e));
			}

			super.release(demanders, userID);
		}
	} // release
	
	public HeaderUsageType getHeaderUsageType() {
		// The usage type is read from the current list headers, so it follows any later change to
		// them.
		return getmListHeaders().getmHeaderUsageType();
	}

	//
	// implementation of interface ListRecipients ==============================
	//
	/**
	 * Validates the recipients source
	 */
	public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateBeforeSending(User user,
			boolean checkNestedSize) {
		// No external resource is checked for a CSV source, so the result is always unchanged with
		// no error.
		return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
	} // validateBeforeSending

	//
	// implementation of interface ISourceJobReplaceable ======================
	//
	public void replaceSourceJob(String oldJobID, MailJob newJob, CacheScope c) {}

	@Nullable
	public Collection<String> getSourceJobIDs(@Nullable CacheScope c) throws InternalServerException {
		// A CSV source does not depend on other jobs, so there are no source job IDs to report.
		return null;
	}

	//
	// overrides from superclass ================================================
	//
	/**
	 * Returns the recipient source
	 */
	public RecipientsSource getmSource() {
		return mCSVFile;
	} // getmSource

	/**
	 * @see #mPreviewWidth
	 */
	public int getmPreviewWidth() {
		return mPreviewWidth;
	} // getmPreviewWidth
	
	/**
	 * @see #mPreviewWidth
	 */
	private void setmPreviewWidth(int width) {
		// The caller must already hold the write lock on this object.
		assert Sync.hasWriteLock(this);
		mPreviewWidth = width;
	} // setmPreviewWidth

	/**
	 * Sets the CSV file wrapper and moves the persistent reference to its raw data.
	 */
	private void setmCSVFile(CSVFile theFile) throws InternalServerException {
		assert theFile != null : "Illegal null CSVFile";
		assert theFile.isQuoteCorrect() : "Illegal quoting settings.";
		assert theFile.isSeparatorConsistentWithQuote() : "Illegal quote and/or separator settings.";
		try (Sync.Lock wl = Sync.getWriteLock(this)) {
			// The file is petrified before it is installed.
			theFile.petrify();

			PersistentLargeObject plo = theFile.getmRawData();
			PersistentLargeObject old = null;
			if (mCSVFile != null)
				old = mCSVFile.getmRawData();
			// The new reference is taken before the old one is released. If both files share the
			// same raw data object, it is neither locked nor released, so its count stays the
			// same.
			if (plo != null && plo != old)
				plo.lockPersistentRef();
			mCSVFile = theFile;
			if (old != null && plo != old)
				old.releasePersistentRef(LUIMain.sLogger);
		} catch (ZXObjectStoreException e) {
			// Store errors from locking or releasing are wrapped, and the caller sees an
			// InternalServerException.
			throw new InternalServerException("Error when trying to set binary source of recipients text file", e);
		}
	} // setmCSVFile

	/**
	 * This method returns the reference to the CSV file object container
	 */
	public CSVFile getmCSVFile() {
		return mCSVFile;
	} // getmCSVFile
	
	public void createFinalRecipients(@NotNull User user, boolean localOnly) 
	throws InternalServerException, ListRecipients.InvalidZeroRecipientsException {
		// The job and its recipients are locked before this object, which keeps the lock order
		// used by the other methods here.
		try (Sync.Lock wl2 = Sync.getWriteLock(mMyJob); Sync.Lock wl = Sync.getWriteLock(mMyJob.getmRecipients())) {
			try (Sync.Lock wlthis = Sync.getWriteLock(this)) {
				// Repeat calls do nothing once final recipients exist, and files that are not
				// just-in-time are left as they are.
				if (super.getmFinalRecipients() != null)
					return;
				if (!mCSVFile.isJustInTime())
					return;

				assert (mCSVFile.getmFilename() != null);
				assert (!mCSVFile.getmFilename().isEmpty());
				assert (getmListHeaders() != null);
				assert (getmListHeaders().getmEMailHeader() != null);
				assert (!getmListHeaders().getmEMailHeader().isEmpty());

				// All results go into this new container, which is installed only by
				// setmRecipients once every step has succeeded.
				ListRecipientsPLOContainer containerToModify = new ListRecipientsPLOContainer(getmRecipients());
				try {
					try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
						try (CSVFileParser cfp = new CSVFileParser(mCSVFile, user, null)){
							ListRecipientsSplitter prs;
							// The quote character is passed only for quoted files; otherwise null
							// is passed.
							prs = new ListRecipientsSplitter(cfp, 
																	getmListHeaders(), 
																	mCSVFile.getmSeparator(),
																	(mCSVFile.ismQuoted() ? Character.valueOf(mCSVFile.getmQuote()) : null));
							prs.split();
	
							PersistentLargeObject plo = prs.getGood();
							// If the good recipients are missing or empty, the call fails with the
							// file name instead of installing an empty list.
							if(plo != null && plo.getNestedSize() > 0) {
								containerToModify.setmFinalRecipients(plo);
								containerToModify.setmBadRecipients(prs.getBad());
							} else {
								throw new ListRecipients.InvalidZeroRecipientsException("recipients.err.noCSVRecipientsFound", mCSVFile.getmFilename());
							}
						}
					}  catch (ExternalDataAccessException e) {
						// A data access failure is turned into a zero recipients error, keeping
						// its error key and merge values.
						throw new ListRecipients.InvalidZeroRecipientsException(e.getErrorKey("recipients.err.createFinalRecipients"), e.getMergeValues());
					} catch( ListRecipients.InvalidZeroRecipientsException e) {
						// This is rethrown as it is, so the generic catch below does not wrap it.
						throw e;
					} catch (Exception e) {
						throw new InternalServerException("Unable to create the final recipients", e);
					}
				
					LoginStatusProcessor.ZStandardServerStatus status = user.getStandardServerStatus();
					assert(status != null);
					// Duplicate elimination runs only when the user's standard server status
					// supports background distribution.
					if(status.mBackgroundDistributeSupported) {
						try {
							DuplicateHandlingForm dhf = new DuplicateHandlingForm();
							dhf.setmDuplicateEliminationDetails(getmDuplicateEliminationDetails());
							dhf.setmListHeaders(getmListHeaders());
							dhf.setmRecipients(containerToModify);
							dhf.setmQuoted(mCSVFile.ismQuoted());
							dhf.setmQuote(mCSVFile.getmQuote());
							dhf.setmSeparator(mCSVFile.getmSeparator());
	
							// The splitter reads the headers, duplicate settings and CSV quoting
							// from the form, so they match the first parse.
							DuplicateRecipientsSplitter drs = new DuplicateRecipientsSplitter(dhf);
							drs.split();
	
							PersistentLargeObject finalRecipients = drs.getmUniqueRecipients();
						
							dhf.getmRecipients().setmFinalRecipients(finalRecipients);
							// The sample recipients are built from the unique recipients, so they
							// contain no duplicates.
							dhf.getmRecipients().createSampleRecipients(finalRecipients);
						
							containerToModify.setmFinalRecipients(dhf.getmRecipients().getmFinalRecipients());
							containerToModify.setmDuplicateRecipients(drs.getmDuplicateRecipients());
							containerToModify.setmSampleRecipients(dhf.getmRecipients().getmSampleRecipients());

						} catch (IOException | SQLException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException e) {
							throw new InternalServerException("Unable to eliminate duplicates", e);
						}
					}
					setmRecipients(containerToModify);
				} finally {
					// The transient reference is released after the container has been handed to
					// setmRecipients, or when building it failed.
					containerToModify.releaseTransientRef();
				}
				
				try {
					// Storing happens after the locks have been released in the finally block,
					// while the write locks on the job and this object are still held.
					setModified();
					ABSplitRecipientsBase recipientBase = mMyJob.getmRecipients();
					// When this object is the job's recipients, it stores itself under the job ID.
					// Otherwise the enclosing recipients base is marked modified and stored.
					if(this == recipientBase) {
						store(mMyJob.getmID());
					} else {
						recipientBase.setModified();
						recipientBase.store(user, true);
					}
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException("Error storing CSV recipients after determining just-in-time recipients", e);
				}
			}
		}
	}

	@Override
	public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException {
		try (Sync.Lock rl = Sync.getReadLock(mMyJob); Sync.Lock wl = Sync.getWriteLock(this)) {
			// Nothing changes unless the superclass actually cleaned up.
			if(super.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()) {
				CSVFile mySource = getmCSVFile();
				PersistentLargeObject plo = mySource == null ? null : mySource.getmRawData();
				if(plo != null) {
					// A copy of the file is changed instead of the shared object. Passing it
					// through setmCSVFile releases the old raw data reference.
					mySource = new CSVFile(mySource);
					mySource.setmRawData(null);
					setmCSVFile(mySource);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {
		try (Sync.Lock wl = Sync.getWriteLock(this)) {
			// Only files that are not just-in-time get an extra persistent reference on their raw
			// data, before the superclass cleanup runs.
			if (mCSVFile != null && (!mCSVFile.isJustInTime())) {
				PersistentLargeObject plo = mCSVFile.getmRawData();
				if (plo != null)
					plo.lockPersistentRef();
			}

			super.cleanupAfterCopy();
		}
	} // cleanupAfterCopy

	//
	// member variables =========================================================
	//
	private volatile CSVFile mCSVFile = new CSVFile();		// holds the CSV file containing the recipients
	/**
	 * A value of -1 means no preview width has been set.
	 */
	private volatile int mPreviewWidth = -1;		// width of preview page

	//
	// serialization ===========================================================
	//
	private static final long serialVersionUID = 2843766881812973127L;

} // ABSplitCSVListRecipients
