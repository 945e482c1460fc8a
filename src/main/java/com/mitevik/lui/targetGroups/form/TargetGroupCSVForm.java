/*
 * Backs a wizard form that builds a target group from an uploaded CSV or spreadsheet file, keeping
 * the form state on a TargetGroupCSV and a helper CSVFileForm that shares its changed flag. When a
 * new file is applied, old headers, recipients and duplicate-elimination details are reset. Header
 * field beans are then built from the first preview row, and a ListHeaders is built from the
 * remaining rows. createFinalRecipients parses the file on a background thread, stores the outcome
 * in the shared recipients container and reports progress through a ProgressReporter handed back
 * at once. When the session attribute named NAME is unbound, the form releases its transient
 * large-object references.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.CSVFileForm;
import com.mitevik.lui.form.CSVFileProvider;
import com.mitevik.lui.form.DuplicateRecipientsCreatorForm;
import com.mitevik.lui.form.FinalRecipientsCreatorForm;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.recipients.form.HeaderFieldBean;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.ListRecipientsSplitter;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.action.CSV.TargetGroupCSVWizardAction;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;

import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public
class
TargetGroupCSVForm
extends
TargetGroupForm
implements
CSVFileProvider
,
DuplicateRecipientsCreatorForm
,
FinalRecipientsCreatorForm
,
HttpSessionBindingListener
{
    /**
     * Serves as the form name and as the session attribute name that valueUnbound matches before
     * releasing references.
     */
    public static final String
        NAME = "targetGroupCSVForm"
    ;
	/**
	 * Created with this form as its provider; its changed flag is merged into isChanged and set
	 * together in setChanged.
	 */
	private final CSVFileForm
        mCSVFileForm;

    public
    TargetGroupCSVForm(
        User
            aCurrentUser
        ) throws
        InternalServerException {
        super(aCurrentUser);
        // Must be assigned before the next line, because the overridden setmTargetGroup calls
        // mCSVFileForm.initFileNames(); in the opposite order that call would hit a null field.
        mCSVFileForm = new CSVFileForm(this);
        setmTargetGroup(new TargetGroupCSV());
    }

    @Override
    public
    String
    getFormName() {
        return NAME;
    }

    @Override
    public
    boolean
    isChanged() {
        // The form counts as changed if either the target group part or the file part has changed.
        return super.isChanged() || mCSVFileForm.isChanged();
    }

    @Override
    public
    void
    setChanged(
        final boolean aChanged
        ) {
        super.setChanged(aChanged);
        mCSVFileForm.setChanged(aChanged);
    }

    @Override
    public
    boolean
    isSourceComplete() {
        // The source is complete only for a just-in-time file that also reports completeness when
        // asked with a null user.
        return (
            getmCSVFile() != null
            && getmCSVFile().isJustInTime()
            && getmCSVFile().isComplete(null)
        );
    }

    public
    boolean
    isSourceDetailsComplete() {
        // Either a just-in-time file, or both headers and preview rows, is enough; getmHeaders()
        // is tested first because getmPreviewRecipients() dereferences the headers.
        return
            (
                getmCSVFile() != null
                && getmCSVFile().isJustInTime()
            )
            || (
                getmHeaders() != null
                && getmPreviewRecipients() != null
            )
        ;
    }

    /**
     * Verifies the target group's external references and marks the wizard pages that need to be
     * re-entered depending on the result.
     */
    @Override
    public
    void
    verifySource(
        HttpSession aSession
        ) throws
        InternalServerException,
        ListOrGroupFieldsNowIncompatibleException {
        // Starts at FULL_RESET_REQUIRED so that, if verification throws anything this block does
        // not catch, the finally block still flags the source page for re-entry.
        ExternalResourceVerificationResult
            lVerificationResult = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
        try {
            lVerificationResult = getmTargetGroup().verifyExternalReferences(
                aSession,
                false
            );
        }
        catch (ListOrGroupFieldsNowIncompatibleException e) {
            // For a TargetGroupCSV, the incompatible-fields failure is downgraded to OK_UNCHANGED
            // so the finally block marks no page; the exception is rethrown either way.
            if (getmTargetGroup() instanceof TargetGroupCSV) {
                lVerificationResult = ExternalResourceVerificationResult.OK_UNCHANGED;
            }//if
            throw e;
        }
        finally {
            // FULL_RESET_REQUIRED forces a leave-to-right call on the source page, OK_CHANGED
            // forces an enter-from-left call on the finish page, and any other result marks
            // nothing.
            if (lVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
                setLeaveToRightCallNeededByPage(
                    TargetGroupCSVWizardAction.SOURCE_PAGE
                    , true
                );
            } else if (lVerificationResult == ExternalResourceVerificationResult.OK_CHANGED) {
                setEnterFromLeftCallNeededByPage(
                    TargetGroupCSVWizardAction.FINISH_PAGE
                    , true
                );
            }
        }
    }

    public void valueBound(HttpSessionBindingEvent event) {
        // nothing to do here
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        // While a user switch is in progress the references are kept, so the bean's data survives
        // the rebinding.
        if (LoginAction.isUserSwitchActive(event.getSession())) {
            return;
        }

        // Only an unbind under this form's own attribute name releases references; if releasing
        // the raw data fails, the recipients release is skipped and the error is only logged.
        if (NAME.equals(event.getName())) {
            try {
                if (getmCSVFile() != null && getmCSVFile().getmRawData() != null) {
                    getmCSVFile().getmRawData().releaseTransientRef(LUIMain.sLogger);
                }
                ((TargetGroupCSV)getmTargetGroup()).getmRecipients().releaseTransientRef();
            }
            catch (ZXObjectStoreException e) {
                LUIMain.sLogger.logAndNotify("Error releasing PLO-references in bean: " + Util.getStackTrace(e));
            }
            catch (InternalServerException e) {
                e.logException(LUIMain.sLogger, "Error releasing PLO-references in bean");
            }
        }
    }

    @Override
    public CSVFile getmCSVFile() {
        // Casts the target group, so this throws ClassCastException if setmTargetGroup was given a
        // target group that is not a TargetGroupCSV.
        return ((TargetGroupCSV)getmTargetGroup()).getmCSVFile();
    }

    /**
     * The new file must be non-null, since it is dereferenced right after being set; the method
     * always ends with the form marked changed.
     */
    public void setmCSVFile(CSVFile aParam) throws InternalServerException {
        ((TargetGroupCSV)getmTargetGroup()).setmCSVFile(aParam);
        // if the file is bound to some valid data then preview it
        try {
            // Only a file bound to raw data is previewed; the preview is built with a null user,
            // and reinitialising the headers also resets the recipients.
            if (getmCSVFile().getmRawData() != null) {
                initHeadersFromPreview(getmCSVFile().createPreview((User)null));
            }
        }
        catch (ExternalDataAccessException e) {
            throw new Error(e);
        }
        mCSVFileForm.initFileNames();
        setChanged(true);
    }

    @Override
    public boolean isJustInTime()
    {
        // Fixed answer for this form, whatever the state of its current file.
        return true;
    }

	/**
	 * Replaces the CSV file with one built from the uploaded data and previews it.
	 * 
	 * @param aOriginalName
	 *            the file name as selected by the user.
	 * @param aOriginalContentType
	 *            the Content-Type as reported by the browser.
	 * @param aContentLOInStore
	 *            the link describing the contents of the uploaded file.
	 * @param aNow the current time
     * @param aUser the user for whom the preview is created
	 */
	@Override
    public void applyNewTextFile(String aOriginalName, String aOriginalContentType, PersistentLargeObject aContentLOInStore, Date aNow, User aUser, HttpSession aSession) throws ExternalDataAccessException, InternalServerException {
        // The previous file is passed to the new CSVFile's constructor, and the preview is built
        // for the given user before the form state is replaced.
        CSVFile lNewCSVFile = new CSVFile(aContentLOInStore, aOriginalName, aNow, aOriginalContentType, getmCSVFile());
        Vector<VectorBean<String>> lPreview = lNewCSVFile.createPreview(aUser);
        applyNewCSVFile(lNewCSVFile, lPreview);
    }

    @Override
    public void applyNewSpreadsheetFile(SpreadsheetDocumentSheetInfo aSheetInfo, User aAccessingUser)
        throws InternalServerException {

        // The spreadsheet path reuses the file and preview already prepared in the sheet info
        // instead of building a new preview.
        applyNewCSVFile(aSheetInfo.getmCSVFile(), aSheetInfo.getmPreview());
    }

    /**
     * Cleans up the targetGroup and prepares to process/preview the new csv file
     */
    private void applyNewCSVFile(CSVFile aNewCSVFile, Vector<VectorBean<String>> aPreview) throws InternalServerException {
        // The old headers, recipients and duplicate details are reset before the new file is set,
        // so nothing from the previous upload remains attached to the target group.
        TargetGroupCSV
                lTargetGroupCSV = (TargetGroupCSV) getmTargetGroup();

        // erase previous headers and recipients
        lTargetGroupCSV.getmHeaders().reset();
        lTargetGroupCSV.getmRecipients().reset();
        lTargetGroupCSV.getmDuplicateEliminationDetails().reset();

        lTargetGroupCSV.setmCSVFile(aNewCSVFile);
        initHeadersFromPreview(aPreview);
        mCSVFileForm.initFileNames();
        // clear changed flag incorrectly set by headers initialization above
        setChanged(false);
    }

    public CSVFileForm getmCSVFileForm() {
        return mCSVFileForm;
    }

    /**
     * Also refreshes the file names of the CSV file form.
     * @param aParam
     * @throws InternalServerException
     */
    @Override
    public void setmTargetGroup(TargetGroup aParam) throws InternalServerException {
        // The file names are refreshed after the new target group is in place, so they reflect its
        // file.
        super.setmTargetGroup(aParam);
        mCSVFileForm.initFileNames();
    }

    public Vector<Vector<String>> getmPreviewRecipients() {
        // Assumes the headers are a ListHeaders; null headers or another Headers type make this
        // throw.
        return getmListHeaders().getmPreviewRecipients();
    }

	public ListHeaders getmListHeaders()
	{
		return (ListHeaders)getmHeaders();
	}

	public void refreshPreviewIfOutdated(
        User aUser
        ) throws
        ExternalDataAccessException,
        InternalServerException {
		// These assertions only run when assertions are enabled; the preview is rebuilt only when
		// the file says it is outdated.
		assert getmCSVFile() != null;
		assert getmCSVFile().isComplete(aUser);
        if (!getmCSVFile().isPreviewUpToDate()) {
            initHeadersFromPreview(getmCSVFile().createPreview(aUser));
        }
	}
    /**
     * Builds the header field beans from the raw header row; unknown headers become ignored fields.
     */
    protected void initializeHeaderFieldBeans(VectorBean<String> rawHeaders) throws InternalServerException
    {
        HeaderFieldsCatalog
            lHeaderFieldsCatalog = HeaderFieldsCatalog.get(mCurrentUser);

        // With null raw headers, mHeaderFields stays null and no header beans exist.
        mHeaderFields = null;
        if(rawHeaders != null)
        {
            mHeaderFields = new HeaderFieldBean[rawHeaders.size()];
            for(int i = 0; i < rawHeaders.size(); i++)
            {
                // Lookup is case-insensitive through upper-casing: a header "email" is looked up
                // as "EMAIL". A name unknown to the catalog, for example "Foo", becomes an IGNORED
                // field carrying "FOO" in both name arguments.
                String lRawHeaderName = rawHeaders.get(i).toUpperCase();
                Headers.HeaderField
                    lPredefinedField = lHeaderFieldsCatalog.getField(lRawHeaderName);
                if (lPredefinedField != null) {
                    mHeaderFields[i] = new HeaderFieldBean(lPredefinedField);
                }
                else {
                    Headers.HeaderField
                        lIgnoredField = new Headers.HeaderField(HeaderFieldType.IGNORED, lRawHeaderName, lRawHeaderName);
                    mHeaderFields[i] = new HeaderFieldBean(lIgnoredField);
                }
            }
        }
    }

    /**
     * Initializes the headers from the first preview row and resets the recipients.
     *
     * @param aPreview
     */
    private void initHeadersFromPreview(Vector<VectorBean<String>> aPreview) throws InternalServerException {
        // The preview vector is changed in place. With three rows, row 0 becomes the header beans
        // and the two remaining rows are stored as preview recipients in the new ListHeaders.
        VectorBean<String> lRawHeaders = null;
        if(aPreview != null && !aPreview.isEmpty()) {
            lRawHeaders = aPreview.elementAt(0);
        }
        initializeHeaderFieldBeans(lRawHeaders);
        // For a null or empty preview, the existing headers are left untouched; only the header
        // beans are cleared and the recipients reset.
        if(aPreview != null && !aPreview.isEmpty()) {
            // first row is always the headers, so remove them from the original data
            aPreview.remove(0);
            if (mHeaderFields != null) {
                Vector<Headers.HeaderField>
                        lFields = new Vector<Headers.HeaderField>();

                // Each bean is copied into a fresh HeaderField in the same column order as the raw
                // headers.
                for (HeaderFieldBean lHeaderFieldBean : mHeaderFields) {
                    lFields.add(new Headers.HeaderField(lHeaderFieldBean.getFieldType(),
                            lHeaderFieldBean.getOriginalFieldName(),
                            lHeaderFieldBean.getMergeFieldName()));
                }
                getmTargetGroup().setmHeaders(new ListHeaders(lFields, aPreview));
            }
        }
        // erase previous recipients and duplicate elimination details
        getmRecipients().reset();
        ((TargetGroupCSV)getmTargetGroup()).getmDuplicateEliminationDetails().reset();
    }

    public ProgressReporter createFinalRecipients(@NotNull final CacheScope aCacheScope) throws InternalServerException
	{
        // Requires a file that is not just-in-time, with raw data and list headers present; these
        // checks are assertions only.
        CSVFile lCSVFile = getmCSVFile();
        assert !lCSVFile.isJustInTime();
        assert lCSVFile.getmRawData() != null;
        assert getmListHeaders() != null;
		final ListRecipientsPLOContainer
		    lRecipientsContainer = getmRecipients();
		// The final recipients are cleared first, so anyone reading them sees null until the
		// background thread stores a new result.
		lRecipientsContainer.setmFinalRecipients(null);
        final CSVFileParser
            lCSVFileParser;
        try {
            lCSVFileParser = new CSVFileParser(lCSVFile);
        }
        catch (ExternalDataAccessException e) {
            // A parser that cannot reach the file is turned into an Error, not a checked
            // exception.
            throw new Error(e);
        }
        final ProgressReporter
			lProgressReporter = lCSVFileParser.getmProgressReporter();
		final ListRecipientsSplitter
            lRecipientSplitter = new ListRecipientsSplitter(lCSVFileParser, getmListHeaders(),
                    lCSVFile.getmSeparator(), lCSVFile.ismQuoted() ? Character.valueOf(lCSVFile.getmQuote()) : null);
		// The split runs on its own thread so the caller can return the progress reporter at once
		// and poll it.
		new Thread("TargetGroupCSVCreateFinal")
		{
			@Override
            public void run()
			{
				// The gatekeeper is held only while splitting and is released even on failure; the
				// outer finally closes the parser on every path.
				try { try(Gatekeeper g=LUIMain.GATEKEEPER.enter())
				{
					lRecipientSplitter.split();
					PersistentLargeObject goodLO = lRecipientSplitter.getGood();

					// Success needs a good-recipients object with nested size above zero. It is
					// stored under the form's monitor, and notifyAll wakes threads waiting on this
					// form for it.
					if (goodLO != null && goodLO.getNestedSize() > 0) {
						synchronized (TargetGroupCSVForm.this) {
							lRecipientsContainer.setmFinalRecipients(goodLO);
							TargetGroupCSVForm.this.notifyAll();
                        }
                        lRecipientsContainer.setmBadRecipients(lRecipientSplitter.getBad());
                        lRecipientsContainer.createSampleRecipients(goodLO);
                        // Completion is signalled only after the bad recipients and the sample
                        // recipients have been stored.
                        lProgressReporter.setExternalComplete();
                    } else {
                        try {
                            lRecipientsContainer.setmFinalRecipients(null);
                        } catch (InternalServerException e) {
                            // too bad
                        }

						// When no good recipients are found, the failure carries header, error and
						// footer messages for display instead of an exception.
						ActionErrors lErrors = new ActionErrors();
						lErrors.add("header", new ActionError("recipients.err.header"));
						lErrors.add("errors", new ActionError("recipients.err.noGoodRecipientsFound"));
						lErrors.add("footer", new ActionError("recipients.err.footer"));

						lProgressReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, lErrors);
						lProgressReporter.fail();
					}
				}
				catch (Throwable t)
				{
                    // Any throwable, including errors raised while storing results, clears the
                    // final recipients and fails the reporter with the throwable attached.
                    try {
                        lRecipientsContainer.setmFinalRecipients(null);
                    }
                    catch (InternalServerException e) {
                        // too bad. Throw away the error
                    }
                    lProgressReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error creating final target group CSV recipients");
					lProgressReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
					lProgressReporter.fail();
				}} finally {
					// Failures while closing the parser are ignored so they cannot hide the
					// outcome already reported.
					try { lCSVFileParser.close(); } catch(Exception ex) { /* fine */ }
				}
			}
		}
		.start();

		// The reporter is the parser's own, so it reflects parsing progress until the thread marks
		// completion or failure.
		return lProgressReporter;
	}

    public ListRecipientsPLOContainer getmRecipients() {
        return ((TargetGroupCSV)getmTargetGroup()).getmRecipients();
    }

    @Override
    public RecipientsSource getSource()
    {
        // The recipients source of this form is its CSV file.
        return getmCSVFile();
    }

    public DuplicateEliminationDetails getmDuplicateEliminationDetails() {
        return ((TargetGroupCSV)getmTargetGroup()).getmDuplicateEliminationDetails();
    }

    public PersistentLargeObject getmFinalRecipients() {
        return getmRecipients().getmFinalRecipients();
    }

    public PersistentLargeObject getmDuplicateRecipients() {
        return getmRecipients().getmDuplicateRecipients();
    }

    /**
     * This and the following getters read straight from the current CSV file and throw if no file
     * is set.
     */
    @Override
    public
    boolean ismQuoted() {
        return getmCSVFile().ismQuoted();
    }

    @Override
    public
    char getmQuote() {
        return getmCSVFile().getmQuote();
    }

    @Override
    public
    char getmSeparator() {
        return getmCSVFile().getmSeparator();
    }

    @Override
    public
    boolean ismGuessable() {
        return getmCSVFile().ismGuessable();
    }
}
