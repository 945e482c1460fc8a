/*
 * Loads the filtered job list through the base class and sorts it in memory when an order is
 * given. It then hands out the job ID of each summary in turn.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.JobListType;

import java.util.Collections;
import java.util.Iterator;

public class JobIterator extends JobIteratorBase implements Iterator<String> {
	protected Iterator<MailJobSummary> mInnerIterator;

	public JobIterator(JobListType listType, JobListOrderBy orderBy, ZCacheScopeFilterSettings cacheScopeSettings,
			JobListFilterSettings filterSettings, ZJobFolderFilterSettings folderFilterSettings, long startDate, long endDate) throws
			InternalServerException {
		super(listType, cacheScopeSettings, filterSettings, folderFilterSettings, startDate, endDate);
		// Without an order, the jobs stay in the order the query returned them.
		if (orderBy != null) {
			// The order's entries are tried in turn, each turned into a comparator by
			// MailJobSummary.getComparator.
			Collections.sort(mJobs, orderBy.getComparator(MailJobSummary::getComparator));
		}
		mInnerIterator = mJobs.iterator();
	}

	@Override
	public boolean hasNext() {
		return mInnerIterator.hasNext();
	}

	@Override
	public String next() {
		return mInnerIterator.next().getmJobID();
	}

	@Override
	public void remove() {
		// Removing is refused with an exception, so the loaded list can only be read through this
		// iterator.
		throw new UnsupportedOperationException();
	}
}
