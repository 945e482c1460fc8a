/*
 * Answers polling Ajax requests with the send progress of the mail job held in the session. The
 * job id is written whenever a job is present. A localized progress message is added only while
 * the job is BEING_PROCESSED and has a send counter. A total recipient count is known only for CSV
 * and LUI database recipients, and without a positive total a message showing just the sent count
 * is used.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.res.LUIResources;

import java.text.NumberFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class RefreshSendProgressAjaxAction extends LUIAjaxActionBase {

  public static final String PROGRESS_MESSAGE = "progressMessage";

  public static final String JOB_ID = "jobId";

  /**
   * Writes the session job's id and, while the job is being processed, its send progress message.
   */
  @Override
  protected AjaxResult performAjaxRequest(
    HttpServletRequest request,
    ActionForm form,
    HttpServletResponse response) throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException {

    DataAjaxResult result = new DataAjaxResult();

    HttpSession session = request.getSession();
    MailJob mailJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);

    // With no job in the session the result is empty.
    if (mailJob != null) {

      result.writeString(JOB_ID, mailJob.getmID());
      if (mailJob.getmState() == StateType.BEING_PROCESSED) {

        Counter counter = mailJob.getmSendCounter();
        if (counter != null) {

          long sendCount = counter.getCount();

          // determine recipient count
          long totalRecipientCount = -1;
          if (mailJob.getmRecipients().getmRecipientsType() == RecipientsType.CSV) {
            totalRecipientCount = ((CSVListRecipients) mailJob.getmRecipients()).getmRecipientsCount();
          } else if (mailJob.getmRecipients().getmRecipientsType() == RecipientsType.LUI_DB) {
            totalRecipientCount = ((DBListRecipients) mailJob.getmRecipients()).getmRecipientsCount();
          }

          final LUIResources bundle = LUIMain.getBundle(session);
          final NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);

          LUIMain.getNumberFormatter(session).setMaximumFractionDigits(2);
          String message;
          // Requiring a positive total keeps a zero count from dividing the percentage by zero.
          if (totalRecipientCount > 0) {
            // For example, 250 sent of 1000 gives 25% as the percentage, 1000 as the total and 750
            // remaining.
            message =
              Util.format(
                bundle,
                "unhandledJobs/details.msg.sendProgress",
                numberFormatter.format(100.0 * sendCount / totalRecipientCount) + '%',
                numberFormatter.format(totalRecipientCount),
                numberFormatter.format(totalRecipientCount - sendCount));
          } else {
            // Only the sent count, formatted, is passed to the message.
            message =
              Util.format(bundle, "unhandledJobs/details.msg.sendProgressUnknownTotal", numberFormatter.format(sendCount));
          }
          result.writeString(PROGRESS_MESSAGE, message);
        }
      }
    }
    return result;
  }
}
