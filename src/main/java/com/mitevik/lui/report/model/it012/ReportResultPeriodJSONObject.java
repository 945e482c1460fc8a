/*
 * Builds, in the constructor, the JSON a chart needs to step through a report period interval by
 * interval. The intervalDisplayInfo array holds label parts for each interval start, and the
 * intervalBorderTimestamps array holds formatted from, nextFrom and to strings for each interval.
 * Flags tell which time units vary. Borders come from ReportResultPeriod with week rules taken
 * from the user and locale, and every string is formatted for the user through DateUtil.
 */
package com.mitevik.lui.report.model.it012;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * JSON object for {@link ReportResultPeriod}.
 */
public class ReportResultPeriodJSONObject extends JSONObject
{
    public ReportResultPeriodJSONObject(final ReportResultPeriod.IntervalSize intervalSize,
                                        LUIResources resources, ZonedDateTime fromTimestamp, ZonedDateTime finalToTimestamp, final Locale locale,
                                        final PreferencesUser user) throws JSONException
    {
        super();

        ZonedDateTime currentIntervalStart = fromTimestamp;

        final Vector<Map<String, String>> intervalBorderTimestamps = new Vector<>();
        final Vector<Map<String, Object>> intervalDisplayInfo = new Vector<>();
        final WeekFields weekFields = TimeZoneUtil.getWeekFields(user, locale);
        // With a null start both arrays stay empty, but both keys are still written, and the flags
        // too when an interval size is given.
        if (fromTimestamp != null)
        {
            // The first next border is derived from calculateNearestLeftIntervalBorder of the
            // start, while the first interval itself still begins at fromTimestamp.
            ZonedDateTime nextIntervalStart = ReportResultPeriod.calculateNextTo(
                    ReportResultPeriod.calculateNearestLeftIntervalBorder(fromTimestamp, intervalSize, weekFields), intervalSize,
                    finalToTimestamp, weekFields);

            ZonedDateTime lastNextIntervalStart;
            ZonedDateTime lastCurrentIntervalStart;

            // A do-while, so at least one interval is written even when the start is not before
            // the final timestamp. Each pass adds a label for the current start and a border
            // entry, then moves both starts on.
            do
            {
                appendIntervalDisplayInfo(resources, intervalDisplayInfo, currentIntervalStart, user);
                lastCurrentIntervalStart = currentIntervalStart;

                appendFromAndToIntervalBorderTimestamps(resources, intervalBorderTimestamps, currentIntervalStart, nextIntervalStart,
                        finalToTimestamp, user);

                lastNextIntervalStart = nextIntervalStart;
                currentIntervalStart = nextIntervalStart;
                nextIntervalStart = ReportResultPeriod.calculateNextTo(currentIntervalStart, intervalSize, finalToTimestamp, weekFields);
            }
            while (currentIntervalStart.isBefore(finalToTimestamp));

            // add display info for the final timestamp if the last interval started before it
            if (lastCurrentIntervalStart.toInstant().toEpochMilli() < finalToTimestamp.toInstant().toEpochMilli())
            {
                appendIntervalDisplayInfo(resources, intervalDisplayInfo, finalToTimestamp, user);
            }

            // add the remaining interval up to the final timestamp
            if (lastNextIntervalStart.toInstant().toEpochMilli() < finalToTimestamp.toInstant().toEpochMilli())
            {
                appendFromAndToIntervalBorderTimestamps(resources, intervalBorderTimestamps, lastNextIntervalStart, finalToTimestamp,
                        finalToTimestamp, user);
            }
        }

        put("intervalDisplayInfo", new JSONArray(intervalDisplayInfo));
        put("intervalBorderTimestamps", new JSONArray(intervalBorderTimestamps));

        // Each flag is true when the base unit's ordinal in IntervalUnit does not exceed the named
        // unit's. A base unit of DAY therefore sets isShowingDifferentDays and every flag whose
        // unit has a higher ordinal.
        if (intervalSize != null)
        {
            put("isShowingDifferentMinutes", intervalSize.mBaseIntervalUnit.ordinal() <= ReportResultPeriod.IntervalUnit.MINUTE.ordinal());
            put("isShowingDifferentHours", intervalSize.mBaseIntervalUnit.ordinal() <= ReportResultPeriod.IntervalUnit.HOUR.ordinal());
            put("isShowingDifferentDays", intervalSize.mBaseIntervalUnit.ordinal() <= ReportResultPeriod.IntervalUnit.DAY.ordinal());
            put("isShowingDifferentMonths", intervalSize.mBaseIntervalUnit.ordinal() <= ReportResultPeriod.IntervalUnit.MONTH.ordinal());
        }
    }

