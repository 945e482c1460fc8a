package com.mitevik.lui.model.v06;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;

/**
 * Interface defining conditions comparing a recipient's date or time (in minutes) value with certain static or relative (to today) dates or times.
 * <br>In case of relative time ranges, the beginning of the month, week, or day, respectively, is used as the basis for the time range.
 */
public interface DayOrTimeCalendarValueRangeComparisonCondition extends DayOrTimeValueRangeComparisonCondition {
	
	/**
	 * Get point in time of time period in the past relative to the beginning of this month for the specified number of months.
	 *
	 * @param pOperandForDisplay number of months
	 * @param pUseExclusiveBoundary should the boundary be exclusive?
	 * @param pIsStartingDateAdjustmentRequired passed to {@link #getCalendarForBeginOfUnitInThePast}
	 * @param isUpperBoundary Is this the upper boundary of a relative date range?
	 * @param pTimeZoneId id of the time zone used for the calculation; GMT if {@code null}
	 * @return point in time; <code>null</code> iff <code>pOperandForDisplay == null</code>.
	 */
	default ZonedDateTime getCalendarForBeginOfMonthInThePast(String pOperandForDisplay, boolean pUseExclusiveBoundary, boolean pIsStartingDateAdjustmentRequired, boolean isUpperBoundary, String pTimeZoneId) {
		// A null operand returns before any time zone lookup or parsing.
		if (pOperandForDisplay == null) return null;
		// Base is 00:00 on the 1st of the current month in the zone. Adding or subtracting whole
		// months from the 1st always lands on a 1st, so month length never clamps the day.
		return getCalendarForBeginOfUnitInThePast(pOperandForDisplay, pUseExclusiveBoundary, pIsStartingDateAdjustmentRequired, isUpperBoundary
				, ZonedDateTime.now(ZoneId.of(getTimeZone(pTimeZoneId).getID()))
							   .withDayOfMonth(1)
							   .truncatedTo(ChronoUnit.DAYS)
				, ChronoUnit.MONTHS)
				;
	}
	
	/**
	 * Get point in time of time period in the past relative to the beginning of this week for the specified number of weeks.
	 *
	 * @param pOperandForDisplay number of weeks
	 * @param pUseExclusiveBoundary should the boundary be exclusive?
	 * @param pIsStartingDateAdjustmentRequired passed to {@link #getCalendarForBeginOfUnitInThePast}
	 * @param isUpperBoundary Is this the upper boundary of a relative date range?
	 * @param pTimeZoneId see {@link #getCalendarForBeginOfMonthInThePast(String, boolean, boolean, boolean, String)}
	 * @param useSundayStart if {@code true}, {@link WeekFields#SUNDAY_START} is used, otherwise {@link WeekFields#ISO}
	 * @return point in time; <code>null</code> iff <code>pOperandForDisplay == null</code>.
	 */
	default ZonedDateTime getCalendarForBeginOfWeekInThePast(String pOperandForDisplay, boolean pUseExclusiveBoundary, boolean pIsStartingDateAdjustmentRequired, boolean isUpperBoundary, String pTimeZoneId, boolean useSundayStart) {
		if (pOperandForDisplay == null) return null;
		// Setting day-of-week to 1 moves to the first day of the current week. On a Wednesday, ISO
		// gives the Monday two days before and SUNDAY_START gives the Sunday three days before.
		WeekFields weekFields = useSundayStart ? WeekFields.SUNDAY_START : WeekFields.ISO;
		return getCalendarForBeginOfUnitInThePast(pOperandForDisplay, pUseExclusiveBoundary, pIsStartingDateAdjustmentRequired, isUpperBoundary
				, ZonedDateTime.now(ZoneId.of(getTimeZone(pTimeZoneId).getID()))
							   .with(weekFields.dayOfWeek(), 1L)
							   .truncatedTo(ChronoUnit.DAYS)
				, ChronoUnit.WEEKS)
				;
	}
	
