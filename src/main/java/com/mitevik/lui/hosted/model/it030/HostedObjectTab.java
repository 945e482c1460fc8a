/*
 * Names the container page's tabs; select() builds each tab's URL.
 */
package com.mitevik.lui.hosted.model.it030;

public enum HostedObjectTab {
	SUBSCRIBERS,
	STATISTICS_OVER_TIME,
	DEMOGRAPHIC_BREAKDOWN;
	
	public String select() {
		return "/hostedList/selectContainer.do?selectTab=" + this;
	}
	
}
