/*
 * Immutable record of what a quick report needs for one job. It holds the job ID and title, one
 * enable flag for each of six tracking kinds, the report title, and mExecuteNotPossibleKey. All
 * values come straight from the constructor.
 */
package com.mitevik.lui.report.model;

public class ZQuickReportSource
{
    public final String mJobID;
    public final String mJobTitle;
    public final boolean mOpenUpTrackingEnabled;
    public final boolean mClickThroughTrackingEnabled;
    public final boolean mSocialShareTrackingEnabled;
    public final boolean mSocialConversionTrackingEnabled;
    public final boolean mActionTrackingEnabled;    
    public final boolean mDropInTrackingEnabled;    

    public final String mReportTitle;
    public final String mExecuteNotPossibleKey;

    /**
     * All six tracking flags are adjacent boolean parameters given by position, so swapping two
     * still compiles and silently mislabels which tracking kinds are enabled.
     */
    public ZQuickReportSource(
        String jobID, String jobTitle, boolean openUpTrackingEnabled, boolean clickThroughTrackingEnabled, boolean socialShareTrackingEnabled, boolean socialConversionTrackingEnabled, boolean actionTrackingEnabled, boolean dropInTrackingEnabled, String reportTitle, String executeNotPossibleKey)
    {
        super();
        this.mJobID = jobID;
        this.mJobTitle = jobTitle;
        this.mOpenUpTrackingEnabled = openUpTrackingEnabled;
        this.mClickThroughTrackingEnabled = clickThroughTrackingEnabled;
        this.mSocialShareTrackingEnabled = socialShareTrackingEnabled;
        this.mSocialConversionTrackingEnabled = socialConversionTrackingEnabled;
        this.mActionTrackingEnabled = actionTrackingEnabled;
        this.mDropInTrackingEnabled = dropInTrackingEnabled;
        this.mReportTitle = reportTitle;
        this.mExecuteNotPossibleKey = executeNotPossibleKey;
    }
}
