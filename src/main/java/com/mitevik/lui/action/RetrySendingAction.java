/*
 * Retries sending for failed jobs through the UnhandledJobBaseAction framework, with executors for
 * plain mail jobs and A/B split jobs that both require the AUTHORIZE right. Both paths call
 * retrySending through executeActionOnJob, which turns store failures into
 * InternalServerException. A plain job returns retrySending's boolean, while a variant that
 * reports false raises ExecuteOnVariantFailedException. The A/B parent has its previous split
 * exception cleared and is then stored.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RetrySendingAction extends UnhandledJobBaseAction {

  public RetrySendingAction() {
    super(getMailJobExecutor(), getABSplitJobExecutor());
  }

  public static UnhandledMailJobActionExecutor getMailJobExecutor() {
    return new UnhandledMailJobActionExecutor(UserRightType.AUTHORIZE) {

      @Override
      public boolean executeOnMailJob(
        @NotNull MailJob job,
        @NotNull User user,
        @NotNull HttpServletRequest request) throws MailJobUtil.IncorrectJobStateException, InternalServerException {
        // retrySending's result is returned unchanged, so false means the job was not retried.
        return executeActionOnJob(job, user);
      }
    };
  }

  private static UnhandledABSplitJobActionExecutor getABSplitJobExecutor() {
    return new UnhandledABSplitJobActionExecutor(UserRightType.AUTHORIZE) {
      @Override
      public boolean isExecutableOnVariantJob(
        @NotNull ABSplitJob job, @NotNull MailJob variantJob, boolean checkAutomaticSettings) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void executeOnParentJob(@NotNull ABSplitJob job, User user, @NotNull HttpServletRequest request) throws InternalServerException {
        ((ABSplitRecipients) job.getmRecipients()).clearPreviousSplitException();
        try {
          // The parent is stored under its own id after clearing the split exception, so the
          // cleared state is what gets stored.
          job.store(job.getmID());
        } catch (ZXObjectStoreException e) {
          throw new InternalServerException("Error storing a/b-split job after retry sending", e);
        }
      }

      @Override
      public void executeOnVariantJob(
        @NotNull ABSplitJob job,
        @NotNull MailJob variantJob,
        @Nullable User user,
        @NotNull HttpServletRequest request) throws ExecuteOnVariantFailedException, MailJobUtil.IncorrectJobStateException, InternalServerException {
        // A false result from retrying a variant is turned into an exception, because this method
        // returns nothing.
        if (!executeActionOnJob(variantJob, user)) {
          throw new ExecuteOnVariantFailedException();
        }
      }
    };
  }

  /**
   * Shared by both executors. An IncorrectJobStateException propagates, and a
   * ZXObjectStoreException is wrapped in InternalServerException.
   */
  private static boolean executeActionOnJob(@NotNull MailJob job, @Nullable User user) throws MailJobUtil.IncorrectJobStateException, InternalServerException {
    try {
      return job.retrySending(user);
    } catch (ZXObjectStoreException e) {
      throw new InternalServerException("Unable to retry sending", e);
    }
  }


  @Override
  protected String getExecutionSuccessMessage() {
    // This fixed text is returned to the base class as the success message.
    return "Sending retried for failed job";
  }

  @Override
  protected ActionForward getForward(boolean executed, ActionMapping mapping, HttpServletRequest request, User user) {
    // The executed flag is ignored, so success and no-op lead to the same forward.
    return mapping.findForward("explorerFrameReselectSessionJob");
  }
}
