package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Title: RecipientsWizardActionBase
 * </p>
 * <p>
 * Description: Provides common logic and methods for Recipients Wizard Actions.
 * </p>
 */
public class RecipientsWizardActionBase extends WizardAction
{

  /**
   * Checks that the current job is in the recipients step and that the user may edit its recipients.
   */
  @Override
  public void verifyValidWizardUsage(HttpSession session) throws ActionException, InvalidUsageException, InternalServerException
  {
    User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

    // A mail job stored directly in the session takes precedence. Only when there is none does the
    // check fall back to the first variant of the ABSplitJob, which must then be in the session.
    MailJob mailJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
    if (mailJob == null)
    {
      // Check first variant
      mailJob = (((ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY)).getFirstVariantJob());
    }
    // The read lock covers both checks, so the state and the rights are judged against the same
    // view of the job. Try-with-resources releases it even when a check throws.
    try (Sync.Lock l = Sync.getReadLock(mailJob))
    {
      LUIMain.verifyNewJobState(mailJob, WorkflowStepType.RECIPIENTS);
      LUIMain.verifyUserJobRight(user, mailJob, UserRightType.RECIPIENTS);
    }
  }

  /**
   * Runs the same checks as verifyValidWizardUsage but answers with a boolean. A failed state or
   * rights check gives false instead of an exception, while InvalidUsageException from the session
   * lookups still propagates.
   */
  public static boolean isEnabledPage(HttpSession session) throws InvalidUsageException
  {
    User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

    MailJob mailJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
    if (mailJob == null)
    {
      // Check first variant
      mailJob = (((ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY)).getFirstVariantJob());
    }
    try (Sync.Lock l = Sync.getReadLock(mailJob))
    {
      LUIMain.verifyNewJobState(mailJob, WorkflowStepType.RECIPIENTS);
      LUIMain.verifyUserJobRight(user, mailJob, UserRightType.RECIPIENTS);
      return true;
    }
    catch (ActionException e)
    {
    }
    return false;
  }



  /**
   * Handle the completion of the Wizard (i.e., when the user selects the Finish button).
   * 
   * @param page The page object from which the user pressed the Finish button.
   * @param mapping The struts mapping for this Action.
   * @param form The form object associated with this Action.
   * @param request The struts http request object.
   * @param response The struts http response object.
   * 
   * @returns An ActionForward that Struts should use to next tell the user to go to
   */
  @Override
  protected ActionForward finishWizard(WizardPage page, ActionMapping mapping, WizardForm form, HttpServletRequest request,
      HttpServletResponse response) throws ActionUserInputException, ActionException, InternalServerException,
      InvalidUsageException, ZXObjectStoreException
  {
    HttpSession session = request.getSession();
    ABSplitJob splitJob = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
    User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

    // With an ABSplitJob in the session this branch returns early, so the forward at 116 is stored
    // only for plain mail jobs.
    if (splitJob != null)
    {
      // Create or modify a variant mail job
      try (Sync.Lock l1 = Sync.getLock(JobCache.MULTI_JOB_LOCK, user); Sync.Lock l2 = Sync.getWriteLock(splitJob))
      {


        return normalNavigation(page, getmFinishPage(), mapping, form, session, request.getServletPath(), null);
      }
    }

    // Saved under FORWARD_AFTER_WIZARD_SESSION_KEY before navigating on to the finish page.
    session.setAttribute(WizardAction.FORWARD_AFTER_WIZARD_SESSION_KEY, ApplicationPageHistory.getReturnForwardForJobEditAction(request));

    // Create or modify a mailjob (either it's a new one or existing one)
    MailJob mailJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);

    // The per-user MULTI_JOB_LOCK is taken before the job's write lock, the same order as the
    // split-job branch. Keep that order in both branches; the locks are released in reverse.
    try (Sync.Lock l1 = Sync.getLock(JobCache.MULTI_JOB_LOCK, user); Sync.Lock l2 = Sync.getWriteLock(mailJob))
    {


      return normalNavigation(page, getmFinishPage(), mapping, form, session, request.getServletPath(), null);
    }
  }


  @Override
  public ActionForward doCancel(HttpServletRequest request, WizardForm form, ActionMapping mapping) throws
      InternalServerException
  {
    // When there is a variant job URL, cancel redirects there (the second argument is true).
    // Otherwise it goes back to the job edit return forward.
    String returnURLForPotentialVariantJob = ABSplitJob.getReturnURLForPotentialVariantJob(request);
    if (returnURLForPotentialVariantJob != null)
    {
      return new ActionForward(returnURLForPotentialVariantJob, true);
    }
    
    // No variant job found
    return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
  }
}