    /**
     * Adds one border entry. When the next start lies before the final timestamp, the entry's to
     * is one minute before it, so an hourly interval from 10:00 ends at 10:59, formatted in the
     * final timestamp's zone. Otherwise nextFrom and to are both the final timestamp, which closes
     * the last interval on it.
     */
    private static void appendFromAndToIntervalBorderTimestamps(LUIResources resources, final Vector<Map<String, String>> intervalBorderTimestamps,
                                                                final ZonedDateTime currentIntervalStart, final ZonedDateTime nextIntervalStart,
                                                                final ZonedDateTime finalToTimestamp, final PreferencesUser user)
    {
        final TimeZone tz = TimeZone.getTimeZone(finalToTimestamp.getZone());

        final Map<String, String> fromTimestampEntry = new HashMap<>();
        fromTimestampEntry.put("fromTimestamp", DateUtil.getDateTimeString(currentIntervalStart, user, resources));
        if (nextIntervalStart.toInstant().toEpochMilli() < finalToTimestamp.toInstant().toEpochMilli())
        {
            fromTimestampEntry.put("nextFromTimestamp", DateUtil.getDateTimeString(nextIntervalStart, user, resources));
            fromTimestampEntry.put("toTimestamp", DateUtil.getDateTimeString(nextIntervalStart.toInstant().toEpochMilli() - 60000L, tz, user, resources));
        }
        else
        {
            fromTimestampEntry.put("nextFromTimestamp", DateUtil.getDateTimeString(finalToTimestamp, user, resources));
            fromTimestampEntry.put("toTimestamp", DateUtil.getDateTimeString(finalToTimestamp, user, resources));
        }

        intervalBorderTimestamps.add(fromTimestampEntry);
    }

    /**
     * Adds one label record for a timestamp: formatted time and day strings, plus the raw minute,
     * hour, day, month (1 to 12) and year.
     */
    private static void appendIntervalDisplayInfo(LUIResources resources, final Vector<Map<String, Object>> intervalDisplayInfo, final ZonedDateTime timestamp, final PreferencesUser user)
    {
        final Map<String, Object> fromTimestampDisplayInfo = new HashMap<>();
        fromTimestampDisplayInfo.put("hourLabel", DateUtil.getTimeString(timestamp, user, resources));
        fromTimestampDisplayInfo.put("dayLabelWithoutMonth", timestamp.getDayOfMonth());
        fromTimestampDisplayInfo.put("dayLabelWithMonth", DateUtil.getDateStringDayOnly(timestamp, user, resources, false, false));
        fromTimestampDisplayInfo.put("minuteOfHour", timestamp.getMinute());
        fromTimestampDisplayInfo.put("hourOfDay", timestamp.getHour());
        fromTimestampDisplayInfo.put("dayOfMonth", timestamp.getDayOfMonth());
        fromTimestampDisplayInfo.put("monthOfYear", timestamp.getMonthValue()); // NB gregorian!
        fromTimestampDisplayInfo.put("yearNumber", timestamp.getYear());
        intervalDisplayInfo.add(fromTimestampDisplayInfo);
    }
}
