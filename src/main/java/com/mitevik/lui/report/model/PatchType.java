/*
 * Each constant carries a help page anchor; DELIVERED has null, and OPENED and CLICKED share one
 * anchor.
 */
package com.mitevik.lui.report.model;

public enum PatchType {
	DELIVERED(null),
	OPENED("aboutUniqueCountingSupportInMailJobs"),
	UNSUBSCRIBED("aboutUnsubscribeRateSupportInMailJobs"),
	CLICKED("aboutUniqueCountingSupportInMailJobs")
	;
	public final String mHelpPageAnchor;
	private PatchType(String helpPageAnchor) {
		mHelpPageAnchor = helpPageAnchor;
	}
}
