package com.mitevik.lui.report.model;

import com.mitevik.lui.preferences.PreferencesUser;

/**
 * A preset stored under subkey pPresetSeqNo of the delivery statistics key, separate from the main
 * settings, with the order-by-totals flag of those.
 */
public class DeliveryStatisticsReportResultSettingsUserPreset 
	extends DeliveryStatisticsReportResultSettings {

	private final int mPresetSeqNo;

	public DeliveryStatisticsReportResultSettingsUserPreset(PreferencesUser
		pUserPreferences, int pPresetSeqNo) {

		super(pUserPreferences);
		mPresetSeqNo = pPresetSeqNo;
	}

	@Override
	public JobStatisticsReportResultSettings prepareEmptyUserPreset(int pSeqNo) {

		// Presets cannot create further presets.
		throw new UnsupportedOperationException();
	}	
    
	@Override
	protected PreferencesUser.Key getRegKey() {
		
		return 
			PreferencesUser.Key
				.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_DELIVERY_STATISTICS
				.subkey(mPresetSeqNo);
	}
}
