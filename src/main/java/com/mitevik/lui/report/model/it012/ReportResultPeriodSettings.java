/*
 * Holds the settings that choose the time window a report covers: a period type (automatic, fixed,
 * past period or immediate past), a past-interval count and size, a preset, an aggregation type,
 * and a computed ReportResultPeriod. A static table maps each PresetType to a prebuilt settings
 * instance, and applyPreset copies that instance's type, count and size into this object. readFrom
 * and getFromAndTo turn the stored type into concrete bounds, and getTitle builds a localized
 * label from the same fields. The setters for the period, type, count and size throw
 * PetrificationException once ismPetrified() is true, but the preset and aggregation setters do
 * not check it.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.AutomaticReportResultPeriodBordersProvider;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Represents information on time, for which report data will be shown, and other information on this subject
 */
public class ReportResultPeriodSettings extends ReportResultPeriodSettingsBase {
	private static final long serialVersionUID = 4848285019954520330L;
	
	/**
	 * Preset type
	 */
	public static enum PresetType {
	
		/** Last week */
		LAST_WEEK,

		/** Last 3 weeks */
		LAST_3_WEEKS,

		/** Last 30 days */
		LAST_30_DAYS,
		
		/** Last month */
		LAST_MONTH,
		
		/** Last 3 months */
		LAST_3_MONTHS,
		
		/** Last year */
		LAST_YEAR,
		
		/** Last 3 years */
		LAST_3_YEARS,
		
		/** Today */
		TODAY,

		/** This week */
		THIS_WEEK,
		
		/** This week and last 2 */
		THIS_WEEK_PLUS2,
		
		/** This month */
		THIS_MONTH,
		
		/** This month and last 2 */
		THIS_MONTH_PLUS2,
		
		/** This year */
		THIS_YEAR,
		
		/** This year and last 2 */
		THIS_YEAR_PLUS2,
		
		/** All-over-the-time */
		ALL;
	}
	
	/**
	 * System presets collection where preset type used as key
	 */
	private static final EnumMap<PresetType, ReportResultPeriodSettings> SYSTEM_PRESETS = new EnumMap<PresetType, ReportResultPeriodSettings>(PresetType.class);
	
	/**
	 * Prepares system presets
	 */
	static {
		// All fifteen PresetType values get an entry, so a lookup by any non-null type finds a
		// preset. The private constructors leave mReportResultPeriod null. ALL also has a null
		// interval size, yet getTitle still labels it, because the AUTOMATIC test runs before the
		// size is examined.
		SYSTEM_PRESETS.put(PresetType.ALL, new ReportResultPeriodSettings(0, null, ReportPeriodType.AUTOMATIC));
		// PAST_PERIOD entries carry an explicit count of whole past intervals, for example 30 DAY
		// intervals or 3 MONTH intervals.
		SYSTEM_PRESETS.put(PresetType.LAST_30_DAYS, new ReportResultPeriodSettings(30, ReportResultPeriod.IntervalSize.DAY, ReportPeriodType.PAST_PERIOD));
		SYSTEM_PRESETS.put(PresetType.LAST_WEEK, new ReportResultPeriodSettings(1, ReportResultPeriod.IntervalSize.WEEK, ReportPeriodType.PAST_PERIOD));
		SYSTEM_PRESETS.put(PresetType.LAST_3_WEEKS, new ReportResultPeriodSettings(3, ReportResultPeriod.IntervalSize.WEEK, ReportPeriodType.PAST_PERIOD));
		SYSTEM_PRESETS.put(PresetType.LAST_MONTH, new ReportResultPeriodSettings(1, ReportResultPeriod.IntervalSize.MONTH, ReportPeriodType.PAST_PERIOD));
		SYSTEM_PRESETS.put(PresetType.LAST_3_MONTHS, new ReportResultPeriodSettings(3, ReportResultPeriod.IntervalSize.MONTH, ReportPeriodType.PAST_PERIOD));
		SYSTEM_PRESETS.put(PresetType.LAST_YEAR, new ReportResultPeriodSettings(1, ReportResultPeriod.IntervalSize.YEAR, ReportPeriodType.PAST_PERIOD));
		SYSTEM_PRESETS.put(PresetType.LAST_3_YEARS, new ReportResultPeriodSettings(3, ReportResultPeriod.IntervalSize.YEAR, ReportPeriodType.PAST_PERIOD));
		// The two-argument constructor leaves the count at 0, so TODAY, THIS_WEEK, THIS_MONTH and
		// THIS_YEAR cover only the current interval. The PLUS2 entries use a count of 2, which
		// getTitle renders through the "Minus" message keys.
		SYSTEM_PRESETS.put(PresetType.TODAY, new ReportResultPeriodSettings(ReportResultPeriod.IntervalSize.DAY, ReportPeriodType.IMMEDIATE_PAST));
		SYSTEM_PRESETS.put(PresetType.THIS_WEEK, new ReportResultPeriodSettings(ReportResultPeriod.IntervalSize.WEEK, ReportPeriodType.IMMEDIATE_PAST));
		SYSTEM_PRESETS.put(PresetType.THIS_WEEK_PLUS2, new ReportResultPeriodSettings(2, ReportResultPeriod.IntervalSize.WEEK, ReportPeriodType.IMMEDIATE_PAST));
		SYSTEM_PRESETS.put(PresetType.THIS_MONTH, new ReportResultPeriodSettings(ReportResultPeriod.IntervalSize.MONTH, ReportPeriodType.IMMEDIATE_PAST));
		SYSTEM_PRESETS.put(PresetType.THIS_MONTH_PLUS2, new ReportResultPeriodSettings(2, ReportResultPeriod.IntervalSize.MONTH, ReportPeriodType.IMMEDIATE_PAST));
		SYSTEM_PRESETS.put(PresetType.THIS_YEAR, new ReportResultPeriodSettings(ReportResultPeriod.IntervalSize.YEAR, ReportPeriodType.IMMEDIATE_PAST));
		SYSTEM_PRESETS.put(PresetType.THIS_YEAR_PLUS2, new ReportResultPeriodSettings(2, ReportResultPeriod.IntervalSize.YEAR, ReportPeriodType.IMMEDIATE_PAST));
	}
	
