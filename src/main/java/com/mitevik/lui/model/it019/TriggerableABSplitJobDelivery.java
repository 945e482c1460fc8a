/*
 * Wraps the delivery of an A/B split job as a triggerable action that stores only the job ID and
 * owner, so the job is re-read from the job cache each time it is checked or run. Running it
 * enters the global gatekeeper and hands the ID to an executor. The executor picks either the main
 * variant or the sampling variants and queues each executable one for sending. Executor outcomes
 * map to OK or FAILED, while rights problems become server errors. After a run the action stays
 * triggerable only while the main job is triggered and either not yet handled or repeating in
 * extended mode.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.UnhandledABSplitJobActionExecutor;
import com.mitevik.lui.action.UnhandledJobActionExecutor;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TriggerableABSplitJobDelivery extends TriggerableAction
{
    private String mJobID;
    private static final long serialVersionUID = -7294583621858277221L;
    
    public TriggerableABSplitJobDelivery(ABSplitJob pJob)
    {
        // The owner is taken from the first variant job and is later cast to User when performing.
        super(pJob.getFirstVariantJob().getmOwner());
        this.mJobID = pJob.getmID();
    }
    
    public boolean isReTriggerableAfterPerform()
    {
        try
        {
            ABSplitJob job = LUIMain.getJobCache().getABSplitJob(this.mJobID);
            // A missing split job or a missing main job both count as not re-triggerable.
            MailJob mainJob = job == null ? null : job.getmMainJob();
            if (mainJob == null) {
                return false;
            }
            com.mitevik.lui.model.v06.ScheduleInfo scheduleInfo = mainJob.getmScheduleInfo();
            // Example: a triggered main job already in the handled list stays re-triggerable only
            // if its repeat type is EXTENDED; a main job whose schedule type is not TRIGGERED
            // never is.
            return (scheduleInfo.getmScheduleType() == ScheduleType.TRIGGERED) && ((
                (mainJob.getmState().mMatchingJobList != JobListType.HANDLED) || 
                (scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED)));
        }
        catch (InternalServerException e)
        {
            // A cache failure is logged and treated like a missing job, so the method returns
            // false.
            e.logException(LUIMain.sLogger, "Could not get job from cache");
        }
        return false;
    }
    
    public String getLogMessage()
    {
        return "Triggerable delivery of A/B split job with id '" + this.mJobID + "'";
    }
    
    public boolean isResponseNeededToPerformAction()
    {
        return false;
    }
    
    public TriggeredActionResult perform(HttpServletRequest pRequest, HttpServletResponse pResponse, String pExternallyTriggeredActionKey)
            throws TriggerableAction.InvalidActionStateException, TriggerableAction.ActionNotExecutableException
    {
        // Only the request-only overload does the work, matching isResponseNeededToPerformAction
        // returning false.
        throw new UnsupportedOperationException();
    }
    
    public TriggeredActionResult perform(HttpServletRequest pRequest, String pExternallyTriggeredActionKey)
            throws InternalServerException, TriggerableAction.ActionNotExecutableException
    {
        UnhandledABSplitJobActionExecutor executor = getUnhandledABSplitJobActionExecutor();
        try
        {
            // The gatekeeper is held for the whole executor run and released by try-with-resources
            // even when the executor throws.
            try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
            {
                return executor.execute(this.mJobID, (User)this.mOwner, pRequest).mSuccess ? 
                    TriggeredActionResult.OK : 
                    TriggeredActionResult.FAILED;
            }
        }
        catch (JobCache.JobNotFoundException e)
        {
            throw new Error("Not supposed to happen");
        }
        catch (MailJobUtil.IncorrectJobStateException e)
        {
            // A job in the wrong state is reported as a failed run rather than as an error.
            return TriggeredActionResult.FAILED;
        }
        catch (UnhandledJobActionExecutor.InsufficientRightsException e)
        {
            // Missing authorize rights for the owner are surfaced as a server error that keeps the
            // original cause.
            throw new InternalServerException("Error triggering A/B split job delivery", e);
        }
    }
    
    @NotNull
    private static UnhandledABSplitJobActionExecutor getUnhandledABSplitJobActionExecutor()
    {
        // The executor requires the AUTHORIZE right and decides on each run which variants to act
        // on and how to queue each one.
        return new UnhandledABSplitJobActionExecutor(UserRightType.AUTHORIZE)
        {
            @NotNull
            public UnhandledABSplitJobActionExecutor.VariantType getExecuteOnVariantType(@NotNull ABSplitJob pJob)
                    throws TriggerableAction.ActionNotExecutableException
            {
                // Once the variant jobs are all handled, only the main job is delivered; before
                // that, the sampling variants are.
                if (pJob.getVariantJobState() == ABSplitJob.CombinedJobState.HANDLED) {
                    return UnhandledABSplitJobActionExecutor.VariantType.MAIN;
                }
                // Sampling variants with their own schedules cannot be started together by one
                // trigger, so the trigger is refused with a user-facing error key.
                if (pJob.ismIndividualVariantDelivery()) {
                    throw new TriggerableAction.ActionNotExecutableException("abSplitJobs/summary.err.triggeringABSplitWithIndividualSamplingDelivery", "triggering the job delivery failed because the sampling variants have individual schedule definitions and have not yet been delivered");
                }
                return VariantType.SAMPLINGS;
            }
            
            public boolean isExecutableOnVariantJob(@NotNull ABSplitJob pJob, @NotNull MailJob pVariantJob, boolean pIsMainJob)
            {
                if (pIsMainJob) {
                    // The main job can run when it is authorized, or when it is already handled
                    // but set to repeat in extended mode; sampling variants need the authorized
                    // state.
                    return (pVariantJob.getmState() == StateType.AUTHORIZED) || (
                        (pVariantJob.getmState().mMatchingJobList == JobListType.HANDLED) && (pVariantJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED));
                }
                return pVariantJob.getmState() == StateType.AUTHORIZED;
            }
            
            public void executeOnVariantJob(@NotNull ABSplitJob pJob, @NotNull MailJob pVariantJob, @Nullable User pUser, @NotNull HttpServletRequest pRequest)
                    throws InternalServerException, TriggerableAction.ActionNotExecutableException
            {
                HttpSession session = pRequest.getSession();
                try
                {
                    // A handled job with extended repeat gets its next send time computed from the
                    // split job before being queued again; a job matching neither branch is not
                    // queued.
                    if ((pVariantJob.getmState().mMatchingJobList == JobListType.HANDLED) && (pVariantJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED))
                    {
                        pVariantJob.getmScheduleInfo().prepareNextSendTimeForTriggeredExtendedDelivery(session, pJob);
                        LUIMain.getSendQueue().addJob(pVariantJob, false);
                    }
                    else if (pVariantJob.getmState() == StateType.AUTHORIZED)
                    {
                        long now = System.currentTimeMillis();
                        
                        AutoSelectSettings autoSelectSettings = pJob.getmAutoSelectSettings();
                        // With triggered auto-select, an authorized job also takes its send time
                        // from the triggered schedule. Otherwise its authorize data is replaced
                        // with the current time, keeping the original authorizer reference.
                        if ((autoSelectSettings != null) && (autoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TRIGGERED)) {
                            pVariantJob.getmScheduleInfo().prepareNextSendTimeForTriggeredExtendedDelivery(session, pJob);
                        } else {
                            pVariantJob.setmAuthorizeSendData(new ZAuthorizeSendData(now, pVariantJob.getmAuthorizeSendData().mSendAuthorizerUserRef));
                        }
                        LUIMain.getSendQueue().addJob(pVariantJob, false);
                    }
                }
                catch (com.mitevik.lui.model.v06.ScheduleInfo.TriggeredExtendedDeliveryTooEarlyException e)
                {
                    // Triggering before auto-select has picked a winner is reported as not
                    // executable, with its own error key.
                    throw new TriggerableAction.ActionNotExecutableException("abSplitJobs/summary.err.triggeringBeforeAutoSelectTime", "triggering the mail job delivery failed because the winning variant job has not yet been selected");
                }
            }
        };
    }
}
