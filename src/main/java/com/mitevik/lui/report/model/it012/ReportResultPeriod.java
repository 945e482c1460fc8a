/*
 * Holds a report time span as two zoned borders, mZonedFrom and mZonedTo, together with the
 * interval arithmetic that splits the span into chart intervals. Static helpers round a time down
 * to an interval border and step to the next border, capped at a right limit.
 * calculateRightIntervalBorders and calculateIntervalCount walk those steps from the left border
 * to the right one and throw TooManyIntervalsException past a caller's limit, and the size pickers
 * try each IntervalSize against that limit. Other static methods build SQL over the events and
 * jobs tables to widen a span to the first and last matching event and to the earliest send time
 * of the selected jobs. The borders are public, mutable and may be null; readObject moves values
 * from the deprecated GregorianCalendar fields into them when an older stream is read.
 */
package com.mitevik.lui.report.model.it012;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.AutomaticReportResultPeriodBordersProvider;
import com.mitevik.lui.report.model.NoDataAvailableForAutomaticReportPeriodException;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Predicate;

import javax.servlet.http.HttpSession;

public class ReportResultPeriod implements Serializable {
	
	/**
	 * Base units, declared from smallest to largest. The border helpers compare ordinals with
	 * HOUR, so every unit after HOUR is handled as day-based, and a new unit must keep this order.
	 */
	public static enum IntervalUnit {
		MINUTE,
		HOUR,
		DAY,
		WEEK,
		MONTH,
		YEAR;
	}
	
	/**
	 * Sizes as a count of a base unit, declared from the smallest span to the largest.
	 * calculateSmallestPossibleIntervalSize scans values() from the end and
	 * prepareAutomaticReportResultPeriod scans from the start, so a new constant must sit where
	 * its span fits in this order.
	 */
	public static enum IntervalSize {
		FIVE_MINUTES(IntervalUnit.MINUTE, 5),
		THIRTY_MINUTES(IntervalUnit.MINUTE, 30),

		HOUR(IntervalUnit.HOUR),

		DAY(IntervalUnit.DAY),
		WEEK(IntervalUnit.WEEK),
		TWO_WEEKS(IntervalUnit.WEEK, 2),
		MONTH(IntervalUnit.MONTH),
		QUARTER(IntervalUnit.MONTH, 3),

		YEAR(IntervalUnit.YEAR)
		;
		
		/**
		 * Unit that every calculation switches on; calculateNextTo adds mBaseIntervalUnitCount of
		 * it per step, so QUARTER adds three months.
		 */
		public final IntervalUnit mBaseIntervalUnit;
		public final int mBaseIntervalUnitCount;
		
		/**
		 * Single-unit sizes get a count of 1, which makes the count - 1 shift in
		 * roundOffToLeftIntervalBorder zero for them.
		 */
		private IntervalSize(IntervalUnit unit) {
			this(unit, 1);
		}
		private IntervalSize(IntervalUnit aUnit, int aUnitCount) {
			mBaseIntervalUnit = aUnit;
			mBaseIntervalUnitCount = aUnitCount;
		}
	}
	
	/**
	 * Ways to group report rows. Each constant carries bundle keys for its selector, its list
	 * title and two average explanations, two flags for grouping by running calendar periods or by
	 * recurring time slots, and a default ordering.
	 */
	public static enum AggregationType {
		JOB_DETAILS(
			null,
			"reports.msg.jobDetails",
			"explorer/reports/jobStatisticsReportPane.title.job",
			"explorer/reports/jobStatisticsReportPane.msg.avgTotalPerJob",
			"explorer/reports/jobStatisticsReportPane.msg.avgPerJob",
			false,
			false,
			SystemReportOrderByType.JOB
			),
		DAY(
			IntervalSize.DAY,
			"reports.msg.groupByDay",
			"explorer/reports/jobStatisticsReportPane.title.day",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerDay",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerDay",
			true,
			false,
			SystemReportOrderByType.SEND_TIME
			),
		WEEK(
			IntervalSize.WEEK,
			"reports.msg.groupByWeek",
			"explorer/reports/jobStatisticsReportPane.title.week",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerWeek",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerWeek",
			true,
			false,
			SystemReportOrderByType.SEND_TIME
			),
		MONTH(
			IntervalSize.MONTH,
			"reports.msg.groupByMonth",
			"explorer/reports/jobStatisticsReportPane.title.month",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerMonth",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerMonth",
			true,
			false,
			SystemReportOrderByType.SEND_TIME
			),
		YEAR(
			IntervalSize.YEAR,
			"reports.msg.groupByYear",
			"explorer/reports/jobStatisticsReportPane.title.year",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerYear",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerYear",
			true,
			false,
			SystemReportOrderByType.SEND_TIME
			),
		JOB_FOLDER(
			null,
			"reports.msg.jobFolder",
			"explorer/reports/jobStatisticsReportPane.title.jobFolder",
			"explorer/reports/jobStatisticsReportPane.msg.avgTotalPerJobFolder",
			"explorer/reports/jobStatisticsReportPane.msg.avgPerJobFolder",
			false,
			false,
			SystemReportOrderByType.JOB_FOLDER
			),
		HOUR_OF_DAY(
			null,
			"reports.msg.groupByHourOfDay",
			"explorer/reports/jobStatisticsReportPane.title.hourOfDay",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerHourOfDay",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerHourOfDay",
			false,
			true,
			SystemReportOrderByType.HOUR_OF_DAY
			),
		DAY_OF_WEEK(
			null,
			"reports.msg.groupByDayOfWeek",
			"explorer/reports/jobStatisticsReportPane.title.dayOfWeek",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerDayOfWeek",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerDayOfWeek",
			false,
			true,
			SystemReportOrderByType.DAY_OF_WEEK
			),
		HOUR_OF_WEEK(
			null,
			"reports.msg.groupByHourOfWeek",
			"explorer/reports/jobStatisticsReportPane.title.hourOfWeek",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerHourOfWeek",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerHourOfWeek",
			false,
			true,
			SystemReportOrderByType.HOUR_OF_WEEK
			),
		LIST(
			null,
			"reports.msg.groupByList",
			"explorer/reports/jobStatisticsReportPane.title.list",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerList",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerList",
			false,
			false,
			SystemReportOrderByType.LIST
			),
		OWNER_SCOPE(
			null,
			"reports.msg.groupByOwnerScope",
			"explorer/reports/jobStatisticsReportPane.title.ownerScope",
			"explorer/reports/jobStatisticsReportPane.msg.avgSumPerScope",
			"explorer/reports/jobStatisticsReportPane.msg.avgRatePerScope",
			false,
			false,
			SystemReportOrderByType.OWNER_SCOPE
			),
		;
		
		/**
		 * Set only for DAY, WEEK, MONTH and YEAR and null for every other constant, so read it
		 * only when mTimePeriodBased is true.
		 */
		public final IntervalSize mIntervalSize;

		public final String mTypeSelectorKey;
		public final String mDetailListTitleKey;
		public final String mBundleKeyTotalAverageExplanation;
		public final String mBundleKeyRateAverageExplanation;
		
		/**
		 * True for exactly the four constants with a non-null mIntervalSize.
		 */
		public final boolean mTimePeriodBased;
		/**
		 * True for HOUR_OF_DAY, DAY_OF_WEEK and HOUR_OF_WEEK only; no constant sets both flags.
		 */
		public final boolean mTimeSlotBased;
		
		public final SystemReportOrderByType mDefaultOrderBy;
		
