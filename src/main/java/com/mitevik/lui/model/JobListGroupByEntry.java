/*
 * Base for the header entries that split a job list into groups. Each entry supplies a label with
 * the job count, an ID and an order among entries, and writes itself into an Ajax result as a
 * group row.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

public abstract class JobListGroupByEntry implements Comparable<JobListGroupByEntry> {

	/**
	 * Used when the list has no grouping: it is equal to every entry, its ID is "DUMMY" and its
	 * label comes from the generic mail-jobs message.
	 */
	public static final JobListGroupByEntry DEFAULT_DUMMY = new JobListGroupByEntry() {

		public int compareTo(JobListGroupByEntry that) {
			return 0;
		}

		public String getLabel(final ResourceBundle bundle, final String totalJobs, boolean forExplorerListJSON) {
			return Util.format(bundle, "explorer/jobList.msg.mailJobs", new Object[]{totalJobs});
		}

		public String getID() {
			return "DUMMY";
		}
	};

	public abstract String getLabel(final ResourceBundle bundle, final String totalJobs, boolean forExplorerListJSON);
	public abstract String getID();

	public final static String IS_GROUP_ENTRY = "isGroupEntry";

	/**
	 * Keys carry idx so several rows fit in one result. A group row is never marked selected, and
	 * its ID doubles as the display ID.
	 */
	public void writeToAjaxResult(DataAjaxResult result, int idx) {
		result.writeBoolean(IS_GROUP_ENTRY + idx, true);
		result.writeBoolean("selected" + idx, false);
		result.writeString("id" + idx, getID());
		result.writeString("idForDisplay" + idx, getID());
	}

}
