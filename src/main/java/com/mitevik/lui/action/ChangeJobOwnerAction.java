/*
 * Reassigns the owner of the jobs selected in the session's job list to a user chosen on a form,
 * doing the work on a background thread and publishing progress and failures through a
 * SimpleCompletionReporter kept in the session. performAction checks admin rights, handles cancel
 * and the "-1" back-navigation key, and validates the new owner. The thread then filters the
 * selection (or, in A/B split mode, takes the parent's first variant) and hands each job to
 * changeJobOwnerAndAdjustJobRights. That method locks the job, changes the owner of the job or of
 * its whole auto repeat chain, and re-registers external trigger tokens. A/B split variants are
 * routed to changeOwnerOfABSplitJob, which moves every variant and rebuilds parent and variant
 * tokens, all while the thread holds LUIMain.GATEKEEPER.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableABSplitJobDelivery;
import com.mitevik.lui.model.it019.TriggerableMailJobDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Admin-only multi-job action; determineValidJobs, used to filter the selection, is inherited, and
 * isMultiJobActionAllowedForJobId is overridden below as the per-job permission check.
 */
public class ChangeJobOwnerAction extends MultiJobMaintenanceAction
{
    public static final String /* String */
    FORWARD                  = "fw";

    /**
     * Returns at once with the progress forward while a thread does the work; where the user ends
     * up afterwards is decided by the forwards and exceptions stored on the reporter.
     */
    public ActionForward performAction(   final ActionMapping actionMapping,
                                          final ActionForm    actionForm,
                                          final HttpServletRequest request,
                                          final HttpServletResponse response )
        throws IOException,
               ServletException,
               ActionException,
               ActionUserInputException,
               InternalServerException,
               InvalidUsageException
    {
        final HttpSession session = request.getSession();

        // Check if current user is an admin. If not, deny
        // access to this procedure.

        if ( !( (User)session.getAttribute( User.SESSION_KEY ) ).isAdmin() )
        {
            // Raised before cancel handling, so a non-admin is refused even when cancelling; the
            // cast assumes a User is always stored under User.SESSION_KEY.
            throw new ActionException(
                    "selectedJobsNewOwner.err.changeOwner",
                    new ActionError( "app.err.insufficientRights" ) );
        }

        final ChangeJobOwnerForm ownerForm = (ChangeJobOwnerForm)actionForm;

        // check if request has been cancelled

        if( isCancelled( request ) )
        {
            // back to the explorer
            return actionMapping.findForward( "explorer" );
        }

        // check if we have to jump back to the owner
        // selection page
        
        if( "-1".equals( ownerForm.getmNewUserKey() ) )
        {
            // "-1" is the placeholder key for "no owner chosen yet", so the user is sent back to
            // the owner selection page without any change.
            return actionMapping.findForward( "selectedJobsNewOwner" );
        }
                
        // This job list reference is captured by the thread below and is narrowed there with
        // setSelectedJobs.
        final JobList jobList =
            (JobList)LUIMain.getFromSessionSafely(
                session,
                JobList.SESSION_KEY );
        
        // Validate the new owner.
        final User newOwner =
            ChangeJobOwnerAction.validateNewOwner(
                ownerForm.getmNewUserKey(),
                actionMapping,
                "selectedJobsNewOwner",
                "selectedJobsNewOwner" );

        // The step count starts at the raw selection size and is reset once the selection has been
        // filtered to valid jobs.
        final SimpleCompletionReporter reporter = new SimpleCompletionReporter(
                "selectedJobsNewOwner.msg.changingOwnerOfSelectedJobs",
                jobList.getSelectedJobsCount(),
                false );
        reporter.setAttribute(
                ProgressReporter.SUCCESS_FORWARD_KEY,
                actionMapping.findForward( "explorer" ) );
        // Stored in the session before the thread starts, so the progress page can already find
        // the reporter on its first request.
        session.setAttribute( ProgressReporter.SESSION_KEY, reporter );
        // Anonymous worker thread; since performAction has already returned, every exception is
        // caught and recorded on the reporter instead of being thrown to Struts.
        new Thread( "ChangeOwnerOfAllSelectedJobs" )
        {
            public void run()
            {
                try
                {
                    // Stays null unless A/B split mode fills it; null means the selection is
                    // filtered through determineValidJobs instead.
                    Vector /* String */ validJobIDsStored = null;
                    // Entered before any job is touched and left in the outer finally, so the
                    // gatekeeper is released on success, user error and unexpected failure alike.
                    LUIMain.GATEKEEPER.enter();
                    Vector /* String */ finalSelectedJobs;
                    UserRightType finalOldOwner = null;
                    try
                    {
                        // In A/B split mode every variant of the session's parent is reselected so
                        // the explorer shows them all, but only the first variant's ID is queued;
                        // if that ID is seen as a variant ID, changeOwnerOfABSplitJob then handles
                        // all variants in one go.
                        if( ownerForm.isChangeOwnerOfABSplitJob() )
                        {
                            final ABSplitJob parentABSplitJob =
                                (ABSplitJob)LUIMain.getFromSessionSafely(
                                    session,
                                    ABSplitJob.SESSION_KEY );

                            validJobIDsStored = ( new Vector() );
                            validJobIDsStored.add( parentABSplitJob.getFirstVariantJob().getmID() );
                            // A TreeSet sorts the variant IDs and drops duplicates before they
                            // replace the selection.
                            final TreeSet /*String*/ actuallySelectedJobs = new TreeSet();
                            for(    Iterator jobIDs = parentABSplitJob.getJobs();
                                    jobIDs.hasNext(); )
                            {
                                final MailJob currentVariant = (MailJob)jobIDs.next();
                                actuallySelectedJobs.add( currentVariant.getmID() );
                            }
                            jobList.setSelectedJobs(
                                    actuallySelectedJobs,
                                    false );
                        }
                        finalSelectedJobs = ( validJobIDsStored != null ?
                                    validJobIDsStored :
                                    ChangeJobOwnerAction.this.determineValidJobs(
                                            jobList.getSelectedJobs(),
                                            finalOldOwner,
                                            (User)session.getAttribute( User.SESSION_KEY ),
                                            (JobList)LUIMain.getFromSessionSafely(
                                                session,
                                                JobList.SESSION_KEY ) ) );
                    }
                    catch( final InvalidJobIDsFoundException invalidJobIDFound )
                    {
                        // determineValidJobs signals bad jobs through this exception, which
                        // carries the valid IDs plus one list per kind of problem. The selection
                        // is cut down to the valid IDs and the action fails with no owner changed.
                        // For example, if A, B and C are selected and B lacks rights, the
                        // selection becomes A and C and an insufficient-rights error is shown.
                        final TreeSet /*String*/ actuallySelectedJobs = new TreeSet();
                        invalidJobsInfo :
                        {
                            for(    int iter = 0;
                                    iter < invalidJobIDFound.mListOfValidJobs.size();
                                    iter++ )
                            {
                                final String currentValidJobID =
                                    invalidJobIDFound.mListOfValidJobs.elementAt( iter );
                                actuallySelectedJobs.add( currentValidJobID );
                            }
                            jobList.setSelectedJobs(
                                    actuallySelectedJobs,
                                    false );

                            ActionErrors actionErrors =
                                new ActionErrors();

                            // Each problem list that is non-null adds one message; the next two
                            // also pass their list as the message argument so the affected jobs
                            // can be named.
                            if(
                                invalidJobIDFound.mListOfInvalidJobsWithInsufficientRights != null )
                            {
                                actionErrors.add(
                                        "errors",
                                        new ActionError(
                                                "app.err.insufficientRights"
                                                ) );
                            }
                            if(
                               invalidJobIDFound.mListOfInvalidAutoRepeatChildJobIDs != null )
                            {
                                actionErrors.add(
                                        "errors",
                                        new ActionError(
                                                "selectedJobsNewOwner.err.noOwnerChangePossibleOnNotHandledNonRootAutoRepeatJob",
                                                invalidJobIDFound.mListOfInvalidAutoRepeatChildJobIDs ) );
                            }
                            if(
                                invalidJobIDFound.mListOfInvalidJobsVisibleToDisabledScope != null )
                            {
                                actionErrors.add(
                                        "errors",
                                        new ActionError(
                                                "selectedJobsNewOwner.err.noOwnerChangePossibleOnJobsFromDisabledScope",
                                                invalidJobIDFound.mListOfInvalidJobsVisibleToDisabledScope ) );
                            }
                            // Always thrown, so the loop below only runs when finalSelectedJobs
                            // was assigned; the exception is caught further down and stored on the
                            // reporter with the explorer as its forward.
                            throw new ActionUserInputException(
                                    "selectedJobsNewOwner.err.changeOwner",
                                    actionErrors,
                                    actionMapping.findForward( "explorer" ) );
                        }
                    }
                    // Total steps now match the filtered list, so progress reaches its end after
                    // the last valid job.
                    reporter.setmTotalSteps( finalSelectedJobs.size() );
                    for( Iterator jobIDs = finalSelectedJobs.iterator();
                        jobIDs.hasNext(); )
                    {
                        final String jobID = (String)jobIDs.next();

                        // query the owner of the job with current cache
                        final User currOldOwner = ChangeJobOwnerAction.this.determineOldOwner( jobID );

                        // if the old owner is the same as the new owner then ignore the job
                        if (   currOldOwner == null
                            || !currOldOwner.getmRef().equals(newOwner.getmRef()))
                        {
                            // A job is skipped only when a creator was found and that creator is
                            // already the new owner; a job with no creator-rights holder at all is
                            // still reassigned.
                            changeJobOwnerAndAdjustJobRights( jobID, newOwner, "selectedJobsNewOwner" );
                        }

                        // Advances one step per job, skipped jobs included, so the count stays in
                        // line with the total set above.
                        reporter.nextStepCancelAware();
                    }

                    // Reached only when every queued job has been processed without an exception.
                    reporter.setInternalComplete();
                }
                catch( final ActionUserInputException userInputException )
                {
                    // User-input errors keep the forward they carry (the explorer); no error page
                    // or log message is attached, unlike the generic case below.
                    reporter.setAttribute(
                            ProgressReporter.FAILURE_EXCEPTION_KEY,
                            userInputException );
                    reporter.fail();
                }
                catch( final Throwable t )
                {
                    // Any other failure, including runtime errors, is logged under this message
                    // and sends the user to the error forward.
                    reporter.setAttribute(
                            ProgressReporter.FAILURE_LOG_MESSAGE,
                            "Error changing owner of all selected jobs" );
                    reporter.setAttribute(
                            ProgressReporter.FAILURE_FORWARD_KEY,
                            actionMapping.findForward( "error" ) );
                    reporter.setAttribute(
                            ProgressReporter.FAILURE_EXCEPTION_KEY,
                            t );
                    reporter.fail();
                }
                finally
                {
                    LUIMain.GATEKEEPER.exit();
                }
            }
        }.start();
        // The reporter picks the forward to show now, with the progress page as the default while
        // the thread is still running.
        return reporter.getCompletionForward( actionMapping.findForward( "progress" ) );
    }

