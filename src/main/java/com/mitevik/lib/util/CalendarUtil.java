/*
 * Static helpers for java.util calendars and java.time values: truncating a Calendar to a unit,
 * building calendars or ZonedDateTime values for an instant and zone, copying calendars,
 * formatting and parsing with the default locale and time zone, and rendering time zones and
 * durations as text. The roundOff methods change the Calendar passed in and return that same
 * object, so a caller that needs the original must copy it first, e.g. with cloneCalendar.
 */
package com.mitevik.lib.util;

import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class CalendarUtil
{
    private CalendarUtil()
    {
    }

    public static Calendar roundOffToMinutes(final Calendar time)
    {
        // E.g. 10:15:42.123 becomes 10:15:00.000, since cleared fields count as zero when the time
        // is recomputed.
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        return time;
    }

    public static Calendar roundOffToHours(final Calendar time)
    {
        time.clear(Calendar.MINUTE);
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        return time;
    }

    public static Calendar roundOffToDays(final Calendar time)
    {
        // HOUR and AM_PM are cleared too, or the calendar could still take the hour from the
        // 12-hour fields.
        time.clear(Calendar.HOUR_OF_DAY);
        time.clear(Calendar.HOUR);
        time.clear(Calendar.AM_PM);
        time.clear(Calendar.MINUTE);
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        return time;
    }

    public static Calendar roundOffToYear(final Calendar time)
    {
        time.clear(Calendar.HOUR_OF_DAY);
        time.clear(Calendar.HOUR);
        time.clear(Calendar.AM_PM);
        time.clear(Calendar.MINUTE);
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        // Month 0 is January, so this lands on midnight of January 1 in the same year.
        time.set(Calendar.MONTH,0);
        time.set(Calendar.DAY_OF_MONTH,1);
        return time;
    }

    public static Calendar roundOffToMonth(final Calendar time)
    {
        time.clear(Calendar.HOUR_OF_DAY);
        time.clear(Calendar.HOUR);
        time.clear(Calendar.AM_PM);
        time.clear(Calendar.MINUTE);
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        time.set(Calendar.DAY_OF_MONTH,1);
        return time;
    }

    public static Calendar roundOffToWeek(final Calendar time)
    {
        time.clear(Calendar.HOUR_OF_DAY);
        time.clear(Calendar.HOUR);
        time.clear(Calendar.AM_PM);
        time.clear(Calendar.MINUTE);
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        // Moves to the calendar's own first day of week, which depends on its locale or setting.
        time.set(Calendar.DAY_OF_WEEK,time.getFirstDayOfWeek());
        return time;
    }

    public static GregorianCalendar createCalendar(final long millis, PreferencesUser prefsUser)
    {
        // Preference-based adjustments run after the instant is set.
        GregorianCalendar gcal = new GregorianCalendar(TimeZoneUtil.getTimeZone(prefsUser));
        gcal.setTimeInMillis(millis);
        TimeZoneUtil.prepareCalendarAccordingToPreferences(prefsUser, gcal);
        return gcal;
    }

    public static ZonedDateTime createZonedDateTime(final long millis, TimeZone timeZone)
    {
        // The ZoneId is built from the legacy zone's ID string, keeping the same instant.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.of(timeZone.getID()));
    }

    public static ZonedDateTime createZonedDateTime(GregorianCalendar gcal)
    {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(gcal.getTimeInMillis()),
                                       ZoneId.of(gcal.getTimeZone().getID()));
    }

    public static ZonedDateTime createZonedDateTime(final long millis, ZonedDateTime zonedDateTime)
    {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.of(zonedDateTime.getZone().getId()));
    }

    public static GregorianCalendar createCalendar(final long millis, TimeZone timeZone)
    {
        GregorianCalendar gcal = new GregorianCalendar(timeZone);
        gcal.setTimeInMillis(millis);
        return gcal;
    }

    public static GregorianCalendar createCalendar(Date date, TimeZone timeZone)
    {
        GregorianCalendar gcal = new GregorianCalendar(timeZone);
        gcal.setTime(date);
        return gcal;
    }

    public static String getTimezoneDisplayName(GregorianCalendar gcal, int style, Locale locale)
    {
        TimeZone tz = gcal.getTimeZone();
        //TimeZone.getDisplayName exepcts false if the calendar is not in DST period
        return tz.getDisplayName(tz.inDaylightTime(gcal.getTime()), style, locale);
    }

    public static String getTimezoneDisplayName(ZonedDateTime dateTime, int style, Locale locale)
    {
        // Converting to a legacy TimeZone lets the same DST-aware display name rule as the
        // Calendar version apply.
        TimeZone tz = TimeZone.getTimeZone(dateTime.getZone());
        //TimeZone.getDisplayName exepcts false if the calendar is not in DST period
        return tz.getDisplayName(tz.inDaylightTime(Date.from(dateTime.toInstant())), style, locale);
    }

    public static GregorianCalendar cloneCalendar(GregorianCalendar cal, TimeZone timezone, Locale locale)
    {
        // Keeps the instant only; zone, first day of week and minimal days come from the given
        // zone and locale, not from cal.
        GregorianCalendar constructorCalendar = new GregorianCalendar(timezone, locale);
        constructorCalendar.setTimeInMillis(cal.getTimeInMillis());
        return constructorCalendar;
    }

    public static GregorianCalendar cloneCalendar(GregorianCalendar cal)
    {
        // Null in gives null out.
        if (cal == null)
            return null;

        GregorianCalendar newCal = new GregorianCalendar(cal.getTimeZone());
        // Week rules are copied because a new calendar would otherwise take them from the default
        // locale.
        newCal.setFirstDayOfWeek(cal.getFirstDayOfWeek());
        newCal.setMinimalDaysInFirstWeek(cal.getMinimalDaysInFirstWeek());
        newCal.setTimeInMillis(cal.getTimeInMillis());
        return newCal;
    }

    public static String getDateString(Calendar date)
    {
        return getDateString(date.getTime());
    }

    public static String getDateString(Date date)
    {
        // A fresh DateFormat per call avoids sharing one across threads, as DateFormat is not
        // thread-safe.
        DateFormat df = DateFormat.getDateInstance();
        df.setTimeZone(TimeZone.getDefault());
        return df.format(date);
    }

    public static String getDateTimeString(Calendar date)
    {
        return getDateTimeString(date.getTime());
    }

    public static String getDateTimeString(Date date)
    {
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(TimeZone.getDefault());
        return df.format(date);
    }

    public static Date parseDateString(String dateString) throws ParseException
    {
        DateFormat df = DateFormat.getDateInstance();
        df.setTimeZone(TimeZone.getDefault());
        return df.parse(dateString);
    }

    public static Date parseDateTimeString(String dateTimeString) throws ParseException
    {
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(TimeZone.getDefault());
        try
        {
            // Text that fails as date-time is retried as a date only; if that also fails, its
            // ParseException propagates.
            return df.parse(dateTimeString);
        }
        catch (ParseException ignored)
        {
            return parseDateString(dateTimeString);
        }
    }

    public static TimeZone getSafeTimeZone(String timeZoneID)
    {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so GMT for any other ID means it was
        // not recognised, e.g. "Nowhere/City" gives null.
        TimeZone timezone = TimeZone.getTimeZone(timeZoneID);
        if ("GMT".equals(timezone.getID()) && !"GMT".equals(timeZoneID))
        {
            return null;
        }
        return timezone;
    }

    /**
     * <p>
     * Returns the time zone as GMT, in the form 'GMT'+/-h[":"m].
     * <p>
     * Example:
     * <pre>
     * GMT+2:30
     * GMT+2
     * GMT-8
     * GMT
     * </pre>
     *
     * @param timeZoneID the identifier of the timezone as provided by {@link TimeZone#getID()}.
     * @return the time zone as GMT, or <code>null</code> if the passed parameter <code>timeZoneID</code> was
     *         <code>null</code>.
     */
    public static String getTimeZoneDescription(String timeZoneID)
    {
        if (timeZoneID == null)
        {
            return null;
        }

        TimeZone timezone = TimeZone.getTimeZone(timeZoneID);
        // A new calendar holds the current time, so the offset includes any daylight saving in
        // effect now.
        double offsetMillis = timezone.getOffset(new GregorianCalendar(timezone).getTimeInMillis());
        double offsetHours = offsetMillis / (3600 * 1000);

        boolean isNegative = offsetHours < 0;

        String timeZoneDescription;
        // E.g. 9,000,000 ms is 2.5 hours, giving "GMT+2"; for -3.5 the whole part is 3 and the
        // sign is added back, giving "GMT-3".
        int hours = (int)Math.floor(Math.abs(offsetHours));
        if (hours == 0)
            timeZoneDescription = "GMT";
        else if (isNegative)
            timeZoneDescription = "GMT" + (-hours);
        else
            timeZoneDescription = "GMT+" + hours;

        // The fractional hour becomes minutes: 2.5 adds ":30"; whole-hour offsets add nothing.
        int minutes = (int)(((Math.abs(offsetHours) - Math.abs(hours))) * 60);
        if (minutes > 0)
            timeZoneDescription += (":" + String.valueOf(minutes));

        return timeZoneDescription;
    }

    public static String getMillisAsHoursMinutesSecondsDotMillis(final long millis)
    {
        // E.g. 3,723,456 ms: 1 hour, 123,456 left gives 2 minutes, 3,456 left gives 3.456 seconds,
        // so "01:02:03.456".
        final long hours = millis / 3600000L;
        final long hoursRemainder = millis - hours * 3600000L;
        final long minutes = hoursRemainder / 60000L;
        final long minutesRemainder = hoursRemainder - minutes * 60000L;
        final double secondsDotMillis = ((double)minutesRemainder) / 1000.0;
        // Locale.US fixes '.' as the decimal separator; %06.3f pads seconds to six characters,
        // like "03.456".
        return String.format(Locale.US, "%02d:%02d:%06.3f", hours, minutes, secondsDotMillis);
    }
}
