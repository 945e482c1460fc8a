/*
 * Lists the social media sharing report types, each with a chart colour and resource keys derived
 * from its constant name.
 */
package com.mitevik.lui.report.model;

import java.awt.Color;

/**
 * Report types for social sharing statistics.
 */
public enum SocialMediaSharingReportType {
	SHARES(QuickReport.RED),
	CONVERSIONS(QuickReport.YELLOW);
	
	public final Color mColor;
	public final String mValue;
	public final String mKey;
	public final String mTitleKey;
	public final String mDescriptionKey;
	public final String mKeySuffix;
	
	SocialMediaSharingReportType(Color aColor)
	{
		mColor = aColor;
		// Example: SHARES gives mValue "shares" and mKeySuffix "Shares", so mKey is
		// "handledJobs/socialMediaSharingReport.option.shares".
		mValue = toString().toLowerCase();
		mKeySuffix = mValue.substring(0,1).toUpperCase() + mValue.substring(1);
		mKey = "handledJobs/socialMediaSharingReport.option." + mValue; 		
		mTitleKey = "handledJobs/socialMediaSharingReport.title." + mValue; 		
		mDescriptionKey = "handledJobs/socialMediaSharingReport.msg." + mValue; 				
	}
}
