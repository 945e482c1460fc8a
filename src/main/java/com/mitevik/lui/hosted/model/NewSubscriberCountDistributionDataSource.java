/*
 * Report data source that counts new subscribers for each iteration of a subscriber-statistics
 * report. The count is the sum of two change sources: adds made by an administrator and adds made
 * by the subscriber.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

public class NewSubscriberCountDistributionDataSource extends SubscriberStatisticsDataSource
{
	private NewSubscriberCountDistributionDataSource(NewSubscriberCountDistributionDataSource copySource)
	{
		super(copySource);
	}

	public NewSubscriberCountDistributionDataSource(HostedObjectType objectType, String idValue)
	{
		// The report target and background colour are fixed. Only the object type and id vary
		// between instances.
		super(objectType, AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY, UIColors.Report.Background.SUBSCRIBED_SUBSCRIBERS, idValue);
	}

	@Override
	public NewSubscriberCountDistributionDataSource clone()
	{
		// Clones through the private copy constructor, so the superclass decides what is copied.
		return new NewSubscriberCountDistributionDataSource(this);
	}

	@Override
	public int getValue(int iterationCount, SubscriberStatisticsDataProvider provider)
	{
		// Example: 3 admin adds and 5 subscriber adds in an iteration give a value of 8. Other
		// change sources are not counted.
		return
				provider.getCount(iterationCount, SubscriptionChangeSource.ADMIN_ADD) +
				provider.getCount(iterationCount, SubscriptionChangeSource.SUBSCRIBER_ADD);
	}
}
