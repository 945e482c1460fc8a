package com.mitevik.lui.action;

import com.mitevik.lib.struts.ProgressReporter;

/**
 * Value object linking a wizard page with a certain progress reporter<br>
 * This usually should be delivered by leaveToRight or enterFromLeft so the normal navigation
 * can be interrupted by the progress page if necessary
 */
public class WizardNavigationTarget {
    // The page which should be navigated to in case of an execution failure
    private WizardPage mFailureTarget;
    // Progress reporter for the execution the navigation target page corresponds to
    private ProgressReporter mProgressReporter;

    /**
     * The reporter is required. A null failure target means failures return to the page handed to
     * the progress step.
     */
    public WizardNavigationTarget(ProgressReporter progressReporter, WizardPage failureTarget) {
        assert progressReporter != null : "Progress reporter may not be null here";
        mProgressReporter = progressReporter;
        mFailureTarget = failureTarget;
    }

    /**
     * Failures go back to the page handed to the progress step.
     */
    public WizardNavigationTarget(ProgressReporter progressReporter) {
        this(progressReporter, null);
    }

    public WizardPage getmFailureTarget() {
        return mFailureTarget;
    }

    public ProgressReporter getmProgressReporter() {
        return mProgressReporter;
    }
}
