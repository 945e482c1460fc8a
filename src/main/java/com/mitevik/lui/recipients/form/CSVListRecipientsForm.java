/*
 * Holds the wizard state for a recipient list read from a delimited text file or a spreadsheet
 * sheet, on top of ListRecipientsForm. A cloned CSVFile is kept in mCSVFile. Each time it is
 * replaced, the old and new files go through CSVFile.lockAndReleaseTransientRefs, and valueUnbound
 * releases the remaining raw-data reference when the form leaves the session under NAME. A new
 * file's preview is split by initHeadersFromPreview: the first row becomes header field beans and
 * ListHeaders, and the other rows become preview recipients. Counting just-in-time recipients and
 * building final recipients can run on background threads inside LUIMain.GATEKEEPER, and both
 * report through a ProgressReporter.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.CSVFileForm;
import com.mitevik.lui.form.CSVFileProvider;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.SpreadsheetDocumentReader;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.recipients.action.CSV.CSVListRecipientsWizardAction;
import com.mitevik.lui.recipients.model.JustInTimeRecipientsCounter;
import com.mitevik.lui.recipients.model.ListRecipientsSplitter;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;

import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class CSVListRecipientsForm extends ListRecipientsForm implements
	CSVFileProvider
{
	public static final String NAME = "csvListRecipientsForm";

	/**
	 * Built with this form as its CSVFileProvider; initFileNames is called on it after every file
	 * replacement.
	 */
	private final CSVFileForm mCSVFileForm = new CSVFileForm(this);
	private CSVFile mCSVFile;
	/**
	 * Set from mCSVFile.isJustInTime() after every file replacement; isSourceComplete reports
	 * incomplete if setmJustInTime has made the two differ, and applyNewCSVFile asserts they
	 * match.
	 */
	private boolean mJustInTime;

	public CSVListRecipientsForm(User pCurrentUser)
	{
		super(pCurrentUser);

		mListHeaders = new ListHeaders();
		mCSVFile = new CSVFile();
		mJustInTime = mCSVFile.isJustInTime();
	}

	/**
	 * Create new {@link CSVListRecipientsForm} from a clone of supplied {@link CSVFile} bean. In order
	 * to cope with the ugly issue of the possible write of the bean directly to session
	 * <em>without</em> simultaneously writing this form to session <em>RaWData</em> reference
	 * count must be increased here and decreased when this form will be recycled (see 
	 * {@link #valueUnbound(HttpSessionBindingEvent)}).
	 * @param pCSVFile must <em>not</em> be null
	 * @throws InternalServerException
	 */
	public CSVListRecipientsForm(CSVFile pCSVFile,
		User pCurrentUser) throws InternalServerException
	{
		super(pCurrentUser);

		assert pCSVFile != null : "CSV file may not be null here";

		// The raw-data reference is locked on the caller's file before cloning, and only when raw
		// data exists; a store failure aborts construction before any field is set.
		if (pCSVFile.getmRawData() != null)
		{
			try
			{
				pCSVFile.getmRawData().lockTransientRef();
			}
			catch (ZXObjectStoreException ex)
			{
				throw new InternalServerException("Error reading headers from CSV file", ex);
			}
		}

		mListHeaders = new ListHeaders();

		mCSVFile = (CSVFile)pCSVFile.clone();
		mJustInTime = mCSVFile.isJustInTime();

		try
		{
			if (mCSVFile.getmRawData() != null)
			{
				// Row 0 of the preview is the header row, which initHeadersFromPreview consumes.
				Vector<VectorBean<String>> preview = mCSVFile.createPreview(mCurrentUser);
				initHeadersFromPreview(preview);
			}
		}
		catch (ExternalDataAccessException e)
		{
			// not expected here; treated as a programming error
			throw new Error(e);
		}
	}

	/**
	 * Turns the store exception into InternalServerException; the returned file is what callers
	 * assign to mCSVFile.
	 */
	private static CSVFile lockReleaseTransientRefs(CSVFile oldCSVFile, CSVFile newCSVFile) throws InternalServerException
	{
		try
		{
			return CSVFile.lockAndReleaseTransientRefs(oldCSVFile, newCSVFile);
		}
		catch (ZXObjectStoreException ex)
		{
			throw new InternalServerException("Error setting CSV file", ex);
		}
	}
	
	public void reset() throws InternalServerException
	{
		// The empty file has no raw data, so setmCSVFile skips header detection but still marks
		// the form changed before super.reset runs.
		setmCSVFile(new CSVFile());
		setmRecipientsType(RecipientsType.CSV);
		super.reset();
	}

	@Override
	public void doAfterModelToBean() throws InternalServerException
	{
		// Rebuilds the editable header beans from the model headers after loading.
		mHeaderFields = mListHeaders.getHeaderFieldBeans();
	}

	@Override
	public boolean isJustInTimeRecipientsCountSupported()
	{
		return isJustInTime();
	}
	
	@Override
	public ZJustInTimeRecipientsCount getJustInTimeRecipientsCount()
	{
		return mRecipients.getmJustInTimeRecipientsCount();
	}

	@Override
	public String getJustInTimeRecipientsCountErrorKey()
	{
		return null;
	}

	@Override
	public String getJustInTimeRecipientsCountErrorMergeValue()
	{
		return null;
	}

	@Override
	public void resetJustInTimeRecipientsCountError()
	{
		
	}

	/**
	 * When the server status does not support background distribution, EMAIL duplicate handling is
	 * used whatever the user selected. A cancelled count is ignored; countRecipients stores
	 * results only after refreshCount returns, so the previous count stays in place.
	 */
	public void countJustInTimeRecipients(@NotNull final User currentUser, @NotNull HttpSession session)
		throws InvalidUsageException
	{
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
			JustInTimeRecipientsCounter cnt = new JustInTimeRecipientsCounter(
				(User.getStandardServerStatus(session).mBackgroundDistributeSupported) ?
					mDuplicateEliminationDetails.getmDuplicateHandling() :
					DuplicateHandlingType.EMAIL,
				mDuplicateEliminationDetails.getmUniqueColumns(),
				mListHeaders);
			countRecipients(cnt, currentUser);
		}
		catch (JustInTimeRecipientsCounter.CountingCancelledException e)
		{
			// ignore
		}
	}

	/**
	 * The counter is built on the calling thread, so the session is read there and not on the
	 * worker. The caller polls the returned reporter. On the worker, any Throwable, including a
	 * cancelled count, is recorded on the reporter and marks it failed.
	 */
	public ProgressReporter countJustInTimeRecipientsAsynchronously(@NotNull final User currentUser, @NotNull HttpSession session)
		throws InvalidUsageException
	{
		final JustInTimeRecipientsCounter cnt = new JustInTimeRecipientsCounter(
			(User.getStandardServerStatus(session).mBackgroundDistributeSupported) ?
				mDuplicateEliminationDetails.getmDuplicateHandling() :
				DuplicateHandlingType.EMAIL,
			mDuplicateEliminationDetails.getmUniqueColumns(),
			mListHeaders);

		final ProgressReporter pr = cnt.getProgressReporter();
		Thread t = new Thread("CSVListRecipientsForm.countJustInTime")
		{
			public void run()
			{
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
				{
					countRecipients(cnt, currentUser);
				}
				catch (Throwable ex) // check for OutOfMemoryError etc
				{
					pr.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error counting just-in-time recipients");
					pr.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex);
					pr.fail();
				}
			}
		};
		t.start();
		return pr;
	}

	/**
	 * If refreshCount throws, neither the count nor the sample recipients in mRecipients are
	 * replaced.
	 */
	private void countRecipients(JustInTimeRecipientsCounter cnt, @NotNull User user)
		throws JustInTimeRecipientsCounter.CountingCancelledException
	{
		cnt.refreshCount(mListHeaders, mCSVFile, user);

		mRecipients.setmJustInTimeRecipientsCount(new ZJustInTimeRecipientsCount(
			cnt.getmUniqueRecipientsCount(),
			cnt.getmDuplicateRecipientsCount(),
			cnt.getmBadRecipientsCount()));
		mRecipients.setmSampleRecipients(cnt.getmSampleRecipients());
	}

	@Override
	public void verifyExternalReferences(HttpSession pSession)
	{
		// Only just-in-time files are checked, and a read failure is logged against the session's
		// mail job rather than thrown.
		if (mCSVFile.isJustInTime())
		{
			User user = (User)pSession.getAttribute(User.SESSION_KEY);
			try
			{
				mCSVFile.validateJustInTimeFile(user);
			}
			catch (ExternalDataAccessException e)
			{
				MailJob job = (MailJob)pSession.getAttribute(MailJob.SESSION_KEY);
				LUIMain.sLogger.logSessionActivity(pSession, job, "Unable to read just-in-time server file " + mCSVFile.getmFilename() + ": " + e);
			}
		}
	}
	
	/**
	 * The raw-data reference is released only when the attribute unbound is this form's NAME and
	 * no user switch is in progress. A release error is logged and reported, and
	 * super.valueUnbound still runs.
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if (LoginAction.isUserSwitchActive(event.getSession())) return;	// quit when user switch
		
		if (!NAME.equals(event.getName()))
		{
			return;
		}

		try
		{
			// Entered by hand here rather than with try-with-resources; the finally block pairs it
			// with exit.
			LUIMain.GATEKEEPER.enter();
			if (mCSVFile.getmRawData() != null)
			{
				mCSVFile.getmRawData().releaseTransientRef(LUIMain.sLogger);
			}
		}
		catch (ZXObjectStoreException ex)
		{
			LUIMain.sLogger.logAndNotify(
				"Error releasing recipients source file PLO-references in bean (unbound): " +
				Util.getStackTrace(ex));
		}
		finally
		{
			LUIMain.GATEKEEPER.exit();
		}

		super.valueUnbound(event);
	}

	public String getFormName()
	{
		return NAME;
	}

	public boolean ismJustInTime()
	{
		return mJustInTime;
	}

	public void setmJustInTime(boolean pJustInTime)
	{
		mJustInTime = pJustInTime;
	}

	public boolean isChanged()
	{
		// The form counts as changed if either its own state or the CSV file changed; a null file
		// counts as unchanged.
		return super.isChanged() || (mCSVFile != null && mCSVFile.isChanged());
	}

	public void setChanged(boolean pChanged)
	{
		super.setChanged(pChanged);
		if (mCSVFile != null)
		{
			mCSVFile.setChanged(pChanged);
		}
	}

	/**
	 * The file must be complete for the current user. Rebuilding the preview calls
	 * initHeadersFromPreview, which also resets recipients and duplicate settings, so this is
	 * skipped while the preview is current.
	 */
	public void refreshPreviewIfOutdated() throws ExternalDataAccessException, InternalServerException
	{
		assert mCSVFile != null;
		assert mCSVFile.isComplete(mCurrentUser);
		if (!mCSVFile.isPreviewUpToDate())
		{
			Vector<VectorBean<String>> preview = mCSVFile.createPreview(mCurrentUser);
			initHeadersFromPreview(preview);
		}
	}

	public CSVFileForm getmCSVFileForm()
	{
		return mCSVFileForm;
	}

	public CSVFile getmCSVFile()
	{
		return mCSVFile;
	}

	@Override
	public void setmCSVFile(CSVFile pCSVFile) throws InternalServerException
	{
		// The argument is cloned before being stored, so a null argument fails here. A preview
		// read failure becomes an Error. Unlike applyNewCSVFile, this marks the form changed.
		mCSVFile = lockReleaseTransientRefs(mCSVFile, (CSVFile)pCSVFile.clone());
		mJustInTime = mCSVFile.isJustInTime();

		if (mCSVFile.getmRawData() != null)
		{
			try
			{
				Vector<VectorBean<String>> preview = mCSVFile.createPreview(mCurrentUser);
				initHeadersFromPreview(preview);
			}
			catch (ExternalDataAccessException e)
			{
				// Very bad - we cannot load the raw data we need
				throw new Error(e);
			}
		}

		mCSVFileForm.initFileNames();
		setChanged(true);
	}

	/**
	 * Example: header row ["email", "Name"] becomes "EMAIL" and "NAME". If the catalog knows
	 * "EMAIL", that column gets the standard field. An unknown "NAME" becomes an
	 * ADDITIONAL_MERGE_FIELD whose original and merge names are both "NAME". A null or empty
	 * preview clears the headers instead. In every case the details page is flagged and recipients
	 * and duplicate settings are reset.
	 */
	private void initHeadersFromPreview(Vector<VectorBean<String>> pPreviewRecipients)
		throws InternalServerException
	{
		if (pPreviewRecipients != null && !pPreviewRecipients.isEmpty())
		{
			VectorBean<String> detectedHeaders = pPreviewRecipients.elementAt(0);
			HeaderFieldsCatalog standardFieldsCatalog = HeaderFieldsCatalog.get(mCurrentUser);

			mHeaderFields = new HeaderFieldBean[detectedHeaders.size()];
			for (int i = 0; i < detectedHeaders.size(); i++)
			{
				// The catalog lookup and the stored names all use the upper-cased text.
				String origFieldName = detectedHeaders.get(i).toUpperCase();

				Headers.HeaderField knownStandardField = standardFieldsCatalog.getField(origFieldName);
				if (knownStandardField != null)
				{
					mHeaderFields[i] = new HeaderFieldBean(knownStandardField);
				}
				else
				{
					Headers.HeaderField field = new Headers.HeaderField(
						HeaderFieldType.ADDITIONAL_MERGE_FIELD,
						origFieldName,
						origFieldName);
					mHeaderFields[i] = new HeaderFieldBean(field);
				}
			}

			// Removes the header row from the caller's vector, so the remaining rows handed to
			// ListHeaders are data rows only.
			pPreviewRecipients.remove(0);

			Vector<Headers.HeaderField> headerFields = new Vector<Headers.HeaderField>();
			for (HeaderFieldBean bean : mHeaderFields)
			{
				Headers.HeaderField field = new Headers.HeaderField(
					bean.getFieldType(),
					bean.getOriginalFieldName(),
					bean.getMergeFieldName());
				headerFields.add(field);
			}

			mListHeaders = new ListHeaders(headerFields, pPreviewRecipients);
		}
		else
		{
			mHeaderFields = null;
			mListHeaders.reset();
		}

		setLeaveToRightCallNeededByPage(CSVListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true);
		mRecipients.reset();
		mDuplicateEliminationDetails.reset();
	}

	public boolean isSourceComplete(CacheScope pCacheScope) throws InternalServerException
	{
		// Incomplete whenever the form's just-in-time flag no longer matches the file's, whatever
		// the superclass decides.
		return mJustInTime == mCSVFile.isJustInTime() && super.isSourceComplete(pCacheScope);
	}

	@Override
	public boolean isJustInTime()
	{
		return ismJustInTime();
	}

	public void applyNewTextFile(
		String pFileName,
		String pUserSuppliedFileName,
		PersistentLargeObject pData,
		Date pTimestamp,
		User pUser,
		HttpSession pSession) throws ExternalDataAccessException, InternalServerException
	{
		// The current file is passed to the new one, and the preview is built for pUser rather
		// than mCurrentUser.
		CSVFile newCSVFile = new CSVFile(pData, pFileName, pTimestamp, pUserSuppliedFileName, mCSVFile);
		Vector<VectorBean<String>> preview = newCSVFile.createPreview(pUser);
		applyNewCSVFile(newCSVFile, preview);
	}

	public int getSpreadsheetCount()
	{
		return 0;
	}

	public void applyNewSpreadsheetFile(
		SpreadsheetDocumentSheetInfo pSheetInfo,
		User pUser) throws InternalServerException, SpreadsheetDocumentReader.NoSheetSelectedException
	{
		// A missing sheet and a sheet without a file both report that no sheet was selected.
		if (pSheetInfo == null)
		{
			throw new SpreadsheetDocumentReader.NoSheetSelectedException();
		}
		CSVFile csvFile = pSheetInfo.getmCSVFile();
		if (csvFile == null)
		{
			throw new SpreadsheetDocumentReader.NoSheetSelectedException();
		}
		// Cloned so the form does not hold the sheet info's own CSVFile.
		applyNewCSVFile((CSVFile)csvFile.clone(), pSheetInfo.getmPreview());
	}

	/**
	 * Keeps the user's header setup when the new header row matches the old one column for column,
	 * ignoring case. For example, old EMAIL, NAME and new "email", "name" match, so only the
	 * preview rows are swapped and duplicate settings survive. A new row "email", "name", "city"
	 * has 3 columns against 2, so headers and duplicate settings are rebuilt from scratch.
	 */
	private void applyNewCSVFile(CSVFile newCSVFile, Vector<VectorBean<String>> pPreview)
		throws InternalServerException
	{
		assert mJustInTime == newCSVFile.isJustInTime();

		// Recipients from the previous file are dropped in both branches.
		mRecipients.reset();

		mCSVFile = lockReleaseTransientRefs(mCSVFile, newCSVFile);
		mJustInTime = mCSVFile.isJustInTime();

		VectorBean<String> vb =
			(pPreview != null && !pPreview.isEmpty()) ? pPreview.get(0) : null;
		boolean sameHeaders = vb != null && mListHeaders != null &&
			vb.size() == mListHeaders.getCountOfAllFields();

		for (int i = 0; sameHeaders && i < vb.size(); i++)
		{
			sameHeaders = vb.get(i).equalsIgnoreCase(mListHeaders.getmValue(i));
		}

		if (!sameHeaders)
		{
			// headers differ: start over with fresh headers
			mListHeaders = new ListHeaders();
			mDuplicateEliminationDetails = new DuplicateEliminationDetails();

			initHeadersFromPreview(pPreview);
		}
		else
		{
			// pPreview is non-null here because a match requires a header row; its header row is
			// removed so only data rows are stored.
			pPreview.remove(0);
			mListHeaders.setmPreviewRecipients(pPreview);
			setLeaveToRightCallNeededByPage(CSVListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, true);
		}

		mCSVFileForm.initFileNames();
		// A freshly applied file is marked unchanged, unlike setmCSVFile.
		setChanged(false);
	}

	/**
	 * Apply the current headers to the CSV file to create "real" recipients
	 * @param pCacheScope
	 * @throws InternalServerException 
	 */
	public ProgressReporter createFinalRecipients(@NotNull final CacheScope pCacheScope) throws InternalServerException
	{
		assert !mCSVFile.isJustInTime();
		assert mCSVFile.getmRawData() != null;
		assert getmListHeaders() != null;

		// Cleared before the worker starts, so readers see no final recipients until the worker
		// publishes a result.
		setmFinalRecipients(null);

		CSVFileParser parser;
		try
		{
			// A failure to open the parser is turned into an Error rather than reported through
			// the progress reporter.
			parser = new CSVFileParser(
				mCSVFile,
				-1,
				null,
				"progress.msg.parsingRecipients",
				null);
		}
		catch (ExternalDataAccessException e)
		{
			throw new Error(e);
		}

		final ProgressReporter pr = parser.getmProgressReporter();
		// A quote character is passed only when the file is quoted; otherwise the splitter
		// receives null.
		final ListRecipientsSplitter split = new ListRecipientsSplitter(
			parser,
			getmListHeaders(),
			mCSVFile.getmSeparator(),
			(mCSVFile.ismQuoted()) ? Character.valueOf(mCSVFile.getmQuote()) : null);

		Thread t = new Thread("CSVRecipsFormCreateFinal")
		{
			public void run()
			{
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
				{
					split.split();

					PersistentLargeObject recips = split.getGood();
					// With no good recipients, null is published, waiters are woken, and the
					// reporter fails with header, message and footer errors.
					if (recips == null || recips.getNestedSize() <= 0)
					{
						try
						{
							synchronized (CSVListRecipientsForm.this)
							{
								setmFinalRecipients(null);
								CSVListRecipientsForm.this.notifyAll();
							}
						}
						catch (InternalServerException e)
						{
						}

						ActionErrors errors = new ActionErrors();
						errors.add("header", new ActionError("recipients.err.header"));
						errors.add("errors", new ActionError("recipients.err.noGoodRecipientsFound"));
						errors.add("footer", new ActionError("recipients.err.footer"));
						pr.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, errors);
						pr.fail();
						return;
					}

					// The final recipients are published and duplicates cleared under the form's
					// monitor with notifyAll. Bad recipients and samples are set after the monitor
					// is released, but before the reporter is marked complete.
					synchronized (CSVListRecipientsForm.this) // Note the synchronization here!
					{
						setmFinalRecipients(recips);
						setmDuplicateRecipients(null);
						CSVListRecipientsForm.this.notifyAll();
					}
					setmBadRecipients(split.getBad());
					mRecipients.createSampleRecipients(recips);
					pr.setExternalComplete();
				}
				catch (Throwable ex) // check for OutOfMemoryError etc
				{
					// Any failure still publishes null and wakes threads waiting on the form, so
					// they are not left blocked.
					try
					{
						synchronized (CSVListRecipientsForm.this)
						{
							setmFinalRecipients(null);
							CSVListRecipientsForm.this.notifyAll();
						}
					}
					catch (InternalServerException e)
					{
					}
					pr.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error creating final CSV recipients");
					pr.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex);
					pr.fail();
				}
				finally
				{
					try
					{
						// Runs on every path; close errors are ignored so they cannot mask the
						// reported outcome.
						parser.close();
					}
					catch (Exception ex)
					{
					}
				}
			}
		};
		t.start();
		return pr;
	}

	public boolean ismComplete() throws InternalServerException
	{
		// A just-in-time list needs no final recipients, but any other list must have at least
		// one.
		return isSourceComplete(null) && isSourceDetailsComplete() && isRecipientsDetailsComplete() &&
			(mCSVFile.isJustInTime() || getmFinalRecipientsCount() > 0);
	}

	public RecipientsSource getSource()
	{
		return getmCSVFile();
	}

	public void cleanupAfterCopy() throws InternalServerException
	{
		// Only a just-in-time source drops its headers, raw data and preview after copying; other
		// sources keep theirs.
		if (mCSVFile.isJustInTime())
		{
			// Clean up headers, etc. of a JIT recipients source
			mListHeaders = new ListHeaders();
			mCSVFile.setmRawData(null);
			mCSVFile.invalidatePreview();
		}
		super.cleanupAfterCopy();
	}
}
