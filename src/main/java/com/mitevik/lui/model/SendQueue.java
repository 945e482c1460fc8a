/*
 * Runs one background thread that delivers mail jobs when their time comes, from a list kept
 * sorted by queue time. The constructor fills the list from the job cache and the database,
 * deciding by job state and schedule whether to queue, fail or skip each job, and only then starts
 * the thread on run(). run() waits on this object's monitor until the head entry is due, puts
 * early jobs back, and sends due jobs or resolves A/B auto-selection first. addJob, removeJob and
 * setmDisabled share the same monitor, and addJob and setmDisabled wake the thread with notifyAll.
 * Failures go through jobFailed, which records error info and either closes the job or marks it
 * FAILED.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.developmentUtil.DevelopmentUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Models a queue for sending out mails.
 */
public class SendQueue implements Runnable {

    /**
     * Used for ensuring singleton pattern
     */
    private static boolean sIsCreated = false;

    /**
     * Each entry pairs a job with its queue time in milliseconds. addJob is the only place entries
     * are inserted, and it keeps them in ascending time order, so the head is the earliest entry.
     * Guarded by this object's monitor.
     */
    private LinkedList<Pair<MailJob, Long>/*job, timeToSendOut*/> mQueue = new LinkedList<Pair<MailJob, Long>>();

    /**
     * Volatile so ismDisabled can read it without the lock. While true, run never removes a job;
     * it waits until setmDisabled notifies it.
     */
    private volatile boolean mDisabled;

    /**
     * Creates the singleton instance. There can be only one instance, if this
     * method is called more than once, a SingletonException is thrown.
     * @param isStartup if true, authorized jobs whose send time has already
     * passed are treated as restored from a backup
     */
    public static SendQueue createSendQueue(boolean isStartup)
            throws SingletonException, ZXObjectStoreException, InternalServerException, SQLException {
        // The flag is set before the constructor runs, so even if construction throws, later calls
        // still get a SingletonException.
        if (sIsCreated) {
            throw new SingletonException("SendQueue may be instantiated only once");
        }
        sIsCreated = true;
        return new SendQueue(isStartup);
    }

