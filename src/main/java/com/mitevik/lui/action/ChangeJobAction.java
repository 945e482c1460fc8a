/*
 * Applies the change-job form kept in the session to the mail job in the session, then chooses the
 * page to return to. Under the gatekeeper and the job's write lock, a new job has its workflow
 * state verified, gets its prefix, due date and test-delivery flag, and has its parent split ID
 * looked up. Any other job is checked for not being deleted and for the user's change right. Both
 * then get metrics, title, archive threshold and notification settings, a journal entry, a logged
 * store and a cache update. If the return forward is the split job summary, the session is
 * switched from the mail job to its parent split job.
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
import com.mitevik.lui.form.ChangeJobForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stores info to be changed on a mailing.
 */
public class ChangeJobAction extends ExceptionAwareAction 
{
  /**
   * Name of the request parameter whose presence marks a submit from the real form.
   */
  public static final String OK_BUTTON = "OK";

  public ActionForward performAction(
    ActionMapping              mapping
  , ActionForm                 form
  , HttpServletRequest         request
  , HttpServletResponse        response
  ) throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException, ZXObjectStoreException
  {
    HttpSession session = request.getSession();
    ActionForward afd;
    
    // check if the request was cancelled
    if (isCancelled(request))
    {
      // Cancel skips all changes but still goes through the session switch further down.
      afd = ApplicationPageHistory.getReturnForwardForJobEditAction(request);
    } else
    {
      // check if the request is from the real form, i.e. it contains the "OK" button
      if (request.getParameter(OK_BUTTON) == null)
      {
        // the request is not from the original form
        return new ActionForward(mapping.getInput(), true);
      }
      
      // The form is read from the session under "changeJobForm", not taken from the form
      // parameter.
      ChangeJobForm changeJobForm = (ChangeJobForm) LUIMain.getFromSessionSafely(session, "changeJobForm");
      MailJob mailJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
      User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
      JobCache jobCache = LUIMain.getJobCache();
      // Stays null unless the job is new, so only new variant jobs trigger a split summary
      // refresh.
      String abSplitJobID = null;
      
      // must use Gatekeeper for all operations (even if storing with synchronized objects).
      try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
      {
        // enter synchronized object
        try (Sync.Lock syncLock = Sync.getWriteLock(mailJob))
        {
          // check rights
          if (mailJob.getmState() == StateType.NEW)
          {
            // verify new job state
            LUIMain.verifyNewJobState(mailJob, WorkflowStepType.RECIPIENTS);
            
            String prefix = changeJobForm.getmPrefix();
            // A prefix of "ab" becomes "AB"; an empty string clears the prefix to null.
            mailJob.setmIDPrefix((prefix.isEmpty() ? null : prefix.toUpperCase()));
            mailJob.setmDueDate(changeJobForm.getmDueDate());
            mailJob.setmKeepTestDeliveryState(changeJobForm.ismKeepTestDeliveryState());
            
            // Only set for new jobs; it is used after the job lock is released.
            abSplitJobID = ABSplitJob.getParentABSplitJobID(mailJob.getmID());
          }
          else
          {
            // verify mailing job is active
            LUIMain.verifyJobNotDeleted(mailJob);

            // Only non-new jobs get the explicit rights check; new jobs rely on the workflow state
            // verification above.
            LUIMain.verifyUserJobRight(user, mailJob, UserRightType.CHANGE_JOB_INFO);
          }

          // metrics
          mailJob.setCustomExpectedOpenRate(changeJobForm.getExpectedViewRate());
          // These metric values and the settings below are applied to new and existing jobs alike.
          mailJob.setCustomExpectedClickRate(changeJobForm.getExpectedClickRate());
          mailJob.setCustomExpectedBounceRate(changeJobForm.getExpectedBounceRate());
          
          // change other properties
          mailJob.setmTitle(changeJobForm.getmTitle());
          mailJob.setmAutoArchiveThreshold(changeJobForm.getmAutoArchiveThreshold());
          
          // set notification preferences
          mailJob.setmCustomDeliveryNotifyRecipients(changeJobForm.getDeliveryNotifyRecipients());
          mailJob.setSendDeliveryNotificationsAlsoForRepeatedDelivery(changeJobForm.getDeliveryNotifyRecipientsEditor().isSendNotificationsAlsoForRepeatedDelivery());
          
          mailJob.setmCustomStatisticsNotifyRecipients(changeJobForm.getStatisticsNotifyRecipients());
          mailJob.setSendStatisticsNotificationsAlsoForRepeatedDelivery(changeJobForm.getStatisticsNotifyRecipientsEditor().isSendNotificationsAlsoForRepeatedDelivery());

          mailJob.addEntryToJournal(user, MailJobComponentLifeCycleEvent.CHANGED, null, null);
 
          // The journal entry is added before the store so it is persisted with the other changes.
          mailJob.storeWithLogging(user);
          
          // update caches
          jobCache.updateJobSummary(mailJob, DummyConnection.GET_INTERNAL_CONNECTION);

          // The return forward is chosen while the job is still locked, after the cache update.
          afd = ApplicationPageHistory.getReturnForwardForJobEditAction(request);
        }
        
        // if this job is a new variant job of an ABSplitJob, update that ABSplitJob
        if (abSplitJobID != null)
        {
          // Runs after the job's write lock is released but still inside the gatekeeper.
          jobCache.updateABSplitJobSummary(abSplitJobID);
        }
      }
    }
    
    // Also runs after a cancel, whenever the return target is the split job summary page.
    if ("abSplitJobSummary".equals(afd.getName()))
    {
      // return to ABSplitJobSummary page
      MailJob mailJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
      // The mail job is re-read from the session, and its parent split job is placed there for the
      // summary page.
      session.setAttribute(ABSplitJob.SESSION_KEY, LUIMain.getJobCache().getParentABSplitJob(mailJob));
      // The mail job is removed so that only the parent split job remains in the session for the
      // summary page.
      session.removeAttribute(MailJob.SESSION_KEY);
    }
    
    return afd;  
  }
}
