/*
 * A serializable pair of final counts for sent jobs and sent recipients, set once in the
 * constructor.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

public class ZSentStatistics implements Serializable {

	private static final long serialVersionUID = -4200133480226715248L;

	public final long mSentJobsCount;
	public final long mSentRecipientsCount;
	
	public ZSentStatistics(long pSentJobsCount, long pSentRecipientsCount) {
		super();
		mSentJobsCount = pSentJobsCount;
		mSentRecipientsCount = pSentRecipientsCount;
	}

}
