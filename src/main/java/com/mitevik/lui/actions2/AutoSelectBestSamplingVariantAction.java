/*
 * Handles the page and popup actions that control auto-selection of the best variant for the A/B
 * split job held in the session. initAutoSelect and changeTrackingMetric change the job's
 * auto-select settings under the global gatekeeper and the job's write lock. Each then refreshes
 * the session's "abSplitJobForm" and resets the view data before returning the popup body result.
 * showInput and save serve the separate input page, and save checks the chosen statistics type
 * before applying it. showJobInfo leaves the A/B split job and opens its main variant. The two
 * setters supply the values these methods read.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.StatisticsType;

import java.util.EnumSet;

import org.apache.struts.action.ActionError;

/**
 * Struts 2 action for the auto-select settings of the main variant of an A/B split job.
 */
public class AutoSelectBestSamplingVariantAction
    extends
        LUIStruts2ModelDrivenAction<AutoSelectBestSamplingVariantViewData>
{

    /**
     * Selection
     */
    private boolean mUseAutoSelect;
    /**
     * The tracking metric holds a StatisticsType constant name read by changeTrackingMetric;
     * mUseAutoSelect picks the branch in initAutoSelect and is passed to the view data by both
     * popup actions.
     */
    private String mTrackingMetric;



    /**
     * Create view data object
     */
    @Override
    protected AutoSelectBestSamplingVariantViewData createNewViewData()
        throws InternalServerException, InvalidUsageException
    {
        // The view data receives the action's bundle.
        return new AutoSelectBestSamplingVariantViewData(mBundle);
    }



    /**
     * Do init switch to/from auto link click
     */
    public String initAutoSelect()
    {
        return execute(() -> {
            //  init or clear auto-select settings
            ABSplitJob job = LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);

            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
            {
                // Fails if the job is no longer in the job cache, for example after another
                // session deleted it.
                if (!LUIMain.getJobCache().existsABSplitJob(job.getmID()))
                {
                    throw new ActionException(new ActionError("abSplitJobs/summary.err.abSplitJobDeleted"));
                }

                try (Sync.Lock lock = Sync.getWriteLock(job))
                {
                    // A missing main job is reported as a change of the A/B split job's type.
                    if (job.getmMainJob() == null)
                    {
                        throw new ActionException(new ActionError("abSplitJobs/summary.err.abSplitJobTypeChanged"));
                    }

                    if (mUseAutoSelect)
                    {
                        //	if possible, pick up some statistics type as an auto-select settings
                        EnumSet<StatisticsType> availableTypes = job.getAvailableStatisticsTypes(mCurrentUser);
                        // Example: exactly one available type is preselected; with zero or two or
                        // more types the settings start without a type.
                        if (availableTypes.size() == 1)
                        {
                            //	select the single possible statistics type
                            StatisticsType type = availableTypes.iterator().next();
                            job.initAutoSelect((new AutoSelectSettings(type)), mCurrentUser);
                        }
                        else
                        {
                            //	provide settings with no statistics type
                            job.initAutoSelect((new AutoSelectSettings()), mCurrentUser);
                        }
                    }
                    else
                    {
                        //	auto-select is turned off, clear settings
                        job.initAutoSelect(null, mCurrentUser);
                        //	and mark the main variant as an unchanged copy
                        job.setMainJobUnchangedCopy(true);
                    }

                    //	clear the main job copy sources
                    job.setMessageBodyMainJobCopySourceID(null);
                    // Both copy sources are cleared whether auto-select was turned on or off.
                    job.setRestOfModelMainJobCopySourceID(null);

                    //	set it in AB Split job form
                    ABSplitJobSummaryForm abSplitJobForm = LUIMain.getFromSessionSafely(mSession, "abSplitJobForm");
                    // The session form is rebuilt from the job so the summary page reflects the
                    // new settings.
                    abSplitJobForm.initFromJob(job, mCurrentUser, mSession);
                }
            }
            catch (ZXObjectStoreException unexpectedException)
            {
                // The message says "enabling" or "disabling" according to mUseAutoSelect.
                throw new InternalServerException("Error when " + (mUseAutoSelect ? "enabling" : "disabling") + " auto-select for main variant", unexpectedException);
            }

            //	success
            mViewData.setAutomatic(mUseAutoSelect);
            // The view data is reset after its automatic flag is set, and before the popup body is
            // rendered.
            mViewData.reset();
            return "mainJobDefinitionPopupDialogBody";
        });
    }


    /**
     * Change the tracking metric of auto-select
     */
    public String changeTrackingMetric()
    {
        return execute(() -> {
            //	modify auto-select settings
            ABSplitJob job = LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);

            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
            {
                if (!LUIMain.getJobCache().existsABSplitJob(job.getmID()))
                {
                    throw new ActionException(new ActionError("abSplitJobs/summary.err.abSplitJobDeleted"));
                }

                try (Sync.Lock lock = Sync.getWriteLock(job))
                {
                    if (job.getmMainJob() == null)
                    {
                        throw new ActionException(new ActionError("abSplitJobs/summary.err.abSplitJobTypeChanged"));
                    }

                    // The submitted name is converted with Util.safeValueOf and used for new
                    // settings without a further support check.
                    StatisticsType type = Util.safeValueOf(StatisticsType.class, mTrackingMetric);
                    job.initAutoSelect((new AutoSelectSettings(type)), mCurrentUser);

                    //	set it in AB Split job form
                    ABSplitJobSummaryForm abSplitJobForm = LUIMain.getFromSessionSafely(mSession, "abSplitJobForm");
                    abSplitJobForm.initFromJob(job, mCurrentUser, mSession);
                }
            }
            catch (ZXObjectStoreException unexpectedException)
            {
                throw new InternalServerException("Error when " + (mUseAutoSelect ? "enabling" : "disabling") + " auto-select for main variant", unexpectedException);
            }

            //	success
            mViewData.setAutomatic(mUseAutoSelect);
            // Same success path as initAutoSelect, including the refreshed session form.
            mViewData.reset();
            return "mainJobDefinitionPopupDialogBody";
        });
    }


    /**
     * Show input page
     */
    public String showInput()
    {
        return execute(() -> {
            // Reloads the view data from the session each time the input page is shown.
            mViewData.refresh(mSession);
            return "input";
        });
    }



    /**
     * On "Cancel" button pressed
     */
    public String cancel()
    {
        // Leaves the job untouched and does not go through execute.
        return "success";
    }


    /**
     * On "Save" button pressed
     */
    public String save()
    {
        return execute(() -> {
            ABSplitJob job = LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);

            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
            {
                try (Sync.Lock lock = Sync.getWriteLock(job))
                {
                    //  parse user's choice
                    StatisticsType statisticsType = Util.safeValueOf(StatisticsType.class, mViewData.getStatisticsType());
                    // A null result means the selection did not name a StatisticsType, so a
                    // general error and a field marker are added.
                    if (statisticsType == null)
                    {
                        addActionError(getText("abSplitJobs/editAutoSelectSettings.err.noStatisticsTypeSelected"));
                        addFieldError("statisticsType", getText("app.err.fieldMarker"));
                    }
                    else
                    {
                        // The error key and the field to mark both depend on the unsupported type,
                        // as given by the view data.
                        if (!job.isStatisticsTypeSupported(statisticsType, mCurrentUser))
                        {
                            addActionError(getText(mViewData.getErrorKey(statisticsType)));
                            addFieldError(mViewData.getFieldName(statisticsType), getText("app.err.fieldMarker"));
                        }
                    }

                    // Any error returns to the input page before the job is changed;
                    // try-with-resources still releases the lock and the gatekeeper.
                    if (!getActionErrors().isEmpty())
                    {
                        //	just go back to input page, errors will be displayed
                        return "input";
                    }

                    //	all seems fine

                    job.initAutoSelect((new AutoSelectSettings(statisticsType)), mCurrentUser);
                }
            }
            catch (ZXObjectStoreException unexpectedException)
            {
                // A store failure while applying the settings becomes an InternalServerException.
                throw new InternalServerException("Error when changing main variant automatic settings selection", unexpectedException);
            }

            return "success";
        });
    }


    /**
     * Go to show main job in 'Mailing Job Info' viewer
     */
    public String showJobInfo()
    {
        return execute(() -> {
            ABSplitJob abSplitJob = LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);
            // The A/B split job is removed from the session before switching to the main variant's
            // views.
            mSession.removeAttribute(ABSplitJob.SESSION_KEY);

            MailJob mainJob = abSplitJob.getmMainJob();
            // A NEW main job is put into the session as is. Otherwise it is selected through the
            // job explorer, and the session JobList reselects the returned job.
            if (mainJob.getJobState() == StateType.NEW)
            {
                //	use as is
                mSession.setAttribute(MailJob.SESSION_KEY, mainJob);
                //	and go
                return "jobInfo";
            }
            else
            {

                //	select to explorer
                MailJob job = JobActionBase.doSelectMailJob(mainJob.getmID(), mCurrentUser, false, mSession, true);
                //  store selection
                JobList jobList = LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
                jobList.reselectJob(job);
                //	go to Job Explorer
                return "explorer";
            }
        });
    }
    
    
    /**
     * Set of properties
     */
    public void setUseAutoSelect(
		boolean useAutoSelect
		)
	{
		// Setters that supply the popup flag and the metric name read by the action methods.
		mUseAutoSelect = useAutoSelect;
	}
	
	public void setTrackingMetric(
		String trackingMetric
		)
	{
		mTrackingMetric = trackingMetric;
	}
}
