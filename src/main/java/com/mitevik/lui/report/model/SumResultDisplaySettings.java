package com.mitevik.lui.report.model;

import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * This class holds information about a "sum or recipient rate" specific which
 * is considered to have impact on the format of an ongoing report-viewing
 * session. This information is calculatable from, and often comparable with,
 * the corresponding settings belonging to a newly created and
 * resource-consumption-free session.
 * The difference between these information pieces tells whether a newly arrived
 * request can be considered unable to be handled by the actual session.
 *
 */
public class SumResultDisplaySettings
extends ResultDisplaySettings
{
	/**
	 * Holds the metric captured at the last refresh. isOutdated compares it with the current
	 * preference.
	 */
	private TrackingReportsMainMetric mMainMetric;
	
	/** If set, the main metric is always the active recipients percentage. */
	private boolean mAlwaysActiveRecipientsPercentage;
	
	
	/**
	 * This constructor and the serial-ID one leave mAlwaysActiveRecipientsPercentage false, so the
	 * preferred metric is used.
	 */
	public SumResultDisplaySettings(String reportParameterizationID, User user, Locale locale)
	{
		super(reportParameterizationID, user, locale);
	}


	public SumResultDisplaySettings(String reportParameterizationID, HttpSession httpSession)
	{
		this(reportParameterizationID, httpSession, false);
	}

	public SumResultDisplaySettings(
		String reportParameterizationID,
		HttpSession httpSession,
		boolean alwaysActiveRecipientsPercentage
	)
	{
		super(reportParameterizationID, httpSession);
		mAlwaysActiveRecipientsPercentage = alwaysActiveRecipientsPercentage;
	}


	public SumResultDisplaySettings(int serialID, HttpSession httpSession)
	{
		super(serialID, httpSession);
	}


	@Override
	public boolean isOutdated()
	{
		// When the metric is forced, a preference change never makes the settings outdated.
		// Otherwise, any difference since the last refresh does. Before the first refresh
		// mMainMetric is null, so the settings count as outdated unless the preference lookup also
		// returns null.
		return
			super.isOutdated() ||
			(
				!mAlwaysActiveRecipientsPercentage &&
				mMainMetric !=
				ReportPreferencesForm.getPreferredTrackingReportsMainMetric(mPreferences)
			)
		;
	}


	@Override
	public void refresh(ReportResultPeriod period, ReportResultPeriod.IntervalSize intervalSize)
	{
		super.refresh(period, intervalSize);
		
		if (mAlwaysActiveRecipientsPercentage)
		{
			mMainMetric = TrackingReportsMainMetric.ACTIVE_RECIPIENTS_PERCENTAGE;
		}
		else
		{
			mMainMetric =
				ReportPreferencesForm.getPreferredTrackingReportsMainMetric(mPreferences);
		}
	}

	
	/**
	 * This reads the preferences live instead of returning mMainMetric, so it can differ from the
	 * captured value until refresh runs again.
	 */
	public TrackingReportsMainMetric getMainMetric()
	{
		if (mAlwaysActiveRecipientsPercentage)
		{
			return TrackingReportsMainMetric.ACTIVE_RECIPIENTS_PERCENTAGE;
		}
		else
		{
			return ReportPreferencesForm.getPreferredTrackingReportsMainMetric(mPreferences);
		}
	}
}
