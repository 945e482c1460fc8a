/*
 * Selects subscribers by their tracked activity on mailings (clicks, ignores, opens, shares,
 * forwards or triggered actions), either for one source job or for every job sent to a list
 * container. Before delivery, verifyAndPrepareForDelivery checks that the source job still exists,
 * was sent to the same list container and is personally tracked where required. For link
 * activities it also turns the chosen tracked links into URL refs kept in mUrlRefs.
 * addConditionNodesToTree then turns the activity, event constraint, refs and recent-days window
 * into an SQL query and hangs a tree node on its open result set; a cleanup callback closes it
 * afterwards. getDescription renders a localized text of the condition from resource bundle keys.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.model.HostedRecipientConditionScanSeqNosInResultSetOperand;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.recipients.model.HostedObjectSubscribersFilter;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.trk.store.EventDeviceType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class SubscribersFilterConditionEventsActivity extends SubscribersFilterConditionJobDeliveryRelated {
	/**
	 * Says how the selected refs limit matching events. Each constant carries four UI resource
	 * keys, one for each kind of event: link clicked, link ignored, sharing and action. When the
	 * SQL is built, only ANY_OF_SELECTED_URL_REFS and ALL_SELECTED_URL_REFS change its shape; the
	 * other two constants go through the simple single-ref condition.
	 */
	public static enum EventConstraint {
		IGNORE_URL_REFS("hosted/subscribersList.option.clickedAnyLink",
				"hosted/subscribersList.option.ignoredAllLinks",
				"hosted/subscribersList.option.anyApplication",
				"hosted/subscribersList.option.anyAction"),
		SELECTED_URL_REF_ONLY("hosted/subscribersList.option.clickedThisLink",
				"hosted/subscribersList.option.ignoredThisLink",
				"hosted/subscribersList.option.thisApplication",
				"hosted/subscribersList.option.thisAction"),
		ANY_OF_SELECTED_URL_REFS("hosted/subscribersList.option.clickedAnySelectedLink",
				"hosted/subscribersList.option.ignoredAnyOfSelectedLinks",
				"hosted/subscribersList.option.anySelectedApplication",
				"hosted/subscribersList.option.anySelectedAction"),
		ALL_SELECTED_URL_REFS("hosted/subscribersList.option.clickedAllSelectedLinks",
				"hosted/subscribersList.option.ignoredAllSelectedLinks",
				"hosted/subscribersList.option.allSelectedApplications",
				"hosted/subscribersList.option.allSelectedActions");

		/**
		 * Set once by the constructor and read by callers outside this class to label the options;
		 * this class never reads them itself.
		 */
		public final String mLinkClickedEventInfoResourceKey;
		public final String mLinkIgnoredEventInfoResourceKey;
		public final String mSharingEventInfoResourceKey;
		public final String mActionEventInfoResourceKey;

		private EventConstraint(String clickedResourceKey, String ignoredResourceKey, String sharedResourceKey, String actionResourceKey) {
			this.mLinkClickedEventInfoResourceKey = clickedResourceKey;
			this.mLinkIgnoredEventInfoResourceKey = ignoredResourceKey;
			this.mSharingEventInfoResourceKey = sharedResourceKey;
			this.mActionEventInfoResourceKey = actionResourceKey;
		}
	}

	private static final long serialVersionUID = 783954267515336858L;
	public final EventConstraint mEventConstraint;
	/**
	 * Ids of the selected items. These are URL refs for link activities, action ids for triggered
	 * actions and sharing application refs for shared mail, as getTrackedLinkInfoListForDisplay
	 * reads them. For link activities, verifyAndPrepareForDelivery overwrites the field with refs
	 * derived from mTrackedLinks.
	 */
	private int[] mUrlRefs;
	/**
	 * Links chosen for link activities, kept so they can be resolved again at each verification.
	 * Null when no link was chosen.
	 */
	private ZAvailableTrackedLink[] mTrackedLinks;

	/**
	 * A filter with no selection. It uses IGNORE_URL_REFS and no links, so any event of the
	 * activity on the job matches.
	 */
	public SubscribersFilterConditionEventsActivity(int listContainerSeqNo, int trackingRef, String jobID, Integer contentVariantRef, String jobTitle, Activity activity, long conditionSeqNo, int recentPastDaysToConsider) {
		this(listContainerSeqNo, trackingRef, jobID, contentVariantRef, jobTitle, activity, EventConstraint.IGNORE_URL_REFS, (ZAvailableTrackedLink[])null, conditionSeqNo, recentPastDaysToConsider);
	}

	/**
	 * Used for link activities before refs are known. mUrlRefs stays null until
	 * verifyAndPrepareForDelivery fills it.
	 */
	public SubscribersFilterConditionEventsActivity(int listContainerSeqNo, int trackingRef, String jobID, Integer contentVariantRef, String jobTitle, Activity activity,EventConstraint eventConstraint, ZAvailableTrackedLink[] trackedLinks, long conditionSeqNo, int recentPastDaysToConsider) {
		super(listContainerSeqNo, trackingRef, jobID,contentVariantRef,conditionSeqNo, recentPastDaysToConsider,jobTitle,activity);
		this.mEventConstraint = eventConstraint;
		this.mTrackedLinks = trackedLinks;
	}

	/**
	 * Keeps both the links and already resolved refs; clone uses it for every activity except
	 * SHARED_MAIL.
	 */
	public SubscribersFilterConditionEventsActivity(int listContainerSeqNo, int trackingRef, String jobID, Integer contentVariantRef, String jobTitle, Activity activity,EventConstraint eventConstraint, ZAvailableTrackedLink[] trackedLinks, int[] urlRefs, long conditionSeqNo, int recentPastDaysToConsider) {
		super(listContainerSeqNo, trackingRef, jobID,contentVariantRef,conditionSeqNo, recentPastDaysToConsider,jobTitle,activity);
		this.mEventConstraint = eventConstraint;
		this.mTrackedLinks = trackedLinks;
		this.mUrlRefs = urlRefs;
	}

	/**
	 * Takes ids directly with no links, as sharing and action selections need.
	 */
	public SubscribersFilterConditionEventsActivity(int listContainerSeqNo, int trackingRef, String jobID, Integer contentVariantRef, String jobTitle, Activity activity,EventConstraint eventConstraint, int[] urlRefs, long conditionSeqNo, int recentPastDaysToConsider) {
		super(listContainerSeqNo, trackingRef, jobID,contentVariantRef,conditionSeqNo, recentPastDaysToConsider,jobTitle,activity);
		this.mEventConstraint = eventConstraint;
		this.mUrlRefs = urlRefs;
	}

	@Override
	public SubscribersFilterConditionEventsActivity clone() {
		// The copy always gets trackingRef -1. A SHARED_MAIL copy drops the tracked links, while
		// other activities get a copied links array. mUrlRefs is passed as is, so the copy and the
		// original share the same int array.
		if(mActivity == Activity.SHARED_MAIL) {
			return new SubscribersFilterConditionEventsActivity(mListContainerSeqNo, -1, mJobID, mContentVariantRef, this.getJobTitle(), mActivity, this.mEventConstraint, this.mUrlRefs, mConditionSeqNo, mRecentPastDaysToConsider);
		} else {
			return new SubscribersFilterConditionEventsActivity(mListContainerSeqNo, -1, mJobID, mContentVariantRef, this.getJobTitle(), mActivity, this.mEventConstraint, this.getTrackedLinks(), this.mUrlRefs, mConditionSeqNo, mRecentPastDaysToConsider);
		}
	}

	@Override
	public LeafThroughListSystemColumn getLeafThroughListSystemColumn() {
		// The result set built in addConditionNodesToTree returns subscriber sequence numbers, so
		// rows are matched on that column.
		return LeafThroughListSystemColumn.SEQ_NO;
	}

	@Override
	public String getConditionIntro(ZUserColumnsInfo userColumnsInfo, ResourceBundle bundle, HostedObjectBase hostedObject) {
		// Any hosted object that is not a HostedListBase counts as a dataset. The key is the
		// common prefix, then "dataset." or "hostedList.", then the string form of the SEQ_NO
		// constant.
		boolean isDataset = !(hostedObject instanceof HostedListBase);
		LeafThroughListSystemColumn field = this.getLeafThroughListSystemColumn();
		String fieldLabelKey = "hosted/subscribersList.label.filterOnColumn." + (isDataset ? "dataset." : "hostedList.") + field;
		return bundle.getString(fieldLabelKey);
	}

	@Override
	public boolean isParameterSupported() {
		return true;
	}

	public int[] getUrlRefs() {
		// Returns a copy only while the activity allows event selection; otherwise null,
		// even when refs are stored.
		return this.mUrlRefs != null && this.mActivity.isEventSelectionAllowed() ? this.mUrlRefs.clone() : null;
	}

	public ZAvailableTrackedLink[] getTrackedLinks() {
		// Returns a copy so callers cannot change the stored array; null passes through as null.
		return this.mTrackedLinks == null ? null : this.mTrackedLinks.clone();
	}

	/**
	 * Runs the delivery checks on its own main DB connection with deliveryMandatory false, so an
	 * undelivered source job is not rejected. The connection is closed in the finally block even
	 * when a check throws.
	 */
	public void verifyCompatibilityWithSourceJobTrackingSettings() throws InternalServerException, SourceOfFollowUpJobWasDeletedException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException {
		try {
			Connection conn = LUIMain.getMainDBConnection();

			try {
				this.verifyAndPrepareForDelivery(conn, false);
			} finally {
				conn.close();
			}
		} catch (UrlRefNotFoundInSourceOfFollowUpJobException | SourceOfFollowUpJobYetUndeliveredException e) {
			// These two checks are not declared by this method, so they are wrapped in an Error
			// instead of being passed to the caller.
			throw new Error("Not supposed to happen", e);
		} catch (SQLException e) {
			// SQL failures while opening the connection, checking or closing are reported as
			// InternalServerException.
			throw new InternalServerException("Unable to verify compatibility with source job tracking settings", e);
		}
	}

	private void verifyJob(String jobID, String jobTitle, boolean requirePersonalTracking, Connection conn, boolean deliveryMandatory) throws InternalServerException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotPersonallyTrackedException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotSentToSameDatasetException {
		// Passes null links, so only the job checks run and getTranslatedURLRefs returns null at
		// once; the result is discarded.
		verifyJobAndTranslateTrackedLinksToURLRefs(null, jobID, jobTitle, this.mContentVariantRef, requirePersonalTracking, conn, deliveryMandatory, this.mListContainerSeqNo);
	}

	/**
	 * Each tracked link becomes a ZLinkInfo built from its original URL if set, else its URL, plus
	 * its alias and its index. In the delivered-job branch the returned refs line up with the
	 * input: ref i belongs to trackingLinks[i]. A null links array yields null refs after the job
	 * checks.
	 */
	public static int[] getVerifiedURLRefsForTrackingLinks(ZAvailableTrackedLink[] trackingLinks, String jobID, String jobTitle, int contentVariantRef, boolean requirePersonalTracking, Connection conn, boolean deliveryMandatory, int listContainerSeqNo) throws InternalServerException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotPersonallyTrackedException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotSentToSameDatasetException {
		ZLinkInfo[] linksToTrack = null;
		if(trackingLinks != null) {
			linksToTrack = new ZLinkInfo[trackingLinks.length];

			for(int i = 0; i < trackingLinks.length; ++i) {
				ZAvailableTrackedLink trackingLink = trackingLinks[i];
				linksToTrack[i] = new ZLinkInfo(trackingLink.mOriginalURL != null?trackingLink.mOriginalURL:trackingLink.mURL, trackingLink.mAlias, null, null, i);
			}
		}

		return verifyJobAndTranslateTrackedLinksToURLRefs(linksToTrack, jobID, jobTitle, contentVariantRef, requirePersonalTracking, conn, deliveryMandatory, listContainerSeqNo);
	}

	/**
	 * The checks run in a fixed order: the job must exist, must be delivered if that is required,
	 * must go to the same list container when listContainerSeqNo > -1, and must be personally
	 * tracked if required; the links are checked last. A null jobID skips every check and returns
	 * null.
	 */
	private static int[] verifyJobAndTranslateTrackedLinksToURLRefs(ZLinkInfo[] linksToTrack, String jobID, String jobTitle, int contentVariantRef, boolean requirePersonalTracking, Connection conn, boolean deliveryMandatory, int listContainerSeqNo) throws InternalServerException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotPersonallyTrackedException, UrlRefNotFoundInSourceOfFollowUpJobException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotSentToSameDatasetException {
		if(jobID != null) {
			MailJob sourceJob = LUIMain.getJobCache().getJob(jobID);
			if(sourceJob == null) {
				throw new SourceOfFollowUpJobWasDeletedException(jobTitle, jobID);
			} else if(deliveryMandatory && sourceJob.getmState() != StateType.HANDLED_OK) {
				throw new SourceOfFollowUpJobYetUndeliveredException(jobTitle, jobID);
			} else {
				// A value of -1 or less turns off the container check.
				if(listContainerSeqNo > -1) {
					ListContainer datasetOrHostedListSource = null;

					try {
						HostedListBase recipientsHostedList = sourceJob.getRecipientsHostedList();
						// A hosted list's container takes precedence over the job's dataset. A
						// lookup failure leaves the source null, which fails the comparison below.
						datasetOrHostedListSource = recipientsHostedList != null?recipientsHostedList.getListContainer():sourceJob.getRecipientsDataset();
					} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
						// a missing list or dataset is reported below as not sent to the same dataset
					}

					assert datasetOrHostedListSource == null || datasetOrHostedListSource.getSeqNo() != null;

					// The container's seq no is kept as a string and parsed. For example, a seq no
					// of "42" matches a listContainerSeqNo of 42; a null source, or any other
					// number, throws NotSentToSameDataset.
					if(datasetOrHostedListSource != null && listContainerSeqNo == Integer.parseInt(datasetOrHostedListSource.getSeqNo())) {
						TrackingInfo trackingInfo = sourceJob.getmTrackingInfo();
						// Personal tracking means tracking is on and its type is PERSONAL; either
						// failing raises the exception.
						if(requirePersonalTracking && (!trackingInfo.isTrackingOn() || trackingInfo.getmType() != TrackingType.PERSONAL)) {
							throw new SourceOfFollowUpJobNotPersonallyTrackedException(jobTitle, jobID);
						} else {
							// The flag passed on is true when delivery is mandatory or the job's
							// state belongs to the HANDLED job list. It decides whether links are
							// resolved in the database or only checked against the job content.
							return getTranslatedURLRefs(linksToTrack, jobID, jobTitle, conn, deliveryMandatory || sourceJob.getmState().mMatchingJobList == JobListType.HANDLED, sourceJob, contentVariantRef);
						}
					} else {
						throw new SourceOfFollowUpJobNotSentToSameDatasetException(jobTitle, jobID);
					}
				} else {
					// Same tracking check and translation as above, used when no container
					// comparison is wanted.
					TrackingInfo trackingInfo = sourceJob.getmTrackingInfo();
					if(requirePersonalTracking && (!trackingInfo.isTrackingOn() || trackingInfo.getmType() != TrackingType.PERSONAL)) {
						throw new SourceOfFollowUpJobNotPersonallyTrackedException(jobTitle, jobID);
					} else {
						return getTranslatedURLRefs(linksToTrack, jobID, jobTitle, conn, deliveryMandatory || sourceJob.getmState().mMatchingJobList == JobListType.HANDLED, sourceJob, contentVariantRef);
					}
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Works in two modes. For a handled job, each link is looked up in the URL table and must also
	 * be mapped to this job; the refs come back in link order. Otherwise each link only has to
	 * appear among the content variant's tracked links, and null is returned so refs are resolved
	 * at a later check.
	 */
	private static int[] getTranslatedURLRefs(ZLinkInfo[] linksToTrack, String jobID, String jobTitle, Connection conn, boolean deliveryMandatory, MailJob sourceJob, int contentVariantRef) throws UrlRefNotFoundInSourceOfFollowUpJobException, InternalServerException, TrackedLinkNotFoundInSourceOfFollowUpJobException {
		if(linksToTrack == null) {
			return null;
		} else if(deliveryMandatory) {
			int[] urlRefs = new int[linksToTrack.length];

			for(int i = 0; i < linksToTrack.length; ++i) {
				ZLinkInfo link = linksToTrack[i];

				try {
					int urlRef = URLTable.get().getURLRef(link, conn);
					// A negative ref means the URL is not in the URL table at all.
					if(urlRef <= -1) {
						throw new UrlRefNotFoundInSourceOfFollowUpJobException(jobTitle, jobID);
					}

					// the URL must also be mapped to the source job
					PreparedStatement pstmt = conn.prepareStatement("select \'x\' from " + JobURLMapTable.name() + " jobmap, " + JobsTable.name() + " jobs" + " where jobmap." + JobURLMapTable.Col.JOB_REF + " = jobs." + JobsTable.Col.REF + " and jobs." + JobsTable.Col.JOB_ID + " = ? and jobmap." + JobURLMapTable.Col.URL_REF + " = ?");

					try {
						pstmt.setString(1, jobID);
						pstmt.setInt(2, urlRef);
						ResultSet rset = pstmt.executeQuery();
						// No row means the URL exists but was not part of this job.
						if(!rset.next()) {
							throw new UrlRefNotFoundInSourceOfFollowUpJobException(jobTitle, jobID);
						}

						urlRefs[i] = urlRef;
					} finally {
						// Closing the statement also closes its result set under JDBC rules.
						pstmt.close();
					}
				} catch (SQLException e) {
					// One failing lookup aborts the whole translation; no partial array is
					// returned.
					throw new InternalServerException("Unable to determine URL refs for tracked links", e);
				}
			}

			return urlRefs;
		} else {
			// A raw Vector of ZLinkInfo from the chosen content variant; its elements are cast
			// below.
			Vector linksToTrackInContent = sourceJob.getContentVariants().getTrackedLinks(contentVariantRef);
			ZLinkInfo[] links = linksToTrack;
			int linkCount = linksToTrack.length;

			for(int linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
				ZLinkInfo linkInfo = links[linkIndex];
				boolean matchFound = false;
				Iterator contentLinkIterator = linksToTrackInContent.iterator();

				while(contentLinkIterator.hasNext()) {
					ZLinkInfo linkInContent = (ZLinkInfo)contentLinkIterator.next();
					// A link matches when both its URL and its alias agree with a content link.
					if(linkInContent.isSameUrlAndAlias(linkInfo)) {
						matchFound = true;
						break;
					}
				}

				// The first link with no match throws. An empty links array passes and yields
				// null.
				if(!matchFound) {
					throw new TrackedLinkNotFoundInSourceOfFollowUpJobException(jobTitle, jobID);
				}
			}

			// Null even when all links match, since no refs can be resolved before delivery.
			return null;
		}
	}

	@Override
	public boolean isTimeZoneRelevant() {
		return false;
	}

	@Override
	public long getConditionSeqNo() {
		return this.mConditionSeqNo;
	}

	@Override
	public void verifyAndPrepareForDelivery(Connection conn, boolean deliveryMandatory) throws InternalServerException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotPersonallyTrackedException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotSentToSameDatasetException {
		// For the three link activities, the refs are resolved again and stored. If the job is not
		// yet handled this stores null, because getTranslatedURLRefs then returns null. Other
		// activities only get the job checks, and their given ids stay untouched.
		if(this.mActivity != Activity.CLICKED_LINKS && this.mActivity != Activity.CLICKED_LINKS_ON_MOBILE && this.mActivity != Activity.IGNORED_LINKS) {
			this.verifyJob(this.mJobID, this.getJobTitle(), this.mActivity.mRequirePersonalTracking, conn, deliveryMandatory);
		} else {
			this.mUrlRefs = getVerifiedURLRefsForTrackingLinks(this.mTrackedLinks, this.mJobID, this.getJobTitle(), this.mContentVariantRef, this.mActivity.mRequirePersonalTracking, conn, deliveryMandatory, this.mListContainerSeqNo);
		}

	}

	/**
	 * Adds filters on events alias e to sb. It keeps only rows with a null forward level, and
	 * events after cutOffTime when a cutoff is set. Event type and ref filters are added only when
	 * the activity has an event type.
	 */
	private void appendConditionsForSimpleUrlRef(StringBuilder sb, long cutOffTime) {
		sb.append("e.").append(EventsTable.Col.FORWARD_LEVEL).append(" is null");
		if(cutOffTime > -1L) {
			sb.append(" and e.").append(EventsTable.Col.EVENT_TIME).append('>').append(cutOffTime);
		}

		if(this.mActivity.mEventType != null) {
			sb.append(" and e.").append(EventsTable.Col.EVENT_TYPE).append('=').append(this.mActivity.mEventType.mCode);
			// ANY_OF_SELECTED_URL_REFS becomes an IN list; refs {3,7} give "in (3,7)". Other
			// constraints filter on a ref only when exactly one is selected. With several refs and
			// another constraint, no ref filter is added here, so ALL_SELECTED_URL_REFS must use
			// the per-ref subqueries instead.
			if(this.mUrlRefs != null) {
				if(this.mEventConstraint == EventConstraint.ANY_OF_SELECTED_URL_REFS) {
					sb.append(" and e.").append(EventsTable.Col.URL_REF).append(" in (").append(Util.arrayToSeparatedList(this.mUrlRefs, ',')).append(')');
				} else if(this.mUrlRefs.length == 1) {
					sb.append(" and e.").append(EventsTable.Col.URL_REF).append('=').append(this.mUrlRefs[0]);
				}
			}
		}

		// A device filter is added unless the activity ignores the device type.
		if(this.mActivity.mEventDeviceType != EventDeviceType.IGNORE) {
			sb.append(" and e.").append(EventsTable.Col.DEVICE_TYPE).append('=').append(this.mActivity.mEventDeviceType.mByteCode);
		}

	}

	// one (not) exists subquery per selected URL ref, joined with "or" when any, otherwise with "and"
	private void appendConditionsForSelectedUrlRefs(StringBuilder sb, int trackerJobRef, long cutOffTime, boolean negate, boolean any) {
		// Needs a non-null mUrlRefs and an activity with an event type. With any set, the output
		// starts with " and ("; otherwise it starts with " exists" or " not  exists". For example,
		// refs {3,7} with negate and any give " and ( not  exists(...) or not  exists(...))". Each
		// subquery refers to d.LUI_PR_ID, so the outer query must alias delivery stats as d.
		boolean isFirstCheck = true;
		if(any) {
			sb.append(" and (");
		}

		int[] urlRefs = this.mUrlRefs;
		int urlRefCount = urlRefs.length;

		for(int urlRefIndex = 0; urlRefIndex < urlRefCount; ++urlRefIndex) {
			int urlRef = urlRefs[urlRefIndex];
			if(!isFirstCheck) {
				sb.append(any?" or":" and");
			}

			if(negate) {
				sb.append(" not ");
			}

			sb.append(" exists (select \'x\' from ").append(EventsTable.name()).append(" e where");
			sb.append(" e.").append(EventsTable.Col.FORWARD_LEVEL).append(" is null");
			if(cutOffTime > -1L) {
				sb.append(" and e.").append(EventsTable.Col.EVENT_TIME).append('>').append(cutOffTime);
			}

			sb.append(" and e.").append(EventsTable.Col.EVENT_TYPE).append('=').append(this.mActivity.mEventType.mCode);
			if(this.mActivity.mEventDeviceType != EventDeviceType.IGNORE) {
				sb.append(" and e.").append(EventsTable.Col.DEVICE_TYPE).append('=').append(this.mActivity.mEventDeviceType.mByteCode);
			}

			sb.append(" and e.").append(EventsTable.Col.JOB_REF).append('=').append(trackerJobRef);
			sb.append(" and e.").append(EventsTable.Col.URL_REF).append('=').append(urlRef);
			sb.append(" and e.").append(EventsTable.Col.PROFILE_ID).append("=d.").append(JobDeliveryStatsTable.Col.LUI_PR_ID);
			sb.append(')');
			isFirstCheck = false;
		}

		if(any) {
			sb.append(')');
		}

	}

	/**
	 * Does nothing unless both a connection and a cleanup collection are given. It builds the
	 * delivery where clause and the event condition, picks one of three query shapes, runs the
	 * query with the job ID or container seq no bound, and adds a node whose right operand scans
	 * the open result set.
	 */
	@Override
	public void addConditionNodesToTree(HostedRecipientConditionTree tree, String parentNodeKey, ZUserColumnsInfo userColumnsInfo, String userColumnsQualifier, boolean tableJoinAvailable, Connection conn, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks, long jobSendTime) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException, InternalServerException {
		if(conn != null && cleanupCallbacks != null) {
			long currentTime = System.currentTimeMillis();
			int trackerJobRef = -1;
			long timeFromStartSendToStartExpire = -1L;
			// The tracker job ref links events to the job; it stays -1 if the job is not in the
			// cache.
			if(this.mJobID != null) {
				MailJob sourceJob = LUIMain.getJobCache().getJob(this.mJobID);
				if(sourceJob != null) {
					trackerJobRef = sourceJob.getmTrackerJobRef();
					ScheduleInfo scheduleInfo = sourceJob.getmScheduleInfo();
					// For jobs with EXTENDED repeat, this offset is how long after the source's
					// send date this send started.
					if(jobSendTime > -1L && scheduleInfo != null && scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED) {
						Date sendDate = sourceJob.getmSendDate();
						if(sendDate != null) {
							timeFromStartSendToStartExpire = jobSendTime - sendDate.getTime();
						}
					}
				}
			}

			long cutOffTime = -1L;
			if(this.mRecentPastDaysToConsider > -1) {
				// The day count is widened to long before multiplying by one day in milliseconds,
				// so large counts cannot overflow an int. For example, 7 days gives a cutoff
				// 604,800,000 ms before now.
				cutOffTime = currentTime - (long)this.mRecentPastDaysToConsider * 86400000L;
			}

			StringBuilder whereCondition = new StringBuilder();
			if(this.mJobID != null) {
				// Its '?' is the only parameter and is bound to the job ID below. With the
				// extended offset, only deliveries sent before now minus the offset plus the grace
				// period count. For example, with an offset of 3 days, deliveries newer than 3
				// days ago less the grace period are left out.
				whereCondition.append("d.").append(JobDeliveryStatsTable.Col.JOB_ID).append("=?");
				if(timeFromStartSendToStartExpire > -1L) {
					whereCondition.append(" and d.").append(JobDeliveryStatsTable.Col.SEND_TIME).append('<').append(currentTime - timeFromStartSendToStartExpire + HostedObjectSubscribersFilter.EXTENDED_FOLLOW_UP_DELAY_GRACE_PERIOD);
				}
			} else {
				// Without a job, any delivery to the container from a personally tracked job
				// counts; the '?' is bound to the container seq no.
				whereCondition.append("d.").append(JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO).append("=? and ");
				whereCondition.append("j.").append(JobsTable.Col.TRACKING_TYPE).append('=').append(TrackingType.PERSONAL.getDetailLevel());
			}

			StringBuilder eventCondition = new StringBuilder();
			if(this.mActivity.mEventType != null) {
				if(this.mJobID != null) {
					if(!this.mActivity.mIgnoreTypeActivity) {
						// A positive activity with several refs under ALL_SELECTED_URL_REFS needs
						// one exists subquery per ref, since a single event row has only one ref.
						if(this.mUrlRefs != null && this.mUrlRefs.length > 1 && this.mEventConstraint == EventConstraint.ALL_SELECTED_URL_REFS) {
							this.appendConditionsForSelectedUrlRefs(eventCondition, trackerJobRef, cutOffTime, false, false);
						} else {
							this.appendConditionsForSimpleUrlRef(eventCondition, cutOffTime);
						}
					} else if(this.mUrlRefs != null && this.mUrlRefs.length > 1 && this.mEventConstraint == EventConstraint.ALL_SELECTED_URL_REFS) {
						this.appendConditionsForSelectedUrlRefs(eventCondition, trackerJobRef, cutOffTime, true, false);
					} else if(this.mUrlRefs != null && this.mUrlRefs.length > 1 && this.mEventConstraint == EventConstraint.ANY_OF_SELECTED_URL_REFS) {
						this.appendConditionsForSelectedUrlRefs(eventCondition, trackerJobRef, cutOffTime, true, true);
					} else {
						this.appendConditionsForSimpleUrlRef(eventCondition, cutOffTime);
					}
				} else {
					// Across all jobs, only the forward level, cutoff and event type are filtered;
					// refs and device type are not applied.
					eventCondition.append("e.").append(EventsTable.Col.FORWARD_LEVEL).append(" is null");
					if(cutOffTime > -1L) {
						eventCondition.append(" and e.").append(EventsTable.Col.EVENT_TIME).append('>').append(cutOffTime);
					}

					eventCondition.append(" and e.").append(EventsTable.Col.EVENT_TYPE).append('=').append(this.mActivity.mEventType.mCode);
				}
			} else {
				// With no event type, an ignore-type activity on one job also accepts a null event
				// time, so rows without an event still pass the cutoff test.
				eventCondition.append("e.").append(EventsTable.Col.FORWARD_LEVEL).append(" is null");
				if(cutOffTime > -1L) {
					if(this.mJobID != null && this.mActivity.mIgnoreTypeActivity) {
						eventCondition.append(" and (e.").append(EventsTable.Col.EVENT_TIME).append('>').append(cutOffTime);
						eventCondition.append(" or e.").append(EventsTable.Col.EVENT_TIME).append(" is null)");
					} else {
						eventCondition.append(" and e.").append(EventsTable.Col.EVENT_TIME).append('>').append(cutOffTime);
					}
				}

				if(this.mActivity.mEventDeviceType != EventDeviceType.IGNORE) {
					eventCondition.append(" and e.").append(EventsTable.Col.DEVICE_TYPE).append('=').append(this.mActivity.mEventDeviceType.mByteCode);
				}
			}

			String query;
			if(this.mJobID != null) {
				// per-URL-ref subqueries already reference the events table, so no join is needed
				if((this.mActivity == Activity.IGNORED_LINKS || this.mEventConstraint == EventConstraint.ALL_SELECTED_URL_REFS) && this.mUrlRefs != null && this.mUrlRefs.length > 1) {
					String previousActivityCondition;
					// Output that starts with " and" is appended as is. Other non-empty output
					// needs " and " put in front of it, and an empty condition leaves only the
					// delivery clause.
					if(eventCondition.toString().startsWith(" and")) {
						previousActivityCondition = whereCondition.toString() + eventCondition;
					} else if(!eventCondition.isEmpty()) {
						previousActivityCondition = whereCondition + " and " + eventCondition;
					} else {
						previousActivityCondition = whereCondition.toString();
					}

					query = "select distinct d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO + " from " + JobDeliveryStatsTable.name() + " d " + " where " + previousActivityCondition;
				} else {
					TableJoinTree joinTree;
					// For ignore-type activities, the where clause keeps rows whose e.PROFILE_ID
					// is null, and only this join gets the true flag.
					if(this.mActivity.mIgnoreTypeActivity) {
						// Guards against writing a second " and " if the clause already ends with
						// one.
						if(!whereCondition.toString().endsWith(" and ")) {
							whereCondition.append(" and ");
						}

						whereCondition.append("e.").append(EventsTable.Col.PROFILE_ID).append(" is null");
						// The join matches the tracker job ref against e.JOB_REF and d.LUI_PR_ID
						// against e.PROFILE_ID; the event condition goes into the join rather than
						// the where clause.
						joinTree = new TableJoinTree(JobDeliveryStatsTable.name() + " d", EventsTable.name() + " e", new String[]{String.valueOf(trackerJobRef),"d." + JobDeliveryStatsTable.Col.LUI_PR_ID},new String[]{"e." + EventsTable.Col.JOB_REF,"e." + EventsTable.Col.PROFILE_ID}, eventCondition.toString(),true);
					} else {
						joinTree = new TableJoinTree(JobDeliveryStatsTable.name() + " d", EventsTable.name() + " e", new String[]{String.valueOf(trackerJobRef),"d." + JobDeliveryStatsTable.Col.LUI_PR_ID},new String[]{"e." + EventsTable.Col.JOB_REF,"e." + EventsTable.Col.PROFILE_ID}, eventCondition.toString(),false);
					}

					// The DB plugin renders the join tree as SQL. distinct keeps one row per
					// subscriber even when a subscriber has several events.
					query = LUIMain.getMainDBPlugin().getJoin("distinct d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, joinTree, whereCondition.toString());
				}
			} else {
				// Delivery stats join jobs on the job ID, then events on the job ref and profile,
				// grouped by subscriber. For ignore-type activities, only groups where
				// count(e.JOB_REF) is 0 remain, meaning no matching event in any job.
				TableJoinTree deliveryJobJoin = new TableJoinTree(JobDeliveryStatsTable.name() + " d", JobsTable.name() + " j", "d." + JobDeliveryStatsTable.Col.JOB_ID,"j." + JobsTable.Col.JOB_ID,false);
				TableJoinTree eventJoin = new TableJoinTree(deliveryJobJoin, EventsTable.name() + " e", new String[]{"j." + JobsTable.Col.REF,"d." + JobDeliveryStatsTable.Col.LUI_PR_ID},new String[]{"e." + EventsTable.Col.JOB_REF,"e." + EventsTable.Col.PROFILE_ID}, eventCondition.toString(),this.mActivity.mIgnoreTypeActivity);
				query = LUIMain.getMainDBPlugin().getJoin("d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, eventJoin, whereCondition.toString()) + " group by d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO;
				if(this.mActivity.mIgnoreTypeActivity) {
					query = query + " having count(e." + EventsTable.Col.JOB_REF + ")=0";
				}
			}

			try {
				// The rows are ordered by subscriber seq no for the operand that scans them.
				final PreparedStatement pstmt = conn.prepareStatement(query + " order by d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO);
				ResultSet rset;
				try {
					if(this.mJobID != null) {
						pstmt.setString(1, this.mJobID);
					} else {
						pstmt.setInt(1, this.mListContainerSeqNo);
					}

					rset = pstmt.executeQuery();
				} catch (SQLException e) {
					// If binding or executing fails, the statement is closed here and the error is
					// rethrown. After a successful run it stays open until the cleanup callback
					// runs.
					try {
						pstmt.close();
					} catch (SQLException ignored) {
						;
					}
					throw e;
				}
				// The node compares boolean true on the left with the result set operand on the
				// right under EQUAL.
				HostedRecipientConditionNode node = new HostedRecipientConditionNode(userColumnsInfo.mUserColumns);
				node.setmOperator(HostedRecipientConditionNode.OperatorType.EQUAL);
				HostedRecipientConditionBooleanOperand leftHandOperand = new HostedRecipientConditionBooleanOperand();
				leftHandOperand.setmBooleanValue(true);
				node.setmLeftHandOperand(leftHandOperand);
				// The operand's label is the class name plus the tree's size, e.g.
				// "SubscribersFilterConditionEventsActivity:5" when the tree holds 5 nodes.
				final HostedRecipientConditionScanSeqNosInResultSetOperand rightHandOperand = new HostedRecipientConditionScanSeqNosInResultSetOperand(rset, this.getClass().getSimpleName() + ":" + tree.getSize());
				// the result set stays open while the tree is evaluated and is released afterwards
				cleanupCallbacks.add(() -> {
					// Each step catches its own exception, so the statement is still closed when
					// the operand cleanup fails.
					try {
						rightHandOperand.cleanup();
					} catch (Exception ignored) {
						;
					}

					try {
						pstmt.close();
					} catch (Exception ignored) {
						;
					}

				});
				node.setmRightHandOperand(rightHandOperand);
				tree.createNode(parentNodeKey, node);
			} catch (SQLException e) {
				throw new InternalServerException("Unable to prepare additional query for tracking event activity filtering", e);
			}
		}
	}

	/**
	 * Picks the message key for the selection from the activity group and the constraint.
	 * IGNORED_LINKS with no selection reads as all links, and the other link activities read as no
	 * extra info. Activities outside these three groups throw an Error; getDescription calls this
	 * only when links or refs are set.
	 */
	private String getEventConstraintInfoKey() {
		String resourceKey;
		switch(this.mActivity) {
		case CLICKED_LINKS:
		case CLICKED_LINKS_ON_MOBILE:
		case IGNORED_LINKS:
			switch(this.mEventConstraint) {
			case IGNORE_URL_REFS:
				resourceKey = this.mActivity == Activity.IGNORED_LINKS?"hosted/subscribersList.msg.allLinks":"hosted/subscribersList.msg.noAdditionalInfo";
				break;
			case SELECTED_URL_REF_ONLY:
				resourceKey = "hosted/subscribersList.msg.thisLink";
				break;
			case ANY_OF_SELECTED_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.anySelectedLink";
				break;
			case ALL_SELECTED_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.allSelectedLinks";
				break;
			default:
				throw new IncompatibleClassChangeError();
			}
			break;
		case SHARED_MAIL:
		case SHARED_MAIL_ON_MOBILE:
			switch(this.mEventConstraint) {
			case IGNORE_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.sharedThisJobViaAnyApplication";
				break;
			case SELECTED_URL_REF_ONLY:
				resourceKey = "hosted/subscribersList.msg.sharedThisJobViaThisApplication";
				break;
			case ANY_OF_SELECTED_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.sharedViaAnySelectedApplication";
				break;
			case ALL_SELECTED_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.sharedViaAllSelectedApplications";
				break;
			default:
				throw new IncompatibleClassChangeError();
			}
			break;
		case TRIGGERED_ACTION:
			switch(this.mEventConstraint) {
			case IGNORE_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.triggeredAnyActionInJob";
				break;
			case SELECTED_URL_REF_ONLY:
				resourceKey = "hosted/subscribersList.msg.triggeredThisAction";
				break;
			case ANY_OF_SELECTED_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.triggeredAnySelectedAction";
				break;
			case ALL_SELECTED_URL_REFS:
				resourceKey = "hosted/subscribersList.msg.triggeredAllSelectedActions";
				break;
			default:
				throw new IncompatibleClassChangeError();
			}
			break;
		default:
			throw new Error("Should never happen");
		}

		return resourceKey;
	}

	@Override
	public String getDescription(String conditionKey, ResourceBundle bundle, CacheScope scope, SubscribersFilterCreateType createType, SubscribersFilterConditionGroup.DescriptionType descType, HostedObjectBase hostedObject, boolean countRecipients, String ruleDescription) throws InternalServerException {
		// activityDescriptionKey holds resolved bundle text, not a key. The prefix is omitted for
		// an empty condition key.
		String conditionPrefix = !conditionKey.isEmpty()?conditionKey + ": ":"";
		String activityDescriptionKey = null;
		switch(this.mActivity) {
		case CLICKED_LINKS:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.clickedLinks");
			break;
		case CLICKED_LINKS_ON_MOBILE:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.clickedLinksMobile");
			break;
		case IGNORED_LINKS:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.ignoredLinks");
			break;
		case SHARED_MAIL:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.sharedMail");
			break;
		case SHARED_MAIL_ON_MOBILE:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.sharedMailMobile");
			break;
		case TRIGGERED_ACTION:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.triggeredAction");
			break;
		case OPENED:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.opened");
			break;
		case OPENED_ON_MOBILE:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.openedOnMobile");
			break;
		case IGNORED:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.ignored");
			break;
		case FORWARDED_MAIL:
			activityDescriptionKey = bundle.getString("hosted/subscribersList.msg.forwardedMail");
			break;
		case BOUNCED:
		case UNBOUNCED:
		case RECIPIENT:
		case NOT_RECIPIENT:
		case SUBSCRIBED_TO_LIST:
		case NOT_SUBSCRIBED_TO_LIST:
			// Activities that are not event based are not described here and throw an Error.
			throw new Error();
		default:
			throw new IncompatibleClassChangeError();
		}

		if(this.mJobID == null) {
			// With no job, the wording covers jobs sent to the hosted object: "all jobs" for
			// ignore-type activities and "any job" otherwise.
			activityDescriptionKey = activityDescriptionKey + " " + Util.format(bundle.getString(this.mActivity.mIgnoreTypeActivity?"hosted/subscribersList.msg.activityFilterAllJobsToHostedObject":"hosted/subscribersList.msg.activityFilterAnyJobToHostedObject"), new Object[]{hostedObject.getmName()});
			if(this.mActivity == Activity.IGNORED_LINKS) {
				activityDescriptionKey = activityDescriptionKey + " " + bundle.getString("hosted/subscribersList.msg.allLinks");
			}

			if(this.mRecentPastDaysToConsider > -1) {
				activityDescriptionKey = activityDescriptionKey + ". " + Util.format(bundle, this.mActivity.mIgnoreTypeActivity?"hosted/subscribersList.msg.noActivityInTheLastNDays":"hosted/subscribersList.msg.eventsTriggeredInTheLastNDays", new Object[]{Integer.valueOf(this.mRecentPastDaysToConsider)});
			}

			return conditionPrefix + activityDescriptionKey;
		} else {
			MailJob sourceJob = LUIMain.getJobCache().getJob(this.mJobID);
			String jobDisplayName = null;
			// SHORT detail shows only the job ID. Otherwise it shows the title with the ID, plus a
			// deleted marker when the job is not in the cache.
			if(descType.mDetailLevel == SubscribersFilterConditionGroup.DetailLevel.SHORT) {
				jobDisplayName = this.mJobID;
			} else {
				jobDisplayName = this.getJobTitle() + " (" + this.mJobID + ")";
				if(sourceJob == null) {
					jobDisplayName = jobDisplayName + " [" + bundle.getString("hosted/subscribersList.msg.deleted") + "]";
				}
			}

			activityDescriptionKey = activityDescriptionKey + " " + Util.format(bundle, "hosted/subscribersList.msg.activityFilterThisJob", new Object[]{jobDisplayName});
			String recentPastSuffix = "";
			if(this.mRecentPastDaysToConsider > -1) {
				// Ignore-type activities use the no-activity wording here, as the jobless branch
				// does.
				recentPastSuffix = ". " + Util.format(bundle, this.mActivity.mIgnoreTypeActivity?"hosted/subscribersList.msg.noActivityInTheLastNDays":"hosted/subscribersList.msg.eventsTriggeredInTheLastNDays", new Object[]{Integer.valueOf(this.mRecentPastDaysToConsider)});
			}

			// With no links and no refs, the text ends after the job; IGNORED_LINKS adds "all
			// links".
			if(this.mTrackedLinks == null && this.mUrlRefs == null) {
				if(this.mActivity == Activity.IGNORED_LINKS) {
					activityDescriptionKey = activityDescriptionKey + " " + bundle.getString("hosted/subscribersList.msg.allLinks");
				}

				return conditionPrefix + activityDescriptionKey + recentPastSuffix;
			}

			Vector linkInfoList = this.getTrackedLinkInfoListForDisplay(bundle, scope, sourceJob);
			String eventConstraintInfoKey = this.getEventConstraintInfoKey();
			// A single item is put inline into the constraint message.
			if(linkInfoList.size() == 1) {
				return conditionPrefix + activityDescriptionKey + " " + Util.format(bundle, eventConstraintInfoKey, new Object[]{linkInfoList.firstElement()}) + recentPastSuffix;
			}

			StringBuilder listOfUrlRefInfoStrings = new StringBuilder();
			// HTML at detail levels other than SHORT becomes an unordered list, SHORT HTML becomes
			// a comma list, and plain text becomes CRLF bullet lines. For example, items "A" and
			// "B" in plain text give "\r\n* A\r\n* B\r\n".
			if(descType.mHTML) {
				if(descType.mDetailLevel != SubscribersFilterConditionGroup.DetailLevel.SHORT) {
					listOfUrlRefInfoStrings.append("<ul>");
					Iterator iterator = linkInfoList.iterator();

					while(iterator.hasNext()) {
						String elementInfo = (String)iterator.next();
						listOfUrlRefInfoStrings.append("<li>").append(elementInfo).append("</li>");
					}

					listOfUrlRefInfoStrings.append("</ul>");
				} else {
					Iterator iterator = linkInfoList.iterator();

					while(iterator.hasNext()) {
						String elementInfo = (String)iterator.next();
						if(listOfUrlRefInfoStrings.length() > 0) {
							listOfUrlRefInfoStrings.append(", ");
						}

						listOfUrlRefInfoStrings.append(elementInfo);
					}
				}
			} else {
				listOfUrlRefInfoStrings.append("\r\n");
				Iterator iterator = linkInfoList.iterator();

				while(iterator.hasNext()) {
					String elementInfo = (String)iterator.next();
					listOfUrlRefInfoStrings.append("* ").append(elementInfo).append("\r\n");
				}
			}

			// The builder is passed as the message argument, and the recent-days suffix goes after
			// it.
			return conditionPrefix + activityDescriptionKey + " " + Util.format(bundle, eventConstraintInfoKey, new Object[]{listOfUrlRefInfoStrings}) + recentPastSuffix;
		}
	}

	/**
	 * Returns one display string per selected item. Link activities use the stored links; sharing
	 * activities use the sharing application refs; other activities treat the refs as action ids.
	 * Unknown ids get a placeholder message with the id put in for {0}.
	 */
	private Vector<String> getTrackedLinkInfoListForDisplay(ResourceBundle bundle, CacheScope scope, MailJob sourceJob) throws InternalServerException {
		Vector listOfUrlRefInfoStrings = new Vector();
		if(this.mActivity == Activity.CLICKED_LINKS || this.mActivity == Activity.CLICKED_LINKS_ON_MOBILE || this.mActivity == Activity.IGNORED_LINKS) {
			if(this.mTrackedLinks != null && this.mTrackedLinks.length != 0) {
				ZAvailableTrackedLink[] trackedLinks = this.mTrackedLinks;
				int linkCount = trackedLinks.length;

				for(int linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
					ZAvailableTrackedLink trackedLink = trackedLinks[linkIndex];
					// Shows the link's URL, not its original URL, unless it is a special URL with
					// its own display text.
					String linkText = trackedLink.mURL;
					SpecialUrlDetails specialUrlDetails = SpecialUrlDetails.fromURL(linkText, HostedUtil.getSubscriberPagesServerContext(scope));
					if(specialUrlDetails != null) {
						linkText = specialUrlDetails.getLinkDisplayText(bundle);
					}

					// An alias is put before the link text; for example, alias "Promo" with text
					// "x" gives "Promo - x", which is then HTML-encoded.
					listOfUrlRefInfoStrings.add(Util.encodeHTMLString((trackedLink.mAlias != null && !trackedLink.mAlias.isEmpty()?trackedLink.mAlias + " - ":"") + linkText));
				}
			}
		} else if(this.mActivity != Activity.SHARED_MAIL && this.mActivity != Activity.SHARED_MAIL_ON_MOBILE) {
			// Null or empty refs give an empty list, which getDescription then formats with an
			// empty argument.
			if(this.mUrlRefs == null || this.mUrlRefs.length == 0) {
				return listOfUrlRefInfoStrings;
			}

			try {
				ActionTrackingSettings actionTrackingSettings = ActionTrackingSettings.get(scope);
				int[] urlRefs = this.mUrlRefs;
				int urlRefCount = urlRefs.length;

				for(int i = 0; i < urlRefCount; ++i) {
					int actionID = urlRefs[i];
					// The action name comes from the tag found for this id in the source job's
					// action tracking settings.
					String actionName = actionTrackingSettings.getTagById(actionID, sourceJob).mTag.getmName();
					if(actionName == null) {
						actionName = Util.replaceStringIgnoreCase(Util.encodeHTMLStringNotNull(bundle.getString("hosted/subscribersList.msg.unknownActionID")), "{0}", String.valueOf(actionID));
					}

					listOfUrlRefInfoStrings.add(actionName);
				}
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException("Unable to display action tag listOfUrlRefInfoStrings");
			}
		} else {
			if(this.mUrlRefs == null || this.mUrlRefs.length == 0) {
				return listOfUrlRefInfoStrings;
			}

			SocialMediaSharingSettings settings = null;

			try {
				settings = LUIMain.getSocialMediaSettingsCache().getEntry(scope);
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException(e);
			}

			int[] urlRefs = this.mUrlRefs;
			int urlRefCount = urlRefs.length;

			for(int i = 0; i < urlRefCount; ++i) {
				int urlRef = urlRefs[i];
				// Looks up sharing settings for this scope; a ref with no entry gets the
				// unknown-media message.
				SocialMediaSharingApplicationSettings sharingApplication = settings.getSettingsBySharingApplicationRef(urlRef);
				String sharingTitle = null;
				if(sharingApplication != null) {
					sharingTitle = sharingApplication.getDisplayName();
				} else {
					sharingTitle = Util.replaceStringIgnoreCase(Util.encodeHTMLStringNotNull(bundle.getString("hosted/subscribersList.msg.unknownMediaRef")), "{0}", String.valueOf(urlRef));
				}

				listOfUrlRefInfoStrings.add(sharingTitle);
			}
		}

		return listOfUrlRefInfoStrings;
	}
}
