package com.mitevik.lui.report.model;

import com.mitevik.lui.preferences.PreferencesUser;

import java.time.ZonedDateTime;

/**
 * Counts here are keyed by data source name, so a caller must pass the same name for its total,
 * active and event counts.
 */
public interface SumReportResultInfoProvider
extends ReportCalculationResultInfoProvider
{
	int getTotalRecipientsCount(String dataSourceName);
	
	/**
	 * The value should come from the {@link #getTotalRecipientsCount(String)}
	 * method.
	 * 
	 */
	int getActiveRecipientsCount(String dataSourceName);

	/**
	 * The value should come from the {@link #getTotalRecipientsCount(String)}
	 * method.
	 * 
	 */
	double getActiveRecipientsPercentage(String dataSourceName);

	/**
	 * The result depends on the given user's preferences.
	 */
	TrackingReportsMainMetric getPreferredMainMetric(PreferencesUser user);
	
	ZonedDateTime getFrom();
	ZonedDateTime getTo();
	
	int getTotalEventsCount(String dataSourceName);

	boolean isSubscriberDetailsForRateAvailable();
	
	boolean isUniqueCountSupportedForAllDataSources();
}
