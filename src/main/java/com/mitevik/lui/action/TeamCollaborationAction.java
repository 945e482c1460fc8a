/*
 * Saves or copies the team collaboration settings for the job being edited in the user's session.
 * The job can be a single mail job or an AB split job. performAction uses the session's mail job
 * if there is one, otherwise the AB split job, and falls back to the "explorer" forward when the
 * handler returns null. On save, each handler checks the ASSIGN right and writes the form into the
 * collaboration model, inside the gatekeeper and a write lock on the job. When the copy parameter
 * is present, it loads another job's collaboration into the form and redirects back to the input
 * page.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.SourceJobForm;
import com.mitevik.lui.form.TeamCollaborationForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TeamCollaborationAction extends ExceptionAwareAction {

   /**
    * Only whether this request parameter is present matters, not its value: absent means save,
    * present means copy.
    */
   public static final String COPY_PARAM = "copy";

   @Override
   public ActionForward performAction(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {

      final HttpSession session = request.getSession();

      // A mail job in the session takes precedence, and the AB split job is read only when no mail
      // job is stored.
      final MailJob mailJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
      TeamCollaborationForm collaborationForm = (TeamCollaborationForm) form;

      ActionForward ret;
      if (mailJob == null) {

         ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY);
         ret = this.handleSubmitABSplitJob(abSplitJob, mapping, collaborationForm, request);
      } else {

         ret = this.handleSubmitJob(mailJob, mapping, collaborationForm, request);
      }

      // Covers a handler result of null, for example a forward name that the mapping does not
      // resolve.
      if (ret == null) {
         ret = mapping.findForward("explorer");
      }

      return ret;
   }

   /**
    * Cancel, save and copy for an AB split job; both cancel and save return the "successAB"
    * forward.
    */
   private ActionForward handleSubmitABSplitJob(
         ABSplitJob abSplitJob,
         ActionMapping mapping,
         TeamCollaborationForm form,
         HttpServletRequest request) throws InternalServerException, ActionException, InvalidUsageException {

      // Check for cancel button pressed
      if (isCancelled(request)) {
         ActionForward ret = mapping.findForward("successAB");

         return ret;
      }

      // Check for copy button pressed
      String submitButton = request.getParameter(COPY_PARAM);
      if (submitButton == null) {

         HttpSession session = request.getSession();
         User mSessionUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
         // The gatekeeper is entered before the job's write lock, and try-with-resources releases
         // the lock first and then leaves the gatekeeper.
         try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()){

            try (Sync.Lock autoLock = Sync.getWriteLock(abSplitJob)){
               // The right is checked only against the first variant job, yet the form is then
               // written into every job the iterator yields.
               LUIMain.verifyUserJobRight(mSessionUser, abSplitJob.getFirstVariantJob(), UserRightType.ASSIGN);

               Iterator<MailJob> jobmer = abSplitJob.getJobs();
               while (jobmer.hasNext()) {
                  MailJob job = jobmer.next();
                  // Each variant receives the same form values, so all variants end up with
                  // identical collaboration settings.
                  job.getmCollaboration().beanToModel(form, mSessionUser);
               }
            }

         }
         
         return mapping.findForward("successAB");
      }

      // submitButton is copy: Copy fields from other source job into current own fields and stay in this action
      boolean isABSplitJobHandled = abSplitJob.getVariantJobState() != ABSplitJob.CombinedJobState.NEW && abSplitJob.getVariantJobState() != ABSplitJob.CombinedJobState.HANDLED_AND_NEW;
      this.handleCopyFromJob(isABSplitJobHandled, form, request.getSession());
      // The copied values exist only in the form until a later save, so the form is flagged as
      // changed.
      form.setmChanged(true);

      // The second argument makes this a redirect to the mapping's input page instead of a
      // forward.
      ActionForward ret = new ActionForward(mapping.getInput(), true);

      return ret;


   }

   /**
    * Cancel, save and copy for a single mail job; cancel and save both return through the page
    * history instead of a fixed forward.
    */
   private ActionForward handleSubmitJob(
         MailJob mailJob,
         ActionMapping mapping,
         TeamCollaborationForm form,
         HttpServletRequest request) throws InternalServerException, ActionException, InvalidUsageException {

      HttpSession session = request.getSession();

      // Check for cancel button pressed
      if (isCancelled(request)) {
         ActionForward ret = ApplicationPageHistory.getReturnForwardForJobEditAction(request);

         return ret;
      }

      // Check for copy button pressed
      String submitButton = request.getParameter(COPY_PARAM);
      if (submitButton == null) {


         User mSessionUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
         try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()){

            try (Sync.Lock autoLock = Sync.getWriteLock(mailJob)){
               LUIMain.verifyUserJobRight(mSessionUser, mailJob, UserRightType.ASSIGN);

               // The user passed here is read directly from the session attribute, while the
               // rights check used the value from getFromSessionSafely.
               mailJob.getmCollaboration().beanToModel(form, (User) session.getAttribute(User.SESSION_KEY));
            }
            
         }

         return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
      }

      // submitButton is copy: Copy fields from other source job into current own fields and stay in this action
      boolean isJobHandled = mailJob.getmState() != StateType.NEW;
      this.handleCopyFromJob(isJobHandled, form, request.getSession());
      form.setmChanged(true);

      ActionForward ret = new ActionForward(mapping.getInput(), true);

      return ret;
   }

   /**
    * Fills the form from the source job named in the form's source job subform, reading either the
    * job cache's mail jobs or its AB split jobs. A missing source throws InternalServerException,
    * and the user needs the ASSIGN right on the source job.
    */
   private void handleCopyFromJob(boolean isOriginalJobHandled, TeamCollaborationForm form, HttpSession session) throws InternalServerException, ActionException, InvalidUsageException {

      SourceJobForm sourceJobForm = form.getmSourceJobForm();
      String sourceJobId = sourceJobForm.getmSourceJobID();

      // Load model of source job, copy fields from source model into current form's fields

      if (!sourceJobForm.ismABSplitSourceJob()) {
         // Normal job
         MailJob sourceJob = LUIMain.getJobCache().getJob(sourceJobId);
         if (sourceJob == null) {
            throw new InternalServerException("Error while copying team collaboration from other job: Could not load original job " + sourceJobId);
         }
         LUIMain.verifyUserJobRight((User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY), sourceJob, UserRightType.ASSIGN);

         // Saved before modelToBean and restored afterwards, so the form keeps the edited job's
         // timestamp instead of whatever the copy writes into it.
         long modificationTimestamp = form.getmModificationTimestamp();

         sourceJob.getmCollaboration().modelToBean(form, (User) session.getAttribute(User.SESSION_KEY), isOriginalJobHandled);

         form.setmModificationTimestamp(modificationTimestamp);
      } else {
         // AB split job
         long modificationTimestamp = form.getmModificationTimestamp();

         ABSplitJob sourceABSplitJob = LUIMain.getJobCache().getABSplitJob(sourceJobId);
         if (sourceABSplitJob == null) {
            throw new InternalServerException("Error while copying team collaboration from other job: Could not load original job " + sourceJobId);
         }

         LUIMain.verifyUserJobRight((User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY), sourceABSplitJob.getFirstVariantJob(), UserRightType.ASSIGN);

         // Copy from the first variant job
         sourceABSplitJob.getFirstVariantJob().getmCollaboration().modelToBean(form, (User) session.getAttribute(User.SESSION_KEY), isOriginalJobHandled);

         form.setmModificationTimestamp(modificationTimestamp);
      }
   }

}
