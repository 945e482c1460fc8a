package com.mitevik.lui.model;

/**
 * Defines tracking metric state.
 */
public enum TrackingMetricAvailabilityState
{
    /**
     * Tracking activated in advanced job's settings
     */
    SUPPORTED,
    /**
     * No tracking set in advanced job's settings
     */
    NOT_SUPPORTED,
    /**
     * No tracking set in advanced job's settings but drop-ins are present in content and OpenUp tracking activated. You can view
     * drop-ins stats either
     */
    VIA_DROP_INS_ONLY;
}
