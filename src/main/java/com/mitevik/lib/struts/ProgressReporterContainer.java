package com.mitevik.lib.struts;

import com.mitevik.lib.util.NotNull;

/**
 * A ProgressReporterContainer wraps a ProgressReporter that can be replaced over time, so that the substitution of one
 * ProgressReporter for another is transparent to outside observers. It is internally complete only once finish() has
 * been called and the currently wrapped ProgressReporter is internally complete. Cancelling it cancels the wrapped
 * ProgressReporter.
 */
public class ProgressReporterContainer extends ProgressReporter {

    private ProgressReporter mProgressReporter;
    /**
     * Set by finish(). Until then the container is never internally complete, whatever the wrapped
     * reporter reports.
     */
    private boolean mLastProgress = false;

    public ProgressReporterContainer(@NotNull String descriptionResourceKey){
        this(descriptionResourceKey, true);
    }

    /**
     * The externalComplete flag sets the initial state of this container's external complete flag.
     */
    public ProgressReporterContainer(@NotNull String descriptionResourceKey, boolean externalComplete){
        super(descriptionResourceKey, externalComplete);
    }

    /**
     * Replaces the wrapped ProgressReporter; the previously wrapped one is no longer tracked by this container.
     */
    public void replaceProgressReporter(ProgressReporter reporter){
        mProgressReporter = reporter;
    }

    /**
     * Allows client code to access the wrapped ProgressReporter; this method will not go down to the bottom of a chain
     * of ProgressReporterContainer objects, but only gives the topmost "wrapped" ProgressReporter. Note: this method
     * returns null if there is not currently a "wrapped" ProgressReporter.
     */
    public ProgressReporter getWrappedReporter(){
        return mProgressReporter;
    }

    /**
     * Marks the currently wrapped ProgressReporter as the last one; from then on, internal completion follows it. This
     * method should be called after the final ProgressReporter is added.
     */
    public void finish(){
        mLastProgress = true;
    }

    @Override
    public void cancelWork(){
        // Cancellation goes only to the currently wrapped reporter. With none wrapped this does
        // nothing, and the container's own cancelled flag is not set.
        if(mProgressReporter != null) mProgressReporter.cancelWork();
    }

    @Override
    public boolean isInternalComplete(){
        // Evaluated at each call, so finish() may come before or after the last
        // replaceProgressReporter(). Waiters on this container are woken only by this container's
        // own setters or fail(), not by the wrapped reporter.
        return (mProgressReporter != null) && mLastProgress && mProgressReporter.isInternalComplete();
    }
}
