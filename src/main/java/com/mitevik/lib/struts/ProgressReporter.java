package com.mitevik.lib.struts;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionForward;

/**
 * Reports the progress and completion of a piece of work. A reporter is complete once it has failed, or once both its
 * internal and external complete flags are set. Code waiting for completion waits on a shared completion
 * synchronization object, which is notified whenever the reporter becomes complete or fails.<br>
 * When the reporter is removed from the session before completing, its work is cancelled.
 */
public abstract class ProgressReporter implements HttpSessionBindingListener {

    /**
     * The key in the session where the ProgressReporter is stored.
     */
    public static final String SESSION_KEY = ProgressReporter.class.toString();

    /**
     * The key referencing an ActionForward to dispatch to when the work completes successfully.
     */
    public static final String SUCCESS_FORWARD_KEY = ProgressReporter.class.toString() + ".successForward";

    /**
     * The key referencing the URL where to forward to when the work completes successfully.
     */
    public static final String SUCCESS_URL_KEY = ProgressReporter.class.toString() + ".successURL";

    /**
     * The key referencing a forward to dispatch to when the work fails.
     */
    public static final String FAILURE_FORWARD_KEY = ProgressReporter.class.toString() + ".failureForward";

    /**
     * The key referencing the URL where to forward to when the work fails.
     */
    public static final String FAILURE_URL_KEY = ProgressReporter.class.toString() + ".failureURL";

    /**
     * The key referencing the errors associated with the failure.
     */
    public static final String FAILURE_ERRORS_KEY = ProgressReporter.class.toString() + ".failureErrors";

    /**
     * The key referencing the exception from the failure; set by fail(Throwable).
     */
    public static final String FAILURE_EXCEPTION_KEY = ProgressReporter.class.toString() + ".failureException";

    /**
     * The key referencing the error log message from the failure.
     */
    public static final String FAILURE_LOG_MESSAGE = ProgressReporter.class.toString() + ".failureLogMessage";

    // The hierarchy.
    private MultiCompletionReporter mParentReporter;

    // The description.
    private String mMultiStepDescriptionPrefix;
    /**
     * The key may be changed through setDescriptionResourceKey() while another thread reads it in
     * getDescription(). An empty key makes getDescription() return "" without any bundle lookup.
     */
    @NotNull
    private volatile String mDescriptionResourceKey;
    private final String mDescriptionMergeValue;
    private final long mStartTime;

    // The completion flag.
    private boolean mIsFailed;
    /**
     * Both flags must be set for success. The shorter constructors pass externalComplete = true,
     * so only setInternalComplete() is then needed.
     */
    private boolean mExternalComplete, mInternalComplete;

    /**
     * The attributes, created on first use.
     */
    private Hashtable<String, Object> mAttributes;

    // The cancellation flag.
    private volatile boolean mIsCancelled;

    // The synchronization object.
    private final Object mCOMPLETION_SYNC = new Object();

    /**
     * The time in milliseconds to wait for completion in getCompletionForward() and getCompletionResult() before
     * returning the "not complete" result.
     */
    public static final long PROGRESS_WAIT_TIME = 2000;

    protected ProgressReporter(@NotNull String descriptionResourceKey){
        this(descriptionResourceKey, null);
    }

    protected ProgressReporter(@NotNull String descriptionResourceKey, String descriptionMergeValue) {
        this(descriptionResourceKey, descriptionMergeValue, true);
    }

    protected ProgressReporter(@NotNull String descriptionResourceKey, boolean externalComplete){
        this(descriptionResourceKey, null, externalComplete);
    }

    /**
     * With externalComplete false, the reporter stays incomplete after setInternalComplete() until
     * setExternalComplete() is also called. fail() still completes it.
     */
    protected ProgressReporter(@NotNull String descriptionResourceKey, String descriptionMergeValue, boolean externalComplete) {
        mDescriptionResourceKey = descriptionResourceKey;
        mDescriptionMergeValue = descriptionMergeValue;
        mStartTime = System.currentTimeMillis();
        mExternalComplete = externalComplete;
    }

    public String getDescription(ResourceBundle bundle) {
    	// An empty key also drops the multi-step prefix, so the whole description is "".
    	if(mDescriptionResourceKey.isEmpty())
    		return "";
    	
    	String prepend = (mMultiStepDescriptionPrefix!=null)?mMultiStepDescriptionPrefix:"";
    	
        if(mDescriptionMergeValue == null)
            return prepend + bundle.getString(mDescriptionResourceKey);
        else
            return prepend + Util.format(bundle, mDescriptionResourceKey, mDescriptionMergeValue);
    }
    
    public void setDescriptionResourceKey(@NotNull String descriptionResourceKey){
    	mDescriptionResourceKey=descriptionResourceKey;
    }
    
    public void setMultiStepDescriptionPrefix(String descriptionPrefix){
    	mMultiStepDescriptionPrefix=descriptionPrefix;
    }

    public long getStartTime(){
        return mStartTime;
    }