    /**
     * Constructor. Loads the pending jobs into the queue and starts a thread
     * that works off the queue.
     * @param isStartup if true, authorized jobs whose send time has already
     * passed are treated as restored from a backup
     */
    @SuppressWarnings("unchecked")
    private SendQueue(boolean isStartup)
    		throws ZXObjectStoreException, InternalServerException, SQLException {
        LUIMain.sLogger.log("Initializing send queue");

        // A missing registry entry (null) is treated as enabled.
        Boolean queueDisabled = (Boolean) LUIMain.getHubRegistry().get(
        		HUBReg.Key.APPLICATION, HUBReg.Entry.QUEUE_DISABLED);
        mDisabled = queueDisabled != null ? queueDisabled.booleanValue() : false;

        // Add all unhandled jobs to the queue, regardless of owner's rights
        final JobCache jobCache = LUIMain.getJobCache();
        // Rights are ignored, so unhandled jobs of every owner are considered here.
        final Iterator<String /*jobId*/> unhandledJobs =
        		JobCache.getUnhandledJobs(null,
        				 new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS));
        while (unhandledJobs.hasNext()) {
            String jobId = unhandledJobs.next();
            LUIMain.sLogger.log("Found unhandled job ID: " + jobId);
            MailJob job;
            try {
                // getJob may also return null; that case is logged in the else branch at the end
                // of this loop.
                job = jobCache.getJob(jobId);
            } catch (InternalServerException e) {
                // If you cannot retrieve the job, alert the admin to the situation and carry on with the next job
                LUIMain.sLogger.logAndNotify(
                        "Unable to load job " + jobId + " while initializing SendQueue. Skipping job. Reason:\r\n" +
                        Util.getStackTrace(e));
                continue;
            }
            if (job != null) {
                StateType state = job.getmState();
                // Branch order matters. The first branch applies only at startup to overdue
                // queue-bound jobs. An overdue NORMAL job outside startup falls through to the
                // plain queue-bound branch, is queued, and is sent on the first pass of run.
                if (state == StateType.AUTHORIZED) {
                    ScheduleInfo schedInfo = job.getmScheduleInfo();
                    final long now = System.currentTimeMillis();
                    DeliveryRepeatType repeatType = schedInfo.getmRepeatType();

                    // Example: isStartup is true, the send time was an hour ago and the repeat
                    // type is NORMAL, so the job is failed with the backup-restore message. With a
                    // non-NORMAL repeat type, it is moved to its next extended cycle instead.
                    if (isStartup && schedInfo.getmScheduleType().mAddToSendQueue &&
                            schedInfo.getmSendTime().getTimeInMillis() < now) {
                        if (repeatType != DeliveryRepeatType.NORMAL) {
                            try {
                                // avoid catch-up on next scheduled send time for extended delivery after startup
                                job.getmScheduleInfo().prepareNextSendTimeForExtendedDelivery();
                                addJob(job, false);
                            } catch (ScheduleInfo.ScheduledTimeExceedsExtendedPeriodException e) {
                                // Passing true makes jobFailed use closeAsFailed, with the
                                // scheduled send time as send date if none is set.
                                jobFailed(job, true, new MessageForUserException("explorer/jobList.msg.extendedDeliveryEndTimeExceededAfterBackupRestore"));
                            } catch (ScheduleInfo.TriggeredExtendedDeliveryEncounteredException e) {
                                LUIMain.sLogger.log(job, "Job with triggered extended delivery, don't add to queue");
                            }
                        } else {
                            // if send time was exceeded while system was down AND this send time lies (logically) before
                            // the time of backup restore -> set to failed (and don't add to send queue)
                            LUIMain.sLogger.log(
                                    job,
                                    "Job scheduled before this startup with restored backup data, set to failed, don't add to queue");
                            // Passing false only sets the state to FAILED and stores the job and
                            // its summaries.
                            jobFailed(job, false, new MessageForUserException("explorer/jobList.msg.stateUnclearAfterBackupRestore"));
                        }
                    } else if (schedInfo.getmScheduleType().mAddToSendQueue && repeatType != DeliveryRepeatType.NORMAL) {
                        try {
                            // avoid catch-up on next scheduled send time for extended delivery after startup
                            job.getmScheduleInfo().prepareNextSendTimeForExtendedDelivery();
                            addJob(job, false);
                        } catch (ScheduleInfo.ScheduledTimeExceedsExtendedPeriodException e) {
                            jobFailed(job, true, new MessageForUserException("explorer/jobList.msg.extendedDeliveryEndTimeExceededAfterRestart"));
                        } catch (ScheduleInfo.TriggeredExtendedDeliveryEncounteredException e) {
                            LUIMain.sLogger.log(job, "Job with triggered extended delivery, don't add to queue");
                        }
                    } else if (schedInfo.getmScheduleType().mAddToSendQueue) {
                        LUIMain.sLogger.log(job, "Job is authorized, add to queue");
                        addJob(job, false);
                    } else if (schedInfo.getmScheduleType() == ScheduleType.TRIGGERED) {
                        String deliveryTriggerToken = job.getmDeliveryTriggerToken();
                        if (deliveryTriggerToken != null && ExternallyTriggeredAction.getAction(deliveryTriggerToken) == null) {
                            LUIMain.sLogger.log(job, "Job delivery has already been triggered, add to queue");
                            addJob(job, false);
                        } else {
                            LUIMain.sLogger.log(job, "Job is using triggered delivery but has not been triggered yet, don't add to queue");
                        }
                    } else if (schedInfo.getmScheduleType() == ScheduleType.TIMED_AUTO) {
                        // The auto-select time takes precedence over the send time. Example:
                        // mAutoSelectTime null and mSendTime -1 gives -1, so the job stays out of
                        // the queue.
                        ZAuthorizeSendData authorizeSendData = job.getmAuthorizeSendData();
                        long sendTime = authorizeSendData.mAutoSelectTime != null ?
                        		authorizeSendData.mAutoSelectTime.longValue() :
                        		authorizeSendData.mSendTime;
                        if (sendTime > -1) {
                            // only add to send queue if send time is known
                            addJob(job, false);
                        }
                    }

                } else if (state == StateType.SENDING_PAUSED) {
                    LUIMain.sLogger.log(job, "Job is waiting for next recipient block, add to queue");
                    addJob(job, false);
                } else if (state == StateType.BEING_PROCESSED) {
                    LUIMain.sLogger.log(job, "Job is being processed, set to failed, don't add to queue");
                    jobFailed(job, false, new MessageForUserException("explorer/jobList.msg.systemAbortedDuringJobDelivery"));
                } else {
                    LUIMain.sLogger.log(job, "Job is failed, don't add to queue");
                }
            } else {
                LUIMain.sLogger.log("While initializing send queue: Could not load job with ID " + jobId);
            }
        }

