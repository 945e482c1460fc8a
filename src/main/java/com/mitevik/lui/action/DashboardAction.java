/*
 * Serves a dashboard: performAction stores one setting change from the request in the session's
 * dashboard settings form and forwards to "home", and static helpers compute the figures the
 * dashboard shows. The figures are job, recipient, list-posting, report, event, list-container,
 * hosted-list and member counts, the remaining send quota, and tracking data for recent jobs. Most
 * count helpers first turn admin status plus an optional CacheScope into a UserChoice or a
 * ZCacheScopeFilterSettings, and they log and return -1 on failure instead of throwing. Tracking
 * data is built in three passes: collect job details under the gatekeeper, query the events
 * tables, then assemble the results and store refreshed buffered counts.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareFilter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIteratorWrapper;
import com.mitevik.lib.util.FilteredExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.ProcessingExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.ReportSummariesTable;
import com.mitevik.lui.db.tables.SubscriberCountStatsTable;
import com.mitevik.lui.form.DashboardSettingsForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ComparableCacheScope;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobIteratorBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.BufferedMailJobEventCounts;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action whose instance method only changes dashboard settings; every statistic helper is
 * static and takes the user, the scope and, where SQL is needed, an open main database connection
 * that the caller owns and closes.
 */
public class DashboardAction extends ExceptionAwareAction {
	//Constants
	private enum UserChoice {
		USER, ADMIN_ALL, ADMIN_NO_OWNER, ADMIN_GROUP, ADMIN_USER
	};
	
 	/**
 	 * Request parameter names; performAction acts on only the first of them present, checked in
 	 * the order switch-sections, dueNext, upcoming, deliveries.
 	 */
 	public static final String JOBS_DUE_NEXT_PARAM = "dueNext";
 	public static final String UPCOMING_JOBS_PARAM = "upcoming";
 	public static final String RECENT_DELIVERIES_PARAM = "deliveries";
 	public static final String SWITCH_SECTIONS_PARAM_PREDECESSOR = "switchSectionsPredecessor";
 	public static final String SWITCH_SECTIONS_PARAM_SUCCESSOR = "switchSectionsSuccessor";

	@Override
	public ActionForward performAction(final ActionMapping pMapping,
			final ActionForm pForm, final HttpServletRequest pRequest, final HttpServletResponse pResponse)
			throws InternalServerException, IOException, ServletException, ActionUserInputException, ActionException, InvalidUsageException {

		HttpSession session = pRequest.getSession();
		PreferencesUser prefs = PreferencesUser.getFromSession(session);
		
		// A submitted DashboardSettingsForm is not applied here; the request just returns to the
		// home page unchanged.
		if(pForm instanceof DashboardSettingsForm){
			return pMapping.findForward("home");
		}
		
		// Changes go to the form kept in the session under "dashboardSettingsForm", not to pForm,
		// together with the user's preferences object so the form can persist them.
		DashboardSettingsForm settingsForm = (DashboardSettingsForm)LUIMain.getFromSessionSafely(session, "dashboardSettingsForm");
		try{
			// The branches form a strict precedence: if both a switch and a dueNext parameter are
			// sent, only the switch is applied, and a request carrying none of them is rejected as
			// invalid usage.
			if(pRequest.getParameter(SWITCH_SECTIONS_PARAM_PREDECESSOR) != null){
				// Both parameter values must be exact Section constant names; Enum.valueOf throws
				// IllegalArgumentException for any other name, which the catch below turns into
				// InvalidUsageException.
				settingsForm.switchSections(
						DashboardSettingsForm.Section.valueOf(pRequest.getParameter(SWITCH_SECTIONS_PARAM_PREDECESSOR)),
						DashboardSettingsForm.Section.valueOf(pRequest.getParameter(SWITCH_SECTIONS_PARAM_SUCCESSOR)),
						prefs);
			}
			else if(pRequest.getParameter(JOBS_DUE_NEXT_PARAM) != null){
				// Integer.parseInt throws NumberFormatException, a subclass of
				// IllegalArgumentException, so a value such as "ten" is reported as invalid usage
				// like a bad section name.
				settingsForm.updateJobsDueNextCount(Integer.parseInt(pRequest.getParameter(JOBS_DUE_NEXT_PARAM)), prefs);
			}
			else if(pRequest.getParameter(UPCOMING_JOBS_PARAM) != null){
				settingsForm.updateUpcomingJobsCount(Integer.parseInt(pRequest.getParameter(UPCOMING_JOBS_PARAM)), prefs);
			}
			else if(pRequest.getParameter(RECENT_DELIVERIES_PARAM) != null){
				settingsForm.updateRecentDeliveriesCount(Integer.parseInt(pRequest.getParameter(RECENT_DELIVERIES_PARAM)), prefs);
			}
			else{
				throw new InvalidUsageException();
			}
		}
		catch(IllegalArgumentException e){
			throw new InvalidUsageException();
		}
		
		return pMapping.findForward("home");
	}
	
	/**
	 * Non-admins are always USER whatever scope is passed; for admins a null scope means all
	 * objects, the NOBODY constant (compared by identity) means unowned objects, and any other
	 * scope is a group or a single user depending on isGroupScope.
	 */
	private static UserChoice getUserChoice(
			final User pUser,
			final CacheScope pCacheScope){
		if(!pUser.isAdmin()){
			return UserChoice.USER;
		}
		else{
			if(pCacheScope == null){
				return UserChoice.ADMIN_ALL;
			}
			else if(pCacheScope == CacheScope.NOBODY){
				return UserChoice.ADMIN_NO_OWNER;
			}
			else{
				if(pCacheScope.isGroupScope()){
					return UserChoice.ADMIN_GROUP;
				}
				else{
					return UserChoice.ADMIN_USER;
				}
			}
		}
	}

