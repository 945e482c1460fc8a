package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

/**
 * Utility class for handling dates.
 * Helpful in handling date/time strings the Gregorian Calendar way :-)
 */
public class DateUtil {
  /**
   * With XXX, SimpleDateFormat writes the offset in hours and minutes ("+01:00", "+05:30", "Z" for
   * UTC), e.g. 2012-11-26T13:50:19+01:00. There are no milliseconds.
   */
  public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

  private DateUtil() {
    // not to be used
  }

  /**
   * returns the date and the time for one of the format in the preferences
   */
  public static String getDateTimeString(long aTimestampUTC, HttpSession aSession) {
    // The session overloads resolve preferences and bundle, then delegate down to the
    // ZonedDateTime overload.
    return DateUtil.getDateTimeString(aTimestampUTC, PreferencesUser.getFromSession(aSession), LUIMain.getBundle(aSession));
  }

  /**
   * returns the date and the time in the specified timezone for one of the format in the preferences
   */
  public static String getDateTimeString(long aTimestampUTC, TimeZone aTimeZone, HttpSession aSession) {
    return DateUtil.getDateTimeString(aTimestampUTC, aTimeZone, PreferencesUser.getFromSession(aSession), LUIMain.getBundle(aSession));
  }

  /**
   * returns the date and the time in the preferred timezone for one of the format in the preferences
   */
  public static String getDateTimeString(long aTimestampUTC, PreferencesUser aPrefs, LUIResources aBundle) {
    TimeZone preferredTimeZone = TimeZoneUtil.getTimeZone(aPrefs);

    return DateUtil.getDateTimeString(aTimestampUTC, preferredTimeZone, aPrefs, aBundle);
  }

  /**
   * returns the date and the time in the specified timezone for one of the format in the preferences
   */
  public static String getDateTimeString(long aTimestampUTC, TimeZone aTimeZone, PreferencesUser aPrefs, LUIResources aBundle) {
    ZonedDateTime dt = CalendarUtil.createZonedDateTime(aTimestampUTC, aTimeZone);

    return DateUtil.getDateTimeString(dt, aPrefs, aBundle);
  }

  /**
   * Returns a date-time string for the given ZonedDateTime, formatted according to the given session's preferences.
   * @param aTimestamp timestamp to use
   * @param aSession session to use (for obtaining preferences)
   * @return the date-time
   */
  public static String getDateTimeString(ZonedDateTime aTimestamp, HttpSession aSession) {
    return DateUtil.getDateTimeString(aTimestamp, PreferencesUser.getFromSession(aSession), LUIMain.getBundle(aSession));
  }

  /**
   * Returns a date-time string for the given ZonedDateTime, formatted according to the given aPrefs.
   * @param aTimestamp timestamp to use
   * @param aPrefs preferences to use- might be null
   * @param aBundle resource bundle to use
   * @return the date-time
   */
  public static String getDateTimeString(ZonedDateTime aTimestamp, PreferencesUser aPrefs, LUIResources aBundle) {
    Pair<Boolean, String> hoursFormat = getHoursFormat(aPrefs, aBundle);
    Boolean monthFirst = isMonthFirst(aPrefs, aBundle);

    // Both values come back boxed and non-null from the helpers, so unboxing is safe. A null
    // aPrefs falls back to the bundle.
    return DateUtil.getDateTimeString(aTimestamp, monthFirst.booleanValue(), hoursFormat.mFirst.booleanValue(), hoursFormat.mSecond, aBundle);
  }

  /**
   * returns the date and the time using the given month-first, am/pm and time separator settings
   */
  public static String getDateTimeString(ZonedDateTime aTimestamp, boolean aMonthFirst, boolean aAmPm, String aTimeSeparator, LUIResources aBundle) {
    return getDateTimeString(aTimestamp, aMonthFirst, aAmPm, aTimeSeparator, false, aBundle);
  }