        // load jobs that are concerned with ongoing extended delivery
        try (
        		final Connection conn = LUIMain.getMainDBConnection();
        		final PreparedStatement pstmt = conn.prepareStatement("select " +
        		JobSummariesTable.Col.JOB_ID + " from " + JobSummariesTable.name() + " where " +
                JobSummariesTable.Col.STATE + "=? and " + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE +
                " is not null and " + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE + ">?")
        ) {
        	pstmt.setString(1, StateType.HANDLED_OK.toString());
        	pstmt.setLong(2, System.currentTimeMillis());
        	final ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String jobId = rs.getString(1);
                LUIMain.sLogger.log("Found handled job ID with ongoing extended delivery: " + jobId);
                MailJob job;
                try {
                    job = jobCache.getJob(jobId);
                } catch (InternalServerException e) {
                    // If you cannot retrieve the job, alert the admin to the situation and carry on with the next job
                    LUIMain.sLogger.logAndNotify(
                            "Unable to load job " + jobId +
                            		" while initializing SendQueue. Skipping job. Reason:\r\n" +
                                    Util.getStackTrace(e));
                    continue;
                }
                // A job without an owner is skipped and logged like a job that could not be
                // loaded.
                if (job != null && job.getmOwner() != null) {
                	try {
                		job.getmScheduleInfo().prepareNextSendTimeForExtendedDelivery();
                        addJob(job, false);
                    } catch (ScheduleInfo.ScheduledTimeExceedsExtendedPeriodException e) {
                        LUIMain.sLogger.log(job, "Extended delivery period ended, do not add to queue");
                    } catch (ScheduleInfo.TriggeredExtendedDeliveryEncounteredException e) {
                        LUIMain.sLogger.log(job, "Job with triggered extended delivery, don't add to queue");
                    }
                } else {
                    LUIMain.sLogger.log("While initializing send queue: Could not load job with ID " + jobId);
                }
            }
        }

        // The thread starts only after both passes have filled the queue, so its first locked pass
        // sees every restored job.
        new Thread(this, "SendQueue").start();
    }

    /**
     * Each cycle takes the monitor, pops one due entry, releases the monitor and then processes
     * the job. waitForNext makes the next pass sleep until the head entry is due instead of
     * popping it at once. Example: head due at now+5000, so the job is popped, found early,
     * re-added, and then wait(5000) runs before it is popped again. An interrupt ends the thread.
     */
    public void run() {
        try {
            boolean waitForNext = false;
            while (true) {
                Pair<MailJob, Long> job = null;
                synchronized (this) {
                    while (job == null) {
                        if (waitForNext) {
                            // The head is peeked, not removed. If addJob inserts an earlier entry,
                            // its notifyAll ends this wait early and the new head is taken next.
                            Pair<MailJob, Long> nextJob = mQueue.peekFirst();
                            if (nextJob != null && !mDisabled) {
                                long t = nextJob.mSecond;
                                long wait = t - System.currentTimeMillis();
                                if (wait > 0) {
                                    this.wait(wait);
                                }
                            }
                            // Reset whether the wait timed out or was notified, so the next pass
                            // pops the head.
                            waitForNext = false;
                        } else {
                            if (!mQueue.isEmpty() && !mDisabled) {
                            	job = mQueue.removeFirst();
                                // Deleted jobs are dropped silently. sendJob checks again under
                                // the job's own lock.
                                if (job.mFirst.getmState() == StateType.DELETED) {
                                    job = null;
                                }
                            } else {
                                if (!mDisabled) {
                                    LUIMain.sLogger.log("SendQueue: Empty, waiting for next job");
                                }
                                // Waits with no timeout until addJob or setmDisabled calls
                                // notifyAll.
                                this.wait();
                            }
                        }
                    }
                }

                // Everything below runs outside the monitor, so other threads can still add or
                // remove jobs while one is being sent.
                MailJob mainJob = job.mFirst;

                // Skip jobs whose owner's scope is disabled
                User owner = mainJob.getmOwner();
                // The entry has already been removed, so a job of a disabled scope simply leaves
                // the queue without a state change. addJob applies the same rule.
                if (owner != null && owner.isScopeDisabled()) {
                    LUIMain.sLogger.log(
                            mainJob,
                            "SendQueue: Job's owner scope is disabled due to migration, skipping.");
                    continue;
                }

                long sendTime = job.mSecond;
                long now = System.currentTimeMillis();
                try {
                    // A job that is not yet due is put back quietly. addJob recomputes its time
                    // with getTimeForQueue instead of reusing the popped value.
                    if (sendTime > now) {
                        LUIMain.sLogger.log(
                                mainJob,
                                "Job is next in SendQueue, " +
                                (mainJob.getmAuthorizeSendData().mAutoSelectTime == null ? "delivery" :
                                    "automatic definition") + " at " + new Date(sendTime) + ", waiting.");
                        addJob(mainJob, true);
                        waitForNext = true;
                    } else {
                        // With no auto-select time, this is a plain delivery.
                        if (mainJob.getmAuthorizeSendData().mAutoSelectTime == null) {
                            sendJob(mainJob);
                        } else {
                            // Auto-select time reached: send now, wait for the trigger or re-add to queue
                            LUIMain.sLogger.log(mainJob, "SendQueue: Automatic definition time has arrived, preparing job!");
                            // doAutoSelect replaces the job's authorize data with a newly computed
                            // send time and returns how the job should continue.
                            AutoSelectSettings.DeliveryType deliveryType = doAutoSelect(now, mainJob);

                            // IMMEDIATELY sends now. TRIGGERED leaves the job out of the queue.
                            // Any other type re-queues the job using its new send time.
                            if (deliveryType == AutoSelectSettings.DeliveryType.IMMEDIATELY) {
                                sendJob(mainJob);
                            } else if (deliveryType != AutoSelectSettings.DeliveryType.TRIGGERED) {
                                addJob(mainJob, false);
                                waitForNext = true;
                            }
                        }
                    }
                } catch (Error | RuntimeException | ZXObjectStoreException | InternalServerException t) {
                    jobFailed(mainJob, false, t);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Marks the given job as entering the send queue for either sending out now or in the future.
     *
     * @param quiet true suppresses the log entry for adding the job
     */
    public void addJob(MailJob job, boolean quiet) throws InternalServerException {
        // Only checked when assertions are enabled. HANDLED_OK is allowed only for repeated
        // (extended) delivery.
        assert (job.getmState() == StateType.AUTHORIZED ||
                job.getmState() == StateType.SENDING_PAUSED ||
                job.getmState() == StateType.HANDLED_OK && 
                	job.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL) :
                	"wrong job state";
        
        // Jobs of a disabled scope are never inserted. The method returns without logging the
        // insertion.
        User operator = job.getmOwner();
        if (operator != null && operator.isScopeDisabled()) {
        	LUIMain.sLogger.log(job, "SendQueue: "
        			+ "Job's owner scope is disabled due to migration, "
        			+ "skipping delivery");
            return;
        }
        
        // Currently open extended-delivery jobs have an arbitrary position in
        // the queue (based on the time of the next distribution cycle)
        long t = getTimeForQueue(job);

        // The predecessor set is computed before taking the monitor, so graph loading does not
        // block the queue thread.
        TreeSet<String> predecessorJobs = new JobMessageSequenceGraph(
        		job.getmID(),
        		operator, 
        		DummyConnection.GET_INTERNAL_CONNECTION).getPredecessorJobsRecursively(job.getmID());
        // Insert before the first entry with a later send time; on an equal
        // send time, the job is placed behind its predecessors
        synchronized (this) {
            // Example: queue times [100, 200(A), 200(B), 300], new t=200, and A is a predecessor
            // but B is not. The loop passes A, stops at B and inserts before it, giving [100, A,
            // new, B, 300]. With no predecessor among equal times, the new job goes ahead of them
            // all. If no break happens, the iterator is at the end and the job is appended.
            ListIterator<Pair<MailJob, Long>> iter = mQueue.listIterator();
            while (iter.hasNext()) {
                Pair<MailJob, Long> next = iter.next();
                long sendTime = next.mSecond;
                if (t < sendTime) {
                    // Stepping back makes iter.add place the new entry before next instead of
                    // after it.
                    iter.previous();
                    break;
                }
                if (t == sendTime && (
                        predecessorJobs == null ||
                        !predecessorJobs.contains(next.mFirst.getmID()))) {
                    iter.previous();
                    break;
                }
            }

            if (!quiet) {
                LUIMain.sLogger.log(
                    job,
                    "SendQueue: Adding job to send queue, send at: " + new Date(t));
            }

            iter.add(new Pair<MailJob, Long>(job, t));

            // Wakes run so it re-examines the head, which may now be earlier.
            notifyAll();
        }
    }

    /**
     * Removes given job from the queue.
     */
    public synchronized void removeJob(MailJob job) {
        // Matches by reference, not by ID, and removes only the first match. No notify is sent.
        for (int i = 0; i < mQueue.size(); i++) {
            Pair<MailJob, Long> pair = mQueue.get(i);
            if (pair.mFirst == job) {
                LUIMain.sLogger.log(job, "SendQueue: Removing job");
                mQueue.remove(i);
                break;
            }
        }
    }

    /**
     * Checks if a job with the given ID is still in the queue
     * @return whether there still is a mail job with the given ID in the queue
     */
    public synchronized boolean containsJob(String jobID) {
        // Unlike removeJob, this matches by ID. A null jobID throws NullPointerException.
        for (Pair<MailJob, Long> pair : mQueue) {
            if (jobID.equals(pair.mFirst.getmID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unsynchronized read; the field is volatile.
     */
    public boolean ismDisabled() {
        return mDisabled;
    }

    public synchronized void setmDisabled(boolean disabled) {
        if (disabled) {
            LUIMain.sLogger.log("SendQueue is now disabled");
        } else {
            LUIMain.sLogger.log("SendQueue is now enabled");
        }
        this.mDisabled = disabled;
        // Needed so run leaves its indefinite wait after the queue is re-enabled, and re-checks
        // the flag otherwise.
        notifyAll();
    }

    /**
     * Priority order: the next extended time for an EXTENDED job that is HANDLED_OK, or AUTHORIZED
     * with TRIGGERED schedule; else the auto-select time if set; else the plain send time.
     * Example: a NORMAL job with auto-select time 5000 and send time 9000 queues at 5000.
     */
    private static long getTimeForQueue(MailJob job) {
    	ZAuthorizeSendData authorizeSendData = job.getmAuthorizeSendData();
        if (job.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED && 
        		(job.getmState() == StateType.HANDLED_OK || 
        		(job.getmState() == StateType.AUTHORIZED &&
                job.getmScheduleInfo().getmScheduleType() == ScheduleType.TRIGGERED))) {
            return job.getNextExtendedDeliverySendTime();

        } else if (authorizeSendData.mAutoSelectTime != null) {
            return authorizeSendData.mAutoSelectTime;

        } else {
            return authorizeSendData.mSendTime;
        }
    }

    /**
     * Actually sends out the job. This can either be a standard job or a demo job.
     */
    private static void sendJob(MailJob job) {
        // The authorizer is looked up and its run mode set before any locks are taken.
        User authorizer = LUIMain.getUserCache().getUser(
        		job.getmAuthorizeSendData().mSendAuthorizerUserRef);
        if (authorizer != null){
            authorizer.determineRunMode();
        }
        // The gatekeeper is entered before the job's write lock. The DELETED check repeats under
        // the lock because the job may have been deleted after run dequeued it.
        try (
        		Gatekeeper gum = LUIMain.GATEKEEPER.enter();
        		Sync.Lock jobLock = Sync.getWriteLock(job);
        ) {
            if (job.getmState() == StateType.DELETED) {
                return;
            }

            LUIMain.sLogger.log(job, "SendQueue: Send time has arrived, sending now!");
            if (job.ismDemoJob()) {
                sendDemoJob(job);
            } else {
                sendStandardJob(job, authorizer);
            }
        }
    }

    private static void sendStandardJob(MailJob job, User authorizer) {
        assert !job.ismDemoJob();
        // HANDLED_OK marks an extended-delivery cycle. The send date, tracking registration, state
        // change and summary updates are skipped, and the existing tracker reference is reused.
        boolean extendedDelivery = job.getmState() == StateType.HANDLED_OK;
        try {
            int jobTrackingRef = -1;

            if (!extendedDelivery) {
            	Date date = new Date();
            	// The assignment inside the assert runs only when assertions are enabled.
            	// Comparing with a new Object is always true, so the assert itself never fails.
            	assert (date = DevelopmentUtil.getFakeSampleDataGenerationSendDate(date, job)) != new Object();
                job.setmSendDate(date);
            }

            // Runs after the send date is set, so a job failed here keeps that send date.
            validateJobBeforeSending(job, authorizer);

            if (extendedDelivery) {
                if (job.isTrackingOn()) {
                	jobTrackingRef = job.getmTrackerJobRef();
                }
            } else {
                // Set up job
                if (job.isTrackingOn()) {
                	// Tracking is registered or updated first, and the returned reference is
                	// stored on the job before the state change is saved.
                	jobTrackingRef = JobsTable.get().registerOrUpdateTrackingInfoForJob(
                				job.getmTrackerJobRef(),
                                job.getmID(),
                                job.getmFullID(),
                                job.getmSendDate().getTime(),
                                job.getTrackingType());
                    job.setmTrackerJobRef(jobTrackingRef);
                }
                // Stored before mails go out, so a job still in this state at the next startup is
                // failed by the constructor instead of being resent.
                job.setmState(StateType.BEING_PROCESSED);
                job.store();
            }

            if (!extendedDelivery) {
                // Update job summaries
                JobCache jobCache = LUIMain.getJobCache();
                jobCache.updateJobSummary(
                        job, DummyConnection.GET_INTERNAL_CONNECTION);
                // The parent A/B split summary is refreshed too, when one exists.
                String abSplitJobId = ABSplitJob.getParentABSplitJobID(job
                        .getmID());
                if (abSplitJobId != null) {
                    jobCache.updateABSplitJobSummary(abSplitJobId);
                }
            }

            boolean forceForegroundDistribute = LUIMain.isForceForegroundDistribute();
            if (forceForegroundDistribute) {
                LUIMain.sLogger.log(job,
                    "Delivering mail job with background distribution DISABLED according to lui.ini setting. " +
                    "This may cause other clients to block while LISTSERV delivers this mail job.");
            }

            // Send mails
            LoginStatusProcessor.ZStandardServerStatus status = authorizer.getStandardServerStatus();
            // authorizer is non-null here because validation throws otherwise.
            assert status != null;
            RecipientsBase recipients = job.getmRecipients();
            // Background distribution is used only when the server supports it and the setting
            // does not force foreground delivery.
            MailJobSender sender = new MailJobSender(
                    job,
                    recipients,
                    authorizer,
                    jobTrackingRef,
                    status.mAntiVirusSupported,
                    (status.mBackgroundDistributeSupported && !forceForegroundDistribute),
                    null,
                    null,
                    null
            );
            sender.startSendingAndContinue();
        } catch (MessageForUserException e) {
            // In an extended cycle, errors are only logged and the job stays HANDLED_OK. Only
            // first deliveries are failed.
            if (extendedDelivery) {
                LUIMain.sLogger.log(job, "Problem while processing potential new recipients during extended delivery period: "
                        + Util.format(LUIMain.getDefaultBundle(), e.getMessageKey(), e.getMergeValues()));
            } else {
                jobFailed(job, false, e);
            }
        } catch (Error | RuntimeException | ZXObjectStoreException | InternalServerException | SQLException | ZXRemoteException e) {
            // Non-message errors in an extended cycle are logged and also notified.
            if (extendedDelivery) {
                LUIMain.sLogger.logAndNotify(job, "Problem while processing potential new recipients during extended delivery period: "
                        + Util.getStackTrace(e));
            } else {
                jobFailed(job, false, e);
            }
        }
    }

    private static void sendDemoJob(MailJob job) {
        assert job.ismDemoJob();

        // process every demo job as if it were sent out
        job.setmSendDate(new Date());
        // Demo jobs are closed as OK without mailing anything.
        markDemoJobAsSent(job);
    }

    /**
     * Checks if the job can be sent (allegiance of authorizer).
     * @throws MessageForUserException if the job cannot be sent
     */
    private static void validateJobBeforeSending(MailJob job, User authorizer) throws MessageForUserException {
        // A missing authorizer and an authorizer outside the owner's scope each fail the job with
        // a user-facing message key.
        if (authorizer == null) {
            throw new MessageForUserException("app.err.sendExceptionAuthorizerNotFound");
        }

        // don't send if the authorizer is not in the same scope as the job's owner
        if (!authorizer.isSameScope(job.getmOwner())) {
            throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");
        }
    }
    
    /**
     * Picks the parent A/B split's best variant and copies its settings into the child. It then
     * computes the child's send time from the parent's auto-select settings, stores the child and
     * its summary, and records the variant as the parent's copy source. Locks are taken in this
     * order: gatekeeper, per-owner multi-job lock, parent, child, best variant. It returns the
     * configured delivery type for run to act on.
     */
    @NotNull
    public static AutoSelectSettings.DeliveryType doAutoSelect(long now, MailJob childJob) 
			throws InternalServerException, ZXObjectStoreException {
    	final JobCache jobCache = LUIMain.getJobCache();
		ABSplitJob mutantJob = jobCache.getParentABSplitJob(childJob);
		// The best variant is chosen before any locks are taken.
		MailJob autoSelectJob = mutantJob.determineBestVariant();
		
		try (Gatekeeper gum = LUIMain.GATEKEEPER.enter();
        		Sync.Lock variantPoolLock = Sync.getLock(
        				JobCache.MULTI_JOB_LOCK,
        				childJob.getmOwner());
        		Sync.Lock mutantJobLock = Sync.getWriteLock(mutantJob);
        		Sync.Lock childJobLock = Sync.getWriteLock(childJob);
        		Sync.Lock bestVariantLock = Sync.getWriteLock(autoSelectJob);
        ) {
			// Copy the best variant's settings to this job
			childJob.copyVariantSettings(
					autoSelectJob, autoSelectJob, true);
			
			// Compute the send time in the variant's time zone, or in the
			// owner's preferred time zone if the variant has no send time
			ScheduleInfo schedInfo = autoSelectJob.getmScheduleInfo(); 
			GregorianCalendar schedTime = schedInfo.getmSendTime();
			// Uses the variant's own send-time zone, or the owner's preferred zone when the
			// variant has no send time.
			TimeZone tzToUse = schedTime == null ? 
					TimeZoneUtil.getPreferredTimeZone(childJob.getmOwner()) :
						schedTime.getTimeZone(); 
			AutoSelectSettings settings = mutantJob.getmAutoSelectSettings();
			// The variant's send date must be set; a null date throws NullPointerException, which
			// run turns into a failed job.
			long sendTime = settings.getSendTime(
					now, autoSelectJob.getmSendDate().getTime(), tzToUse);
			childJob.setmAuthorizeSendData(new ZAuthorizeSendData(
					sendTime, autoSelectJob.getmAuthorizeSendData().mSendAuthorizerUserRef));
			childJob.store();
			jobCache.updateJobSummary(childJob, DummyConnection.GET_INTERNAL_CONNECTION);
			// Both copy-source IDs on the parent now point to the chosen variant.
			mutantJob.setMessageBodyMainJobCopySourceID(autoSelectJob.getmID());
			mutantJob.setRestOfModelMainJobCopySourceID(autoSelectJob.getmID());
			mutantJob.store(mutantJob.getmID());
	    	
	    	// The settings object is the one read before the locks; only its delivery type is
	    	// returned.
	    	return settings.mDeliveryType;
		}
    }
    
    /**
     * Records a send failure. Errors while storing it are caught here, so callers in the
     * constructor and in run continue with the next job.
     */
    public static void jobFailed(
    		@NotNull MailJob job, 
    		boolean failCloseFailed, 
    		@NotNull Throwable t) {
    	try (Gatekeeper gum = LUIMain.GATEKEEPER.enter()) {
	        ZErrorInfo errorInfo;
	        // User-facing messages are logged with their key and merge values. Any other throwable
	        // notifies and stores its stack trace under the generic send-exception key.
	        if (t instanceof MessageForUserException mex) {
	            LUIMain.sLogger.log(job, "Sending failed : "
	                    + Util.format(LUIMain.getDefaultBundle(),
	                    		mex.getMessageKey(),
	                    		mex.getMergeValues()));
	            errorInfo = new ZErrorInfo(
	            		mex.getMessageKey(), mex.getMergeValues());
	        } else {
	            LUIMain.sLogger.logAndNotify(job, "Sending failed with exception " + Util.getStackTrace(t));
	            errorInfo = new ZErrorInfo("app.err.sendException", Util.getStackTrace(t));
	        }
	
	        // The close path fills in the send date from the scheduled time when none is set. If
	        // the schedule has no send time, the date stays null.
	        if (failCloseFailed) {
	        	// Use the scheduled send time as send date if none is set yet,
	        	// then close the job as failed
	        	if (job.getmSendDate() == null) {
		            GregorianCalendar calendar = job.getmScheduleInfo().getmSendTime();
					if (calendar != null) {
						job.setmSendDate(calendar.getTime());
					}
	        	}
	    		job.closeAsFailed(null, errorInfo);
	        } else {
	            // The plain path sets FAILED, stores the job, and refreshes its summary and any
	            // parent A/B split summary.
	            job.setmState(StateType.FAILED);
	            job.setmSendFailureDescription(errorInfo);
	            job.store();
	            LUIMain.getJobCache().updateJobSummary(
	                    job, DummyConnection.GET_INTERNAL_CONNECTION);
	            String abSplitJobId = ABSplitJob.getParentABSplitJobID(
	            		job.getmID());
	            if (abSplitJobId != null) {
	                LUIMain.getJobCache().updateABSplitJobSummary(
	                		abSplitJobId);
	            }
	        }
	
    	} catch (ZXObjectStoreException | InternalServerException e) {
    		LUIMain.sLogger.logAndNotify(
    				job, "Severe error when trying to set job to FAILED: " + Util.getStackTrace(e));
    	}
    }

    private static void markDemoJobAsSent(MailJob job) {
        try {
            // A failure to close is logged, not rethrown, so the queue thread goes on.
            job.closeAsOK(null, null);
            LUIMain.sLogger.log(job, "done (demo sending only)");
        } catch (InternalServerException e) {
        	e.logException(LUIMain.sLogger,
        			job, null, "Severe error when trying to set demo-job to HANDLED");
        }
    }
}