	/**
	 * Builds the job filter for the same five cases as getUserChoice, branch for branch, so a
	 * change to one mapping must be mirrored in the other; for a non-admin the scope argument is
	 * ignored and the filter comes from the user alone.
	 */
	private static ZCacheScopeFilterSettings getScopeFilter(final User pUser, final CacheScope pCacheScope){
		if(!pUser.isAdmin()){
			return ZCacheScopeFilterSettings.createForUser(pUser);
		}
		else{
			if(pCacheScope == null){
				return new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS);
			}
			else if(pCacheScope == CacheScope.NOBODY){
				return new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN);
			}
			else{
				if(pCacheScope.isGroupScope()){
					// A group scope filters on owners in that group, while an admin viewing one
					// user filters on jobs where that user ref holds any right.
					return new ZCacheScopeFilterSettings(pCacheScope.getmGroup(), JobFilterType.OWNER_IS_IN_SELECTED_GROUP);
				}
				else{
					return new ZCacheScopeFilterSettings(pCacheScope.getmRef(), JobFilterType.USER_HAS_ANY_RIGHT);
				}
			}
		}
	}

	/**
	 * True only for a non-admin holding the CREATE right who sees no jobs at all and has some way
	 * to pick recipients: CSV for mail jobs or LUI_DB for target groups, or else hosted lists.
	 */
	public static boolean isCreateJobHintShown(final User pUser,
			final RecipientsType.RestrictionsChecker pRestrictionsChecker, 
			final RecipientsType.RecipientsTypeAvailabilityChecker pAvailabilityChecker, 
			final Connection pMainDatabaseConnection)
					throws SQLException, InternalServerException {
		boolean result = false;
		if (!pUser.isAdmin() && pUser.hasUserRight(UserRightType.CREATE)) {
			// A count of zero or below means the user has no jobs yet; with null for the job list
			// the count is not restricted to one list type.
			if (JobCache.getJobCount(null, ZCacheScopeFilterSettings.createForUser(pUser), null, null, pMainDatabaseConnection) <= 0) {
				boolean hasAvailableRecipientsSource = pRestrictionsChecker.isAllowedForMailJob(RecipientsType.CSV, pAvailabilityChecker) || pRestrictionsChecker.isAllowedForTargetGroup(RecipientsType.LUI_DB, pAvailabilityChecker);
				if (!hasAvailableRecipientsSource) {
					// Falls back to simple hosted lists only when CSV and LUI_DB are both
					// unavailable; if SIMPLE_HOSTED is allowed the user must own at least one list
					// container, and if it is not allowed the ternary yields true.
					hasAvailableRecipientsSource = pRestrictionsChecker.isAllowedForMailJob(RecipientsType.SIMPLE_HOSTED, pAvailabilityChecker) ?
							LUIMain.getListContainerCache().getEntrySeqNosOrdered(pUser).hasNext() : true;
				}

				if (hasAvailableRecipientsSource) {
					result = true;
				}
			}
		}

		return result;
	}
	
	/**
	 * True for a non-admin allowed to manage datasets when simple hosted recipients are permitted
	 * and the user has no list container yet; false in every other case, including for all admins.
	 */
	public static boolean isCreateSubscriberListHintShown(final User pUser,
			final RecipientsType.RestrictionsChecker pRestrictionsChecker, 
			final RecipientsType.RecipientsTypeAvailabilityChecker pAvailabilityChecker) throws InternalServerException {
		if(!pUser.isAdmin() && pUser.hasUserRight(UserRightType.ADMIN_DATASETS)){
			return pRestrictionsChecker.isAllowedForMailJob(RecipientsType.SIMPLE_HOSTED, pAvailabilityChecker) ?
				!LUIMain.getListContainerCache().getEntrySeqNosOrdered(pUser).hasNext() : false;
		}
		
		return false;
	}
	
	/**
	 * Job count for one job list under the scope filter; -1 signals an error that was already
	 * logged and notified, so callers must treat a negative value as unknown rather than as a
	 * count.
	 */
	public static long getStandardJobCount(final User pUser, final CacheScope pCacheScope, final JobListType pList, final Connection pMainDatabaseConnection){
		try{
			return JobCache.getJobCount(pList, getScopeFilter(pUser, pCacheScope), null, null, pMainDatabaseConnection);
		}
		catch(SQLException | InternalServerException e){
			LUIMain.sLogger.logAndNotify(null, pUser,
					"Error determining job count: " + Util.getStackTrace(e));
			
			return -1;
		}
	}

	/**
	 * Reads the recipients_count column of every handled job visible under the scope filter and
	 * adds the rows up in Java; for three jobs with 100, 250 and 0 recipients the result is 350,
	 * and no matching jobs gives 0.
	 */
	public static long getRecipientsCount(final User pUser, final CacheScope pCacheScope, final Connection pMainDatabaseConnection){
		try{
			String clause = "summaries.recipients_count";
			
			
			try(
				PreparedStatement selectStatement = JobIteratorBase.getJobSelectStatement(
					clause,
					JobListType.HANDLED,
					getScopeFilter(pUser, pCacheScope),
					null,
					null,
					-1L,
					-1L,
					pMainDatabaseConnection,
					false,
					true,
					null,
					false);
			){
				return getSumCountFromMultiRowResult(selectStatement);
			}
		}
		catch(SQLException | InternalServerException e){
			LUIMain.sLogger.logAndNotify(null, pUser, "Error determining job count: "+Util.getStackTrace(e));
			
			return -1;
		}
	}

	/**
	 * Counts handled jobs whose recipients type is LISTSERV_LIST with a single count(*) row; any
	 * SQL or server error is logged and yields -1.
	 */
	public static long getListPostingsCount(final User pUser, final CacheScope pCacheScope, final Connection pMainDatabaseConnection){
		try{
			try(
				PreparedStatement selectStatement = JobIteratorBase.getJobSelectStatement(
					"count(*)",
					JobListType.HANDLED,
					getScopeFilter(pUser, pCacheScope),
					null,
					null,
					-1L,
					-1L,
					pMainDatabaseConnection,
					true,
					true,
					RecipientsType.LISTSERV_LIST,
					false);
			){
				return getValueFromResult(selectStatement);
			}
		}
		catch(SQLException | InternalServerException e){
			LUIMain.sLogger.logAndNotify(null, pUser, "Error determining job count: "+Util.getStackTrace(e));
			
			return -1;
		}
	}

 	/**
 	 * Counts reports visible in the chosen situation; most cases walk a ReportCache iterator and
 	 * count its elements, and only the admin-wide case asks the database directly.
 	 */
 	public static long getReportsCount(final User pUser, final CacheScope pCacheScope, final Connection pMainDatabaseConnection){
		PreparedStatement statement = null;
		try{
			UserChoice choice = getUserChoice(pUser, pCacheScope);
			switch(choice){
				case USER:{
					ReportCache.ReportIterator iterator = new ReportCache.ReportIterator(pUser, ReportCache.FilterType.USER_HAS_ANY_RIGHT);
					return Util.countIteratorElements(iterator);
				}
				case ADMIN_USER:{
					ReportCache.ReportIterator iterator = new ReportCache.ReportIterator(pCacheScope, ReportCache.FilterType.USER_HAS_ANY_RIGHT);
					return Util.countIteratorElements(iterator);
				}
				// With no restriction every row of the report summaries table counts, so a plain
				// count(*) avoids iterating the cache; this is the only case that opens a
				// statement, closed in the finally block.
				case ADMIN_ALL:{
					statement = pMainDatabaseConnection.prepareStatement(
							"select count(*) from "+ReportSummariesTable.name());
					
					return getValueFromResult(statement);
				}
				case ADMIN_NO_OWNER:{
					ReportCache.ReportIterator iterator = new ReportCache.ReportIterator(null, ReportCache.FilterType.CREATOR_IS_UNKNOWN);
					return Util.countIteratorElements(iterator);
				}
				case ADMIN_GROUP:{
					ReportCache.ReportIterator iterator = new ReportCache.ReportIterator(pCacheScope, ReportCache.FilterType.VISIBLE_TO_SCOPE);
					return Util.countIteratorElements(iterator);
				}
			}
			// Reached only if a UserChoice constant is added without a matching case above; the
			// switch covers all five current constants.
			throw new Error();
		}
		catch(SQLException | ExceptionAwareIterator.IteratorException | InternalServerException e){
			LUIMain.sLogger.logAndNotify(null, pUser, "Error determining report count: "+Util.getStackTrace(e));
			
			return -1;
		}
		finally{
			if(statement != null){
				try{
					statement.close();
				}
				catch(Exception e){
				}
			}
		}
	}

	/**
	 * Builds a query returning one row per handled, non-test job visible under the filter, with
	 * the job's event_count in column 1. Conditions and their bind values must be added in the
	 * same order, because the placeholders are bound from dataItems by position.
	 */
	private static PreparedStatement getEventsCountSelectStatement(
			final ZCacheScopeFilterSettings pScopeFilter,
			final Connection pMainDatabaseConnection) 
					throws InternalServerException, SQLException {
		Vector<Object> dataItems = new Vector<Object>();
		StringBuilder conditionBuffer = JobIteratorBase.getJobSelectWhereClause(
			dataItems,
			pScopeFilter,
			null,
			null,
			JobListType.HANDLED,
			-1,
			-1,
			true,
			null);
		
		TableJoinTree tableJoinTree;
		SystemDatabasePlugin mainDatabasePlugin = LUIMain.getMainDBPlugin();
		String selectedColumns = "jobs.event_count";
		
		// Summaries are joined to jobs so event_count can be read; the like pattern with the %
		// wildcard drops every job whose full ID starts with TEST-.
		tableJoinTree = new TableJoinTree(JobSummariesTable.name()+" summaries", JobsTable.name()+" jobs", "summaries.job_id", "jobs.job_id", false);
		JobIteratorBase.addCondition(conditionBuffer, "jobs.full_job_id not like ?");
		dataItems.add("TEST-%");
		
		String joinString;
		// For unowned jobs no rights join is needed: a job qualifies only when the rights table
		// holds no row for it.
		if(pScopeFilter.mFilterType == JobFilterType.OWNER_UNKNOWN){
			JobIteratorBase.addCondition(conditionBuffer, "not exists(select rights.job_id from "+JobRightsTable.name()+" rights where rights.job_id = summaries.job_id)");
			
			joinString = mainDatabasePlugin.getJoin(selectedColumns, tableJoinTree, conditionBuffer.toString());
		}
		else{
			String extraClause = "";
			// The rights table is joined only for filters that check rights or group ownership;
			// other filter types query summaries and jobs alone.
			if(pScopeFilter.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT || pScopeFilter.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP){
				tableJoinTree = new TableJoinTree(tableJoinTree, JobRightsTable.name() + " rights", "summaries.job_id", "rights.job_id", true);
				
				// Grouping by job keeps one row per job even when several rights rows match, so
				// summing column 1 counts each job's events once; the extra count column is only
				// there to make the grouped select valid and is not read.
				if(pScopeFilter.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP){
					extraClause = " group by jobs.job_id, "+selectedColumns;
					selectedColumns += ", count(rights.user_ref)";
				}
			}
			joinString = mainDatabasePlugin.getJoin(selectedColumns, tableJoinTree, conditionBuffer.toString()) + extraClause;
		}
		
		return DBUtil.createPreparedStatement(joinString, dataItems, pMainDatabaseConnection);
	}

	/**
	 * Sums column 1 over all rows; an empty result gives 0 and an SQL NULL is read by getLong as
	 * 0, so it adds nothing. The result set is closed when the caller closes the statement.
	 */
	protected static long getSumCountFromMultiRowResult(final PreparedStatement pStatement) throws SQLException {
		long result = 0;
		ResultSet selectionResults = pStatement.executeQuery();
		while(selectionResults.next()){
			result += selectionResults.getLong(1);
		}
		
		return result;
	}

	/**
	 * Returns column 1 of the first row only, or 0 when there is none; an SQL sum over no rows
	 * returns one NULL row, which getLong also reads as 0.
	 */
	private static long getValueFromResult(final PreparedStatement pStatement) throws SQLException {
		ResultSet selectionResults = pStatement.executeQuery();
		return selectionResults.next() ? selectionResults.getLong(1) : 0;
	}

	/**
	 * Total tracking events over all handled jobs in scope, summed per job row from
	 * getEventsCountSelectStatement; any failure is logged and returns -1.
	 */
	public static long getEventsCount(final User pUser, final CacheScope pCacheScope, final Connection pMainDatabaseConnection) {
		ZCacheScopeFilterSettings scopeFilter = getScopeFilter(pUser, pCacheScope);
		try{
			try(
				PreparedStatement selectStatement = getEventsCountSelectStatement(
					scopeFilter,
					pMainDatabaseConnection);
			){
				return getSumCountFromMultiRowResult(selectStatement);
			}
		}
		catch(SQLException | InternalServerException e){
			LUIMain.sLogger.logAndNotify(null, pUser,
					"Error determining recipients count: "+Util.getStackTrace(e));
			
			return -1;
		}
	}
	
	/**
	 * Returns a lazy iterator over the list containers of a scope: sequence numbers come from the
	 * cache, and each is mapped back to its entry only when the caller advances. Filtering applies
	 * only when the scope is a User; group scopes and null are passed through unfiltered.
	 */
	private static ExceptionAwareIterator<ListContainer> getListContainers(
			final CacheScope pCacheScope,
			final boolean pFilterByMultiHostedListsAvailability) throws InternalServerException {
		ListContainerCache cache = LUIMain.getListContainerCache();
		ExceptionAwareIteratorWrapper wrapped = new ExceptionAwareIteratorWrapper(
				cache.getEntrySeqNosOrdered(pCacheScope));
		// For a User, an entry is kept only if it exists and the user holds any right on it; when
		// pFilterByMultiHostedListsAvailability is set, containers in SINGLE membership mode are
		// dropped as well.
		FilteredExceptionAwareIterator filteredListContainerIterator = new FilteredExceptionAwareIterator<>(wrapped, pSeqNo -> {
			if(pCacheScope instanceof User){
				try{
					ListContainer entry = cache.getEntry(pCacheScope, (String)pSeqNo);
					
					return entry != null && entry.hasAnyRight((User)pCacheScope) &&
							(!pFilterByMultiHostedListsAvailability || entry.getMembershipAreaMode() != MembershipAreaMode.SINGLE);
				}
				catch (InternalServerException e){
					// The filter cannot throw the checked InternalServerException, so it is
					// wrapped and comes back to the caller as an iterator exception.
					throw new ExceptionAwareFilter.UnableToFilterElementException(e);
				}
			}
			else{
				return true;
			}
		});
		
		// The entry is fetched a second time here, and it may be gone by then, so callers must
		// still check each element for null.
		return new ProcessingExceptionAwareIterator<>(
				filteredListContainerIterator, pSeqNo -> {
					return cache.getEntry(pCacheScope, (String)pSeqNo);
				});
	}

	/**
	 * Counts list containers that allow more than one membership area; a user without dataset
	 * access gets 0, and any iterator or server error is logged and returns -1.
	 */
	public static long getMultiListContainerCount(final User pUser, final CacheScope pCacheScope) {
		try {
			try {
				long result;
				ListContainerCache cache = LUIMain.getListContainerCache();
				{
					UserChoice choice = getUserChoice(pUser, pCacheScope);
					CacheScope effectiveScope = null;
					
					switch(choice){
						case USER:{
							if(!HostedUtil.canAccessDatasets(pUser)){
								return 0;
							}
							effectiveScope = pUser;
							
							break;
						}
						case ADMIN_USER:{
							// The scope is resolved to its User object so that getListContainers
							// applies the per-user rights filter rather than passing everything
							// through.
							effectiveScope = LUIMain.getUserCache().getUser(pCacheScope.getmRef());
							
							break;
						}
						case ADMIN_ALL:{
							result = 0;
							
							// All containers across every scope: each element is a pair of
							// sequence number and wrapped scope, and a null second part stands for
							// containers with no owner.
							ExceptionAwareIteratorWrapper wrapped = new ExceptionAwareIteratorWrapper(cache.getEntrySeqNosOrdered());
							
							while(wrapped.hasNext()){
								@SuppressWarnings("unchecked")
								Pair<String, ComparableCacheScope> categorizedSeqNo = (Pair<String, ComparableCacheScope>)wrapped.next();
								CacheScope scope = null;
								if(categorizedSeqNo.mSecond != null){
									scope = categorizedSeqNo.mSecond.getmScope();
								}
								ListContainer entry = cache.getEntry(scope, categorizedSeqNo.mFirst);
								// These two admin branches count only the MULTIPLE mode, while the
								// shared path below counts every mode other than SINGLE.
								if(entry != null && entry.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE){
									++result;
								}
							}
							
							return result;
						}
						case ADMIN_NO_OWNER:{
							result = 0;
							
							ExceptionAwareIteratorWrapper wrapped = new ExceptionAwareIteratorWrapper(cache.getEntrySeqNosOrdered(null));
							
							while(wrapped.hasNext()){
								String seqNo = (String)wrapped.next();
								ListContainer entry = cache.getEntry(null, seqNo);
								if(entry != null && entry.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE){
									++result;
								}
							}
							
							return result;
						}
						case ADMIN_GROUP:{
							effectiveScope = pCacheScope;
							
							break;
						}
					}
					
					// Shared path for the user, admin-user and group cases; the mode check repeats
					// the filter for group scopes, which getListContainers does not filter.
					result = 0;
					ExceptionAwareIterator<ListContainer> iterator = getListContainers(effectiveScope, true);
					while(iterator.hasNext()){
						ListContainer entry = iterator.next();
						if(entry != null && entry.getMembershipAreaMode() != MembershipAreaMode.SINGLE){
							++result;
						}
					}
					
					return result;
				}
			}
			catch (ExceptionAwareIterator.IteratorException e) {
				throw new InternalServerException("Error iterating through list containers", e.getCause());
			}
		}
		catch (InternalServerException e) {
			e.logException(LUIMain.sLogger, "Error determining list container count");
			return -1;
		}
	}

	/**
	 * Sums the hosted lists of every container the scope can see, with the same case split as
	 * getMultiListContainerCount; in the admin-user case pUser is replaced by the looked-up user,
	 * so a later error is logged against that user.
	 */
	public static long getHostedListCount(User pUser, final CacheScope pCacheScope) {
		try{
			CacheScope effectiveScope = null;
			{
				UserChoice choice = getUserChoice(pUser, pCacheScope);
				
				switch(choice){
					case USER:{
						if(!HostedUtil.canAccessDatasets(pUser)){
							return 0;
						}
						effectiveScope = pUser;
						
						break;
					}
					case ADMIN_USER:{
						pUser = LUIMain.getUserCache().getUser(pCacheScope.getmRef());
						if(!HostedUtil.canAccessDatasets(pUser)){
							return 0;
						}
						effectiveScope = pUser;
						
						break;
					}
					case ADMIN_ALL:{
						int result = 0;

						// For an admin viewing everything, each cached entry is summed directly,
						// without the per-scope iterator.
						ExceptionAwareIterator<CacheBase.EntryInfo<ListContainer>> iterator = LUIMain.getListContainerCache().getEntryList();
						
						while(iterator.hasNext()){
							result += iterator.next().mEntry.getHostedListsCount();
						}

						return result;
					}
					case ADMIN_NO_OWNER:{
						// A null scope selects the containers with no owner, and getListContainers
						// leaves them unfiltered because null is not a User.
						effectiveScope = null;
						
						break;
					}
					case ADMIN_GROUP:{
						effectiveScope = pCacheScope;
						
						break;
					}
				}
			}

			ExceptionAwareIterator<ListContainer> iterator = getListContainers(effectiveScope, false);
			
			int result = 0;
			
			while(iterator.hasNext()){
				ListContainer entry = iterator.next();
				
				if(entry != null){
					result += entry.getHostedListsCount();
				}
			}
			
			return result;
		}
		catch(ExceptionAwareIterator.IteratorException e){
			LUIMain.sLogger.logAndNotify(null, pUser, "Error determining hosted list count: "+Util.getStackTrace(e));
			
			return -1;
		}
		catch (InternalServerException e) {
			e.logException(LUIMain.sLogger, "Error determining hosted list count");
			return -1;
		}
	}
	
	/**
	 * Total confirmed members of the list containers visible to the scope, read from subscriber
	 * count statistics; returns 0 when the user lacks dataset access or sees no containers, and -1
	 * after a logged error.
	 */
	public static long getMemberCount(
			User pUser,
			final CacheScope pCacheScope,
			final Connection pMainDatabaseConnection){
		
		PreparedStatement statement = null;
		
		try{
			CacheScope effectiveScope = null;
			{
				UserChoice choice = getUserChoice(pUser, pCacheScope);
				
				switch(choice){
					case USER:{
						if(!HostedUtil.canAccessDatasets(pUser)){
							return 0;
						}
						effectiveScope = pUser;
						
						break;
					}
					case ADMIN_USER:{
						pUser = LUIMain.getUserCache().getUser(pCacheScope.getmRef());
						if(!HostedUtil.canAccessDatasets(pUser)){
							return 0;
						}
						effectiveScope = pUser;
						
						break;
					}
					case ADMIN_ALL:{
						// Admin-wide total: every statistics row of the list-container type is
						// summed, with no sequence number restriction; the early return means the
						// statement variable is never reused while open.
						statement =
								pMainDatabaseConnection.prepareStatement("select sum(confirmed_count) from "+SubscriberCountStatsTable.name()+" where type=?");
						statement.setByte(1, HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue);

						return getValueFromResult(statement);
					}
					case ADMIN_NO_OWNER:{
						effectiveScope = null;
						
						break;
					}
					case ADMIN_GROUP:{
						effectiveScope = pCacheScope;
						
						break;
					}
				}
			}

			ExceptionAwareIterator<ListContainer> listContainerIterator = getListContainers(
					effectiveScope,
					false);
			
			// One placeholder is added per container, so three containers with sequence numbers 4,
			// 9 and 12 give "seq_no in (?,?,?)", bound at positions 2 to 4 after the type at
			// position 1.
			Vector<Integer> seqNos = new Vector<Integer>();
			StringBuilder seqNoString = new StringBuilder();
			while(listContainerIterator.hasNext()){
				ListContainer entry = listContainerIterator.next();
				if(entry == null){
					continue;
				}
				
				assert entry.getSeqNo() != null;
				
				// Sequence numbers are stored as strings but must be numeric; Integer.parseInt
				// throws NumberFormatException for anything else.
				seqNos.add(Integer.parseInt(entry.getSeqNo()));
				
				if(seqNoString.length() > 0){
					seqNoString.append(',');
				}
				seqNoString.append('?');
			}
			
			// Returning early avoids sending the query with an empty "in ()" list, which is not
			// valid SQL.
			if(seqNos.isEmpty()){
				return 0;
			}
			
			statement =
					pMainDatabaseConnection.prepareStatement("select sum(confirmed_count) from "+SubscriberCountStatsTable.name()+" where type=? and seq_no in ("+seqNoString+")");
			statement.setByte(1, HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue);
			int colNumber = 2;
			for(Integer seqNo: seqNos){
				statement.setInt(colNumber++, seqNo);
			}
			
			return getValueFromResult(statement);
		}
		catch(SQLException e){
			LUIMain.sLogger.logAndNotify(null, pUser, "Error determining total member count: "+Util.getStackTrace(e));
			
			return -1;
		}
		catch(ExceptionAwareIterator.IteratorException e){
			LUIMain.sLogger.logAndNotify(null, pUser, "Error determining hosted list count: "+Util.getStackTrace(e));
			
			return -1;
		}
		catch (InternalServerException e) {
			e.logException(LUIMain.sLogger, "Error determining total member count");
			return -1;
		}
		finally{
			if(statement != null){
				try{
					statement.close();
				}
				catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * Returns how many more sends today's limit allows, asking the listserv over the user's send
	 * connection. Connection errors and replies that cannot be parsed are logged and give -1, and
	 * a store error while looking up the user or connector is thrown to the caller.
	 */
	public static long getQuota( final CacheScope pCacheScope) throws ZXObjectStoreException{
		User user = LUIMain.getUserCache().getUserForScope(pCacheScope);
		UserLevelListservConnector connector = UserLevelListservConnector.getConnector(user);
		ListservConnection sendConnection = connector.getmSendConnection();
		
		String cmd = "MAESTRO-DAYLIM()";
		try {
			String result = sendConnection.doTCPGUISendWithTicket(cmd, 0);
			// Only a reply that starts with "0 " is read. For "0 120/500 extra" the prefix is
			// stripped, the text after the space is cut off, and 120 used of 500 gives 380.
			if (result.length() > 1 && result.charAt(0) == '0' && result.charAt(1) == ' ') {
				result = result.substring(2);
				int splitpos = result.indexOf('/');
				if (splitpos > -1) {
					int spacepos = result.indexOf(' ');
					if (spacepos > -1) {
						// Ignore supplemental information after the real result
						result = result.substring(0, spacepos);
					}
					try {
						long use = Long.parseLong(result.substring(0, splitpos));
						long limit = Long.parseLong(result.substring(splitpos + 1));
						// A limit of 0 is returned as Long.MAX_VALUE, so callers see no effective
						// limit; usage above the limit gives 0 rather than a negative value.
						if (limit == 0) {
							return Long.MAX_VALUE;
						}
						if (limit >= use) {
							return limit - use;
						}
						return 0;
					} catch (NumberFormatException ex) {
					}
				}
			}
			LUIMain.sLogger.logAndNotify(null, user,
					"Error determining quota: "+result);
			
			return -1;
		}
		catch (ListservConnection.ListservIOException | ListservConnection.MissingListservPasswordException
			    | ListservConnection.BadListservPasswordException | ListservConnection.BadListservCommandException
				| ListservConnection.NoListservDefinedException ex) {
			LUIMain.sLogger.logAndNotify(null, user,
					"Error determining quota: "+Util.getStackTrace(ex));
			
			return -1;
		}
	}
	
	/**
	 * Tracking data for at most the four most recently sent HANDLED_OK jobs the user may see; it
	 * opens its own main database connection and closes it in the finally block.
	 */
	public static Vector<JobOverviewReportAction.ZJobTrackingData> getRecentJobTrackingData(
			final User pUser, final HttpSession pSession) throws SQLException, InternalServerException {
		Connection connection = LUIMain.getMainDBConnection();
		try{
			String statement;
			{
				// The default query selects jobs the user owns. A group-scope user with
				// VIEW_ALL_IN_SCOPE gets the group's jobs, and any other group-scope user gets
				// jobs on which they hold a right.
				String directJobRequestString = "select "+JobSummariesTable.Col.JOB_ID+" from "+JobSummariesTable.name()+" where "+
						JobSummariesTable.Col.OWNER_REF+"=?"+
							" and "+JobSummariesTable.Col.STATE+"=?"+
							" order by "+JobSummariesTable.Col.SEND_DATE+" desc";
				if(pUser.isGroupScope()){
					if(pUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE)){
						directJobRequestString = "select "+JobSummariesTable.Col.JOB_ID+" from "+JobSummariesTable.name()+" where "+
								JobSummariesTable.Col.OWNER_GROUP+"=?"+
									" and "+JobSummariesTable.Col.STATE+"=?"+
									" order by "+JobSummariesTable.Col.SEND_DATE+" desc";
					}
					else{
						TableJoinTree joinTree = new TableJoinTree(JobSummariesTable.name()+" summaries", JobRightsTable.name()+" rights", "summaries.job_id", "rights.job_id", true);
						
						directJobRequestString = LUIMain.getMainDBPlugin().
							getJoin("summaries."+JobSummariesTable.Col.JOB_ID, joinTree, "rights."+JobRightsTable.Col.USER_REF+"=? and summaries."+JobSummariesTable.Col.STATE+"=? order by "+
								JobSummariesTable.Col.SEND_DATE+" desc");
					}
				}
				statement = directJobRequestString;
			}
			Vector<String> jobs = new Vector<String>();
			try(PreparedStatement directJobRequest = connection.prepareStatement(statement)){
				// Binding must match the query chosen above: the group name for the
				// view-all-in-scope query, the numeric user ref for the other two.
				if(pUser.isGroupScope() && pUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE)){
					directJobRequest.setString(1, pUser.getmGroup());
				}
				else{
					directJobRequest.setInt(1, pUser.getmRef());
				}
				directJobRequest.setString(2, StateType.HANDLED_OK.toString());
				
				ResultSet jobsResultSet = directJobRequest.executeQuery();
				if(jobsResultSet.next()){
					// The do-while stops once four IDs are collected, even when more rows exist.
					do{
						String jobId = jobsResultSet.getString(1);
						jobs.add(jobId);
					}while(jobs.size() < 4 && jobsResultSet.next());
				}
				
				// Closing again at the end of the try-with-resources block has no effect, since
				// JDBC ignores close on a closed statement.
				directJobRequest.close();
			}
			
			return getTrackingDataForListOfJobs(pUser, pSession, jobs);
		}
		finally {
			connection.close();
		}
	}

	/**
	 * Builds one ZJobTrackingData per given job that is cached and handled, in the order of pJobs.
	 * Buffered event counts are reused when no new events have been committed or the event total
	 * shows no refresh is needed; otherwise the counts are recomputed from the events tables and
	 * stored back on the job. pJobs must allow removal, because jobs that disappear during the
	 * queries are removed from it.
	 */
	public static Vector<JobOverviewReportAction.ZJobTrackingData> getTrackingDataForListOfJobs(
			final User pUser, @Nullable final HttpSession pSession,
			final Collection<String> pJobs) throws InternalServerException, SQLException {
		
		Vector<JobOverviewReportAction.ZJobTrackingData> result = new Vector<JobOverviewReportAction.ZJobTrackingData>();
		
		try {
			if(!pJobs.isEmpty()){
				JobCache jobCache = LUIMain.getJobCache();
				// Open-up events are reported as possible only when the user has the open rate
				// metric enabled.
				boolean permitSnowFlakeMetric = pUser.isOpenRateMetricEnabled();
				
				HashMap<String, ZJobDetails> jobDetails = new HashMap<String, ZJobDetails>();
				
				// First pass, inside the gatekeeper: jobs missing from the cache are skipped, and
				// only jobs whose state belongs to the HANDLED list get details; every other job
				// is left out of the result.
				try(Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()){
					for(String jobId: pJobs){
						MailJob mailJob = jobCache.getJob(jobId);
						if(mailJob == null){
							continue;
						}

						MailJobSummary summary = jobCache.getJobSummary(
								jobId,
								DummyConnection.GET_INTERNAL_CONNECTION);
						
						String bounceTargetAddress = mailJob.getmSender().getmBounceAddress();
						// Bounces count as handled automatically when the job has no bounce
						// address and its recipients are not a listserv list, or are a listserv
						// list with automatic bounce handling switched on.
						boolean autoBounceHandling = (bounceTargetAddress == null || bounceTargetAddress.isEmpty())
								&& (mailJob.getmRecipients().getmRecipientsType() != RecipientsType.LISTSERV_LIST || ((ListservListRecipients)mailJob.getmRecipients()).getmListservList().ismAutomaticBounceHandlingInMaestro());
							
						if(mailJob.getmState().mMatchingJobList == JobListType.HANDLED){
							// Without a session the most recent content variant is used; a null
							// variant ref means counts for the job as a whole.
							Integer selectedContentVariantRef = pSession == null ? mailJob.getMostRecentContentVariantRef() : ViewMailJobVariantInfo.getSelectedContentVariantRef(pSession, mailJob);
							TrackedElementsInfo trackedElements = new TrackedElementsInfo(mailJob, selectedContentVariantRef);
							
							jobDetails.put(jobId, new ZJobDetails(
									summary,
									mailJob.getmTrackerJobRef(),
									selectedContentVariantRef,
									!mailJob.getmTrackingInfo().isTrackingOn() ? null : mailJob.getmTrackingInfo().getmType(),
									autoBounceHandling,
									permitSnowFlakeMetric && trackedElements.isPossible(EventType.OPEN_UP, false),
									trackedElements.isClickTypeEventsPossible(false),
									trackedElements.isPossible(EventType.UNSUBSCRIBE, false)));
							
							// A failed bounce update is only logged, so one bad job does not stop
							// the others.
							try {
								mailJob.updateBounceInfo(pUser, summary);
							} catch (BounceProcessor.UnableToParseBounceDataException | ListservConnection.NoListservDefinedException
									| ListservConnection.ListservIOException e) {
								LUIMain.sLogger.logAndNotify(pUser, "Error updating bounce data:" + Util.getStackTrace(e));
							}
						}
					}
				}
				
				// jobsByTrackerJobId maps tracker ref to content variant ref and also serves as
				// the work list of jobs still to recount; trackerJobIdsToContentVariantRefs maps
				// tracker ref to job ID. Jobs sharing a tracker ref keep only the last one's
				// values.
				HashMap<Integer, Integer> jobsByTrackerJobId = new HashMap<Integer, Integer>();
				Hashtable<Integer, String> trackerJobIdsToContentVariantRefs = new Hashtable<Integer, String>();
				for(String jobId: pJobs){
					ZJobDetails details = jobDetails.get(jobId);
					if(details != null){
						jobsByTrackerJobId.put(details.mTrackerJobRef, details.mSelectedContentVariantRef);
						trackerJobIdsToContentVariantRefs.put(details.mTrackerJobRef, details.mSummary.getmJobID());
					}
				}
				
				Hashtable<Integer, Integer> deliveredJobCounts = new Hashtable<Integer, Integer>();
				Hashtable<Integer, Integer> bounceCountsByTrackerJob = new Hashtable<Integer, Integer>();
				Hashtable<Integer, Integer> uniqueViewsByTrackerJob = null;
				Hashtable<Integer, Integer> uniqueMobileViewsByTrackerJob = null;
				Hashtable<Integer, Integer> uniqueClickedByTrackerJob = null;
				Hashtable<Integer, Integer> uniqueMobileClicksByTrackerJob = null;
				Hashtable<Integer, Integer> uniqueMobileUnsubscribesByTrackerJob = null;
				Hashtable<Integer, Integer> totalEventsByContentVariant = new Hashtable<Integer, Integer>();
				Hashtable<String, BufferedMailJobEventCounts> bufferedEventCountsByJob = new Hashtable<String, BufferedMailJobEventCounts>();
					
				// The commit count is read once, before any query, and stamped on every buffer so
				// that a later call can tell whether events arrived since.
				int currentEventCommitCount = TrackingDataImporter.getEventCommitCount();
				try(Connection eventsConnection = LUIMain.getMainDBConnection()){
					try{
						// The events connection is set up for event-table queries, and the finally
						// block always undoes this, even if a query fails.
						LUIMain.getMainDBPlugin().prepareConnectionForSafeQueryOnEventsTable(eventsConnection);
						
						if(!trackerJobIdsToContentVariantRefs.isEmpty()){//Job was sent
							for(int trackerJobRef: trackerJobIdsToContentVariantRefs.keySet()){
								String jobId = trackerJobIdsToContentVariantRefs.get(trackerJobRef);
								MailJob mailJob = jobCache.getJob(jobId);
								
								Integer contentVariantRef = jobsByTrackerJobId.get(trackerJobRef);
								
								// Delivery statistics are grouped by the bounced flag: the true
								// row gives the bounce count, the false row the delivered count,
								// and a missing row leaves that map without an entry.
								try(PreparedStatement deliveredJobsCountStatement = eventsConnection.prepareStatement("select "+JobDeliveryStatsTable.Col.BOUNCED+", count(*) from "+JobDeliveryStatsTable.name()+" where "+JobDeliveryStatsTable.Col.JOB_ID+" = ? and "+JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF+" = ? group by "+JobDeliveryStatsTable.Col.BOUNCED);){
									deliveredJobsCountStatement.setString(1, trackerJobIdsToContentVariantRefs.get(trackerJobRef));
									if(contentVariantRef == null){
										deliveredJobsCountStatement.setNull(2, Types.INTEGER);
									}
									else{
										deliveredJobsCountStatement.setInt(2, contentVariantRef);
									}
									
									ResultSet deliveryResultSet = deliveredJobsCountStatement.executeQuery();
									while(deliveryResultSet.next()){
										if(deliveryResultSet.getBoolean(1)){
											bounceCountsByTrackerJob.put(trackerJobRef, deliveryResultSet.getInt(2));
										}
										else{
											deliveredJobCounts.put(trackerJobRef, deliveryResultSet.getInt(2));
										}
									}
								}
								
								BufferedMailJobEventCounts bufferedEventCounts = mailJob == null ? null : contentVariantRef == null ? mailJob.getmBufferedEventCounts() : mailJob.getBufferedEventCounts(contentVariantRef);
								// -1 marks a missing buffer or commit count, so such jobs stay in
								// the work list unless the current commit count is also -1.
								int bufferedEventsCommitCount = bufferedEventCounts == null || bufferedEventCounts.mEventCommitCount == null ? -1 : bufferedEventCounts.mEventCommitCount;
								//No new events were committed since the buffered counts were computed, so they need no recount
								if(mailJob == null || bufferedEventsCommitCount == currentEventCommitCount){
									jobsByTrackerJobId.remove(trackerJobRef);
								}
								
								// The buffer is stamped with the current commit count and
								// remembered even if a recount follows; the recount then replaces
								// it.
								if(bufferedEventCounts != null){
									bufferedEventCounts.mEventCommitCount = currentEventCommitCount;
									bufferedEventCountsByJob.put(jobId, bufferedEventCounts);
								}
							}
						}
						
						if(!jobsByTrackerJobId.isEmpty()){
							// Second stage: the total event count per remaining tracker job,
							// column 1 the tracker ref and column 3 the count, decides whether the
							// buffered unique counts are still usable.
							try(PreparedStatement uniqueViewCountStatement = JobOverviewReportAction.prepareTotalEventCountStatement(eventsConnection, jobsByTrackerJobId);){
								ResultSet uniqueViewCountResultSet = uniqueViewCountStatement.executeQuery();
								
								while(uniqueViewCountResultSet.next()){
									int trackerJobRef = uniqueViewCountResultSet.getInt(1);
									String jobId = trackerJobIdsToContentVariantRefs.get(trackerJobRef);
									MailJob mailJob = jobCache.getJob(jobId);
									
									// A job gone from the cache between passes is dropped from the
									// work list and from pJobs, so it is skipped when results are
									// assembled.
									if(mailJob == null){
										jobsByTrackerJobId.remove(trackerJobRef);
										pJobs.remove(jobId);
									}
									else{
										int actualEventCount = uniqueViewCountResultSet.getInt(3);
										Integer contentVariantRef = jobsByTrackerJobId.get(trackerJobRef);
										
										BufferedMailJobEventCounts bufferedEventCounts = contentVariantRef == null
												? mailJob.getmBufferedEventCounts()
												: mailJob.getBufferedEventCounts(contentVariantRef);
										
										// A recount is needed when there is no buffer or the
										// buffer says the actual total makes a refresh necessary;
										// otherwise the buffer is reused and the job leaves the
										// work list.
										if(bufferedEventCounts == null || bufferedEventCounts.isRefreshNecessary(actualEventCount)){
											totalEventsByContentVariant.put(trackerJobRef, actualEventCount);
										}
										else{
											jobsByTrackerJobId.remove(trackerJobRef);
											bufferedEventCountsByJob.put(jobId, bufferedEventCounts);
										}
									}
								}
								uniqueViewCountResultSet.close();
							}
							
							// Third stage, only for jobs still in the work list: five
							// distinct-count queries, each read into a map keyed by column 1 with
							// counts from column 2. The view-type queries take viewed bind values
							// and the click-type queries take clicked bind values.
							if(!jobsByTrackerJobId.isEmpty()){
								try(PreparedStatement uniqueViewCountStatement = JobOverviewReportAction.prepareDistinctViewedCountStatement(eventsConnection, jobsByTrackerJobId);){
									JobOverviewReportAction.setViewedCountStatementValues(uniqueViewCountStatement);
									
									uniqueViewsByTrackerJob = JobOverviewReportAction.getEventCountsFromResultSet(
											uniqueViewCountStatement.executeQuery(), 1, 2);
								}
								
								try(PreparedStatement uniqueMobileViewCountStatement = JobOverviewReportAction.prepareDistinctViewedOnMobileCountStatement(eventsConnection, jobsByTrackerJobId);){
									JobOverviewReportAction.setViewedCountStatementValues(uniqueMobileViewCountStatement);
									
									uniqueMobileViewsByTrackerJob = JobOverviewReportAction.getEventCountsFromResultSet(
											uniqueMobileViewCountStatement.executeQuery(), 1, 2);
								}
								
								try(PreparedStatement uniqueMobileUnsubscribeCountsStatement = JobOverviewReportAction.prepareDistinctMobileUnSubscribesCountStatement(eventsConnection, jobsByTrackerJobId);){
									JobOverviewReportAction.setViewedCountStatementValues(uniqueMobileUnsubscribeCountsStatement);
									
									uniqueMobileUnsubscribesByTrackerJob = JobOverviewReportAction.getEventCountsFromResultSet(
											uniqueMobileUnsubscribeCountsStatement.executeQuery(), 1, 2);
								}
								
								try(PreparedStatement uniqueMobileClickedCountStatement = JobOverviewReportAction.prepareDistinctMobileClickedCountStatement(eventsConnection, jobsByTrackerJobId);){
									JobOverviewReportAction.setClickedCountStatementValues(uniqueMobileClickedCountStatement);
									
									uniqueMobileClicksByTrackerJob = JobOverviewReportAction.getEventCountsFromResultSet(
											uniqueMobileClickedCountStatement.executeQuery(), 1, 2);
								}
								
								try(PreparedStatement uniqueClickedCountStatement = JobOverviewReportAction.prepareDistinctClickedCountStatement(eventsConnection, jobsByTrackerJobId);){
									JobOverviewReportAction.setClickedCountStatementValues(uniqueClickedCountStatement);
									
									uniqueClickedByTrackerJob = JobOverviewReportAction.getEventCountsFromResultSet(
											uniqueClickedCountStatement.executeQuery(), 1, 2);
								}
							}
						}
					}
					finally{
						LUIMain.getMainDBPlugin().undoPrepareConnectionForSafeQueryOnEventsTable(eventsConnection);
					}
				}

				// Final pass, again inside the gatekeeper, walks pJobs so that results keep the
				// caller's order.
				try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()){
					for(String jobId: pJobs){
						ZJobDetails details = jobDetails.get(jobId);
						if(details != null){
							int uniqueOpenedCount;
							int uniqueMobileOpenedCount;
							int uniqueClickedCount;
							int uniqueMobileClickedCount;
							int uniqueMobileUnsubscribesCount;
							Integer totalEventsCount = null;
							Integer unsubscribeCount = null;
							// Recounted jobs: counts missing from a query become 0, and unique
							// clicks are capped at unique opens, so 40 clicks against 30 opens
							// reports 30; mobile clicks are not capped.
							if(jobsByTrackerJobId.containsKey(details.mTrackerJobRef)){
								Integer estimate = uniqueViewsByTrackerJob == null ? null : uniqueViewsByTrackerJob.get(details.mTrackerJobRef);
								uniqueOpenedCount = estimate == null ? 0 : estimate;

								estimate = uniqueMobileViewsByTrackerJob == null ? null : uniqueMobileViewsByTrackerJob.get(details.mTrackerJobRef);
								uniqueMobileOpenedCount = estimate == null ? 0 : estimate;
								
								estimate = uniqueClickedByTrackerJob == null ? null : uniqueClickedByTrackerJob.get(details.mTrackerJobRef);
								uniqueClickedCount = Math.min(estimate == null ? 0 : estimate, uniqueOpenedCount);
								
								estimate = uniqueMobileClicksByTrackerJob == null ? null : uniqueMobileClicksByTrackerJob.get(details.mTrackerJobRef);
								uniqueMobileClickedCount = estimate == null ? 0 : estimate;
								
								estimate = uniqueMobileUnsubscribesByTrackerJob == null ? null : uniqueMobileUnsubscribesByTrackerJob.get(details.mTrackerJobRef);
								uniqueMobileUnsubscribesCount = estimate == null ? 0 : estimate;

								MailJob mailJob = jobCache.getJob(jobId);
								if(mailJob != null){
									totalEventsCount = totalEventsByContentVariant.get(details.mTrackerJobRef);
									Integer contentVariantRef = jobsByTrackerJobId.get(details.mTrackerJobRef);
									unsubscribeCount = mailJob.getContentVariants().getUnsubscribeCount(contentVariantRef);
									// The fresh counts are stamped with the commit count read
									// before the queries and stored per content variant, or for
									// the job as a whole when no variant is selected.
									BufferedMailJobEventCounts counts = new BufferedMailJobEventCounts(
											totalEventsCount == null ? 0 : totalEventsCount,
											uniqueOpenedCount,
											uniqueMobileOpenedCount,
											uniqueClickedCount,
											uniqueMobileClickedCount,
											unsubscribeCount,
											uniqueMobileUnsubscribesCount,
											currentEventCommitCount);
									
									if(contentVariantRef == null){
										mailJob.updateBufferedEventCountsAndStore(counts);
									}
									else{
										mailJob.updateBufferedEventCountsAndStore(contentVariantRef, counts);
									}
								}
							}
							else{
								// Jobs not recounted take their counts from the remembered buffer,
								// or zeros when none exists; the total event count then stays null
								// and is reported as 0, and unsubscribes come from the summary.
								BufferedMailJobEventCounts bufferedEventCounts = bufferedEventCountsByJob.get(details.mSummary.getmJobID());
								if(bufferedEventCounts != null){
									uniqueOpenedCount = bufferedEventCounts.mUniqueViewedCount;
									uniqueMobileOpenedCount = bufferedEventCounts.mUniqueMobileViewCount;
									uniqueClickedCount = bufferedEventCounts.mUniqueClickedCount;
									uniqueMobileUnsubscribesCount = bufferedEventCounts.mMobileUnsubscribeCount;
									uniqueMobileClickedCount = bufferedEventCounts.mUniqueMobileClickedCount;
									totalEventsCount = bufferedEventCounts.mTotalEventsCount;
								}
								else{
									uniqueOpenedCount = 0;
									uniqueMobileOpenedCount = 0;
									uniqueClickedCount = 0;
									uniqueMobileUnsubscribesCount = 0;
									uniqueMobileClickedCount = 0;
								}
								unsubscribeCount = details.mSummary.getmUnsubscribeCount();
							}
							
							Integer deliveryCount = deliveredJobCounts.get(details.mTrackerJobRef);
							Integer bounceCount = bounceCountsByTrackerJob.get(details.mTrackerJobRef);
							
							// Without any delivery statistics the summary is used: 1000 recipients
							// and 30 bounces give 970 delivered and 30 bounced. If only one of the
							// two rows exists, the other count is 0.
							if(deliveryCount == null && bounceCount == null){//The event importer has not reported any delivery/bounce events yet
								deliveryCount = details.mSummary.getmRecipientsCount() - details.mSummary.getmBounceCount();
								bounceCount = details.mSummary.getmBounceCount();
							}
							else if(deliveryCount == null){
								deliveryCount = 0;
							}
							else if(bounceCount == null){
								bounceCount = 0;
							}
									
							// The reported recipient count is delivered plus bounced, so it
							// follows the delivery statistics rather than the summary whenever
							// those exist.
							int recipientsCount = deliveryCount + bounceCount;
							
							result.add(new JobOverviewReportAction.ZJobTrackingData(
									pUser,
									details.mSummary,
									details.mTrackingType,
									recipientsCount,
									bounceCount,
									uniqueOpenedCount,
									uniqueMobileOpenedCount,
									uniqueClickedCount,
									uniqueMobileClickedCount,
									unsubscribeCount,
									uniqueMobileUnsubscribesCount,
									totalEventsCount == null ? 0L : totalEventsCount.intValue(),
									details.mAutoBounceHandling,
									details.mClickTypeEventsPossible,
									details.mOpenUpEventsPossible,
									details.mUnsubscribeCountingPossible));
						}
					}
				}
			}
			
			return result;
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Unable to retrieve recently delivered mail jobs tracking data", e);
		}
	}
	
	/**
	 * Per-job values gathered in the first pass and used in the later passes: the summary, the
	 * tracker ref used as key into the tracker maps, the selected variant (null for the whole
	 * job), and which kinds of event can be counted. When tracking is off the tracking type is
	 * null, and the constructor then forces the open-up and click flags to false but keeps the
	 * unsubscribe flag as given.
	 */
	private static class ZJobDetails {
		public final MailJobSummary mSummary;
		public final int mTrackerJobRef;
		public final Integer mSelectedContentVariantRef;
		public final TrackingType mTrackingType;
		public final boolean mAutoBounceHandling;
		public final boolean mOpenUpEventsPossible;
		public final boolean mClickTypeEventsPossible;
		public final boolean mUnsubscribeCountingPossible;
		
		private ZJobDetails(
				final MailJobSummary pSummary,
				final int pTrackerJobRef,
				final Integer pSelectedContentVariantRef,
				final TrackingType pTrackingType,
				final boolean pAutoBounceHandling,
				final boolean pOpenUpEventsPossible,
				final boolean pClickTypeEventsPossible,
				final boolean pUnsubscribeCountingPossible){
			this.mSummary = pSummary;
			this.mTrackerJobRef = pTrackerJobRef;
			this.mSelectedContentVariantRef = pSelectedContentVariantRef;
			this.mTrackingType = pTrackingType;
			this.mAutoBounceHandling = pAutoBounceHandling;
			this.mClickTypeEventsPossible = pTrackingType == null ? false : pClickTypeEventsPossible;
			this.mOpenUpEventsPossible = pTrackingType == null ? false : pOpenUpEventsPossible;
			this.mUnsubscribeCountingPossible = pUnsubscribeCountingPossible;
		}
	}
}
