package com.mitevik.lib.struts;

import com.mitevik.lib.util.NotNull;

/**
 * Progress reporter that also carries a text description of its work unit.
 */
public class ActivityReporter extends ProgressReporter {

    private String mWorkUnitDescription;

    public ActivityReporter(@NotNull String inMessageCode,
        boolean inReportPercentDone) {
        // Uses an empty description instead of null.
        this(inMessageCode, "", inReportPercentDone);
    }

    public ActivityReporter(@NotNull String inMessageCode, String inWorkUnitDescription,
        boolean inReportPercentDone) {
        super(inMessageCode, inReportPercentDone);
        mWorkUnitDescription = inWorkUnitDescription;
    }

    /**
     * Always returns -1, whatever was reported.
     */
    public long getWorkUnits() {
        return -1;
    }

    public String getWorkUnitDescription() {
        return mWorkUnitDescription;
    }
}