	/**
	 * Get point in time of time period in the past relative to the beginning of today for the specified number of days.
	 *
	 * @param pOperandForDisplay number of days
	 * @param pUseExclusiveBoundary should the boundary be exclusive?
	 * @param pIsStartingDateAdjustmentRequired passed to {@link #getCalendarForBeginOfUnitInThePast}
	 * @param isUpperBoundary Is this the upper boundary of a relative date range?
	 * @param pTimeZoneId id of the time zone used to determine "today at 0:00:00"; GMT if {@code null}
	 * @return point in time; <code>null</code> iff <code>pOperandForDisplay == null</code>.
	 */
	default ZonedDateTime getCalendarForBeginOfDayInThePast(String pOperandForDisplay, boolean pUseExclusiveBoundary, boolean pIsStartingDateAdjustmentRequired, boolean isUpperBoundary, String pTimeZoneId) {
		if (pOperandForDisplay == null) return null;
		// Base is today at 00:00 in the zone. The ZoneId is built from the TimeZone id, so an
		// unrecognized id falls back to GMT instead of making ZoneId.of throw.
		return getCalendarForBeginOfUnitInThePast(pOperandForDisplay, pUseExclusiveBoundary, pIsStartingDateAdjustmentRequired, isUpperBoundary
				, ZonedDateTime.now(ZoneId.of(getTimeZone(pTimeZoneId).getID()))
							   .truncatedTo(ChronoUnit.DAYS)
				, ChronoUnit.DAYS)
				;
	}
	
	/**
	 * Calculate actual boundary value based on relative lower/upper or comparison boundary.
	 * 
	 * @param pOperandForDisplay number of units to add or subtract
	 * @param pUseExclusiveBoundary if {@code true}, one unit is added first
	 * @param pIsStartingDateAdjustmentRequired see {@link #getCalendarForBeginOfUnitInThePast(String, boolean, boolean, boolean, ZonedDateTime, ChronoUnit)}
	 * @param isUpperBoundary see {@link #getCalendarForBeginOfUnitInThePast(String, boolean, boolean, boolean, ZonedDateTime, ChronoUnit)}
	 * @param pBeginOfUnit start of the current calendar unit
	 * @param pUnit the calendar unit
	 * @param pIsCompOpRelativeBeforeNow is the comparison operand relative and before now?
	 * @param pIsLowerBoundRelativeBeforeNow is the lower boundary operand relative and before now?
	 * @param pIsUpperBoundRelativeBeforeNow is the upper boundary operand relative and before now?
	 * @return the calculated point in time
	 */
	default ZonedDateTime getZonedDateTime(String pOperandForDisplay, boolean pUseExclusiveBoundary, boolean pIsStartingDateAdjustmentRequired, boolean isUpperBoundary, ZonedDateTime pBeginOfUnit, ChronoUnit pUnit, boolean pIsCompOpRelativeBeforeNow, boolean pIsLowerBoundRelativeBeforeNow, boolean pIsUpperBoundRelativeBeforeNow) {
		// The exclusive shift comes first, then the operand is applied. For example, with DAYS,
		// operand "3", exclusive and subtracting: today 00:00 + 1 day - 3 days = two days before
		// today at 00:00.
		if (pUseExclusiveBoundary)						pBeginOfUnit = pBeginOfUnit.plus(1, pUnit) ;
		// relative before now: subtract the operand, otherwise add it
		if ( (pIsStartingDateAdjustmentRequired && !isUpperBoundary && pIsCompOpRelativeBeforeNow)
			|| (!pIsStartingDateAdjustmentRequired && isUpperBoundary && pIsLowerBoundRelativeBeforeNow)
			|| (!pIsStartingDateAdjustmentRequired && !isUpperBoundary && pIsUpperBoundRelativeBeforeNow) )
																		pBeginOfUnit = pBeginOfUnit.minus(Integer.parseInt(pOperandForDisplay), pUnit) ;
		else															pBeginOfUnit = pBeginOfUnit.plus(Integer.parseInt(pOperandForDisplay), pUnit) ;

		// ZonedDateTime is immutable, so the caller's pBeginOfUnit is unchanged. Integer.parseInt
		// throws NumberFormatException for a non-integer operand, and a negative operand reverses
		// the direction.
		return pBeginOfUnit;
	}

	/**
	 * Calculate fixed date or time value based on relative lower/upper or comparison boundary and on the calendar unit of interest.
	 *
	 * @param pOperandForDisplay number of calendar units
	 * @param pUseExclusiveBoundary should the boundary be exclusive?
	 * @param pIsStartingDateAdjustmentRequired should the starting date be adjusted?
	 * @param isUpperBoundary Is this the upper boundary of a relative date range?
	 * @param pBeginOfUnit start of the current calendar unit
	 * @param pUnit the calendar unit, e.g. {@link ChronoUnit#MONTHS}, {@link ChronoUnit#WEEKS}, {@link ChronoUnit#DAYS}
	 * @return the calculated point in time
	 */
	ZonedDateTime getCalendarForBeginOfUnitInThePast( String pOperandForDisplay, boolean pUseExclusiveBoundary, boolean pIsStartingDateAdjustmentRequired, boolean isUpperBoundary, ZonedDateTime pBeginOfUnit, ChronoUnit pUnit);
}
