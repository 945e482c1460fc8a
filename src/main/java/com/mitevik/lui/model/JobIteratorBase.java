/*
 * Builds and runs the SQL that selects jobs for a job list. The where clause is assembled as text
 * alongside a vector of bind parameters, whose order must match the '?' placeholders. The select
 * statement then adds the joins the clause needs (auto-repeat info, job rights) and optional
 * grouping. The constructor runs that statement, turns each row into a job summary through the job
 * cache and keeps all of them in one list, which subclasses then sort or walk.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Ich besorge mir den kompletten Kram der aktuellen JobList.
 * Bei grossen JobLists kann das zu Speicherproblemen fuehren!
 */
public class JobIteratorBase {

	/**
	 * Holds every matching job summary; it is filled once at construction.
	 */
	protected LinkedList<MailJobSummary> mJobs;

	protected JobIteratorBase(final JobListType listType,
			final ZCacheScopeFilterSettings cacheScopeSettings, final JobListFilterSettings filterSettings,
			final ZJobFolderFilterSettings folderFilterSettings, final long startDate, final long endDate) throws InternalServerException {

		final StringBuilder expressions = new StringBuilder();
		// Each column gets a "summaries." qualifier and a trailing ", ", so the auto-repeat
		// columns appended below complete the list without a dangling comma.
		for (JobSummariesTable.Col j : JobSummariesTable.Col.nonDeprecatedValues()) {
			expressions.append("summaries.");
			expressions.append(j.name());
			expressions.append(", ");
		}

		// Connection and statement are closed by try-with-resources, and the result set closes
		// with its statement.
		try (final Connection conn = LUIMain.getMainDBConnection()) {
			// forJobList is true so the autorpt join exists for the extra columns. Grouping stays
			// allowed, HANDLED lists keep failed jobs too, and no recipients type is filtered.
			try (final PreparedStatement st = getJobSelectStatement(
					expressions + "autorpt.chain_id, autorpt.is_root, autorpt.display_id, autorpt.pos_in_chain",
					listType, cacheScopeSettings, filterSettings, folderFilterSettings, startDate, endDate, conn,
					false, false, null, true)) {

				final ResultSet rs = st.executeQuery();

				mJobs = new LinkedList<>();
				// first create list of all jobs
				JobCache jc = LUIMain.getJobCache();
				while (rs.next()) {
					// Rows for which the cache yields no summary are skipped rather than added as
					// null.
					final MailJobSummary js = jc.getJobSummary(rs);
					if (js == null) {
						continue;
					}
					mJobs.add(js);
				}
			}
		} catch (final SQLException se) {
			// SQL failures surface as InternalServerException with the original cause attached.
			throw new InternalServerException("Could not create JobIterator", se);
		}
	}

