package com.mitevik.lui.report.model.it012;

/**
 * How to display values in the legend.
 *
 * <p>
 * The legend can show absolute values and/or percentage values.
 * </p>
 */
public enum ReportLegendDisplayValueType
{
    /**
     * Don't show values in the legend.
     */
    HIDDEN,

    /**
     * Show only absolute values.
     */
    RAW_VALUE,

    /**
     * Show only percentages.
     */
    PERCENTAGE,

    /**
     * Show values as percentages and absolute.
     */
    BOTH
}
