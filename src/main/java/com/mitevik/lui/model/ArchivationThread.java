package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ArchiveJobAction;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.ArchivableJob;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.v06.JobListType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Thread that archives jobs: each job (a mail job, or an A/B split job with all its variants) is
 * written into its own zip file "archive-&lt;date&gt;---&lt;job ID&gt;.zip" in the archive folder,
 * where ImportThread finds it again, and is then deleted. It archives either the jobs selected in
 * a job list, one A/B split job, or (without arguments, after a backup) every handled job whose
 * auto archive age has passed since it was sent.
 */
public class ArchivationThread extends Thread {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Jobs (or A/B split jobs) to archive; null means the handled jobs due for auto archiving.
     */
    private final Collection<String> mSelectedJobIDs;
    private final ABSplitJob mABSplitJob;
    private final User mUser;
    private final ProgressReporter mReporter;
    private File mArchiveFolder;
    private StringBuilder mJobsWithError;

    /**
     * Auto archiving of all handled jobs whose auto archive age has passed.
     */
    public ArchivationThread() {
        this(null, null, null, null);
    }

    /**
     * Archives the jobs selected in the job list, as far as the user may archive them (an administrator all of them).
     */
    public ArchivationThread(JobList pJobList, User pUser, ProgressReporter pReporter) {
        this(new TreeSet<>(pJobList.getSelectedJobs()), null, pUser, pReporter);
    }

    /**
     * Archives the A/B split job with all its variants.
     */
    public ArchivationThread(ABSplitJob pABSplitJob, ProgressReporter pReporter) {
        this(null, pABSplitJob, null, pReporter);
    }

