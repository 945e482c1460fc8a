/*
 * Chart types for the social sharing report, each deriving its value and resource keys from the
 * constant name.
 */
package com.mitevik.lui.report.model.it012;

public enum SocialMediaSharingReportChartType
{
	SHARE_ICON_CLICKS,
	MESSAGE_VIEWS,
	SUBSCRIBES,
	VIRAL_REACH;
	
	public final String mValue;
	public final String mKeySuffix; 
	public final String mKey;
	public final String mTitleKey;
	public final String mDescriptionKey;
	
	private SocialMediaSharingReportChartType()
	{
		mValue=toString().toLowerCase();
		// Capitalizes only the first character, e.g. "share_icon_clicks" becomes
		// "Share_icon_clicks".
		mKeySuffix=mValue.substring(0,1).toUpperCase()+mValue.substring(1);
		mKey="reports/socialSharingReport.option."+mValue;
		mTitleKey="reports/socialSharingReport.title."+mValue;
		mDescriptionKey="reports/socialSharingReport.msg."+mValue;
	}
}