		private AggregationType(
			IntervalSize aIntervalSize,
			String aTypeSelectorKey,
			String aDetailListTitleKey,
			String aBundleKeyTotalAverageExplanation,
			String aBundleKeyRateAverageExplanation,
			boolean aTimePeriodBased,
			boolean aTimeSlotBased,
			SystemReportOrderByType aDefaultOrderBy
		) {
			
			mIntervalSize = aIntervalSize;
			
			mTypeSelectorKey = aTypeSelectorKey;

			mDetailListTitleKey = aDetailListTitleKey;
			
			mBundleKeyTotalAverageExplanation = aBundleKeyTotalAverageExplanation;
			
			mBundleKeyRateAverageExplanation = aBundleKeyRateAverageExplanation;
			
			mTimePeriodBased = aTimePeriodBased;
			
			mTimeSlotBased = aTimeSlotBased;
			
			mDefaultOrderBy = aDefaultOrderBy;
		}
	}
	
	/**
	 * Splits all eleven AggregationType constants into four groups: JOB_DETAILS, JOB_FOLDER and
	 * LIST; the four calendar periods; the three recurring slots; and OWNER_SCOPE alone. Each
	 * constant is in exactly one group, and both the list and every set are unmodifiable.
	 */
	public static final List<Set<AggregationType>> AGGREGATION_TYPE_GROUPS =
		Collections.unmodifiableList(Arrays.asList(
			Collections.unmodifiableSet(EnumSet.of(AggregationType.JOB_DETAILS, AggregationType.JOB_FOLDER, AggregationType.LIST)),
			Collections.unmodifiableSet(EnumSet.of(AggregationType.DAY, AggregationType.WEEK, AggregationType.MONTH, AggregationType.YEAR)),
			Collections.unmodifiableSet(EnumSet.of(AggregationType.HOUR_OF_DAY, AggregationType.DAY_OF_WEEK, AggregationType.HOUR_OF_WEEK)),
			Collections.unmodifiableSet(EnumSet.of(AggregationType.OWNER_SCOPE))
			));
	
	/**
	 * Kept fixed so that streams written before the zoned fields existed still deserialize and
	 * reach the migration in readObject; changing it makes those streams unreadable.
	 */
	private static final long serialVersionUID = -6210872019323206419L;
	
	/**
	 * Upper bound on interval count offered to callers; the methods here take their limit as an
	 * aMaxAllowedIntervals argument.
	 */
	public static final int MAX_INTERVAL_COUNT = 1000;
	
	@Deprecated
	// field replaced with mZonedFrom and kept for compatibility with older serialized versions if any
	public GregorianCalendar mFrom;
	@Deprecated
	// field replaced with mZonedTo and kept for compatibility with older serialized versions if any
	public GregorianCalendar mTo;

	/**
	 * Left border; null after the no-argument constructor, in which case calculateIntervalCount
	 * returns 0, while calculateRightIntervalBorders needs it set.
	 */
	public ZonedDateTime mZonedFrom;
	/**
	 * Right border. calculateNextTo caps every step at it and the walks stop once a cursor is no
	 * longer before it, so it is the last border any walk produces.
	 */
	public ZonedDateTime mZonedTo;
	
	/**
	 * Creates a span with both borders null, to be filled later, for example by
	 * prepareAutomaticReportResultPeriod.
	 */
	public ReportResultPeriod() {
		this(null, null);
	}
	
	/**
	 * Shares the other span's border objects. ZonedDateTime is immutable, so reassigning either
	 * span's fields later does not affect the other.
	 */
	public ReportResultPeriod(ReportResultPeriod aReportResultPeriod) {
		this(aReportResultPeriod.mZonedFrom, aReportResultPeriod.mZonedTo);
	}
	
	/**
	 * Builds a span of aLastIntervalsCount intervals of aLastIntervalSize in the user's time zone.
	 * When aLastIntervalAwayFromNow is true the span runs up to the current moment; otherwise it
	 * ends one microsecond before the border that roundOffToLeftIntervalBorder gives for now.
	 */
	public ReportResultPeriod(
		IntervalSize aLastIntervalSize,
		int aLastIntervalsCount,
		PreferencesUser aPreferencesUser,
		Locale aLocale,
		boolean aLastIntervalAwayFromNow
		) {
		
		final TimeZone timeZone = TimeZoneUtil.getTimeZone(aPreferencesUser);
		
		if(aLastIntervalAwayFromNow) {
			setToNowAndCalculateFrom(
				aPreferencesUser,
				aLastIntervalSize,
				aLastIntervalsCount,
				aLocale
				);
		}
		else {
			// Example with DAY, a count of 7 and a current time of 10:23: the border is today
			// 00:00, mZonedTo becomes yesterday 23:59:59.999999, and mZonedFrom moves seven days
			// back to 00:00 a week ago, so today is left out.
			mZonedFrom = roundOffToLeftIntervalBorder(
				ZonedDateTime.now(ZoneId.of(timeZone.getID())),
				aLastIntervalSize,
				TimeZoneUtil.getWeekFields(aPreferencesUser, aLocale)
				);
			// Subtracting 1000 nanoseconds puts the right border inside the last completed
			// interval, not on the border where the current interval starts.
			mZonedTo = mZonedFrom.minusNanos(1000);
			// Each branch moves the left border back by the count times the unit count. The long
			// cast keeps that product from overflowing int, and the final else covers YEAR.
			if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.MINUTE) {
				mZonedFrom = mZonedFrom.minusMinutes(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
			}
			else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.HOUR) {
				mZonedFrom = mZonedFrom.minusHours(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
			}
			else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.DAY) {
				mZonedFrom = mZonedFrom.minusDays(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
			}
			else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.WEEK) {
				mZonedFrom = mZonedFrom.minusWeeks(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
			}
			else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.MONTH) {
				mZonedFrom = mZonedFrom.minusMonths(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
			}
			else {
				mZonedFrom = mZonedFrom.minusYears(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
			}
		}
	}
	
	/**
	 * Stores both borders as given, null included; no order between them is checked.
	 */
	public ReportResultPeriod(ZonedDateTime aZonedFrom, ZonedDateTime aZonedTo) {
		mZonedFrom = aZonedFrom;
		mZonedTo = aZonedTo;
	}

	/**
	 * Converts both instants to the given zone and places the right border one minute after
	 * aToInstant, so an aToInstant of 14:05:30 gives a right border of 14:06:30.
	 */
	public ReportResultPeriod(Instant aFromInstant, Instant aToInstant, TimeZone aTimeZone) {
		final ZoneId zoneId = ZoneId.of(aTimeZone.getID());
		mZonedFrom = ZonedDateTime.ofInstant(aFromInstant, zoneId);
		mZonedTo = ZonedDateTime.ofInstant(aToInstant, zoneId).plusMinutes(1L);
	}

	/**
	 * Rounds a time down to a fixed grid. Minutes and hours go to multiples of the count, days to
	 * midnight, years to the first of month 1, months to multiples of the count counted from month
	 * 1, and weeks to week numbers where the number minus one is a multiple of the count. Unlike
	 * roundOffToLeftIntervalBorder, it applies no count - 1 shift.
	 */
	public static ZonedDateTime calculateNearestLeftIntervalBorder(
		ZonedDateTime aZonedDateTime,
		IntervalSize aIntervalSize,
		WeekFields aWeekFields
		) {
		
		ZonedDateTime result = aZonedDateTime.truncatedTo(ChronoUnit.MINUTES);
		
		// Example with THIRTY_MINUTES at 10:37: 37 / 30 truncates to 1, so the shift is 1 * 30 -
		// 37 = -7 and the result is 10:30. The minute is never negative, so the int cast floors.
		if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.MINUTE) {
			int minute = result.getMinute();
			result = result.plusMinutes(
				((int)((double)minute / aIntervalSize.mBaseIntervalUnitCount)) * aIntervalSize.mBaseIntervalUnitCount - minute
			);
		}
		else if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.HOUR) {
			// HOUR is the only hour-based size and its count is 1, so after truncation to the hour
			// the shift is always zero.
			result = result.truncatedTo(ChronoUnit.HOURS);
			int hour = result.getHour();
			result = result.plusHours(
				((int)((double)hour / aIntervalSize.mBaseIntervalUnitCount)) * aIntervalSize.mBaseIntervalUnitCount - hour
			);
		}
		