    private ArchivationThread(Collection<String> pSelectedJobIDs, ABSplitJob pABSplitJob, User pUser, ProgressReporter pReporter) {
        super("Archivation");
        mSelectedJobIDs = pSelectedJobIDs;
        mABSplitJob = pABSplitJob;
        mUser = pUser;
        mReporter = pReporter;

        // the same folder as ImportThread and the job list's archive view use
        String lArchiveFolderName = (String) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.JOB_ARCHIVE_FOLDER);
        if (lArchiveFolderName == null) {
            lArchiveFolderName = "archive";
        }
        mArchiveFolder = new File(lArchiveFolderName);
        if (!mArchiveFolder.isAbsolute()) {
            mArchiveFolder = new File(LUIMain.getHome(), lArchiveFolderName);
        }
    }

    @Override
    public void run() {
        try (Gatekeeper gp = LUIMain.GATEKEEPER.enter()) {
            if (mABSplitJob != null) {
                archive(mABSplitJob);
            } else if (mSelectedJobIDs != null) {
                archiveSelectedJobs();
            } else {
                archiveJobsDueForAutoArchiving();
            }
            if (mReporter != null) {
                if (mJobsWithError != null) {
                    ActionErrors lErrors = new ActionErrors();
                    lErrors.add("errors", new ActionError("selectedJobsToArchive.err.jobsWithErrorDuringArchivation", mJobsWithError.toString()));
                    mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error when trying to archive jobs");
                    mReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, lErrors);
                    mReporter.fail();
                } else if (!mReporter.isFailed()) {
                    mReporter.setInternalComplete();
                }
            }
        } catch (Throwable t) {
            LUIMain.sLogger.logAndNotify("Error during job archivation: " + Util.getStackTrace(t));
            if (mReporter != null) {
                mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error archiving jobs");
                mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
                mReporter.fail();
            }
        }
    }

    /**
     * Variants of an A/B split job are archived with their whole A/B split job, once.
     */
    private void archiveSelectedJobs() {
        JobCache lJobCache = LUIMain.getJobCache();
        TreeSet<String> lArchivedABSplitJobIDs = new TreeSet<>();
        for (String lJobID : mSelectedJobIDs) {
            try {
                String lParentID = ABSplitJob.getParentABSplitJobID(lJobID);
                AbstractJob lJob;
                if (lParentID != null) {
                    lJob = (lArchivedABSplitJobIDs.add(lParentID) ? lJobCache.getABSplitJob(lParentID) : null);
                } else {
                    lJob = lJobCache.getJob(lJobID);
                }
                if (lJob != null) {
                    if (mUser != null && !mUser.isAdmin() && !((ArchivableJob) lJob).canBeArchivedByThisUser(mUser)) {
                        LUIMain.sLogger.log(mUser, "Job " + lJobID + " not archived: insufficient user rights");
                        rememberJobIDWithError(lJobID);
                    } else {
                        archive(lJob);
                    }
                }
            } catch (Exception e) {
                LUIMain.sLogger.logAndNotify("Error during archivation of job " + lJobID + ": " + Util.getStackTrace(e));
                rememberJobIDWithError(lJobID);
            }
            try {
                ((SimpleCompletionReporter) mReporter).nextStepCancelAware();
            } catch (SimpleCompletionReporter.ProgressCancelledException e) {
            }
        }
    }

    /**
     * A handled job is due when its auto archive threshold (its own, or else the default of its
     * owner's scope) in days has passed since its send date. An A/B split job is due when all its
     * variants are handled and the variant found is due.
     */
    private void archiveJobsDueForAutoArchiving() throws InternalServerException {
        JobCache lJobCache = LUIMain.getJobCache();
        TreeSet<String> lHandledABSplitJobIDs = new TreeSet<>();
        long lNow = System.currentTimeMillis();
        // the IDs are read first, as archived jobs are deleted from the tables the iterator reads
        Vector<String> lJobIDs = new Vector<>();
        Iterator<String> lHandledJobs = JobCache.getHandledJobs(null, new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS));
        while (lHandledJobs.hasNext()) {
            lJobIDs.add(lHandledJobs.next());
        }
        for (String lJobID : lJobIDs) {
            try {
                MailJob lJob = lJobCache.getJob(lJobID);
                if (lJob == null || lJob.getmState().mMatchingJobList != JobListType.HANDLED || lJob.getmSendDate() == null) {
                    continue;
                }
                int lThreshold = lJob.getmAutoArchiveThreshold();
                if (lThreshold == 0) {
                    lThreshold = ArchivableJob.getDefaultAutoArchiveAge(lJob.getmOwner());
                }
                if (lThreshold == Integer.MAX_VALUE || lNow - lJob.getmSendDate().getTime() < lThreshold * MILLIS_PER_DAY) {
                    continue;
                }
                String lParentID = ABSplitJob.getParentABSplitJobID(lJobID);
                if (lParentID == null) {
                    archive(lJob);
                } else if (lHandledABSplitJobIDs.add(lParentID)) {
                    ABSplitJob lABSplitJob = lJobCache.getABSplitJob(lParentID);
                    if (lABSplitJob != null && lABSplitJob.getVariantJobState() == ABSplitJob.CombinedJobState.HANDLED) {
                        archive(lABSplitJob);
                    }
                }
            } catch (Exception e) {
                LUIMain.sLogger.logAndNotify("Error during auto archivation of job " + lJobID + ": " + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Writes the job into a new archive file and deletes it. If the archive cannot be written
     * completely, the file is removed and the job stays.
     */
    private void archive(AbstractJob pJob) throws Exception {
        String lTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        if (!mArchiveFolder.isDirectory() && !mArchiveFolder.mkdirs()) {
            throw new IOException("Unable to create archive folder " + mArchiveFolder);
        }
        File lArchiveFile = new File(mArchiveFolder, ArchiveJobAction.ARCHIVE_FILENAME_PREFIX + lTimestamp
            + ArchiveJobAction.ARCHIVE_FILENAME_JOB_ID_SEPARATOR + pJob.getmID() + ".zip");
        boolean lComplete = false;
        try (Connection lConnection = LUIMain.getMainDBConnection();
             JobArchiver.ZTempTableInfo lTempTables = new JobArchiver.ZTempTableInfo(lConnection);
             ZipOutputStream lZipOut = new ZipOutputStream(new FileOutputStream(lArchiveFile))) {
            LUIMain.sLogger.log(pJob, "Start archiving job to file " + lArchiveFile.getName());
            if (pJob instanceof ABSplitJob) {
                new ABSplitJobArchiver((ABSplitJob) pJob).doArchive(lZipOut, lConnection, MailJobArchiveOutputStream.AB_SPLIT_JOB_FILENAME,
                    new TreeSet<>(), null, true, lTempTables, false);
            } else {
                MailJob lMailJob = (MailJob) pJob;
                lMailJob.addEntryToJournal(lMailJob.getmOwner(), MailJobComponentLifeCycleEvent.JOB_ARCHIVED, null, null);
                new MailJobArchiver(lMailJob).doArchive(lZipOut, lConnection, MailJobArchiveOutputStream.JOB_FILENAME,
                    new TreeSet<>(), null, true, lTempTables, false);
            }
            lComplete = true;
        } finally {
            if (!lComplete) {
                lArchiveFile.delete();
            }
        }

        // A job that cannot be deleted stays, and so its archive file must go
        JobCache lJobCache = LUIMain.getJobCache();
        boolean lForce = (mUser == null || mUser.isAdmin());
        try {
            if (pJob instanceof ABSplitJob) {
                lJobCache.deleteABSplitJob(pJob.getmID(), lForce, mUser);
            } else {
                lJobCache.deleteJob(pJob.getmID(), lForce, mUser);
            }
        } catch (Exception | Error e) {
            lArchiveFile.delete();
            throw e;
        }
        LUIMain.sLogger.log(pJob, "Job archived to file " + lArchiveFile.getName() + " and deleted");
    }

    private void rememberJobIDWithError(String pJobID) {
        if (mJobsWithError == null) {
            mJobsWithError = new StringBuilder(pJobID);
        } else {
            mJobsWithError.append(", ").append(pJobID);
        }
    }
}