  @NotNull
  public static String getDateTimeToTheSecond(long aTimestampUTC, @NotNull HttpSession aSession)
  {
    PreferencesUser prefs = PreferencesUser.getFromSession(aSession);
    LUIResources bundle = LUIMain.getBundle(aSession);
    Pair<Boolean, String> hoursFormat = getHoursFormat(prefs, bundle);
    Boolean monthFirst = isMonthFirst(prefs, bundle);
    // The only path that passes true for seconds, e.g. "26 <month> 2012 09:05:07".
    return DateUtil.getDateTimeString(CalendarUtil.createZonedDateTime(aTimestampUTC, TimeZoneUtil.getTimeZone(prefs)), monthFirst.booleanValue(), hoursFormat.mFirst.booleanValue(), hoursFormat.mSecond, true, bundle);
  }

  private static String getDateTimeString(ZonedDateTime aTimestamp, boolean aMonthFirst, boolean aAmPm, String aTimeSeparator, boolean aIncludeSeconds, LUIResources aBundle)
  {
    StringBuilder sb = new StringBuilder();
    // Date-time strings always include the year and never the weekday.
    appendSimpleDateString(sb, aTimestamp, aMonthFirst, aBundle, true, false);
    sb.append(' ');
    appendTimeString(sb, aTimestamp, aAmPm, aTimeSeparator, aIncludeSeconds);
    return sb.toString();
  }

  /**
   * Returns a nice formatted date in the preferred timezone
   */
  public static String getDateString(long aTimestampUTC, HttpSession aSession) {
    return DateUtil.getDateString(CalendarUtil.createZonedDateTime(aTimestampUTC, TimeZoneUtil.getPreferredTimeZone(aSession)), aSession);
  }

  /**
   * Returns a date string for the given ZonedDateTime, formatted according to the given session's preferences.
   * @param aTimestamp timestamp to use
   * @param aSession session to use (for obtaining preferences)
   * @return the date
   */
  public static String getDateString(ZonedDateTime aTimestamp, HttpSession aSession) {
    return DateUtil.getDateString(aTimestamp, PreferencesUser.getFromSession(aSession), LUIMain.getBundle(aSession));
  }

  public static String getDateString(ZonedDateTime aZonedDateTimeUTC, PreferencesUser aPrefs, ResourceBundle aBundle) {
    Boolean monthFirst = isMonthFirst(aPrefs, aBundle);

    return DateUtil.getDateString(aZonedDateTimeUTC, monthFirst, aBundle);
  }

  /**
   * The user preference wins over the bundle. Boolean.parseBoolean yields false for any text but
   * "true" (case ignored), so a bad value means day-first. ResourceBundle.getString throws if the
   * key is missing.
   */
  public static Boolean isMonthFirst(PreferencesUser aPrefs, ResourceBundle aBundle) {
    String monthFirstPref = (aPrefs == null ? null : (String) aPrefs.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__DATE__DISPLAY_MONTH_FIRST));
    boolean monthFirst;
    if (monthFirstPref != null) {
      monthFirst = Boolean.parseBoolean(monthFirstPref);
    } else {
      monthFirst = Boolean.parseBoolean(aBundle.getString("date.printMonthFirst"));
    }

