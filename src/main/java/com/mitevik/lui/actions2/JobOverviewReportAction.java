/*
 * Turns a sent mail job's tracking activity into subscriber list views, and computes the tracking
 * statistics shown for a job. Most show methods read the job from the job cache using mJobID, so
 * setJobID must run first. They resolve the job's hosted list or dataset and build job-activity
 * filter conditions. These are wrapped in an OR group inside an AND root group and stored in the
 * session as filter view data; the method then returns "redirectToView". getJobTrackingData
 * refreshes bounce info and reads delivery counts. It recomputes buffered unique event counts only
 * when the importer's commit count has moved, then builds an immutable ZJobTrackingData that
 * derives every rate. The static statement builders bind any event-type placeholders before the
 * unwanted-recipient-ID placeholders, and their companion setters follow the same order.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionBouncedOrUnbounced;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobDeliveryRelated;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobRecipient;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.EmailAddressEventReportLeafThroughList;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobTrackingDataInfo;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.BufferedMailJobEventCounts;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Action whose public show methods return result names. Their bodies run through execute from the
 * base class.
 */
public class JobOverviewReportAction extends LUIStruts2ActionBase {

	/**
	 * Runtime retention keeps this marker readable by reflection. The code here only applies it to
	 * some show methods and never reads it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface TrackingDataScriptFunction {
	}

	/**
	 * Job ID used by every show method except showSubscribersForClicksReportDataSource and the
	 * view methods to fetch the job from the job cache.
	 */
	private String mJobID;
	/**
	 * Compared with each event data source ID in showSubscribersForClicksReportDataSource, so it
	 * must be set and non-null before that method runs.
	 */
	private String mDataSourceId;

	public JobOverviewReportAction() {
	}

	public void setJobID(String jobID) {
		mJobID = jobID;
	}

	public void setDataSourceId(String dataSourceId) {
		mDataSourceId = dataSourceId;
	}

