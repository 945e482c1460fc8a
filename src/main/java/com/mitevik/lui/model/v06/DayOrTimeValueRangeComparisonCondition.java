package com.mitevik.lui.model.v06;

import java.util.TimeZone;

/**
 * Interface defining conditions comparing a recipient's date or time value with certain dates or times.
 * <br>Extends {@link ValueRangeComparisonCondition} by a filtering unit type and relative-to-now flags.
 */
public interface DayOrTimeValueRangeComparisonCondition extends ValueRangeComparisonCondition {
	
	/**
	 * defines time period of interest.
	 */
	HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType();
	/** sets {@link #getFilteringUnitType}: the period of time of interest for the filter attribute */
	void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType pFilteringUnitType);
	
	/**
	 * is the comparison operand relative to before now?
	 */
	boolean isComparisonOperandRelativeToBeforeNow();
	/** sets {@link #isComparisonOperandRelativeToBeforeNow} */
	void setComparisonOperandRelativeToBeforeNow(boolean pComparisonOperandRelativeToBeforeNow);

	/**
	 * @return {@code true} if the lower boundary operand is relative to before now.
	 */
	boolean isLowerBoundaryOperandRelativeToBeforeNow();
	/** sets {@link #isLowerBoundaryOperandRelativeToBeforeNow} */
	void setLowerBoundaryOperandRelativeToBeforeNow(boolean pLowerBoundaryOperandRelativeToBeforeNow);

	/**
	 * @return {@code true} if the upper boundary operand is relative to before now.
	 */
	boolean isUpperBoundaryOperandRelativeToBeforeNow();
	/** sets {@link #isUpperBoundaryOperandRelativeToBeforeNow} */
	void setUpperBoundaryOperandRelativeToBeforeNow(boolean pUpperBoundaryOperandRelativeToBeforeNow);
	
	/**
	 * get TimeZone object for given timeZoneId
	 * @param pTimeZoneId
	 * @return {@link TimeZone}, GMT if 'null' was passed in as parameter
	 */
	default TimeZone getTimeZone(String pTimeZoneId) {
		// A null id explicitly means GMT.
		if (pTimeZoneId == null) return TimeZone.getTimeZone("GMT");
		// TimeZone.getTimeZone returns GMT for an unrecognized id instead of throwing, so a
		// mistyped id silently gives GMT-based results.
		return TimeZone.getTimeZone(pTimeZoneId);
	}
}
