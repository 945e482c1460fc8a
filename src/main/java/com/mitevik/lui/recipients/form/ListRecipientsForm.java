/*
 * Base class for recipient forms fed by a list. Final, duplicate, bad and sample recipients live
 * in one container object, and the form keeps a transient reference to it. Next to that it holds
 * the list headers, the duplicate elimination details, the header field beans and the staggered
 * sending settings. Change tracking is combined over all of these parts, and setChanged writes one
 * flag into each. Subclasses supply doAfterModelToBean. When the session unbinds the form under
 * its form name, the container's transient reference is released.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.FinalRecipientsCreatorForm;
import com.mitevik.lui.form.FormWithDuplicateEliminationDetails;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import java.util.Vector;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public abstract class ListRecipientsForm
	extends RecipientsForm
	implements StaggerAwareRecipientsForm,
		JustInTimeCountAwareRecipientsForm,
		FormWithDuplicateEliminationDetails,
		HeaderFieldsEditForm,
		FinalRecipientsCreatorForm,
		HttpSessionBindingListener
{
	
	protected final User mCurrentUser;
	
	/**
	 * Declared volatile so that a container swapped in by setmRecipients is seen by other threads
	 * that read this field.
	 */
	protected volatile ListRecipientsPLOContainer mRecipients;
	protected ListHeaders mListHeaders;

    protected HeaderFieldBean[] mHeaderFields;
    protected int mSelectedHeaderFieldIndex;

	protected DuplicateEliminationDetails mDuplicateEliminationDetails;

	private ZStaggeredSendingSettings mStaggeredSendingSettings;

	protected ListRecipientsForm(final User pCurrentUser) {
        super();
        mCurrentUser = pCurrentUser;
        mRecipients = new ListRecipientsPLOContainer();
        mListHeaders = new ListHeaders();
        mDuplicateEliminationDetails = new DuplicateEliminationDetails();
    }

	/**
	 * Writes the flag into each header field bean as well, when any exist.
	 */
	@Override
	public void setChanged(boolean pChanged) {
		super.setChanged(pChanged);
		mRecipients.setChanged(pChanged);
	    mListHeaders.setChanged(pChanged);
	    mDuplicateEliminationDetails.setChanged(pChanged);
        if (mHeaderFields != null) {
        	for (HeaderFieldBean wHeaderField: mHeaderFields) {
        		wHeaderField.setChanged(pChanged);
        	}
        }
	}
    
    public abstract void doAfterModelToBean() throws InternalServerException;
	
	/**
	 * Header field beans are only checked when no other part reports a change; the first changed
	 * bean returns true at once.
	 */
	@Override
	public boolean isChanged() {
		boolean wChanged = super.isChanged() 
			|| mRecipients.isChanged()
			|| mListHeaders.isChanged()
			|| mDuplicateEliminationDetails.isChanged();
		if (!wChanged && mHeaderFields != null) {
		    for (HeaderFieldBean wHeaderField: mHeaderFields) {
		        if (wHeaderField.isChanged()) return true;
		    }
		}
		return wChanged;
	}
	
	/**
	 * The recipients container is reset in place, while the headers and duplicate details are
	 * replaced with new empty objects. Header fields and stagger settings are left as they are,
	 * and the changed flag is not touched.
	 */
	public void reset() throws InternalServerException {
		mRecipients.reset();
		mListHeaders = new ListHeaders();
		mDuplicateEliminationDetails = new DuplicateEliminationDetails();
	}
	
    /**
     * Skipped during a user switch and for any binding name other than the form's. A release
     * failure is logged, and GATEKEEPER exit always runs in finally.
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent pEvent) {
        if (LoginAction.isUserSwitchActive(pEvent.getSession())) {
            return;
        }
        if(getFormName().equals(pEvent.getName())) {
            try {
                LUIMain.GATEKEEPER.enter();
                mRecipients.releaseTransientRef();
            }
            catch(InternalServerException se) {
                se.logException(LUIMain.sLogger, "Error while trying to release transient ref on mRecipients in ListRecipientsForm");
            }
            finally {
                LUIMain.GATEKEEPER.exit();
            }
        }
    }

    public void valueBound(HttpSessionBindingEvent pEvent) {
        // do nothing
    }

	@Override
	public ListHeaders getmListHeaders() {
		return mListHeaders;
	}
	
	public void createSampleRecipients(PersistentLargeObject pRecipients) throws InternalServerException {
		mRecipients.createSampleRecipients(pRecipients);
	}
	
	public int getmPreviewWidth() {
		return getmListHeaders().getCountOfAllFields();
	}
	
	/**
	 * && binds tighter than ||, so this is true for a just-in-time source, or when both headers
	 * and preview rows are present.
	 */
	public boolean isSourceDetailsComplete() {
		// bud jsme just-in-time tvorba
		return getSource() != null && getSource().isJustInTime()
			// nebo mame zadan mergefields a preview prijemcu
			|| (getmListHeaders() != null && getmPreviewRecipients() != null)
			;
	}

	/**
	 * Runs while holding this form's monitor and waits once on it when no final list exists yet,
	 * until another thread calls notify on the form. True only for a non-empty final list. An
	 * interrupt ends the wait and sets the thread's interrupt flag again.
	 */
	public synchronized boolean waitForFinalRecipients() {
		if(getmFinalRecipients() == null) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return getmFinalRecipients() != null && getmFinalRecipients().getNestedSize() > 0;
	}
	
	public PersistentLargeObject getmFinalRecipients() {
		return mRecipients.getmFinalRecipients();
	}

	public void setmFinalRecipients(PersistentLargeObject pFinalRecipients) throws InternalServerException {
		mRecipients.setmFinalRecipients(pFinalRecipients);
		setChanged(true);
	}
	
	/**
	 * The copy is made before the old container's reference is released. So passing the current
	 * container still copies it while referenced, and a failure in the copy leaves the old
	 * container in place.
	 */
	public void setmRecipients(ListRecipientsPLOContainer pRecipients) throws InternalServerException {
		ListRecipientsPLOContainer wCopy = new ListRecipientsPLOContainer(pRecipients);
		mRecipients.releaseTransientRef();
		mRecipients = wCopy;
		setChanged(true);
	}
	
	@Override
	public ListRecipientsPLOContainer getmRecipients() {
		return mRecipients;
	}

	/**
	 * Each of the three count getters returns 0 when its list is absent.
	 */
	public long getmFinalRecipientsCount() {
		PersistentLargeObject wRecipients = getmFinalRecipients();
		if(wRecipients == null) {
			return 0;
		}
		else {
			return wRecipients.getNestedSize();
		}
	}

	public PersistentLargeObject getmDuplicateRecipients() {
		return mRecipients.getmDuplicateRecipients();
	}

	public void setmDuplicateRecipients(PersistentLargeObject pDuplicateRecipients) throws InternalServerException {
		mRecipients.setmDuplicateRecipients(pDuplicateRecipients);
		setChanged(true);
	}
	
	public long getmDuplicateRecipientsCount() {
		PersistentLargeObject wRecipients = getmDuplicateRecipients();
		if(wRecipients == null) {
			return 0;
		}
		else {
			return wRecipients.getNestedSize();
		}
	}

	public PersistentLargeObject getmBadRecipients() {
		return mRecipients.getmBadRecipients();
	}

	public void setmBadRecipients(PersistentLargeObject pBadRecipients) throws InternalServerException {
		mRecipients.setmBadRecipients(pBadRecipients);
		setChanged(true);
	}

	public long getmBadRecipientsCount() {
		PersistentLargeObject wRecipients = getmBadRecipients();
		if(wRecipients == null) {
			return 0;
		}
		else {
			return wRecipients.getNestedSize();
		}
	}

	public Vector<Vector<String>> getmSampleRecipients() {
		if(mRecipients == null) {
			return null;
		}
		return mRecipients.getmSampleRecipients();
		}

	/**
	 * A null container is replaced with an empty one before the samples are stored.
	 */
	public void setmSampleRecipients(Vector<Vector<String>> pSampleRecipients) {
		if(mRecipients == null) {
			mRecipients = new ListRecipientsPLOContainer();
		}
		mRecipients.setmSampleRecipients(pSampleRecipients);
		setChanged(true);
	}

	public Vector<Vector<String>> getmPreviewRecipients() {
		return getmListHeaders().getmPreviewRecipients();
	}
	
	public void setmPreviewRecipients(Vector<VectorBean<String>> pPreviewRecipients) {
		getmListHeaders().setmPreviewRecipients(pPreviewRecipients);
	}

	public String getmDuplicateHandling_String() {
		return mDuplicateEliminationDetails.getmDuplicateHandling_String();
	}

	public void setmDuplicateHandling_String(String mDuplicateHandling_String) {
		mDuplicateEliminationDetails.setmDuplicateHandling_String(mDuplicateHandling_String);
	}
	
	public DuplicateHandlingType getmDuplicateHandling() {
		return mDuplicateEliminationDetails.getmDuplicateHandling();
	}

	public void setmDuplicateHandling(DuplicateHandlingType pDuplicateHandling) {
		mDuplicateEliminationDetails.setmDuplicateHandling(pDuplicateHandling);
	}

	public int[] getmUniqueColumns() {
		return mDuplicateEliminationDetails.getmUniqueColumns();
	}

	public void setmUniqueColumns(int[] pUniqueColumns) {
		mDuplicateEliminationDetails.setmUniqueColumns(pUniqueColumns);
	}

	/**
	 * For a just-in-time source, the final, bad and duplicate lists are cleared from the copy.
	 * Each setter marks the form changed, so the flag saved beforehand is put back and the
	 * clearing is not counted as an edit.
	 */
	@Override
	public void cleanupAfterCopy() throws InternalServerException {
	    if (getSource() != null && getSource().isJustInTime()) {
	        boolean wChanged = isChanged();
            setmFinalRecipients(null);
    	    setmBadRecipients(null);
    	    setmDuplicateRecipients(null);
    	    setChanged(wChanged);
	    }
		super.cleanupAfterCopy();
	}

	public ListRecipientsPLOContainer getmRecipientsContainer() {
		return mRecipients;
	}

    @Override
    public com.mitevik.lui.recipients.model.it019.Headers getmHeaders() {
        return mListHeaders;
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

    /**
     * Stores a clone and marks the form changed. A Headers that is not a ListHeaders fails the
     * cast.
     */
    @Override
    public void setmHeaders(Headers pHeaders) {
        mListHeaders = (ListHeaders)pHeaders.clone();
        setChanged(true);
    }

    @Override
    public DuplicateEliminationDetails getmDuplicateEliminationDetails() {
        return mDuplicateEliminationDetails;
    }

    /**
     * Stores a copy of the details and leaves the changed flag as it is.
     */
    public void setmDuplicateEliminationDetails(DuplicateEliminationDetails pDuplicateEliminationDetails) {
        mDuplicateEliminationDetails = new DuplicateEliminationDetails(pDuplicateEliminationDetails);
    }

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
        return mStaggeredSendingSettings;
    }

    /**
     * The changed flag is set only when the settings actually differ.
     */
    @Override
    public void setmStaggeredSendingSettings(ZStaggeredSendingSettings pStaggeredSendingSettings) {
        if (!Util.areObjectsEqual(mStaggeredSendingSettings, pStaggeredSendingSettings)) {
            this.mStaggeredSendingSettings = pStaggeredSendingSettings;
            setChanged(true);
        }
    }

    @Override
    public boolean isStaggeredSendingSupported() {
        return mListHeaders.getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
    }

    /**
     * Blind tracking is always accepted; every other type requires the mail-merge header usage
     * type.
     */
    @Override
    public boolean isTrackingTypeSupported(TrackingType pTrackingType) {
        return pTrackingType == TrackingType.BLIND  || getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
    }

}
