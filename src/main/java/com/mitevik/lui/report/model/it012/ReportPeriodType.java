package com.mitevik.lui.report.model.it012;

/**
 * How the period of a report is determined.
 */
public enum ReportPeriodType
{
    AUTOMATIC,

    FIXED,

    IMMEDIATE_PAST,

    PAST_PERIOD
}