	/**
	 * The parameters collected while building the where clause are passed together with the final
	 * text to DBUtil.createPreparedStatement. cacheScopeSettings must not be null here, as its
	 * filter type is read directly.
	 */
	public static PreparedStatement getJobSelectStatement(String selection, final JobListType listType,
			final ZCacheScopeFilterSettings cacheScopeSettings, final JobListFilterSettings filterSettings,
			final ZJobFolderFilterSettings folderFilterSettings, final long startDate, final long endDate, final Connection conn,
			final boolean noGroupBy, final boolean handledOkJobsOnly, final RecipientsType recipientsType, final boolean forJobList) throws SQLException,
			InternalServerException {

		final Vector<Object> parameters = new Vector<>();

		final StringBuilder whereClause = getJobSelectWhereClause(parameters, cacheScopeSettings, filterSettings,
				folderFilterSettings, listType, startDate, endDate, handledOkJobsOnly, recipientsType);

		final SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();

		TableJoinTree tablest = null;

		if (forJobList) {
			// For job lists the auto-repeat table is joined on job_id so its columns can be
			// selected.
			tablest = new TableJoinTree(JobSummariesTable.name() + " summaries", AutoRepeatInfoTable.name() + " autorpt",
					"summaries.job_id", "autorpt.job_id", true);
		}

		String groupBy = "";
		// Jobs without any rights row are found with a not-exists subquery, so no rights join is
		// needed.
		if (cacheScopeSettings.mFilterType == JobFilterType.OWNER_UNKNOWN) {
			final String cond = "not exists(select rights.job_id from " + JobRightsTable.name()
					+ " rights where rights.job_id = summaries.job_id)";
			addCondition(whereClause, cond);
		} else if (cacheScopeSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT
					|| cacheScopeSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP) {
			// For these two types the where clause filters on rights.user_ref, so the rights table
			// must be joined, on top of the auto-repeat join when there is one.
			if (tablest != null) {
				tablest = new TableJoinTree(tablest, JobRightsTable.name() + " rights",
					"summaries.job_id", "rights.job_id", true);
			} else {
				tablest = new TableJoinTree(JobSummariesTable.name() + " summaries", JobRightsTable.name() + " rights",
						"summaries.job_id", "rights.job_id", true);
			}
			// A job with several matching rights rows would appear once per row; grouping by every
			// selected column folds them into one. The group by is built before count(...) is
			// added, so the aggregate is not part of it.
			if (!noGroupBy && cacheScopeSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP) {
				groupBy = " group by " + selection;
				selection += ", count(rights.user_ref)";
			}

		}

		final String finalSelect;
		if (tablest != null) {
			finalSelect = plugin.getJoin(selection, tablest, whereClause.toString()) + groupBy;
		} else {
			// whereClause is never empty here because it always ends with the TEST- condition, so
			// the plain "where" form is complete.
			finalSelect = "select " + selection + " from " + JobSummariesTable.name()
					+ " summaries where " + whereClause + groupBy;
		}

		return DBUtil.createPreparedStatement(finalSelect, parameters, conn);
	}

