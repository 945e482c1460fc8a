/*
 * Lists the kinds of system-metrics report, each with a download file-name key, a report target
 * and a per-day aggregation flag, and formats metric values for display. format() picks a
 * SystemMetricsScale from the type and the value, divides the value by the scale's factor, fixes
 * the fraction digits and appends the localized unit. getScaleForInterval chooses its scale from
 * half of the given value.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource.ReportTarget;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;

import java.text.NumberFormat;
import java.util.ResourceBundle;

public enum SystemMetricsReportType {
    DISK_USAGE("diskUsage", ReportTarget.DISK_USAGE, false),
    ITEMS_IN_SYSTEM("itemsInSystem", ReportTarget.ITEMS_IN_SYSTEM, false),
    DELIVERY_STATISTICS("deliveryStatistics", ReportTarget.DELIVERY_STATISTICS, true),
    REQUEST_COUNTS("requestCounts", ReportTarget.REQUEST_COUNTS, true),
    RESPONSE_TIMES("responseTimes", ReportTarget.RESPONSE_TIMES, true),
    BACKUP_DURATION("backupDuration", ReportTarget.BACKUP_DURATION, false),
    ;

    public final ReportTarget mReportTarget;
    public final boolean mAggregatedPerDay;

    private final String mDownloadFileNameKey;

    private SystemMetricsReportType(String downloadFileNameKey, ReportTarget reportTarget, boolean aggregatedPerDay) {
        mDownloadFileNameKey = downloadFileNameKey;
        mReportTarget = reportTarget;
        mAggregatedPerDay = aggregatedPerDay;
    }

    public String getDownloadFileName(ResourceBundle i18n, SpreadsheetDocumentType spreadsheetDocumentType) {
        // The resource key is "download." + the type's key + "." + the format code; ResourceBundle
        // throws MissingResourceException if that key is absent.
        return i18n.getString("download." + mDownloadFileNameKey + "." + spreadsheetDocumentType.mFormatCode);
    }

    public String getDownloadFileName(ResourceBundle i18n, ReportDownloadFormat reportDownloadFormat) {
        return i18n.getString("download." + mDownloadFileNameKey + "." + reportDownloadFormat.mFormatCode);
    }

    public String format(double systemMetricsValue, NumberFormat numberFormat, ResourceBundle i18n) {
        final SystemMetricsScale scaleForValue = getScaleForValue(systemMetricsValue);
        return format(systemMetricsValue, numberFormat, i18n, scaleForValue);
    }

    public String format(double systemMetricsValue, NumberFormat numberFormat, ResourceBundle i18n, SystemMetricsScale scaleForValue) {
        // Negative values print as "?" and are never scaled.
        if (systemMetricsValue < 0) {
            return "?";
        }
        // Convert systemMetricsValue to the proper unit
        final double scaledValue = systemMetricsValue / scaleForValue.mConversionFactor;

        // Equal minimum and maximum give a fixed digit count, and the caller's NumberFormat keeps
        // these settings; for example, 3 × 1024³ bytes with the GB scale yields 3.0 followed by
        // the gigabytes text.
        numberFormat.setMaximumFractionDigits(scaleForValue.mFractionDigits);
        numberFormat.setMinimumFractionDigits(scaleForValue.mFractionDigits);
        if (scaleForValue.mUnitKey != null) {
            return numberFormat.format(scaledValue) + " " + i18n.getString(scaleForValue.mUnitKey);
        } else {
            return numberFormat.format(scaledValue);
        }
    }

    public SystemMetricsScale getScaleForInterval(double systemMetricsValue) {
        // Halving shifts the thresholds: an interval of 1.5 GB is treated as 0.75 GB, which is not
        // above the GB factor, so megabytes are used.
        return getScaleForValue(systemMetricsValue * .5);
    }

    private SystemMetricsScale getScaleForValue(double systemMetricsValue) {
        switch (this) {
            case BACKUP_DURATION:
                final double minutes = systemMetricsValue / SystemMetricsScale.MILLIS_IN_MINUTES.mConversionFactor;
                // Only durations strictly between zero and one minute use seconds; for example,
                // 30000 ms is 0.5 min and prints as 30.0 seconds, while 0 ms uses minutes.
                if (0 < minutes && minutes < 1) {
                    return SystemMetricsScale.MILLIS_IN_SECONDS;
                } else {
                    return SystemMetricsScale.MILLIS_IN_MINUTES;
                }
            case DISK_USAGE:
                // Comparisons are strict, so exactly 1073741824 bytes stays in MB and prints as
                // 1024.0.
                if (systemMetricsValue > SystemMetricsScale.BYTES_IN_TB.mConversionFactor) {
                    return SystemMetricsScale.BYTES_IN_TB;
                } else if (systemMetricsValue > SystemMetricsScale.BYTES_IN_GB.mConversionFactor) {
                    return SystemMetricsScale.BYTES_IN_GB;
                } else {
                    return SystemMetricsScale.BYTES_IN_MB;
                }
            case ITEMS_IN_SYSTEM:
            case DELIVERY_STATISTICS:
            case REQUEST_COUNTS:
                return SystemMetricsScale.ABSOLUTE_NUMBER;
            case RESPONSE_TIMES:
                return SystemMetricsScale.MILLIS;
            // All six constants are handled above, so this is reached only if a constant is added
            // without a case.
            default:
                throw new Error("Illegal SystemMetricsReportType");
        }
    }
}
