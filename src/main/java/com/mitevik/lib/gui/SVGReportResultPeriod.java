/*
 * Builds the x-axis tick labels for an SVG report chart. It produces either a run of date-time
 * interval ends from a start to an end instant, or a fixed cycle of hours of day, days of week or
 * hours of week. It then thins that run until the estimated text width fits a pixel budget. The
 * first constructor steps through interval borders with ReportResultPeriod and records each right
 * border, and the second builds the cyclic labels. getDowngradedLabels tries ever sparser
 * selections and treats MaxWidthExceededException from a helper as the signal to try the next one.
 * The AxisLabel subclasses supply the width estimates and the text lines used for drawing.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;

public class SVGReportResultPeriod
{
	/**
	 * Pairs a label-selection predicate with the axis unit it belongs to; the name is not used in
	 * any decision here.
	 */
	public static class LabelFilter
	{
		public final String mNameForLoggingAndDebugging;
		public final AxisIntervalUnit mAxisIntervalUnit;
		public final Function<TimeAxisLabel, Boolean> mTimeAxisFilterFunction;

		public LabelFilter(String pNameForLoggingAndDebugging, AxisIntervalUnit pAxisIntervalUnit, Function<TimeAxisLabel, Boolean> pTimeAxisFilterFunction)
		{
			mNameForLoggingAndDebugging = pNameForLoggingAndDebugging;
			mAxisIntervalUnit = pAxisIntervalUnit;
			mTimeAxisFilterFunction = pTimeAxisFilterFunction;
		}
	}

	/**
	 * Ordered from densest to sparsest, with units never decreasing in ordinal;
	 * getDowngradedLabels walks this order and keeps the first filter whose labels fit, so
	 * reordering changes which density is chosen.
	 */
	private static final Vector<LabelFilter> LABEL_FILTERS = new Vector<>();

	static
	{
		LABEL_FILTERS.add(new LabelFilter("all", AxisIntervalUnit.MINUTES, label -> true));
		LABEL_FILTERS.add(new LabelFilter("each 5 min", AxisIntervalUnit.MINUTES, label -> label.mMinuteOfHour % 5 == 0));
		LABEL_FILTERS.add(new LabelFilter("each 10 min", AxisIntervalUnit.MINUTES, label -> label.mMinuteOfHour % 10 == 0));
		LABEL_FILTERS.add(new LabelFilter("each 15 min", AxisIntervalUnit.MINUTES, label -> label.mMinuteOfHour % 15 == 0));
		LABEL_FILTERS.add(new LabelFilter("each 30 min", AxisIntervalUnit.MINUTES, label -> label.mMinuteOfHour % 30 == 0));
		LABEL_FILTERS.add(new LabelFilter("one per hour", AxisIntervalUnit.HOURS, label -> label.mMinuteOfHour == 0));
		LABEL_FILTERS.add(new LabelFilter("one per day", AxisIntervalUnit.DAYS, label -> isFirstMinuteOfDay(label)));
		LABEL_FILTERS.add(new LabelFilter("each 3rd day", AxisIntervalUnit.DAYS, label -> isDayLabelShown(label, 2)));
		LABEL_FILTERS.add(new LabelFilter("each 7th day", AxisIntervalUnit.DAYS, label -> isDayLabelShown(label, 6)));
		LABEL_FILTERS.add(new LabelFilter("each 15th day", AxisIntervalUnit.DAYS, label -> isDayLabelShown(label, 14)));
		LABEL_FILTERS.add(new LabelFilter("one per month", AxisIntervalUnit.MONTHS, label -> isFirstDayOfMonth(label)));
		LABEL_FILTERS.add(new LabelFilter("each 2nd month", AxisIntervalUnit.MONTHS, label -> isFirstDayOfMonth(label) && label.mMonthOfYear % 2 == 0));
		LABEL_FILTERS.add(new LabelFilter("each quarter", AxisIntervalUnit.MONTHS, label -> isFirstDayOfMonth(label) && label.mMonthOfYear % 3 == 0));
		LABEL_FILTERS.add(new LabelFilter("each half year", AxisIntervalUnit.MONTHS, label -> isFirstDayOfMonth(label) && label.mMonthOfYear % 6 == 0));
		LABEL_FILTERS.add(new LabelFilter("each year", AxisIntervalUnit.YEARS, label -> isFirstDayOfMonth(label) && label.mMonthOfYear == 1));
		LABEL_FILTERS.add(new LabelFilter("each 2nd year", AxisIntervalUnit.YEARS, label -> isYearLabelShown(label, 1)));
		LABEL_FILTERS.add(new LabelFilter("each 3rd year", AxisIntervalUnit.YEARS, label -> isYearLabelShown(label, 2)));
		LABEL_FILTERS.add(new LabelFilter("each 5th year", AxisIntervalUnit.YEARS, label -> isYearLabelShown(label, 4)));
		LABEL_FILTERS.add(new LabelFilter("each 10th year", AxisIntervalUnit.YEARS, label -> isYearLabelShown(label, 9)));
		LABEL_FILTERS.add(new LabelFilter("each 20th year", AxisIntervalUnit.YEARS, label -> isYearLabelShown(label, 19)));
		LABEL_FILTERS.add(new LabelFilter("each 30th year", AxisIntervalUnit.YEARS, label -> isYearLabelShown(label, 29)));
	}

	private static boolean isFirstMinuteOfDay(TimeAxisLabel label)
	{
		return label.mHourOfDay == 0 && label.mMinuteOfHour == 0;
	}

	private static boolean isFirstDayOfMonth(TimeAxisLabel label)
	{
		return isFirstMinuteOfDay(label) && label.mDayOfMonth == 1;
	}

	/**
	 * Keeps midnight labels on the 1st of a month or on days where dayOfMonth % (pPeriod + 1) ==
	 * 1; with pPeriod 6 that is days 1, 8, 15, 22 and 29.
	 */
	private static boolean isDayLabelShown(TimeAxisLabel label, int pPeriod) {
		return label.mHourOfDay == 0 && label.mMinuteOfHour == 0 && (isFirstDayOfMonth(label) || label.mDayOfMonth % (pPeriod + 1) == 1);
	}

	/**
	 * Keeps January 1 midnight labels whose year is 1 modulo pPeriod + 1; with pPeriod 4 those are
	 * years whose value ends in 1 or 6.
	 */
	private static boolean isYearLabelShown(TimeAxisLabel label, int pPeriod) {
		return isFirstDayOfMonth(label) && label.mMonthOfYear == 1 && label.mYearNumber % (pPeriod + 1) == 1;
	}

	/**
	 * Pixels per width unit; callers multiply getApproximateWidth by this before comparing with
	 * pMaxWidth.
	 */
	public static final int WIDTH_OF_CHAR = 7;

	/**
	 * In the time-range constructor, index 0 is the start itself, and each later tick adds one
	 * entry to mRightIntervalBorders, so the borders list is one shorter than the ticks.
	 */
	private final Vector<AxisLabel> mAllDiagramTicks = new Vector<>();
	private final Vector<Long> mRightIntervalBorders = new Vector<>();

	private long mFromMillis;
	private long mToMillis;
	/**
	 * Picks the thinning strategy in getDowngradedLabels; the time-range constructor leaves it
	 * null when pIntervalSize is null.
	 */
	private AxisIntervalUnit mAxisIntervalUnit;

	private String mFrom;
	private String mTo;

	/**
	 * Thrown as soon as a running width passes the limit; callers catch it and retry with a
	 * sparser selection.
	 */
	public static class MaxWidthExceededException extends Exception {
	}

	public long getFromMillis() {
		return mFromMillis;
	}

	public long getToMillis() {
		return mToMillis;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public Vector<AxisLabel> getAllDiagramTicks() {
		return mAllDiagramTicks;
	}

	public AxisLabel getLabel(int pIndex) {
		return mAllDiagramTicks.get(pIndex);
	}

	public Iterator<Long> getRightIntervalBorders() {
		return new ReadOnlyIterator<>(mRightIntervalBorders.iterator());
	}
	public Long getRightIntervalBorder(int pIndexInList) {
		return mRightIntervalBorders.get(pIndexInList);
	}

	/**
	 * Returns the densest selection that fits pMaxWidth, or null when no candidate fits. For the
	 * three cyclic units and WEEKS it tries skip counts 0, 1, 2 and so on, where skip k keeps
	 * every (k+1)th label. For the other units it walks LABEL_FILTERS instead. The first fitting
	 * result is returned.
	 */
	@Nullable
	public Vector<AxisLabel> getDowngradedLabels(double pMaxWidth,
												 AggregationType pDateRangeType,
												 Vector<AxisLabel> pAllLabels) {
		Vector<AxisLabel> downgradedDiagramTicks = null;
		if (mAxisIntervalUnit == AxisIntervalUnit.HOURS_OF_DAY) {
			// With 24 labels, skip 23 leaves only the first label, so this is the sparsest try.
			for (int numberOfSkippedHour=0; numberOfSkippedHour<24; numberOfSkippedHour++) {
				try {
					return getDowngradedLabelsForTimeSlots(numberOfSkippedHour, pMaxWidth, pDateRangeType, pAllLabels);
				} catch (MaxWidthExceededException e) {
					// too wide, skip more labels in the next step
				}
			}
		} else if (mAxisIntervalUnit == AxisIntervalUnit.DAYS_OF_WEEK) {
			for (int numberOfSkippedDays=0; numberOfSkippedDays<7; numberOfSkippedDays++) {
				try {
					return getDowngradedLabelsForTimeSlots(numberOfSkippedDays, pMaxWidth, pDateRangeType, pAllLabels);
				} catch (MaxWidthExceededException e) {
					// too wide, skip more labels in the next step
				}
			}
		} else if (mAxisIntervalUnit == AxisIntervalUnit.HOURS_OF_WEEK) {
			for (int numberOfSkippedHour=0; numberOfSkippedHour<7*24; numberOfSkippedHour++) {
				try {
					return getDowngradedLabelsForTimeSlots(numberOfSkippedHour, pMaxWidth, pDateRangeType, pAllLabels);
				} catch (MaxWidthExceededException e) {
					// too wide, skip more labels in the next step
				}
			}
		} else if (mAxisIntervalUnit == AxisIntervalUnit.WEEKS) {
			// The loop variable is a skip count for the stride helper, not a week number.
			for (int fromWeekNumber=0; fromWeekNumber<53; fromWeekNumber++) {
				try {
					return getDowngradedLabels(fromWeekNumber, pMaxWidth, pDateRangeType, pAllLabels);
				} catch (MaxWidthExceededException e) {
					// too wide, skip more labels in the next step
				}
			}
		} else {
			for (int numLabel = 0; numLabel < LABEL_FILTERS.size(); numLabel++) {
				LabelFilter labelFilter = LABEL_FILTERS.elementAt(numLabel);
				// Filters of a finer unit than the axis are passed over; a DAYS axis starts at
				// "one per day" because MINUTES and HOURS have lower ordinals.
				if (mAxisIntervalUnit.ordinal() <= labelFilter.mAxisIntervalUnit.ordinal()) {
					try {
						// The break keeps the first fitting filter; a negative pMaxWidth makes the
						// helper return null, which also ends the loop.
						downgradedDiagramTicks = getDowngradedLabels(labelFilter, pMaxWidth, pDateRangeType, pAllLabels);
						break;
					} catch (MaxWidthExceededException e) {
						// do nothing here, try to downgrade next step in cycle
					}
				}
			}
		}
		return downgradedDiagramTicks;
	}

	public int getIntervalCount() {
		return mAllDiagramTicks.size();
	}

	/**
	 * Keeps each label the filter accepts and adds its pixel width; the int compound assignment
	 * truncates the running sum after each addition, e.g. 0 + 36.4 gives 36. Every element is cast
	 * to TimeAxisLabel, so pAllLabels must hold only those.
	 */
	private Vector<AxisLabel> getDowngradedLabels(LabelFilter pFilter,
													double pMaxWidth,
													AggregationType pDateRangeType,
													Vector<AxisLabel> pAllLabels) throws MaxWidthExceededException {
		Vector<AxisLabel> downgradedLabels = null;
		int currentWidthOfLabels = 0;
		if (pMaxWidth < 0.0) {
			return null;
		}
		downgradedLabels = new Vector<>();
		int lastLabelNumber = pAllLabels.size() - 1;
		for (int i = 0; i <= lastLabelNumber; i++) {
			TimeAxisLabel timeLabel = (TimeAxisLabel) pAllLabels.elementAt(i);
			if (pFilter.mTimeAxisFilterFunction.apply(timeLabel)) {
				currentWidthOfLabels += pAllLabels.elementAt(i).getApproximateWidth(pDateRangeType) * (double) WIDTH_OF_CHAR;
				if (currentWidthOfLabels > pMaxWidth) {
					throw new MaxWidthExceededException();
				}
				downgradedLabels.add(pAllLabels.elementAt(i));
			}
		}
		return downgradedLabels;
	}

	/**
	 * Keeps label 0 and then every (pNumberOfSkippedUnits + 1)th label, e.g. indices 0, 4, 8 for
	 * skip 3. The same width check as the filter variant applies.
	 */
	private Vector<AxisLabel> getDowngradedLabels(int pNumberOfSkippedUnits,
												double pMaxWidth,
												AggregationType pDateRangeType,
												Vector<AxisLabel> pAllLabels) throws MaxWidthExceededException {
		Vector<AxisLabel> downgradedLabels = null;
		int currentWidthOfLabels = 0;
		if (pMaxWidth < 0.0) {
			return null;
		}
		downgradedLabels = new Vector<>();
		int addedValueBecauseOfSkippedZeroWeek;
		for (int i = 0; i <= pAllLabels.size() - 1; i += addedValueBecauseOfSkippedZeroWeek + 1) {
			TimeAxisLabel timeLabel = (TimeAxisLabel) pAllLabels.elementAt(i);
			currentWidthOfLabels += timeLabel.getApproximateWidth(pDateRangeType) * (double) WIDTH_OF_CHAR;
			if (currentWidthOfLabels > pMaxWidth) {
				throw new MaxWidthExceededException();
			}
			downgradedLabels.add(timeLabel);
			// Reset on every pass, so the WEEKS adjustment below affects only the next step.
			addedValueBecauseOfSkippedZeroWeek = pNumberOfSkippedUnits;
			if (i < pAllLabels.size() - 1) {
				TimeAxisLabel nextTimeLabel = (TimeAxisLabel) pAllLabels.elementAt(i + 1);
				// When the label right after a kept one is week 1, the step shrinks to 1 so that
				// label is kept and the stride restarts from it.
				if (mAxisIntervalUnit == AxisIntervalUnit.WEEKS
					&& nextTimeLabel.mWeekOfYear == 1) {
					addedValueBecauseOfSkippedZeroWeek = 0;
				}
			}
		}
		return downgradedLabels;
	}

	/**
	 * Same stride as the week helper but without the week-1 rule, and without casting, so it
	 * accepts any AxisLabel subclass.
	 */
	private Vector<AxisLabel> getDowngradedLabelsForTimeSlots(int pNumberOfSkippedUnits,
														 double pMaxWidth,
															 AggregationType pDateRangeType,
														 Vector<AxisLabel> pAllLabels) throws MaxWidthExceededException {
		Vector<AxisLabel> downgradedLabels = null;
		int currentWidthOfLabels = 0;
		// Checked only when assertions are enabled; there is no early null return here.
		assert pMaxWidth > -1.0;
		downgradedLabels = new Vector<>();
		for (int i = 0; i <= pAllLabels.size() - 1; i += pNumberOfSkippedUnits + 1) {
			AxisLabel axisLabel = pAllLabels.elementAt(i);
			currentWidthOfLabels += axisLabel.getApproximateWidth(pDateRangeType) * (double) WIDTH_OF_CHAR;
			if (currentWidthOfLabels > pMaxWidth) {
				throw new MaxWidthExceededException();
			}
			downgradedLabels.add(axisLabel);
		}
		return downgradedLabels;
	}

	/**
	 * Builds time ticks: one at pFrom, then one at each interval end up to pTo. pTo must be
	 * non-null whenever pFrom is, because the loop condition and the millis lookup below use it.
	 */
	public SVGReportResultPeriod(final ReportResultPeriod.IntervalSize pIntervalSize, final LUIResources pRes, final ZonedDateTime pFrom, final ZonedDateTime pTo, final Locale pLocale, final PreferencesUser pPreferencesUser)
	{
		WeekFields weekFields = TimeZoneUtil.getWeekFields(pPreferencesUser, pLocale);
		if (pFrom != null)
		{
			int itemNumber = 0;
			mAllDiagramTicks.add( new TimeAxisLabel(pRes, pFrom, pFrom, pPreferencesUser, itemNumber, weekFields));
			// Snaps pFrom back to the interval grid so later ticks fall on grid borders; the first
			// interval may therefore be shorter than the rest.
			ZonedDateTime leftBorder = ReportResultPeriod.calculateNearestLeftIntervalBorder(pFrom, pIntervalSize, weekFields);
			itemNumber++;
			ZonedDateTime next = ReportResultPeriod.calculateNextTo(leftBorder, pIntervalSize, pTo, weekFields);
			ZonedDateTime previous;
			do
			{
				previous = next;
				// An interval end past pTo is clamped, so the last tick and border are pTo itself.
				if (pTo != null
					&& next.toInstant().toEpochMilli() > pTo.toInstant().toEpochMilli())
				{
					mAllDiagramTicks.add(new TimeAxisLabel(pRes, pFrom, pTo, pPreferencesUser, itemNumber, weekFields));
					mRightIntervalBorders.add(pTo.toInstant().toEpochMilli());
				}
				else
				{
					mAllDiagramTicks.add(new TimeAxisLabel(pRes, pFrom, next, pPreferencesUser, itemNumber, weekFields));
					mRightIntervalBorders.add(next.toInstant().toEpochMilli());
				}
				itemNumber++;
				// Steps from previous, the unclamped end, so clamping never shifts the grid.
				next = ReportResultPeriod.calculateNextTo(previous, pIntervalSize, pTo, weekFields);
			}
			while (previous.isBefore(pTo));
		}
		if (mAllDiagramTicks.size() < 2 && pFrom != null) {
			mAllDiagramTicks.add(new TimeAxisLabel(pRes, pFrom, pTo,  pPreferencesUser, 1, weekFields));
		}

		// Maps the base interval unit to the axis unit; a null size or an unmatched value leaves
		// mAxisIntervalUnit null.
		if (pIntervalSize != null) {
			switch(pIntervalSize.mBaseIntervalUnit) {
				case MINUTE:
					mAxisIntervalUnit = AxisIntervalUnit.MINUTES;
					break;
				case HOUR:
					mAxisIntervalUnit = AxisIntervalUnit.HOURS;
					break;
				case DAY:
					mAxisIntervalUnit = AxisIntervalUnit.DAYS;
					break;
				case WEEK:
					mAxisIntervalUnit = AxisIntervalUnit.WEEKS;
					break;
				case MONTH:
					mAxisIntervalUnit = AxisIntervalUnit.MONTHS;
					break;
				case YEAR:
					mAxisIntervalUnit = AxisIntervalUnit.YEARS;
					break;
			}
		}

		if (pFrom != null) {
			mFromMillis = pFrom.toInstant().toEpochMilli();
			mFrom = DateUtil.getDateTimeString(mFromMillis, pPreferencesUser, pRes);
			mToMillis = pTo.toInstant().toEpochMilli();
			mTo = DateUtil.getDateTimeString(mToMillis, pPreferencesUser, pRes);
		}

	}

	/**
	 * Builds a cyclic axis: 24 hour labels, one label per day in the order getDaysOfWeek returns,
	 * or 24 labels for each such day. pFrom and pTo only fill the from and to fields, and
	 * mRightIntervalBorders stays empty.
	 */
	public SVGReportResultPeriod(final AxisIntervalUnit pUnit, final LUIResources pRes, final ZonedDateTime pFrom, final ZonedDateTime pTo, final PreferencesUser pPreferencesUser, final Locale pLocale)
	{
		assert  pUnit == AxisIntervalUnit.HOURS_OF_DAY
				|| pUnit == AxisIntervalUnit.DAYS_OF_WEEK
				|| pUnit == AxisIntervalUnit.HOURS_OF_WEEK;
		this.mAxisIntervalUnit = pUnit;
		if (pUnit == AxisIntervalUnit.HOURS_OF_DAY) {
			for(int i=0; i<24; i++) {
				mAllDiagramTicks.add(new HourOfDayLabel(pRes, pPreferencesUser, i));
			}
		} else if (pUnit == AxisIntervalUnit.DAYS_OF_WEEK) {
			int positionInWeek = 0;
			// Positions follow the preference- and locale-dependent day order, so position 0 is
			// the user's first weekday.
			for (DayOfWeek day : TimeZoneUtil.getDaysOfWeek(pPreferencesUser, pLocale)) {
				mAllDiagramTicks.add(new DayOfWeekLabel(pRes, day, positionInWeek++));
			}
		} else {
			int positionInWeek = 0;
			for (DayOfWeek day : TimeZoneUtil.getDaysOfWeek(pPreferencesUser, pLocale)) {
				for(int i=0; i<24; i++) {
					// positionInWeek runs across all days and hours, e.g. hour 2 of the second day
					// gets position 26.
					mAllDiagramTicks.add(new HourOfWeekLabel(pRes, day, pPreferencesUser,i, positionInWeek++));
				}
			}
		}

		if (pFrom != null) {
			mFromMillis = pFrom.toInstant().toEpochMilli();
			mFrom = DateUtil.getDateTimeString(mFromMillis, pPreferencesUser, pRes);
			mToMillis = pTo.toInstant().toEpochMilli();
			mTo = DateUtil.getDateTimeString(mToMillis, pPreferencesUser, pRes);
		}

	}

	/**
	 * Character-based width estimates feed the thinning helpers, and getLines supplies the stacked
	 * text drawn under a tick.
	 */
	public static abstract class AxisLabel
	{
		abstract public double getApproximateWidth(AggregationType pDateRangeType);

		abstract public String getFullOneLineLabel();

		abstract public boolean isLabelForJanuaryFirst();

		public abstract int getPositionInAllLabels();

		public abstract Vector<String> getLines(AxisLabel pTickLabelFromPreviousStep, boolean pDrawFullDate, AggregationType pDateRangeType);

	}

	/**
	 * Every text and number field comes from pXEnd; mLeftBorderMillisSinceFirstLabel is pXEnd
	 * minus pXStart, e.g. 3600000 for a tick one hour after the period start.
	 */
	public static class TimeAxisLabel extends AxisLabel
	{
		public final String mDateTimeYearLabel;
		public final String mHourLabel;
		public final String mDayLabelWithoutMonth;
		public final String mDayLabelWithMonth;
		public final String mWeekLabel;
		public final int mWeekOfYear;
		public final String mMonthLabel;
		public final int mMinuteOfHour;
		public final int mHourOfDay;
		public final int mDayOfMonth;
		public final int mMonthOfYear;
		public final int mYearNumber;
		public final long mLeftBorderMillisSinceFirstLabel;
		public final int mIntervalIndex;

		public TimeAxisLabel(final LUIResources pRes, final ZonedDateTime pXStart, final ZonedDateTime pXEnd, final PreferencesUser pPreferencesUser, int pIntervalIndex, WeekFields pWeekFields)
		{
			this.mIntervalIndex = pIntervalIndex;
			this.mDateTimeYearLabel = DateUtil.getDateTimeString(pXEnd, pPreferencesUser, pRes);
			this.mHourLabel = DateUtil.getTimeString(pXEnd, pPreferencesUser, pRes);
			this.mDayLabelWithoutMonth = String.valueOf(pXEnd.getDayOfMonth());
			this.mDayLabelWithMonth = DateUtil.getDateStringDayOnly(pXEnd, pPreferencesUser, pRes, false, false);
			// Uses week-based-year numbering from the user's WeekFields, so near a year boundary
			// this can be 1 while mYearNumber is still the old calendar year.
			this.mWeekOfYear = pXEnd.get(pWeekFields.weekOfWeekBasedYear());
			this.mWeekLabel = Util.format(pRes, "reports.msg.weekNumber", mWeekOfYear);
			this.mMonthLabel = DateUtil.getDateStringMonthOnly(pXEnd, pRes, false, false);
			this.mMinuteOfHour = pXEnd.getMinute();
			this.mHourOfDay = pXEnd.getHour();
			this.mDayOfMonth = pXEnd.getDayOfMonth();
			this.mMonthOfYear = pXEnd.getMonthValue();
			this.mYearNumber = pXEnd.getYear();
			mLeftBorderMillisSinceFirstLabel = pXEnd.toInstant().toEpochMilli() - pXStart.toInstant().toEpochMilli() ;
		}

		@Override
		public String getFullOneLineLabel() {
			return mDateTimeYearLabel;
		}

		public long getLeftBorderMillisSinceFirstLabel() {
			return mLeftBorderMillisSinceFirstLabel;
		}

		@Override
		public boolean isLabelForJanuaryFirst() {
			return mMonthOfYear == 1 && mDayOfMonth == 1;
		}

		@Override
		public int getPositionInAllLabels() {
			return mIntervalIndex;
		}

		/**
		 * With no previous label, or when a full date is asked for, draws day with month, time and
		 * year. WEEK, MONTH and YEAR aggregations draw fixed lines. Otherwise only the parts that
		 * changed are drawn: e.g. previous 31st 23:00 and this 1st 00:00 of the next month, same
		 * year, gives day with month plus time.
		 */
		@Override
		public Vector<String> getLines(AxisLabel pTickLabelFromPreviousStep, boolean pDrawFullDate, AggregationType pDateRangeType) {
			Vector<String> labelTextLines = new Vector<>();
			// Assumes the previous label is also a TimeAxisLabel.
			TimeAxisLabel previousFullLabel = (TimeAxisLabel) pTickLabelFromPreviousStep;
			boolean drawDate = previousFullLabel == null;
			if (drawDate || pDrawFullDate) {
				labelTextLines.add(mDayLabelWithMonth);
				labelTextLines.add(mHourLabel);
				labelTextLines.add(String.valueOf(mYearNumber));
			} else {
				if (pDateRangeType == AggregationType.WEEK) {
					labelTextLines.add(mWeekLabel);
					labelTextLines.add(mDayLabelWithMonth);
				} else if (pDateRangeType == AggregationType.MONTH) {
					labelTextLines.add(mMonthLabel);
				} else if (pDateRangeType == AggregationType.YEAR) {
					labelTextLines.add(String.valueOf(mYearNumber));
				} else {
					drawDate = previousFullLabel.mYearNumber != mYearNumber
							|| previousFullLabel.mMonthOfYear != mMonthOfYear
							|| previousFullLabel.mDayOfMonth != mDayOfMonth;
					if (drawDate) {
						// Same year and month: the day number alone is enough. Same year and day
						// but another month: the month label alone.
						if (previousFullLabel.mYearNumber == mYearNumber
								&& previousFullLabel.mMonthOfYear == mMonthOfYear) {
							labelTextLines.add(mDayLabelWithoutMonth);
						} else if (previousFullLabel.mYearNumber == mYearNumber
								&& previousFullLabel.mDayOfMonth == mDayOfMonth) {
							labelTextLines.add(mMonthLabel);
						} else {
							labelTextLines.add(mDayLabelWithMonth);
						}
						if (previousFullLabel.mHourOfDay != mHourOfDay || previousFullLabel.mMinuteOfHour != mMinuteOfHour) {
							labelTextLines.add(mHourLabel);
						}
					} else {
						labelTextLines.add(mHourLabel);
					}
				}
			}
			// Adds a year line whenever the year differs from the previous label, unless the
			// aggregation is YEAR or the full date, which already includes the year, was drawn.
			if (pDateRangeType != AggregationType.YEAR
				&& !pDrawFullDate
				&& previousFullLabel != null && previousFullLabel.mYearNumber != mYearNumber){
				labelTextLines.add(String.valueOf(mYearNumber));
			}
			return labelTextLines;
		}

		/**
		 * Returns character units. WEEK, MONTH and YEAR use 1.2 times the one drawn string.
		 * Otherwise it is 1.3 times the mean of four strings, e.g. lengths 3, 5, 6 and 4 give a
		 * mean of 4.5, then 5.85, about 41 pixels after WIDTH_OF_CHAR.
		 */
		@Override
		public double getApproximateWidth(AggregationType pDateRangeType) {
			if (pDateRangeType == AggregationType.YEAR) {
				return 1.2 * (double)String.valueOf(mYearNumber).length();
			} else if (pDateRangeType == AggregationType.MONTH) {
				return 1.2 * (double)mMonthLabel.length();
			} else if (pDateRangeType == AggregationType.WEEK) {
				return 1.2 * (double)mWeekLabel.length();
			}
			double averageWidth = (mMonthLabel.length() + mHourLabel.length() + mDayLabelWithMonth.length() + String.valueOf(mYearNumber).length()) / 4.0;
			return averageWidth * 1.3;
		}
	}

	public static class DayOfWeekLabel extends AxisLabel
	{
		public final String mDayLabel;
		public final DayOfWeek mDayOfWeek;
		public final int mPositionInWeek;

		/**
		 * pIter becomes the label's position on the axis.
		 */
		public DayOfWeekLabel(final LUIResources pRes, final DayOfWeek pDayOfWeek, final int pIter) {
			this.mDayOfWeek = pDayOfWeek;
			this.mDayLabel = getDayLabel(pRes, mDayOfWeek, false);
			this.mPositionInWeek = pIter;
		}

		/**
		 * Builds a resource key from the full or short name prefix plus a three-letter day suffix;
		 * any value not matched by the first six checks, SATURDAY included, gets the "sat" key.
		 */
		public static String getDayLabel(final LUIResources pRes, DayOfWeek pDayOfWeek, boolean pShortNames) {
			String string;
			String labelPrefix;

			if (pShortNames) {
				labelPrefix = "date.msg.dayNamesMin.";
			} else {
				labelPrefix = "date.msg.dayNames.";
			}

			if (pDayOfWeek == DayOfWeek.SUNDAY) {
				string = pRes.getString(labelPrefix + "sun");
			} else if (pDayOfWeek == DayOfWeek.MONDAY) {
				string = pRes.getString(labelPrefix + "mon");
			} else if (pDayOfWeek == DayOfWeek.TUESDAY) {
				string = pRes.getString(labelPrefix + "tue");
			} else if (pDayOfWeek == DayOfWeek.WEDNESDAY) {
				string = pRes.getString(labelPrefix + "wed");
			} else if (pDayOfWeek == DayOfWeek.THURSDAY) {
				string = pRes.getString(labelPrefix + "thu");
			} else if (pDayOfWeek == DayOfWeek.FRIDAY) {
				string = pRes.getString(labelPrefix + "fri");
			} else {
				string = pRes.getString(labelPrefix + "sat");
			}
			return string;
		}

		@Override
		public String getFullOneLineLabel() {
			return mDayLabel;
		}

		@Override
		public int getPositionInAllLabels() {
			return mPositionInWeek;
		}

		@Override
		public Vector<String> getLines(AxisLabel pTickLabelFromPreviousStep, boolean pDrawFullDate, AggregationType pDateRangeType) {
			Vector<String> labelTextLines = new Vector<>();
			labelTextLines.add(mDayLabel);
			return labelTextLines;
		}

		@Override
		public double getApproximateWidth(AggregationType pDateRangeType) {
			// Raw character count with no padding factor, unlike TimeAxisLabel.
			return mDayLabel.length();
		}

		@Override
		public boolean isLabelForJanuaryFirst() {
			return false;
		}
	}

	public static class HourOfDayLabel extends AxisLabel
	{
		public final String mHourLabel;
		public final int mHourOfDay;

		public HourOfDayLabel(final LUIResources pRes, final PreferencesUser pPreferencesUser, final int pHourOfDay) {
			this.mHourOfDay = pHourOfDay;
			this.mHourLabel = getHourLabel(pRes, pPreferencesUser, mHourOfDay);
		}
		/**
		 * Builds a one-hour range with minutes 00 and 59; the 12-hour flag and separator come from
		 * the Pair returned by DateUtil.getHoursFormat. Example: hour 13 in 12-hour mode with ":"
		 * gives "1:00-1:59p", and hour 0 gives "12:00-12:59a".
		 */
		public static String getHourLabel(final LUIResources pRes, final PreferencesUser pPreferencesUser, final int pHourOfDay) {
			boolean h12;
			String sep;
			{
				Pair<Boolean, String> hourFormat = DateUtil.getHoursFormat(pPreferencesUser, pRes);
				h12 = hourFormat.mFirst;
				sep = hourFormat.mSecond;
			}
			StringBuilder sb = new StringBuilder();
			int hr = pHourOfDay;
			if (h12)
			{
				// Maps both 0 and 12 to 12 for 12-hour display.
				hr %= 12;
				if (hr == 0)
				{
					hr = 12;
				}
			}
			sb.append(hr).append(sep).append("00");
			sb.append('-');
			sb.append(hr).append(sep).append("59");

			if (h12)
			{
				// Tests the original 0–23 hour, since hr has already been reduced.
				if (pHourOfDay < 12)
				{
					sb.append('a');
				}
				else
				{
					sb.append('p');
				}
			}

			return sb.toString();
		}

		@Override
		public String getFullOneLineLabel() {
			return mHourLabel;
		}

		@Override
		public int getPositionInAllLabels() {
			return mHourOfDay;
		}

		@Override
		public Vector<String> getLines(AxisLabel pTickLabelFromPreviousStep, boolean pDrawFullDate, AggregationType pDateRangeType) {
			Vector<String> labelTextLines = new Vector<>();
			labelTextLines.add(mHourLabel);
			return labelTextLines;
		}

		@Override
		public double getApproximateWidth(AggregationType pDateRangeType) {
			return mHourLabel.length();
		}

		@Override
		public boolean isLabelForJanuaryFirst() {
			return false;
		}
	}

	public static class HourOfWeekLabel extends AxisLabel
	{
		public final String mHourLabel;
		public final String mDayLabel;
		public final int mHourOfDay;
		public final DayOfWeek mDayOfWeek;
		public final int mPositionInWeek;

		/**
		 * Uses the short day name key set, while DayOfWeekLabel uses full names.
		 */
		public HourOfWeekLabel(final LUIResources pRes, final DayOfWeek pDayOfWeek, final PreferencesUser pPreferencesUser, final int pHourOfDay, int pIter) {
			this.mDayOfWeek = pDayOfWeek;
			this.mDayLabel = DayOfWeekLabel.getDayLabel(pRes, mDayOfWeek, true);
			this.mHourOfDay = pHourOfDay;
			this.mHourLabel = HourOfDayLabel.getHourLabel(pRes, pPreferencesUser, mHourOfDay);
			this.mPositionInWeek = pIter;
		}

		@Override
		public String getFullOneLineLabel() {
			return mDayLabel;
		}

		@Override
		public int getPositionInAllLabels() {
			return mPositionInWeek;
		}

		/**
		 * The hour is always drawn; the short day name is added for the first label, when the day
		 * changes from the previous label, or when a full date is asked for. The cast assumes the
		 * previous label is an HourOfWeekLabel.
		 */
		@Override
		public Vector<String> getLines(AxisLabel pTickLabelFromPreviousStep, boolean pDrawFullDate, AggregationType pDateRangeType) {
			Vector<String> labelTextLines = new Vector<>();
			labelTextLines.add(mHourLabel);
			boolean drawDate = pTickLabelFromPreviousStep == null
					|| ((HourOfWeekLabel)pTickLabelFromPreviousStep).mDayOfWeek != mDayOfWeek;
			if (pDrawFullDate || drawDate) {
				labelTextLines.add(mDayLabel);
			}
			return labelTextLines;
		}

		@Override
		public double getApproximateWidth(AggregationType pDateRangeType) {
			// The hour and day are stacked, so the wider of the two sets the width.
			return Math.max(mDayLabel.length(), mHourLabel.length());
		}

		@Override
		public boolean isLabelForJanuaryFirst() {
			return false;
		}
	}

	/**
	 * The first six constants run from finest to coarsest and are compared by ordinal against
	 * LABEL_FILTERS. The last three are the cyclic units with their own branches in
	 * getDowngradedLabels.
	 */
	public enum AxisIntervalUnit {
		MINUTES,
		HOURS,
		DAYS,
		WEEKS,
		MONTHS,
		YEARS,
		HOURS_OF_DAY,
		DAYS_OF_WEEK,
		HOURS_OF_WEEK
	}
}
