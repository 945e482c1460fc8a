/*
 * Base thread for building a report result in the background for one session. It takes the
 * session, its user and its resource bundle when constructed. Callers check isResultComplete or
 * block in waitForResultCompletion, and read errors from the result once it exists, otherwise from
 * creation error fields that nothing in this class sets.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;

public class ResultWorkerBase extends Thread {

    protected final User mCurrentUser;
    protected final LUIResources mBundle;
    protected final HttpSession mSession;

    /**
     * Public and unsynchronized; null until a result is assigned.
     */
    public ReportResult mReportResult;
    protected String mCreationErrorLogMessage;
    /**
     * error that occurred while creating the result
     */
    protected Throwable mCreationError;
    protected ReportType mReportType;
    /**
     * When true and no result exists, waitForResultCompletion returns without waiting.
     */
    protected boolean mResultCreated;

    protected ResultWorkerBase(String aThreadName, HttpSession aSession){
        super(aThreadName);
        mSession = aSession;
        // Null if the session has no user attribute.
        mCurrentUser = (User)mSession.getAttribute(User.SESSION_KEY);
        mBundle = LUIMain.getBundle(mSession);
    }

    public synchronized boolean isResultComplete() {
        return (mReportResult != null && mReportResult.isExecutionCompleted());
    }


    /**
     * Holds this worker's monitor; with a result it delegates to the result's own wait, otherwise
     * wait() releases the monitor until a notify on this worker. It waits once, swallows
     * interruption, and may return with the result still null.
     */
    public synchronized void waitForResultCompletion() {
        if (mReportResult != null) {
            mReportResult.waitForCompletion();
        }
        else{
            if (!mResultCreated){
                // wait for notification that the report is created
                try{wait(); } catch (InterruptedException e) {}
            }
        }
    }

    public ReportResult getReportResult() {
        return mReportResult;
    }

    /**
     * Reading clears the errors, so a second call returns null; once a result exists, its
     * execution errors are used instead of creation errors.
     */
    public Pair<String, Throwable> getAndResetErrorDetails() {
        return (mReportResult == null
            ?getAndResetCreationErrorDetails()
            :mReportResult.getAndResetExecutionErrorDetails()
        );
    }


    /**
     * Returns the creation error without clearing it, so every caller sharing this worker sees it;
     * null when there is none.
     */
    public Pair<String, Throwable> getCreationErrorDetails() {
        return (mCreationErrorLogMessage != null && mCreationError != null
            ?new Pair<String, Throwable>(mCreationErrorLogMessage, mCreationError)
            :null
        );
    }

    private Pair<String, Throwable> getAndResetCreationErrorDetails() {
        // Both fields must be set; if only one is, it returns null and leaves that field as it is.
        if (mCreationErrorLogMessage != null && mCreationError != null){
            Pair<String, Throwable> result = new Pair(mCreationErrorLogMessage, mCreationError);
            mCreationError = null;
            mCreationErrorLogMessage = null;
            return result;
        }
        return null;
    }
}
