/*
 * Models the recipient selection of a follow-up job: the recipients of a source job, narrowed by
 * how they reacted to it (open-ups, clicks on tracked links, sharing clicks, actions), optionally
 * negated. determineNewJobConditionInfo follows the source job's recipients to find the dataset or
 * hosted list they came from and stores that as a ZNewJobConditionInfo snapshot.
 * verifyAndPrepareForDelivery checks that the source job is still suitable, verifies the link
 * selection into URL refs and, when preparing, converts this object into a DatasetMembersSource or
 * HostedRecipientListSource whose condition tree is built by transferSettings.
 * getValueBasedOnJobType picks the answer from whichever of these states is present. Setters
 * refuse changes once the bean is petrified and raise the changed flag when a value really
 * differs.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNoLongerSuitableException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListBase.ListNotFoundException;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainer.DatasetNotFoundException;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients.OriginalJobDeletedException;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientJobBasedConditionNode;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Several members of the recipients-source contract that this kind of source does not use throw
 * UnsupportedOperationException. All lookups of the source list or dataset go through
 * getValueBasedOnJobType, and every caller of it holds this object's monitor.
 */
public class JobResponseConditions extends PetrifiableModelBean implements ChangeAware, HostedObjectRecipientsSource {

	private static final long serialVersionUID = -8015122520479994281L;

	/**
	 * Parameter settings do not apply to this source, so any call fails.
	 */
	@Override
	public void reset(
			TargetGroupParameterSettings parentSettingsSet){
		throw new UnsupportedOperationException();
	}

	/**
	 * Public, and nothing in this class assigns it; it is only read back through getmJobSendDate.
	 */
	public Date	mJobSendDate;

	/**
	 * Raised by the setters only when a new value differs from the stored one; only setChanged
	 * clears it.
	 */
	private boolean mChanged;

	public boolean isChanged(){
		return mChanged;
	}

	@Override
	public void setChanged(boolean changed){
		mChanged = changed;
	}

	/**
	 * ID of the source job whose responders are selected. It is looked up in the job cache; while
	 * it is null, isComplete is false and the suitability check fails.
	 */
	private String mJobID;

	/**
	 * Stored title of the source job, used in the unsuitability exception and as the display
	 * fallback when the cache has no such job.
	 */
	private String mJobTitle;

	/**
	 * Content variant of the source job; -1 is the default that resetContentVariantRef restores.
	 * It is passed both to URL verification and to the source job info of the converted tree.
	 */
	private int mContentVariantRef = -1;

	/**
	 * Links chosen by the user; null means no click filter. verifyAndPrepareForDelivery turns them
	 * into mURLRefs.
	 */
	private ZAvailableTrackedLink[] mTrackedLinks;

	/**
	 * Sharing media whose clicks count; null means no such filter.
	 */
	private int[] mSharingMediaRefs;

	/**
	 * Action IDs whose use counts; null means no action filter.
	 */
	private int[] mActionIDs;

	/**
	 * When set, transferSettings wraps the behaviour nodes in a NOT_OR group, so it selects
	 * recipients who showed none of the chosen reactions.
	 */
	private boolean mNegated;

	/**
	 * When set, any open-up, click, sharing click or action qualifies, and the specific link,
	 * media and action selections are ignored when the tree is built.
	 */
	private boolean mOpenUp;

	@Override
	public StringBuilder appendLogMessagePart(
			@NotNull StringBuilder lgB,
			@NotNull CacheScope cs
	){
		// Example: with mJobID "J7" this appends "responseToJob(J7)"; a null ID appends
		// "responseToJob(null)".
		lgB.append("responseToJob(").append(mJobID).append(')');
		return lgB;
	}