	/**
	 * Appends each condition through addCondition and pushes its values onto parameters in the
	 * same order as its '?' marks.
	 */
	public static StringBuilder getJobSelectWhereClause(final Vector<Object> parameters,
			final ZCacheScopeFilterSettings cacheScopeSettings, final JobListFilterSettings filterSettings,
			final ZJobFolderFilterSettings folderFilterSettings, final JobListType listType, final long startDate, final long endDate,
			final boolean handledOkJobsOnly, final RecipientsType recipientsType) throws InternalServerException {

		// build statement

		final StringBuilder whereClause = new StringBuilder();

		// date

		if (startDate > -1) {
			// The date range is half-open: send_date from startDate inclusive up to endDate
			// exclusive, and a negative value leaves that side open. The asserts keep it from
			// being combined with a delivery-date column filter.
			assert ((filterSettings == null) || (filterSettings.getFilterForColumn(JobListColumn.DELIVERY_DATE) == null));
			final String cond = "summaries.send_date >= ?";
			addCondition(whereClause, cond);
			parameters.add(startDate);
		}

		if (endDate > -1) {
			assert ((filterSettings == null) || (filterSettings.getFilterForColumn(JobListColumn.DELIVERY_DATE) == null));
			final String cond = "summaries.send_date < ?";
			addCondition(whereClause, cond);
			parameters.add(endDate);
		}

		// user specific

		if (cacheScopeSettings != null) {
			// USER_IS_OWNER tests the owner column directly. The group and any-right types test
			// rights.user_ref and depend on the rights join added in getJobSelectStatement.
			if (cacheScopeSettings.mFilterType == JobFilterType.USER_IS_OWNER) {
				final String cond = "summaries.owner_ref = ?";
				addCondition(whereClause, cond);
				parameters.add(cacheScopeSettings.mUserRef);
			} else if (cacheScopeSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP) {
				applyOwnerIsInSelectedGroupFilter(parameters, whereClause, cacheScopeSettings);
			} else if (cacheScopeSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT) {
				final String cond = "rights.user_ref = ?";
				addCondition(whereClause, cond);
				parameters.add(cacheScopeSettings.mUserRef);
			}
		}

		// specific list type

		if (listType != null) {
			switch (listType) {
				case HANDLED:
					// HANDLED covers both OK and failed jobs unless handledOkJobsOnly narrows it
					// to OK only.
					if (!handledOkJobsOnly) {
						addCondition(whereClause, "summaries.state in (?,?)");
						parameters.add(StateType.HANDLED_OK.toString());
						parameters.add(StateType.HANDLED_FAILED.toString());
					} else {
						addCondition(whereClause, "summaries.state = ?");
						parameters.add(StateType.HANDLED_OK.toString());
					}
					break;
				case UNHANDLED:
					addCondition(whereClause, "summaries.state in (?,?,?,?)");
					parameters.add(StateType.AUTHORIZED.toString());
					parameters.add(StateType.BEING_PROCESSED.toString());
					parameters.add(StateType.SENDING_PAUSED.toString());
					parameters.add(StateType.FAILED.toString());
					break;
				// Any other list type selects NEW jobs only.
				default:

					addCondition(whereClause, "summaries.state = ?");
					parameters.add(StateType.NEW.toString());
					break;
			}
		}

		if (recipientsType != null) {
			addCondition(whereClause, "summaries.recipients_type = ?");
			parameters.add(recipientsType.toString());
		}

		// filter for folder

		if (folderFilterSettings != null) {
			// The pair holds the condition text and at most one parameter; an empty text means no
			// folder restriction.
			Pair<?, ?> folderFilterCondition = folderFilterSettings.getSQLCondition("summaries.folder", cacheScopeSettings);
			if (!((String) folderFilterCondition.mFirst).isEmpty()) {
				addCondition(whereClause, (String) folderFilterCondition.mFirst);
				if (folderFilterCondition.mSecond != null) {
					parameters.add(folderFilterCondition.mSecond);
				}
			}
		}

		// user-specified filter settings

		try {
			if ((filterSettings != null) && !filterSettings.isEmpty()) {
				// The user filter is inlined as SQL text and adds no bind parameters.
				final String condition = filterSettings.getSQL();
				if (!condition.isEmpty()) {
					addCondition(whereClause, condition);
				}
			}
		} catch (final ParseException se) {
			throw new InternalServerException("Unable to filter job list", se);
		}

		// don't show "TEST-" jobs

		{
			// Excludes jobs whose full ID starts with "TEST-". This condition is always added,
			// which keeps the clause non-empty.
			final String cond = "summaries.full_job_id not like ?";
			addCondition(whereClause, cond);
			parameters.add("TEST-%");
		}

		return whereClause;
	}

	/**
	 * Reads the group's accounts and restricts rights.user_ref to them with one '?' per account.
	 * For example, three accounts give "rights.user_ref in (?,?,?)" and three sequence numbers in
	 * parameters.
	 */
	public static void applyOwnerIsInSelectedGroupFilter(Vector<Object> parameters, StringBuilder whereClause,
			final GroupIdSupplier cacheScopeFilterSettings) throws InternalServerException {
		final Vector<UserAccount> accounts;
		try {
			accounts = LUIMain.getAccountValidator().getAccountsInGroup(cacheScopeFilterSettings);
		} catch (final ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Unable to apply group accounts to filter", e);
		}

		// Joins with " and " by hand because the condition is written in pieces rather than passed
		// as one string to addCondition.
		if (whereClause.length() > 0) {
			whereClause.append(" and ");
		}

		// An empty IN list would not be valid SQL, hence the always-false condition instead.
		if (accounts.isEmpty()) {
			whereClause.append("1=2"); // group has no accounts, so return no jobs!!
		} else {
			whereClause.append("rights.user_ref in (");
			boolean first = true;
			for (final UserAccount a : accounts) {
				if (!first) {
					whereClause.append(',');
				}
				whereClause.append('?');
				parameters.add(a.getmSeqNo());

				first = false;
			}
			whereClause.append(')');
		}
	}

	/**
	 * The first condition is appended bare and each later one is prefixed with " and "; no
	 * parentheses are added around add.
	 */
	public static void addCondition(final StringBuilder cond, final String add) {
		if (cond.length() > 0) {
			cond.append(" and ");
		}
		cond.append(add);
	}

}