    /**
     * Per-job permission hook for the multi-job base class; the decision is left entirely to the
     * job list's own owner-change check.
     */
    protected boolean isMultiJobActionAllowedForJobId(
            final JobList          jobList,
            final String    jobID )
                throws InternalServerException
    {
        return jobList.canChangeOwnerOfJobWithId( jobID );
    }

    /**
     * The form key is decoded by ChangeJobOwnerForm into an array whose first element is the
     * Integer user id. A key that cannot be decoded is an internal error, while a user no longer
     * in the cache is treated as a user error that returns to the success forward. Message keys
     * are built from the prefix, e.g. "selectedJobsNewOwner" gives
     * "selectedJobsNewOwner.err.changeOwner".
     */
    public static User validateNewOwner(
        final String newOwnerKey,
        final ActionMapping actionMapping,
        final String successForwardName,
        final String errorMessageForwardName )
        throws InternalServerException, ActionUserInputException
    {
        final Object[] newOwnerKeyValues =
            ChangeJobOwnerForm.getAccountFromUserKey( newOwnerKey );
        if( newOwnerKeyValues == null )
        {
            throw new InternalServerException(
                "Invalid user key",
                errorMessageForwardName + ".err.changeOwner" );
        }

        // The cast assumes the decoded first value is always an Integer id.
        final User newOwner =
            LUIMain.getUserCache().getUser(
                (Integer)newOwnerKeyValues[0] );

        if( newOwner == null )
        {
            throw new ActionUserInputException(
                    errorMessageForwardName + ".err.changeOwner",
                    new ActionError( errorMessageForwardName + ".err.changeOwnerUserDeleted" ),
                    actionMapping.findForward( successForwardName ) );
        }
        // Static and given forward names as parameters, so other actions can reuse the same owner
        // check with their own message prefixes.
        return newOwner;
    }

