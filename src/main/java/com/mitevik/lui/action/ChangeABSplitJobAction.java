/*
 * Applies a submitted change form to the A/B split job held in the session and stores it. The
 * request first passes the cancel and OK-button checks. Then, inside the global gatekeeper and a
 * write lock on the split job, the user's right is checked against the first variant job, and the
 * change is rejected if the job was modified after the form was loaded. Notification and schedule
 * settings go into each child mail job under that job's own write lock. ID prefix, sampling and
 * due dates change only when the form's all-new-jobs flag is set. The job is then timestamped,
 * journaled and stored.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ChangeABSplitJobForm;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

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
 * Stores info to be changed on a mailing.
 */
public class ChangeABSplitJobAction extends ExceptionAwareAction 
{
  /**
   * Name of the request parameter whose presence marks a submit from the real form; a request
   * without it is redirected back to the mapping's input page.
   */
  public static final String OK_BUTTON = "OK";
  
  /**
   * Forwards to the split job summary on cancel and on success; store failures and recipients-type
   * restrictions surface as action exceptions.
   */
  public ActionForward performAction(
    ActionMapping              mapping
  , ActionForm                 form
  , HttpServletRequest         request
  , HttpServletResponse        response
  ) throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
  {
    ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(request.getSession(), ABSplitJob.SESSION_KEY);
    ChangeABSplitJobForm changeABSplitJobForm = (ChangeABSplitJobForm) form;
    
    // check if the request was cancelled
    if (isCancelled(request))
    {
      return mapping.findForward("abSplitJobSummary");
    }
    
    // check if the request is from the real form, i.e. it contains the "OK" button
    if (request.getParameter(OK_BUTTON) == null)
    {
      // the request is not from the original form
      return new ActionForward(mapping.getInput(), true);
    }

    HttpSession session = request.getSession();
    
    // This null check comes after the cancel and OK checks, so those two paths return without ever
    // needing a form.
    if (changeABSplitJobForm == null)
    {
      throw new InvalidUsageException();
    }
    
    User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
    
    // must use Gatekeeper for all operations (even if storing with synchronized objects).
    try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
    {
      // enter synchronized object
      try (Sync.Lock syncLock = Sync.getWriteLock(abSplitJob))
      {
        // check rights
        MailJob firstVariantJob = abSplitJob.getFirstVariantJob();
        // Lock order is the split job's write lock first, then the first variant's read lock;
        // rights are checked only against that first variant, not against every child job.
        try (Sync.Lock l = Sync.getReadLock(firstVariantJob))
        {
          LUIMain.verifyUserJobRight(user, firstVariantJob, UserRightType.CHANGE_JOB_INFO);
        }
        
        // Optimistic concurrency check. If the form was loaded at timestamp 1000 and the job now
        // holds 1500, the form is advanced to 1500 and an input error is thrown before anything
        // changes, so a resubmit passes this check.
        if (((ChangeABSplitJobForm)form).getmModificationTimestamp() < abSplitJob.getmModificationTimestamp())
        {
          ((ChangeABSplitJobForm)form).setmModificationTimestamp(abSplitJob.getmModificationTimestamp());
          throw new ActionUserInputException("abSplitJobs/changeJob.err", new ActionError("abSplitJobs/changeJob.err.externallyModified"));
        }

        try
        {
          // These split-job settings are applied unconditionally, ahead of the per-child loop.
          abSplitJob.setmKeepTestDeliveryState(changeABSplitJobForm.ismKeepTestDeliveryState());
          abSplitJob.setmAutoArchiveThreshold(changeABSplitJobForm.getmAutoArchiveThreshold());
          
          // set notification preferences
          Iterator iter = abSplitJob.getJobs();
          while (iter.hasNext())
          {
            MailJob mj = (MailJob) iter.next();
            // Each child is write-locked while the split job's write lock is still held, and is
            // stored here one by one, ahead of the split job's own store.
            try (Sync.Lock syncLock1 = Sync.getWriteLock(mj))
            {
              mj.setmCustomDeliveryNotifyRecipients(changeABSplitJobForm.getDeliveryNotifyRecipients());
              mj.setSendDeliveryNotificationsAlsoForRepeatedDelivery(changeABSplitJobForm.getDeliveryNotifyRecipientsEditor().isSendNotificationsAlsoForRepeatedDelivery());
              
              mj.setmCustomStatisticsNotifyRecipients(changeABSplitJobForm.getStatisticsNotifyRecipients());
              mj.setSendStatisticsNotificationsAlsoForRepeatedDelivery(changeABSplitJobForm.getStatisticsNotifyRecipientsEditor().isSendNotificationsAlsoForRepeatedDelivery());
              
              // if sampling is disabled, reset the schedule info
              if (!changeABSplitJobForm.ismSamplingEnabled())
              {
                // Runs whenever the form has sampling disabled, regardless of the all-new-jobs
                // flag.
                mj.getmScheduleInfo().resetAfterRecipientOrContentChange(false, true, true, user);
              }
              
              mj.store();
            }
          }
          
          abSplitJob.setmTitle(changeABSplitJobForm.getmTitle());
          
          // Prefix, sampling thresholds and due dates are only applied when the form reports that
          // all jobs are new.
          if (changeABSplitJobForm.ismAllNewJobs())
          {
            // set the new ID prefix
            if (!changeABSplitJobForm.getmPrefix().isEmpty())
            {
              // A prefix of "ab" is stored as "AB"; an empty prefix clears it to null.
              abSplitJob.setmIDPrefix(changeABSplitJobForm.getmPrefix().toUpperCase());
            } else
            {
              abSplitJob.setmIDPrefix(null);
            }
            
            // set sampling and auto-select settings
            if (changeABSplitJobForm.ismSamplingEnabled())
            {
              // reset split info if sampling parameters are changed
              if (
                  (abSplitJob.getmMinimumMainJobRecipientsPercentage() != changeABSplitJobForm.getmMinimumMainJobRecipientsPercentage()) 
                  || (abSplitJob.getmMaximumSamplingJobRecipientsCount() != changeABSplitJobForm.getmMaximumSamplingJobRecipientsCount()) 
                )
              {
                // Split info is reset only when a threshold actually differs, e.g. a minimum
                // main-job percentage changed from 80 to 70; resubmitting the same values keeps
                // it.
                abSplitJob.getmRecipients().resetSplitInfo();
              }
              abSplitJob.setmMinimumMainJobRecipientsPercentage(changeABSplitJobForm.getmMinimumMainJobRecipientsPercentage());
              abSplitJob.setmMaximumSamplingJobRecipientsCount(changeABSplitJobForm.getmMaximumSamplingJobRecipientsCount());
            }
            else
            {
              // With sampling off, auto-select is initialised with null instead of storing
              // sampling thresholds.
              abSplitJob.initAutoSelect(null, user);
            }
           
            // set due dates
            abSplitJob.setmMainJobDueDate(!changeABSplitJobForm.ismSamplingEnabled() || abSplitJob.getmAutoSelectSettings() != null ? null : changeABSplitJobForm.getmMainJobDueDate());
            // The main job due date set just above is null when sampling is off or auto-select
            // settings exist; the variant due date always comes from the form.
            abSplitJob.setmVariantJobsDueDate(changeABSplitJobForm.getmVariantJobsDueDate());
          }
          
          // update variant job info from form's fields
          abSplitJob.updateVariantJobInfos(LUIMain.getJobCache(), user, changeABSplitJobForm.ismSamplingEnabled(), changeABSplitJobForm.ismIndividualVariantDelivery(), session);
          
          // The new timestamp makes any other form still holding an older one fail the check
          // above.
          abSplitJob.setmModificationTimestamp(System.currentTimeMillis());
          abSplitJob.addEntryToJournal(user, MailJobComponentLifeCycleEvent.CHANGED, null, null);
          
          // The split job is stored last, after all its children were stored inside the loop.
          abSplitJob.store(user, true);
        } catch(ZXObjectStoreException e) 
        {
          // fatal error
          throw new InternalServerException("Could not change job info", "abSplitJobs/changeJob.err.header", e);
        } catch(RecipientsType.RecipientsTypeRestrictionException e) 
        {
          // The locks and gatekeeper are released by try-with-resources as this exception
          // propagates.
          throw new ActionException("abSplitJobs/changeJob.err", new ActionError("abSplitJobs/changeJob.err.noRecipientsTypeAllowed"));
        }
      }
    }
    
    return mapping.findForward("abSplitJobSummary");
  }
}