	/**
	 * Returns the shared instance held in the table, not a copy, so any successful setter call on
	 * it is seen by every later lookup.
	 */
	public static ReportResultPeriodSettings getDefault() {
		ReportResultPeriodSettings preset = getSystemPreset(Defaults.SYSTEM_REPORT_PRESET_TYPE);
		assert preset != null;
		return preset;
	}
	
	/**
	 * A null type falls back to the default preset. Any non-null type is answered straight from
	 * the table.
	 */
	public static ReportResultPeriodSettings getSystemPreset (PresetType presetType) {
		if (presetType == null) {
			return getDefault();
		}

		return SYSTEM_PRESETS.get(presetType);
	}
	
	/**
	 * The result period as it was received during calculation
	 */
	protected ReportResultPeriod mReportResultPeriod;
	
	/**
	 * Report period type
	 */
	private ReportPeriodType mReportPeriodType = ReportPeriodType.AUTOMATIC;
	
	/**
	 * Past intervals count
	 */
	private int mPastIntervals;
	
	/**
	 * Past interval size
	 */
	private ReportResultPeriod.IntervalSize mPastIntervalsSize = ReportResultPeriod.IntervalSize.DAY;
	
	/**
	 * Preset type
	 */
	protected PresetType mPresetType = Defaults.SYSTEM_REPORT_PRESET_TYPE;
	
	/**
	 * Aggregation type
	 */
	@NotNull
	protected ReportResultPeriod.AggregationType mAggregationType = Defaults.SYSTEM_REPORT_AGGREGATION_TYPE;
	
	/**
	 * Should be used only for preset initialization
	 */
	private ReportResultPeriodSettings(ReportResultPeriod.IntervalSize pastIntervalsSize, ReportPeriodType reportPeriodType) {
		// Used only by the static table. The count keeps its default 0, and the field initializers
		// still set the preset type and aggregation type to the system defaults.
		mPastIntervalsSize = pastIntervalsSize;
		mReportPeriodType = reportPeriodType;
	}

	/**
	 * Should be used only for preset initialization
	 */
	private ReportResultPeriodSettings(int pastIntervals, ReportResultPeriod.IntervalSize pastIntervalsSize, ReportPeriodType reportPeriodType) {
		mPastIntervals = pastIntervals;
		mPastIntervalsSize = pastIntervalsSize;
		mReportPeriodType = reportPeriodType;
	}

