/*
 * Holds delivery statistics report settings: the shared job statistics settings plus a flag for
 * ordering metrics by totals, kept in the user's preferences under the delivery statistics key.
 * get builds the session's view data on first use, loads it from the registry and caches it in the
 * session. readFromRegistry, storeInRegistry and readFrom each carry the flag alongside the
 * inherited settings.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.actions2.JobStatisticsReportResultSettingsViewData;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;

import java.util.Locale;

import javax.servlet.http.HttpSession;

public class DeliveryStatisticsReportResultSettings extends JobStatisticsReportResultSettings {

	public DeliveryStatisticsReportResultSettings(PreferencesUser
		pUserPreferences) {

		super(pUserPreferences);
	}
	
	private boolean mUseTotalsToOrderMetrics;
	
	public static final String VIEW_DATA_SESSION_KEY = 
		DeliveryStatisticsReportResultSettings.class.getSimpleName()
		+ ".settingsSessionKey";
	
	/**
	 * Later calls in the same session return the cached object without rereading preferences; the
	 * registry read happens under the gatekeeper before the object is put into the session.
	 */
	@NotNull
	public static JobStatisticsReportResultSettingsViewData get(
		HttpSession pSession) 
		
		throws
			InternalServerException {
		
		JobStatisticsReportResultSettingsViewData obj = 
			(JobStatisticsReportResultSettingsViewData) pSession.getAttribute(
				VIEW_DATA_SESSION_KEY
			);
		if (obj == null) {
			obj = new JobStatisticsReportResultSettingsViewData(
				pSession,
				new DeliveryStatisticsReportResultSettings (
					PreferencesUser.getFromSession(pSession)
				)
			);
			
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				obj.readFromRegistry(pSession);
			}
			pSession.setAttribute(VIEW_DATA_SESSION_KEY, obj);
		}
		return obj;
	}		

	@Override
	protected PreferencesUser.Key getRegKey() {
		
		return PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_DELIVERY_STATISTICS;
	}
	
	@Override
	public JobStatisticsReportResultSettings prepareEmptyUserPreset(int pSeqNo) {
		// The preset shares these preferences but, through its own getRegKey, reads and writes
		// under a subkey for pSeqNo.
		return new DeliveryStatisticsReportResultSettingsUserPreset(mPreferencesUser, pSeqNo);
	}

	@Override
	public void readFrom(ReportResultPeriodSettings pFrom, PreferencesUser pPreferencesUser, Locale pLocale) {
		super.readFrom(pFrom, pPreferencesUser, pLocale);
		// Presets are delivery settings too, so saving and loading one carries the flag.
		mUseTotalsToOrderMetrics = ((DeliveryStatisticsReportResultSettings) pFrom).mUseTotalsToOrderMetrics;
	}

	@Override
	public PreferencesUser readFromRegistry(HttpSession pSession)
		throws
			InternalServerException {
			
		PreferencesUser user = super.readFromRegistry(pSession);
		// True is the default when the user has no stored value.
		mUseTotalsToOrderMetrics = user.get(
			getRegKey(),
			PreferencesUser.Entry.REPORT_DELIVERY_REPORT_ORDER_BY_TOTALS,
			true
		);
		return user;
	}

	@Override
	public void storeInRegistry() {
		
		// Written under getRegKey, so a preset stores its flag under its own subkey rather than
		// the main key.
		mPreferencesUser.put(
			getRegKey(), 
			PreferencesUser.Entry.REPORT_DELIVERY_REPORT_ORDER_BY_TOTALS,
			mUseTotalsToOrderMetrics
		);
		super.storeInRegistry();
	}
	
	@Override
	public boolean isUseTotalsToOrderMetrics() {
		return mUseTotalsToOrderMetrics;
	}
	
	public void setUseTotalsToOrderMetrics(boolean pDoit) {
		mUseTotalsToOrderMetrics = pDoit;
	}
}