    /**
     * Returns null when no cached user holds creator rights; the caller then changes the owner
     * anyway.
     */
    private User determineOldOwner( final String selectedJobID )
        throws ZXObjectStoreException
    {
        // the old owner is the first user holding
        // creator rights for the job
        return LUIMain.getUserCache().findFirstUserWith(
            testObj -> testObj.hasRightForJob(
                    selectedJobID,
                    UserRightType.ROLE_CREATOR )
        );
    }

    // changes the owner of the job (and of its auto repeat chain
    // or a/b split job) and re-registers its external trigger tokens
    private void changeJobOwnerAndAdjustJobRights( 
            final String   jobID,
            final User     newOwner,
            final String   forwardName )
        throws InternalServerException
    {
        final JobCache jobCache = LUIMain.getJobCache();
        try
        {
            // A job missing from the cache was deleted in the meantime and is skipped silently
            // without counting as a failure.
            final MailJob job = jobCache.getJob( jobID );

            // if job was deleted then return
            if (job == null) return;

            // in case our mail job is an a/b split job variant
            // then let's take its parent
            if( ABSplitJob.isVariantJobID( job.getmID() ) )
            {
                // A/B split variants are handled entirely by the parent-level method and its own
                // lock, so the locking and token handling below do not apply to them.
                changeOwnerOfABSplitJob( job, newOwner );
                return;
            }

            // The multi-job lock is keyed on the current owner, read before any change, and is
            // taken before the job's write lock; try-with-resources releases them in reverse
            // order.
            try( Sync.Lock l = Sync.getLock(JobCache.MULTI_JOB_LOCK, job.getmOwner())) {
                try( Sync.Lock wl = Sync.getWriteLock(job)) {

                    // if job was deleted then return
                    if (job.getmState() == StateType.DELETED ) return;

                    // A job outside any auto repeat chain is the only one changed; otherwise every
                    // chain member listed in the table is changed, which is why the job itself is
                    // not changed separately.
                    if( job.getmAutoRepeatChainID() == null )
                    {
                        job.changeOwner( newOwner );
                    }
                    //
                    // if the job belongs to an auto repeat chain
                    // then we have to move ownership of all jobs
                    // of the chain too
                    else
                    {
                        // Connection and statement are closed by try-with-resources, and closing
                        // the statement also closes its ResultSet under JDBC rules.
                        try( Connection con = LUIMain.getMainDBConnection()) {
                             try( PreparedStatement ps = con.prepareStatement(
                                     "select job_id from " +
                                     AutoRepeatInfoTable.name() +
                                     " where chain_id=?" )) {
                                 ps.setString( 1, job.getmAutoRepeatChainID() );

                                 final ResultSet rs = ps.executeQuery();
                                 while( rs.next() )
                                 {
                                     // Chain rows whose job is no longer in the cache are skipped
                                     // rather than treated as errors.
                                     final MailJob currentDescendantJob =
                                         jobCache.getJob( rs.getString( 1 ) );
                                     if (currentDescendantJob != null) {
                                         currentDescendantJob.changeOwner( newOwner );
                                     }
                                 }
                             }
                        }
                    }

                    // the external trigger token has to be
                    // registered again for the job
                    final String /* String */
                        mailJobExternalTriggerToken = job.getmDeliveryTriggerToken();

                    // if the job has an external trigger token
                    if( mailJobExternalTriggerToken != null )
                    {
                        // deregister external trigger token from old trigger
                        ExternallyTriggeredAction.unRegisterAction(
                                mailJobExternalTriggerToken );

                        // register external trigger token for mail job again
                        job.setmDeliveryTriggerToken(
                                ExternallyTriggeredAction.registerAction(
                                        new TriggerableMailJobDelivery( job ),
                                        null ) );

                        // Persisted here because the delivery token was replaced and the new value
                        // must be saved with the job.
                        job.store();
                    }
                    
                    // and regarding on-demand delivery with external token - change the owner there, too!
                    final ZOnDemandDeliverySettings onDemand = job.getmRecipients().getmOnDemandDeliverySettings();
                    // The on-demand token string is kept as it is; only an action that is still
                    // registered is repointed to a new action object built from the updated job.
                    if (onDemand != null && onDemand.mExternalTriggerToken != null) {
                        if (ExternallyTriggeredAction.getAction(onDemand.mExternalTriggerToken) != null) {
                            ExternallyTriggeredAction.updateRegisteredAction(onDemand.mExternalTriggerToken,
                                    new ExternalOnDemandDeliveryAction(job));
                        }
                    }
                }
            }
        }
        catch (SQLException | ZXObjectStoreException e) {
            // SQL and object store failures are wrapped with a message key built from the forward
            // name, which the worker thread's generic handler then records on the reporter.
            throw new InternalServerException(
                "Error during change of job owner",
                forwardName + ".err.changeOwner",
                e);
        }
    }

