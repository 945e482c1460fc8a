/*
 * Handles a Struts form that holds a grid of per-user, per-role collaboration states for the jobs
 * selected in the session's job list. performAction looks at which request parameter is present
 * and either saves the grid, returns to a stored forward, or changes states in the form and
 * redirects back to the input page so the grid is shown again. Saving checks the jobs again,
 * collects the jobs that the acting user may assign while holding a read lock on that user, and
 * then, under write locks on each job and each target user, turns every row's states into a rights
 * bitmask. The toggle helpers move states through the cycle KEEP, YES, NO and back to KEEP, and a
 * mixed selection counts as null and restarts at KEEP.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.EditMultiJobTeamCollaborationForm;
import com.mitevik.lui.form.SourceJobForm;
import com.mitevik.lui.model.ABSplitJobSummary;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TeamCollaboration;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.io.IOException;
import java.sql.SQLException;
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
 * Action for maintaining team collaboration settings for multiple jobs.
 * 
 */

public class EditMultiJobTeamCollaborationAction
extends
    MultiJobMaintenanceAction

{

    /**
     * Request parameter names that performAction checks: OK_BUTTON saves, COPY loads states from a
     * source job, ALL toggles the whole grid, USER_INDEX carries the row index to toggle, and ROLE
     * carries the name of the role column to toggle.
     */
    public static final String
        OK_BUTTON = "OK",
        ALL = "all", COPY = "copy",
        ROLE = "role",
        USER_INDEX = "user";


    /**
     * The order of the checks sets precedence when several parameters arrive together: cancel
     * comes before OK, then copy, all and user. Any other submit counts as a role toggle, and a
     * ROLE value that names no role ends in InvalidUsageException.
     */
    @Override
    public ActionForward
        performAction (
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            )
    throws
        IOException, ServletException, ActionException,
        ActionUserInputException, InternalServerException,
        InvalidUsageException

    {
        EditMultiJobTeamCollaborationForm
            editForm;
        HttpSession
            session;
        User
            currentUser;

        editForm = (EditMultiJobTeamCollaborationForm)form;
        if (isCancelled(request))
        {
            return mapping.findForward(editForm.getmReturnForward());
        }

        session = request.getSession();
        currentUser = (User)session.getAttribute(User.SESSION_KEY);
        if (request.getParameter(OK_BUTTON) != null)
        {
            handleSaveTeamCollaboration(editForm, session, currentUser, mapping);
            return mapping.findForward(editForm.getmReturnForward());
        }
        else if (request.getParameter(COPY) != null)
        {
            copyAllStatesFromSelectedJob(editForm);
        }
        else if (request.getParameter(ALL) != null)
        {
            switchAllStates(editForm);
        }
        else if (request.getParameter(USER_INDEX) != null)
        {
            switchStatesOfSelectedUserForAllRoles(
                editForm,
                request.getParameter(USER_INDEX)
                );
        }
        else
        {
            switchStatesOfSelectedRoleForAllUsers(
                editForm,
                request.getParameter(ROLE)
                );
        }

        // Toggle and copy requests change only the form, so nothing is saved until OK is sent; the
        // true flag makes this a redirect to the input page.
        return new ActionForward(mapping.getInput(), true);
    }


    /**
     * Throws ActionUserInputException when the job check fails, and no rights are written in that
     * case. Throws InternalServerException when an SQLException comes up during the update.
     */
    private void
        handleSaveTeamCollaboration (
            EditMultiJobTeamCollaborationForm form,
            HttpSession session,
            User user,
            ActionMapping mapping
            )
    throws
        InternalServerException, ActionUserInputException,
        InvalidUsageException

    {
        // If the form reports no change, the method returns before any job check or locking, so OK
        // then acts just like cancel.
        if (!form.ismChanged())
        {
            return;
        }

        JobList
            jobList;

        jobList = (JobList)LUIMain.getFromSessionSafely(
            session, JobList.SESSION_KEY
            );

        /*
         * Verify jobs once again.
         */
        try
        {
            // determineValidJobs signals rejected jobs only by throwing
            // InvalidJobIDsFoundException; when it returns normally, the selection is used as it
            // stands.
            determineValidJobs(
                jobList.getSelectedJobs(),
                UserRightType.CHANGE_JOB_INFO,
                user,
                (JobList)LUIMain.getFromSessionSafely(
                    session, JobList.SESSION_KEY
                    )
                );
        }
        catch (InvalidJobIDsFoundException exc)
        {
            ActionErrors
                errors;

            errors = new ActionErrors();
            // If the exception has no list of jobs with insufficient rights, the error collection
            // stays empty but the save is still abandoned.
            if (exc.mListOfInvalidJobsWithInsufficientRights != null)
            {
                if (exc.mListOfValidJobs.isEmpty())
                {
                    errors.add(
                        "errors",
                        new ActionError(
                            "editMultiJobTeamCollaboration.err."
                                + "noTeamCollaborationChangePossibleOnJob"
                                + "sWithInsufficientRightsNoneRemaining")
                        );
                }
                else
                {
                    // The jobs that passed the check are collected into a sorted set, which
                    // becomes the new selection, so a second OK works only on them; the same set
                    // is listed, comma-separated, in the message.
                    TreeSet<String>
                        set;

                    set = new TreeSet<String>();
                    for (int i = 0;
                         i < exc.mListOfValidJobs.size();
                         i++)
                    {
                        set.add(exc.mListOfValidJobs.elementAt(i));
                    }
                    jobList.setSelectedJobs(set, false);

                    errors.add(
                        "errors",
                        new ActionError(
                            "editMultiJobTeamCollaboration.err."
                                + "noTeamCollaborationChangePossibleOnJob"
                                + "sWithInsufficientRightsSomeRemaining",
                            exc.mListOfInvalidJobsWithInsufficientRights,
                            Util.collectionToSeparatedList(set, ", ")
                            )
                        );
                }
            }

            // Throwing here goes back to the edit page with the errors, and nothing has been
            // written.
            throw new ActionUserInputException(
                "editMultiJobTeamCollaboration.err",
                errors,
                mapping.findForward("editMultiJobTeamCollaboration")
                );
        }

        int
            count;
        Vector<MailJob>
            mailJobList;

        count = form.getCount();
        mailJobList = new Vector<MailJob>();
        try
        {
            // The whole update runs inside the gatekeeper. The acting user is read-locked only
            // while its ASSIGN rights are read, and that lock is released before any job or target
            // user is write-locked.
            try (Gatekeeper pass = LUIMain.GATEKEEPER.enter())
            {
                try(Sync.Lock lock = Sync.getReadLock(user))
                {
                    for (String jobId : jobList.getSelectedJobs())
                    {
                        MailJob job = LUIMain.getJobCache().getJob(jobId);
                        // Jobs that are not found in the job cache, or that the acting user may
                        // not assign, are skipped without an error.
                        if (job != null &&
                            user.hasRightForJob(jobId, UserRightType.ASSIGN))
                        {
                            mailJobList.add(job);
                        }
                    }
                }

                UserCache userCache = LUIMain.getUserCache();
                for (MailJob job : mailJobList)
                {
                    // The locks nest in this order: first the job, then each target user under it.
                    try (Sync.Lock lock = Sync.getWriteLock(job))
                    {
                        String jobId = job.getmID();
                        for (int i = 0; i < count; i++)
                        {
                            User targetUser = userCache
                                .getUser(form.getUserSeqNo(i));
                            // Rows whose user sequence number is unknown to the user cache are
                            // skipped.
                            if (targetUser == null)
                            { continue; }

                            // Rows marked to keep all rights are never locked or changed.
                            if (!form.isKeepAllRights(i))
                            {
                                try (Sync.Lock lock2 =
                                    Sync.getWriteLock(targetUser))
                                {
                                    UserRightType right =
                                        targetUser.getRightsForJob(jobId);

                                    // A user with no rights on the job starts from an empty
                                    // bitmask.
                                    int rights = right == null
                                        ? 0
                                        : right.mValue;
                                    int oldRights = rights;

                                    // On a NEW job every role's state is applied; in any other
                                    // state only the VIEW_JOB role is applied, so changes to the
                                    // other roles are ignored.
                                    if (job.getmState() == StateType.NEW)
                                    {
                                        for (TeamCollaboration.Role role : TeamCollaboration.Role.values())
                                        {
                                            rights = adjustRightsForRole(
                                                form, i, role, rights
                                            );
                                        }
                                    }
                                    else
                                    {
                                        rights = adjustRightsForRole(
                                            form, i,
                                            TeamCollaboration.Role.VIEW_JOB,
                                            rights
                                        );
                                    }

                                    // A write happens only when some bit changed, so a row whose
                                    // roles all stay at KEEP causes no write.
                                    if (rights != oldRights)
                                    {
                                        targetUser.setRightsForJob(
                                            jobId, new UserRightType(rights)
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException exc)
        {
            throw new InternalServerException(
                "Error during change of team collaboration",
                exc
                );
        }
    }

    /**
     * Sets each row to YES or NO for every role, never KEEP, according to whether the user's
     * rights on the source job include that role's right. An A/B split source job is read through
     * its first variant job when the cache has a summary for it. A user unknown to the cache gets
     * NO for every role.
     */
    private void
        copyAllStatesFromSelectedJob (
            EditMultiJobTeamCollaborationForm form
            )
    {
        SourceJobForm
            sourceJobForm;
        String
            sourceJobID;
        ABSplitJobSummary
            summary;

        sourceJobForm = form.getmSourceJobForm();
        sourceJobID = sourceJobForm.getmSourceJobID();
        if (sourceJobForm.ismABSplitSourceJob() &&
            (summary = LUIMain.getJobCache().getABSplitJobSummary(
                 sourceJobID)) != null)
        {
            sourceJobID = summary.getmFirstVariantJobId();
        }

        int
            count;

        count = form.getCount();
        for (int i = 0; i < count; i++)
        {
            User
                user;
            UserRightType
                rightsForSourceJob;

            user = LUIMain.getUserCache().getUser(form.getUserSeqNo(i));
            rightsForSourceJob =
                (user == null ? null : user.getRightsForJob(sourceJobID));
            for (TeamCollaboration.Role role : TeamCollaboration.Role.values())
            {
                if (rightsForSourceJob != null &&
                    User.checkRights(
                        role.mRight,
                        rightsForSourceJob
                        ))
                {
                    form.setState(i, role, TeamCollaboration.State.YES);
                }
                else
                {
                    form.setState(i, role, TeamCollaboration.State.NO);
                }
            }
        }
    }

    /**
     * Finds a single state shared by all rows, using getStateForUser for each row. A row with
     * mixed roles, or a row that differs from the first, leaves null. It then sets every cell to
     * the next state: all rows YES gives NO everywhere, and any mix gives KEEP everywhere.
     */
    private void
        switchAllStates (
            EditMultiJobTeamCollaborationForm form
            )
    {
        int
            count;
        TeamCollaboration.State
            state;

        count = form.getCount();

        state = getStateForUser(form, 0);

        // The loop stops early once state becomes null, because a mismatch cannot be undone.
        for (int i = 1;
             state != null && i < count;
             i++)
        {
            if (state != getStateForUser(form, i))
            {
                state = null;
            }
        }

        state = determineNewState(state);

        for (int i = 0; i < count; i++)
        {
            for (TeamCollaboration.Role role : TeamCollaboration.Role.values())
            {
                form.setState(i, role, state);
            }
        }
    }

    /**
     * Toggles every role of one row. A parameter that is not a number keeps the value -1 and so
     * fails the range check; an index equal to getCount() fails too. For example, "3" with three
     * rows throws InvalidUsageException.
     */
    private void
        switchStatesOfSelectedUserForAllRoles (
            EditMultiJobTeamCollaborationForm form,
            String param
            )
    throws
        InvalidUsageException

    {
        int
            userSelected;

        userSelected = -1;
        try
        {
            userSelected = Integer.parseInt(param);
        }
        catch (NumberFormatException exc)
        {}
        if (userSelected < 0 || userSelected >= form.getCount())
        {
            throw new InvalidUsageException();
        }

        // The row's common state, or null when its roles differ, decides the next state for all of
        // its roles.
        TeamCollaboration.State
            state;

        state = determineNewState(getStateForUser(form, userSelected));
        for (TeamCollaboration.Role role : TeamCollaboration.Role.values())
        {
            form.setState(userSelected, role, state);
        }
    }

    /**
     * Toggles one role column for all rows. The column's common state moves to its successor, and
     * a column with mixed states becomes KEEP everywhere.
     */
    private void
        switchStatesOfSelectedRoleForAllUsers (
            EditMultiJobTeamCollaborationForm form,
            String roleItem
            )
    throws
        InvalidUsageException

    {
        int
            count;
        TeamCollaboration.Role
            role;
        TeamCollaboration.State
            state;

        role = Util.safeValueOf(TeamCollaboration.Role.class, roleItem);
        if (role == null)
        {
            throw new InvalidUsageException();
        }

        count = form.getCount();

        state = form.getState(0, role);

        for (int i = 1; state != null && i < count; i++)
        {
            if (state != form.getState(i, role))
            {
                state = null;
            }
        }

        state = determineNewState(state);

        for (int i = 0; i < count; i++)
        {
            form.setState(i, role, state);
        }
    }

    /**
     * Cycles KEEP to YES, YES to NO, and NO to KEEP. Null stands for a mixed selection and also
     * gives KEEP, as does any other value.
     */
    private TeamCollaboration.State
        determineNewState (
            TeamCollaboration.State oldState
            )
    {
        if (oldState == TeamCollaboration.State.KEEP)
        {
            return TeamCollaboration.State.YES;
        }
        if (oldState == TeamCollaboration.State.YES)
        {
            return TeamCollaboration.State.NO;
        }

        return TeamCollaboration.State.KEEP;
    }

    /**
     * Returns the first role's state as the row's state. It returns null if any role state is
     * null, or if a later role differs from the first. So [YES, NO] and [NO, YES] give null,
     * and [KEEP, KEEP] gives KEEP.
     */
    private TeamCollaboration.State
        getStateForUser (
            EditMultiJobTeamCollaborationForm form,
            int userIndex
            )
    {
        TeamCollaboration.State
            state,
            stateForRole;

        state = null;
        for (TeamCollaboration.Role role : TeamCollaboration.Role.values())
        {
            stateForRole = form.getState(userIndex, role);
            if (state == null)
            {
                state = stateForRole;
            }
            if (stateForRole == null ||
                state != stateForRole)
            {
                return null;
            }
        }

        return state;
    }

    /**
     * YES sets the role's right bits and NO clears them; KEEP or null returns the rights
     * unchanged. For example, rights 0b0101 with a role right of 0b0010 give 0b0111 for YES. For
     * NO, rights 0b0110 with that role right give 0b0100.
     */
    private int
        adjustRightsForRole (
            EditMultiJobTeamCollaborationForm form,
            int userIndex,
            TeamCollaboration.Role role,
            int rights
            )
    {
        TeamCollaboration.State
            state;

        state = form.getState(userIndex, role);
        if (TeamCollaboration.State.YES == state)
        {
            rights |= role.mRight.mValue;
        }
        else if (TeamCollaboration.State.NO == state)
        {
            rights &= ~role.mRight.mValue;
        }

        return rights;
    }

}
