/*
 * Answers an Ajax request from the report data source form with facts about the selected mail
 * jobs: which of them no longer exist, which tracked event types at least one remaining job can
 * record, and the links, action tags and social media refs available for filtering.
 * performAjaxRequest passes the form's job-to-variants map to getSelectedJobsInfo, which queries
 * the jobs table, checks each cached MailJob through TrackedElementsInfo and, when clicks are
 * possible, queries the URL tables for the links of click-capable jobs. The collected
 * ZSelectedJobsInfo is then written key by key into a DataAjaxResult, with parallel arrays for
 * URLs and actions.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LUIAjaxActionBase;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;
import com.mitevik.lui.report.model.MediaRefCollection;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class DataSourceDefinitionJobsUpdateAjaxAction extends LUIAjaxActionBase {
	/**
	 * Keys under which the response fields are written; the seven boolean flags are always
	 * present, the remaining keys only when their data is non-empty.
	 */
	public static final String SOME_SUPPORT_OPEN_UPS_RESULT_VALUE = "someJobsSupportOpenUps";
	public static final String SOME_SUPPORT_CLICKS_RESULT_VALUE = "someJobsSupportClicks";
	public static final String SOME_SUPPORT_ACTIONS_RESULT_VALUE = "someJobsSupportActions";
	public static final String SOME_SUPPORT_FORWARD_TO_FRIEND_RESULT_VALUE = "someJobsSupportForwardToFriend";
	public static final String SOME_SUPPORT_SOCIAL_SHARE_TRACKING_RESULT_VALUE = "someJobsSupportSocialShareTracking";
	public static final String SOME_SUPPORT_SOCIAL_SUBSCRIBE_TRACKING_RESULT_VALUE = "someJobsSupportSocialSubscribeTracking";
	public static final String SOME_SUPPORT_UNSUBSCRIBE_TRACKING_RESULT_VALUE = "someJobsSupportUnsubscribeTracking";
	public static final String DELETED_JOBS_RESULT_VALUE = "deletedJobs";
	/**
	 * The five URL keys are written as parallel arrays in the order of mUrlInfos, so the entries
	 * at one index across them describe the same link.
	 */
	public static final String URL_REFS_RESULT_VALUE = "urlRefs";
	public static final String SOCIAL_MEDIA_REFS_RESULT_VALUE = "socialMediaRefs";
	public static final String URLS_RESULT_VALUE = "urls";
	public static final String URL_ALIASES_RESULT_VALUE = "aliases";
	public static final String LINK_DISPLAY_TEXTS_RESULT_VALUE = "linkDisplayTexts";
	public static final String SPECIAL_URL_TYPES_RESULT_VALUE = "specialUrlTypes";
	/**
	 * The three action keys likewise form parallel arrays in the order of mActions.
	 */
	public static final String ACTION_IDS = "actionIDs";
	public static final String ACTION_IDS_AS_TEXT = "actionIDsAsText";
	public static final String ACTION_NAMES = "actionNames";

	@Override
	protected AjaxResult performAjaxRequest(HttpServletRequest pRequest, ActionForm pForm, HttpServletResponse pResponse) throws InvalidUsageException, InternalServerException {
		// Restore user data from session.
		HttpSession session = pRequest.getSession();
		// The user is needed later for the hosted server context, the social media refs and the
		// action tracking settings.
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

		// Determine which jobs have been deleted and what the remaining ones support
		DataSourceDefinitionForm dataSourceForm = (DataSourceDefinitionForm)pForm;
		// The selected variants map is keyed by job ref; each value lists content variant refs for
		// that job.
		ZSelectedJobsInfo selectedJobsInfo = getSelectedJobsInfo(dataSourceForm.getmSelectedVariants(), dataSourceForm.ismIncludeAllForwardLevels(), user, LUIMain.getBundle(session), ViewMailJobVariantInfo.get(session));

		// Send response
		DataAjaxResult result = new DataAjaxResult();

		// Write the results
		result.writeBoolean(SOME_SUPPORT_OPEN_UPS_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportOpenUps);
		result.writeBoolean(SOME_SUPPORT_CLICKS_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportClicks);
		result.writeBoolean(SOME_SUPPORT_ACTIONS_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportActions);
		result.writeBoolean(SOME_SUPPORT_FORWARD_TO_FRIEND_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportForwardToFriend);
		result.writeBoolean(SOME_SUPPORT_SOCIAL_SHARE_TRACKING_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportSocialShareTracking);
		result.writeBoolean(SOME_SUPPORT_SOCIAL_SUBSCRIBE_TRACKING_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportSocialSubscribeTracking);
		result.writeBoolean(SOME_SUPPORT_UNSUBSCRIBE_TRACKING_RESULT_VALUE, selectedJobsInfo.mSomeJobsSupportUnsubscribeTracking);
		// The key is left out entirely when every selected job still exists.
		if (!selectedJobsInfo.mJobs.isEmpty())
			result.writeIntCollection(DELETED_JOBS_RESULT_VALUE, selectedJobsInfo.mJobs);
		if (!selectedJobsInfo.mUrlInfos.isEmpty()) {
			result.writeIntStream(URL_REFS_RESULT_VALUE, selectedJobsInfo.mUrlInfos.stream().map(pUrlInfo -> pUrlInfo.ref));
			result.writeStringStream(URLS_RESULT_VALUE, selectedJobsInfo.mUrlInfos.stream().map(pUrlInfo -> pUrlInfo.name));
			result.writeStringStream(URL_ALIASES_RESULT_VALUE, selectedJobsInfo.mUrlInfos.stream().map(pUrlInfo -> pUrlInfo.alias));
			result.writeStringStream(LINK_DISPLAY_TEXTS_RESULT_VALUE, selectedJobsInfo.mUrlInfos.stream().map(pUrlInfo -> pUrlInfo.displayText));
			// A null entry is kept for ordinary links so this array stays aligned with the other
			// URL arrays.
			result.writeStringStream(SPECIAL_URL_TYPES_RESULT_VALUE, selectedJobsInfo.mUrlInfos.stream().map(pUrlInfo -> pUrlInfo.specialUrlType == null ? null : pUrlInfo.specialUrlType.toString()));
		}
		if (!selectedJobsInfo.mActions.isEmpty()) {
			result.writeIntStream(ACTION_IDS, selectedJobsInfo.mActions.stream().map(ActionTrackingTag::getmID));
			result.writeStringStream(ACTION_IDS_AS_TEXT, selectedJobsInfo.mActions.stream().map(ActionTrackingTag::getIDAsText));
			result.writeStringStream(ACTION_NAMES, selectedJobsInfo.mActions.stream().map(ActionTrackingTag::getmName));
		}
		// mMediaRefs is only set after the jobs query runs, so it stays null when no jobs were
		// selected and the key is then omitted.
		String jsonSocialMediaRefs = selectedJobsInfo.mMediaRefs != null ? selectedJobsInfo.mMediaRefs.toJSON() : null;
		if (jsonSocialMediaRefs != null)
			result.writeString(SOCIAL_MEDIA_REFS_RESULT_VALUE, jsonSocialMediaRefs);

		return result;
	}

	/**
	 * Starts with every selected ref in mJobs and removes each one found both in the jobs table
	 * and in the job cache, so what remains is the deleted set. Flags are OR-ed over the remaining
	 * jobs. URLs are read only if a job supports clicks, and action tags only if one supports
	 * actions.
	 */
	public static ZSelectedJobsInfo getSelectedJobsInfo(HashMap<Integer, int[]> pVariantData, boolean pIncludeAllForwardLevels, User pUser, ResourceBundle pBundle, ViewMailJobVariantInfo pVariantInfo) throws InternalServerException {
		ZSelectedJobsInfo selectedJobsInfo = new ZSelectedJobsInfo();
		// A null map leaves mJobs empty, so the method returns before any database work.
		if (pVariantData != null)
			selectedJobsInfo.mJobs.addAll(pVariantData.keySet());
		if (selectedJobsInfo.mJobs.isEmpty())
			return selectedJobsInfo; // No jobs selected, nothing to check

		// Try-with-resources closes the statement and connection on every exit, including when the
		// SQL exception is wrapped below.
		try (Connection conn = LUIMain.getMainDBConnection();
			 Statement stat = conn.createStatement();) {

			// Step I. Determine what jobs have been deleted from the selection and what functionality is supported by existing jobs
            String conditions = ReportDataSource.getVariantConditionsForMultipleVariants(pVariantData, "ref", "content_variant_ref");

            String query = "select ref, content_variant_ref, job_id from " + JobsTable.name() + " where ";

            ResultSet jobsResult = pVariantData == null ? null : stat.executeQuery(query + conditions);
            JobCache jobCache = LUIMain.getJobCache();
			Map<Integer, Vector<Integer>> variantsByJobClicks = new HashMap<>();
			// Every job id from the query is kept, even for jobs missing from the cache, and all
			// of them are handed to MediaRefCollection.
			Vector<String> jobIds = new Vector<>();
			Vector<MailJob> clickJobs = new Vector<>();
			if (jobsResult != null) {
				String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(pUser);
				while (jobsResult.next()) {
					int ref = jobsResult.getInt(1);
					int contentVariantRef = jobsResult.getInt(2);
					String jobId = jobsResult.getString(3);
					jobIds.add(jobId);
					// A cache miss leaves the ref in mJobs, so that job is reported as deleted.
					MailJob job = jobCache.getJob(jobId);
					if (job == null)
						continue; // Cannot return it, we need remaining IDs!
					selectedJobsInfo.mJobs.remove(ref); // Not deleted job, remove from deleted set

					// Check flags
					TrackedElementsInfo trackedElementsInfo = new TrackedElementsInfo(job, contentVariantRef);
					// Each flag only ever moves from false to true: if the first job cannot track
					// opens but the second can, the flag ends true and stays true for later jobs.
					selectedJobsInfo.mSomeJobsSupportOpenUps = selectedJobsInfo.mSomeJobsSupportOpenUps || trackedElementsInfo.isPossible(EventType.OPEN_UP, pIncludeAllForwardLevels);
					selectedJobsInfo.mSomeJobsSupportClicks = selectedJobsInfo.mSomeJobsSupportClicks || trackedElementsInfo.isPossible(EventType.CLICK, pIncludeAllForwardLevels);
					selectedJobsInfo.mSomeJobsSupportActions = selectedJobsInfo.mSomeJobsSupportActions || trackedElementsInfo.isPossible(EventType.ACTION, pIncludeAllForwardLevels);
					selectedJobsInfo.mSomeJobsSupportForwardToFriend = selectedJobsInfo.mSomeJobsSupportForwardToFriend || trackedElementsInfo.isPossible(EventType.EMAIL_FORWARD, pIncludeAllForwardLevels);
					selectedJobsInfo.mSomeJobsSupportSocialShareTracking = selectedJobsInfo.mSomeJobsSupportSocialShareTracking || trackedElementsInfo.isPossible(EventType.SOCIAL_SHARE, pIncludeAllForwardLevels);
					selectedJobsInfo.mSomeJobsSupportSocialSubscribeTracking = selectedJobsInfo.mSomeJobsSupportSocialSubscribeTracking || trackedElementsInfo.isPossible(EventType.SOCIAL_SUBSCRIBE, pIncludeAllForwardLevels);
					selectedJobsInfo.mSomeJobsSupportUnsubscribeTracking = selectedJobsInfo.mSomeJobsSupportUnsubscribeTracking || trackedElementsInfo.isPossible(EventType.UNSUBSCRIBE, pIncludeAllForwardLevels);

					// Only jobs that can record clicks contribute links, both to the URL query and
					// to the link-text lookup.
					if (trackedElementsInfo.isPossible(EventType.CLICK, pIncludeAllForwardLevels)) {
						clickJobs.add(job);
						// A value above -1 names a specific content variant; otherwise the job is
						// mapped to null. For rows (7,2),(7,3) the map gets 7→[2,3]. For (8,-1)
						// then (8,5) the null is kept. For (8,5) then (8,-1) the put overwrites
						// the list with null, so a null entry wins in either order.
						if (contentVariantRef > -1) {
							// computeIfAbsent treats a null mapping as absent, so a later variant
							// row for a job first seen without a variant is skipped to keep that
							// null.
							if (!variantsByJobClicks.containsKey(ref) || variantsByJobClicks.get(ref) != null)
								variantsByJobClicks.computeIfAbsent(ref, k -> new Vector<Integer>()).add(contentVariantRef);
						} else {
							// No specific variant: the job is queried without a variant restriction
							variantsByJobClicks.put(ref, null);
						}
					}

				}
				// Built from all job ids read, before any URL processing.
				selectedJobsInfo.mMediaRefs = new MediaRefCollection(jobIds, pBundle, conn, pUser);

				// Step II. Read the possible URLs info
				if (selectedJobsInfo.mSomeJobsSupportClicks) {
					// The same statement is reused for the URL query, so the jobs result is closed
					// first.
					jobsResult.close();

					// Converts the vectors to the same int-array map shape as the form input, with
					// null kept as "no variant restriction", so the shared condition builder can
					// be used on the map table columns.
					HashMap<Integer, int[]> variantData = new HashMap<>();
					for (Map.Entry<Integer, Vector<Integer>> item : variantsByJobClicks.entrySet()) {
						if (item.getValue() != null) {
							variantData.put(item.getKey(), item.getValue().stream().mapToInt(Integer::intValue).toArray());
						} else {
							variantData.put(item.getKey(), null);
						}
					}

					String variantCondition = ReportDataSource.getVariantConditionsForMultipleVariants(variantData, "map.job_ref", "map.content_variant_ref");

					// Joins URLs to the job-URL map; distinct stops one URL used by several jobs
					// or variants from being listed twice.
					query = "select distinct urls.ref, urls.url, urls.url_alias from " + URLTable.name() + " urls, " + JobURLMapTable.name() + " map where urls.ref = map.url_ref" + " and ";

					ResultSet urlResult = stat.executeQuery(query + variantCondition);
					while (urlResult.next()) {
						int urlRef = urlResult.getInt(1);
						String url = urlResult.getString(2);
						String aliasCandidate = urlResult.getString(3);
						// A null alias is sent to the client as an empty string, but getLinkText
						// receives the raw value so a null alias still matches a link whose alias
						// is null.
						String alias = aliasCandidate == null || urlResult.wasNull() ? "" : aliasCandidate;
						// When the URL is recognised as a special URL for this server context, its
						// id, type and name replace the raw URL and looked-up link text.
						SpecialUrlDetails specialUrlDetails = SpecialUrlDetails.fromURL(url, subscriberPagesServerContext);
						String name, displayText;
						SpecialUrlType specialUrlType;
						if (specialUrlDetails != null) {
							name = specialUrlDetails.id();
							specialUrlType = specialUrlDetails.type();
							displayText = specialUrlDetails.name();
						} else {
							name = url;
							specialUrlType = null;
							// Ordinary URLs get display text from the tracked links of the
							// click-capable jobs, or an empty string when the texts differ or none
							// exist.
							displayText = getLinkText(pVariantInfo, clickJobs, url, aliasCandidate);
						}
						selectedJobsInfo.mUrlInfos.add(new UrlInfo(name, alias, urlRef, specialUrlType, displayText));
					}
				}
				// Read the action tags
				if (selectedJobsInfo.mSomeJobsSupportActions) {
					// Action tags come from the user's settings as a whole, not from the
					// individual jobs.
					ActionTrackingSettings actionSettings = ActionTrackingSettings.get(pUser);
					actionSettings.getActionTags().forEachRemaining(tag -> selectedJobsInfo.mActions.add(tag));
				}
			}
		} catch (SQLException | ZXObjectStoreException e) {
			// Both database and object-store failures surface as one internal server error
			// carrying the cause.
			throw new InternalServerException("Error reading jobs", e);
		}

		// Done!
		return selectedJobsInfo;
	}

	/**
	 * Returns the linkText if all the jobs with the same linkUrl from current variant of ViewMailJobVariantInfo set the same linkText; otherwise, returns ""
	 *
	 * @param pVariantInfo - the object storing the currently selected variants
	 * @param pClickJobs - the vector with jobs having the CLICK element
	 * @param pLinkUrl - the url to match against ZLinkInfo
	 * @param pLinkAlias - the alias to match against ZLinkInfo
	 * @return the linkText
	 */
	@NotNull
	private static String getLinkText(ViewMailJobVariantInfo pVariantInfo, Vector<MailJob> pClickJobs, String pLinkUrl, String pLinkAlias) {
		// Stays null until the first non-empty matching link text is seen.
		String result = null;
		for (MailJob job : pClickJobs) {
			// Only jobs in the HANDLED_OK state are consulted; others are skipped rather than
			// ending the search.
			if (job == null || job.getmState() != StateType.HANDLED_OK)
				continue;
			// Each job is checked in whichever content variant is currently selected for it in the
			// view.
			int contentVariantRef = pVariantInfo.getSelectedContentVariantRef(job);
			for (ZLinkInfo link : job.getContentVariants().getTrackedLinks(contentVariantRef)) {
				String linkText = null;
				if (pLinkUrl.equals(link.mUrl) && Util.areObjectsEqual(pLinkAlias, link.mAlias)) {
					linkText = link.mLinkText;
				}
				// Empty or non-matching texts are ignored. If job A says "Buy" and job B says
				// "Buy", the result is "Buy"; if B says "Order" instead, the method returns "" at
				// once.
				if (linkText != null && !linkText.isEmpty()) {
					if (result == null)
						result = linkText;
					else if (!result.equals(linkText))
						return "";
				}
			}
		}
		return result != null ? result : "";
	}

	/**
	 * One link as sent to the client: name is the URL or special id, alias is never null, ref is
	 * the URL table ref, and specialUrlType is null for ordinary links.
	 */
	public record UrlInfo(String name, String alias, int ref, SpecialUrlType specialUrlType, String displayText) {
	}

	/**
	 * Information about selected jobs
	 */
	public static class ZSelectedJobsInfo {
		/**
		 * Each flag starts false and becomes true when any remaining job supports that event type.
		 */
		public boolean mSomeJobsSupportOpenUps;
		public boolean mSomeJobsSupportClicks;
		public boolean mSomeJobsSupportActions;
		public boolean mSomeJobsSupportForwardToFriend;
		public boolean mSomeJobsSupportSocialShareTracking;
		public boolean mSomeJobsSupportSocialSubscribeTracking;
		public boolean mSomeJobsSupportUnsubscribeTracking;
		/**
		 * Being a sorted set, it yields the deleted refs in ascending order and without
		 * duplicates.
		 */
		public TreeSet<Integer> mJobs = new TreeSet<>(); // Initially contains all jobs and later removes ones that exist
		/**
		 * Filled only when at least one job supports clicks.
		 */
		public Vector<UrlInfo> mUrlInfos = new Vector<>();
		public Vector<ActionTrackingTag> mActions = new Vector<>();
		/**
		 * Null when no jobs were selected.
		 */
		public MediaRefCollection mMediaRefs;
	}

}
