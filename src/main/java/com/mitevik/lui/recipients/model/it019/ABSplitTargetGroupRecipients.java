/*
 * Presents the recipients of an A/B split job that come from a target group, delegating most work
 * to an inner recipients object whose concrete type matches the kind of target group (DB list,
 * CSV, hosted recipient list or dataset members). Two pieces of state drive everything:
 * mTargetGroup and mRecipients. Writers change them under the write lock on this object, while
 * many readers copy the volatile field into a local and use that snapshot. beanToModel and
 * modelToBean move data between the forms and these two fields. CSV and hosted-list target groups
 * hold persistent references that are locked when a group is taken on or copied and released when
 * it is dropped. The inner recipients are persisted under a separate key ending in "-TG".
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.JobArchiveInputStream;
import com.mitevik.lui.model.MailJobArchiveOutputStream;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupCSVRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDBListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * Recipients from ListBuilder target group for A/B split job
 */
public class ABSplitTargetGroupRecipients extends ABSplitRecipients {

	/**
	 * Added to store IDs to build the key for the inner recipients, kept apart from this object's
	 * own entry. For example, job ID 42 gives "it.ABSplitRecipients.42-TG" in initAfterLoad.
	 */
	public static final String
		TARGET_GROUP_SUFFIX = "-TG";
	
	private static final long serialVersionUID = 196280203111247927L;

	/**
	 * Only the private setter and resetAfterValidationError write this. It is volatile, so the
	 * unlocked getter sees the latest value.
	 */
	private volatile String 
		mTargetGroupSeqNo;
	
	//has write lock, except on deserialization, when object not yet published
	private volatile TargetGroup 
		mTargetGroup;
	/**
	 * Cleared to 0 together with the target group in resetAfterValidationError. It is volatile so
	 * it can be read without a lock.
	 */
	private volatile long
		mTargetGroupTimestamp;

	//has write lock, except on deserialization, when object not yet published
	private transient volatile ABSplitRecipients
		mRecipients;
	
	/**
	 * Leaves the target group and the inner recipients null. They are filled later by beanToModel
	 * or initAfterLoad.
	 */
	public ABSplitTargetGroupRecipients(ABSplitJob aMyJob) {
		super(aMyJob);
	}

