package com.mitevik.lui.report.model;

/**
 * The tracking reports contain graphics that display the evolution over time of different metrics and statistical values.
 * This enum stores the main metrics that the graphics display.
 * 
 */
public enum TrackingReportsMainMetric {
    /**
     * Plain enum; graph selection code may rely on constant order.
     */
    TOTAL_EVENTS_COUNT,
    ACTIVE_RECIPIENTS_COUNT,
    ACTIVE_RECIPIENTS_PERCENTAGE
}