	public ReportResultPeriodSettings() {
		// Starts with an empty ReportResultPeriod, with type AUTOMATIC, count 0 and size DAY
		// coming from the field initializers.
		mReportResultPeriod = new ReportResultPeriod();
	}

	public ReportResultPeriodSettings(ZonedDateTime zonedFrom, ZonedDateTime zonedTo) {
		// The type stays AUTOMATIC here, so getFromAndTo ignores these bounds until the type is
		// set to FIXED.
		mReportResultPeriod = new ReportResultPeriod(zonedFrom, zonedTo);
	}

	public ReportResultPeriodSettings(ZonedDateTime zonedFrom, ZonedDateTime zonedTo, ReportPeriodType reportPeriodType) {
		this(zonedFrom, zonedTo);
		mReportPeriodType = reportPeriodType;
	}

	public ReportResultPeriodSettings(ReportResultPeriodSettings source) {
		// The period is copied through ReportResultPeriod's copy constructor, so the new settings
		// get their own period object, while a null period stays null.
		mReportResultPeriod = (source.mReportResultPeriod == null) ? null : new ReportResultPeriod(source.mReportResultPeriod);
		mReportPeriodType = source.mReportPeriodType;
		mPastIntervals = source.mPastIntervals;
		mPastIntervalsSize = source.mPastIntervalsSize;
		mPresetType = source.mPresetType;
		mAggregationType = source.mAggregationType;
	}

	@Override
	public ReportResultPeriod getReportResultPeriod() {
		return mReportResultPeriod;
	}
	
	@Override
	public void setReportResultPeriod(ReportResultPeriod reportResultPeriod) {
		// Rejects the change once the object is petrified; the same guard appears in the other
		// setters that shape the period.
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		mReportResultPeriod = reportResultPeriod;
	}

	public ReportPeriodType getReportPeriodType() {
		return mReportPeriodType;
	}
	
