/*
 * A report data source whose value for each period is the provider's count of SUBSCRIBER_DELETE
 * subscription changes that many months ago, drawn against the unsubscribed-subscribers background
 * colour.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

/**
 * Data source that gives, for each period, the number of subscribers deleted.
 */

public class UnsubscribedSubscriberCountDistributionDataSource extends SubscriberStatisticsDataSource
	{
	/**
	 * A private copy constructor, used by clone to produce an independent instance.
	 */
	private UnsubscribedSubscriberCountDistributionDataSource(UnsubscribedSubscriberCountDistributionDataSource copyFrom)
		{
		super(copyFrom);
		}

	
	
	
	public UnsubscribedSubscriberCountDistributionDataSource(HostedObjectType objectType, String dataTitle)
		{
		super(objectType, AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY, UIColors.Report.Background.UNSUBSCRIBED_SUBSCRIBERS, dataTitle);
		}
	
	
	

	@Override
	public UnsubscribedSubscriberCountDistributionDataSource clone()
		{
		return new UnsubscribedSubscriberCountDistributionDataSource(this);
		}

	

	@Override
	public int getValue(int monthsAgo, SubscriberStatisticsDataProvider dataProvider)
		{
		// The value is read straight from the provider, filtered to subscriber deletions.
		return dataProvider.getCount(monthsAgo, SubscriptionChangeSource.SUBSCRIBER_DELETE);
		}
	
	}
