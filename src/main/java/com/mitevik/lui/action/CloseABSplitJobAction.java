package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.JobListType;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Closes all not yet handled variants of the a/b split job
 * in the session as failed.
 */
public class CloseABSplitJobAction
    extends ExceptionAwareAction
{
    public ActionForward performAction(
            final ActionMapping mapping,
            final ActionForm form,
            final HttpServletRequest request,
            final HttpServletResponse response )
        throws ActionException,
                IOException,
                ServletException,
                InternalServerException,
                InvalidUsageException,
                SelectedMailJobNotFoundException
    {
        // The parent ID comes from the a/b split job in the session if there is one, otherwise
        // from the selected variant. With neither, the request is invalid.
        final HttpSession session = request.getSession();

        // determine the parent a/b split job, either from the
        // a/b split job in the session or from the selected
        // variant mail job

        final ABSplitJob parentABSplitJob =
            (ABSplitJob)session.getAttribute(ABSplitJob.SESSION_KEY);
        final MailJob selectedMailJob =
            (MailJob)session.getAttribute(MailJob.SESSION_KEY);

        final String parentABSplitJobID;
        if (parentABSplitJob != null) {
            parentABSplitJobID = parentABSplitJob.getmID();
        } else if (selectedMailJob != null) {
            parentABSplitJobID =
                    selectedMailJob.getParentABSplitJobID();
        } else {
            parentABSplitJobID = null;
        }

        if( parentABSplitJobID == null )
        {
            throw new InvalidUsageException();
        }

        final JobCache cache = LUIMain.getJobCache();
        // The gatekeeper is held for the whole close, up to the summary update.
        try( Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter() ) {
            // The parent is read again from the cache instead of using the session copy, which may
            // be out of date.
            final ABSplitJob currentParentABSplitJob =
                cache.getABSplitJob(parentABSplitJobID);

            // the a/b split job may have been deleted meanwhile
            if (currentParentABSplitJob == null) {
                final ActionError deleteActionError =
                    new ActionError( "app.err.abSplitJobHasBeenDeleted" );
                throw new ActionException(
                        deleteActionError );
            }

            // lock the parent a/b split job, so that it can't
            // be deleted while pending on the locks, below
            try( Sync.Lock writeLock =
                Sync.getWriteLock( currentParentABSplitJob ) ) {

                // check whether the a/b split has not been deleted
                // in the meantime
                if (currentParentABSplitJob.isDeleted()) {
                    // The job may have been deleted between the cache lookup and getting the lock.
                    final ActionError deleteActionError =
                        new ActionError( "app.err.abSplitJobHasBeenDeleted" );
                    throw new ActionException(
                            deleteActionError );
                }

                final User currentUser = (User)LUIMain.getFromSessionSafely(
                    request.getSession(),
                    User.SESSION_KEY );

                // Rights are checked only once, on the first variant still open, and need
                // AUTHORIZE. If that check fails, the action throws before closing any variant. If
                // every variant is already handled, nothing is checked or closed.
                boolean validRightsForJobObtained = false;
                for(    Iterator jobIDs = currentParentABSplitJob.getJobs();
                        jobIDs.hasNext(); )
                {
                    final MailJob currentABSplitJob = (MailJob)jobIDs.next();

                    // from now on act upon a/b split individual
                    // variants as you would with single job
                    try( Sync.Lock singleJobWriteLock =
                        Sync.getWriteLock( currentABSplitJob ) ) {

                        // Each variant is write-locked only while it is examined and closed,
                        // always after the parent lock.
                        final StateType sType =
                            currentABSplitJob.getmState();

                        // skip variants that are already handled
                        // or deleted
                        if( sType.mMatchingJobList == JobListType.HANDLED ||
                            sType == StateType.DELETED )
                        {
                            continue;
                        }
                        if( !validRightsForJobObtained )
                        {
                            // now query the rights of the scope for this job too
                            if( !currentUser.hasRightForJob(
                                    currentABSplitJob.getmID(),
                                    UserRightType.AUTHORIZE ) )
                            {
                                final ActionError insufficientRightsError =
                                    new ActionError( "app.err.insufficientRights" );
                                throw new ActionException(
                                        "app.err",
                                        insufficientRightsError );
                            }
                            validRightsForJobObtained = true;
                        }

                        // close the individual job as failed
                        currentABSplitJob.closeAsFailed(
                                currentUser,
                                new ZErrorInfo(
                                    "app.err.closedBeforeSendingByUser",
                                    ( currentUser.isGroupScope() ?
                                        currentUser.getmGroupName() + "/" :
                                        "" ) +
                                    currentUser.getmName() ) );
                    }
                }
                
                // update the summary of the a/b split job
                cache.updateABSplitJobSummary(parentABSplitJobID);
            }
        }
        // reset the list, because it might
        // contain the closed jobs
        final JobList attribute = (JobList)LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
        // Reset after the locks are released, because the list may still show the closed variants.
        attribute.reset();

        // back to explorer
        return mapping.findForward( "explorer" );
    }
}
