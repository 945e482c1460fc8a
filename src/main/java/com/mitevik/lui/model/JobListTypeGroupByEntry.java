/*
 * Groups a job list by its list type and labels each group as open, ongoing or completed jobs with
 * the given count.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.v06.JobListType;

import java.util.ResourceBundle;

public class JobListTypeGroupByEntry extends JobListGroupByEntry {
	private JobListType mJobListType;

	public JobListTypeGroupByEntry(JobListType jobListType) {
		mJobListType = jobListType;
	}

	public int compareTo(JobListGroupByEntry x) {
		// Entries of any other kind count as greater, so list-type groups come first.
		if (!(x instanceof JobListTypeGroupByEntry)) {
			return -1;
		}
		// Enum compareTo follows the declaration order of JobListType.
		return mJobListType.compareTo(((JobListTypeGroupByEntry) x).mJobListType);
	}

	public String getLabel(final ResourceBundle bundle, final String totalJobs, boolean forExplorerListJSON) {
		switch (mJobListType) {
			case NEW:
				return Util.format(bundle, "explorer/jobList.msg.openJobs", new Object[]{totalJobs});
			case UNHANDLED:
				return Util.format(bundle, "explorer/jobList.msg.ongoingJobs", new Object[]{totalJobs});
			// Any type other than NEW and UNHANDLED is labelled as completed.
			default:
				return Util.format(bundle, "explorer/jobList.msg.completedJobs", new Object[]{totalJobs});
		}
	}

	public String getID() {
		return mJobListType.toString();
	}
}
