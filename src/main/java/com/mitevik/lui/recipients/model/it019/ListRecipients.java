/*
 * Base for recipient sources that keep their final, bad, duplicate and sample recipients in a
 * container of persistent large objects, together with list headers, duplicate elimination details
 * and staggered sending settings. Replacements happen under this object's Sync write lock, and new
 * values are petrified before or while they are published, so readers of the volatile fields see
 * finished objects. Swapping the container locks the new persistent references before releasing
 * the old ones. Delivery streams the final recipients through a RecipientsIterator using the
 * e-mail column from the headers, and the cleanup methods drop or re-lock the containers' objects.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.RecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsList;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Superclass for all Recipients objects which use the final buffer (see mRecipients)
 * 
 *
 */
public abstract class ListRecipients extends Recipients implements SendableRecipientsList, StaggerableRecipients {

	private static final long serialVersionUID = 2170438216854050370L;

    /**
     * Starts as empty headers; the setters assert that it is never set to null.
     */
    protected volatile ListHeaders mListHeaders = new ListHeaders();

    /**
     * duplicate details holder
     * 
     */

    private volatile DuplicateEliminationDetails mDuplicateEliminationDetails = new DuplicateEliminationDetails();
    
	private volatile ListRecipientsPLOContainer mRecipients = new ListRecipientsPLOContainer();
	
	protected ListRecipients(MailJob pMailjob) {
		super(pMailjob);
	}