	@Override
	public SubscribersFilterConditionGroup getCustomSearchCondition(){
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCustomSearchCondition(SubscribersFilterConditionGroup conditions, boolean isSegmentExcluded){
		throw new UnsupportedOperationException();
	}

	@Override
	public HostedRecipientConditionTree getConditionTree(){
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDemographicsCondition(HostedObjectDemographicsCondition sdCondition){
		throw new UnsupportedOperationException();
	}

	@Override
	public SubscribersFilterConditionGroup getSelectedSegmentsFilteringCondition(){
		throw new UnsupportedOperationException();
	}

	@Override
	public JDBCPluginDataType[] getDataTypesToSelect(){
		// No extra data types or columns are requested, so the column getter below returns null.
		return new JDBCPluginDataType[0];
	}

	@Override
	public String getColumnsToSelect(){
		return null;
	}

	@Override
	public ZUserColumnsInfo getUserColumnsInfo(){
		throw new UnsupportedOperationException();
	}

	/**
	 * Assigned in verifyAndPrepareForDelivery before any conversion, and read by transferSettings
	 * to build the click node.
	 */
	private int[] mURLRefs;

	/**
	 * Set only by the prepare step when the source job's recipients came from a dataset; at most
	 * one of this and the next field is non-null.
	 */
	private DatasetMembersSource mDatasetMembersSource;

	/**
	 * Set only by the prepare step when the source job's recipients came from a hosted list.
	 */
	private HostedRecipientListSource mHostedRecipientsListSource;

	// source list info of a job not yet prepared for delivery; null once prepared
	private transient ZNewJobConditionInfo mNewJobConditionInfo = new ZNewJobConditionInfo(false);

	/**
	 * Drops both converted sources and restores an empty unprepared snapshot. Until
	 * determineNewJobConditionInfo runs again, the copy then reports neither source kind and a
	 * null list container.
	 */
	public synchronized void initAfterCopy(){
		mDatasetMembersSource = null;
		mHostedRecipientsListSource = null;
		mNewJobConditionInfo = new ZNewJobConditionInfo(false);
	}

	@Override
	public boolean isHostedObjectSource(){
		// True only when one of the two checks below finds a container.
		return isHostedRecipientListSource() || isDatasetMembersSource();
	}

	public synchronized boolean isHostedRecipientListSource(){
		try{
			// In the unprepared state, a list source needs both a container and a list number.
			return
					getValueBasedOnJobType(
							() -> false
							, () -> true
							, () -> false
							, () -> mNewJobConditionInfo.mContainerSeqNo != null && mNewJobConditionInfo.mListSeqNo != null
					);
		}
		catch(InternalServerException | DatasetNotFoundException | ListNotFoundException | OriginalJobDeletedException e){
			// These suppliers only read fields, so the checked exceptions cannot occur; they are
			// rethrown as Error to keep the method free of a throws clause.
			throw new Error(e);
		}
	}

	public synchronized boolean isDatasetMembersSource(){
		try{
			// In the unprepared state, a container without a list number means the whole dataset
			// was the source.
			return
					getValueBasedOnJobType(
							() -> true
							, () -> false
							, () -> false
							, () -> mNewJobConditionInfo.mContainerSeqNo != null && mNewJobConditionInfo.mListSeqNo == null
					);
		}
		catch(InternalServerException | DatasetNotFoundException | ListNotFoundException | OriginalJobDeletedException e){
			throw new Error(e);
		}

	}

	@Override
	public synchronized @Nullable ListContainer getListContainer(@Nullable CacheScope cs)
			throws ListNotFoundException, DatasetNotFoundException, OriginalJobDeletedException, InternalServerException{
		// Prepared with neither conversion yields null; an unprepared snapshot is resolved through
		// the list container cache.
		return
				getValueBasedOnJobType(
						() -> mDatasetMembersSource.getmListContainer(cs)
						, () -> mHostedRecipientsListSource.getmHostedList(cs).getListContainer()
						, () -> null
						, () -> {
							// Deletion is checked first, so a deleted source job reports
							// OriginalJobDeletedException instead of an empty result.
							if (mNewJobConditionInfo.mOriginalJobDeleted){
								throw new OriginalJobDeletedException(this);
							}
							// The source job had no hosted container, so there is nothing to
							// return.
							if (mNewJobConditionInfo.mContainerSeqNo == null){
								return null;
							}
							ListContainer lc = LUIMain.getListContainerCache().getEntry(cs, mNewJobConditionInfo.mContainerSeqNo);
							if (lc == null) {
								// The snapshot names a container that the cache no longer holds.
								throw new DatasetNotFoundException();
							}
							else {
								return lc;
							}
						} )
		;
	}

	/**
	 * Только для List-based source
	 */
	@Override
	public synchronized @Nullable HostedListBase getHostedList(@Nullable CacheScope cs)
			throws ListNotFoundException, OriginalJobDeletedException, InternalServerException{
		// A converted dataset source and the prepared state without a conversion both yield null.
		try{
			return
					getValueBasedOnJobType(
							() -> null
							, () -> mHostedRecipientsListSource.getmHostedList(cs)
							, () -> null
							, () -> {
								if (mNewJobConditionInfo.mOriginalJobDeleted){
									throw new OriginalJobDeletedException(this);
								}
								if (mNewJobConditionInfo.mListSeqNo == null){
									return null;
								}
								// Relies on a list number always being stored together with its
								// container number.
								assert mNewJobConditionInfo.mContainerSeqNo != null;
								ListContainer lc = LUIMain.getListContainerCache().getEntry(cs, mNewJobConditionInfo.mContainerSeqNo);
								if (lc == null) {
									// A missing container is reported as a missing list here,
									// unlike in getListContainer.
									throw new ListNotFoundException();
								}
								HostedListBase l = lc.getHostedList(mNewJobConditionInfo.mListSeqNo);
								if (l == null) {
									throw new ListNotFoundException();
								}
								return l;
							} )
			;
		}
		catch(DatasetNotFoundException e){
			// The unprepared branch never raises DatasetNotFoundException itself, so any such
			// exception is rethrown as Error.
			throw new Error(e);
		}
	}

	@Override
	public synchronized String getListContainerSeqNo(){
		try{
			return
					getValueBasedOnJobType(
							() -> mDatasetMembersSource.getmContainerSeqNo()
							, () -> mHostedRecipientsListSource.getmContainerSeqNo()
							, () -> null
							, () -> mNewJobConditionInfo.mContainerSeqNo);
		}
		catch(OriginalJobDeletedException | ListNotFoundException | DatasetNotFoundException | InternalServerException e){
			throw new Error(e);
		}
	}

	@Override
	public synchronized String getListSeqNo(){
		try{
			return
					getValueBasedOnJobType(
							() -> null
							, () -> mHostedRecipientsListSource.getmListSeqNo()
							, () -> null
							, () -> mNewJobConditionInfo.mListSeqNo) ;
		}
		catch(OriginalJobDeletedException | ListNotFoundException | DatasetNotFoundException | InternalServerException e){
			throw new Error(e);
		}
	}

	/**
	 * Like a plain supplier, but allowed to throw the four checked exceptions that the lookups
	 * above need.
	 */
	private interface ValueSupplierXA<T> {

		public T get()
				throws InternalServerException
				, DatasetNotFoundException
				, ListNotFoundException
				, OriginalJobDeletedException
		;
	}

	/**
	 * The order of the checks defines the state. A converted dataset source wins, then a converted
	 * list source, then a null snapshot, which means prepared with no hosted source, and otherwise
	 * the unprepared snapshot. Example: after preparing a job whose source used a hosted list,
	 * mHostedRecipientsListSource is set and the second supplier runs.
	 */
	private <T> T getValueBasedOnJobType(
			ValueSupplierXA<T> vsForDatasetMembersSource
			, ValueSupplierXA<T> vsForHRLSource
			, ValueSupplierXA<T> vsForPetrifiedState
			, ValueSupplierXA<T> vsForUnpetrifiedState
	) throws InternalServerException, DatasetNotFoundException, ListNotFoundException, OriginalJobDeletedException
	{
		if(
				mDatasetMembersSource != null
		){
			return vsForDatasetMembersSource.get();
		}

		if(
				mHostedRecipientsListSource != null
		){
			return vsForHRLSource.get();
		}

		if(
				mNewJobConditionInfo == null
		){
			return vsForPetrifiedState.get();
		}

		return vsForUnpetrifiedState.get();
	}

	/**
	 * With a follow-up job in any state other than NEW or AUTHORIZED, the stored snapshot is kept.
	 * Passing null, as the prepare step does, always recomputes it from the current source job.
	 */
	public synchronized void determineNewJobConditionInfo(MailJob job) throws InternalServerException {
		if (job != null){
			StateType mJobState = job.getmState();
			if (mJobState != StateType.NEW && mJobState != StateType.AUTHORIZED){
				return;
			}
		}

		// Clearing both conversions makes the dispatcher use the new snapshot below.
		mDatasetMembersSource = null;
		mHostedRecipientsListSource = null;
		mNewJobConditionInfo = new ZNewJobConditionInfo(false);

		MailJob mActualSourceJob = LUIMain.getJobCache().getJob(mJobID);

		if(
				mActualSourceJob != null
						&& mActualSourceJob.getmState() != StateType.DELETED
		){
			HostedObjectRecipientsSource res = null;
			// The recipient kinds are checked in turn to find the object that knows the source's
			// container and list.
			Recipients recipients = (Recipients)mActualSourceJob.getmRecipients();
			if(
					recipients instanceof JobResponseRecipients
			){
				// The source is itself a follow-up job, so its own conditions supply the container
				// and list, which forms a chain.
				res = ((JobResponseRecipients)recipients).getmConditions();
			}
			else if(
					recipients instanceof SimpleHostedRecipients
			){
				res = (SimpleHostedRecipientsSource)recipients.getmSource();
			}
			else if(
					recipients instanceof ABSplitJobVariantRecipients
			){
				// For an A/B split variant, the parent split's recipients hold the source
				// information.
				ABSplitRecipients mParentRecipients = ((ABSplitJobVariantRecipients)recipients).getmParentRecipients();

				if(
						mParentRecipients instanceof ABSplitJobResponseRecipients
				){
					res = ((ABSplitJobResponseRecipients)mParentRecipients).getmConditions();
				}
				else if(
						mParentRecipients instanceof ABSplitTargetGroupRecipients
				){
					RecipientsSource source = ((ABSplitTargetGroupRecipients)mParentRecipients).getmInnerRecipients().getmSource();
					if(
							source instanceof SimpleHostedRecipientsSource
					){
						res = (SimpleHostedRecipientsSource)source;
					}
				}
			}
			// Deletion travels down the chain. Example: C follows B, which follows A; once A is
			// deleted, B's snapshot is flagged and C is flagged in turn.
			if (res instanceof JobResponseConditions
					&& ((JobResponseConditions)res).mNewJobConditionInfo != null
					&& ((JobResponseConditions)res).mNewJobConditionInfo.mOriginalJobDeleted
			)
			{
				mNewJobConditionInfo = new ZNewJobConditionInfo(true);
			}
			else if (res != null){
				// Any other recognised source copies its container and list numbers. An
				// unrecognised recipient kind leaves the empty snapshot, which reports no hosted
				// source.
				mNewJobConditionInfo = new ZNewJobConditionInfo(res.getListContainerSeqNo(), res.getListSeqNo());
			}
		}
		else {
			// A missing or deleted source job marks the snapshot as deleted.
			mNewJobConditionInfo = new ZNewJobConditionInfo(true);
		}
	}

	/**
	 * Immutable snapshot in one of three shapes: empty, deleted with no numbers, or container and
	 * list numbers, where a null list means a dataset.
	 */
	private static class ZNewJobConditionInfo {

		private final boolean mOriginalJobDeleted;
		private final String mContainerSeqNo;
		private final String mListSeqNo;

		private ZNewJobConditionInfo(boolean originalJobDeleted){
			mOriginalJobDeleted = originalJobDeleted;
			mContainerSeqNo = null;
			mListSeqNo = null;
		}

		private ZNewJobConditionInfo(String containerSeqNo, String listSeqNo){
			mOriginalJobDeleted = false;
			mContainerSeqNo = containerSeqNo;
			mListSeqNo = listSeqNo;
		}
	}

	/**
	 * Passes when the source job tracks opens and clicks personally or its recipients come from a
	 * hosted source. It returns without error when the source job is deleted. A null ID or a job
	 * missing from the cache leaves both flags false and throws.
	 */
	private void verifySourceJobPersonallyTrackedOrHosted() throws InternalServerException, SourceOfFollowUpJobNoLongerSuitableException {
		boolean mPersonallyTracking = false;
		boolean mHostedSource = false;

		if(mJobID != null){
			MailJob mSourceJob = LUIMain.getJobCache().getJob(mJobID);
			if(
					mSourceJob != null
			){
				// The read lock keeps the state, tracking info and recipients consistent while
				// they are read together.
				try(Sync.Lock l = Sync.getReadLock(mSourceJob)){
					if (mSourceJob.getmState() != StateType.DELETED) {
						TrackingInfo mSourceJobTrackingInfo = mSourceJob.getmTrackingInfo();
						mPersonallyTracking = (mSourceJobTrackingInfo.isTrackingOn() && mSourceJobTrackingInfo.getmType() == TrackingType.PERSONAL);
						RecipientsBase mSourceJobRecipients = mSourceJob.getmRecipients();
						if (
								mSourceJobRecipients instanceof HostedRecipientListRecipients
										|| mSourceJobRecipients instanceof DatasetMembersRecipients
						) {
							mHostedSource = true;
						}
						else if (mSourceJobRecipients instanceof ABSplitJobVariantRecipients) {
							ABSplitRecipients mParentRecipients = ((ABSplitJobVariantRecipients) mSourceJobRecipients).getmParentRecipients();

							// A split variant counts as hosted when its parent splits a dataset or
							// hosted list target group, or when the parent is a follow-up split
							// whose conditions are hosted.
							mHostedSource =
									(
											mParentRecipients instanceof ABSplitTargetGroupRecipients
													&& (
													(((ABSplitTargetGroupRecipients) mParentRecipients).getmInnerRecipients() instanceof
															ABSplitDatasetMembersRecipients
															||
															((ABSplitTargetGroupRecipients) mParentRecipients).getmInnerRecipients() instanceof
																	ABSplitHostedRecipientListRecipients
													)
									)
											||
											mParentRecipients instanceof ABSplitJobResponseRecipients
													&& ((ABSplitJobResponseRecipients) mParentRecipients).getmConditions().isHostedObjectSource()
							);

						}
						else if (mSourceJobRecipients instanceof JobResponseRecipients) {
							// A plain follow-up source repeats this check on its own source
							// conditions.
							mHostedSource = ((JobResponseRecipients) mSourceJobRecipients).getSource().isHostedObjectSource();
						}
					}
					else {
						return;
					}
				}
			}
		}


		if (!mPersonallyTracking && !mHostedSource){
			throw new SourceOfFollowUpJobNoLongerSuitableException(mJobTitle, mJobID);
		}
	}

	/**
	 * Verification always runs: first suitability, then link verification, which fills mURLRefs.
	 * With prepare false, nothing else changes.
	 */
	public void verifyAndPrepareForDelivery(Connection connection, boolean prepare, CacheScope cs)
			throws InternalServerException
			, UrlRefNotFoundInSourceOfFollowUpJobException
			, SourceOfFollowUpJobWasDeletedException
			, SourceOfFollowUpJobYetUndeliveredException
			, SourceOfFollowUpJobNotPersonallyTrackedException
			, TrackedLinkNotFoundInSourceOfFollowUpJobException
			, DatasetNotFoundException
			, OriginalJobDeletedException
			, DatasetMembersSource.SelectedDatasetIncompleteException
			, ListNotFoundException
			, HostedRecipientListSource.SelectedHostedListIncompleteException
			, SourceOfFollowUpJobNotSentToSameDatasetException
			, SourceOfFollowUpJobNoLongerSuitableException
	{
		verifySourceJobPersonallyTrackedOrHosted();

		// The fifth argument is true when any specific link, media or action filter is chosen.
		mURLRefs
				=
				SubscribersFilterConditionEventsActivity.getVerifiedURLRefsForTrackingLinks(
				mTrackedLinks,
				mJobID,
				mJobTitle,
				mContentVariantRef,
				mTrackedLinks != null || mSharingMediaRefs != null || mActionIDs != null,
				connection,
				prepare,
				-1
		);
		if (prepare){
			synchronized (this){
				// Passing null forces a fresh snapshot whatever the state of this job.
				determineNewJobConditionInfo(null);

				// Both conversions were just cleared, so these checks read the new snapshot.
				if (isDatasetMembersSource()){
					mDatasetMembersSource = convertToDatasetMembersSource(getListContainer(cs));
				}
				else if (isHostedRecipientListSource()) {
					mHostedRecipientsListSource = convertToHRLSource(getHostedList(cs));
				}
				// Clearing the snapshot marks the prepared state; without a conversion, later
				// lookups take the petrified branch and return null.
				mNewJobConditionInfo = null;
			}
		}
	}

	public DatasetMembersSource getDatasetMembersSource(){
		// Non-null only after a prepare step that found a dataset source.
		assert mDatasetMembersSource != null : "Call verifyAndPrepareForDelivery first";
		return mDatasetMembersSource;
	}

	public HostedRecipientListSource getHostedRecipientListSource() {
		// Non-null only after a prepare step that found a hosted list source.
		assert mHostedRecipientsListSource != null : "Call verifyAndPrepareForDelivery first";
		return mHostedRecipientsListSource;
	}

	@Override
	public boolean isSendToAll(CacheScope cs){
		// True only when no reaction filter is chosen and nothing is negated; mURLRefs is not
		// consulted, only the raw link selection.
		return !mOpenUp && !mNegated
				&& mTrackedLinks == null
				&& mSharingMediaRefs == null
				&& mActionIDs == null;
	}

	/**
	 * A converted source answers directly. Otherwise the method walks the source job's recipients
	 * as determineNewJobConditionInfo does, recursing through follow-up chains, and returns null
	 * for kinds that carry no on-demand merge fields.
	 */
	public PetrifiableVector<String> getOnDemandMergeFields()
			throws InternalServerException, OriginalJobDeletedException {
		synchronized(this){
			if(mHostedRecipientsListSource != null){
				return mHostedRecipientsListSource.getmOnDemandMergeFields();
			}else if(mDatasetMembersSource != null){
				return mDatasetMembersSource.getmOnDemandMergeFields();
			}else{
				MailJob mSourceJob = LUIMain.getJobCache().getJob(mJobID);
				if(mSourceJob == null || mSourceJob.getmState() == StateType.DELETED) {
					throw new OriginalJobDeletedException(this);
				}

				Recipients recipients = (Recipients) mSourceJob.getmRecipients();

				if(recipients instanceof JobResponseRecipients){
					return ((JobResponseRecipients) recipients).getmConditions().getOnDemandMergeFields();

				}else if(recipients instanceof HostedRecipientListRecipients){
					return ((HostedRecipientListSource) recipients.getmSource()).getmOnDemandMergeFields();

				}else if(recipients instanceof ABSplitJobVariantRecipients){
					ABSplitRecipients composite = ((ABSplitJobVariantRecipients) recipients).getmParentRecipients();

					if(composite instanceof ABSplitJobResponseRecipients){
						return ((ABSplitJobResponseRecipients) composite).getmConditions().getOnDemandMergeFields();

					}else if (composite instanceof ABSplitListRecipients){
						return null; //no personalization of targetgroup to target group splitting

					}else{
						// Any parent other than a follow-up or list split is treated as a
						// target-group split.
						RecipientsSource source = ((ABSplitTargetGroupRecipients)composite).getmInnerRecipients().getmSource();

						if(source instanceof HostedRecipientListSource){
							return ((HostedRecipientListSource) source).getmOnDemandMergeFields();

						}else{
							return null; //no personalization of modelwise target groups
						}

					}
				}
				else{

					return null; //no personalization of modelwise target groups
				}
			}
		}
	}

	@Override
	public String getSubscriberSubsetDescription(User user, ResourceBundle bundle) throws InternalServerException{
		// The view data renders the description from this object's settings for the given user's
		// subscriber pages context.
		return new JobResponseConditionsSourceJobEventsViewData(bundle, HostedUtil.getSubscriberPagesServerContext(user))
				.setConditions(this)
				.getSubsetDescription(bundle, user);
	}

	/**
	 * Builds a fresh list source on an empty parameter list, binds the list, then writes this
	 * object's reaction conditions into its tree.
	 */
	public HostedRecipientListSource convertToHRLSource(HostedListBase hostedList)
			throws InternalServerException, HostedRecipientListSource.SelectedHostedListIncompleteException{
		HostedRecipientListSource hrlSource;
		synchronized(this){
			hrlSource = new HostedRecipientListSource(new HostedRecipientConditionTreeParameterList(), false);
			hrlSource.defineHostedList(hostedList);
			transferSettings(hrlSource.getmConditionTree(), false);
		}
		return hrlSource;
	}

	/**
	 * Same as the list conversion, but the true flag makes transferSettings search deeper for the
	 * condition group that a dataset tree uses.
	 */
	public DatasetMembersSource convertToDatasetMembersSource(ListContainer listContainer)
			throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException{
		DatasetMembersSource dmSource;
		synchronized(this){
			dmSource = new DatasetMembersSource(new HostedRecipientConditionTreeParameterList());
			dmSource.defineDataset(listContainer);
			transferSettings(dmSource.getmConditionTree(), true);
		}
		return dmSource;
	}

	/**
	 * Result shape: AND(original recipients of the source job, OR or NOT_OR of reaction nodes),
	 * with the event period open at both ends. Example: mNegated true and mURLRefs {3, 5} give
	 * AND(original recipient, NOT_OR(clicks on 3 or 5)), meaning source recipients who clicked
	 * neither link.
	 */
	private void transferSettings(HostedRecipientConditionTree tree, boolean isDatasetSource){
		HostedRecipientConditionSourceJobInfo sourceJobInfo = new HostedRecipientConditionSourceJobInfo();
		sourceJobInfo.setmSourceJobID(mJobID);
		sourceJobInfo.setContentVariantRef(mContentVariantRef);
		sourceJobInfo.setmEventPeriodFromEarliestEvent(true);
		sourceJobInfo.setmEventPeriodToLatestEvent(true);
		tree.setmSourceJobInfo(sourceJobInfo);
		try{
			// The first child of the root is the top node.
			String groupSeqNo = tree.getChildSeqNos(tree.getmRootSeqNo()).next();
			if(isDatasetSource){
				// the condition group lies below the top node, after its other children
				Iterator childSeqNos = tree.getChildSeqNos(groupSeqNo);
				// Takes the first child that is a condition group.
				do{
					groupSeqNo = (String)childSeqNos.next();
				}while(!(tree.getNodeContent(groupSeqNo) instanceof HostedRecipientConditionGroup));
			}
			HostedRecipientConditionGroup group = (HostedRecipientConditionGroup)tree.getNodeContent(groupSeqNo);
			group.setmType(HostedRecipientConditionGroup.GroupType.AND);

			HostedRecipientJobBasedConditionNode originalRecipientNode = new HostedRecipientJobBasedConditionNode();
			originalRecipientNode.setmConditionType(HostedRecipientJobBasedConditionNode.ConditionType.ORIGINAL_RECIPIENT);
			tree.createNode(groupSeqNo, originalRecipientNode);

			// Without any filter, the group holds only the original-recipient node, so every
			// recipient of the source job is selected.
			if(mOpenUp || mURLRefs != null || mSharingMediaRefs != null || mActionIDs != null){
				groupSeqNo = tree.createNode(
						groupSeqNo
						, new HostedRecipientConditionGroup(
								mNegated ? HostedRecipientConditionGroup.GroupType.NOT_OR : HostedRecipientConditionGroup.GroupType.OR
								, group.getmParameterList()
						)
				);
			}

			// Four untargeted nodes, so any single kind of reaction qualifies.
			if(mOpenUp){
				HostedRecipientJobBasedConditionNode openUpsNode = new HostedRecipientJobBasedConditionNode();
				openUpsNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.OPEN_UPS);
				tree.createNode(groupSeqNo, openUpsNode);

				HostedRecipientJobBasedConditionNode clicksNode = new HostedRecipientJobBasedConditionNode();
				clicksNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.ANY_CLICKS);
				tree.createNode(groupSeqNo, clicksNode);

				HostedRecipientJobBasedConditionNode sharingClicksNode = new HostedRecipientJobBasedConditionNode();
				sharingClicksNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.ANY_SHARING_CLICKS);
				tree.createNode(groupSeqNo, sharingClicksNode);

				HostedRecipientJobBasedConditionNode actionsNode = new HostedRecipientJobBasedConditionNode();
				actionsNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.ANY_ACTIONS);
				tree.createNode(groupSeqNo, actionsNode);
			}
			else{
				if(mURLRefs != null){
					// The node takes long indexes, so each int ref is widened.
					long[] indexes = new long[mURLRefs.length];
					for(int i = 0; i < mURLRefs.length; i++){
						indexes[i] = mURLRefs[i];
					}
					HostedRecipientJobBasedConditionNode clicksNode = new HostedRecipientJobBasedConditionNode();
					clicksNode.setmSelectedURLsIndexes(indexes);
					clicksNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.ANY_CLICKS);
					tree.createNode(groupSeqNo, clicksNode);
				}
				if(mSharingMediaRefs != null){
					long[] indexes = new long[mSharingMediaRefs.length];
					for(int i = 0; i < mSharingMediaRefs.length; i++){
						indexes[i] = mSharingMediaRefs[i];
					}
					HostedRecipientJobBasedConditionNode sharingClicksNode = new HostedRecipientJobBasedConditionNode();
					sharingClicksNode.setmSelectedURLsIndexes(indexes);
					sharingClicksNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.ANY_SHARING_CLICKS);
					tree.createNode(groupSeqNo, sharingClicksNode);
				}
				if(mActionIDs != null){
					HostedRecipientJobBasedConditionNode actionsNode = new HostedRecipientJobBasedConditionNode();
					long[] indexes = new long[mActionIDs.length];
					for(int i = 0; i < mActionIDs.length; i++){
						indexes[i] = mActionIDs[i];
					}
					actionsNode.setmSelectedURLsIndexes(indexes);
					actionsNode.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.ANY_ACTIONS);
					tree.createNode(groupSeqNo, actionsNode);
				}
			}
		}
		catch(TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e){
			// Tree structure failures are not expected with freshly built sources and become
			// Error.
			throw new Error(e);
		}
	}

	public boolean ismNegated(){
		return mNegated;
	}

	/**
	 * A petrified bean rejects the change, and the changed flag rises only on a real difference.
	 */
	public void setmNegated(boolean mNegated){
		if(ismPetrified()){
			throw new PetrificationException();
		}
		if(this.mNegated != mNegated){
			setChanged(true);
		}
		this.mNegated = mNegated;
	}

	public boolean ismOpenUp(){
		return mOpenUp;
	}

	public void setmOpenUp(boolean mOpenUp){
		if(ismPetrified()){
			throw new PetrificationException();
		}
		if(this.mOpenUp != mOpenUp){
			setChanged(true);
		}
		this.mOpenUp = mOpenUp;
	}

	public String getmJobID(){
		return mJobID;
	}

	/**
	 * Compares in a null-safe way, so setting null on a null ID changes nothing.
	 */
	public void setmJobID(String mJobID){
		if(ismPetrified()){
			throw new PetrificationException();
		}
		if(!Util.areObjectsEqual(this.mJobID, mJobID)){
			this.mJobID = mJobID;
			setChanged(true);
		}
	}

	public void setContentVariantRef(int value){
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// Example: setting 4 when 4 is already stored leaves the changed flag as it was.
		if(mContentVariantRef != value){
			mContentVariantRef = value;
			setChanged(true);
		}
	}

	public void resetContentVariantRef(){
		// Marks the bean changed even when the value was already -1.
		mContentVariantRef = -1;
		setChanged(true);
	}

	public String getJobTitle(){
		return mJobTitle;
	}

	public void setJobTitle(String mJobTitle){
		this.mJobTitle = mJobTitle;
	}

	public int getContentVariantRef(){
		return mContentVariantRef;
	}

	public String getSourceJobTitleForDisplay(){
		return getSourceJobTitleForDisplay(mJobID, mJobTitle);
	}

	/**
	 * Returns the HTML-encoded text "ID - title". The title comes from the cached job when it is
	 * found; if the lookup misses or throws, the given title is used instead. Example: ID "J1"
	 * with cached title "Spring" gives "J1 - Spring".
	 */
	public static String getSourceJobTitleForDisplay(@Nullable String jobID, @NotNull String jobTitle){
		if (jobID == null){
			return Util.encodeHTMLString(jobTitle);
		}
		MailJob mailJob = null;
		try {
			mailJob = LUIMain.getJobCache().getJob(jobID);
		} catch (InternalServerException e) { }

		return (Util.encodeHTMLString(
				jobID
						+ " - "
						+ (mailJob != null ? mailJob.getmTitle() : jobTitle)
		));
	}

	public Date getmJobSendDate(){
		return mJobSendDate;
	}

	public int[] getmURLRefs(){
		return mURLRefs;
	}

	public ZAvailableTrackedLink[] getTrackedLinks(){
		return mTrackedLinks;
	}

	public void setTrackedLinks(ZAvailableTrackedLink[] trackedLinks){
		// Compares contents, so an equal new array or null replacing null leaves the changed flag
		// untouched.
		if(!Arrays.equals(mTrackedLinks, trackedLinks)){
			mTrackedLinks = trackedLinks;
			setChanged(true);
		}
	}


	public int[] getSharingMediaRefs(){
		return mSharingMediaRefs;
	}

	public void setSharingMediaRefs(int[] sharingMediaRefs) {
		// a single -2 ref clears the sharing media selection
		if (
				sharingMediaRefs != null
				&& sharingMediaRefs.length == 1
				&& sharingMediaRefs[0] == -2
		){
			sharingMediaRefs = null;
		}

		// The comparison runs after the mapping, so passing {-2} while already cleared changes
		// nothing.
		if(!Arrays.equals(mSharingMediaRefs, sharingMediaRefs)){
			mSharingMediaRefs = sharingMediaRefs;
			setChanged(true);
		}
	}

	public int[] getmActionIDs() {
		return mActionIDs;
	}

	public void setmActionIDs(int[] mActionIDs) {
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// A single -1 clears the selection and always marks the bean changed, even if it was
		// already null. Example: {-1} gives null with the changed flag raised.
		if(
				mActionIDs != null
				&& mActionIDs.length == 1
				&& mActionIDs[0] == -1
		)
		{
			setChanged(true);
			this.mActionIDs = null;
		}
		else {
			if(!Arrays.equals(this.mActionIDs, mActionIDs)){
				setChanged(true);
				this.mActionIDs = mActionIDs;
			}
		}
	}

	@Override
	public boolean isComplete(CacheScope cs){
		// Only a source job ID is needed; its suitability is checked at delivery.
		return mJobID != null;
	}

	@Override
	public boolean isJustInTime(){
		// Recipients are resolved at delivery time rather than stored in advance.
		return true;
	}

	public void replaceSourceJob(String oldJobID, MailJob newJob){
		// oldJobID must not be null. Only a matching ID is rewritten, and the stored title is
		// updated along with it.
		if(oldJobID.equals(mJobID)){
			mJobID = newJob.getmID();
			mJobTitle = newJob.getmTitle();
		}
	}

}
