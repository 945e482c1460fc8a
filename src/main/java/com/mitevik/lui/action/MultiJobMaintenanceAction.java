package com.mitevik.lui.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.Collection;
import java.util.Vector;

/**
 * Base class for single update actions that perform equal operation for a list of jobs.
 * Implements job ID validation.
 */
public abstract class MultiJobMaintenanceAction
        extends ExceptionAwareAction
{
    /**
     * Validation method.
     *
     * @param aJobIDs       List of IDs supplied by user.
     * @param aRight        Right which must be hold by the user for any single job to pass the validation.
     *                      May be <code>null</code> indicating that's sufficient to be an administrator.
     * @param aUser         User object.
     * @param aJobList      Job list which is treated as the one to which jobs from the supplied IDs belong.
     * @return    Vector of valid IDs (subset of supplied IDs).
     * @throws InternalServerException    Dev error.
     * @throws InvalidJobIDsFoundException    Checked exception to join found invalid jobs in.
     */
    protected Vector<String> determineValidJobs(Collection<String> aJobIDs, UserRightType aRight,
                                                User aUser,
                                                JobList aJobList) throws InternalServerException,
                                                                            InvalidJobIDsFoundException
    {
        // Each ID falls into exactly one outcome: dropped silently, one of the three failure
        // lists, or the valid list. The checks run in order: existence, rights, scope visibility,
        // subclass policy.
        JobCache cache = LUIMain.getJobCache();
        Vector<String> validJobs = new Vector<String>();
        StringBuilder autorepeatFail = null;
        StringBuilder visibilityFail = null;
        StringBuilder rightFail = null;
        for (String jobID : aJobIDs) {
            MailJob job = cache.getJob(jobID);
            if (job == null) {
                // invalid job IDs are going to be dropped silently
            } else if (aRight != null && !aUser.hasRightForJob(jobID, aRight)
                    || aRight == null && !aUser.isAdmin()) {
                // rights
                if (rightFail == null) {
                    // Failure lists are joined with ", ", for example "12, 15, 20".
                    rightFail = new StringBuilder(jobID);
                } else {
                    rightFail.append(", ").append(jobID);
                }
            } else if (job.isVisibleToDisabledScope()) {
                // scope availability
                if (visibilityFail == null) {
                    visibilityFail = new StringBuilder(jobID);
                } else {
                    visibilityFail.append(", ").append(jobID);
                }
            } else if (isMultiJobActionAllowedForJobId(aJobList, job.getmID())) {
                // base
                String parentABSplitJobID = job.getParentABSplitJobID();
                // An A/B split sub job is dropped silently when a job already accepted starts with
                // the parent's ID, including the parent itself. Which sibling survives therefore
                // depends on the iteration order of aJobIDs.
                if (parentABSplitJobID != null) {
                    // special case for A/B split "sub jobs"
                    boolean abWouldBeDone = false;
                    for (String newJobID : validJobs) {
                        if (newJobID.startsWith(parentABSplitJobID)) {
                            abWouldBeDone = true;
                            break;
                        }
                    }
                    if (!abWouldBeDone) {
                        validJobs.add(jobID);
                    }
                } else {
                    // autorepeat child job dropping
                    if (job.getmAutoRepeatChainID() != null) {
                        // Only the root of an auto-repeat chain is accepted. A child is reported
                        // only when the subclass disallows children. Otherwise it is neither
                        // accepted nor reported.
                        if (cache.getJobSummary(jobID, DummyConnection.GET_INTERNAL_CONNECTION).ismAutoRepeatChainRoot()) {
                            validJobs.add(jobID);
                        } else if (!isMultiJobActionAllowedForAutoRepeatChildJobs(aJobList)) {
                            if (autorepeatFail == null) {
                                autorepeatFail = new StringBuilder(jobID);
                            } else {
                                autorepeatFail.append(", ").append(jobID);
                            }
                        }
                    } else {
                        validJobs.add(jobID);
                    }
                }
            }
        }

        // Any rejection throws, even when some IDs passed. The valid subset travels in the
        // exception. Empty input returns an empty vector.
        if (autorepeatFail != null || visibilityFail != null || rightFail != null) {
            throw new InvalidJobIDsFoundException(autorepeatFail, visibilityFail, rightFail, validJobs);
        }
        return validJobs;
    }

    /**
     * Immediate validation helper. Separated for use in subclasses.
     *
     * @param aJobList      Job list.
     * @param aJobID        Job ID.
     * @return              <code>true</code> according to the multi-job usage incorporation policies.
     * @throws InternalServerException    Dev error.
     */
    protected boolean isMultiJobActionAllowedForJobId(JobList aJobList, String aJobID)
            throws InternalServerException
    {
        // Default policy accepts every job. Subclasses override it to narrow the selection.
        return true;
    }

    /**
     * Immediate validation helper. Separated for use in subclasses.
     *
     * @param aJobList      Job list.
     * @return              <code>true</code> according to the multi-job usage incorporation policies.
     */
    protected boolean isMultiJobActionAllowedForAutoRepeatChildJobs(JobList aJobList)
    {
        // Default allows auto-repeat children, so by default they are silently omitted rather than
        // reported.
        return true;
    }

    /**
     * Carries the rejected IDs per reason together with the IDs that did pass.
     */
    protected static class InvalidJobIDsFoundException
            extends Exception
    {
        /** Comma separated IDs of rejected auto-repeat child jobs, {@code null} if there are none. */
        public final String mListOfInvalidAutoRepeatChildJobIDs;
        /** Comma separated IDs of rejected jobs visible to a disabled scope, {@code null} if there are none. */
        public final String mListOfInvalidJobsVisibleToDisabledScope;
        public final String mListOfInvalidJobsWithInsufficientRights;
        /**
         * The same vector instance built during validation.
         */
        public final Vector<String> mListOfValidJobs;

        protected InvalidJobIDsFoundException(StringBuilder autoRepeat, StringBuilder visibility,
                                              StringBuilder aRight, Vector<String> aListOfValidJobs) {
            mListOfInvalidAutoRepeatChildJobIDs = (autoRepeat == null ? null : autoRepeat.toString());
            mListOfInvalidJobsVisibleToDisabledScope = (visibility == null ? null : visibility.toString());
            mListOfInvalidJobsWithInsufficientRights = (aRight == null ? null : aRight.toString());
            mListOfValidJobs = aListOfValidJobs;
        }
    }
}
