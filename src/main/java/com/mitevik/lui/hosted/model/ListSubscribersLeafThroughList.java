/*
 * Pages through the subscribers of a hosted list. The constructor snapshots the list's user-column
 * time stamp and whether it uses topics, then builds the column info and the sort order. When the
 * list table exists and is not closed for conversion, it also reads the earliest and latest
 * subscribe times of confirmed subscribers. Later calls compare the live list with that snapshot
 * to detect profile changes made by other users. Leafing failures are mapped to message keys and
 * error-page URLs, and createRecipientListSource builds a recipient source from the current
 * search, the segment filter and the list while holding read locks.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.LeafThroughList;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.model.HostedObjectDatabaseColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ListSubscribersLeafThroughList extends SubscribersLeafThroughList {
	
	//original time stamp of the own user columns for hosted object, taken when the columns are read (constructor)
	private long							mOriginalListColumnsTimeStamp;
	
	//original topics usage of the hosted object, taken when the columns are read (constructor)
	private boolean							mOriginalTopicsUsed;
	
	protected ListSubscribersLeafThroughList(HostedListBase hostedObject) 
				throws InternalServerException {
		super(hostedObject);
		// Snapshot taken before anything else; isProfileStructureUnchanged compares the live value
		// against it.
		mOriginalListColumnsTimeStamp= hostedObject.getmUserColumnsTimeStamp();
		// Only listserv lists can report topics, so every other list type records false here, and
		// the same expression is repeated when the snapshot is checked.
		mOriginalTopicsUsed= 
			hostedObject instanceof HostedListservList &&
			((HostedListservList) hostedObject).hasTopics();

		mDatabaseColumnsInfo = new HostedObjectDatabaseColumnsInfo(hostedObject);
		
		// Must follow the creation of mDatabaseColumnsInfo, because the sort order is built from
		// its column-name mapping.
		mOrderBy= new SQLOrderBy(hostedObject, 
			mDatabaseColumnsInfo.getDatabaseColumnNamesToOrderByColumnNames());
		
		// Without a table, or while the list is closed for conversion, the min/max query is
		// skipped and mMinSubscribeTime and mMaxSubscribeTime are left untouched.
		if (!hostedObject.ismTableCreated() || hostedObject.ismClosedForConversion())
			return;
			
		//determine the min and max subscribe times
		String subscribeTimeColName= hostedObject.getSubscribeTimeColumnName();
		// Limits the aggregate to confirmed subscribers, so unconfirmed entries do not widen the
		// time range.
		String extraSubscribersWhereSQL= hostedObject.getConfirmedSubscribersWhereSQL();
			
		try(Connection con = LUIMain.getMainDBConnection(); 
			PreparedStatement stmt = con.prepareStatement(LUIMain.getMainDBPlugin().getJoin(
							"min("+hostedObject.getTableAlias()+"."+subscribeTimeColName+"), " +
							"max("+hostedObject.getTableAlias()+"."+subscribeTimeColName+")",
							hostedObject.getmJoinTree(), extraSubscribersWhereSQL));) {
			
			ResultSet result= stmt.executeQuery();
			// An aggregate without GROUP BY yields one row; on an empty table min/max are SQL NULL
			// and getLong returns 0 for both.
			if (result.next()) {
				mMinSubscribeTime= result.getLong(1);
				mMaxSubscribeTime= result.getLong(2);
			}
		} catch (SQLException e) {
			// SQL failures leave the object unconstructed, wrapped as an internal server error.
			throw new InternalServerException("Unable to determine min/max subscribe time", e);
		}
	}
	
	/**
	 * The later of the list's and the container's time stamps, as the columns' combined one.
	 */
	@Override
	public long getUserColumnsTimeStamp() {
		// The larger of the snapshot and the superclass value counts as the combined stamp; for
		// example, 1000 and 1200 give 1200.
		return Math.max(mOriginalListColumnsTimeStamp, 
			super.getUserColumnsTimeStamp());
	}
	
	/**
	 * Return original topics used setting of the hosted object, taken when the columns are read (constructor).
	 */
	public boolean isOriginalTopicsUsed() {
		return mOriginalTopicsUsed;
	}
	
	/**
	 * Checks the cause against each type in turn, and the first match decides the key. Deletion,
	 * conversion and profile-change causes are logged only. An internal server exception logs
	 * itself. Invalid usage and incompatible source jobs return without logging.
	 */
	public String getErrorCodeForException(LeafThroughList.LeafingException e) {
		Throwable cause= e.getCause();
		if (cause instanceof ZContainerWasDeletedException) {
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), 
				"encountered deleted list container while viewing members");
			return "hosted/listSubscribersList.err.containerWasDeletedWhileViewingSubscribers";
		} else if (cause instanceof ZListWasDeletedException) {
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), 
				"encountered deleted list while viewing subscribers");
			return "hosted/listSubscribersList.err.listWasDeletedWhileViewingSubscribers";
		} else if (cause instanceof ZHostedObjectClosedBecauseOfConversionException) {
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), 
				"encountered list closed for conversion while viewing subscribers");
			return "hosted.err.listNowClosedForAdmin";
		} else if (cause instanceof ProfileStructureChangedByOtherUserException) {
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), 
				"encountered changed profile fields while viewing subscribers");
			return "hosted/listSubscribersList.err.profileFieldsChangedWhileViewingSubscribers";
		} else if (cause instanceof ZIncompatibleSourceJobException) {
			return "hosted/listSubscribersList.err.incompatibleSourceJobFoundWhileViewingSubscribers";
		} else if (cause instanceof InternalServerException) {
			((InternalServerException) cause).logException(LUIMain.sLogger, 
				"severe internal exception while viewing subscribers");
			return "app.err.internalServerError";
		} else if (cause instanceof ZXObjectStoreException || cause instanceof SQLException) {
			LUIMain.sLogger.logAndNotify(mHostedObject, mHostedObject.getmOwner(), 
				"severe internal exception while viewing subscribers: "+Util.getStackTrace(e));
			return "app.err.internalServerError";
		} else if (cause instanceof InvalidUsageException) {
			return "app.err.invalidUsage";
		}
		// Any unrecognised cause, including a null one, falls through to here and is treated as an
		// internal error with notification.
		LUIMain.sLogger.logAndNotify(mHostedObject, mHostedObject.getmOwner(), 
			"error while viewing list subscribers: "+Util.getStackTrace(e));
		return "app.err.internalServerError";
	}
	
	/**
	 * A deleted container sends the user back to the container list and bypasses
	 * getErrorCodeForException, so only the log line here is written. Every other cause confirms
	 * to the explorer with the key from getErrorCodeForException.
	 */
	public synchronized String getErrorPageForException(LeafThroughList.LeafingException e) {
		String errorPagePrefix= "/JSP/errorJSP.jsp?" +
			"errorConfirmForward=explorer&" +
			"errorMessageKey=";

		if (e.getCause() instanceof ZContainerWasDeletedException) {
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), 
				"encountered deleted list container while viewing subscribers");
			return "/JSP/errorJSP.jsp?" +
				"errorConfirmForward=listContainerList&" +
				"errorMessageKey="+
				"hosted/listSubscribersList.err.containerWasDeletedWhileViewingSubscribers";
		} else {
			return errorPagePrefix+getErrorCodeForException(e);
		}
	}
		
	/**
	 * Return true if the hosted objects profile structure has not been changed since
	 * its columns were read (constructor).
	 */
	@Override
	public boolean isProfileStructureUnchanged() {
		// All three checks must hold: the container check in the superclass, the list's current
		// column stamp equal to the snapshot, and topic usage unchanged. For example, adding
		// topics to a listserv list after construction makes this false.
		return super.isProfileStructureUnchanged(mHostedObject.getListContainer()) && 
			mOriginalListColumnsTimeStamp == mHostedObject.getmUserColumnsTimeStamp() &&
			mOriginalTopicsUsed == (
				mHostedObject instanceof HostedListservList && 
				((HostedListservList) mHostedObject).hasTopics());
	}
			
	/**
	 * Returns a new HostedRecipientListSource from the a HostedListBase object containing
	 * the output recipients for this leafing operation.
	 * 
	 * @param scope Cache scope to be used for this operation.
	 * @throws HostedRecipientListSource.SelectedHostedListIncompleteException if only part of the selected
	 * 	lists could be imported.
	 */
	@SuppressWarnings("resource")
	public HostedRecipientListSource createRecipientListSource(CacheScope scope) 
			throws ZHostedObjectClosedBecauseOfConversionException,
				ProfileStructureChangedByOtherUserException, 
				InvalidCyclicSegmentReferenceException, InternalServerException, 
				HostedRecipientListSource.SelectedHostedListIncompleteException, 
				UrlRefNotFoundInSourceOfFollowUpJobException,
				SourceOfFollowUpJobWasDeletedException,
				SourceOfFollowUpJobYetUndeliveredException,
				SourceOfFollowUpJobNotPersonallyTrackedException,
				TrackedLinkNotFoundInSourceOfFollowUpJobException,
				SourceOfFollowUpJobNotSentToSameDatasetException,
				JobResponseRecipients.OriginalJobDeletedException,
				HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, 
				SubscriberListSegment.SegmentNoLongerAvailableException {
		
		// Both read locks are held while the source is built. The container lock is taken first,
		// and try-with-resources releases them in reverse order.
		try (Sync.Lock containerLockFormem = Sync.getReadLock(getmMyListContainer());
			Sync.Lock objectLockFormem = Sync.getReadLock(mHostedObject)) {
			
			// Conversion and profile checks run under the locks, so their results remain valid
			// while the source is assembled.
			if (mHostedObject.noAccessBecauseOfConversion())
				throw new ZHostedObjectClosedBecauseOfConversionException();
				
			if (!isProfileStructureUnchanged())
				throw new ProfileStructureChangedByOtherUserException();
				
			HostedRecipientListSource res= new HostedRecipientListSource(
				new HostedRecipientConditionTreeParameterList(), 
				mHostedObject instanceof HostedListservList);
			
			res.setCustomSearchCondition(getCustomSearchCondition(), true);
			res.setSelectedSegmentsFilteringCondition(getSelectedSegmentCondition(), mHostedObject);
			
			// A value of -1 means no segment is selected. When one is selected, any filter
			// condition that uses it as its base segment is rejected, with that segment's full
			// path.
			if (mSelectedSegmentSeqNo > -1) {
				SubscribersFilterBaseSegmentCondition remoteSegmentRefCyclicCondition= 
					res.getFullSubscribersFilter().getSegmentConditionReferringToGivenBaseSegment(
						mSelectedSegmentSeqNo);
				if (remoteSegmentRefCyclicCondition != null)
					throw new InvalidCyclicSegmentReferenceException(
						remoteSegmentRefCyclicCondition.getBaseSegmentFullPathName());
			}
			
			// The cast holds because the constructor only accepts a HostedListBase.
			res.defineHostedList((HostedListBase) mHostedObject);
			res.verifyAndPrepareSubscribersFilterForDelivery(false, scope);
			
			return res;
		}
	}
}
