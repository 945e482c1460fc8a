package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.JustInTimeCountAwareRecipientsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Title: RecipientsWizardSummaryPage
 * </p>
 * <p>
 * Description: The final page of the Recipients Wizard, which summarizes the
 * information provided by the user.
 * </p>
 */
public class SummaryPageBase extends RecipientsWizardPageBase
{
  public static final String LOCAL_FORWARD_NAME = "summary";
  /**
   * Request parameter name. Its presence, with any value, starts the count.
   */
  public static final String COUNT_JUST_IN_TIME_RECIPIENTS = "countJustInTimeRecipients";



  /**
   * Constructs a new summary page for the Recipients Wizard.
   */
  public SummaryPageBase()
  {
    super(LOCAL_FORWARD_NAME);
  }



  /**
   * Checks if this page is complete based on the state stored in the form. Should
   * be called after it is certain that the minimum requirements for the page have
   * been met.
   * 
   * @param session The user's HTTP session.
   * @param form The RecipientsFormBase form currently associated with this wizard page.
   * @param page The wizard page being checked for completeness (not necessarily "this").
   * @returns true if the page is determined to be complete, false otherwise.
   */
  @Override
  public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page) throws
      InternalServerException
  {
    // Asked about itself the summary page is always complete; for other pages completeness equals
    // the enabled state.
    return page == this || checkIfPageIsEnabled(session, form, page);
  }


  /**
   * Perform additional request processing for this page. Handles requests for
   * counting just in time recipients (COUNT_JUST_IN_TIME_RECIPIENTS).
   */
  @Override
  public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form,
      ActionMapping mapping) throws InternalServerException, InvalidUsageException, ActionUserInputException,
      ActionException, ZXObjectStoreException
  {
    // If it's a request to start counting just-in-time recipients...
    if (request.getParameter(COUNT_JUST_IN_TIME_RECIPIENTS) != null)
    {
      // Get necessary objects out of the session/form
      HttpSession session = request.getSession();
      User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
      JustInTimeCountAwareRecipientsForm countAwareForm = (JustInTimeCountAwareRecipientsForm) form;
      // The cast above needs a JustInTimeCountAwareRecipientsForm, and a form that cannot count
      // rejects the request as invalid usage.
      if (!countAwareForm.isJustInTimeRecipientsCountSupported())
      {
        throw new InvalidUsageException();
      }

      // Start asynchronous counting of just-in-time recipients
      ProgressReporter reporter = countAwareForm.countJustInTimeRecipientsAsynchronously(user, session);
      // The reporter is stored in the session so the progress page can follow the running count.
      session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
      // Success and failure both return the user to the summary page.
      reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward(SummaryPageBase.LOCAL_FORWARD_NAME));
      reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward(SummaryPageBase.LOCAL_FORWARD_NAME));
      // The user is sent to the "progress" forward while the count runs.
      return reporter.getCompletionForward(mapping.findForward("progress"));
    }

    // Otherwise, fall back to base class functionality
    else
    {
      // Requests without the count parameter get the parent's handling.
      return super.processRequest(request, response, form, mapping);
    }

  }
}
