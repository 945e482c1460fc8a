package com.mitevik.lui.recipients.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.recipients.action.CSV.CSVListRecipientsWizardAction;
import com.mitevik.lui.recipients.action.DBList.DBListRecipientsWizardAction;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.form.ListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the request from the duplicate elimination pop-up,
 * storing the results in the in-session recipients form and
 * returning to the advanced settings page.
 */
public class EliminateDuplicatesAction
    extends ExceptionAwareAction {

    //
    // Override performAction to store the duplicate elimination details.
    //
    @Override
    public ActionForward performAction(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
        throws IOException, ServletException, ActionException, InternalServerException, InvalidUsageException {
        DuplicateHandlingForm localForm = (DuplicateHandlingForm) form;
        HttpSession session = request.getSession();

        // A split job overrides the session MailJob, which is looked up only when no split job is
        // stored.
        ABSplitJob abSplitJob =
        	(ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);

        User user =
            (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        ListRecipientsForm recipientsForm =
            (ListRecipientsForm) LUIMain.getFromSessionSafely(session,
                                                              "recipientsForm");

        // If the job is AB split, use the job's 1st variant
        MailJob job = (abSplitJob != null
        			   ? abSplitJob.getFirstVariantJob()
        			   : (MailJob) LUIMain.getFromSessionSafely(session,
        			                                            MailJob.SESSION_KEY));

        // The read lock covers the state and rights checks as well as the form update.
        // Try-with-resources releases it even when a check throws.
        try (Sync.Lock l = Sync.getReadLock(job)) {
            // Verify the state of the job and the user's rights to modify it
            LUIMain.verifyNewJobState(job,
                                      WorkflowStepType.RECIPIENTS);
            LUIMain.verifyUserJobRight(user,
                                       job,
                                       UserRightType.RECIPIENTS);

            // On cancel the recipients form is left unchanged, but the user still returns to the
            // advanced settings page.
            if (!isCancelled(request)) {
                DuplicateEliminationDetails details =
                    localForm.getmDuplicateEliminationDetails();

                // If the in-session recipients list is JIT, and
                // the details have changed, clear the count and
                // sample we have for them
                if (recipientsForm.getSource().isJustInTime() &&
                    !details.equals(recipientsForm.getmDuplicateEliminationDetails())) {
                    // Dropping the cached count and sample makes them be recomputed for the new
                    // details. Unchanged details or non-just-in-time lists keep what they have.
                    recipientsForm.getmRecipients().setmJustInTimeRecipientsCount(null);
                    recipientsForm.getmRecipients().setmSampleRecipients(null);
                }

                // Also update the details object in the recipients form
                recipientsForm.setmDuplicateEliminationDetails(details);

                // Mark the advanced settings page as needing a leave-to-right call
                recipientsForm.setLeaveToRightCallNeededByPage(recipientsForm instanceof CSVListRecipientsForm
                									           ? CSVListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE
                									           : DBListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE,
                                                               true);
            }

            // Return the forward corresponding to the recipients form type
            ActionForward forward = (recipientsForm instanceof CSVListRecipientsForm
                                     ? mapping.findForward("advancedSettingsCSV")
                                     : mapping.findForward("advancedSettingsDBList"));

            // Any form that is not a CSVListRecipientsForm goes to the DB list page, matching the
            // page chosen for the leave-to-right mark.
            return forward;
        }
    }
}
