/*
 * Handles an admin's request to reassign the owner of one or more reports. performAction checks
 * rights and cancellation, reads the selection from the AdminReportList in the session, and hands
 * off to the single or multiple handler. Each handler validates the new owner in the request
 * thread, stores a progress reporter in the session and then starts a background thread. Under the
 * gatekeeper, that thread resolves reports from the cache, finds each current creator and moves
 * ownership, recording any failure on the reporter. The request returns the reporter's completion
 * forward, with "progress" as the default.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.AdminReportList;
import com.mitevik.lui.report.model.it012.Report;

import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeReportOwnerAction extends ExceptionAwareAction
{
	public static final String SELECTED = "selected";

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
	throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException 
	{
		// 0. get session
		
		HttpSession session = request.getSession();
		
		// 1. check rights
		
		{
			User sessionUser = (User)session.getAttribute(User.SESSION_KEY);

			// The rights check runs before the cancel check, so a non-admin gets the rights error
			// even when cancelling.
			if (sessionUser.isAdmin() == false)
			{
				throw new ActionException("reports/changeOwner.err", new ActionError("app.err.insufficientRights"));
			}
		}
		
		// 2. see if operation was cancelled
		
		if (isCancelled(request))
		{
			return mapping.findForward("cancel");
		}
		
		// 3. fetch current list
		
		AdminReportList reportListContainer = (AdminReportList)LUIMain.getFromSessionSafely(session, AdminReportList.SESSION_KEY);
		
		// 4. fetch the changeOwnerForm

		CachedElementAdminBaseForm changeOwnerForm = (CachedElementAdminBaseForm)form;

		// 5. if a non-possible user is chosen, we return
		
		if ("-1".equals(changeOwnerForm.getmUserID()))
		{
			// A user ID of "-1" is the form's non-selectable choice; the request returns to the
			// input page and nothing changes.
			return new ActionForward(mapping.getInput());
		}
		
		// 6. perform operations

		if (reportListContainer.isMultipleObjectSelected())
		{
			return handleChangeOwnerOfMultipleReports(reportListContainer.getSelectedObjects(), changeOwnerForm, mapping, session);
		}
		else
		{
			// With a single selection, the set's first element is its only ID, parsed to an int
			// here.
			return handleChangeOwnerOfSingleReport(Integer.parseInt(reportListContainer.getSelectedObjects().first()), changeOwnerForm, mapping, session);
		}
	}

	private ActionForward handleChangeOwnerOfMultipleReports(final TreeSet<String> selectedReportIDs, final CachedElementAdminBaseForm changeOwnerForm, final ActionMapping mapping, final HttpSession session)
	throws ActionUserInputException, InternalServerException
	{
		// Validating before the thread starts means a bad key or a deleted user throws in the
		// request thread, before any reporter is placed in the session.
		final User newOwner = validateNewOwner(changeOwnerForm.getmUserID(), mapping);
		
		// prepare reporter
		
		final SimpleCompletionReporter reporter = new SimpleCompletionReporter("reports/changeOwner.msg.changingOwnerOfSelectedReports", selectedReportIDs.size(), false);
		reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward("success"));
		// The reporter goes into the session before the worker starts, so the progress page can
		// find it at once.
		session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
		
		new Thread("ChangeOwnerOfAllSelectedReports")
		{
			@Override
			public void run()
			{
				try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();)
				{
					Vector<Report> reports = new Vector<Report>();
					
					for (String selectedReport : selectedReportIDs)
					{
						// IDs are resolved up front so the total step count covers only reports
						// still in the cache; for example, 5 selected with 1 deleted gives 4
						// steps.
						Report report = LUIMain.getReportCache().getReport(Integer.parseInt(selectedReport));
						
						if (report != null)	// null means report has been deleted in the meantime
							reports.add(report);
					}
					
					reporter.setmTotalSteps(reports.size());
					
					for (Report report : reports)
					{
						User oldOwner = determineOldOwner(report.getReportID());
						
						// A null old owner (no user holds the creator role) still leads to a move;
						// a matching ref skips the move but still counts as a step.
						if (oldOwner == null || !oldOwner.getmRef().equals(newOwner.getmRef()))	// ignore moves to the same owner
						{
							report.moveToNewOwner(oldOwner, newOwner);
							LUIMain.sLogger.logSessionActivity(session, "Report moved to new owner.", (User)session.getAttribute(User.SESSION_KEY), report);
						}
						
						// One step is counted per report, whether or not it was moved.
						reporter.nextStepCancelAware();
					}
					
					// This is reached only after every report has been processed without a throw.
					reporter.setInternalComplete();
				}
				catch (Throwable t)
				{
					// Any Throwable, including cache or store errors, ends the run here: the
					// failure message, the "error" forward and the exception are attached before
					// the reporter is marked failed.
					reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error changing owner of all selected reports");
					reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward("error"));
					reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
					
					reporter.fail();
				}
			}
		}.start();

		// default return

		return reporter.getCompletionForward(mapping.findForward("progress"));
	}

	private ActionForward handleChangeOwnerOfSingleReport(final Integer reportID, final CachedElementAdminBaseForm changeOwnerForm, final ActionMapping mapping, final HttpSession session)
	throws InternalServerException, ActionUserInputException
	{
		final User newOwner = validateNewOwner(changeOwnerForm.getmUserID(), mapping);
		
		// prepare reporter
		
		final ActivityReporter reporter = new ActivityReporter("reports/changeOwner.msg.changingReportOwner", true);
		reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward("success"));
		session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

		// perform task
		
		new Thread("ChangeReportOwner")
		{
			@Override
			public void run()
			{
				try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();)
				{
					Report report = LUIMain.getReportCache().getReport(reportID);
					
					// A report removed after selection raises this exception, which the catch
					// below turns into a failed reporter.
					if (report == null)
						throw new ActionException("reports/changeOwner.err", new ActionError("reports/changeOwner.err.reportDeleted"), mapping.findForward("success"));
					
					User oldOwner = determineOldOwner(reportID);
					
					if (oldOwner == null || !oldOwner.getmRef().equals(newOwner.getmRef()))	// ignore moves to the same owner
					{
						report.moveToNewOwner(oldOwner, newOwner);
						LUIMain.sLogger.logSessionActivity(session, "Report moved to new owner.", (User)session.getAttribute(User.SESSION_KEY), report);
					}
					
					// The reporter completes whether or not the owner actually changed.
					reporter.setInternalComplete();
				}
				catch (Throwable t)
				{
					reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error changing report owner");
					reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward("error"));
					reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
					
					reporter.fail();
				}
			}
		}.start();

		// default return

		return reporter.getCompletionForward(mapping.findForward("progress"));
	}

	private User determineOldOwner(final Integer reportID)
	throws ZXObjectStoreException
	{
		// This scans the user cache and returns the first user holding the creator role for this
		// report, or null when none does.
		return LUIMain.getUserCache().findFirstUserWith(u -> u.hasRightForReport(reportID, UserRightType.ROLE_REPORT_CREATOR));
	}

	private User validateNewOwner(final String userKey, final ActionMapping mapping)
	throws InternalServerException, ActionUserInputException
	{
		// 1. fetch account and user from the key
		
		Object[] accountAndUserFromKey = ChangeJobOwnerForm.getAccountFromUserKey(userKey);
		
		// A null result means the key could not be split into account and user; element 0 is then
		// used as the user ID for the cache lookup.
		if (accountAndUserFromKey == null)
			throw new InternalServerException("Invalid user key", "reports/changeOwner.err");
		
		// 2. fetch active user from the cache
		
		User newOwner = LUIMain.getUserCache().getUser((Integer)accountAndUserFromKey[0]);

		// No cached user for the ID is reported as user input, with a forward back to the form so
		// the admin can pick again.
		if (newOwner == null)
		{
			throw new ActionUserInputException("reports/changeOwner.err",
					new ActionError("reports/changeOwner.err.userDeleted"),
					new ActionForward(mapping.getInput()));
		}
		
		return newOwner;
	}
}
