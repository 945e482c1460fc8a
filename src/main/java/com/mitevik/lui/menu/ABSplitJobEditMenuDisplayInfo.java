/*
 * Snapshots what an edit menu for an A/B split job should offer the current user. The constructor
 * reads the main job, the variant jobs and the user's rights for the first variant job, and folds
 * them into final flags. isVisible and the ParentJobInfo getters then only read those flags, so
 * the values reflect the job and rights as they were at construction, and a new instance is needed
 * to see later changes.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.JobListType;

import java.util.Iterator;

public class ABSplitJobEditMenuDisplayInfo implements ParentJobInfo {
    /**
     * Null when the split job had no main job at construction; otherwise the main job's ID.
     */
    public final String mMainJobID;

    public final boolean mSplitCompleted;
    public final boolean mIsMainJobAuthorized;
    public final boolean mIsMainJobTriggerable;
    public final boolean mIsMainJobReadyForAuthorize;
    public final boolean mIsIndividualVariantDelivery;
    public final boolean mIsReopenPossible;
    public final boolean mIsClosePossible;
    public final boolean mHasAuthorizeRight;
    public final boolean mHasChangeJobInfoRight;
    public final boolean mHasAuthorizedVariants;
    public final boolean mHasTriggerableVariants;
    public final boolean mIsTeamCollaborationVisible;
    public final boolean mIsDeleteVisible;
    public final boolean mIsArchiveVisible;
    public final boolean mAutoSelectPossible;
    public final boolean mAreAllVariantsHandled;
    public final boolean mIsReadyForVariantAuthorize;


    /**
     * Fills every final flag in one pass; the delete and trigger flags are computed into locals
     * first because they need loops over the jobs before being assigned.
     */
    public ABSplitJobEditMenuDisplayInfo(@NotNull ABSplitJob splitJob,
                                         @NotNull User currentUser) throws InternalServerException {
        final MailJob mainJob = splitJob.getmMainJob();
        final MailJob anyVariantJob = splitJob.getFirstVariantJob();
        final MailJob authorizedVariantJob = splitJob.getFirstVariantJobWithState(StateType.AUTHORIZED);
        // Rights are looked up for the first variant job only and stand for the whole split job;
        // when there is no variant job, null is passed to every User.checkRights call below.
        final UserRightType rights = anyVariantJob == null ? null : currentUser.getRightsForJob(anyVariantJob.getmID());

        final boolean deleteNewRights = User.checkRights(UserRightType.DELETE_NEW, rights);
        final boolean deleteHandledRights = User.checkRights(UserRightType.DELETE_HANDLED, rights);

        // Delete starts enabled if either delete right is held, and each job from getJobs can then
        // only narrow it.
        boolean deleteEnabled = deleteNewRights || deleteHandledRights;

        if (deleteEnabled) {
            final Iterator variantJobs = splitJob.getJobs();
            // Stops at the first job that fails: a NEW job needs DELETE_NEW, any other job must be
            // in the HANDLED list and needs DELETE_HANDLED. Example: holding only DELETE_NEW with
            // jobs NEW then a handled one, the second job turns the flag false and the loop ends.
            while (deleteEnabled && variantJobs.hasNext()) {
                final MailJob vJob = (MailJob)variantJobs.next();
                final StateType state = vJob.getmState();
                if (state == StateType.NEW) {
                    deleteEnabled = deleteNewRights;
                } else {
                    // Only "handled" jobs can be deleted besides new jobs.
                    deleteEnabled = (state.mMatchingJobList == JobListType.HANDLED) && deleteHandledRights;
                }
            }
        }

        // Stays false unless some variant is AUTHORIZED. With individual variant delivery any
        // triggerable variant is enough, found by a scan that stops at the first hit; otherwise
        // only the first authorized variant is asked.
        boolean hasTriggerableVariant = false;
        if (authorizedVariantJob != null) {
            if (splitJob.ismIndividualVariantDelivery()) {
                final Iterator variantJobs = splitJob.getVariantJobs();
                while (!hasTriggerableVariant && variantJobs.hasNext()) {
                    final MailJob vJob = (MailJob)variantJobs.next();
                    hasTriggerableVariant = vJob.isTriggerable();
                }
            } else {
                hasTriggerableVariant = authorizedVariantJob.isTriggerable();
            }
        }

        if (mainJob != null) {
            final StateType mainJobState = mainJob.getmState();
            // With a main job, archive depends on the main job's state alone, not on the variants.
            mIsArchiveVisible = deleteHandledRights && (mainJobState.mMatchingJobList == JobListType.HANDLED);

            mMainJobID = mainJob.getmID();
            mIsMainJobAuthorized = (mainJobState == StateType.AUTHORIZED);
            mIsMainJobTriggerable = mainJob.isTriggerable();
            mIsMainJobReadyForAuthorize = splitJob.isReadyForMainJobAuthorize();
        } else {
            // Without a main job, archive is visible only if all variants are handled.
            boolean arcVisible = deleteHandledRights;
            if (arcVisible) {
                final Iterator variantJobs = splitJob.getVariantJobs();
                while (arcVisible && variantJobs.hasNext()) {
                    final MailJob vJob = (MailJob)variantJobs.next();
                    final StateType state = vJob.getmState();
                    arcVisible = (state.mMatchingJobList == JobListType.HANDLED);
                }
            }
            mIsArchiveVisible = arcVisible;

            // No main job means nothing can be authorized or triggered at the main level, so all
            // main-job flags are false.
            mMainJobID = null;
            mIsMainJobAuthorized = false;
            mIsMainJobTriggerable = false;
            mIsMainJobReadyForAuthorize = false;
        }

        mSplitCompleted = splitJob.isSplitCompleted();
        mIsIndividualVariantDelivery = splitJob.ismIndividualVariantDelivery();
        mIsClosePossible = splitJob.isClosePossible();
        mIsReopenPossible = splitJob.isReopenPossible();
        mHasAuthorizeRight = User.checkRights(UserRightType.AUTHORIZE, rights);
        mHasChangeJobInfoRight = User.checkRights(UserRightType.CHANGE_JOB_INFO, rights);
        mHasAuthorizedVariants = (authorizedVariantJob != null);
        mHasTriggerableVariants = hasTriggerableVariant;
        mIsDeleteVisible = deleteEnabled;
        // Team collaboration needs both group scope on the user and the ASSIGN right for the job.
        mIsTeamCollaborationVisible = currentUser.isGroupScope() &&
                                          User.checkRights(UserRightType.ASSIGN, rights);
        mAutoSelectPossible = splitJob.isAutoSelectPossible(currentUser);
        // True only when the combined state of all variant jobs is HANDLED.
        mAreAllVariantsHandled = (splitJob.getVariantJobState() == ABSplitJob.CombinedJobState.HANDLED);
        mIsReadyForVariantAuthorize = splitJob.isReadyForVariantAuthorize();
    }


    @SuppressWarnings("RedundantIfStatement")
    public boolean isVisible(
        @NotNull final OngoingJobMenuEntry entry) {
        switch (entry) {
            // The ternaries group as (mHasAuthorizeRight && mAreAllVariantsHandled) ? main flag :
            // variant flag. Example: right held and all variants handled returns
            // mIsMainJobTriggerable; if either is false, mHasTriggerableVariants is returned.
            case TRIGGER:
                // If all variant jobs are handled, the main job decides; otherwise the triggerable variants do.
                return mHasAuthorizeRight && mAreAllVariantsHandled
                        ? mIsMainJobTriggerable
                        : mHasTriggerableVariants;
            // Stop, resume and retry are never offered for a split job.
            case STOP:
                return false;
            case RESUME:
            case RETRY:
                return false;
            // Reopen and close need the authorize right plus the split job's own permission
            // captured at construction.
            case REOPEN:
                return mHasAuthorizeRight && mIsReopenPossible;
            case CLOSE:
                return mHasAuthorizeRight && mIsClosePossible;
            case REVOKE:
                // Show option for entire split job (if all are handled) or for individual variants
                // (if there are any authorized ones).
                return mHasAuthorizeRight && mAreAllVariantsHandled
                        ? mIsMainJobAuthorized
                        : mHasAuthorizedVariants;

        }
        // Reached only for an entry constant that the switch does not handle.
        throw new Error("Unknown menu entry");
    }


    @Override
    public String getMainJobID() {
        return mMainJobID;
    }


    @Override
    public boolean isSplitCompleted() {
        return mSplitCompleted;
    }


    @Override
    public boolean isIndividualVariantDelivery() {
        return mIsIndividualVariantDelivery;
    }


    @Override
    public boolean isReopenPossible() {
        return mIsReopenPossible;
    }


    @Override
    public boolean isClosePossible() {
        return mIsClosePossible;
    }


    @Override
    public boolean isMainJobAuthorized() {
        return mIsMainJobAuthorized;
    }

}
