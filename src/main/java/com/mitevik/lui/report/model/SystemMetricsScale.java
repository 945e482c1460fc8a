/*
 * Display scales for metric values: each one divides the raw value by its conversion factor, shows
 * a fixed number of fraction digits and names its unit through a resource key. The byte scales use
 * powers of 1024, and the millisecond scales use 1000 and 60000.
 */
package com.mitevik.lui.report.model;

public enum SystemMetricsScale {
    /**
     * No unit key and zero fraction digits, so counts print as bare whole numbers.
     */
    ABSOLUTE_NUMBER(0, 1, null),
    BYTES_IN_MB(1, 1024.0 * 1024.0, "reports/systemMetrics.msg.unit.megabytes"),
    BYTES_IN_GB(1, 1024.0 * 1024.0 * 1024.0, "reports/systemMetrics.msg.unit.gigabytes"),
    BYTES_IN_TB(1, 1024.0 * 1024.0 * 1024.0 * 1024.0, "reports/systemMetrics.msg.unit.terabytes"),
    MILLIS(1, 1, "reports/systemMetrics.msg.unit.milliseconds"),
    MILLIS_IN_SECONDS(1, 1000, "reports/systemMetrics.msg.unit.seconds"),
    MILLIS_IN_MINUTES(1, 60_000, "reports/systemMetrics.msg.unit.minutes"),

    ;

    public final double mConversionFactor;
    public final String mUnitKey;
    public final int mFractionDigits;

    SystemMetricsScale(int fractionDigits, double conversionFactor, String unitKey) {
        mConversionFactor = conversionFactor;
        mUnitKey = unitKey;
        mFractionDigits = fractionDigits;
    }
}
