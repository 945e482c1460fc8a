/*
 * Holds a fixed, immutable pairing of a job journal job type with a job identifier.
 */
package com.mitevik.lui.action;

import com.mitevik.lui.actions2.JobJournalAction;

public class JobJournalSelectedJobInfo {

	public final JobJournalAction.JobType mJobType;

	public final String mJobId;

	public JobJournalSelectedJobInfo(JobJournalAction.JobType inJobType, String inJobId) {
		mJobType = inJobType;
		mJobId = inJobId;
	}
}
