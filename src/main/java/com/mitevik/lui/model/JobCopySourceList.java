/*
 * Prepares three filtered job lists a user may pick a copy source from: new, unhandled and handled
 * jobs from JobCache. Each list reads in descending job id order within the user's scope,
 * optionally joined by the AB split jobs of the same list type, and all three pass through one
 * shared filter. The getters hand back the same iterator objects each time, so walking one
 * advances it for every caller and nothing restarts it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareFilter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.FilteredExceptionAwareIterator;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.v06.JobListType;

import javax.servlet.http.HttpSession;

public class JobCopySourceList {
    private FilteredExceptionAwareIterator<JobSummary> mNewJobsIterator;
    private FilteredExceptionAwareIterator<JobSummary> mUnhandledJobsIterator;
    private FilteredExceptionAwareIterator<JobSummary> mHandledJobsIterator;


    public JobCopySourceList(final User user, final boolean showAllBBaseJobTypes, final boolean showABSplitVariantJobs, final boolean yesRSSJobs, final MailJob jobToBeCopied, final ABSplitJob abSplitJob, final HttpSession session)
        throws InternalServerException {
        // Keeps a summary only if it is non-null, is not an AB split variant unless
        // showABSplitVariantJobs, is not abSplitJob itself, and, unless yesRSSJobs, is not
        // jobToBeCopied; e.g. copying job X with yesRSSJobs false hides X from all three lists.
        ExceptionAwareFilter<JobSummary> filter = (element) -> {
            JobSummary jobSummary = element;
            return jobSummary != null
                   && (showABSplitVariantJobs || !ABSplitJob.isVariantJobID(jobSummary.getmJobID()))
                   && (abSplitJob == null || !jobSummary.getmJobID().equals(abSplitJob.getmID()))
                   && (yesRSSJobs || jobToBeCopied == null || !jobSummary.getmJobID().equals(jobToBeCopied.getmID()));
        };
        ZCacheScopeFilterSettings scopeFilterSettings = ZCacheScopeFilterSettings.createForUser(user);

        JobSummaryIterator iterator = new JobSummaryIterator(JobCache.getNewJobs(JobListOrderBy.ID_DESCENDING, scopeFilterSettings), false);
        // With showAllBBaseJobTypes the AB split jobs of the matching list type are added to the
        // same iterator before filtering.
        if (showAllBBaseJobTypes) {
            iterator.addIterator(JobCache.getABSplitJobs(JobListType.NEW, true, scopeFilterSettings));
        }
        mNewJobsIterator = new FilteredExceptionAwareIterator<>(iterator, filter);

        // Only the unhandled list passes true as the iterator's second argument.
        iterator = new JobSummaryIterator(JobCache.getUnhandledJobs(JobListOrderBy.ID_DESCENDING, scopeFilterSettings), true);
        if (showAllBBaseJobTypes) {
            iterator.addIterator(JobCache.getABSplitJobs(JobListType.UNHANDLED, true, scopeFilterSettings));
        }
        mUnhandledJobsIterator = new FilteredExceptionAwareIterator<>(iterator, filter);

        iterator = new JobSummaryIterator(JobCache.getHandledJobs(JobListOrderBy.ID_DESCENDING, scopeFilterSettings), false);
        if (showAllBBaseJobTypes) {
            iterator.addIterator(JobCache.getABSplitJobs(JobListType.HANDLED, true, scopeFilterSettings));
        }
        mHandledJobsIterator = new FilteredExceptionAwareIterator<>(iterator, filter);
    }

    public ExceptionAwareIterator<JobSummary> getNewJobs() {
        return mNewJobsIterator;
    }

    public ExceptionAwareIterator<JobSummary> getUnhandledJobs() {
        return mUnhandledJobsIterator;
    }

    public ExceptionAwareIterator<JobSummary> getHandledJobs() {
        return mHandledJobsIterator;
    }
}
