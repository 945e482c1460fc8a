/*
 * Adds a variant to the session's A/B split job. It first takes the gatekeeper, a per-user
 * multi-job lock and a write lock on the split job, then checks that the job still exists, that
 * its state allows the change, and the user's rights. After the variant is created, the main job's
 * follow-up rows are rewritten, and the split job is stored whether or not creation succeeded.
 * Once the locks are released, the summary form in the session is told to open the active step
 * popup.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Adds a new variant job to the A/B split job held in the session.
 * <p>
 * This action uses
 * {@link ABSplitJob#addVariantJob(User, HttpSession)}
 * to create the new variant job and stores the A/B split job afterwards.
 * <p>
 * Right to perform this action: This action is only executed if
 * <ul>
 *   <li><code>ABSplitJob</code> actually exists and</li>
 *   <li>combined state is {@link ABSplitJob.CombinedJobState#NEW} and</li>
 *   <li>the recipients split has not been completed and</li>
 *   <li>user has right {@link UserRightType#MANAGE_VARIANTS Manage variants}.</li>
 * </ul>
 */
public class AddABSplitVariantJobAction
extends ExceptionAwareAction {
    
    @Override
    public ActionForward performAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws
            IOException,
            ServletException,
            ActionException,
            ActionUserInputException,
            InvalidUsageException,
            InternalServerException,
            ZXObjectStoreException {
        HttpSession session = request.getSession();
        User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY);
        // The lock order is gatekeeper, then the multi-job lock keyed by user, then the split job
        // write lock, and all are held until the closing brace.
        try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
                Sync.Lock ml = Sync.getLock(JobCache.MULTI_JOB_LOCK, user);
                Sync.Lock cj = Sync.getWriteLock(abSplitJob)) {
            // The split job comes from the session, so the job cache is asked by ID whether it
            // still exists before anything is changed.
            if(!LUIMain.getJobCache().existsABSplitJob(abSplitJob.getmID())) {
                throw new ActionException(new ActionError("app.err.abSplitJobHasBeenDeleted"));
            }
            // Adding a variant is only allowed while the combined state is NEW and the recipients
            // split is not complete. Any other case is reported as invalid usage, not as a user
            // error.
            if((abSplitJob.getVariantJobState() != ABSplitJob.CombinedJobState.NEW) || abSplitJob.getmRecipients().ismSplitCompleted()) {
                throw new InvalidUsageException();
            }
            // The manage-variants right is checked against the first variant job's ID, not against
            // an ID of the split job itself.
            if(!user.hasRightForJob(abSplitJob.getFirstVariantJob().getmID(), UserRightType.MANAGE_VARIANTS)) {
                throw new ActionException(
                        "app.err",
                        new ActionError("app.err.insufficientRights")
                        );
            }
            try {
                abSplitJob.addVariantJob(user, session);
                final MailJob mainJob = abSplitJob.getmMainJob();
                // Follow-up rows are only updated when a main job exists, and they use the
                // internal connection.
                if (mainJob != null) {
                    mainJob.updateSourceFollowUpRowsInDB(user, DummyConnection.GET_INTERNAL_CONNECTION);
                }
            } catch (SQLException e) {
                // A database failure is reported as an internal server error with a fixed message.
                throw new InternalServerException("Unable to add sampling variant");
            } catch (RecipientsType.RecipientsTypeRestrictionException e) {
                throw new ActionException(
                        "app.err",
                        new ActionError("abSplitJobs/summary.err.noRecipientsTypeAllowed"));
            } finally {
                // The store runs in the finally block, so the split job is saved after a
                // successful add and also after a failed one, while the locks are still held.
                abSplitJob.store(user, true);
            }
        }
        // The summary form is read from the session attribute "abSplitJobForm"; when it is absent,
        // no popup flag is set.
        ABSplitJobSummaryForm abSplitJobForm=(ABSplitJobSummaryForm)session.getAttribute("abSplitJobForm");
        if(abSplitJobForm!=null){
            abSplitJobForm.setActiveStepPopupOpenOnLoad(true);
        }
        return mapping.findForward("abSplitJobSummary");
    }
}
