/*
 * Holds the state of a recipients form whose recipients come from the events of another mail job.
 * The job ID and event conditions live in a source-conditions object, the list headers in a
 * separate object, and the final recipient list in a persistent object on which this form holds a
 * transient reference. Change tracking is the OR of the form's parts, and setChanged pushes one
 * flag to all of them. verifyExternalReferences rechecks the chosen source job and clears any
 * details that no longer fit it. valueUnbound releases the held reference when the session drops
 * the form.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.FormWithListHeaders;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;

public class JobResponseRecipientsForm
    extends
        RecipientsForm
    implements
        StaggerAwareRecipientsForm,
        FormWithListHeaders,
        HeaderFieldsEditForm,
        HttpSessionBindingListener
{
    /**
     * valueUnbound compares the session binding name against this value, so the form must be bound
     * under this name for its recipient reference to be released.
     */
    public static final String NAME = "jobResponseRecipientsForm";

    private ListHeaders mListHeaders = new ListHeaders();

    private HeaderFieldBean[] mHeaderFields;
    private int mSelectedHeaderFieldIndex;

    private final JobResponseConditionsSourceJobEventsViewData mSourceJobEventConditions;
    
    private PersistentLargeObject mFinalRecipients;

    private ZStaggeredSendingSettings mStaggeredSendingSettings;

    public JobResponseRecipientsForm(ResourceBundle pResources, String pSaveNestedLocation) {
        super();
        mSourceJobEventConditions = new JobResponseConditionsSourceJobEventsViewData(pResources, pSaveNestedLocation);
    }
    
    /**
     * Also false when the source conditions are not yet complete.
     */
    public boolean ismComplete() {
        return mSourceJobEventConditions != null && mSourceJobEventConditions.isComplete();
    }

    @Override
    public String getFormName() {
        return NAME;
    }

    /**
     * True if any of the three parts reports a change; setChanged below writes the same flag into
     * each of them.
     */
    @Override
    public boolean isChanged() {
        return mSourceJobEventConditions.isChanged()
            || mListHeaders.isChanged()
            || super.isChanged();
    }

    @Override
    public void setChanged(boolean pChanged) {
        mSourceJobEventConditions.setChanged(pChanged);
        mListHeaders.setChanged(pChanged);
        super.setChanged(pChanged);
    }
    
    public void setmSourceJobIDJobResponse(final String pJobID) {
        mSourceJobEventConditions.setJobID(pJobID);
    }

    public String getmSourceJobIDJobResponse() {
        return mSourceJobEventConditions.getJobID();
    }

    public JobResponseConditionsSourceJobEventsViewData getSourceJobEventConditions() {
        return mSourceJobEventConditions;
    }

    public JobResponseConditions getmConditions() {
        return mSourceJobEventConditions.getmConditions();
    }

    public void setmConditions(final JobResponseConditions pConditions) throws InternalServerException {
        mSourceJobEventConditions.setConditions(pConditions);
    }

	/**
	 * Nothing is checked when no job is set or the ID is "-1".
	 */
	@Override
	public void verifyExternalReferences(HttpSession pSession) throws InternalServerException {
		String wJobID = mSourceJobEventConditions.getJobID();
		if(wJobID != null && !"-1".equals(wJobID)) {
			MailJob wSourceJob = LUIMain.getJobCache().getJob(wJobID);
			// The source job's write lock is held across verification and the reload of details,
			// so the job cannot change between the check and the reset.
			try(Sync.Lock wLock = Sync.getWriteLock(wSourceJob)) {
				ActionError wError = mSourceJobEventConditions.verifyMailJob(wSourceJob, pSession);
				if (wError != null) {
				    // The source job is no longer valid, so the conditions, the headers and the
				    // held final recipients are all cleared.
				    LUIMain.sLogger.logSessionActivity(pSession, (MailJob)pSession.getAttribute(MailJob.SESSION_KEY), "Job response source job " + wJobID + " does no longer meet necessary requirements, problem was: " + wError.getKey());
					mSourceJobEventConditions.reset(this);
					mListHeaders.reset();
                    setmFinalRecipients(null);
				}
				else {
					// A false result means the stored details no longer match the job, so only the
					// source details are reset and the job choice is kept.
					if(!mSourceJobEventConditions.checkAndResetDetailsAccordingToSourceJob(wSourceJob)) {
					    mSourceJobEventConditions.resetSourceDetails();
					}
					else {
						mSourceJobEventConditions.loadDetailsForSelectedJob((User)pSession.getAttribute(User.SESSION_KEY), this);
						// A source job that is neither personally tracked nor hosted leads to a
						// full reset of the conditions after the details are loaded.
						if(!mSourceJobEventConditions.isSourceJobPersonallyTracked() && !mSourceJobEventConditions.isSourceJobHosted()) {
							mSourceJobEventConditions.reset(this);
						}
					}
				}
			}
		}
	}

    public ProgressReporter createFinalRecipients() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public com.mitevik.lui.recipients.model.it019.Headers getmHeaders() {
        return mListHeaders;
    }

    /**
     * Stores a copy of the given headers and marks the form changed; any Headers that is not a
     * ListHeaders fails the cast.
     */
    @Override
    public void setmHeaders(com.mitevik.lui.recipients.model.it019.Headers pHeaders) {
        mListHeaders = new ListHeaders((ListHeaders)pHeaders);
        setChanged(true);
    }

    @Override
    public com.mitevik.lui.recipients.model.it019.RecipientsSource getSource() {
        return mSourceJobEventConditions;
    }

    @Override
    public ListHeaders getmListHeaders() {
        return (ListHeaders) getmHeaders();
    }

    @Override
    public HeaderFieldBean[] getHeaderFields() {
        return mHeaderFields;
    }

    @Override
    public HeaderFieldBean getSelectedHeaderField() {
        return mHeaderFields[mSelectedHeaderFieldIndex];
    }

    @Override
    public void setSelectedHeaderFieldIndex(int pSelectedHeaderFieldIndex) {
        mSelectedHeaderFieldIndex = pSelectedHeaderFieldIndex;
    }

    @Override
    public int getSelectedHeaderFieldIndex() {
        return mSelectedHeaderFieldIndex;
    }
    
    public void setmListHeaders(com.mitevik.lui.recipients.model.it019.ListHeaders pListHeaders) {
        setmHeaders(pListHeaders);
    }
    
	public PersistentLargeObject getmFinalRecipients() {
		return mFinalRecipients;
	}

	/**
	 * Swaps the held final recipients and moves the transient reference from the old object to the
	 * new one.
	 */
	public void setmFinalRecipients(PersistentLargeObject pFinalRecipients) throws InternalServerException {
	    boolean wLocked = false;
	    try {
	        // The new object is locked before the old one is released, so passing the object
	        // already held never leaves it without a reference between the two steps.
	        if(pFinalRecipients != null) {
	            pFinalRecipients.lockTransientRef();
	            wLocked = true;
	        }
	        if(mFinalRecipients != null) {
	            mFinalRecipients.releaseTransientRef(LUIMain.sLogger);
	        }
	    }
	    catch(ZXObjectStoreException oe) {
	        if(wLocked) {
	            try {
	                pFinalRecipients.releaseTransientRef(LUIMain.sLogger);
	            }
	            catch(ZXObjectStoreException re) {
	                LUIMain.sLogger.logAndNotify("Error while trying to release transient ref on new final recipients in JobResponseRecipientsForm: " + Util.getStackTrace(re));
	            }
	        }
            throw new InternalServerException("Error setting final job response recipients", oe);
	    }
		mFinalRecipients = pFinalRecipients;
	}
	
	/**
	 * Returns -1 when no final list is set; ListRecipientsForm returns 0 in the same case.
	 */
	public long getmFinalRecipientsCount() {
		if(mFinalRecipients == null) {
			return -1;
		}
		else {
			return mFinalRecipients.getNestedSize();
		}
	}

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
        return mStaggeredSendingSettings;
    }

    /**
     * The changed flag is set only when the new settings differ from the stored ones, so storing
     * equal settings again is not counted as an edit.
     */
    @Override
    public void setmStaggeredSendingSettings(ZStaggeredSendingSettings pStaggeredSendingSettings) {
        if (!Util.areObjectsEqual(mStaggeredSendingSettings, pStaggeredSendingSettings)) {
            this.mStaggeredSendingSettings = pStaggeredSendingSettings;
            setChanged(true);
        }
    }

    /**
     * Staggered sending needs the mail-merge header usage type.
     */
    @Override
    public boolean isStaggeredSendingSupported() {
        return mListHeaders.getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
    }

    /**
     * Skipped while a user switch is active. Otherwise the reference is released only when the
     * unbound attribute is this form's own name.
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent pEvent) {
        if (LoginAction.isUserSwitchActive(pEvent.getSession())) {
            return;
        }
        if(getFormName().equals(pEvent.getName())) {
        	// The release runs between GATEKEEPER enter and exit, and exit sits in finally so it
        	// runs even if the release throws. A failed release is logged and notified, not
        	// thrown, because this is a session callback.
        	try {
        		LUIMain.GATEKEEPER.enter();
	        	if(mFinalRecipients != null) {
	        		try {
	        			mFinalRecipients.releaseTransientRef(LUIMain.sLogger);
	        		}
	        		catch(ZXObjectStoreException se) {
	        			LUIMain.sLogger.logAndNotify("Error while trying to release transient ref on mFinalRecipients in JobResponseRecipientsForm: " +  Util.getStackTrace(se));
	        		}
	        	}
        	}
			finally {
				LUIMain.GATEKEEPER.exit();
			}
        }
    }

    public void valueBound(HttpSessionBindingEvent pEvent) {
        // do nothing
    }

    /**
     * Blind tracking is always accepted; any other type only with mail-merge headers.
     */
    @Override
    public boolean isTrackingTypeSupported(TrackingType pTrackingType) {
        return pTrackingType == TrackingType.BLIND  || getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
    }

}