	public void setReportPeriodType(ReportPeriodType reportPeriodType) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		mReportPeriodType = reportPeriodType;
	}
	
	public PresetType getPresetType() {
		return mPresetType;
	}
	
	/**
	 * Only records the choice; applyPreset must be called afterwards to copy the preset's type,
	 * count and size.
	 */
	public void setPresetType(PresetType presetType) {
		mPresetType = presetType;
	}
		
	/**
	 * Reads settings from the source and recalculates the result period
	 */
	public void readFrom(ReportResultPeriodSettings source, PreferencesUser preferencesUser, Locale locale) {
		// These four fields are written directly rather than through the setters, so readFrom
		// works even when this object is petrified.
		mPresetType = source.mPresetType;
		mReportPeriodType = source.mReportPeriodType;
		mPastIntervalsSize = source.mPastIntervalsSize;
		mPastIntervals = source.mPastIntervals;
		
		ReportResultPeriod reportResultPeriod = null;
		
		switch(getReportPeriodType()) {
		case FIXED:
			// The source must hold a non-null period here, because its bounds are read without a
			// check.
			reportResultPeriod = new ReportResultPeriod(source.mReportResultPeriod.mZonedFrom, source.mReportResultPeriod.mZonedTo);
			break;
		case IMMEDIATE_PAST:
		case PAST_PERIOD:
			// The final flag is true only for IMMEDIATE_PAST, and it is the only thing that tells
			// the two past types apart.
			reportResultPeriod = new ReportResultPeriod(getPastIntervalsSize(), getPastIntervals(), preferencesUser, locale, (getReportPeriodType() == ReportPeriodType.IMMEDIATE_PAST));  
			break;
		case AUTOMATIC:
			// AUTOMATIC gets open bounds here and no database lookup, unlike getFromAndTo, which
			// asks the borders provider.
			reportResultPeriod = new ReportResultPeriod(null, null);
			break;
		// A type outside these cases leaves the computed period null.
		default:
		}		
		mReportResultPeriod = reportResultPeriod;
		
		// The aggregation type is copied last, through the source's getter.
		mAggregationType = source.getAggregationType();
	}
			
	/**
	 * Applies selected preset to the settings
	 */
	public void applyPreset() {
		// A null preset type, or a type with no table entry, leaves the settings unchanged.
		// Example: THIS_MONTH_PLUS2 sets IMMEDIATE_PAST, count 2 and size MONTH. The setters used
		// here throw if the object is petrified, and mReportResultPeriod is not recomputed.
		ReportResultPeriodSettings preset = (mPresetType == null) ? null : getSystemPreset(mPresetType);
		if (preset != null) {
			setReportPeriodType(preset.getReportPeriodType());
			setPastIntervals(preset.getPastIntervals());
			setPastIntervalsSize(preset.getPastIntervalsSize());
		}
	}
	
	/**
	 * Gets aggregation type
	 */
	@NotNull
	public ReportResultPeriod.AggregationType getAggregationType() {
		return mAggregationType;
	}
	
	public void setAggregationType(@NotNull ReportResultPeriod.AggregationType aggregationType) {
		mAggregationType = aggregationType;
	}
	
	public int getPastIntervals() {
		return mPastIntervals;
	}

	public void setPastIntervals(int pastIntervals) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		mPastIntervals = pastIntervals;
	}

	public ReportResultPeriod.IntervalSize getPastIntervalsSize() {
		return mPastIntervalsSize;
	}

	public void setPastIntervalsSize(ReportResultPeriod.IntervalSize pastIntervalsSize) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		mPastIntervalsSize = pastIntervalsSize;
	}

	public boolean isAutomatic() {
		return mReportPeriodType == ReportPeriodType.AUTOMATIC;
	}

	@Override
	public boolean isFixedPeriod() {
		return mReportPeriodType == ReportPeriodType.FIXED;
	}
	
	public boolean isImmediatePast() {
		return mReportPeriodType == ReportPeriodType.IMMEDIATE_PAST; 
	}

	/**
	 * Builds a fresh ReportResultPeriod on every call and never stores it in mReportResultPeriod.
	 * The last else covers PAST_PERIOD, IMMEDIATE_PAST and any other non-automatic, non-fixed
	 * type.
	 */
	public ReportResultPeriod getFromAndTo(AutomaticReportResultPeriodBordersProvider automaticReportResultPeriodBordersProvider, PreferencesUser preferencesUser, Locale locale) throws SQLException, ReportResultPeriod.TooManyIntervalsException, InternalServerException {
		ReportResultPeriod _reportResultPeriod;

		if (mReportPeriodType == ReportPeriodType.AUTOMATIC) {
			// try-with-resources closes the main database connection as soon as the borders
			// provider has filled in the automatic bounds.
			try (ExConnection dbConn = LUIMain.getMainDBConnection()) {
				_reportResultPeriod = new ReportResultPeriod();
				_reportResultPeriod.prepareAutomaticReportResultPeriod(
						automaticReportResultPeriodBordersProvider,
						dbConn,
						null,
						preferencesUser,
						locale,
						null,
						1096
					);
			}
		} else if (mReportPeriodType == ReportPeriodType.FIXED) {
			// FIXED relies on mReportResultPeriod being set, as it is by the public constructors
			// or by readFrom.
			_reportResultPeriod = new ReportResultPeriod(mReportResultPeriod.mZonedFrom, mReportResultPeriod.mZonedTo);
		} else {
			_reportResultPeriod = new ReportResultPeriod(mPastIntervalsSize, mPastIntervals, preferencesUser, locale, mReportPeriodType == ReportPeriodType.IMMEDIATE_PAST);
		}
		
		return _reportResultPeriod;
	}

	/**
	 * Picks a message key from the type, count and size. AUTOMATIC is tested first, then
	 * PAST_PERIOD, then the remaining types with a non-null size, and the final else covers FIXED
	 * or a null size.
	 */
	public String getTitle(ResourceBundle resourceBundle) {
		if (mReportPeriodType == ReportPeriodType.AUTOMATIC) {
			return resourceBundle.getString("reports.msg.unrestrictedPeriod");
		} else {
			if ((mPastIntervalsSize != null) && (mReportPeriodType != ReportPeriodType.FIXED)) {
				if (mReportPeriodType == ReportPeriodType.PAST_PERIOD) {
					// The single-word labels apply only to exactly one interval whose size is one
					// base unit; every other PAST_PERIOD combination falls through to the generic
					// count message below.
					if ((mPastIntervals == 1) && (mPastIntervalsSize.mBaseIntervalUnitCount == 1)) { 
						if (mPastIntervalsSize.mBaseIntervalUnit == ReportResultPeriod.IntervalUnit.DAY) {
							return resourceBundle.getString("reports.msg.yesterday");
						}
						if (mPastIntervalsSize.mBaseIntervalUnit == ReportResultPeriod.IntervalUnit.WEEK) {
							return resourceBundle.getString("reports.msg.lastWeek");
						}
						if (mPastIntervalsSize.mBaseIntervalUnit == ReportResultPeriod.IntervalUnit.MONTH) {
							return resourceBundle.getString("reports.msg.lastMonth");
						}
						if (mPastIntervalsSize.mBaseIntervalUnit == ReportResultPeriod.IntervalUnit.YEAR) {
							return resourceBundle.getString("reports.msg.lastYear");
						}
					}
					
					// The name stays null if the base unit matches none of these cases, and the
					// null is still passed to the formatter.
					String intervalSizeName = null;
					
					switch(mPastIntervalsSize.mBaseIntervalUnit) {
					case MINUTE:
						intervalSizeName = resourceBundle.getString("reports.msg.minutes");
						break;
					case HOUR:
						intervalSizeName = resourceBundle.getString("reports.msg.hours");
						break;
					case DAY:
						intervalSizeName = resourceBundle.getString("reports.msg.days");
						break;
					case WEEK:
						intervalSizeName = resourceBundle.getString("reports.msg.weeks");
						break;
					case MONTH:
						intervalSizeName = resourceBundle.getString("reports.msg.months");
						break;
					case YEAR:
						intervalSizeName = resourceBundle.getString("reports.msg.years");
						break;
					default:
					}
					// The displayed number is the count times the size's base unit count. For
					// example, a count of 2 with a size whose base unit count is 7 would show 14
					// with the matching unit name.
					return Util.format(resourceBundle, "reports.msg.pastIntervals", new Object[]{mPastIntervals * mPastIntervalsSize.mBaseIntervalUnitCount, intervalSizeName});
				}
				// This branch handles every non-AUTOMATIC, non-PAST_PERIOD, non-FIXED type whose size is
				// non-null. It accepts only DAY, WEEK, MONTH and YEAR. Other sizes, or a negative
				// count, throw Error, which callers catching Exception will not catch.
				if (mPastIntervals == 0) {
					// With a count of 0 only the current interval is meant: DAY gives "today", and
					// WEEK, MONTH or YEAR fill the recentInterval message with the unit name.
					if (mPastIntervalsSize == ReportResultPeriod.IntervalSize.DAY) {
						return resourceBundle.getString("reports.msg.today");
					} else {
						String intervalSizeName;
						// This switch is on the IntervalSize constant itself, unlike the
						// PAST_PERIOD branch above, which switches on the size's base unit.
						switch (mPastIntervalsSize) {
						case WEEK:
							intervalSizeName = resourceBundle.getString("reports.msg.week");							
							break;
						case MONTH:
							intervalSizeName = resourceBundle.getString("reports.msg.month");							
							break;
						case YEAR:
							intervalSizeName = resourceBundle.getString("reports.msg.year");							
							break;
						default:
							throw new Error("Invalid/unsupported interval size");
						}
						return Util.format(resourceBundle, "reports.msg.recentInterval", new Object[]{intervalSizeName});
					}
				} else if (mPastIntervals > 0) {
					if (mPastIntervalsSize == ReportResultPeriod.IntervalSize.DAY) {
						// Example: IMMEDIATE_PAST, DAY and count 2 formats todayMinus with the
						// argument 2.
						return Util.format(resourceBundle, "reports.msg.todayMinus", new Object[]{mPastIntervals});
					} else {
						String intervalSizeName;
						switch (mPastIntervalsSize) {
						case WEEK:
							intervalSizeName = resourceBundle.getString("reports.msg.week");							
							break;
						case MONTH:
							intervalSizeName = resourceBundle.getString("reports.msg.month");							
							break;
						case YEAR:
							intervalSizeName = resourceBundle.getString("reports.msg.year");							
							break;
						default:
							throw new Error("Invalid/unsupported interval size");
						}
						// The unit name comes first and the count second, matching the argument
						// order this message key expects, for example week and 2 for
						// THIS_WEEK_PLUS2.
						return Util.format(resourceBundle, "reports.msg.recentIntervalMinus", new Object[]{intervalSizeName, mPastIntervals});
					}
				} else {
					throw new Error("Invalid/unsupported interval size");
				}
			} else {
				// This is reached for FIXED, or when the interval size is null on a non-AUTOMATIC type.
				return resourceBundle.getString("reports.msg.showFixedPeriod");
			}
		}
	}
}
