/*
 * Answers, for one subscriber and one source job, whether the subscriber received that job and
 * whether they opened it, clicked its links or sharing links, or triggered actions, based on the
 * delivery stats and tracking events tables. Receipt is checked by its own query. The other
 * answers all come from a single joined query in readTrackingEvents, run lazily on first need,
 * which fills an open flag and three sets of refs. Each public check reduces to a count of matched
 * refs, and that count is cached per parameter name for the life of the object.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.TreeSet;

public class HostedRecipientsSourceJobBasedRecipientInfo {

	/**
	 * Bound as the subscriber parameter in both queries.
	 */
	private final long mSubscriberSeqNo;
	private final HostedRecipientConditionSourceJobInfo mSourceJobInfo;
	
	/**
	 * Default ref lists used by the click checks when the caller supplies no refs.
	 */
	private final long[] mURLsInSourceJob;
	private final long[] mSharingMediaRefsInSourceJob;

	/**
	 * Null means not yet queried; after the first isRecipientOfSourceJob call the stored answer is
	 * reused.
	 */
	private Boolean mRecipientOfSourceJob;
	/**
	 * Null until readTrackingEvents runs; that run also fills the three sets below, so all four
	 * become non-null together.
	 */
	private Boolean mOpenUpGenerated;
	private TreeSet<Integer> mClicksGenerated;
	private TreeSet<Integer> mSharingMediaURLClicksGenerated;
	private TreeSet<Integer> mActionsTriggered;

	/**
	 * Keyed only by parameter name, so a later call with the same name returns the first stored
	 * count whatever refs it passes.
	 */
	private final Hashtable<String, Integer> mURLsClickedPerParameter;
	private final Hashtable<String, Integer> mSharingMediaURLsClickedPerParameter;
	private final Hashtable<String, Integer> mActionsTriggeredPerParameter;

	/**
	 * Cache keys used when a caller passes a null or empty parameter name.
	 */
	public static final String ALL_LINKS_IN_JOB_PARAMETER_NAME = "#ALL_LINKS#";
	public static final String ALL_SHARING_REFS_IN_JOB_PARAMETER_NAME = "#ALL_SHARING_REFS#";
	public static final String ALL_ACTIONS_PARAMETER_NAME = "#ALL_ACTIONS#";

	public HostedRecipientsSourceJobBasedRecipientInfo(long pSubcriberSeqNo, HostedRecipientConditionSourceJobInfo pSourceJobInfo, long[] pURLsInJob, long[] pSharingMediaRefsInJob) {
		mSubscriberSeqNo = pSubcriberSeqNo;
		mSourceJobInfo = pSourceJobInfo;
		mURLsInSourceJob = pURLsInJob;
		mSharingMediaRefsInSourceJob = pSharingMediaRefsInJob;
		mURLsClickedPerParameter = new Hashtable<String, Integer>();
		mSharingMediaURLsClickedPerParameter = new Hashtable<String, Integer>();
		mActionsTriggeredPerParameter = new Hashtable<String, Integer>();
	}

	public boolean isRecipientOfSourceJob() throws InternalServerException {
		if (mRecipientOfSourceJob == null) {
			int contentVariantRef = mSourceJobInfo.getContentVariantRef();
			String query =  "select 1 from " + JobDeliveryStatsTable.name() 
					  + " where " + JobDeliveryStatsTable.Col.JOB_ID + " = ? and " + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO + " = ?"
					  + (contentVariantRef > -1 ? " and " + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + " = ?" : "");
			try (
				Connection con = LUIMain.getMainDBConnection();
				PreparedStatement stmt = con.prepareStatement(query);
			) {
				stmt.setString(1, mSourceJobInfo.getmSourceJobID());
				stmt.setLong(2, mSubscriberSeqNo);
				if (contentVariantRef > -1) {
					stmt.setInt(3, contentVariantRef);
				}
				// The answer is true if at least one row exists; the row's content is never read.
				mRecipientOfSourceJob = stmt.executeQuery().next();
			} catch(SQLException e) {
				// The cached value stays null on failure, so the next call runs the query again.
				throw new InternalServerException(e);
			}
		}
		return mRecipientOfSourceJob;
	}

	public boolean isOpenUpGeneratedForRecipient() throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		if (mOpenUpGenerated == null) {
			readTrackingEvents();
		}
		return mOpenUpGenerated;
	}

	/**
	 * Example: with refs {5, 7} and recorded clicks {5, 9}, one ref matches, so the count is 1 and
	 * the result is true.
	 */
	public boolean isAnyClickGeneratedForRecipient(long[] pURLRefs, String pURLParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		if (pURLParameterName == null || pURLParameterName.isEmpty()) {
			pURLParameterName = ALL_LINKS_IN_JOB_PARAMETER_NAME;
		}
		//if no URLRefs specified, we will use all URLRefs generated in source job during source job condition period
		int clicksCount = getClickedURLsCount(pURLRefs == null || pURLRefs.length <= 0 ? mURLsInSourceJob : pURLRefs, pURLParameterName);
		return clicksCount > 0 ? true : false;
	}

	public boolean isAnySharingClickGeneratedForRecipient(long[] pURLRefs, String pURLParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		if (pURLParameterName == null || pURLParameterName.isEmpty()) {
			pURLParameterName = ALL_SHARING_REFS_IN_JOB_PARAMETER_NAME;
		}
		//if no URLRefs specified, we will use all Sharing Media URLRefs generated in source job during source job condition period
		int clicksCount = getClickedSharingURLsCount(pURLRefs == null || pURLRefs.length <= 0 ? mSharingMediaRefsInSourceJob : pURLRefs, pURLParameterName);
		return clicksCount > 0 ? true : false;
	}

	public boolean isAllClicksGeneratedForRecipient(long[] pClickedRefURLRefs, String pURLParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		if (pURLParameterName == null || pURLParameterName.isEmpty()) {
			pURLParameterName = ALL_LINKS_IN_JOB_PARAMETER_NAME;
		}
		//if no URLRefs specified, we will use all URLRefs generated in source job during source job condition period
		long[] urlRefs = pClickedRefURLRefs == null ? mURLsInSourceJob : pClickedRefURLRefs;
		// Example: refs {5, 7} against clicks {5, 9} give a count of 1 against a length of 2, so
		// the result is false.
		return getClickedURLsCount(urlRefs, pURLParameterName) == urlRefs.length;
	}

	/**
	 * The same as isAllClicksGeneratedForRecipient, for the sharing media refs.
	 */
	public boolean isAllSharingClicksGeneratedForRecipient(long[] pURLRefs, String pURLParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		if (pURLParameterName == null || pURLParameterName.isEmpty()) {
			pURLParameterName = ALL_SHARING_REFS_IN_JOB_PARAMETER_NAME;
		}
		//if no URLRefs specified, we will use all Sharing Media URLRefs generated in source job during source job condition period
		long[] urlRefs = pURLRefs == null ? mSharingMediaRefsInSourceJob : pURLRefs;
		return getClickedSharingURLsCount(urlRefs, pURLParameterName) == urlRefs.length;
	}

	public boolean isAnyActionGeneratedForRecipient(long[] pActionRefs, String pActionParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		if (pActionParameterName == null || pActionParameterName.isEmpty()) {
			pActionParameterName = ALL_ACTIONS_PARAMETER_NAME;
		}
		//if no ActionRefs specified, we will use all actions for recipient during the source job condition period
		return getTriggeredActionsCount(pActionRefs, pActionParameterName) > 0;
	}

	public boolean isAllActionsGeneratedForRecipient(long[] pActionRefs, String pActionParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		// These assertions are checked only when the JVM runs with assertions enabled.
		assert pActionRefs != null;
		assert pActionParameterName != null;
		assert !pActionParameterName.isEmpty();

		int actionsCount = getTriggeredActionsCount(pActionRefs, pActionParameterName);
		return actionsCount == pActionRefs.length;
	}

	private int getClickedURLsCount(long[] pURLRefs, String pURLParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		Integer count = mURLsClickedPerParameter.get(pURLParameterName);
		if (count == null) {
			// Each getter tests only its own set, but readTrackingEvents fills all of them, so
			// whichever getter runs first loads everything.
			if (mClicksGenerated == null) {
				readTrackingEvents();
			}
			int clicked = 0;
			for (long urlRef : pURLRefs) {
				// The sets hold url_ref values read with getInt, so each long ref is cast to int
				// before the lookup.
				if (mClicksGenerated.contains((int)urlRef)) {
					clicked++;
				}
			}
			count = clicked;
			mURLsClickedPerParameter.put(pURLParameterName, count);
		}
		return count;
	}

	private int getClickedSharingURLsCount(long[] pURLRefs, String pURLParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		Integer count = mSharingMediaURLsClickedPerParameter.get(pURLParameterName);
		if (count == null) {
			if (mSharingMediaURLClicksGenerated == null) {
				readTrackingEvents();
			}
			int clicked = 0;
			for (long urlRef : pURLRefs) {
				if (mSharingMediaURLClicksGenerated.contains((int)urlRef)) {
					clicked++;
				}
			}
			count = clicked;
			mSharingMediaURLsClickedPerParameter.put(pURLParameterName, count);
		}
		return count;
	}

	private int getTriggeredActionsCount(long[] pActionRefs, String pActionParameterName) throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		Integer count = mActionsTriggeredPerParameter.get(pActionParameterName);
		if (count == null) {
			if (mActionsTriggered == null) {
				readTrackingEvents();
			}
			// A null ref list counts every distinct action ref that was read.
			if (pActionRefs == null) {
				count = mActionsTriggered.size();
			} else {
				int triggered = 0;
				for (long actionRef : pActionRefs) {
					if (mActionsTriggered.contains((int)actionRef)) {
						triggered++;
					}
				}
				count = triggered;
			}
			mActionsTriggeredPerParameter.put(pActionParameterName, count);
		}
		return count;
	}

	private void readTrackingEvents() throws InternalServerException, SourceOfFollowUpJobWasDeletedException {
		// The tracker ref and the content variant ref are concatenated into the SQL as numbers;
		// only the job ID, the subscriber and the optional times are bound.
		int jobTrackerRef = mSourceJobInfo.getSourceJobTrackerRef();
		try (
				Connection con = LUIMain.getMainDBConnection();
				PreparedStatement stmt = con.prepareStatement("select events.event_type, events.url_ref from " + EventsTable.name() + " events, " + JobDeliveryStatsTable.name() + " statsTab"
								  + " where statsTab." + JobDeliveryStatsTable.Col.JOB_ID + " = ? and statsTab." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO + " = ?"
								  + " and statsTab.LUI_PR_ID = events." + EventsTable.Col.RECIPIENT_ID 
								  + " and events.job_ref = " + jobTrackerRef
								  + (mSourceJobInfo.getContentVariantRef() == -1 ? "" : " and events." + EventsTable.Col.CONTENT_VARIANT_REF + " = " + mSourceJobInfo.getContentVariantRef())
								  + (mSourceJobInfo.getContentVariantRef() == -1 ? "" : " and statsTab." + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + " = " + mSourceJobInfo.getContentVariantRef())
								  + " and events.forward_level is null"
								  + (mSourceJobInfo.ismEventPeriodFromEarliestEvent() ? "" : " and events.event_time >= ?")
								  + (mSourceJobInfo.ismEventPeriodToLatestEvent() ? "" : " and events.event_time < ?")
				);
		) {
			// Bindings must follow the order of the placeholders: job ID, subscriber, then the
			// start time if present, then the end time if present.
			int colIndex = 1;
			stmt.setString(colIndex++, mSourceJobInfo.getmSourceJobID());
			stmt.setLong(colIndex++, mSubscriberSeqNo);
			if (!mSourceJobInfo.ismEventPeriodFromEarliestEvent()) {
				stmt.setLong(colIndex++, mSourceJobInfo.getmEventPeriodFromTime().getTimeInMillis());
			}
			// colIndex is not incremented here because the end time is always the last
			// placeholder; event_time is compared as epoch milliseconds with an exclusive upper
			// bound.
			if (!mSourceJobInfo.ismEventPeriodToLatestEvent()) {
				//period end is extended by one minute
				stmt.setLong(colIndex, mSourceJobInfo.getmEventPeriodToTime().getTimeInMillis() + 60000L);
			}
			boolean recipientOpenedUpSourceJob = false;
			// The sets are recreated before reading, so a rerun replaces earlier results instead
			// of adding to them.
			mClicksGenerated = new TreeSet<Integer>();
			mSharingMediaURLClicksGenerated = new TreeSet<Integer>();
			mActionsTriggered = new TreeSet<Integer>();
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				// Event types other than the four below are ignored, and because the sets drop
				// duplicates, repeated clicks on one ref count once.
				EventType event = EventType.fromCode(rset.getByte(1));
				if (event == EventType.OPEN_UP) {
					recipientOpenedUpSourceJob = true;
				} else if (event == EventType.CLICK) {
					mClicksGenerated.add(rset.getInt(2));
				} else if (event == EventType.SOCIAL_SHARE){
					mSharingMediaURLClicksGenerated.add(rset.getInt(2));
				} else if (event == EventType.ACTION) {
					mActionsTriggered.add(rset.getInt(2));
				}
			}
			// Assigned only after every row has been read, so if the query fails this stays null
			// and the next open check runs the query again.
			mOpenUpGenerated = recipientOpenedUpSourceJob;
		} catch(SQLException e) {
			throw new InternalServerException(e);
		}
	}
}