		// Day-based units start from midnight, and DAY needs nothing more.
		if (aIntervalSize.mBaseIntervalUnit.ordinal() > IntervalUnit.HOUR.ordinal()) {
			result = result.truncatedTo(ChronoUnit.DAYS);
			
			// Every year-based border falls on the first day of month 1 at midnight, whatever the
			// count.
			if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.YEAR) {
				result = result
					.withMonth(1)
					.withDayOfMonth(1)
					.truncatedTo(ChronoUnit.DAYS)
					;
			}
			else if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.MONTH) {
				// With QUARTER, month 5 gives (int)(5 / 3) * 3 - 5 = -2, which lands on month 3.
				// Months 1 and 2 go back to month 12 of the previous year, so borders fall on
				// months 3, 6, 9 and 12. MONTH has count 1 and stays on the current month.
				result = result.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
				int monthNumber = result.getMonthValue();
				result = result.plusMonths(
					((int)((double)monthNumber / aIntervalSize.mBaseIntervalUnitCount)) * aIntervalSize.mBaseIntervalUnitCount - monthNumber
				);
			}
			else if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.WEEK) {
				// The date first moves to the first day of its week as aWeekFields defines it,
				// then aligns on week numbers. With TWO_WEEKS, week 6 gives (int)(5 / 2) * 2 + 1 -
				// 6 = -1, which lands on week 5, so borders fall on odd week numbers.
				result = result.with(aWeekFields.dayOfWeek(), 1);
				int weekNumber = result.get(aWeekFields.weekOfWeekBasedYear());
				result = result.plusWeeks(
					((int)((double)(weekNumber - 1) / aIntervalSize.mBaseIntervalUnitCount)) * aIntervalSize.mBaseIntervalUnitCount + 1 - weekNumber
				);
			}
		}
		
		return result;
	}
	
	/**
	 * Return left side of interval that contains given date and time, measuring intervals from the start of the first one
	 * 
	 * @param aZonedDateTime
	 * @param aIntervalSize
	 * @param aWeekFields
	 * @return
	 */
	public static ZonedDateTime roundOffToLeftIntervalBorder(
		ZonedDateTime aZonedDateTime,
		IntervalSize aIntervalSize,
		WeekFields aWeekFields
		) {
		
		// Minute and hour sizes align to the same fixed grid as
		// calculateNearestLeftIntervalBorder. Day-based sizes instead start at the current day,
		// week, month or year and step back count - 1 units, so the result is the left border of a
		// span of count units ending with the unit that contains the input.
		ZonedDateTime result = aZonedDateTime.truncatedTo(ChronoUnit.MINUTES);
		
		// Zero for single-unit sizes, -1 for TWO_WEEKS and -2 for QUARTER.
		final int minus = -(aIntervalSize.mBaseIntervalUnitCount - 1);
		
		if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.MINUTE) {
			int minute = result.getMinute();
			result = result.plusMinutes(
				((int)Math.floor((double)minute / aIntervalSize.mBaseIntervalUnitCount)) * aIntervalSize.mBaseIntervalUnitCount - minute
			);
		}
		else if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.HOUR) {
			result = result.truncatedTo(ChronoUnit.HOURS);
						
			int hour = result.getHour();
			
			result = result.plusHours(
				((int)Math.floor((double)hour / aIntervalSize.mBaseIntervalUnitCount)) * aIntervalSize.mBaseIntervalUnitCount - hour
			);
		}
		
		if (aIntervalSize.mBaseIntervalUnit.ordinal() > IntervalUnit.HOUR.ordinal()) {
			result = result.truncatedTo(ChronoUnit.DAYS);
			
			if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.YEAR) {
				result = result.truncatedTo(ChronoUnit.DAYS).withMonth(1).withDayOfMonth(1).plusYears(minus);
			}
			else if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.MONTH) {
				// Example with QUARTER in month 5: the first day of month 5, moved back two
				// months, gives the first day of month 3.
				result = result.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMonths(minus);
			}
			else if (aIntervalSize.mBaseIntervalUnit == IntervalUnit.WEEK) {
				// Both week sizes start from the first day of the week under aWeekFields;
				// TWO_WEEKS then moves back one more week. DAY matches none of these branches and
				// stays at midnight.
				result = result.truncatedTo(ChronoUnit.DAYS).with(aWeekFields.dayOfWeek(), 1).plusWeeks(minus);
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param aZonedDateTime
	 * @param aIntervalSize
	 * @param aWeekFields
	 * @return start of the next interval, but never later than the right border of this period
	 */
	public ZonedDateTime calculateNextTo(
		ZonedDateTime aZonedDateTime,
		IntervalSize aIntervalSize,
		WeekFields aWeekFields
		) {
		
		// Uses this span's right border as the cap, so mZonedTo must be set.
		return calculateNextTo(aZonedDateTime, aIntervalSize, mZonedTo, aWeekFields);
	}
	
	/**
	 * Rounds the input down with roundOffToLeftIntervalBorder and adds one whole interval. Example
	 * with DAY: 10:23 rounds to 00:00 and gives 00:00 on the next day, unless aZonedTo is earlier.
	 * The sum always lies after the input, so a call made from aZonedTo keeps returning aZonedTo,
	 * and that is what ends the interval loops.
	 */
	public static ZonedDateTime calculateNextTo(
		ZonedDateTime aZonedDateTime,
		@NotNull IntervalSize aIntervalSize,
		ZonedDateTime aZonedTo,
		WeekFields aWeekFields
		) {
		
		ZonedDateTime result = roundOffToLeftIntervalBorder(
			aZonedDateTime,
			aIntervalSize,
			aWeekFields
			);
		
		if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.MINUTE) {
			result = result.plusMinutes(aIntervalSize.mBaseIntervalUnitCount);
		}
		else if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.HOUR) {
			result = result.plusHours(aIntervalSize.mBaseIntervalUnitCount);
		}
		else if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.DAY) {
			result = result.plusDays(aIntervalSize.mBaseIntervalUnitCount);
		}
		else if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.WEEK) {
			result = result.plusWeeks(aIntervalSize.mBaseIntervalUnitCount);
		}
		else if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.MONTH) {
			result = result.plusMonths(aIntervalSize.mBaseIntervalUnitCount);
		}
		else if(aIntervalSize.mBaseIntervalUnit == IntervalUnit.YEAR) {
			result = result.plusYears(aIntervalSize.mBaseIntervalUnitCount);
		}
		
		if (result.isAfter(aZonedTo)) {
			return aZonedTo;
		}
		else {
			return result;
		}
		
	}
	
	/**
	 * Set right border of this report result period to the current date and time in the user's time zone
	 * and calculate the left border from it
	 * 
	 * @param aPreferencesUser
	 * @param aLastIntervalSize
	 * @param aLastIntervalsCount
	 * @param aLocale
	 */
	private void setToNowAndCalculateFrom(
			PreferencesUser aPreferencesUser,
			IntervalSize aLastIntervalSize,
			int aLastIntervalsCount,
			Locale aLocale
		) {
		final TimeZone timeZone = TimeZoneUtil.getTimeZone(aPreferencesUser);
		mZonedTo = ZonedDateTime.now(ZoneId.of(timeZone.getID()));
		
		WeekFields weekFields = TimeZoneUtil.getWeekFields(aPreferencesUser, aLocale);
		
		// The left border starts from the fixed-grid border of now, so the partial current
		// interval up to now is part of the span. Example with MONTH and a count of 3: midnight on
		// the first day of this month, moved back three months, gives three whole months plus the
		// current part month.
		mZonedFrom = calculateNearestLeftIntervalBorder(
			mZonedTo,
			aLastIntervalSize,
			weekFields
			);
		
		// A count of zero keeps only the current interval. roundOffToLeftIntervalBorder leaves a
		// single-unit grid border as it is and moves multi-unit sizes back count - 1 units.
		if (aLastIntervalsCount == 0) {
			mZonedFrom = roundOffToLeftIntervalBorder(mZonedFrom, aLastIntervalSize, weekFields);
		}
		else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.MINUTE) {
			mZonedFrom = mZonedFrom.minusMinutes(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
		}
		else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.HOUR) {
			mZonedFrom = mZonedFrom.minusHours(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
		}
		else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.DAY) {
			mZonedFrom = mZonedFrom.minusDays(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
		}
		else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.WEEK) {
			mZonedFrom = mZonedFrom.minusWeeks(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
		}
		else if(aLastIntervalSize.mBaseIntervalUnit == IntervalUnit.MONTH) {
			mZonedFrom = mZonedFrom.minusMonths(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
		}
		else {
			mZonedFrom = mZonedFrom.minusYears(((long) aLastIntervalSize.mBaseIntervalUnitCount) * aLastIntervalsCount);
		}
	}
	
	/**
	 * Lists the right border of each interval as epoch milliseconds, from the end of the interval
	 * that holds mZonedFrom up to mZonedTo. Example with DAY from 08:00 on day 1 to 12:00 on day
	 * 3: day 2 00:00, day 3 00:00, then day 3 12:00. The list size is the interval count, and both
	 * borders must be set.
	 */
	public Vector<Long> calculateRightIntervalBorders(
			PreferencesUser aPreferencesUser, Locale aLocale,
			IntervalSize aIntervalSize,
			int aMaxAllowedIntervals
			) throws TooManyIntervalsException {
		// Week start and week numbering come from the user's preferences and locale.
		WeekFields weekFields = TimeZoneUtil.getWeekFields(aPreferencesUser, aLocale);
		ZonedDateTime intervalBordersCursor = roundOffToLeftIntervalBorder(
			mZonedFrom,
			aIntervalSize,
			weekFields
			);
		
		ZonedDateTime previousIntervalBordersCursor;
		Vector<Long> intervalBorders = new Vector<Long>();
		// Advancing once before the loop makes the first entry a right border, not the left border
		// of the first interval.
		intervalBordersCursor = calculateNextTo(intervalBordersCursor, aIntervalSize, weekFields);

		do{
			intervalBorders.add(intervalBordersCursor.toInstant().toEpochMilli());
			// Checked after adding, so a list of exactly aMaxAllowedIntervals entries is still
			// accepted.
			if (intervalBorders.size() > aMaxAllowedIntervals) {
				throw new TooManyIntervalsException();
			}
			// The loop stops after adding the first border that is not before mZonedTo; since
			// borders never pass mZonedTo, that entry equals it.
			previousIntervalBordersCursor = intervalBordersCursor;
			intervalBordersCursor = calculateNextTo(intervalBordersCursor, aIntervalSize, weekFields);
		}
		while(previousIntervalBordersCursor.isBefore(mZonedTo));

		// Add right border if it does not correspond with preset calculation results
		if (intervalBorders.lastElement() < mZonedTo.toInstant().toEpochMilli()) {
			intervalBorders.add(mZonedTo.toInstant().toEpochMilli());
		}
		
		return intervalBorders;
	}
	
	/**
	 * Returns the smallest allowed size whose interval count stays within aMaxAllowedIntervals. It
	 * tries sizes from YEAR downwards and stops at the first one that no longer fits, so smaller
	 * sizes are not tried. Example: a ten-day span with a limit of 100 fits every allowed size
	 * down to DAY, fails at HOUR with about 240 intervals, and returns DAY. It returns null when
	 * no size passes the predicate, and throws when the largest allowed size already has too many
	 * intervals.
	 */
	@SuppressWarnings("unchecked")
	public IntervalSize calculateSmallestPossibleIntervalSize(
			PreferencesUser aPreferencesUser, Locale aLocale,
			Predicate<IntervalSize> aPredicate,
			int aMaxAllowedIntervals
		) throws TooManyIntervalsException {
		
		// Without a predicate, WEEK and TWO_WEEKS are left out and every other size is tried.
		if (aPredicate == null) {
			aPredicate = EnumSet.complementOf(
				EnumSet.of(IntervalSize.WEEK, IntervalSize.TWO_WEEKS)
				)::contains;
		}
		// Try interval sizes from the largest down to the smallest and keep
		// the smallest one that still fits into the allowed interval count
		IntervalSize[] intervalSizeVector = IntervalSize.values();

		IntervalSize result = null;
		for(int intervalSizeIndex = intervalSizeVector.length - 1; intervalSizeIndex >=0; --intervalSizeIndex) {
			IntervalSize currentSize = intervalSizeVector[intervalSizeIndex];
			if (aPredicate.test(currentSize)) {
				try {
					// The count itself is thrown away; only whether the call throws matters.
					calculateIntervalCount(
						currentSize,
						aPreferencesUser, 
						aLocale,
						aMaxAllowedIntervals
					);
					result = currentSize;
				} catch (TooManyIntervalsException e) {
					// This size is too small; if a bigger size already fitted
					// then return it, otherwise rethrow the TooManyIntervalsException
					if (result == null) {
						throw e;
					}
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param aPeriodProvider
	 * @param aConnection
	 * @param aTargetIntervalSize target interval size; null if it is necessary to calculate it
	 * @param aPreferencesUser
	 * @param aLocale
	 * @param aPredicate
	 * @param aMaxAllowedIntervals
	 * @return
	 * @throws InternalServerException 
	 * @throws TooManyIntervalsException 
	 */
	public ZReportIntervalStructure prepareAutomaticReportResultPeriod(
		AutomaticReportResultPeriodBordersProvider aPeriodProvider,
		Connection aConnection,
		IntervalSize aTargetIntervalSize,
		PreferencesUser aPreferencesUser,
		Locale aLocale,
		Predicate<IntervalSize> aPredicate,
		int aMaxAllowedIntervals
		) throws InternalServerException, TooManyIntervalsException {
		
		// Fixes this span to the data found by aPeriodProvider and picks an interval size for it,
		// returning that size, the number of right borders and the period type. The user's zone is
		// passed both to the provider and to the automatic borders.
		TimeZone timeZone = TimeZoneUtil.getTimeZone(aPreferencesUser);
		
		// Prepare automatic report result border timestamps
		try {
			// The provider may throw NoDataAvailableForAutomaticReportPeriodException, which leads
			// to the preset fallback below; its SQLException becomes an InternalServerException.
			final Pair<Instant, Instant> automaticFromAndTo = aPeriodProvider.getReportResultPeriodBorders(
				aConnection,
				timeZone
			);
			
			// The instant constructor places the right border one minute after the provider's
			// right border.
			ReportResultPeriod automaticReportResultPeriod = new ReportResultPeriod(
				automaticFromAndTo.mFirst,
				automaticFromAndTo.mSecond,
				timeZone
			);
			
			int intervalCount = -1;
			
			// Sizes are tried from the smallest upwards, and the first whose border list fits is
			// taken. Here a null predicate allows every size, whereas
			// calculateSmallestPossibleIntervalSize drops the week sizes in that case.
			if (aTargetIntervalSize == null) {
				// Calculate target interval size. If we have more records than we can provide chart for
				// then increase this interval
				IntervalSize[] intervalSizeList = IntervalSize.values();
				// Example with a two-day span and a limit of 100: five-minute intervals need about
				// 576 borders and fail, then about 96 thirty-minute intervals fit, so
				// THIRTY_MINUTES is chosen.
				for(int intervalSizeIndex = 0; intervalSizeIndex < intervalSizeList.length; ++intervalSizeIndex) {
					IntervalSize currentSize = intervalSizeList[intervalSizeIndex];
					if (aPredicate == null || aPredicate.test(currentSize)) {
						try {
							intervalCount = automaticReportResultPeriod.calculateRightIntervalBorders(
								aPreferencesUser, 
								aLocale,
								currentSize,
								aMaxAllowedIntervals
							).size();
							aTargetIntervalSize = currentSize;
							break;
						} catch (TooManyIntervalsException e) {
							// skip; continue looking for a bigger interval
						}
					}
				}
				// Reached when no allowed size fits or when the predicate rejected every size.
				if (aTargetIntervalSize == null) {
					throw new TooManyIntervalsException();
				}
			}
			else {
				// A size given by the caller is not checked against aPredicate, and too many
				// intervals propagate as TooManyIntervalsException.
				intervalCount = automaticReportResultPeriod.calculateRightIntervalBorders(
					aPreferencesUser, 
					aLocale,
					aTargetIntervalSize,
					aMaxAllowedIntervals
				).size();
			}
			
			// Set the fields to the automatic report result border timestamps
			mZonedFrom = automaticReportResultPeriod.mZonedFrom;
			mZonedTo = automaticReportResultPeriod.mZonedTo;
			
			// Both borders were replaced only after the size search succeeded, so a
			// TooManyIntervalsException above leaves this span unchanged.
			return new ZReportIntervalStructure(
				aTargetIntervalSize,
				intervalCount,
				ReportPeriodType.AUTOMATIC
			);
		} catch (NoDataAvailableForAutomaticReportPeriodException e) {
			// No automatic period can be determined: use the last three months preset instead
			ReportResultPeriodSettings defaultPreset = ReportResultPeriodSettings.getSystemPreset(
				ReportResultPeriodSettings.PresetType.LAST_3_MONTHS
				);
			
			// A size given by the caller takes precedence over the preset's size.
			IntervalSize effectiveTargetIntervalSize = aTargetIntervalSize;
			
			if (effectiveTargetIntervalSize == null) {
				effectiveTargetIntervalSize = defaultPreset.getPastIntervalsSize();
			}
			
			// Unlike in the automatic branch, the borders are overwritten before the intervals are
			// counted, so a TooManyIntervalsException thrown below leaves this span set to the
			// preset span.
			setToNowAndCalculateFrom(
				aPreferencesUser,
				effectiveTargetIntervalSize,
				defaultPreset.getPastIntervals(),
				aLocale
			);
			
			Vector<Long> intervals = this.calculateRightIntervalBorders(
				aPreferencesUser, 
				aLocale,
				effectiveTargetIntervalSize,
				aMaxAllowedIntervals
			);
			
			// Reports the preset's period type instead of AUTOMATIC.
			return new ZReportIntervalStructure(
				effectiveTargetIntervalSize,
				intervals.size(),
				defaultPreset.getReportPeriodType()
			);
		} catch (SQLException e) {
			// Only SQL failures are wrapped; TooManyIntervalsException passes through unchanged.
			throw new InternalServerException("Unable to prepare automatic report result border timestamps", e);
		}
	}
	
	/**
	 * Immutable result of prepareAutomaticReportResultPeriod: the chosen size, the number of right
	 * borders for it, and the period type, which is AUTOMATIC or the fallback preset's type.
	 */
	public static class ZReportIntervalStructure {
		public final IntervalSize mIntervalSize;
		public final int mIntervalCount;
		public final ReportPeriodType mPeriodType;
		
		public ZReportIntervalStructure(
			IntervalSize aIntervalSize,
			int aIntervalCount,
			ReportPeriodType aPeriodType 
			) {
			
			mIntervalSize = aIntervalSize;
			mIntervalCount = aIntervalCount;
			mPeriodType = aPeriodType;
		}
	}

	/**
	 * Passes the current borders to ReportResultPeriodJSONObject together with the session's
	 * bundle, locale and user preferences; aIntervalSize is handed on as given.
	 */
	public JSONObject toJSON(
		IntervalSize aIntervalSize,
		HttpSession aHttpSession
		) throws JSONException {
		
		return new ReportResultPeriodJSONObject(
			aIntervalSize,
			LUIMain.getBundle(aHttpSession),
			mZonedFrom,
			mZonedTo,
			LoginAction.getLocale(aHttpSession),
			PreferencesUser.getFromSession(aHttpSession)
			);
	}
	
	/**
	 * Counts intervals the way calculateRightIntervalBorders lists them, without building the
	 * list, but starts from the fixed-grid border of calculateNearestLeftIntervalBorder rather
	 * than roundOffToLeftIntervalBorder. With DAY from 08:00 on day 1 to 12:00 on day 3, it steps
	 * to day 2, day 3 and 12:00 on day 3 and returns 3.
	 */
	public int calculateIntervalCount(
			IntervalSize aIntervalSize,
			PreferencesUser aPreferencesUser,
			Locale aLocale,
			int aMaxAllowedIntervals
		) throws TooManyIntervalsException {
		
		// An unset span counts as empty; mZonedTo must be set whenever mZonedFrom is.
		if (mZonedFrom == null) {
			return 0;
		}
		
		int result = 0;
		
		ZonedDateTime intervalBordersCursor = mZonedFrom;
		WeekFields weekFields = TimeZoneUtil.getWeekFields(aPreferencesUser, aLocale);
		intervalBordersCursor = calculateNearestLeftIntervalBorder(
			intervalBordersCursor,
			aIntervalSize,
			weekFields
			);
		
		ZonedDateTime previousIntervalBordersCursor;
		
		intervalBordersCursor = calculateNextTo(intervalBordersCursor, aIntervalSize, weekFields);

		do{
			previousIntervalBordersCursor = intervalBordersCursor;
			intervalBordersCursor = calculateNextTo(intervalBordersCursor, aIntervalSize, weekFields);
			++result;
			// As with the border list, a count equal to aMaxAllowedIntervals is still accepted.
			if (result > aMaxAllowedIntervals) {
				throw new TooManyIntervalsException();
			}
		}
		while(previousIntervalBordersCursor.isBefore(mZonedTo));
		
		return result;
	}
	
	/**
	 * Builds a span that covers every matching event and the earliest send time of the selected
	 * jobs. Each data source adds one ZEventTypeAndSourceInfo holding its job refs, its enabled
	 * event types and its device filter. For each event type, the job refs of every source that
	 * enables it are merged into one set.
	 */
	public static ReportResultPeriod getPeriodFromAndToBasedOnEventDataSources(
		Iterator<ReportEventDataSource> aReportEventDataSources,
		TimeZone aRequestingUserTimeZone,
		Connection aConnection
		) throws SQLException, NoDataAvailableForAutomaticReportPeriodException {
		
		if (!aReportEventDataSources.hasNext()) {
			// No event data sources to derive the period from
			throw new NoDataAvailableForAutomaticReportPeriodException();
		}
			
		final TimeZone timeZone = aRequestingUserTimeZone;
		
		final ZoneId timeZoneId = ZoneId.of(timeZone.getID());
		
		final ZonedDateTime to = ZonedDateTime.now(timeZoneId);
		
		final ZonedDateTime from = CalendarUtil.createZonedDateTime(0L, timeZone);
		
		// One set per event type; a TreeSet stores a job ref repeated across sources only once.
		final TreeSet<Integer> jobRefsForOpenup = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForClick = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForAction = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForForward = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForShare = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForSubscribe = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForUnsubscribe = new TreeSet<Integer>();
		
		Vector<ZEventTypeAndSourceInfo> eventTypeAndSourceInfo = new Vector<ZEventTypeAndSourceInfo>();
		
		while(aReportEventDataSources.hasNext()) {
			ReportEventDataSource ds = aReportEventDataSources.next();
			EnumSet<EventType> eventTypes = EnumSet.noneOf(EventType.class);
			int[] selectedJobRefs = ds.getSelectedJobRefs();
			if(ds.ismUseOpenUpEvents()) {
				addIntArrayToTreeSet(jobRefsForOpenup, selectedJobRefs);
				eventTypes.add(EventType.OPEN_UP);
			}
			if(ds.ismUseClickEvents()) {
				addIntArrayToTreeSet(jobRefsForClick, selectedJobRefs);
				eventTypes.add(EventType.CLICK);
			}
			if(ds.ismUseActionEvents()) {
				addIntArrayToTreeSet(jobRefsForAction, selectedJobRefs);
				eventTypes.add(EventType.ACTION);
			}
			if(ds.ismUseForwardToFriendEvents()) {
				addIntArrayToTreeSet(jobRefsForForward, selectedJobRefs);
				eventTypes.add(EventType.EMAIL_FORWARD);
			}
			if(ds.ismUseShareIconClickEvents()) {
				addIntArrayToTreeSet(jobRefsForShare, selectedJobRefs);
				eventTypes.add(EventType.SOCIAL_SHARE);
			}
			if(ds.ismUseSubscribeEvents()) {
				addIntArrayToTreeSet(jobRefsForSubscribe, selectedJobRefs);
				eventTypes.add(EventType.SOCIAL_SUBSCRIBE);
			}
			if(ds.ismUseUnsubscribeEvents()) {
				addIntArrayToTreeSet(jobRefsForUnsubscribe, selectedJobRefs);
				eventTypes.add(EventType.UNSUBSCRIBE);
			}
			
			// The source's own refs stay apart from the merged per-type sets, so the event query
			// pairs them with only this source's event types and device filter.
			TreeSet<Integer> selectedJobRefSet = new TreeSet<Integer>();
			for(int i=0; i<selectedJobRefs.length; ++i) {
				selectedJobRefSet.add(selectedJobRefs[i]);
			}
			
			eventTypeAndSourceInfo.add(new ZEventTypeAndSourceInfo(selectedJobRefSet, eventTypes, ds.getmDevicesToInclude()));
		}
		
		// The range is passed inverted: the current time goes in as the starting minimum and the
		// CalendarUtil value built from 0 as the starting maximum, so min(event_time) can only
		// lower the first and max(event_time) can only raise the second.
		Pair<ZonedDateTime, ZonedDateTime> timeStampsFromAndTo = adjustFromAndToFromJobRefs(
			aConnection,
			eventTypeAndSourceInfo,
			to.toInstant().toEpochMilli(),
			from.toInstant().toEpochMilli(),
			timeZoneId
			);
		
		ZonedDateTime newFrom = timeStampsFromAndTo.mFirst;
		ZonedDateTime newTo = timeStampsFromAndTo.mSecond;
		
		// Check every job if it has some mailings earlier
		if (!jobRefsForOpenup.isEmpty()) {
			// Each query can only move newFrom earlier, so the order of these calls does not
			// change the result; a job selected for several event types is queried once per type.
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForOpenup, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForClick.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForClick, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForAction.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForAction, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForForward.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForForward, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForShare.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForShare, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForSubscribe.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForSubscribe, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForUnsubscribe.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForUnsubscribe, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		
		
		// When no event was found, the right border keeps its starting value; an epoch-0 right
		// border is replaced by the current time.
		if (newTo.toInstant().toEpochMilli() == 0L) {
			newTo = ZonedDateTime.now(timeZoneId);
		}
		
		return new ReportResultPeriod(newFrom, newTo);
	}
	
	/**
	 * Runs the same collection and queries as getPeriodFromAndToBasedOnEventDataSources and
	 * returns only the left border.
	 */
	public static ZonedDateTime getPeriodFromBasedOnEventDataSources(
		Iterator<ReportEventDataSource> aReportEventDataSources,
		TimeZone aRequestingUserTimeZone,
		Connection aConnection
		) throws SQLException, NoDataAvailableForAutomaticReportPeriodException {
		
		if (!aReportEventDataSources.hasNext()) {
			// No event data sources to derive the period from
			throw new NoDataAvailableForAutomaticReportPeriodException();
		}
			
		final Vector<ZEventTypeAndSourceInfo> eventTypeAndSourceInfo = new Vector<ZEventTypeAndSourceInfo>();
		
		final TreeSet<Integer> jobRefsForOpenup = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForClick = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForAction = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForForward = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForShare = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForSubscribe = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForUnsubscribe = new TreeSet<Integer>();
		
		while(aReportEventDataSources.hasNext()) {
			ReportEventDataSource ds = aReportEventDataSources.next();
			EnumSet<EventType> eventTypes = EnumSet.noneOf(EventType.class);
			int[] selectedJobRefs = ds.getSelectedJobRefs();
			if(ds.ismUseOpenUpEvents()) {
				addIntArrayToTreeSet(jobRefsForOpenup, selectedJobRefs);
				eventTypes.add(EventType.OPEN_UP);
			}
			if(ds.ismUseClickEvents()) {
				addIntArrayToTreeSet(jobRefsForClick, selectedJobRefs);
				eventTypes.add(EventType.CLICK);
			}
			if(ds.ismUseActionEvents()) {
				addIntArrayToTreeSet(jobRefsForAction, selectedJobRefs);
				eventTypes.add(EventType.ACTION);
			}
			if(ds.ismUseForwardToFriendEvents()) {
				addIntArrayToTreeSet(jobRefsForForward, selectedJobRefs);
				eventTypes.add(EventType.EMAIL_FORWARD);
			}
			if(ds.ismUseShareIconClickEvents()) {
				addIntArrayToTreeSet(jobRefsForShare, selectedJobRefs);
				eventTypes.add(EventType.SOCIAL_SHARE);
			}
			if(ds.ismUseSubscribeEvents()) {
				addIntArrayToTreeSet(jobRefsForSubscribe, selectedJobRefs);
				eventTypes.add(EventType.SOCIAL_SUBSCRIBE);
			}
			if(ds.ismUseUnsubscribeEvents()) {
				addIntArrayToTreeSet(jobRefsForUnsubscribe, selectedJobRefs);
				eventTypes.add(EventType.UNSUBSCRIBE);
			}
			
			TreeSet<Integer> selectedJobRefSet = new TreeSet<Integer>();
			for(int i=0; i<selectedJobRefs.length; ++i) {
				selectedJobRefSet.add(selectedJobRefs[i]);
			}
			
			eventTypeAndSourceInfo.add(new ZEventTypeAndSourceInfo(selectedJobRefSet, eventTypes, ds.getmDevicesToInclude()));
		}
		
		final TimeZone timeZone = aRequestingUserTimeZone;
		final ZoneId timeZoneId = ZoneId.of(timeZone.getID());
		final ZonedDateTime to = ZonedDateTime.now(timeZoneId);
		final ZonedDateTime from = CalendarUtil.createZonedDateTime(0L, timeZone);
		
		Pair<ZonedDateTime, ZonedDateTime> timeStampsFromAndTo = adjustFromAndToFromJobRefs(
			aConnection,
			eventTypeAndSourceInfo,
			to.toInstant().toEpochMilli(),
			from.toInstant().toEpochMilli(),
			timeZoneId
			);
		
		ZonedDateTime newFrom = timeStampsFromAndTo.mFirst;
		
		// Check every job if it has some mailings earlier
		if (!jobRefsForOpenup.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForOpenup, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForClick.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForClick, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForAction.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForAction, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForForward.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForForward, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForShare.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForShare, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForSubscribe.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForSubscribe, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		if (!jobRefsForUnsubscribe.isEmpty()) {
			newFrom = getEarliestSendTimeBeforeFrom(aConnection, jobRefsForUnsubscribe, newFrom.toInstant().toEpochMilli(), timeZoneId);
		}
		
		return newFrom;
	}

	/**
	 * Runs the same event query as getPeriodFromAndToBasedOnEventDataSources and returns only the
	 * right border, with the same fallback to the current time. Send times are not queried here
	 * because they only move the left border.
	 */
	public static ZonedDateTime getPeriodToBasedOnEventDataSources(
		Iterator<ReportEventDataSource> aReportEventDataSources,
		TimeZone aRequestingUserTimeZone,
		Connection aConnection
		) throws SQLException, NoDataAvailableForAutomaticReportPeriodException {
		
		if (!aReportEventDataSources.hasNext()) {
			// No event data sources to derive the period from
			throw new NoDataAvailableForAutomaticReportPeriodException();
		}
			
		final TimeZone timeZone = aRequestingUserTimeZone;
		
		final ZoneId timeZoneId = ZoneId.of(timeZone.getID());
		
		final ZonedDateTime to = ZonedDateTime.now(timeZoneId);
		
		final ZonedDateTime from = CalendarUtil.createZonedDateTime(0L, timeZone);
		
		final TreeSet<Integer> jobRefsForOpenup = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForClick = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForAction = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForForward = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForShare = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForSubscribe = new TreeSet<Integer>();
		final TreeSet<Integer> jobRefsForUnsubscribe = new TreeSet<Integer>();
		
		Vector<ZEventTypeAndSourceInfo> eventTypeAndSourceInfo = new Vector<ZEventTypeAndSourceInfo>();
		
		while(aReportEventDataSources.hasNext()) {
			ReportEventDataSource ds = aReportEventDataSources.next();
			EnumSet<EventType> eventTypes = EnumSet.noneOf(EventType.class);
			int[] selectedJobRefs = ds.getSelectedJobRefs();
			if(ds.ismUseOpenUpEvents()) {
				addIntArrayToTreeSet(jobRefsForOpenup, selectedJobRefs);
				eventTypes.add(EventType.OPEN_UP);
			}
			if(ds.ismUseClickEvents()) {
				addIntArrayToTreeSet(jobRefsForClick, selectedJobRefs);
				eventTypes.add(EventType.CLICK);
			}
			if(ds.ismUseActionEvents()) {
				addIntArrayToTreeSet(jobRefsForAction, selectedJobRefs);
				eventTypes.add(EventType.ACTION);
			}
			if(ds.ismUseForwardToFriendEvents()) {
				addIntArrayToTreeSet(jobRefsForForward, selectedJobRefs);
				eventTypes.add(EventType.EMAIL_FORWARD);
			}
			if(ds.ismUseShareIconClickEvents()) {
				addIntArrayToTreeSet(jobRefsForShare, selectedJobRefs);
				eventTypes.add(EventType.SOCIAL_SHARE);
			}
			if(ds.ismUseSubscribeEvents()) {
				addIntArrayToTreeSet(jobRefsForSubscribe, selectedJobRefs);
				eventTypes.add(EventType.SOCIAL_SUBSCRIBE);
			}
			if(ds.ismUseUnsubscribeEvents()) {
				addIntArrayToTreeSet(jobRefsForUnsubscribe, selectedJobRefs);
				eventTypes.add(EventType.UNSUBSCRIBE);
			}
			
			TreeSet<Integer> selectedJobRefSet = new TreeSet<Integer>();
			for(int i=0; i<selectedJobRefs.length; ++i) {
				selectedJobRefSet.add(selectedJobRefs[i]);
			}
			
			eventTypeAndSourceInfo.add(new ZEventTypeAndSourceInfo(selectedJobRefSet, eventTypes, ds.getmDevicesToInclude()));
		}
		
		// The current time and the CalendarUtil value built from 0 are again passed as the
		// starting minimum and maximum.
		Pair<ZonedDateTime, ZonedDateTime> timeStampsFromAndTo = adjustFromAndToFromJobRefs(
			aConnection,
			eventTypeAndSourceInfo,
			to.toInstant().toEpochMilli(),
			from.toInstant().toEpochMilli(),
			timeZoneId
			);
		
		ZonedDateTime newTo = timeStampsFromAndTo.mSecond;
		
		if (newTo.toInstant().toEpochMilli() == 0L) {
			newTo = ZonedDateTime.now(timeZoneId);
		}
		
		return newTo;
	}
	
	/**
	 * Returns aFrom, lowered to the earliest send_time of the given jobs when that is earlier,
	 * then truncated to the minute. Example: an aFrom of 10:23:45 with a later earliest send time
	 * gives 10:23.
	 */
	public static ZonedDateTime getEarliestSendTimeBeforeFrom(
		Connection aConnection,
		TreeSet<Integer> aSelectedJobRefs,
		long aFrom,
		ZoneId aZoneId
	) throws SQLException {
		
		final StringBuilder jobSelectStatementBuilder = new StringBuilder();
		// The where clause joins one ref= test per job with or, for example (ref=3 or ref=8). An
		// empty set would leave () with no test, so the callers here pass only non-empty sets.
		jobSelectStatementBuilder.append("select min(send_time) from ").append(JobsTable.name());
		jobSelectStatementBuilder.append(" where (");
		boolean firstJobRefProcessed = true;
		for(Integer ref: aSelectedJobRefs) {
			if (firstJobRefProcessed) {
				firstJobRefProcessed = false;
			}
			else {
				jobSelectStatementBuilder.append(" or ");
			}
			jobSelectStatementBuilder.append("ref=").append(ref);
		}
		jobSelectStatementBuilder.append(')');
		
		try (
		PreparedStatement ps = aConnection.prepareStatement(jobSelectStatementBuilder.toString())
			) {
			ResultSet rs = ps.executeQuery();
			rs.next();
			// JDBC getLong returns 0 for SQL NULL, which is what min gives when no job matches. A
			// 0 is therefore ignored, and only an earlier time replaces aFrom.
			long minSendTime = rs.getLong(1);
			if (minSendTime != 0L && minSendTime < aFrom) {
				aFrom = minSendTime;
			}
		}
		
		// The interval helpers also work on whole minutes, so the left border is truncated the
		// same way.
		ZonedDateTime fromZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(aFrom), aZoneId).truncatedTo(ChronoUnit.MINUTES);
		
		return fromZonedDateTime;
	}
	
	/**
	 * Filter for one data source: its job refs, the event types it enables and its device type.
	 * The fields are private, but adjustFromAndToFromJobRefs reads them directly, which the
	 * enclosing class allows.
	 */
	public static class ZEventTypeAndSourceInfo {
		private final Collection<Integer> mJobRefs;
		private final EnumSet<EventType> mEventTypes;
		private final EventDeviceType mEventSourceDeviceType;
		
		public ZEventTypeAndSourceInfo(
			Collection<Integer> aJobRefs,
			EnumSet<EventType> aEventTypes,
			EventDeviceType aEventDeviceType
		) {
		
			mJobRefs = aJobRefs;
			mEventTypes = aEventTypes;
			mEventSourceDeviceType = aEventDeviceType;
		}
	}
	
	/**
	 * Queries the earliest and latest event_time over all sources and widens the given range with
	 * them, so aFrom can only move earlier and aTo only later. The parameters are a starting
	 * minimum and maximum, not a span, and the callers here pass the current time and the value
	 * built from 0.
	 */
	public static Pair<ZonedDateTime, ZonedDateTime> adjustFromAndToFromJobRefs(
		Connection aConnection,
		Vector<ZEventTypeAndSourceInfo> aEventInfo,
		long aFrom,
		long aTo,
		ZoneId aZoneId
		) throws SQLException {
		
		StringBuilder selectTotalEventCountStatementBuilder;
		boolean first;
		
		selectTotalEventCountStatementBuilder = new StringBuilder();
		selectTotalEventCountStatementBuilder.append("select min(event_time), max(event_time) from ").
			append(EventsTable.name()).
			append(" where ")
			;
		first = true;
		// Each source becomes job_ref in (...) and event_type in (...) with an optional device
		// test, joined to the next source by or. SQL binds and tighter than or, so each source's
		// tests stay together without parentheses. The list needs at least one source, or the
		// statement ends at where.
		for(ZEventTypeAndSourceInfo adjustParams: aEventInfo) {
			if (!first) {
				selectTotalEventCountStatementBuilder.append(" or ");
			}
			selectTotalEventCountStatementBuilder.append("job_ref in (");
			boolean firstRef = true;
			for(Integer selectedJobRef: adjustParams.mJobRefs) {
				if (!firstRef) {
					selectTotalEventCountStatementBuilder.append(',');
				}
				firstRef = false;
				selectTotalEventCountStatementBuilder.append(selectedJobRef);
			}
			selectTotalEventCountStatementBuilder.append(')');
			
			selectTotalEventCountStatementBuilder.append(
				" and event_type in ("
				);
			firstRef = true;
			for(EventType selectedEventType: adjustParams.mEventTypes) {
				if (!firstRef) {
					selectTotalEventCountStatementBuilder.append(',');
				}
				firstRef = false;
				// Event types are written as their mCode values.
				selectTotalEventCountStatementBuilder.append(selectedEventType.mCode);
			}
			selectTotalEventCountStatementBuilder.append(')');
			
			// IGNORE means the source does not filter by device, so no device test is added.
			if (adjustParams.mEventSourceDeviceType != EventDeviceType.IGNORE) {
				selectTotalEventCountStatementBuilder.
					append(" and ").
					append(EventsTable.Col.DEVICE_TYPE.name()).
					append('=').
					append(adjustParams.mEventSourceDeviceType.mByteCode);
			}

			first = false;
		}
		try (PreparedStatement ps = aConnection.prepareStatement(selectTotalEventCountStatementBuilder.toString())) {
			ResultSet rs = ps.executeQuery();
			rs.next();
		
			// min(event_time) is NULL when no row matches and reads as 0, which leaves both values
			// as given. Example: starting from now and 0, events from 09:00 to 17:00 yesterday
			// return those two times.
			long newFrom = rs.getLong(1);
			if (newFrom != 0L) {
				if (newFrom < aFrom) {
					aFrom = newFrom;
				}
				long newTo = rs.getLong(2);
				if (newTo > aTo) {
					aTo = newTo;
				}
			}
		}
		
		return new Pair<ZonedDateTime, ZonedDateTime>(
			ZonedDateTime.ofInstant(Instant.ofEpochMilli(aFrom), aZoneId),
			ZonedDateTime.ofInstant(Instant.ofEpochMilli(aTo), aZoneId)
			);
	}
	
	/**
	 * Adds each value of the array to the set; a null array adds nothing, and repeated values are
	 * stored once.
	 */
	private static void addIntArrayToTreeSet(
		TreeSet<Integer> aTreeSet,
		int[] aIntArray
		) {
		
		if (aIntArray != null) {
			for(int intValue : aIntArray) {
				aTreeSet.add(intValue);
			}
		}
	}
	
	/**
	 * Two spans are equal when Util.areObjectsEqual accepts both their left borders and their
	 * right borders.
	 */
	@Override
	public boolean equals(Object aObject) {
		if (!(aObject instanceof ReportResultPeriod)) {
			return false;
		}
		final ReportResultPeriod other = (ReportResultPeriod)aObject;
		return Util.areObjectsEqual(mZonedFrom, other.mZonedFrom) &&
			Util.areObjectsEqual(mZonedTo, other.mZonedTo);
	}
	
	/**
	 * Checked exception thrown when an interval walk goes past the caller's limit;
	 * calculateSmallestPossibleIntervalSize and prepareAutomaticReportResultPeriod catch it to
	 * decide between sizes.
	 */
	public static class TooManyIntervalsException extends Exception {}
	
	// Method for backward version compatibility
	private synchronized void readObject(ObjectInputStream aInputStream)
        throws IOException, ClassNotFoundException {

		// Reads the fields as they were written; a stream from before the zoned fields sets mFrom
		// and mTo and leaves mZonedFrom and mZonedTo null.
		aInputStream.defaultReadObject();
		
		if (mFrom != null && mZonedFrom == null) {
			// Save data from old version of object into new fields and zero out old fields
			final ZoneId zoneId = mFrom.getTimeZone().toZoneId();
			// Keeps the calendar's own zone and millisecond instant, so the migrated border is the
			// same moment in the same zone.
			mZonedFrom = ZonedDateTime.ofInstant(Instant.ofEpochMilli(mFrom.getTimeInMillis()), zoneId);
			// Clearing the old field means a later serialization writes only the zoned border.
			mFrom = null;
		}
		if (mTo != null && mZonedTo == null) {
			// Save data from old version of object into new fields and zero out old fields
			final ZoneId zoneId = mTo.getTimeZone().toZoneId();
			mZonedTo = ZonedDateTime.ofInstant(Instant.ofEpochMilli(mTo.getTimeInMillis()), zoneId);
			mTo = null;
		}
	}

}
