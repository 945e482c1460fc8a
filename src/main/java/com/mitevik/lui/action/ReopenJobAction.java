/*
 * Reopens jobs through the UnhandledJobBaseAction framework by supplying two executors, one for
 * plain mail jobs and one for A/B split jobs, and both require the AUTHORIZE right. Plain jobs are
 * reopened directly. For A/B splits, the executor narrows which variants qualify, reopens each
 * chosen variant, and cleans up the parent's recipients before storing the parent. Store and SQL
 * failures become InternalServerException. The forward is explorerFrameReselectSessionJob whether
 * or not anything was executed.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReopenJobAction extends UnhandledJobBaseAction {

  public ReopenJobAction() {
    super(getMailJobExecutor(), getABSplitJobExecutor());
  }

  /**
   * Builds a new executor on each call.
   */
  public static UnhandledMailJobActionExecutor getMailJobExecutor() {
    return new UnhandledMailJobActionExecutor(UserRightType.AUTHORIZE) {

      @Override
      public boolean executeOnMailJob(
        @NotNull MailJob job,
        @NotNull User user,
        @NotNull HttpServletRequest request) throws MailJobUtil.IncorrectJobStateException, InternalServerException {
        try {
          // An IncorrectJobStateException from reopenJob propagates; a normal return always counts
          // as executed.
          job.reopenJob(user);
          return true;
        } catch (ZXObjectStoreException | SQLException e) {
          throw new InternalServerException("Unable to re-open mail job", e);
        }
      }
    };
  }

  public static UnhandledABSplitJobActionExecutor getABSplitJobExecutor() {
    return new UnhandledABSplitJobActionExecutor(UserRightType.AUTHORIZE) {
      @Override
      @NotNull
      public VariantType getExecuteOnVariantType(@NotNull ABSplitJob job) throws TriggerableAction.ActionNotExecutableException {
        // Starts from the base class's choice and narrows ALL to SAMPLINGS while the main job is
        // still NEW. For example, a split whose main job is NEW reopens only its sampling
        // variants.
        VariantType result = super.getExecuteOnVariantType(job);

        if (result == VariantType.ALL && job.getmMainJob() != null && job.getmMainJob().getmState() == StateType.NEW) {

          result = VariantType.SAMPLINGS;

        }
        return result;
      }

      @Override
      public boolean isExecutableOnVariantJob(
        @NotNull ABSplitJob job, @NotNull MailJob variantJob, boolean checkAutomaticSettings) {
        StateType variantState = variantJob.getmState();
        // With checkAutomaticSettings, only AUTHORIZED variants whose settings were defined
        // automatically qualify; otherwise only FAILED variants do.
        if (checkAutomaticSettings) {
          return variantState == StateType.AUTHORIZED && variantJob.ismSettingsDefinedAutomatically();
        } else {
          return variantState == StateType.FAILED;
        }
      }

      @Override
      public void executeOnParentJob(@NotNull ABSplitJob job, User user, @NotNull HttpServletRequest request) throws InternalServerException {
        ((ABSplitRecipients) job.getmRecipients()).cleanupAfterReopen();
        // The parent is stored under its own id after the recipients cleanup, so the stored state
        // includes that cleanup.
        try {
          job.store(job.getmID());
        } catch (ZXObjectStoreException e) {
          throw new InternalServerException("Error storing a/b-split job after reopen", e);
        }
      }

      @Override
      public void executeOnVariantJob(
        @NotNull ABSplitJob job, @NotNull MailJob variantJob, @Nullable User user, @NotNull HttpServletRequest request) throws InternalServerException, MailJobUtil.IncorrectJobStateException {
        try {
          // The user may be null here and is passed to reopenJob as is.
          variantJob.reopenJob(user);
        } catch (ZXObjectStoreException | SQLException e) {
          throw new InternalServerException("Unable to re-open mail job", e);
        }
      }
    };
  }


  /**
   * This fixed text is returned to the base class as the success message.
   */
  @Override
  protected String getExecutionSuccessMessage() {
    return "Failed job reopened";
  }

  @Override
  protected ActionForward getForward(boolean executed, ActionMapping mapping, HttpServletRequest request, User user) {
    // The executed flag is ignored; the same forward is used in every case.
    return mapping.findForward("explorerFrameReselectSessionJob");
  }
}
