/*
 * Provides the tracking statistics report settings. get returns view data kept per session: on
 * first use it creates the data from the session's user preferences, loads saved values from the
 * registry and caches the result in the session. Settings are saved under their own preferences
 * key, and each user preset is a separate subclass stored under a subkey numbered by the preset.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.actions2.JobStatisticsReportResultSettingsViewData;

import javax.servlet.http.HttpSession;

/**
 * Contains report criteria etc. for the tracking statistics report, with default settings -> for formular representation.
 * 
 */
public class TrackingStatisticsReportResultSettings extends JobStatisticsReportResultSettings
{
	public static final String			VIEW_DATA_SESSION_KEY;
	
	
	static
	{
		VIEW_DATA_SESSION_KEY = TrackingStatisticsReportResultSettings.class.getSimpleName() + ".viewDataSessionKey";
	}
	

	// --------------------------------------------------------------------------------------------
	// Factory methods
	// --------------------------------------------------------------------------------------------
	
	
	public static JobStatisticsReportResultSettingsViewData get(HttpSession aSession) throws InternalServerException
	{
		JobStatisticsReportResultSettingsViewData			viewData;
		
		viewData = (JobStatisticsReportResultSettingsViewData) aSession.getAttribute(VIEW_DATA_SESSION_KEY);
		// Created only on the first call for a session; later calls return the cached object, so
		// registry values are read only once per session.
		if (viewData == null)
		{		
			viewData = new JobStatisticsReportResultSettingsViewData(
				aSession,
				new TrackingStatisticsReportResultSettings(PreferencesUser.getFromSession(aSession)));
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{ //try-with	
				// The registry read runs inside the gatekeeper; if it throws, the object is not
				// stored in the session and the next call tries again.
				viewData.readFromRegistry(aSession);
			}//try-with
			aSession.setAttribute(VIEW_DATA_SESSION_KEY, viewData);
		}
		
		return viewData;
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Lifecycle
	// --------------------------------------------------------------------------------------------


	/**
	 * Constructor.
	 * 
	 * @param aPreferencesUser
	 */
	public TrackingStatisticsReportResultSettings(PreferencesUser aPreferencesUser)
	{
		super(
			aPreferencesUser);
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Standard implementation
	// --------------------------------------------------------------------------------------------


	@Override
	protected PreferencesUser.Key getRegKey()
	{
		// Registry key under which these settings are saved; presets use numbered subkeys of it.
		return PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS;
	}


	@Override
	public JobStatisticsReportResultSettings prepareEmptyUserPreset(int aPresetSeqNo) 
	{
		// Presets are created as TrackingStatisticsReportResultSettingsUserPreset, which saves
		// under the subkey for aPresetSeqNo.
		return new TrackingStatisticsReportResultSettingsUserPreset(mPreferencesUser, aPresetSeqNo);
	}

}