    /**
     * Moves the parent A/B split job and every variant to the new owner under the parent's write
     * lock. In shared delivery the parent token is re-registered directly; in individual delivery
     * the parent token is rebuilt from the first variant that has a token, and the remaining
     * variants derive theirs from it.
     */
    private void changeOwnerOfABSplitJob(
            final MailJob   variantJob,
            final User      newOwner )
                throws InternalServerException
    {
        // Parent is resolved from the job cache, so every variant is reached even when only one
        // variant ID was queued.
        final ABSplitJob parentABSplitJob =
            LUIMain.getJobCache().getParentABSplitJob( variantJob );
        try {
            try( Sync.Lock wl = Sync.getWriteLock(parentABSplitJob)) {
                parentABSplitJob.setmFolderSeqNo( "0" );

                // adjust the a/b split external trigger token
                // (if not individual delivery)
                final String /* String */
                    abSplitJobExternalTriggerToken =
                        parentABSplitJob.getmDeliveryTriggerToken();
                // Null until a shared token exists; in individual delivery it stays null here, so
                // the first variant with a token creates it in the loop.
                String recreatedExternalTriggerToken = null;

                // if the job has an external trigger token
                if( abSplitJobExternalTriggerToken != null )
                {
                    // Only shared delivery re-registers the parent token; in individual delivery
                    // the parent's token is cleared to null, since the variants' own tokens are
                    // rebuilt below.
                    if( !parentABSplitJob.ismIndividualVariantDelivery() )
                    {
                        // deregister external trigger token from old trigger
                        ExternallyTriggeredAction.unRegisterAction(
                                abSplitJobExternalTriggerToken );

                        // register external trigger token for the a/b split job again
                        recreatedExternalTriggerToken =
                            ExternallyTriggeredAction.registerAction(
                                    new TriggerableABSplitJobDelivery(
                                            parentABSplitJob ),
                                            null );
                    }

                    // set the external trigger token back to the a/b split job
                    parentABSplitJob.setmDeliveryTriggerToken(
                            recreatedExternalTriggerToken );
                    // The parent is stored with the new owner only when it had a token; variants
                    // are reassigned in the loop whether or not this ran.
                    parentABSplitJob.store( newOwner, false );

                }

                // adjust ownership of each variant
                for(    Iterator jobIDs = parentABSplitJob.getJobs();
                        jobIDs.hasNext(); )
                {
                    // Every variant gets the new owner, whatever the delivery mode or token state.
                    final MailJob currentVariant = (MailJob)jobIDs.next();

                    // for this variant: Change owner
                    currentVariant.changeOwner( newOwner );

                    // move the external token of individual delivery
                    // triggers if this a/b split job has one (and we
                    // are in the individual delivery scenario)
                    if( parentABSplitJob.ismIndividualVariantDelivery() )
                    {
                        // deregister the old external triggerable action
                        final String currVariantExtTriggerToken =
                            currentVariant.getmDeliveryTriggerToken();
                        // Variants without a delivery token need no re-registration and keep null.
                        if( currVariantExtTriggerToken != null )
                        {
                            ExternallyTriggeredAction.unRegisterAction(
                                currVariantExtTriggerToken );

                            // register it for the current variant again
                            final TriggerableMailJobDelivery triggerObj =
                                new TriggerableMailJobDelivery(
                                    currentVariant );
                            final String currentVariantExternalTriggerToken;
                            // First variant with a token: it is registered under its own ID, and
                            // the base token obtained by stripping the suffix becomes the parent's
                            // shared token, stored right away.
                            if( recreatedExternalTriggerToken == null )
                            {
                                currentVariantExternalTriggerToken =
                                    ExternallyTriggeredAction.registerAction(
                                        triggerObj,
                                        currentVariant.getmID() );

                                // save the new external trigger token for
                                // the variants' parent a/b split job
                                recreatedExternalTriggerToken = ExternallyTriggeredAction.getActionTokenWithoutSuffix(
                                        currentVariantExternalTriggerToken );
                                parentABSplitJob.setmDeliveryTriggerToken(
                                        recreatedExternalTriggerToken );
                                parentABSplitJob.store( newOwner, false );
                            }
                            else
                            {
                                // the variant's token is built from the
                                // parent's token and the variant suffix
                                currentVariantExternalTriggerToken =
                                    recreatedExternalTriggerToken + "-" +
                                        ABSplitJob.getVariantABSplitJobIDSuffix(
                                            currentVariant.getmID() );
                                // Later variants reuse the parent's base token plus "-" and their
                                // ID suffix, and that token is pointed at the new trigger object
                                // for this variant.
                                ExternallyTriggeredAction.updateRegisteredAction(
                                        currentVariantExternalTriggerToken,
                                        triggerObj );
                            }

                            // add the new token to this variant
                            currentVariant.setmDeliveryTriggerToken(
                                    currentVariantExternalTriggerToken );
                            // Persists the variant's new token after the owner change.
                            currentVariant.store();
                        }
                    }
                }
            }
        }
        catch( final ZXObjectStoreException e )
        {
            // Object store failures are wrapped without a message key, unlike in
            // changeJobOwnerAndAdjustJobRights.
            throw new InternalServerException(
                "Unable to change owner of A/B split job",
                e );
        }
    }
}
