/*
 * Assigns a job to one of nine time boxes for grouping a job list by delivery date, and labels and
 * sorts the groups. One constructor handles jobs without a concrete date (triggered or immediate);
 * the other places a dated job relative to a reference date by comparing year, then month, then
 * week of month in the reference time zone, and records a boundary day string built from the
 * reference date. getLabel feeds that boundary into the localized message, and sorting follows the
 * enum declaration order.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class JobDeliveryDateGroupByEntry
	extends JobListGroupByEntry {

	private TimeBox mTimeBox;
	/**
	 * Set only for boxes whose label shows a boundary; stays null for TRIGGERED, IMMEDIATE and
	 * THIS_WEEK.
	 */
	private String mTimeBoxBoundaryDay;

	/**
	 * Declaration order is the sort order used by compareTo: undated boxes, then future from
	 * farthest to nearest, the current week, then past from nearest to farthest.
	 */
	private enum TimeBox {
		TRIGGERED,
		IMMEDIATE,
		FAR_AHEAD,
		THIS_YEAR_FUTURE,
		THIS_MONTH_FUTURE,
		THIS_WEEK,
		THIS_MONTH_PAST,
		THIS_YEAR_PAST,
		LONG_AGO
	}

	/**
	 * Use this to identify jobs in the new job list.
	 */
	public JobDeliveryDateGroupByEntry(final long deliveryDate, final TimeZone timeZone, final Locale locale) {
		super();
		// Long.MAX_VALUE selects TRIGGERED; any other value, IMMEDIATE.
		if (deliveryDate == Long.MAX_VALUE) {
			mTimeBox = TimeBox.TRIGGERED;
		} else {
			mTimeBox = TimeBox.IMMEDIATE;
		}
	}

	public JobDeliveryDateGroupByEntry(final long deliveryDate, final long referenceDate, final TimeZone referenceDateTimeZone, final Locale locale) {
		super();
		// Both calendars use the reference zone and locale, so year, month and week are compared
		// as seen there.
		GregorianCalendar referenceDateCalendar = new GregorianCalendar(referenceDateTimeZone, locale);
		referenceDateCalendar.setTimeInMillis(referenceDate);
		GregorianCalendar deliveryDateCalendar = new GregorianCalendar(referenceDateTimeZone, locale);
		deliveryDateCalendar.setTimeInMillis(deliveryDate);

		final int referenceYear = referenceDateCalendar.get(Calendar.YEAR);
		final int deliveryYear = deliveryDateCalendar.get(Calendar.YEAR);
		if (deliveryYear > referenceYear) {
			// Group by calendar year
			mTimeBox = TimeBox.FAR_AHEAD;
			// Boundary is the last day of the reference year; any delivery in a later year falls
			// past it.
			GregorianCalendar tmpCal = CalendarUtil.cloneCalendar(referenceDateCalendar, referenceDateTimeZone, locale);
			tmpCal.set(Calendar.MONTH, Calendar.DECEMBER);
			tmpCal.set(Calendar.DAY_OF_MONTH, 31);
			mTimeBoxBoundaryDay = CalendarUtil.getDateString(tmpCal);
		} else if (deliveryYear < referenceYear) {
			// Group by calendar year
			mTimeBox = TimeBox.LONG_AGO;
			GregorianCalendar tmpCal = CalendarUtil.cloneCalendar(referenceDateCalendar, referenceDateTimeZone, locale);
			// Boundary is the first day of the reference year.
			tmpCal.set(Calendar.DAY_OF_YEAR, 1);
			mTimeBoxBoundaryDay = CalendarUtil.getDateString(tmpCal);
		} else {
			final int referenceMonth = referenceDateCalendar.get(Calendar.MONTH);
			final int deliveryMonth = deliveryDateCalendar.get(Calendar.MONTH);
			if (deliveryMonth > referenceMonth) {
				// Group by one month
				mTimeBox = TimeBox.THIS_YEAR_FUTURE;
				GregorianCalendar tmpCal = CalendarUtil.cloneCalendar(referenceDateCalendar, referenceDateTimeZone, locale);
				CalendarUtil.roundOffToMonth(tmpCal);
				final int tmpYear = tmpCal.get(Calendar.YEAR);
				tmpCal.add(Calendar.MONTH, 1);
				// If the added month moved into the next year, the boundary is pinned to the last
				// day of the original year; otherwise it is the day before the advanced date.
				if (tmpCal.get(Calendar.YEAR) > tmpYear) {
					// Last month of the year, this is bad since it will overlap with "far ahead" jobs
					tmpCal.set(Calendar.YEAR, tmpYear);
					tmpCal.set(Calendar.MONTH, Calendar.DECEMBER);
					tmpCal.set(Calendar.DAY_OF_MONTH, 31);
				} else {
					tmpCal.add(Calendar.DAY_OF_YEAR, -1);
				}
				mTimeBoxBoundaryDay = CalendarUtil.getDateString(tmpCal);
			} else if (deliveryMonth < referenceMonth) {
				// Group by calendar year
				mTimeBox = TimeBox.THIS_YEAR_PAST;
				GregorianCalendar tmpCal = CalendarUtil.cloneCalendar(referenceDateCalendar, referenceDateTimeZone, locale);
				// Boundary is the first day of the reference month.
				tmpCal.set(Calendar.DAY_OF_MONTH, 1);
				mTimeBoxBoundaryDay = CalendarUtil.getDateString(tmpCal);
			} else {
				// Reached only when year and month match; WEEK_OF_MONTH depends on the locale's
				// first day of week, so the same two dates can fall in the same or different weeks
				// under different locales.
				final int referenceWeek = referenceDateCalendar.get(Calendar.WEEK_OF_MONTH);
				final int deliveryWeek = deliveryDateCalendar.get(Calendar.WEEK_OF_MONTH);

				if (deliveryWeek > referenceWeek) {
					// Group by one week
					mTimeBox = TimeBox.THIS_MONTH_FUTURE;
					GregorianCalendar tmpCal = CalendarUtil.cloneCalendar(referenceDateCalendar, referenceDateTimeZone, locale);
					// Boundary is the day before the week-rounded date one week after the
					// reference.
					tmpCal.add(Calendar.WEEK_OF_YEAR, 1);
					CalendarUtil.roundOffToWeek(tmpCal);
					tmpCal.add(Calendar.DAY_OF_YEAR, -1);
					mTimeBoxBoundaryDay = CalendarUtil.getDateString(tmpCal);
				} else if (deliveryWeek < referenceWeek) {
					// Group by one week
					mTimeBox = TimeBox.THIS_MONTH_PAST;
					GregorianCalendar tmpCal = CalendarUtil.cloneCalendar(referenceDateCalendar, referenceDateTimeZone, locale);
					// Boundary is the reference date rounded off to its week.
					CalendarUtil.roundOffToWeek(tmpCal);
					mTimeBoxBoundaryDay = CalendarUtil.getDateString(tmpCal);
				} else {
					mTimeBox = TimeBox.THIS_WEEK;
				}
			}
		}
	}

	@Override
	public int compareTo(final JobListGroupByEntry o) {
		// Entries of any other type sort after this one; otherwise order is the TimeBox ordinal.
		if (!(o instanceof JobDeliveryDateGroupByEntry)) {
			return -1;
		}
		return mTimeBox.compareTo(((JobDeliveryDateGroupByEntry) o).mTimeBox);
	}

	@Override
	public String getLabel(final ResourceBundle localeResources, final String folderPath, final boolean areArchivedJobs) {
		switch (mTimeBox) {
		case IMMEDIATE:
			return Util.format(localeResources, "explorer/jobList.msg.jobsWhenAuthorized", folderPath);
		case TRIGGERED:
			return Util.format(localeResources, "explorer/jobList.msg.jobsWhenTriggered", folderPath);
		case FAR_AHEAD:
			return Util.format(localeResources, "explorer/jobList.msg.jobsFarAhead", folderPath, mTimeBoxBoundaryDay);
		case THIS_MONTH_FUTURE:
			return Util.format(localeResources, "explorer/jobList.msg.jobsThisMonthAhead", folderPath, mTimeBoxBoundaryDay);
		case THIS_MONTH_PAST:
			// Only the past boxes and THIS_WEEK change wording for archived jobs; future and
			// undated boxes ignore areArchivedJobs.
			if (areArchivedJobs) {
				return Util.format(localeResources, "explorer/jobList.msg.jobsArchivedThisMonth", folderPath, mTimeBoxBoundaryDay);
			} else {
				return Util.format(localeResources, "explorer/jobList.msg.jobsCompletedThisMonth", folderPath, mTimeBoxBoundaryDay);
			}
		case THIS_WEEK:
			if (areArchivedJobs) {
				return Util.format(localeResources, "explorer/jobList.msg.jobsArchivedThisWeek", folderPath);
			} else {
				return Util.format(localeResources, "explorer/jobList.msg.jobsThisWeek", folderPath);
			}
		case THIS_YEAR_FUTURE:
			return Util.format(localeResources, "explorer/jobList.msg.jobsThisYearAhead", folderPath, mTimeBoxBoundaryDay);
		case THIS_YEAR_PAST:
			if (areArchivedJobs) {
				return Util.format(localeResources, "explorer/jobList.msg.jobsArchivedThisYear", folderPath, mTimeBoxBoundaryDay);
			} else {
				return Util.format(localeResources, "explorer/jobList.msg.jobsCompletedThisYear", folderPath, mTimeBoxBoundaryDay);
			}
		case LONG_AGO:
			if (areArchivedJobs) {
				return Util.format(localeResources, "explorer/jobList.msg.jobsArchivedLongAgo", folderPath, mTimeBoxBoundaryDay);
			} else {
				return Util.format(localeResources, "explorer/jobList.msg.jobsCompletedLongAgo", folderPath, mTimeBoxBoundaryDay);
			}
		default:
			// All nine constants have a case, so this is reached only if a constant is added
			// without one.
			throw new Error();
		}
	}

	@Override
	public String getID() {
		// All entries in the same box share an ID, e.g. "THIS_WEEK", whatever their boundary day.
		return mTimeBox.toString();
	}
}
