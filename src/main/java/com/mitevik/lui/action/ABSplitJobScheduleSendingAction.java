/*
 * Handles the submit of the A/B split job schedule form. A cancel goes back to the summary, and a
 * request without the OK parameter only flips the advanced-options flag and redisplays the input
 * page. Otherwise the form data is written into the main job, into one variant job chosen by ID,
 * or into all variant jobs. This work runs inside the gatekeeper and under a write lock on the
 * split job, with a further lock on the single job being changed.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobScheduleInfoForm;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ABSplitJobScheduleSendingAction extends ExceptionAwareAction {

	public static final String OK_BUTTON = "OK";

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
			InternalServerException,
			InvalidUsageException {
	    if(this.isCancelled(request)) {
	        return mapping.findForward("abSplitJobSummary");
	    }
	    // Any submit other than OK, such as the advanced-options button, is treated as a toggle
	    // and sent back to the input page by redirect, so no model change happens.
	    if(request.getParameter(OK_BUTTON) == null) {
	        ((ABSplitJobScheduleInfoForm)form).setmAdvancedOptionsEnabled_Page(!((ABSplitJobScheduleInfoForm)form).ismAdvancedOptionsEnabled_Page());
	        return new ActionForward(mapping.getInput(), true);
        }

		HttpSession session = request.getSession();

		ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY);
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

		// The gatekeeper is entered before the split job write lock is taken, and
		// try-with-resources releases them in reverse order.
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
				Sync.Lock jobLock = Sync.getWriteLock(abSplitJob)) {
			ABSplitJobScheduleInfoForm scheduleInfoForm = (ABSplitJobScheduleInfoForm)form;

			// The form decides the target: the main job first, then one variant, and otherwise all
			// variants.
			if (scheduleInfoForm.isMainJobBeingHandled()) {
				MailJob mainJob = abSplitJob.getmMainJob();
				// A missing main job means the split job no longer matches the form, so the user
				// is sent back to the summary with an error instead of the input page.
				if (mainJob == null) {
					throw new ActionException(
							new ActionError("abSplitJobs/scheduleSending.err.abSplitJobExternallyModified"),
							mapping.findForward("abSplitJobSummary")
							);
				}
				// The main job's own write lock is nested inside the split job lock. The schedule
				// right is checked before the form writes to the model, and the cached summary is
				// refreshed afterwards so it shows the new schedule.
				try(Sync.Lock _lock = Sync.getWriteLock(mainJob)) {
					LUIMain.verifyUserJobRight(user, mainJob, UserRightType.SCHEDULE);
					scheduleInfoForm.beanToModelForMainJob(mainJob, user, mapping);
					LUIMain.getJobCache().updateJobSummary(mainJob, DummyConnection.GET_INTERNAL_CONNECTION);
				}
			} else if(scheduleInfoForm.isVariantJobBeingHandled()) {
				// The variant is looked up by the ID carried in the form, and a null result is
				// handled the same way as a missing main job.
				MailJob variantJob = abSplitJob.getVariantJob(scheduleInfoForm.getmVariantJobID());
				if (variantJob == null) {
					throw new ActionException(
							new ActionError("abSplitJobs/scheduleSending.err.abSplitJobExternallyModified"),
							mapping.findForward("abSplitJobSummary")
							);
				}
				try(Sync.Lock _lock = Sync.getWriteLock(variantJob)) {
					LUIMain.verifyUserJobRight(user, variantJob, UserRightType.SCHEDULE);
					scheduleInfoForm.beanToModelForOneVariantJob(variantJob, user, mapping);
					LUIMain.getJobCache().updateJobSummary(variantJob, DummyConnection.GET_INTERNAL_CONNECTION);
				}
			} else {
				// Only the first variant in state NEW is checked for the schedule right. That
				// check happens under a read lock that is released before all variants are
				// updated, and this branch makes no job cache call.
				MailJob firstVariantJob = abSplitJob.getFirstVariantJobWithState(StateType.NEW);
				if (firstVariantJob == null) {
					throw new ActionException(
							new ActionError("app.err.invalidActionState"));
				}
				try(Sync.Lock _lock = Sync.getReadLock(firstVariantJob)) {
					LUIMain.verifyUserJobRight(user, firstVariantJob, UserRightType.SCHEDULE);
				}

				scheduleInfoForm.beanToModelForAllVariantJobs(abSplitJob, user, mapping);
			}
		} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			// A model change detected while writing the form becomes a user input error under
			// "scheduleSending.err", using the message key from the exception.
			throw new ActionUserInputException(
					"scheduleSending.err",
					new ActionError(e.getMessageKey())
					);
		}

		return mapping.findForward("abSplitJobSummary");
	}
}