    public synchronized void setAttribute(String key, Object object){
        // The parent receives the attribute first, so a failure exception set on a child is also
        // visible on its MultiCompletionReporter. Hashtable throws NullPointerException for a null
        // key or value.
        if(mParentReporter != null) mParentReporter.setAttribute(key, object);
        if(mAttributes == null) mAttributes = new Hashtable<String, Object>();
        mAttributes.put(key, object);
    }

    protected synchronized void setParentReporter(MultiCompletionReporter parentReporter){
        mParentReporter = parentReporter;
    }

    public MultiCompletionReporter getParentReporter(){
        return mParentReporter;
    }

    public synchronized Object getAttribute(String key){
        if(mAttributes == null) return null;
        else return mAttributes.get(key);
    }

    public boolean isComplete(){
        // Failure alone counts as complete, whatever the two completion flags say.
        return isFailed() || (mExternalComplete && isInternalComplete());
    }

    protected boolean isInternalComplete(){
    	return mInternalComplete;
    }
    
    public boolean isFailed(){
        return mIsFailed;
    }

    /**
     * This should be used by subclasses to notify external clients when they have completed.
     */
    public void setExternalComplete(){
    	synchronized(mCOMPLETION_SYNC){
        	mExternalComplete = true;
        	// Notify only once the combined condition holds. Setting just one of two required
        	// flags leaves waiters asleep.
        	if(isComplete()) mCOMPLETION_SYNC.notifyAll();
        }
    }
    
    
    public void setInternalComplete(){
    	synchronized(mCOMPLETION_SYNC){
    		mInternalComplete = true;
        	if(isComplete()) mCOMPLETION_SYNC.notifyAll();
        }    	
    }

    public void fail(){
        synchronized(mCOMPLETION_SYNC){
            mIsFailed = true;
            // Failure always wakes waiters, because it completes the reporter regardless of the
            // flags.
            mCOMPLETION_SYNC.notifyAll();
        }
    }

    public void fail(Throwable failureException){
        // The exception is stored before fail() wakes waiters, so a woken thread can read
        // FAILURE_EXCEPTION_KEY.
        setAttribute(FAILURE_EXCEPTION_KEY, failureException);
        fail();
    }

    /**
     * Shortcut function for getCompletionForward(null, null). Returns null if not complete or failed.
     */
    public ActionForward getCompletionForward(){
        return getCompletionForward(null, null);
    }

    public ActionForward getCompletionForward(ActionForward notCompleteForward, ActionForward failedForward){
        synchronized(mCOMPLETION_SYNC){
            // Waits at most once, for up to PROGRESS_WAIT_TIME (2000 ms). An interrupt or an early
            // wake ends the wait, and the state is then read as it stands.
            if(!isComplete()) try{
                mCOMPLETION_SYNC.wait(PROGRESS_WAIT_TIME);
            }catch(InterruptedException e) {}

            // Failure is tested before completion because isComplete() is also true when failed.
            if(isFailed()) return failedForward;
            else if(!isComplete()) return notCompleteForward;
            else {
                ActionForward successForward = (ActionForward)getAttribute(SUCCESS_FORWARD_KEY);
                // If neither SUCCESS_FORWARD_KEY nor SUCCESS_URL_KEY was set, this builds a
                // forward with a null path.
                if(successForward == null) successForward = new ActionForward((String)getAttribute(SUCCESS_URL_KEY));
                return successForward;
            }
        }
    }

    /**
     * Shortcut function for getCompletionForward(forward, forward).
     */
    public ActionForward getCompletionForward(ActionForward forward){
        return getCompletionForward(forward, forward);
    }

    /**
     * A substitute for getCompletionForward() that returns a String result instead of an ActionForward. Returns
     * failureResult if failed or not yet complete.
     */
    public String getCompletionResult(String successResult, String failureResult){
        synchronized(mCOMPLETION_SYNC){
            if(!isComplete()) try{
                mCOMPLETION_SYNC.wait(PROGRESS_WAIT_TIME);
            }catch(InterruptedException e) {}

            if(isFailed() || !isComplete()) return failureResult;
            else return successResult;
        }
    }

    /**
     * This method may cause the thread to block for an indeterminate period of time.
     */
    public void waitForCompletion() throws InternalServerException {
        synchronized(mCOMPLETION_SYNC){
            if(!isComplete()) try{
                // Single untimed wait with no loop. It also returns on interrupt or a spurious
                // wake, so callers should check isComplete() afterwards.
                mCOMPLETION_SYNC.wait();
            }catch(InterruptedException e) {}
        }
    }

    public void cancelWork(){
        mIsCancelled = true;
    }

    public boolean isCancelled(){
        return mIsCancelled;
    }

    // --- Session cooperation: unfinished work is cancelled when the reporter is removed from the session. ---

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        // Only unfinished, uncancelled work is cancelled on removal from the session. cancelWork()
        // may be overridden, as ProgressReporterContainer does.
        if(!isComplete() && !isCancelled()) cancelWork();
    }

    public void valueBound(HttpSessionBindingEvent event){}
}
