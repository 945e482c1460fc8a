/*
 * Report data source that plots, for each interval, how many subscriptions subscribers added
 * themselves, under the subscription-activity target with its own background colour. Values are
 * read directly from the provider's per-interval counts, so the source holds no running state and
 * a copy made by clone behaves like the original.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

/**
 * Evaluates the count of subscribed users 
 */
public class SubscribedSubscriberCountDistributionDataSource extends SubscriberStatisticsDataSource
{
	/**
	 * Used only by clone; copying is left entirely to the base copy constructor.
	 */
	private SubscribedSubscriberCountDistributionDataSource(SubscribedSubscriberCountDistributionDataSource base)
	{
		super(base);
	}
	
	public SubscribedSubscriberCountDistributionDataSource(HostedObjectType hotype,
			String graphTitle)
	{
		super(hotype, 
			  AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY, 
			  UIColors.Report.Background.SUBSCRIBED_SUBSCRIBERS, 
			  graphTitle);
	}

	@Override
	public SubscribedSubscriberCountDistributionDataSource clone()
	{
		return new SubscribedSubscriberCountDistributionDataSource(this);
	}

	/**
	 * Returns the number of subscriber-initiated subscriptions in the specified interval.
	 */
	@Override
	public int getValue(int intervalIdx, SubscriberStatisticsDataProvider intervalInfo)
	{
    	// Admin additions and all deletions are ignored here.
    	return intervalInfo.getCount(intervalIdx, SubscriptionChangeSource.SUBSCRIBER_ADD);
	}
		
}