    return monthFirst;
  }

  /**
   * The stored preference is one separator character followed by the boolean text, e.g. ":true"
   * gives separator ":" with am/pm. An empty preference string makes substring(0, 1) throw. A
   * bundle separator may be longer than one character.
   */
  public static Pair<Boolean, String> getHoursFormat(PreferencesUser aPrefs, ResourceBundle aBundle) {
    String pref = (aPrefs == null ? null : (String) aPrefs.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__DISPLAY));
    String timeSeparator;
    boolean amPmTimes;

    if (pref != null) {
      timeSeparator = pref.substring(0, 1);
      amPmTimes = Boolean.parseBoolean(pref.substring(1));
    } else {
      amPmTimes = Boolean.parseBoolean(aBundle.getString("date.useAM/PM"));
      timeSeparator = aBundle.getString("date.timeSeparator");
    }

    return new Pair<>(amPmTimes, timeSeparator);
  }

  public static String getDateString(ZonedDateTime aTimestamp, Boolean aMonthFirst, ResourceBundle aBundle) {
    StringBuilder sb = new StringBuilder();
    appendSimpleDateString(sb, aTimestamp, aMonthFirst, aBundle, true, false);
    return sb.toString();
  }

  public static String getDateStringDayOnly(long aTimestampUTC, HttpSession aSession) {
    return getDateStringDayOnly(aTimestampUTC, aSession, false);
  }

  public static String getDateStringDayOnly(long aTimestampUTC, HttpSession aSession, boolean aIncludeDayOfWeek) {
    // Uses the session's preferred zone, converted through its ID.
    ZonedDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(aTimestampUTC),
            ZoneId.of(TimeZoneUtil.getPreferredTimeZone(aSession).getID()));

    return getDateStringDayOnly(dt, PreferencesUser.getFromSession(aSession), LUIMain.getBundle(aSession), aIncludeDayOfWeek, false);
  }

  public static String getDateStringDayOnly(ZonedDateTime aZonedDateTimeUTC, PreferencesUser aPrefs, LUIResources aBundle) {
    return getDateStringDayOnly(aZonedDateTimeUTC, aPrefs, aBundle, false, false);
  }

  /**
   * Gets date string for a given month and year, i.e. without a day-of-month
   * @param aZonedDateTimeUTC UTC time to use- only the date part is used, the time within it is ignored.
   * @param aBundle bundle to use
   * @param aIncludeYear true if the year must be included in the returned string
   * @param aLongName true if the returned string must contain the long month name, not the abbreviation
   * @return the date string
   */
  public static String getDateStringMonthOnly(ZonedDateTime aZonedDateTimeUTC, LUIResources aBundle, boolean aIncludeYear, boolean aLongName) {
    StringBuilder result = new StringBuilder();
    appendMonthString(result, aZonedDateTimeUTC, aBundle, aLongName);
    if (aIncludeYear) {
      result.append(' ');
      result.append(aZonedDateTimeUTC.getYear());
    }
    return result.toString();
  }

  public static String getDateStringDayOnly(ZonedDateTime aZonedDateTimeUTC, PreferencesUser aPrefs, LUIResources aBundle, boolean aIncludeDayOfWeek, boolean aIncludeYear) {
    StringBuilder sb = new StringBuilder();
    // The year is appended here without a comma, so month-first gives "<month> 26 2012", unlike
    // "<month> 26, 2012" from the full date form.
    appendSimpleDateString(sb, aZonedDateTimeUTC, isMonthFirst(aPrefs, aBundle), aBundle, false, aIncludeDayOfWeek);
    if(aIncludeYear) {
      sb.append(" ").append(aZonedDateTimeUTC.getYear());
    }
    return sb.toString();
  }

  public static String getDateString(ZonedDateTime aZonedDateTimeUTC, PreferencesUser aPrefs, LUIResources aBundle, boolean aIncludeDayOfWeek) {
    StringBuilder sb = new StringBuilder();
    appendSimpleDateString(sb, aZonedDateTimeUTC, isMonthFirst(aPrefs, aBundle), aBundle, true, aIncludeDayOfWeek);
    return sb.toString();
  }

  /**
   * Formats the timestamp as a time string, using the given am/pm vs 24hour format.
   * @param aTimestampUTC unix timestamp
   * @param aTimeZone time zone that defines the local time of the timestamp
   * @param aUseAMPM true if 12-hour with am/pm must be used, and false for 24-hours
   * @param aTimeSeparator separator character, typically ":"
   * @return the formatted time string
   */
  public static String getTimeString(long aTimestampUTC, TimeZone aTimeZone, Boolean aUseAMPM, String aTimeSeparator) {
    return DateUtil.getTimeString(CalendarUtil.createZonedDateTime(aTimestampUTC, aTimeZone), aUseAMPM, aTimeSeparator);
  }

  /**
   * Returns a time string for the given timestamp in the preferred timezone, formatted according to the given session's preferences.
   * @param aTimestampUTC timestamp
   * @param aSession session to use (for obtaining preferences)
   * @return the time
   */
  public static String getTimeString(long aTimestampUTC, HttpSession aSession) {
    return getTimeString(CalendarUtil.createZonedDateTime(aTimestampUTC, TimeZoneUtil.getPreferredTimeZone(aSession)), PreferencesUser.getFromSession(aSession), LUIMain.getBundle(aSession));
  }

  /**
   * Formats the timestamp as a time string, using the given am/pm vs 24hour format.
   * @see #getTimeString(long, TimeZone, Boolean, String)
   */
  public static String getTimeString(ZonedDateTime aTimestampUTC, Boolean aUseAMPM, String aTimeSeparator)
  {
    StringBuilder sb = new StringBuilder();
    appendTimeString(sb, aTimestampUTC, aUseAMPM, aTimeSeparator, false);
    return sb.toString();
  }

  /**
   * Formats the time as a time string, using the hours format from the preferences or the bundle.
   */
  public static String getTimeString(ZonedDateTime aZonedDateTimeUTC, PreferencesUser aPrefs, LUIResources aBundle)
  {
    Pair<Boolean, String> hoursFormat = DateUtil.getHoursFormat(aPrefs, aBundle);
    return DateUtil.getTimeString(aZonedDateTimeUTC, hoursFormat.mFirst, hoursFormat.mSecond);
  }

  public static String getDateStringDayOnly(ZonedDateTime aZonedDateTimeUTC, Boolean aMonthFirst, ResourceBundle aBundle) {
    return getDateStringDayOnly(aZonedDateTimeUTC, aMonthFirst, aBundle, false);
  }

  public static String getDateStringDayOnly(ZonedDateTime aZonedDateTimeUTC, PreferencesUser aPrefs, ResourceBundle aBundle) {
    return getDateStringDayOnly(aZonedDateTimeUTC, isMonthFirst(aPrefs, aBundle), aBundle, false);
  }

  public static String getDateStringDayOnly(ZonedDateTime aTimestamp, Boolean aMonthFirst, ResourceBundle aBundle, boolean aIncludeDayOfWeek) {
    StringBuilder sb = new StringBuilder();
    appendSimpleDateString(sb, aTimestamp, aMonthFirst, aBundle, false, aIncludeDayOfWeek);
    return sb.toString();
  }

  /**
   * Forms: month-first "<month> 26, 2012", day-first "26 <month> 2012", with an optional
   * "<weekday>, " prefix. The day is not zero-padded.
   */
  private static void appendSimpleDateString(StringBuilder aStringBuilder, ZonedDateTime aTimestamp, boolean aMonthFirst, ResourceBundle aBundle, boolean aIncludeYear, boolean aIncludeDayOfWeek) {
    if(aIncludeDayOfWeek) {
      DayOfWeek d = aTimestamp.getDayOfWeek();
      String dayName;
      // The final else covers Saturday; DayOfWeek has exactly seven values.
      if(d == DayOfWeek.SUNDAY) dayName = aBundle.getString("date.msg.dayNamesMin.sun");
      else if(d == DayOfWeek.MONDAY) dayName = aBundle.getString("date.msg.dayNamesMin.mon");
      else if(d == DayOfWeek.TUESDAY) dayName = aBundle.getString("date.msg.dayNamesMin.tue");
      else if(d == DayOfWeek.WEDNESDAY) dayName = aBundle.getString("date.msg.dayNamesMin.wed");
      else if(d == DayOfWeek.THURSDAY) dayName = aBundle.getString("date.msg.dayNamesMin.thu");
      else if(d == DayOfWeek.FRIDAY) dayName = aBundle.getString("date.msg.dayNamesMin.fri");
      else dayName = aBundle.getString("date.msg.dayNamesMin.sat");
      aStringBuilder.append(dayName).append(", ");
    }
    if (aMonthFirst) {
      DateUtil.appendMonthString(aStringBuilder, aTimestamp, aBundle, false);
      aStringBuilder.append(' ').append(aTimestamp.getDayOfMonth());
      if (aIncludeYear) {
        aStringBuilder.append(", ");
        aStringBuilder.append(aTimestamp.getYear());
      }
    } else {
      aStringBuilder.append(aTimestamp.getDayOfMonth()).append(' ');
      DateUtil.appendMonthString(aStringBuilder, aTimestamp, aBundle, false);
      if (aIncludeYear) {
        aStringBuilder.append(' ');
        aStringBuilder.append(aTimestamp.getYear());
      }
    }
  }

  private static void appendTimeString(StringBuilder aStringBuilder, ZonedDateTime aTimestamp, boolean aAmPm, String aTimeSeparator, boolean aSeconds)
  {
    // Examples: 13:05 with am/pm gives "1:05p", 00:07 gives "12:07a". In 24-hour mode 9:05 gives
    // "09:05". Hours are padded only in 24-hour mode.
    int hours = aAmPm ? (aTimestamp.getHour() % 12) : aTimestamp.getHour();

    if (hours == 0 && aAmPm) hours = 12;
    if (hours < 10 && !aAmPm) aStringBuilder.append('0');
    aStringBuilder.append(hours).append(aTimeSeparator);

    int minutes = aTimestamp.getMinute();
    if (minutes < 10) aStringBuilder.append('0');
    aStringBuilder.append(minutes);
    if(aSeconds) {
      aStringBuilder.append(aTimeSeparator);
      int seconds = aTimestamp.getSecond();
      if(seconds < 10) aStringBuilder.append('0');
      aStringBuilder.append(seconds);
    }

    // This is the "untranslated" version of the AM PM suffix
    if (aAmPm) {
      // Uses the unreduced hour, so 12:30 gives "12:30p".
      if (aTimestamp.getHour() < 12) {
        aStringBuilder.append("a");
      } else {
        aStringBuilder.append("p");
      }
    }
  }

  private static void appendMonthString(StringBuilder aStringBuilder, ZonedDateTime aTimestamp, ResourceBundle aBundle, boolean aLong)
  {
    aStringBuilder.append(getMonthString(aTimestamp, aBundle, aLong));
  }

  /**
   * @return a string of the given date in ISO-format (e.g. '2012-11-26T13:50:19' + timezone offset)
   * @param aDate to convert into distinct ISO calendar string
   */
  public static String getISOString(GregorianCalendar aDate)
  {
    // A new SimpleDateFormat per call, since instances are not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
    sdf.setTimeZone(aDate.getTimeZone());
    // DateFormat.format(Object) accepts a Number as epoch milliseconds.
    return sdf.format(aDate.getTimeInMillis());
  }

  /**
   * @return a string of the given date in ISO-format (e.g. '2012-11-26T13:50:19' + timezone offset)
   * @param aDate to convert into distinct ISO calendar string
   */
  public static String getISOString(ZonedDateTime aDate)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
    sdf.setTimeZone(TimeZone.getTimeZone(aDate.getZone()));
    return sdf.format(aDate.toInstant().toEpochMilli());
  }

  /**
   * @see #getISOString(java.util.GregorianCalendar)
   * @param aISOFormat a date string in ISO-format (e.g. '2012-11-26T13:50:19' + timezone offset)
   * @return millisecond value the date is representing
   * @throws com.mitevik.lib.struts.InternalServerException if the given string is not in ISO format or not parseable
   */
  public static long getMilliSecondsFromISOString(String aISOFormat) throws InternalServerException
  {
    // No zone is set, so the offset in the string fixes the instant. parse(String) may stop before
    // the end, so trailing text is ignored.
    SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
    Date date;
    try
    {
      date = sdf.parse(aISOFormat);
    }
    catch (ParseException e)
    {
      throw new InternalServerException("Unable to parse iso-format timestamp " + aISOFormat, e);
    }
    return date.getTime();
  }

  public static String getMonthString(ZonedDateTime aZonedDateTimeUTC, ResourceBundle aBundle) {
    return getMonthString(aZonedDateTimeUTC, aBundle, false);
  }

  public static String getMonthString(GregorianCalendar aDate, ResourceBundle aBundle, boolean aLong)
  {
    // Calendar.MONTH is zero-based. Adding 1 gives 1..12, matching getMonthValue and keys
    // "date.month.1".."date.month.12". A null bundle yields the bare number.
    int calendarMonthNum = aDate.get(GregorianCalendar.MONTH) + 1;

    return aBundle == null ? String.valueOf(calendarMonthNum) : aBundle.getString((aLong ? "date.monthLong." : "date.month.") + calendarMonthNum);
  }

  public static String getMonthString(ZonedDateTime aZonedDateTimeUTC, ResourceBundle aBundle, boolean aLong) {
    int calendarMonthNum = aZonedDateTimeUTC.getMonthValue();

    return aBundle == null ? String.valueOf(calendarMonthNum) : aBundle.getString((aLong ? "date.monthLong." : "date.month.") + calendarMonthNum);
  }

  /**
   * @param aStart start date
   * @param aEnd end date
   * @return true if the time between the two dates includes a time change, i.e. if either the end is not in DST
   * although the start is in DST, or if the end is in DST although the start is not.
   */
  public static boolean containsTimeChange(GregorianCalendar aStart, GregorianCalendar aEnd)
  {
    // Cloned so that stepping never moves the caller's aStart.
    GregorianCalendar curPos = (GregorianCalendar) aStart.clone();
    TimeZone timeZone = curPos.getTimeZone();
    boolean onStartDST = timeZone.inDaylightTime(curPos.getTime());

    // Starting from aStart, add each day until reaching aEnd
    // When crossing a DST change, we will notice this when timeZone.inDaylightTime() changes it's value
    while(curPos.before(aEnd))
    {
      // Only the start, each whole-day step and the end are sampled. Two switches between samples
      // cancel out. If aEnd is not after aStart, only the endpoints are compared.
      if(onStartDST != timeZone.inDaylightTime(curPos.getTime())) return true;
      curPos.add(GregorianCalendar.DAY_OF_YEAR, 1);
    }
    // Also check the end itself, since the last day step from curPos to aEnd may have crossed a switch
    return onStartDST != timeZone.inDaylightTime(aEnd.getTime());
  }

  public static boolean containsTimeChange(ZonedDateTime aStart, ZonedDateTime aEnd) {
    // Only aStart's zone is used; aEnd's zone is ignored.
    TimeZone timeZone = TimeZone.getTimeZone(aStart.getZone());
    boolean onStartDST = timeZone.inDaylightTime(Date.from(aStart.toInstant()));

    // Starting from aStart, add each day until reaching aEnd
    // When crossing a DST change, we will notice this when timeZone.inDaylightTime() changes it's value
    ZonedDateTime curPos = aStart;
    while(curPos.isBefore(aEnd)) {
      if(onStartDST != timeZone.inDaylightTime(Date.from(curPos.toInstant()))) return true;
      curPos = curPos.plusDays(1);
    }
    // Also check the end itself, since the last day step from curPos to aEnd may have crossed a switch
    return onStartDST != timeZone.inDaylightTime(Date.from(aEnd.toInstant()));
  }

  /**
   * Parses aStringToParse as a date using aDateFormat, with setLenient(false), otherwise the same as SimpleDateFormat.parse().
   * In particular, if the parsing does not consume the entire string, throws ParseException.
   * @param aDateFormat string to use as pattern for SimpleDateFormat
   * @param aOptionalTimeZone if not null, call setTimeZone(aOptionalTimeZone) to parse dates relative to this timezone
   * @param aStringToParse string to parse (surrounding whitespace is trimmed before parsing)
   * @return the Date represented by the string, if the parsing was strict and succeeded
   * @throws ParseException if the parse fails
   */
  public static Date parseNonLenient(String aDateFormat, TimeZone aOptionalTimeZone, String aStringToParse) throws ParseException {
    // Throws NullPointerException on a null format or string.
    aStringToParse = aStringToParse.trim();
    aDateFormat = aDateFormat.trim();

    SimpleDateFormat sdf = new SimpleDateFormat(aDateFormat);
    if(aOptionalTimeZone != null)
    {
      sdf.setTimeZone(aOptionalTimeZone);
    }
    // Non-lenient parsing rejects out-of-range fields such as month 13 or day 30 of February.
    sdf.setLenient(false);
    ParsePosition posBeforeParse = new ParsePosition(0);
    Date result = sdf.parse(aStringToParse, posBeforeParse);
    // The whole trimmed string must be consumed. For example, "2012-11-26x" with yyyy-MM-dd stops
    // at index 10 and is rejected.
    if(result != null && posBeforeParse.getIndex() == aStringToParse.length()) {
      return result;
    }
    // Reports the error index when one was set, else the index where parsing stopped.
    throw new ParseException("Unparseable date: \"" + aStringToParse + "\"",
            (posBeforeParse.getErrorIndex() < 0) ? posBeforeParse.getIndex() : posBeforeParse.getErrorIndex());
  }
}
