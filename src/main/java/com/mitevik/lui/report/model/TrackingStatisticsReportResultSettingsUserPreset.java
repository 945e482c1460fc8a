/*
 * Settings of one saved tracking statistics preset, stored under a subkey of the main settings'
 * registry key, numbered by the preset.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.preferences.PreferencesUser;

public class TrackingStatisticsReportResultSettingsUserPreset extends JobStatisticsReportResultSettings
{
	private final int mPresetSeqNo;

	public TrackingStatisticsReportResultSettingsUserPreset(PreferencesUser aPreferencesUser, int aPresetSeqNo)
	{
		super(aPreferencesUser);
		this.mPresetSeqNo = aPresetSeqNo;
	}

	@Override
	public JobStatisticsReportResultSettings prepareEmptyUserPreset(int aPresetSeqNo) 
	{
		// A preset cannot create further presets.
		throw new UnsupportedOperationException();
	}

	@Override
	protected PreferencesUser.Key getRegKey() 
	{
		return PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS.subkey((this.mPresetSeqNo));
	}
}
