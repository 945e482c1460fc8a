/*
 * Holds a user's report period choice: a preset type, a number and size of intervals after
 * delivery, and a resolved from/to period. A static map keeps one template per preset type, and
 * applyPreset copies a template's interval count and size onto this object. getFromAndTo turns the
 * settings into a concrete period: ALL_EVENTS spans the report's event data sources, FIXED_FROM_TO
 * returns the report's stored period, and the delivery-plus types take a start time and pass it
 * through getFromAndToStartingWithDeliveryTime. The period and interval setters throw
 * PetrificationException once the object is petrified.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.NoDataAvailableForAutomaticReportPeriodException;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalSize;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalUnit;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class UserReportPeriodSettings extends ReportResultPeriodSettingsBase {


	/**
	 * Each DELIVERY_PLUS value maps in SYSTEM_PRESETS to an interval count and size. FIXED_FROM_TO
	 * and ALL_EVENTS carry zero intervals and no size, and getFromAndTo and getTitle branch on
	 * them before any interval field is read.
	 */
	public enum UserReportPresetType {
		DELIVERY_PLUS_48_HOURS,
		DELIVERY_PLUS_1_WEEK,
		DELIVERY_PLUS_2_WEEKS,
		DELIVERY_PLUS_1_MONTH,
		DELIVERY_PLUS_2_MONTHS,
		FIXED_FROM_TO,
		ALL_EVENTS,
	}
	
	private static final long serialVersionUID = 8267054335060573061L;
	
	
	/**
	 * Stays null when the Report constructor's automatic lookup finds no data, or when a copy
	 * source has no period.
	 */
	private ReportResultPeriod mReportResultPeriod;
	
	/**
	 * getFromAndToStartingWithDeliveryTime adds one to this count, so 0 still yields one whole
	 * interval.
	 */
	private int mIntervalsAfterDelivery;
	/**
	 * Null for the ALL_EVENTS and FIXED_FROM_TO templates and after the admin copy constructor, so
	 * only the delivery-plus paths may read mBaseIntervalUnit from it.
	 */
	private IntervalSize mIntervalsAfterDeliverySize = IntervalSize.DAY;
	
	private UserReportPresetType mPresetType = Defaults.USER_REPORT_PRESET_TYPE;
	
	/**
	 * Filled once in the static block and read by getSystemPreset and applyPreset. Its entries
	 * come from the private constructor, so their mReportResultPeriod is null.
	 */
	private static final EnumMap<UserReportPresetType, UserReportPeriodSettings> SYSTEM_PRESETS = new EnumMap<>(UserReportPresetType.class);
	
	static {
		
		SYSTEM_PRESETS.put(UserReportPresetType.ALL_EVENTS,
				new UserReportPeriodSettings(
						0,
						null,
						UserReportPresetType.ALL_EVENTS));
		// getTitle shows this preset as 48 times the HOUR size's base unit count.
		SYSTEM_PRESETS.put(UserReportPresetType.DELIVERY_PLUS_48_HOURS,
				new UserReportPeriodSettings(
						48,
						IntervalSize.HOUR,
						UserReportPresetType.DELIVERY_PLUS_48_HOURS));
		SYSTEM_PRESETS.put(UserReportPresetType.DELIVERY_PLUS_1_WEEK,
				new UserReportPeriodSettings(
						1,
						IntervalSize.WEEK,
						UserReportPresetType.DELIVERY_PLUS_1_WEEK));
		SYSTEM_PRESETS.put(UserReportPresetType.DELIVERY_PLUS_2_WEEKS,
				new UserReportPeriodSettings(
						2,
						IntervalSize.WEEK,
						UserReportPresetType.DELIVERY_PLUS_2_WEEKS));
		SYSTEM_PRESETS.put(UserReportPresetType.DELIVERY_PLUS_1_MONTH,
				new UserReportPeriodSettings(
						1,
						IntervalSize.MONTH,
						UserReportPresetType.DELIVERY_PLUS_1_MONTH));
		SYSTEM_PRESETS.put(UserReportPresetType.DELIVERY_PLUS_2_MONTHS,
				new UserReportPeriodSettings(
						2,
						IntervalSize.MONTH,
						UserReportPresetType.DELIVERY_PLUS_2_MONTHS));
		SYSTEM_PRESETS.put(UserReportPresetType.FIXED_FROM_TO,
				new UserReportPeriodSettings(
						0,
						null,
						UserReportPresetType.FIXED_FROM_TO));
	}
	
	private UserReportPeriodSettings(
			int pIntervalsAfterDelivery,
			IntervalSize pIntervalsAfterDeliverySize,
			UserReportPresetType pPresetType) {

		mPresetType = pPresetType;
		mIntervalsAfterDelivery = pIntervalsAfterDelivery;
		mIntervalsAfterDeliverySize = pIntervalsAfterDeliverySize;
	}
	
	/**
	 * Returns the shared map entry itself, so a change made through its setters would be seen by
	 * every later caller.
	 */
	public static UserReportPeriodSettings getDefault() {
		UserReportPeriodSettings defaultPreset = getSystemPreset(Defaults.USER_REPORT_PRESET_TYPE);
		assert (defaultPreset != null);
		
		return defaultPreset;
	}
	
	public static UserReportPeriodSettings getSystemPreset(UserReportPresetType pPresetType) {
		// A null type falls back to the default preset. This needs
		// Defaults.USER_REPORT_PRESET_TYPE to be non-null, because getDefault calls back here with
		// it.
		if (pPresetType == null) {
			return getDefault();
		}
		// Returns null for a type with no entry. The static block enters all seven enum values.
		return SYSTEM_PRESETS.get(pPresetType);
	}
	
	/**
	 * Starts with an empty ReportResultPeriod and the field defaults: zero intervals, DAY size and
	 * the default preset type.
	 */
	public UserReportPeriodSettings() {
		mReportResultPeriod = new ReportResultPeriod();
	}
	
	
	public  UserReportPeriodSettings(
				Report pReport,
				TimeZone pTimeZone,
				PreferencesUser pPreferencesUser,
				Locale pLocale,
				Connection pConn
			)
			throws InternalServerException
	{

		// Takes preset and interval settings from the report's stored user settings, then resolves
		// a concrete period with them. The time zone used for that comes from the user's
		// preferences inside getFromAndTo.
		UserReportPeriodSettings userReportPeriodSettings = pReport.getUserReportPeriodSettings();

		mPresetType = userReportPeriodSettings.mPresetType;
		mIntervalsAfterDeliverySize = userReportPeriodSettings.mIntervalsAfterDeliverySize;
		mIntervalsAfterDelivery = userReportPeriodSettings.mIntervalsAfterDelivery;

		try {
			// A null known start makes the delivery-plus types look up their start in the report's
			// event data sources.
			mReportResultPeriod = getFromAndTo(pReport, pPreferencesUser, pLocale, pConn, null);
		} catch (NoDataAvailableForAutomaticReportPeriodException e) {
			// the report result period stays unset
		}
	}
	
	/**
	 * CAUTION: use extreme care! may not result in what you expect!
	 */
	public UserReportPeriodSettings(
			final ZonedDateTime pFrom, 
			final ZonedDateTime pTo
			) {
		// The preset type keeps the field default, and the intervals stay zero with DAY size.
		mReportResultPeriod = new ReportResultPeriod(pFrom, pTo);
	}
	
	
	/**
	 * "COPY" constructor from admin report period settings
	 */
	public UserReportPeriodSettings(ReportResultPeriodSettings pAdminReportPeriodSettings) {
		// Builds a separate ReportResultPeriod from the admin one, so the two objects do not hold
		// the same instance.
		mReportResultPeriod =
				pAdminReportPeriodSettings.mReportResultPeriod == null
						? null
						: new ReportResultPeriod(pAdminReportPeriodSettings.mReportResultPeriod);

		mIntervalsAfterDelivery = 0;
		mIntervalsAfterDeliverySize = null;
		
		// AUTOMATIC admin periods become ALL_EVENTS and every other type becomes FIXED_FROM_TO.
		// Neither path reads the null interval size set above.
		mPresetType = pAdminReportPeriodSettings.getReportPeriodType() == ReportPeriodType.AUTOMATIC
						? UserReportPresetType.ALL_EVENTS
						: UserReportPresetType.FIXED_FROM_TO;
	}
	
	public UserReportPeriodSettings(UserReportPeriodSettings pUserReportPeriodSettings) {

		mReportResultPeriod =
				pUserReportPeriodSettings.mReportResultPeriod == null
						? null
						: new ReportResultPeriod(pUserReportPeriodSettings.mReportResultPeriod);

		mIntervalsAfterDelivery = pUserReportPeriodSettings.mIntervalsAfterDelivery;
		mIntervalsAfterDeliverySize = pUserReportPeriodSettings.mIntervalsAfterDeliverySize;
		mPresetType = pUserReportPeriodSettings.mPresetType;
	}
	
	
	@Override
	public ReportResultPeriod getReportResultPeriod() {
		return mReportResultPeriod;
	}
	
	public boolean isAutomatic() {
		return mPresetType == UserReportPresetType.ALL_EVENTS;
	}
	
	@Override
	public boolean isFixedPeriod() {
		return mPresetType == UserReportPresetType.FIXED_FROM_TO;
	}
	
	@Override
	public void setReportResultPeriod(ReportResultPeriod pReportResultPeriod) {
		
		// The same petrification guard protects both interval setters.
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		mReportResultPeriod = pReportResultPeriod;
	}
	
	public UserReportPresetType getPresetType() {
		return mPresetType;
	}
	
	/**
	 * Only records the type. Call applyPreset afterwards to pull the matching interval count and
	 * size from SYSTEM_PRESETS.
	 */
	public void setPresetType(UserReportPresetType pPresetType) {
		mPresetType = pPresetType;
	}
	
	public void applyPreset() {
		
		// A null type, or one without an entry, leaves the interval fields unchanged.
		UserReportPeriodSettings tApplyPreset = mPresetType == null
				? null
				: getSystemPreset(mPresetType);
		
		if (tApplyPreset != null) {
			
			// Goes through the setters, so a petrified object throws here. For
			// DELIVERY_PLUS_1_MONTH this sets 1 and MONTH; for ALL_EVENTS it sets 0 and null.
			setIntervalsAfterDelivery(tApplyPreset.getIntervalsAfterDelivery());
			setIntervalsAfterDeliverySize(tApplyPreset.getIntervalsAfterDeliverySize());
		}
	}
	
	public ReportResultPeriod getFromAndTo(
			Report pReport,
			PreferencesUser pPreferencesUser,
			Locale pLocale,
			Connection pConn,
			final ReportResultPeriod pKnownReportPeriodFrom)
			throws InternalServerException,
					NoDataAvailableForAutomaticReportPeriodException
			
	{
		
		// Raw iterator that whichever event-source lookup runs consumes. It is not read on the
		// FIXED_FROM_TO path or when a known start is passed.
		Iterator tEventDataSources = pReport.getmEventDataSources().iterator();

		try {
			TimeZone tTimeZone = TimeZoneUtil.getTimeZone(pPreferencesUser);
			
			if (mPresetType == UserReportPresetType.ALL_EVENTS) {

				return    ReportResultPeriod.getPeriodFromAndToBasedOnEventDataSources(
						tEventDataSources, 
						tTimeZone,
						pConn);
			}
			else if (mPresetType == UserReportPresetType.FIXED_FROM_TO) {

				// Returns the report's stored fixed period, not this object's own
				// mReportResultPeriod.
				return pReport.getUserReportPeriodSettings().getReportResultPeriod();
			}

			// A caller that already knows the period start can pass it to skip the database
			// lookup; only its mZonedFrom is used.
			ZonedDateTime tReportPeriodFrom =
					pKnownReportPeriodFrom != null
							? pKnownReportPeriodFrom.mZonedFrom
							: ReportResultPeriod.getPeriodFromBasedOnEventDataSources(
									tEventDataSources, 
									tTimeZone,
									pConn);

			return getFromAndToStartingWithDeliveryTime(
							tReportPeriodFrom,
							pPreferencesUser,
							pLocale);

		}
		catch (SQLException se) {

			// SQL failures are wrapped. NoDataAvailableForAutomaticReportPeriodException from the
			// lookups passes through unchanged to the caller.
			throw new InternalServerException (se);
		}
	}

	public ReportResultPeriod getFromAndToStartingWithDeliveryTime(
			final ZonedDateTime pReportPeriodFrom,
			PreferencesUser pPreferencesUser,
			Locale pLocale)
	{
		// These week fields decide where a week-sized interval begins when the start is aligned.
		WeekFields tWeekFields = TimeZoneUtil.getWeekFields(pPreferencesUser, pLocale);

		// calculate nearest left time border of the interval
		ZonedDateTime tFrind = ReportResultPeriod.calculateNearestLeftIntervalBorder(pReportPeriodFrom, mIntervalsAfterDeliverySize, tWeekFields);

		// The end is the aligned start plus (count + 1) whole intervals, minus one second so it
		// stays inside the last interval. For example, with 2 WEEK intervals, a base count of 1
		// and weeks starting on Monday, an aligned start of Monday 00:00 gives an end on the
		// Sunday 20 days later at 23:59:59.
		ZonedDateTime tTill;
		// The product is computed in long. This branch chain needs a non-null interval size, which
		// the delivery-plus presets supply.
		if (mIntervalsAfterDeliverySize.mBaseIntervalUnit == IntervalUnit.MINUTE) {
			tTill =	tFrind.plusMinutes((long) mIntervalsAfterDeliverySize.mBaseIntervalUnitCount * (mIntervalsAfterDelivery + 1)).minusSeconds(1);
		}
		else if (mIntervalsAfterDeliverySize.mBaseIntervalUnit == IntervalUnit.HOUR) {
			tTill =	tFrind.plusHours((long) mIntervalsAfterDeliverySize.mBaseIntervalUnitCount * (mIntervalsAfterDelivery + 1)).minusSeconds(1);
		}
		else if (mIntervalsAfterDeliverySize.mBaseIntervalUnit == IntervalUnit.DAY) {
			tTill =	tFrind.plusDays((long) mIntervalsAfterDeliverySize.mBaseIntervalUnitCount * (mIntervalsAfterDelivery + 1)).minusSeconds(1);
		}
		else if (mIntervalsAfterDeliverySize.mBaseIntervalUnit == IntervalUnit.WEEK) {
			tTill =	tFrind.plusWeeks((long) mIntervalsAfterDeliverySize.mBaseIntervalUnitCount * (mIntervalsAfterDelivery + 1)).minusSeconds(1);
		}
		else if (mIntervalsAfterDeliverySize.mBaseIntervalUnit == IntervalUnit.MONTH) {
			tTill =	tFrind.plusMonths((long) mIntervalsAfterDeliverySize.mBaseIntervalUnitCount * (mIntervalsAfterDelivery + 1)).minusSeconds(1);
		}
		else {
			// Any unit not matched above, including YEAR, is added as years.
			tTill =	tFrind.plusYears((long) mIntervalsAfterDeliverySize.mBaseIntervalUnitCount * (mIntervalsAfterDelivery + 1)).minusSeconds(1);
		}

		// The returned start is the unaligned pReportPeriodFrom; only the end comes from the
		// aligned interval border.
		return new ReportResultPeriod(pReportPeriodFrom, tTill);
	}
	
	public int getIntervalsAfterDelivery() {
		return mIntervalsAfterDelivery;
	}
	
	public void setIntervalsAfterDelivery(int pIntervalsAfterDelivery) {
		
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		mIntervalsAfterDelivery = pIntervalsAfterDelivery;
	}
	
	public IntervalSize getIntervalsAfterDeliverySize() {
		return mIntervalsAfterDeliverySize;
	}
	
	public void setIntervalsAfterDeliverySize(IntervalSize pIntervalsAfterDeliverySize) {
		
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		mIntervalsAfterDeliverySize = pIntervalsAfterDeliverySize;
	}
	
	/**
	 * Title to be displayed in the UI
	 */
	public String getTitle(ResourceBundle pRb) {
		
		if (mPresetType == UserReportPresetType.ALL_EVENTS) {
			return pRb.getString("reports.msg.unrestrictedPeriod");
		}
		else if (mPresetType == UserReportPresetType.FIXED_FROM_TO) {
			return pRb.getString("reports.msg.showFixedPeriod");
		}
		
		String tResolution = null;
		switch (mIntervalsAfterDeliverySize.mBaseIntervalUnit) {
	
			case MINUTE:
				tResolution = pRb.getString("reports.msg.minute");
				break;
			case HOUR:
				tResolution = pRb.getString("reports.msg.hour");
				break;
			case DAY:
				tResolution = pRb.getString("reports.msg.day");
				break;
			case WEEK:
				tResolution = pRb.getString("reports.msg.week");
				break;
			case MONTH:
				tResolution = pRb.getString("reports.msg.month");
				break;
			case YEAR:
				tResolution = pRb.getString("reports.msg.year");
				break;
		}
		
		// The number shown is the interval count times the base unit count. For example, 2
		// intervals of a DAY-based size with count 7 show as 14 with the day label.
		String tTitle = Util.format(
				pRb,
				"reports.msg.deliveryPlus",
				mIntervalsAfterDelivery * mIntervalsAfterDeliverySize.mBaseIntervalUnitCount,
				tResolution);
	
		return tTitle;
	}
}
