/*
 * Collects, at construction, the IDs of mail jobs, A/B-split jobs and reports that have an unknown
 * owner and whose owning scope is the given group scope; delete removes them. Each list comes from
 * an OwnerlessGroupObjectsIterator, which pulls candidates from a source filtered on unknown owner
 * and keeps those whose owning scope matches the group. getIDs drains each iterator into a Vector.
 * The IDs are fixed when the object is built, so objects that become ownerless later are not
 * covered.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.OwnerlessObjects;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIteratorWrapper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.report.model.ReportCache;

import java.sql.SQLException;
import java.util.Vector;

public class OwnerlessGroupObjects implements OwnerlessObjects {
	
	private static final long serialVersionUID = -213153412952558981L;
	private Vector<String> mMailJobs;
	private Vector<String> mABSplitJobs;
	private Vector<Integer> mReports;
	
	public OwnerlessGroupObjects(@NotNull
			String group_scope_string)
	throws InternalServerException {
		// The string is parsed into a CacheScope; OwnerlessGroupObjectsIterator asserts that it is
		// a group scope.
		CacheScope scope = new CacheScope(group_scope_string);
		mMailJobs = getIDs(
				new OwnerlessGroupObjectsIterator<>(
						scope, 
						() -> new ExceptionAwareIteratorWrapper<>(
								JobCache.getJobs(new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN))),
						(id) -> MailJobUtil.getOwningScope(id)),
				"mail jobs");
		mABSplitJobs = getIDs(
				new OwnerlessGroupObjectsIterator<>(
						scope, 
						() -> JobCache.getABSplitJobs(null, false, new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN)),
						(id) -> {
							ABSplitJob job = LUIMain.getJobCache().getABSplitJob(id);
							return job == null ? null : MailJobUtil.getOwningScope(job.getFirstVariantJob());
						}),
				"a/b-split jobs");
		mReports = getIDs(
				new OwnerlessGroupObjectsIterator<>(
						scope, 
						() -> new ReportCache.ReportIterator(null, ReportCache.FilterType.CREATOR_IS_UNKNOWN),
						(report_id) -> ReportCache.getOwningScopeMember(report_id)),
				"reports");
	}

	public boolean isEmpty() {
		return mMailJobs.isEmpty() && mABSplitJobs.isEmpty() && mReports.isEmpty();
	}

	/**
	 * Deletes mail jobs, then A/B-split jobs, then reports; the first failure throws and leaves
	 * every later ID undeleted.
	 */
	@Override
	public void delete(boolean throw_corresponding_event)
	throws InternalServerException {
		JobCache job_cache = LUIMain.getJobCache();
		for (String id : mMailJobs) {
			try {
				job_cache.deleteJob(id, true, null);
			} 
			catch (SQLException | ExceptionAwareIterator.IteratorException | MailJobUtil.IncorrectJobStateException e) {
				throw new InternalServerException("Unable to delete ownerless mail job of group", e);
			}
		}
		for (String id : mABSplitJobs) {
			try {
				job_cache.deleteABSplitJob(id, true, null);
			}
			catch (MailJobUtil.IncorrectJobStateException e) {
				throw new InternalServerException("Unable to delete ownerless a/b-split job of group", e);
			}
			
		}
		ReportCache report_cache = LUIMain.getReportCache();
		for (Integer id : mReports) {
			try {
				report_cache.deleteReport(id);
			} 
			catch (ZXObjectStoreException | SQLException e) {
				throw new InternalServerException("Unable to delete ownerless report of group", e);
			}
		}
	}
	
	/**
	 * Reads the iterator until it is exhausted; type serves only to name the object kind in the
	 * failure message.
	 */
	private static <T> Vector<T> getIDs(ExceptionAwareIterator<T> iterator, String type) 
	throws InternalServerException {
		Vector<T> out = new Vector<T>();
		try {
			while (iterator.hasNext()) {
				out.add(iterator.next());
			}
			return out;
		}
		catch (ExceptionAwareIterator.IteratorException e) {
			throw new InternalServerException("Unable to determine ownerless " + type + " of group");
		}
	}

}
