/*
 * Moves the old delivery statistics period entries from a deprecated preferences key to the report
 * overview pane key. Five entries are handled one after another: the period type, the past
 * interval size, the past intervals count, and the period from and to times. Each entry is written
 * under the new key before it is deleted under the old one.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;

/**
 * Old settings for the delivery statistics report.
 * This class is only used to move the old values in the registry to their new location.
 */
@Deprecated
public class V10DeliveryStatisticsReportResultSettings
{

    /**
     * The one place that names the old key, so every read and delete in the conversion targets the
     * same location.
     */
    private PreferencesUser.Key getRegKey()
    {
        return PreferencesUser.DeprecatedKey.REPORT__SETTINGS__DELIVERY_STATS;
    }

    /**
     * Adapts the registry: The delivery statistics period settings stored
     * below the deprecated delivery statistics key are moved below the report overview pane key.
     */
    public void convertToV11Registry(PreferencesUser user)
    {
        // String entries are read without a default, so nothing is written or deleted when the old
        // entry is absent.
        String sPeriodType = user.get(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TYPE);
        if (sPeriodType != null)
        {
            // The new entry is written before the old one is deleted; if put throws, the old value
            // stays where it was.
            user.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE, PreferencesUser.Entry.REPORT_PERIOD_TYPE, sPeriodType);
            user.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TYPE);
        }

        String pastIntervalSize = user.get(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS_SIZE);
        if (pastIntervalSize != null)
        {
            user.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE, PreferencesUser.Entry.REPORT_PAST_INTERVALS_SIZE, pastIntervalSize);
            user.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS_SIZE);
        }

        // Unlike the string entries, this read passes a default taken from
        // ReportResultPeriodSettings. Whenever get returns a non-null value, that value is copied
        // to the new key, even if it is the default rather than a stored value.
        Integer iPastIntervals = user.get(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS, Integer.valueOf(ReportResultPeriodSettings.getDefault().getPastIntervals()));
        if (iPastIntervals != null)
        {
            user.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE, PreferencesUser.Entry.REPORT_PAST_INTERVALS, iPastIntervals);
            user.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS);
        }

        // The default here is the current time, so the non-null branch copies whatever get
        // returns, stored value or default alike.
        Long lPeriodFrom = user.get(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_FROM, Long.valueOf(System.currentTimeMillis()));
        if (lPeriodFrom != null)
        {
            user.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE, PreferencesUser.Entry.REPORT_PERIOD_FROM, lPeriodFrom);
            user.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_FROM);
        }

        Long lPeriodTo = user.get(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TO, Long.valueOf(System.currentTimeMillis()));
        if (lPeriodTo != null)
        {
            user.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE, PreferencesUser.Entry.REPORT_PERIOD_TO, lPeriodTo);
            user.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TO);
        }
    }


}