	/**
	 * The caller must already hold the write lock, which the assertion checks. This installs a
	 * DB-list inner recipients object as the default type.
	 */
	private void initEmptyInnerRecipients() {
		assert Sync.hasWriteLock(this);
		
		//recipients that are not initialized are treated as DBList
		mRecipients = new ABSplitDBListRecipients(mMyJob);
	}

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder aSb) {
		super.appendLogMessagePart(aSb);
		
		aSb.append(" (target group: ");
		// Reads the target group without a null check, so a target group must be set before
		// logging.
		aSb.append(getmTargetGroup().getmGeneralInfo().getmName());
		aSb.append(')');

		return aSb;
	}
	
	@Override
	public boolean hasRecipientNames(CacheScope cacheScope) {
		// Delegates to the inner recipients, which must not be null here.
		return mRecipients.hasRecipientNames(cacheScope);
	}
	
	@Override
	public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException {
		boolean result = false;
		// Locks are taken in a fixed order: read lock on the job, then the write lock on this
		// object, then the write lock on the inner recipients. A CSV target group cleans its own
		// data only when the inner recipients report that they did a cleanup. The result is true
		// only in that case.
		try (Sync.Lock lock = Sync.getReadLock(mMyJob)) {
			try (Sync.Lock lockInternal = Sync.getWriteLock(this)) {
				try (Sync.Lock lockRecipients = Sync.getWriteLock(mRecipients)) {

					mRecipients.doBeforeDataProtectionCleanup();
					
					if (mRecipients.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()) {
						if (mTargetGroup instanceof TargetGroupCSV) {
							((TargetGroupCSV)mTargetGroup).cleanupForDataProtection(true);
						}
						
						// Just-in-time sources keep their completion flag. Any other source is
						// marked incomplete on both this object and the inner recipients through
						// setmComplete.
						if (!mTargetGroup.getSource().isJustInTime()) {
							setmComplete(false);
						}
						setModified();
						
						result = true;
						
						LUIMain.sLogger.log(mMyJob, "Successfully cleaned up final recipients PLOs of A/B split job");
					}					
                }
            }
        }
		return result;
	}
	
	//outside synchronized
	@Override
	public long getFinalRecipientsCount() {
		//!!!Do not lock here!!!
		//This method is called to calculate recipients count before getting lock to current object
		//After locking current object, we can have deadlock
		PersistentLargeObject finalRecipients = this.getFinalRecipients();
		// When the inner recipients have no final-recipients object yet, their own count is used.
		// Otherwise the count is the nested size of that object.
		return finalRecipients == null
				?
				mRecipients.getFinalRecipientsCount()
				:
				finalRecipients.getNestedSize();
	}

	//has write lock
	@Override
	public void release(Vector<ReleaseDemander> aObjects, String aStoreID) throws InternalServerException {
		try (Sync.Lock lockThis = Sync.getWriteLock(this)) {
			// Releases the persistent reference this object holds for a CSV or hosted-list target
			// group, balancing the lock taken in beanToModel or cleanupAfterCopy.
			if (mTargetGroup instanceof TargetGroupCSV) {
				((TargetGroupCSV)mTargetGroup).releasePersistentRef();
			} else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
				((HostedRecipientListSource)mTargetGroup.getSource()).releasePersistentRef();
			}
	
			// A failure to delete is logged and reported but not thrown, so the base release below
			// still runs.
			try {
				LUIMain.getStore().delete(aStoreID + TARGET_GROUP_SUFFIX);
			} catch (ZXObjectStoreException eStore) {
				LUIMain.sLogger.logAndNotify(this, "Unable to release file with id " + aStoreID + " from store: " + Util.getStackTrace(eStore));
			}
			
			super.release(aObjects, aStoreID);
		}
	}
	
	//has write lock
	@Override
	public void initAfterLoad(@NotNull ABSplitJob aMyJob, @Nullable JobArchiveInputStream aArchStream)
	throws IOException, ClassNotFoundException {
		// Base initialization runs first. The store key below is then built from mMyJob.
		super.initAfterLoad(aMyJob, aArchStream);

		try {
			// With an archive, the inner recipients are the next object in the stream, matching
			// the order in writeToArchive. Without one, they are loaded from the store using the
			// "-TG" key. Store errors become IOException.
			if (aArchStream != null) {
				//Read object from archive
				mRecipients = (ABSplitRecipients) aArchStream.readObject();
			} else {
				//Read recipients from datastore
				mRecipients = (ABSplitRecipients) LUIMain.getStore().get("it.ABSplitRecipients." + mMyJob.getmID() + TARGET_GROUP_SUFFIX);
			} 
		
			mRecipients.initAfterLoad(aMyJob, aArchStream);
		} catch (ZXObjectStoreException eStore) {
			throw new IOException(eStore);
		}
	}

	//has read lock
	@Override
	public void writeToArchive(MailJobArchiveOutputStream aArchStream) throws IOException {
		// Writes the base data first and the inner recipients second. initAfterLoad reads them
		// back in this same order.
		try (Sync.Lock lockThis = Sync.getReadLock(this)) {
			super.writeToArchive(aArchStream);
			mRecipients.writeToArchive(aArchStream);
		}
	}

	//has read lock
	private void writeObject(ObjectOutputStream out) throws IOException {
		// mRecipients is transient, so default serialization skips it. For a normal store stream,
		// the inner recipients are stored under the "-TG" key, or that entry is deleted when they
		// are null. Archive streams are left alone because writeToArchive handles them.
		out.defaultWriteObject();
		try {
			if(!(out instanceof MailJobArchiveOutputStream)) {
				if(mRecipients != null) {
					mRecipients.store(mStoreID, mStoreID + TARGET_GROUP_SUFFIX);
				} else {
					LUIMain.getStore().delete("it.ABSplitRecipients." + mStoreID + TARGET_GROUP_SUFFIX);
				}
			}
		} catch (ZXObjectStoreException eStore) {
			throw new IOException(eStore);
		}
	}

	@Override
	public PersistentLargeObject getFinalRecipients() {
		// Assumes the inner recipients exist.
		return mRecipients.getFinalRecipients();
	}

	@Override
	public boolean ismComplete() {
		// Copies the volatile field once so the null check and the call see the same object.
		// Having no inner recipients counts as not complete.
		ABSplitRecipients recipients = mRecipients;
		if (recipients == null) {
			return false;
		}
		return recipients.ismComplete();
	}

	//has write lock
	@Override
	public void setmComplete(boolean aValue) {
		// Keeps the flag in step on both objects. The inner recipients must not be null.
		super.setmComplete(aValue);
		mRecipients.setmComplete(aValue);
	}
	
	@Override
	public boolean isTrackingTypeSupported(TrackingType trackingType) {
		// Whether a tracking type is supported depends only on the target group.
		return mTargetGroup.isTrackingTypeSupported(trackingType);
	}
	
	/** Check if recipients about to be sent still exist and are valid.
	 *   
	 *  For split hosted recipient list recipients the source is marked invalid if validation fails,
	 *  the recipients are stored and the validation exception is rethrown afterwards.
	 *   
	 *  @return result of recipient validation and error info
	 *    
	 *  @throws InternalServerException
	 */
	//has write lock
	@Override
	public Pair<ExternalResourceVerificationResult,ZErrorInfo> validateBeforeSending(User user, boolean useTransactions) throws InternalServerException, Recipients.ValidateBeforeSendingException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
		// The special path applies only to hosted recipient list recipients after the split has
		// completed. The source is marked invalid unless the result is OK_UNCHANGED, and also when
		// either of the two caught exceptions occurs. The recipients are stored in every one of
		// these cases before anything is rethrown. Any other exception propagates without storing.
		// Every other case delegates directly.
		try (Sync.Lock lockThis = Sync.getWriteLock(this)) {
			if(mRecipients instanceof ABSplitHostedRecipientListRecipients && ismSplitCompleted()) {
				ABSplitHostedRecipientListRecipients absHRLRecipients = (ABSplitHostedRecipientListRecipients)this.mRecipients;
				Pair<ExternalResourceVerificationResult,ZErrorInfo> verificationResult = null;
				HostedListBase.ListNotFoundException hlnfExcpetion = null;
				SubscriberListSegment.SegmentNoLongerAvailableException nasExcpetion = null;
				//validate all segments
				try {
					verificationResult = absHRLRecipients.validateBeforeSending(user, useTransactions);
					absHRLRecipients.setmSourceInvalid(verificationResult.mFirst != ExternalResourceVerificationResult.OK_UNCHANGED);
				} catch(HostedListBase.ListNotFoundException hnfEx1) {
					absHRLRecipients.setmSourceInvalid(true);
					hlnfExcpetion = hnfEx1;
				} catch (SubscriberListSegment.SegmentNoLongerAvailableException nasEx1) {
					absHRLRecipients.setmSourceInvalid(true);
					nasExcpetion = nasEx1;				
				}

				// Stores the updated validity flag even when validation failed, so the invalid
				// state is saved before the caught exception is rethrown.
				try {
					//store recipients with updated source validity
					store(user, false);
				} catch (ZXObjectStoreException eStore) {
					throw new InternalServerException("Unable to store HRL target group recipients after validation", eStore);
				}
				
				// When both are captured, the list-not-found exception is thrown first. In
				// practice only one of them can be set, because each comes from a separate catch.
				if (hlnfExcpetion != null) {
					throw hlnfExcpetion;
				}
				if (nasExcpetion != null) {
					throw nasExcpetion;
				}
				
				return verificationResult;
			} else {
				return mRecipients.validateBeforeSending(user, useTransactions);
			}
		}
	}
	
	//has write lock
	public void resetAfterValidationError(User user) throws InternalServerException {
		try (Sync.Lock lockThis = Sync.getWriteLock(this)) {
			// After a completed split, the target group is kept and only a hosted-list or
			// dataset-members source is marked invalid. Before the split, the target group is
			// dropped instead: its persistent reference is released, the sequence number and
			// timestamp are cleared, and the inner recipients become a fresh DB-list object. The
			// result is stored in both cases.
			if (ismSplitCompleted()) {
				if (mRecipients instanceof ABSplitHostedRecipientListRecipients) {
					ABSplitHostedRecipientListRecipients absHRLRecipients = (ABSplitHostedRecipientListRecipients)this.mRecipients;
					absHRLRecipients.setmSourceInvalid(true);
				}
				else if (mRecipients instanceof ABSplitDatasetMembersRecipients) {
					ABSplitDatasetMembersRecipients absDatasetMemberRecipients = (ABSplitDatasetMembersRecipients)this.mRecipients;
					absDatasetMemberRecipients.setmSourceInvalid(true);
				}
			} else {
				if (mTargetGroup instanceof TargetGroupCSV) {
					((TargetGroupCSV)mTargetGroup).releasePersistentRef();
				} else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
					((HostedRecipientListSource)mTargetGroup.getSource()).releasePersistentRef();
				}
				mTargetGroupSeqNo = null;
				mTargetGroup = null;
				mTargetGroupTimestamp = 0;
				
				mRecipients = new ABSplitDBListRecipients(mMyJob);
				mIsModified = true;
			}

			try {
				store(user, false);
			} catch (ZXObjectStoreException eStore) {
				throw new InternalServerException("Unable to store target group recipients after reset", eStore);
			}
		}
	}
	
	@Override
	//has read lock
	public void modelToBean(ActionForm aForm) throws InternalServerException {
		// Builds a details form that matches the class of the target group. The hosted-list and
		// dataset forms also receive the session. The inner recipients fill the details form, and
		// the base class fills the outer form. When no target group is set, only the base part is
		// filled.
		try (Sync.Lock lockThis = Sync.getReadLock(this)) {
			TargetGroupRecipientsForm recipsForm = ((TargetGroupRecipientsForm)aForm);
			HttpSession session = recipsForm.getmSession();

			if (mTargetGroup != null) {
				TargetGroupDetailsForm tgForm;
				if (mTargetGroup instanceof TargetGroupDBList) {
					tgForm = new TargetGroupDBListRecipientsDetailsForm();
				}
				else if (mTargetGroup instanceof TargetGroupCSV) {
					tgForm = new TargetGroupCSVRecipientsDetailsForm();
				}
				else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
					tgForm = new TargetGroupHostedRecipientListRecipientsDetailsForm(session);
				}
				else if (mTargetGroup instanceof TargetGroupDatasetMembers) {
					tgForm = new TargetGroupDatasetMembersRecipientsDetailsForm(session);
				}
				else {
					// Any target group subclass outside the four handled here ends in an Error.
					throw new Error();
				}

				tgForm.setmTargetGroup(mTargetGroup);
				recipsForm.setmTargetGroupDetails(tgForm);

				if (mRecipients != null) {
					mRecipients.modelToBean(tgForm);
				}
			}

			super.modelToBean(aForm);
		}
	}
	
	@Override
	public HeaderUsageType getHeaderUsageType() {
		// The inner recipients type is relevant here, not the generic TG type.
		ABSplitRecipients recipients = mRecipients;
		// Returns null when no inner recipients exist yet.
		return recipients != null ? recipients.getHeaderUsageType() : null;
	}
	
	@Override
	public Headers getmHeaders() {
		TargetGroup targetGroup = mTargetGroup;
		// Headers always come from the target group, which is why setmHeaders ignores its
		// argument.
		return targetGroup!=null ? targetGroup.getmHeaders() : null;
	}
	
	@Override
	public void setmHeaders(Headers aHeaders) {
		// Not supported for target group recipients
	}
	
	@Override
	public String getBulkToFieldNamePart() {
		ABSplitRecipients recipients = mRecipients;
		return recipients != null ? recipients.getBulkToFieldNamePart() : null;
	}
	
	@Override
	public String getBulkToFieldAddressPart() {
		ABSplitRecipients recipients = mRecipients;
		return recipients != null ? recipients.getBulkToFieldAddressPart() : null;
	}
	
	@Override
	public void replaceSourceJob(String aSelfID, MailJob aJob, CacheScope aSourceJobs) throws InternalServerException {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			// Does nothing when there are no inner recipients.
			if (mRecipients != null) {
				mRecipients.replaceSourceJob(aSelfID, aJob, aSourceJobs);
			}
		}
	}

	@Override
	@Nullable
	public Collection<String> getSourceJobIDs(@Nullable CacheScope aSourceJobs) throws InternalServerException {
		ABSplitRecipients recipients = mRecipients;
		return recipients == null ? null : recipients.getSourceJobIDs(aSourceJobs);
	}

	@Override
	public RecipientsSource getmSource() {
		TargetGroup targetGroup = mTargetGroup;
		// The source belongs to the target group. It is null when no group is set.
		return targetGroup!=null ? targetGroup.getSource() : null;
	}

	@Override
	//has write lock
	public void beanToModel(ActionForm aForm, User user, boolean atomicity) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
		// Rejects a stale form. For example, with a form timestamp of 100 and a model timestamp of
		// 105, the form is moved to 105 and the exception is thrown, so a second submit can
		// succeed. A form of a different recipients type returns without any change.
		try (Sync.Lock lockThis = Sync.getWriteLock(this)) {
			if (((RecipientsForm)aForm).getmModificationTimestamp() < getmModificationTimestamp()) {
				((RecipientsForm)aForm).setmModificationTimestamp(getmModificationTimestamp());
				throw new ActionFormModelBase.ModelExternallyModifiedException("recipients.err.externallyModified");
			}
		
			if (!isFormOfModelRecipientsType(aForm, user)) {
				return;
			}
			
			TargetGroupRecipientsForm recForm = (TargetGroupRecipientsForm) aForm;
			TargetGroupDetailsForm tgForm = recForm.getmTargetGroupDetails();
		
			ABSplitRecipients newRecipients = null;
	
			// A new inner object is created only when the form type differs from the current inner
			// class. A form of the same type keeps the existing inner recipients and their state.
			// A details form of any other type leaves newRecipients null, so the current inner
			// object is kept.
			if ((tgForm instanceof TargetGroupDBListRecipientsDetailsForm) && !(mRecipients instanceof ABSplitDBListRecipients)) {
				newRecipients = new ABSplitDBListRecipients(mMyJob);
			}
			else if ((tgForm instanceof TargetGroupCSVRecipientsDetailsForm) && !(mRecipients instanceof ABSplitCSVListRecipients)) {
				newRecipients = new ABSplitCSVListRecipients(mMyJob);
			}
			else if ((tgForm instanceof TargetGroupHostedRecipientListRecipientsDetailsForm) && !(mRecipients instanceof ABSplitHostedRecipientListRecipients)) {
				newRecipients = new ABSplitHostedRecipientListRecipients(mMyJob);
			}
			else if ((tgForm instanceof TargetGroupDatasetMembersRecipientsDetailsForm) && !(mRecipients instanceof ABSplitDatasetMembersRecipients)) {
				newRecipients = new ABSplitDatasetMembersRecipients(mMyJob);				
			}
	
			if (newRecipients != null) {
				if (mRecipients != null) {
					// The replaced inner recipients release their resources under the same "-TG"
					// key used for storing.
					mRecipients.release(new Vector<ReleaseDemander>(), "it.ABSplitRecipients." + mMyJob.getmID() + TARGET_GROUP_SUFFIX);
				}
	
				mRecipients = newRecipients;
			}
			
			// The reference of the incoming target group is locked before the old one is released.
			// If the same group is submitted again, its reference is never released before it is
			// locked again.
			TargetGroup tg = tgForm.getmTargetGroup();
			if (tg instanceof TargetGroupCSV) {
				((TargetGroupCSV)tg).lockPersistentRef();
			} else if (tg instanceof TargetGroupHostedRecipientList) {
				((HostedRecipientListSource)tg.getSource()).lockPersistentRef();
			}
			
			if (mTargetGroup instanceof TargetGroupCSV) {
				((TargetGroupCSV)mTargetGroup).releasePersistentRef();
			} else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
				((HostedRecipientListSource)mTargetGroup.getSource()).releasePersistentRef();
			}

			mTargetGroup = tg;
			
			// Gives the details form the timestamp of this object, so the inner beanToModel
			// presumably does not reject it as externally modified.
			tgForm.setmModificationTimestamp(getmModificationTimestamp());
			
			// Inner changes are applied with atomicity false and the base with true. Both the
			// inner object and this object are marked modified so both get saved.
			try (Sync.Lock lockRecipients = Sync.getWriteLock(mRecipients)) {
				mRecipients.beanToModel(tgForm, user, false);
	
				//the inner recipients are marked as modified so they get saved to the datastore
				mRecipients.setModified();
				mIsModified = true;
	
				super.beanToModel(aForm, user, true);
			}
		}
	}

	/**
	 * May return null before a target group has been chosen or loaded.
	 */
	public ABSplitRecipients getmInnerRecipients() {
		return mRecipients;
	}
	
	//outside synchronized
	@Override
	public void createFinalRecipients(@NotNull User user, boolean useTransactions) {
		// Always throws. Final recipients for this type are built through prepareFinalRecipients
		// on the inner recipients instead.
		throw new Error();
	}
	
	//outside synchronized
	public String getmTargetGroupSeqNo() {
		// Unlocked read that relies on the volatile field.
		return mTargetGroupSeqNo;
	}

	//from this class
	private void setmTargetGroupSeqNo(String aTargetGroupSeqNo) {
		mTargetGroupSeqNo = aTargetGroupSeqNo;
	}
	
	//outside synchronized
	public long getmTargetGroupTimestamp() {
		// Unlocked read. It returns 0 after resetAfterValidationError.
		return mTargetGroupTimestamp;
	}

	//from this class
	private void setmTargetGroupTimestamp(long aTargetGroupTimestamp) {
		mTargetGroupTimestamp = aTargetGroupTimestamp;
	}
	
	public TargetGroup getmTargetGroup() {
		return mTargetGroup;
	}

	@Override
	public boolean ismSplitCompleted() {
		// Uses a snapshot of the volatile field. No inner recipients means the split has not
		// completed.
		ABSplitRecipients recipients = mRecipients;
		if (recipients == null) {
			return false;
		}
		return recipients.ismSplitCompleted();
	}
	
	@Override
	protected void resetFinalRecipientCount() {
		// This object is marked modified only when there are inner recipients to reset.
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			super.resetFinalRecipientCount();

			if (mRecipients != null) {
				this.setModified();
				mRecipients.resetFinalRecipientCount();
			}
		}
	}
	
	@Override
	public void resetSplitInfo() {
		// Same pattern as resetFinalRecipientCount: the base state is always reset, and the inner
		// state is reset only when it exists.
		try(Sync.Lock lock = Sync.getWriteLock(this)) {
			super.resetSplitInfo();
			
			if (mRecipients != null) {
				this.setModified();
				mRecipients.resetSplitInfo();
			}
		}
	}

	//synchronized (MailJob)
	@Override
	public void prepareFinalRecipients(@NotNull User user, boolean useTransactions) throws ABSplitJob.SplitException {
		// Takes no lock on this object. Per the comment, the caller's synchronization on the job
		// applies, and a volatile snapshot guards against a concurrent replacement.
		ABSplitRecipients recipients = mRecipients;
		if (recipients != null) {
			this.setModified();
			recipients.prepareFinalRecipients(user, useTransactions);
		}
	}
	
	//synchronized (MailJob)
	@Override
	public void splitFinalRecipientsAmongVariants(User user) throws ABSplitJob.SplitException {
		// Does nothing when there are no inner recipients. Otherwise this object is marked
		// modified before the split is delegated.
		ABSplitRecipients recipients = mRecipients;
		if (recipients != null) {
			this.setModified();
			recipients.splitFinalRecipientsAmongVariants(user);
		}
	}
	
	//synchronized (MailJob)
	@Override
	public void clearPreviousSplitException() {
		// Same snapshot-and-delegate pattern as prepareFinalRecipients.
		ABSplitRecipients recipients = mRecipients;
		if (recipients != null) {
			this.setModified();
			recipients.clearPreviousSplitException();
		}
	}
	
	@Override
	public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {
		// A copy shares the same target group, so it takes its own persistent reference here. Its
		// later release then leaves the original's reference intact.
		try (Sync.Lock lockThis = Sync.getWriteLock(this)) {
			if (mTargetGroup instanceof TargetGroupCSV) {
				((TargetGroupCSV)mTargetGroup).lockPersistentRef();
			} else if (mTargetGroup instanceof TargetGroupHostedRecipientList) {
				((HostedRecipientListSource)mTargetGroup.getSource()).lockPersistentRef();
			}

			super.cleanupAfterCopy();
		}
	}
	
	@Override
	protected void cleanupJustInTimeRecipients(boolean currentRecipients) throws InternalServerException {
		try (Sync.Lock lockThis = Sync.getWriteLock(this)) {
			if (mRecipients != null) {
				mRecipients.cleanupJustInTimeRecipients(currentRecipients);
				// The OR only sets the flag and never clears a modification that was already
				// recorded.
				mIsModified |= mRecipients.isModified();
			}
		}
	}
}
