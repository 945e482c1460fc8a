/*
 * Handles posts of the schedule form for the mail job stored in the session. Cancel returns to the
 * job edit page. A post without the OK parameter only flips the advanced-options flag and
 * redirects back to the input page. OK checks the workflow step and the SCHEDULE right, writes the
 * form into the job's schedule info, drops the auto-repeat row unless repetition is chosen,
 * refreshes the cached job summary and commits. All of this runs inside the gatekeeper and the
 * job's write lock.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ScheduleSendingAction extends ExceptionAwareAction
{
    /**
     * Request parameter name; its absence marks the post as a toggle of the advanced options
     * rather than a save.
     */
    static public final String OK_BUTTON = "OK";

    @Override
    public ActionForward performAction(
        ActionMapping aMapping,
        ActionForm aForm,
        HttpServletRequest aRequest,
        HttpServletResponse aResponse)
            throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
    {
        HttpSession session = aRequest.getSession();

        if (isCancelled(aRequest))
        {
            return ApplicationPageHistory.getReturnForwardForJobEditAction(aRequest);
        }
        else if (aRequest.getParameter(OK_BUTTON) == null)
        {
            ((ScheduleInfoForm)aForm).setmAdvancedOptionsEnabled_Page(!((ScheduleInfoForm)aForm).ismAdvancedOptionsEnabled_Page());
            // The second argument asks Struts to redirect rather than forward to the input page,
            // so the toggled form is shown again.
            return new ActionForward(aMapping.getInput(), true);
        }
        else
        {
            MailJob theJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
            User theUser = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            // Resources close in reverse order: the job's write lock is released first, then the
            // gatekeeper. Verifying, editing and persisting therefore all happen while holding the
            // lock.
            try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
                 Sync.Lock lock = Sync.getWriteLock(theJob))
            {
                // The checks run before the model is touched, so a wrong workflow step or a
                // missing right leaves the schedule info unchanged.
                LUIMain.verifyNewJobState(theJob, WorkflowStepType.SCHEDULE);
                LUIMain.verifyUserJobRight(theUser, theJob, UserRightType.SCHEDULE);

                ScheduleInfo scheduleInfo = theJob.getmScheduleInfo();
                // Changes the job object held in the session. A ModelExternallyModifiedException
                // raised anywhere in the locked block becomes a user input error below.
                scheduleInfo.beanToModel(aForm, theUser, true);
                
                try (Connection dbconn = LUIMain.getMainDBConnection())
                {
                    // Any repeat type other than REPEATED removes the job's auto-repeat row, so
                    // switching away from repetition leaves no stale entry.
                    if (scheduleInfo.getmRepeatType() != DeliveryRepeatType.REPEATED)
                    {
                        // delete auto repeat entry
                        AutoRepeatInfoTable.get().deleteJobEntry(dbconn, theJob.getmID());
                    }
                    
                    // update "cached" job summary
                    LUIMain.getJobCache().updateJobSummary(theJob, dbconn);

                    // The delete and the summary update share one connection and are committed
                    // together after both calls return.
                    dbconn.commit();
                }
                catch (SQLException e)
                {
                    throw new InternalServerException("Error saving schedule info", e);
                }
            }
            catch (ActionFormModelBase.ModelExternallyModifiedException e)
            {
                // Shows the exception's message key under scheduleSending.err instead of failing
                // the request.
                throw new ActionUserInputException("scheduleSending.err", new ActionError(e.getMessageKey()));
            }

            // On success the user goes back to the same page that cancel leads to.
            return ApplicationPageHistory.getReturnForwardForJobEditAction(aRequest);
        }
    }
}