	@TrackingDataScriptFunction
	public String showSubscribersWhoWereRecipient() {
		// getHostedObject throws ActionException with a "job deleted" message when the cache
		// returns no job, so the condition is built only for an existing job.
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			// The list container sequence number is parsed with Integer.parseInt, so a non-numeric
			// value raises NumberFormatException. The content variant comes from the variant
			// currently selected in the session.
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionJobRecipient(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(), -1L, -1,
				SubscribersFilterConditionJobDeliveryRelated.Activity.RECIPIENT));
		});
	}

	@TrackingDataScriptFunction
	public String showSubscribersWhoBounced() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			// Same condition class as showSubscribersWithoutBounce; only the BOUNCED activity
			// differs.
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionBouncedOrUnbounced(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(), -1L, -1,
				SubscribersFilterConditionJobDeliveryRelated.Activity.BOUNCED));
		});
	}

	@TrackingDataScriptFunction
	public String showSubscribersWithoutBounce() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			// The UNBOUNCED activity selects recipients of the job with no bounce recorded, the
			// complement of showSubscribersWhoBounced.
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionBouncedOrUnbounced(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(), -1L, -1,
				SubscribersFilterConditionJobDeliveryRelated.Activity.UNBOUNCED));
		});
	}

	@TrackingDataScriptFunction
	public String showSubscribersWhoOpened() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			// A plain OPENED condition; the group builder adds it without checking whether open
			// events are possible for this job.
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionEventsActivity(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(),
				SubscribersFilterConditionJobDeliveryRelated.Activity.OPENED, -1L, -1));
		});
	}

	@TrackingDataScriptFunction
	public String showSubscribersWhoOpenedOnMobile() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionEventsActivity(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(),
				SubscribersFilterConditionJobDeliveryRelated.Activity.OPENED_ON_MOBILE, -1L, -1));
		});
	}

	@TrackingDataScriptFunction
	public String showSubscribersWhoClickedAnyLink() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			// Passes two conditions, clicks and social shares, which the varargs overload joins
			// with OR. A subscriber who only shared the mail is therefore listed too. Each
			// condition is kept only if its event type is possible for the selected variant.
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionEventsActivity(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(),
				SubscribersFilterConditionJobDeliveryRelated.Activity.CLICKED_LINKS, -1L, -1),
				new SubscribersFilterConditionEventsActivity(Integer.parseInt(hostedObject.getListContainerSeqNo()), -1,
					job.getmID(), ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(),
					SubscribersFilterConditionJobDeliveryRelated.Activity.SHARED_MAIL, -1L, -1));
		});
	}

	@TrackingDataScriptFunction
	public String showSubscribersWhoClickedAnyLinkOnMobile() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			// The variant ref is read once here and reused for both conditions, whereas the other
			// methods read it again inline.
			int cvRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job);
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionEventsActivity(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(), cvRef, job.getmTitle(),
				SubscribersFilterConditionJobDeliveryRelated.Activity.CLICKED_LINKS_ON_MOBILE, -1L, -1),
				new SubscribersFilterConditionEventsActivity(Integer.parseInt(hostedObject.getListContainerSeqNo()), -1,
					job.getmID(), cvRef, job.getmTitle(),
					SubscribersFilterConditionJobDeliveryRelated.Activity.SHARED_MAIL_ON_MOBILE, -1L, -1));
		});
	}

	/**
	 * Takes the job from the session rather than from mJobID. It then builds one condition from
	 * the event data source of the current SUM report whose ID equals mDataSourceId.
	 */
	public String showSubscribersForClicksReportDataSource() {
		return execute(() -> {
			MailJob job = (MailJob) mSession.getAttribute(MailJob.SESSION_KEY);
			SumReportResult result = (SumReportResult) ReportResult.getResultForCurrentArea(mSession, ReportType.SUM);
			// Only enforced when assertions are enabled; otherwise a missing result fails on the
			// next line.
			assert result != null;
			int reportDataSourceCount = result.getEventDataSourceCount();
			HostedObjectBase hostedObject = getHostedObject(job);
			SubscribersFilterConditionEventsActivity conditionEventsActivity = null;
			for (int i = 0; i < reportDataSourceCount; i++) {
				ReportEventDataSource reportDataSource = result.getEventDataSource(i);
				// Every data source whose ID differs is skipped; the first match builds the
				// condition and the loop breaks at its end.
				if (!mDataSourceId.equals(reportDataSource.getmID())) {
					continue;
				}

				// With URL refs, the condition limits clicks to those links. Without them, the
				// data source either counts forward-to-friend events or falls back to social
				// shares.
				int[] preUrlRefs = reportDataSource.getmURLRefs();
				int cvRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job);
				if (preUrlRefs != null) {
					// The candidate links come from the most recent content variant, while the
					// condition itself uses the selected variant cvRef.
					Vector<ZLinkInfo> zLinkInfos = job.getContentVariants().getTrackedLinks(
						job.getMostRecentContentVariantRef());
					ZAvailableTrackedLink[] preselectedUrls = new ZAvailableTrackedLink[preUrlRefs.length];
					URLTable table = URLTable.get();
					// The connection is only needed to resolve URL refs and is closed by
					// try-with-resources after the loop.
					try (Connection conn = LUIMain.getMainDBConnection()) {
						// For each wanted ref, scan the links and keep the first whose computed
						// URL ref matches. With preUrlRefs {7, 9}, link A resolving to 9 and link
						// B to 7, the result is {B, A}. A ref with no matching link leaves a null
						// slot.
						for (int j = 0; j < preUrlRefs.length; j++) {
							for (ZLinkInfo zLinkInfo : zLinkInfos) {
								int linkRef = table.getURLRef(zLinkInfo, job.getRecipientsHeaders(), conn);
								if (preUrlRefs[j] == linkRef) {
									preselectedUrls[j] = new ZAvailableTrackedLink(zLinkInfo.mUrl, zLinkInfo.mAlias);
									break;
								}
							}
						}
					}
					catch (SQLException e) {
						// SQL failures while resolving refs become an InternalServerException, so
						// no partial filter is stored.
						throw new InternalServerException("Unable to prepare filter for subscribers list", e);
					}
					conditionEventsActivity = new SubscribersFilterConditionEventsActivity(
						Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(), cvRef,
						job.getmTitle(), SubscribersFilterConditionJobDeliveryRelated.Activity.CLICKED_LINKS,
						SubscribersFilterConditionEventsActivity.EventConstraint.ANY_OF_SELECTED_URL_REFS,
						preselectedUrls, -1L, -1);
				}
				else if (reportDataSource.ismUseForwardToFriendEvents()) {
					conditionEventsActivity = new SubscribersFilterConditionEventsActivity(
						Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(), cvRef,
						job.getmTitle(), SubscribersFilterConditionJobDeliveryRelated.Activity.FORWARDED_MAIL, null,
						(int[]) null, -1L, -1);
				}
				else {
					// Neither URL refs nor forward events: the condition selects social shares and
					// ignores URL refs explicitly.
					conditionEventsActivity = new SubscribersFilterConditionEventsActivity(
						Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(), cvRef,
						job.getmTitle(), SubscribersFilterConditionJobDeliveryRelated.Activity.SHARED_MAIL,
						SubscribersFilterConditionEventsActivity.EventConstraint.IGNORE_URL_REFS, (int[]) null, -1L, -1);
				}

				// Stops at the first matching data source, so duplicate IDs later in the result
				// are never used.
				break;
			}

			// Goes through the OR overload with the single condition built above.
			return showSubscribersWithActivityOnJob(hostedObject, job, conditionEventsActivity);
		});
	}

	/**
	 * Same pattern as the other job-activity shows with the IGNORED activity, but without the
	 * TrackingDataScriptFunction marker.
	 */
	public String showSubscribersWhoIgnored() {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			HostedObjectBase hostedObject = getHostedObject(job);
			return showSubscribersWithActivityOnJob(hostedObject, job, new SubscribersFilterConditionEventsActivity(
				Integer.parseInt(hostedObject.getListContainerSeqNo()), -1, job.getmID(),
				ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, job), job.getmTitle(),
				SubscribersFilterConditionJobDeliveryRelated.Activity.IGNORED, -1L, -1));
		});
	}

	@TrackingDataScriptFunction
	public String showClassicListSubscribersWhoOpened() {
		// Classic list variants skip the hosted filter and store a leaf-through list of addresses
		// instead.
		return showClassicListSubscribersWithActivityOnJob(
			EmailAddressEventReportLeafThroughList.ActivityType.OPENED);
	}

	@TrackingDataScriptFunction
	public String showClassicListSubscribersWhoOpenedOnMobile() {
		return showClassicListSubscribersWithActivityOnJob(
			EmailAddressEventReportLeafThroughList.ActivityType.OPENED_MOBILE);
	}

	@TrackingDataScriptFunction
	public String showClassicListSubscribersWhoClickedAnyLink() {
		return showClassicListSubscribersWithActivityOnJob(
			EmailAddressEventReportLeafThroughList.ActivityType.CLICKED);
	}

	@TrackingDataScriptFunction
	public String showClassicListSubscribersWhoClickedAnyLinkOnMobile() {
		return showClassicListSubscribersWithActivityOnJob(
			EmailAddressEventReportLeafThroughList.ActivityType.CLICKED_MOBILE);
	}

	/**
	 * Shared body of the four classic-list show methods; only the activity type differs between
	 * them.
	 */
	private String showClassicListSubscribersWithActivityOnJob(
		final EmailAddressEventReportLeafThroughList.ActivityType activityType) {
		return execute(() -> {
			MailJob job = LUIMain.getJobCache().getJob(mJobID);
			// The redirected view reads this session attribute, so the key must stay in step with
			// that view.
			mSession.setAttribute("emailAddressesInTrackingEvents",
				new EmailAddressEventReportLeafThroughList(mBundle, job, activityType));
			// Unlike the hosted path, no selection state is cleared and no hosted object is
			// resolved here.
			return "redirectToClassicListSubscribersView";
		});
	}

	/**
	 * Defaults the operator to OR, so a subscriber matching any one condition is listed.
	 */
	private String showSubscribersWithActivityOnJob(HostedObjectBase aObject, MailJob aJob,
		SubscribersFilterConditionJobDeliveryRelated... aConditions) throws InternalServerException {
		return showSubscribersWithActivityOnJob(aObject, aJob, SubscribersFilterConditionGroup.Operator.OR,
			aConditions);
	}

	/**
	 * Builds the filter tree and stores it in the session. The redirected view then renders
	 * subscribers matching that tree.
	 */
	private String showSubscribersWithActivityOnJob(HostedObjectBase aObject, MailJob aJob,
		SubscribersFilterConditionGroup.Operator aOperator,
		SubscribersFilterConditionJobDeliveryRelated... aConditions) throws InternalServerException {
		ZUserColumnsInfo userColumnsInfo = HostedUtil.getUserColumnsInfo(aObject);
		SubscribersFilterConditionGroup conditionGroup = new SubscribersFilterConditionGroup(aOperator,
			userColumnsInfo);
		// Tracks which event types the selected content variant can produce; the loop below uses
		// it to drop impossible conditions.
		TrackedElementsInfo trackedElementsInfo = new TrackedElementsInfo(aJob,
			ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, aJob));
		for (SubscribersFilterConditionJobDeliveryRelated condition : aConditions) {
			// Click, mobile click, share, mobile share and forward conditions are kept only when
			// their event type is possible. Recipient, opened, mobile opened, ignored, bounced and
			// unbounced are always kept, and any other activity is dropped. For example, with no
			// tracked links and no share elements, both conditions from
			// showSubscribersWhoClickedAnyLink are dropped and the group stays empty.
			if ((condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.CLICKED_LINKS &&
				trackedElementsInfo.isPossible(EventType.CLICK, false)) ||
				(condition.mActivity ==
					SubscribersFilterConditionJobDeliveryRelated.Activity.CLICKED_LINKS_ON_MOBILE &&
					trackedElementsInfo.isPossible(EventType.CLICK, false)) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.SHARED_MAIL &&
					trackedElementsInfo.isPossible(EventType.SOCIAL_SHARE, false)) ||
				(condition.mActivity ==
					SubscribersFilterConditionJobDeliveryRelated.Activity.SHARED_MAIL_ON_MOBILE &&
					trackedElementsInfo.isPossible(EventType.SOCIAL_SHARE, false)) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.FORWARDED_MAIL &&
					trackedElementsInfo.isPossible(EventType.EMAIL_FORWARD, false)) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.RECIPIENT) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.OPENED) ||
				(condition.mActivity ==
					SubscribersFilterConditionJobDeliveryRelated.Activity.OPENED_ON_MOBILE) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.IGNORED) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.BOUNCED) ||
				(condition.mActivity == SubscribersFilterConditionJobDeliveryRelated.Activity.UNBOUNCED)) {
				conditionGroup.add(condition);
			}
		}
		// The AND root holds the OR group as its only child.
		SubscribersFilterConditionGroup rootConditionGroup = new SubscribersFilterConditionGroup(
			SubscribersFilterConditionGroup.Operator.AND, userColumnsInfo);
		rootConditionGroup.add(conditionGroup);
		HostedListBase listForSubscribersFromFilterView = null;
		// A container in single-list membership mode is shown through its one list when that list
		// exists. Any other container is used as it stands, and a hosted list is used directly.
		if (aObject instanceof ListContainer && ((ListContainer) aObject)
			.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
			try {
				listForSubscribersFromFilterView = ((ListContainer) aObject).getListForSingleListMode();
			}
			catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
				// assume no list
			}
		}
		else if (aObject instanceof HostedListBase) {
			listForSubscribersFromFilterView = (HostedListBase) aObject;
		}
		SubscribersFilterViewData filterViewData;
		// Picks the filter view's target: the resolved list when there is one, otherwise the
		// hosted object itself.
		if (listForSubscribersFromFilterView != null) {
			filterViewData = new SubscribersFilterViewData(mSession, listForSubscribersFromFilterView,
				SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY, -1L);
		}
		else {
			filterViewData = new SubscribersFilterViewData(mSession, aObject,
				SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY, -1L);
		}
		// Puts the prepared root group into the filter view data before it is stored.
		filterViewData.applyEditedConditionToLeafList(null, rootConditionGroup);
		// The session key comes from the create type, so the view for
		// VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY finds this data.
		mSession.setAttribute(SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey(),
			filterViewData);
		// Clears any earlier row selection so it does not carry over into the newly filtered list.
		SubscribersOrMembersListSelectionState.get(mSession).clear();
		return "redirectToView";
	}

	public String showView() {
		// Both view methods only map to a result name; the data was placed in the session by the
		// show methods.
		return execute(() -> "view");
	}

	public String showClassicListSubscribersView() {
		return execute(() -> "classicListSubscribersView");
	}

	/**
	 * Maps a job to the hosted object that received it, preferring its hosted list and otherwise
	 * its dataset. Missing job, list or container each become an ActionException with its own
	 * message key.
	 */
	private HostedObjectBase getHostedObject(MailJob aJob) throws InternalServerException, ActionException {
		if (aJob == null) {
			throw new ActionException(new ActionError("app.err.jobHasBeenDeleted"));
		}
		try {
			HostedListBase hostedList = aJob.getRecipientsHostedList();
			if (hostedList != null) {
				return hostedList;
			}
			return aJob.getRecipientsDataset();
		}
		catch (HostedListBase.ListNotFoundException e) {
			throw new ActionException(new ActionError("hosted.err.listHasBeenDeleted"));
		}
		catch (ListContainer.DatasetNotFoundException e) {
			throw new ActionException(new ActionError("hosted.err.containerHasBeenDeleted"));
		}
	}

	/**
	 * Builds the tracking snapshot for one content variant of a sent job. It refreshes bounce
	 * data, counts deliveries and bounces, and refreshes the buffered unique event counts when
	 * needed. aContentVariantRef is unboxed when bound to statements, so it must be non-null.
	 */
	public static ZJobTrackingData getJobTrackingData(final String jobID,
		final Integer aContentVariantRef, final @NotNull User aUser)
		throws InternalServerException {
		JobCache jobCache = LUIMain.getJobCache();
		MailJob job = jobCache.getJob(jobID);
		// Only checked with assertions enabled; the method expects a job that finished sending.
		assert job.getmState() == StateType.HANDLED_OK;
		MailJobSummary mJobSummary = jobCache.getJobSummary(jobID, DummyConnection.GET_INTERNAL_CONNECTION);

		// Bounce info is updated while holding the gatekeeper. Listed failures are only logged and
		// notified, so the report is still built from whatever bounce data is stored.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()){
			job.updateBounceInfo(aUser, mJobSummary);
		}
		catch (InternalServerException | BounceProcessor.UnableToParseBounceDataException | ListservConnection.NoListservDefinedException | ListservConnection.ListservIOException e) {
			LUIMain.sLogger.logAndNotify(aUser, "Error updating bounce data:" + Util.getStackTrace(e));
		}

		// May be null when no counts were buffered yet; every later use handles null.
		BufferedMailJobEventCounts counts = job.getBufferedEventCounts(aContentVariantRef);

		int totalDeliveries = 0;
		int totalBounces = 0;
		Connection conn = null;
		try {
			conn = LUIMain.getMainDBConnection();
			// The events table is queried on a specially prepared connection; the finally block
			// undoes this before releasing it.
			LUIMain.getMainDBPlugin().prepareConnectionForSafeQueryOnEventsTable(conn);
			if (job.getmRecipients().isDeliveryStatsTableUsed()) {
				// Groups the job's delivery stats rows by the bounced flag. Rows (false, 950) and
				// (true, 50) give deliveries 950 and bounces 50. A flag with no rows keeps its
				// count at 0.
				try (PreparedStatement ps = conn.prepareStatement("select " + JobDeliveryStatsTable.Col.BOUNCED +
					", count(*) from " + JobDeliveryStatsTable.name() + " where " + JobDeliveryStatsTable.Col.JOB_ID +
					" = ? and " + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + " = ? group by " +
					JobDeliveryStatsTable.Col.BOUNCED)) {
					ps.setString(1, job.getmID());
					ps.setInt(2, aContentVariantRef);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						if (rs.getBoolean(1)) {
							totalBounces = rs.getInt(2);
						}
						else {
							totalDeliveries = rs.getInt(2);
						}
					}
				}
			}
			else {
				// Without the stats table, the summary supplies both values: 1000 recipients with
				// 50 bounces give 950 deliveries.
				totalBounces = mJobSummary.getmBounceCount();
				totalDeliveries = mJobSummary.getmRecipientsCount() - mJobSummary.getmBounceCount();
			}
			int currentEventCommitCount = TrackingDataImporter.getEventCommitCount();
			// Missing counts, or counts with no stored commit count, use -1. The refresh path then
			// runs whenever the importer's count differs from the stored one.
			int bufferedEventCommitCount = counts == null || counts.mEventCommitCount == null ? -1 : counts.mEventCommitCount;
			if (bufferedEventCommitCount != currentEventCommitCount) {
				int eventCount = 0;
				// Reads the job's total event count for this variant from the jobs table; it stays
				// 0 when no row exists.
				try (PreparedStatement ps = conn.prepareStatement("select event_count from " + JobsTable.name() +
					" where ref = ? and content_variant_ref = ?"))
				{
					ps.setInt(1, job.getmTrackerJobRef());
					ps.setInt(2, aContentVariantRef);
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						eventCount = rs.getInt(1);
					}
				}
				// Unique counts are recomputed only when events exist and there is either no
				// buffer or the buffer reports a refresh is needed.
				if (eventCount > 0 && (counts == null || counts.isRefreshNecessary(eventCount))) {
					int uniqueViewedEventCount = 0;
					// Counts distinct recipients with any non-forwarded event for this job and
					// variant, excluding unwanted recipient IDs. The job ref and variant bind
					// positions 1 and 2, and the unwanted IDs start at 3; with two IDs they fill
					// positions 3 and 4.
					try (PreparedStatement ps = conn.prepareStatement("select count(distinct " +
						EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
						EventsTable.Col.JOB_REF + " = ? and " + EventsTable.Col.CONTENT_VARIANT_REF + " = ? and " +
						EventsTable.Col.FORWARD_LEVEL + " is null and " + EventsTable.Col.RECIPIENT_ID + " not in (" +
						ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ")"))
					{
						ps.setInt(1, job.getmTrackerJobRef());
						ps.setInt(2, aContentVariantRef);
						for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size(); i++) {
							ps.setString(i + 3, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
						}
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							uniqueViewedEventCount = rs.getInt(1);
						}
					}
					int uniqueMobileViewedEventCount = 0;
					// Same count restricted to the mobile device type, which is inlined as a
					// literal rather than bound.
					try (PreparedStatement ps = conn.prepareStatement("select count(distinct " +
						EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
						EventsTable.Col.JOB_REF + " = ? and " + EventsTable.Col.CONTENT_VARIANT_REF +
						" = ? and " + EventsTable.Col.DEVICE_TYPE + "=" + EventDeviceType.MOBILE.mByteCode + " and " +
						EventsTable.Col.FORWARD_LEVEL + " is null and " + EventsTable.Col.RECIPIENT_ID +
						" not in (" + ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ")"))
					{
						ps.setInt(1, job.getmTrackerJobRef());
						ps.setInt(2, aContentVariantRef);
						for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size();
							 ++i) {
							ps.setString(i + 3, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
						}
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							uniqueMobileViewedEventCount = rs.getInt(1);
						}
					}

					int mobileUnsubscribeEventCount = 0;
					// Distinct mobile recipients with an unsubscribe event, using the same binding
					// layout as the query above.
					try (PreparedStatement ps = conn.prepareStatement("select count(distinct " +
						EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
						EventsTable.Col.JOB_REF + " = ? and " + EventsTable.Col.CONTENT_VARIANT_REF +
						" = ? and " + EventsTable.Col.DEVICE_TYPE + "=" + EventDeviceType.MOBILE.mByteCode + " and " + EventsTable.Col.EVENT_TYPE + "=" + EventType.UNSUBSCRIBE.mCode + " and " +
						EventsTable.Col.FORWARD_LEVEL + " is null and " + EventsTable.Col.RECIPIENT_ID +
						" not in (" + ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ")"))
					{
						ps.setInt(1, job.getmTrackerJobRef());
						ps.setInt(2, aContentVariantRef);
						for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size();
							 ++i) {
							ps.setString(i + 3, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
						}
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							mobileUnsubscribeEventCount = rs.getInt(1);
						}
					}

					int uniqueMobileClickedEventCount = 0;
					// Distinct mobile recipients with any click-type event; unlike the view
					// queries, forwarded events are not excluded. The click types bind after
					// position 2, and the unwanted IDs start at the index that
					// setClickTypesIntoStatement returns.
					try (PreparedStatement ps = conn.prepareStatement("select count(distinct " +
						EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
						EventsTable.Col.JOB_REF + " = ? and " + EventsTable.Col.CONTENT_VARIANT_REF +
						" = ? and " + EventsTable.Col.DEVICE_TYPE + "=" + EventDeviceType.MOBILE.mByteCode + " and " +
						EventsTable.Col.EVENT_TYPE + " in (" + DBUtil.getInClauseQuestionMarks(
						EventType.COUNT_OF_CLICK_EVENT_TYPES) + ") and " + EventsTable.Col.RECIPIENT_ID +
						" not in (" + ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ")"))
					{
						@SuppressWarnings("UnusedAssignment")
						int parameterIndex = 1;
						ps.setInt(parameterIndex++, job.getmTrackerJobRef());
						ps.setInt(parameterIndex++, aContentVariantRef);

						parameterIndex = EventType.setClickTypesIntoStatement(ps, parameterIndex);
						for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size();
							 ++i) {
							ps.setString(i + parameterIndex, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
						}
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							uniqueMobileClickedEventCount = rs.getInt(1);
						}
					}

					int uniqueClickedEventCount = 0;
					// Distinct recipients with any click-type event on any device, bound in the
					// same order as the mobile click query.
					try (PreparedStatement ps = conn.prepareStatement("select count(distinct " +
						EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
						EventsTable.Col.JOB_REF + " = ? and " + EventsTable.Col.CONTENT_VARIANT_REF + " = ? and " +
						EventsTable.Col.EVENT_TYPE + " in (" + DBUtil.getInClauseQuestionMarks(
						EventType.COUNT_OF_CLICK_EVENT_TYPES) + ") and " +
						EventsTable.Col.RECIPIENT_ID + " not in (" +
						ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ")"))
					{
						@SuppressWarnings("UnusedAssignment")
						int parameterIndex = 1;
						ps.setInt(parameterIndex++, job.getmTrackerJobRef());
						ps.setInt(parameterIndex++, aContentVariantRef);
						parameterIndex = EventType.setClickTypesIntoStatement(ps, parameterIndex);
						for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size(); i++) {
							ps.setString(parameterIndex + i, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
						}
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							uniqueClickedEventCount = rs.getInt(1);
						}
					}
					// make sure unique clicks are <= unique opens
					uniqueClickedEventCount = Math.min(uniqueClickedEventCount, uniqueViewedEventCount);
					// Total unsubscribes come from the content variants rather than from the
					// events table; the current commit count is stored with the new buffer.
					counts = new BufferedMailJobEventCounts(eventCount, uniqueViewedEventCount,
						uniqueMobileViewedEventCount, uniqueClickedEventCount,
						uniqueMobileClickedEventCount,
						job.getContentVariants().getUnsubscribeCount(aContentVariantRef),
						mobileUnsubscribeEventCount,
						currentEventCommitCount);
					// Storing the refreshed counts is done while holding the gatekeeper, as with
					// the bounce update.
					try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
						job.updateBufferedEventCountsAndStore(aContentVariantRef, counts);
					}
				}
				else if (counts != null) {
					// Event count unchanged or zero: only the commit count is advanced, so the
					// next call skips the queries until the importer commits again.
					counts.mEventCommitCount = currentEventCommitCount;
				}
			}
		}
		catch (SQLException e) {
			throw new InternalServerException("Unable to refresh tracking data", e);
		}
		finally {
			// Each cleanup step has its own try, so a failing undo still lets the connection be
			// released; conn is null if getting it failed.
			try { LUIMain.getMainDBPlugin().undoPrepareConnectionForSafeQueryOnEventsTable(conn); } catch (Exception ignored) {}
			try { LUIMain.releaseMainDBConnection(conn); } catch (Exception ignored) {}
		}

		String bounceAddress = job.getmSender().getmBounceAddress();
		// Bounces count as handled automatically when the sender has no bounce address. The
		// recipients must also not be a listserv list, or that list must have automatic bounce
		// handling turned on.
		boolean autoBounceHandling = (bounceAddress == null || bounceAddress.isEmpty()) &&
			(job.getmRecipients().getmRecipientsType() != RecipientsType.LISTSERV_LIST ||
				((ListservListRecipients) job.getmRecipients()).getmListservList().ismAutomaticBounceHandlingInMaestro());

		TrackedElementsInfo trackedElementsInfo = new TrackedElementsInfo(job, aContentVariantRef);

		// The tracking type is null when tracking is off. The delivery count passed is deliveries
		// plus bounces, and null counts become zeros. Click and open possibility require tracking
		// on, opens also require the user's open-rate metric, and unsubscribe possibility has
		// neither condition.
		return new ZJobTrackingData(aUser, mJobSummary, !job.getmTrackingInfo().isTrackingOn() ? null : job.getmTrackingInfo().getmType(),
			totalDeliveries + totalBounces, totalBounces, counts == null ? 0 : counts.mUniqueViewedCount,
			counts == null ? 0 : counts.mUniqueMobileViewCount, counts == null ? 0 :
			counts.mUniqueClickedCount, counts == null ? 0 :
			counts.mUniqueMobileClickedCount, job.getContentVariants().getUnsubscribeCount(aContentVariantRef), counts == null ? 0 :
			counts.mMobileUnsubscribeCount, (counts == null ? 0L : counts.mTotalEventsCount), autoBounceHandling,
			job.getmTrackingInfo().isTrackingOn() && trackedElementsInfo.isClickTypeEventsPossible(false),
			aUser.isOpenRateMetricEnabled() && job.getmTrackingInfo().isTrackingOn() && trackedElementsInfo.isPossible(EventType.OPEN_UP, false),
			trackedElementsInfo.isPossible(EventType.UNSUBSCRIBE, false)
		);
	}

	/**
	 * Immutable, serializable snapshot of one job's tracking figures; every count, rate and flag
	 * is fixed in the constructor.
	 */
	public static class ZJobTrackingData implements Serializable, JobTrackingDataInfo {

		/**
		 * Session attribute key derived from the class's simple name.
		 */
		public static final String SESSION_KEY = ZJobTrackingData.class.getSimpleName() + ".sessionKey";
		private static final long serialVersionUID = 3369198355789325761L;

		private final String mJobID;
		private final String mJobTitle;
		private final long mSendTime;
		private final long mRecipientCount;
		private final long mUnbouncedCount;
		private final long mBounceCount;
		private final long mEventCount;
		private final long mOpenUpCount;
		private final long mClickCount;
		private final long mUnsubscribeCount;
		private final long mUnopenedCount;
		private final boolean mAutoBounceHandling;
		private final boolean mOpenUpEventsPossible;
		private final boolean mClickTypeEventsPossible;
		private final boolean mUniqueCountingPossible;
		private final boolean mUnsubscribeCountingPossible;
		private final double mPercentageOfOpensVsTotal;
		private final double mPercentageOfUnopensVsTotal;
		private final double mPercentageOfClicksVsTotal;
		private final double mPercentageOfOpensVsUnbounced;
		private final double mPercentageOfClicksVsUnbounced;
		private final double mPercentageOfClicksVsOpened;
		private final double mPercentageOfMobileUnSubscribesVsUnSubscribes;
		private final double mUnBounceRate;
		private final double mBounceRate;
		private final double mOpenRate;
		private final double mPercentageOfMobileOpensVsOpened;
		private final double mPercentageOfMobileClicksVsClicks;
		private final double mClickRate;
		private final double mUnsubscribeRate;
		private final boolean mOpenRateUnexpected;
		private final boolean mBounceRateUnexpected;
		private final boolean mClickRateUnexpected;
		private final boolean mHosted;
		private final boolean mClassicListservListDelivery;
		private final boolean mSubscriberDetailsForRateAvailable;
		private final boolean mSubscriberDetailsForBouncesAvailable;
		private final boolean mSubscriberDetailsForRecipientsAvailable;

		/**
		 * Derives every figure from the counts passed in. Rate-level subscriber details need
		 * personal tracking plus either a hosted job the user may browse or a classic listserv
		 * delivery.
		 */
		public ZJobTrackingData(final @NotNull User user, final @NotNull MailJobSummary aJobSummary, final TrackingType aTrackingType,
								final int aDeliveryCount, final int aBounceCount, final int aUniqueOpenUpCount,
								final int aMobileUniqueOpenUpCount, final int aUniqueClickCount,
								final int aMobileUniqueClickCount, final Integer aUnsubscribeCount,
								final int aMobileUnsubscribeCount, final long aEventCount,
								final boolean aAutoBounceHandling, final boolean aClickTypeEventsPossible,
								final boolean aOpenUpEventsPossible, final boolean aUnsubscribeCountingPossible)
			throws InternalServerException {
			mJobID = aJobSummary.getmJobID();
			mJobTitle = aJobSummary.getmTitle();
			Integer containerSeqNo = aJobSummary.getContainerSeqNo();
			// A job counts as hosted exactly when its summary carries a container sequence number.
			mHosted = containerSeqNo != null;
			boolean hostedBrowseRight = false;
			if (mHosted) {
				// Browse right requires the container to be in the cache for this user and to
				// grant BROWSE.
				ListContainer container = LUIMain.getListContainerCache().getEntry(user, String.valueOf(containerSeqNo));
				hostedBrowseRight = container != null && container.hasRight(user,
					ListContainerCollaboration.Right.BROWSE);
				MailJob job = LUIMain.getJobCache().getJob(mJobID);
				// A hosted job is a classic delivery only when its source is a standard-post
				// simple hosted source. A job missing from the cache gives false.
				RecipientsSource recipientsSource = job == null ? null : ((Recipients) job.getmRecipients()).getmSource();
				mClassicListservListDelivery = recipientsSource instanceof SimpleHostedRecipientsSource && ((SimpleHostedRecipientsSource) recipientsSource).isStandardPost();
			}
			else {
				// A non-hosted job is a classic delivery when its recipients are a listserv list
				// or a listserv selection.
				mClassicListservListDelivery = aJobSummary.getmRecipientsType() ==
					RecipientsType.LISTSERV_LIST || aJobSummary.getmRecipientsType() ==
					RecipientsType.LISTSERV_SELECT;
			}

			//noinspection ConstantConditions
			mSubscriberDetailsForRateAvailable = aTrackingType == TrackingType.PERSONAL &&
				((mHosted && hostedBrowseRight) || mClassicListservListDelivery);
			Date timeStamp = aJobSummary.getmSendDate();
			// A missing send date becomes 0, which is passed on to the upgrade and unique-count
			// checks below.
			mSendTime = timeStamp == null ? 0 : timeStamp.getTime();
			// The recipient count is the delivery count argument, which getJobTrackingData passes
			// as deliveries plus bounces.
			mRecipientCount = aDeliveryCount;
			mBounceCount = aBounceCount;
			mEventCount = aEventCount;
			mAutoBounceHandling = aAutoBounceHandling;
			// Bounce details need automatic bounce handling, a hosted job sent after bounce info
			// moved into the delivery stats table, and browse right.
			mSubscriberDetailsForBouncesAvailable = aAutoBounceHandling && mHosted &&
				DataConverter.isTimestampAfterUpgradeToBounceInfoInDeliveryStatsTable(mSendTime, true) &&
				hostedBrowseRight;
			mSubscriberDetailsForRecipientsAvailable = mHosted && hostedBrowseRight;
			mClickTypeEventsPossible = aClickTypeEventsPossible;
			mOpenUpEventsPossible = aOpenUpEventsPossible;
			// Unbounced recipients form the base for clamping below; 1000 recipients with 50
			// bounces give 950.
			mUnbouncedCount = mRecipientCount - mBounceCount;
			// Opens and clicks are capped at the unbounced count; 960 unique opens against 950
			// unbounced become 950.
			mOpenUpCount = Math.min(aUniqueOpenUpCount, mUnbouncedCount);
			mClickCount = Math.min(aUniqueClickCount, mUnbouncedCount);
			// A null unsubscribe count turns counting off and reports zero, whatever the caller
			// passed for possibility.
			if (aUnsubscribeCount == null) {
				mUnsubscribeCountingPossible = false;
				mUnsubscribeCount = 0;
			}
			else {
				mUnsubscribeCountingPossible = aUnsubscribeCountingPossible;
				mUnsubscribeCount = Math.min(aUnsubscribeCount, mUnbouncedCount);
			}
			// Unopened is whatever remains of the unbounced base after the clamped opens, so it
			// cannot go negative.
			mUnopenedCount = mUnbouncedCount - mOpenUpCount;
			double unsubscribeRateUnbounced;
			double unsubscribeRateRecipients;
			// Every ratio guards its own zero denominator. With 1000 recipients, 50 bounces, 380
			// opens and 95 clicks: opens vs total is 38.0, opens vs unbounced is 40.0, clicks vs
			// total is 9.5 and clicks vs opened is 25.0.
			if (mRecipientCount > 0) {
				mPercentageOfOpensVsTotal = (double) mOpenUpCount / (double) mRecipientCount * 100.0;
				mPercentageOfOpensVsUnbounced = mUnbouncedCount == 0 ? 0 : (double) mOpenUpCount / (double) mUnbouncedCount * 100.0;

				mPercentageOfUnopensVsTotal = (double) mUnopenedCount / (double) mRecipientCount * 100.0;

				mPercentageOfClicksVsTotal = (double) mClickCount / (double) mRecipientCount * 100.0;
				mPercentageOfClicksVsUnbounced = mUnbouncedCount == 0 ? 0 : (double) mClickCount / (double) mUnbouncedCount * 100.0;

				mPercentageOfClicksVsOpened = mOpenUpCount == 0 ? 0 : (double) mClickCount / (double) mOpenUpCount * 100.0;

				// The mobile shares divide the raw mobile counts by the clamped opens or clicks.
				mPercentageOfMobileOpensVsOpened = mOpenUpCount == 0 ? 0 : (double) aMobileUniqueOpenUpCount / (double) mOpenUpCount * 100.0;
				mPercentageOfMobileClicksVsClicks = mClickCount == 0 ? 0 : (double) aMobileUniqueClickCount / (double) mClickCount * 100.0;
				unsubscribeRateUnbounced = mUnbouncedCount == 0 ? 0 : (double) mUnsubscribeCount / (double) mUnbouncedCount * 100.0;
				unsubscribeRateRecipients = (double) mUnsubscribeCount / (double) mRecipientCount * 100.0;
				mPercentageOfMobileUnSubscribesVsUnSubscribes = mUnsubscribeCount == 0 ? 0 : (double) aMobileUnsubscribeCount / (double) mUnsubscribeCount * 100.0;
			}
			else {
				// With no recipients every percentage is zero, so no division by zero occurs.
				mPercentageOfClicksVsTotal = 0.0;
				mPercentageOfClicksVsUnbounced = 0.0;
				mPercentageOfClicksVsOpened = 0;
				mPercentageOfMobileOpensVsOpened = 0;
				mPercentageOfMobileClicksVsClicks = 0;
				mPercentageOfOpensVsUnbounced = 0.0;
				mPercentageOfOpensVsTotal = 0.0;
				mPercentageOfUnopensVsTotal = 0.0;
				unsubscribeRateUnbounced = 0.0;
				mPercentageOfMobileUnSubscribesVsUnSubscribes = 0.0;
				unsubscribeRateRecipients = 0;
			}
			boolean bounceRateUnexpected = false;
			boolean clickRateUnexpected = false;
			boolean openRateUnexpected = false;
			// These defaults, 100 % unbounced and 0 % bounced, stand whenever the rate block below
			// is skipped.
			double unBounceRate = 100.0;
			double bounceRate = 0.0;
			// Unique counting needs a tracking type that supports it at this send time; untracked
			// jobs never qualify.
			mUniqueCountingPossible = aTrackingType != null &&
				aTrackingType.isUniqueEventCountSupported(mSendTime);
			// With automatic bounce handling, rates use the unbounced base; otherwise they use all
			// recipients.
			mClickRate = mAutoBounceHandling ? mPercentageOfClicksVsUnbounced : mPercentageOfClicksVsTotal;
			mOpenRate = mAutoBounceHandling ? mPercentageOfOpensVsUnbounced : mPercentageOfOpensVsTotal;
			mUnsubscribeRate = mAutoBounceHandling ? unsubscribeRateUnbounced : unsubscribeRateRecipients;
			// Rates and unexpected flags are computed only when there are recipients and either
			// unique counting or automatic bounce handling.
			if ((mUniqueCountingPossible || mAutoBounceHandling) && mRecipientCount > 0) {
				if (!mUniqueCountingPossible) {
					// we know/assume that the unbounced recipients are a good approximation of the
					// job's non-bounce rate
					unBounceRate = (double) mUnbouncedCount / (double) mRecipientCount * 100.0;
				}
				else {
					if (mAutoBounceHandling) {
						// With unique counting, opens plus unopened over total equals unbounced
						// over total: 38.0 + 57.0 = 95.0 for 950 of 1000. Without automatic bounce
						// handling, the rate stays at 100.
						unBounceRate = mPercentageOfOpensVsTotal + mPercentageOfUnopensVsTotal;
					}
					if (mClickTypeEventsPossible) {
						// Each rate is flagged when it falls below the summary's expected value,
						// and only if that event type is possible.
						clickRateUnexpected = mClickRate < aJobSummary.getExpectedClickRate();
					}
					if (mOpenUpEventsPossible) {
						openRateUnexpected = mOpenRate < aJobSummary.getExpectedViewRate();
					}
				}
				// The rate is capped at 100 first, so the bounce rate stays in 0..100; 95.0
				// unbounced gives 5.0.
				bounceRate = 100.0 - Math.min(100.0, unBounceRate);
				if (mAutoBounceHandling) {
					// Bounce rates are judged against expectations only when bounces are handled
					// automatically.
					bounceRateUnexpected = bounceRate > aJobSummary.getExpectedBounceRate();
				}
			}
			mUnBounceRate = unBounceRate;
			mBounceRate = bounceRate;
			mBounceRateUnexpected = bounceRateUnexpected;
			mClickRateUnexpected = clickRateUnexpected;
			mOpenRateUnexpected = openRateUnexpected;
		}

		@Override
		public boolean isClassicListservListDelivery() {
			return mClassicListservListDelivery;
		}

		@Override
		public boolean isHosted() {
			return mHosted;
		}

		@Override
		public boolean isSubscriberDetailsForBouncesAvailable() {
			return mSubscriberDetailsForBouncesAvailable;
		}

		@Override
		public boolean isSubscriberDetailsForRecipientsAvailable() {
			return mSubscriberDetailsForRecipientsAvailable;
		}

		@Override
		public boolean isSubscriberDetailsForRateAvailable() {
			return mSubscriberDetailsForRateAvailable;
		}

		@Override
		public long getSendTimeStamp() {
			return mSendTime;
		}

		@Override
		public String getJobID() {
			return mJobID;
		}

		@Override
		public String getTitle() {
			// Appends the job ID to the title, for example "Newsletter (ID: 42)".
			return mJobTitle + " (ID: " + mJobID + ")";
		}

		@Override
		public long getRecipientsCount() {
			return mRecipientCount;
		}

		@Override
		public long getUnbouncedCount() {
			return mUnbouncedCount;
		}

		@Override
		public double getUnBounceRate() {
			//noinspection ConstantConditions
			return mUnBounceRate;
		}

		@Override
		public boolean isBounceRateUnexpected() {
			return mBounceRateUnexpected;
		}

		@Override
		public boolean isTrackingPossible() {
			// Tracking needs at least one recipient and either open or click events being
			// possible.
			return mRecipientCount > 0 && (mOpenUpEventsPossible || mClickTypeEventsPossible);
		}

		@Override
		public boolean isUniqueCountingPossible() {
			return mUniqueCountingPossible;
		}

		@Override
		public boolean isOpenUpEventsPossible() {
			return mOpenUpEventsPossible;
		}

		@Override
		public boolean isClickTypeEventsPossible() {
			// Unlike isOpenUpEventsPossible, this also requires at least one recipient.
			return mRecipientCount > 0 && mClickTypeEventsPossible;
		}

		@Override
		public long getOpenUpCount() {
			return mOpenUpCount;
		}

		@Override
		public double getPercentageOfClicksVsTotal() {
			return mPercentageOfClicksVsTotal;
		}

		@Override
		public double getPercentageOfClicksVsUnbounced() {
			return mPercentageOfClicksVsUnbounced;
		}

		@Override
		public double getPercentageOfOpensVsUnbounced() {
			return mPercentageOfOpensVsUnbounced;
		}

		@Override
		public double getPercentageOfOpensVsTotal() {
			return mPercentageOfOpensVsTotal;
		}

		@Override
		public long getUnopenedCount() {
			return mUnopenedCount;
		}

		@Override
		public double getPercentageOfUnOpensVsTotal() {
			return mPercentageOfUnopensVsTotal;
		}

		@Override
		public boolean isAutoBounceHandling() {
			return mAutoBounceHandling;
		}

		@Override
		public long getBounceCount() {
			return mBounceCount;
		}

		@Override
		public long getEventCount() {
			return mEventCount;
		}

		@Override
		public double getBounceRate() {
			//noinspection ConstantConditions
			return mBounceRate;
		}

		@Override
		public boolean isUnsubscribeCountingPossible() {
			return mUnsubscribeCountingPossible;
		}

		@Override
		public boolean isOpenRateUnexpected() {
			return mOpenRateUnexpected;
		}

		@Override
		public double getOpenRate() {
			return mOpenRate;
		}

		@Override
		public boolean isClickRateUnexpected() {
			return mClickRateUnexpected;
		}

		@Override
		public double getClickRate() {
			return mClickRate;
		}

		@Override
		public long getClickCount() {
			return mClickCount;
		}

		@Override
		public double getPercentageOfClicksVsOpened() {
			return mPercentageOfClicksVsOpened;
		}

		@Override
		public double getPercentageOfMobileOpensVsOpened() {
			return mPercentageOfMobileOpensVsOpened;
		}

		@Override
		public double getPercentageOfMobileClicksVsClicks() {
			return mPercentageOfMobileClicksVsClicks;
		}

		@Override
		public double getPercentageOfMobileUnSubscribesVsUnSubscribes() {
			return mPercentageOfMobileUnSubscribesVsUnSubscribes;
		}

		@Override
		public long getUnsubscribeCount() {
			return mUnsubscribeCount;
		}

		@Override
		public double getUnsubscribeRate() {
			return mUnsubscribeRate;
		}
	}

	/**
	 * Holds total and unique open and click counts for a job's test send, as filled by
	 * getTestJobTrackingData.
	 */
	public static class ZTestJobTrackingData {
		public final int mTotalOpenUpCount;
		public final int mTotalClickCount;
		public final int mUniqueOpenUpCount;
		public final int mUniqueClickCount;

		public ZTestJobTrackingData(int aTotalOpenUpCount, int aTotalClickCount,
			int aUniqueOpenUpCount, int aUniqueClickCount)
		{
			mTotalOpenUpCount = aTotalOpenUpCount;
			mTotalClickCount = aTotalClickCount;
			mUniqueOpenUpCount = aUniqueOpenUpCount;
			mUniqueClickCount = aUniqueClickCount;
		}
	}

	/**
	 * The projection is spliced in verbatim and results are grouped per event type. Job ref binds
	 * at position 1 and the unwanted recipient IDs follow, as setTrackingEventStatementValues sets
	 * them.
	 */
	public static PreparedStatement prepareTrackingEventStatement(final Connection aConnection, final String aProjection)
		throws SQLException
	{
		return aConnection.prepareStatement("select " + aProjection + " from " + EventsTable.name() +
			" where job_ref=? and recipient_id not in (" + ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ") group by event_type");
	}

	public static void setTrackingEventStatementValues(PreparedStatement aPreparedStatement, int aJobRef)
		throws SQLException
	{
		// The unwanted IDs start at position 2, matching the single job_ref placeholder that comes
		// before them.
		aPreparedStatement.setInt(1, aJobRef);
		for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size(); i++) {
			aPreparedStatement.setString(i + 2, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
		}
	}

	public static PreparedStatement prepareDistinctViewedCountStatement(final Connection aConnection, final HashMap<Integer, Integer> jobVariantRefsMap) throws SQLException {
		// The per-job variant condition text comes from ReportDataSource, built for the jobs' ref
		// and variant columns of the events table.
		String variantConditionsForSingleVariant = ReportDataSource.getVariantConditionsForSingleVariant(
			jobVariantRefsMap, EventsTable.Col.JOB_REF.name(), EventsTable.Col.CONTENT_VARIANT_REF.name()
		);
		// Distinct non-forwarded viewers per job ref. setViewedCountStatementValues binds the
		// unwanted IDs from position 1, so they are the only placeholders it fills.
		return aConnection.prepareStatement("select " + EventsTable.Col.JOB_REF + ", count(distinct " +
			EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
			variantConditionsForSingleVariant + " and " + EventsTable.Col.FORWARD_LEVEL +
			" is null and " + EventsTable.Col.RECIPIENT_ID + " not in (" +
			ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ") group by " + EventsTable.Col.JOB_REF);
	}

	public static PreparedStatement prepareDistinctViewedOnMobileCountStatement(final Connection aConnection, final HashMap<Integer, Integer> jobVariantRefsMap) throws SQLException {
		String variantConditionsForSingleVariant = ReportDataSource.getVariantConditionsForSingleVariant(
			jobVariantRefsMap, EventsTable.Col.JOB_REF.name(), EventsTable.Col.CONTENT_VARIANT_REF.name()
		);
		// Same per-job count restricted to mobile events, with the device type inlined as a
		// literal.
		return aConnection.prepareStatement("select " + EventsTable.Col.JOB_REF + ", count(distinct " +
			EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
			variantConditionsForSingleVariant + " and " +
			EventsTable.Col.DEVICE_TYPE + "=" + EventDeviceType.MOBILE.mByteCode + " and " +
			EventsTable.Col.FORWARD_LEVEL +
			" is null and " + EventsTable.Col.RECIPIENT_ID + " not in (" +
			ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ") group by " + EventsTable.Col.JOB_REF);
	}

	public static PreparedStatement prepareDistinctMobileUnSubscribesCountStatement(final Connection aConnection, final HashMap<Integer, Integer> jobVariantRefsMap) throws SQLException {
		String variantConditionsForSingleVariant = ReportDataSource.getVariantConditionsForSingleVariant(
			jobVariantRefsMap, EventsTable.Col.JOB_REF.name(), EventsTable.Col.CONTENT_VARIANT_REF.name()
		);
		// Distinct mobile unsubscribers per job; device and event type are literals, leaving only
		// the unwanted IDs as placeholders.
		return aConnection.prepareStatement("select " + EventsTable.Col.JOB_REF + ", count(distinct " +
			EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
			variantConditionsForSingleVariant + " and " +
			EventsTable.Col.DEVICE_TYPE + "=" + EventDeviceType.MOBILE.mByteCode + " and " +
			EventsTable.Col.EVENT_TYPE + "=" + EventType.UNSUBSCRIBE.mCode + " and " +
			EventsTable.Col.FORWARD_LEVEL +
			" is null and " + EventsTable.Col.RECIPIENT_ID + " not in (" +
			ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ") group by " + EventsTable.Col.JOB_REF);
	}


	public static PreparedStatement prepareDistinctClickedCountStatement(final Connection aConnection, final HashMap<Integer, Integer> jobVariantRefsMap) throws SQLException {
		String variantConditionsForSingleVariant = ReportDataSource.getVariantConditionsForSingleVariant(
			jobVariantRefsMap, EventsTable.Col.JOB_REF.name(), EventsTable.Col.CONTENT_VARIANT_REF.name()
		);
		// Distinct clickers per job. Click-type placeholders precede the unwanted-ID placeholders,
		// the order setClickedCountStatementValues binds; forwarded events are not excluded here.
		return aConnection.prepareStatement("select " + EventsTable.Col.JOB_REF + ", count(distinct " +
			EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
			variantConditionsForSingleVariant + " and event_type in (" +
			DBUtil.getInClauseQuestionMarks(EventType.COUNT_OF_CLICK_EVENT_TYPES) + ") and recipient_id not in (" +
			ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ") group by job_ref");
	}

	public static PreparedStatement prepareDistinctMobileClickedCountStatement(final Connection aConnection, final HashMap<Integer, Integer> jobVariantRefsMap) throws SQLException {
		String variantConditionsForSingleVariant = ReportDataSource.getVariantConditionsForSingleVariant(
			jobVariantRefsMap, EventsTable.Col.JOB_REF.name(), EventsTable.Col.CONTENT_VARIANT_REF.name()
		);
		// Mobile variant of the clicked count, bound the same way as
		// prepareDistinctClickedCountStatement.
		return aConnection.prepareStatement("select " + EventsTable.Col.JOB_REF + ", count(distinct " +
			EventsTable.Col.RECIPIENT_ID + ") from " + EventsTable.name() + " where " +
			variantConditionsForSingleVariant + " and " +
			EventsTable.Col.DEVICE_TYPE + "=" + EventDeviceType.MOBILE.mByteCode + " and " +
			"event_type in (" +
			DBUtil.getInClauseQuestionMarks(EventType.COUNT_OF_CLICK_EVENT_TYPES) + ") and recipient_id not in (" +
			ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE + ") group by job_ref");
	}

	private static void appendQuestionMarksToSQL(int aItemCount, StringBuilder aSQLBuilder) {
		// One item gives " = ?" and three give " in (?,?,?)", so the caller binds exactly
		// aItemCount values.
		if (aItemCount == 1) {
			aSQLBuilder.append(" = ?");
		}
		else {
			aSQLBuilder.append(" in (");
			for (int i = 0; i < aItemCount; i++) {
				if (i > 0) {
					aSQLBuilder.append(',');
				}
				aSQLBuilder.append('?');
			}
			aSQLBuilder.append(')');
		}
	}
	public static PreparedStatement prepareTotalEventCountStatementForMultipleVariants(final Connection aConnection, final HashMap<Integer, int[]> allJobVariantRefsMap) throws SQLException {
		// Each job ref maps to several variant refs here; the condition text is built for the jobs
		// table columns.
		String variantConditionsForMultipleVariant = ReportDataSource.getVariantConditionsForMultipleVariants(
			allJobVariantRefsMap, JobsTable.Col.REF.name(), JobsTable.Col.CONTENT_VARIANT_REF.name()
		);
		return aConnection.prepareStatement("select ref, job_id, event_count from " + JobsTable.name() +
			" where " + variantConditionsForMultipleVariant);
	}

	public static PreparedStatement prepareTotalEventCountStatement(final Connection aConnection, final TreeSet<Integer> aJobRefs) throws SQLException {
		// Job refs are joined into the SQL as literal text rather than bound, so nothing needs to
		// be set before executing.
		return aConnection.prepareStatement("select ref, job_id, event_count from " +
			JobsTable.name() + " where ref in (" +
			Util.collectionToSeparatedList(aJobRefs, ",") + ")");
	}

	public static PreparedStatement prepareTotalEventCountStatement(final Connection aConnection, final HashMap<Integer, Integer> jobVariantRefsMap) throws SQLException {
		String variantConditionsForSingleVariant = ReportDataSource.getVariantConditionsForSingleVariant(
			jobVariantRefsMap, JobsTable.Col.REF.name(), JobsTable.Col.CONTENT_VARIANT_REF.name()
		);
		// Single-variant form of the event count query over the jobs table, one variant per job
		// ref.
		return aConnection.prepareStatement("select ref, job_id, event_count from " + JobsTable.name() +
			" where " + variantConditionsForSingleVariant);
	}

	public static void setViewedCountStatementValues(PreparedStatement aPreparedStatement) throws SQLException {
		// Binds only the unwanted recipient IDs, starting at position 1, for the viewed-count
		// statements above.
		int index = 1;
		for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size(); i++) {
			aPreparedStatement.setString(index++, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
		}
	}

	public static void setClickedCountStatementValues(PreparedStatement aPreparedStatement) throws SQLException {
		// Click types fill the first positions; the returned index is where the unwanted IDs
		// begin.
		int index = EventType.setClickTypesIntoStatement(aPreparedStatement, 1);
		for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size(); i++) {
			aPreparedStatement.setString(index + i, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
		}
	}

	// note: this assumes that the aKeyIndex column is of type int (Integer)
	public static Hashtable<Integer, Integer> getEventCountsFromResultSet(final ResultSet aResultSet,
																		  final int aKeyIndex, final int aValueIndex)
		throws SQLException
	{
		// Maps each key column value to its count. A key that repeats keeps the last row's count,
		// because put replaces.
		Hashtable<Integer, Integer> result = new Hashtable<>();
		while (aResultSet.next()) {
			int jobRef = aResultSet.getInt(aKeyIndex);
			int count = aResultSet.getInt(aValueIndex);
			result.put(jobRef, count);
		}
		return result;
	}

	/**
	 * Reads open and click counts for a job's test send, using the tracker job ref from its test
	 * send info.
	 */
	public static ZTestJobTrackingData getTestJobTrackingData(final String jobID)
		throws SQLException, InternalServerException {
		JobCache jobCache = LUIMain.getJobCache();
		MailJob job = jobCache.getJob(jobID);
		// Only checked with assertions enabled; test data is read for a job that is still new.
		assert job.getmState() == StateType.NEW;
		PreparedStatement ps = null;
		ExConnection conn = null;
		try {
			conn = LUIMain.getMainDBConnection();
			ps = prepareTrackingEventStatement(conn, "event_type, count(*), count(distinct " +
				EventsTable.Col.RECIPIENT_ID + ")");
			int totalOpenUpCount = 0;
			int totalClickCount = 0;
			int uniqueOpenUpCount = 0;
			int uniqueClickCount = 0;
			setTrackingEventStatementValues(ps, job.getmTestSendInfo().getmTrackerJobRef());
			ResultSet rs = ps.executeQuery();
			// Only the OPEN_UP and CLICK groups are read; other event types are ignored, and a
			// missing type keeps its counts at zero.
			while (rs.next()) {
				EventType type = EventType.fromCode(rs.getByte(1));
				if (type == EventType.OPEN_UP) {
					totalOpenUpCount = rs.getInt(2);
					uniqueOpenUpCount = rs.getInt(3);
				}
				else if (type == EventType.CLICK) {
					totalClickCount = rs.getInt(2);
					uniqueClickCount = rs.getInt(3);
				}
			}
			return new ZTestJobTrackingData(totalOpenUpCount, totalClickCount, uniqueOpenUpCount, uniqueClickCount);
		}
		finally {
			// Closing the statement and releasing the connection each run in their own try, so one
			// failure does not skip the other.
			try { if (ps != null) ps.close(); } catch (Exception ignored) {}
			try { LUIMain.releaseMainDBConnection(conn); } catch (Exception ignored) {}
		}
	}

	public static long getTotalEventCountForMultipleVariants(final Connection aConnection, final HashMap<Integer, int[]> allJobVariantRefsMap)
		throws SQLException {
		// The statement is closed by try-with-resources; the result set is closed explicitly after
		// summing.
		try (
			PreparedStatement ps = prepareTotalEventCountStatementForMultipleVariants(aConnection, allJobVariantRefsMap)
		) {
			ResultSet rs = ps.executeQuery();
			int totalEventCount = 0;
			while (rs.next()) {
				// Adds up the event_count column of every matching jobs row into an int, which is
				// widened to long on return.
				totalEventCount += rs.getInt(3);
			}
			rs.close();
			return totalEventCount;
		}
	}

	public static long getTotalRecipientsCount(final Connection aConnection, final Collection<Integer> aRefs)
		throws SQLException {
		// The number of refs decides between " = ?" and an IN list, and it must match the number
		// of values bound below.
		int refsCount = aRefs.size();
		StringBuilder buf = new StringBuilder("SELECT SUM(")
			.append(JobSummariesTable.Col.RECIPIENTS_COUNT.fullName())
			.append(')');
		buf.append(" FROM ").append(JobSummariesTable.name())
			.append(", ").append(JobsTable.name());
		// Joins job summaries to jobs on job ID, so only summaries whose job ref is in aRefs are
		// summed.
		buf.append(" WHERE ").append(JobSummariesTable.Col.JOB_ID.fullName())
			.append(" = ").append(JobsTable.Col.JOB_ID.fullName());
		buf.append(" AND ").append(JobsTable.Col.REF.fullName());
		appendQuestionMarksToSQL(refsCount, buf);
		try (PreparedStatement ps = aConnection.prepareStatement(buf.toString())) {
			int parameterIndex = 1;
			for(int ref : aRefs) {
				ps.setInt(parameterIndex++, ref);
			}
			ResultSet rs = ps.executeQuery();
			// SUM yields one row; a SQL NULL, such as when no rows match, reads as 0 through
			// getLong, and no row also gives 0.
			long totalRecipientsCount = rs.next() ?
				rs.getLong(1) : 0;
			rs.close();
			return totalRecipientsCount;
		}
	}
}