	/**
	 * Locking the new container before releasing the old one matters when both are the same
	 * object: its reference is then never dropped in between.
	 */
	protected void setmRecipients(ListRecipientsPLOContainer _mRecipients) throws InternalServerException {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			// lock the new container and release the old one
			_mRecipients.lockPersistentRef();
			mRecipients.releasePersistentRef();

			// store new container reference
			mRecipients = _mRecipients;

			// Petrified inside the lock, so the stored container cannot be modified afterwards.
			_mRecipients.petrify();
		}
	}
	
	
	public ListRecipientsPLOContainer getmRecipients() {
		return mRecipients;
	}

	@Override
	public void release(Vector<ReleaseDemander> pReleaseDemanders, String pDemanderDescription) throws InternalServerException {
		try (Sync.Lock foo = Sync.getWriteLock(this)) {
			// The superclass release runs first, then this object's hold on the container is given
			// up, all under the write lock.
			super.release(pReleaseDemanders, pDemanderDescription);

			if (mRecipients != null) {
				mRecipients.releasePersistentRef();
			}
		}
	}
    	
	@Override
    public Headers getmHeaders() {
    	return mListHeaders;
    }

	@Override
    public void setmHeaders(Headers pHeaders) {
		try (Sync.Lock foo = Sync.getWriteLock(this)) {
			assert pHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";
			// Petrified before publishing so the shared headers cannot be changed through their
			// setters; a non-ListHeaders argument fails the cast.
			pHeaders.petrify();
			mListHeaders = (ListHeaders)pHeaders;
		}
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType pTrackingType) {
    	// Blind tracking is accepted in any mode; any other tracking type needs mail merge
    	// headers.
    	return pTrackingType == TrackingType.BLIND || getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
    }
	
	/**
	 * @return the mDuplicateEliminationDetails
	 */
	public DuplicateEliminationDetails getmDuplicateEliminationDetails() {
		return mDuplicateEliminationDetails;
	}

	/**
	 * @param pDuplicateEliminationDetails the mDuplicateEliminationDetails to set
	 */
	private void setmDuplicateEliminationDetails(DuplicateEliminationDetails pDuplicateEliminationDetails) {
		// Callers must already hold the write lock; the assertion checks this only when assertions
		// are enabled.
		assert Sync.hasWriteLock(this);
		assert pDuplicateEliminationDetails != null : "Do not set the container class to null. Instead, modify the member of the container class";
		pDuplicateEliminationDetails.petrify();
		mDuplicateEliminationDetails = pDuplicateEliminationDetails;
	}

	@Override
	public HeaderUsageType getHeaderUsageType() {
    	return mListHeaders.getmHeaderUsageType();
	}

	@Override
	public String getBulkToFieldNamePart() {
    	return mListHeaders.getmBulkToFieldNamePart();
	}
	
	@Override
	public String getBulkToFieldAddressPart() {
    	return mListHeaders.getmBulkToFieldAddressPart();
	}

	@Override
	public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(
		User pRecipientsUser,
		StreamingConnectionWrapper pConWrapperForValidUsers) throws MessageForUserException, InternalServerException,
		ValidZeroRecipientsDuringExtendedDeliveryException {
	    // Delivery of a job in the HANDLED list is expected only for extended repeat delivery.
	    assert mMyJob.getmState().mMatchingJobList != JobListType.HANDLED || mMyJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED;

		// get the binary objects containing the mail addresses
	    PersistentLargeObject vFinalRecipients = getmFinalRecipients();
	    Headers vHeaders = getmHeaders();
	
	    // Without final recipients or headers there is nothing to deliver and null is returned.
	    if (vFinalRecipients!= null && vHeaders != null) {

	    	// Return an iterator for actually using the file.
	    	try {
	    		return new RecipientsIterator(
    				new DataInputStream(vFinalRecipients.getInputStream()),
    				vHeaders.getmEMailHeaderIndex());
	    	} catch(ZXObjectStoreException e) {
	    		throw new InternalServerException("Error getting recipients", e);
	    	}
	    } else {
	    	return null;
	    }
	}

	public PersistentLargeObject getmFinalRecipients() {
    	return mRecipients.getmFinalRecipients();
	}
	
	public PersistentLargeObject getmBadRecipients() {
    	return mRecipients.getmBadRecipients();
	}

	public long getmBadRecipientsCount() {
    	PersistentLargeObject vBinaryRecipientsObject = getmBadRecipients();
    	// -1 means no recipients object exists, which differs from an existing but empty one at 0.
    	if (vBinaryRecipientsObject == null) {
    		return -1;
    	} else {
    		return vBinaryRecipientsObject.getNestedSize();
    	}
	}
    	
	public PersistentLargeObject getmDuplicateRecipients() {
    	return mRecipients.getmDuplicateRecipients();
	}
	
	public long getmRecipientsCount() {
		PersistentLargeObject vBinaryFinalRecipient = getmFinalRecipients();
		if (vBinaryFinalRecipient == null) {
			return -1;
		} else {
			return vBinaryFinalRecipient.getNestedSize();
		}
	}
	
	/**
	 * @return the mListHeaders
	 */
	public ListHeaders getmListHeaders() {
		return mListHeaders;
	}

	/**
	 * @param pListHeaders the mListHeaders to set
	 */
	private void setmListHeaders(ListHeaders pListHeaders) {
		// Same contract as setmHeaders, but the caller must already hold the write lock.
		assert Sync.hasWriteLock(this);
		assert pListHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";
		pListHeaders.petrify();
		mListHeaders = pListHeaders;
	}

	/**
	 * <p>Returns the settings <em>relating</em> to staggered sending.</p>
	 * @return the mStaggeredSendingSettings
	 */
	@Override
	public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
		return mStaggeredSendingSettings;
	}
	
	/**
	 * <p>Sets the settings <em>relating</em> to staggered sending.</p>
	 * @param pStaggeredSendingSettings the mStaggeredSendingSettings to set
	 */
	private void setmStaggeredSendingSettings(ZStaggeredSendingSettings pStaggeredSendingSettings) {
		assert Sync.hasWriteLock(this);
		mStaggeredSendingSettings = pStaggeredSendingSettings;
	}

	private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;

	public static final int SAMPLE_MAX_SIZE = 10;
	public static final int AUTHORIZE_SENDING_SAMPLE_MAX_SIZE = 3;

	/**
	 * Occurs when there are not valid recipients on list files.
	 *
	 */
	public static class InvalidZeroRecipientsException extends MessageForUserException {

		public InvalidZeroRecipientsException(String pKey, String[] pValues) {
			super(pKey, pValues);
		}

		public InvalidZeroRecipientsException(String pKey, String pValue) {
			super(pKey, new String[]{pValue});
		}

		public InvalidZeroRecipientsException(String pKey) {
			super(pKey);
		}
		
	}
	
	
	public static class ValidZeroRecipientsDuringExtendedDeliveryException extends Exception {
	}

	@Override
	public void cleanupForDataProtection() throws InternalServerException {
		
		try (Sync.Lock foo = Sync.getWriteLock(this)) {
			
			// Swapping in an empty container releases the old recipient objects through
			// setmRecipients.
			ListRecipientsPLOContainer vTarget = new ListRecipientsPLOContainer();
			
			setmRecipients(vTarget);
			
			// Sources that are not just-in-time lose their stored recipients here, so the job is
			// marked incomplete.
			if (!getmSource().isJustInTime()) {
				setmComplete(false);
			}
			
			setModified();
			
			LUIMain.sLogger.log(this, "Successfully cleaned up final recipients PLOs of job");
		}
	}
	
	@Override
	public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {

		try (Sync.Lock foo = Sync.getWriteLock(this)) {

			// just-in-time sources: the copy keeps no recipient PLOs; otherwise lock the shared PLOs
			if (getmSource().isJustInTime()) {
				// The copy starts from the current container but drops every recipient object, so
				// it holds no references to the original's data.
				ListRecipientsPLOContainer vTarget = new ListRecipientsPLOContainer(mRecipients);

				vTarget.setmFinalRecipients(null);
				vTarget.setmBadRecipients(null);
				vTarget.setmDuplicateRecipients(null);
				vTarget.setmSampleRecipients(null);

				vTarget.petrify();

				mRecipients = vTarget;
			} else {
				PersistentLargeObject vPlo;

				// The copy shares these objects with the original, so each non-null one gets its
				// own persistent reference lock.
				vPlo = mRecipients.getmFinalRecipients();
				if (vPlo != null) {
					vPlo.lockPersistentRef();
				}
				
				vPlo = mRecipients.getmBadRecipients();
				if (vPlo != null) {
					vPlo.lockPersistentRef();
				}
				
				vPlo = mRecipients.getmDuplicateRecipients();
				if (vPlo != null) {
					vPlo.lockPersistentRef();
				}
			}

			// Runs last, after this class has settled its container.
			super.cleanupAfterCopy();
		}
	}
	
	public Vector<Vector<String>> getmSampleRecipients() {
		return mRecipients.getmSampleRecipients();
	}
}
