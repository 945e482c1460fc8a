package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.FinalRecipientsCreatorForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.ListRecipientsDetailsPage;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Title: RecipientsDetailsPage of the CSV wizard
 * </p>
 */
public class RecipientsDetailsPage extends ListRecipientsDetailsPage
{
  /**
   * Check if page is enabled. Called before determining if the page is enabled and completed. This function is used to
   * assure that the enabled state does not depend on the completed state in any way. Should only do minimal page enabled
   * checks here (to prevent infinite recursion) such as checking if a required wizard instance variable is not null.<P>
   * Pages that contain other, "sub-pages" (such as form-based pages), should cascade this call to each of the "sub-pages".
   *
   * @param session The user's HTTP session.
   * @param form The WizardForm (or derived form) currently associated with this wizard page.
   * @param page The wizard page being checked for completeness (not necessarily "this").
   *
   * @return true if the page should be allowed to be navigated to and false if it should be disabled.
   */
  @Override
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
  {
    // Enabled only when source details is complete and the parent allows it. The parent check is
    // skipped once source details fails.
    return CSVListRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(session, form, page) && super.checkIfPageIsEnabled(session, form, page);
  }

  /**
   * Method called to inform current page that that wizard is moving to the right (towards the summary page and completion).
   * Creates the final recipients from the form and, if that yields a navigation target, returns it instead of the
   * parent's target.<P>
   *
   * @param page The page object from which the user pressed the Next or Save and Next buttons.
   * @param form The form object associated with this page.
   * @param mapping The Struts mapping for this Action.
   * @param session The user's HTTP session.
   * @param forwardName The name of the Struts forward the user selected.
   *
   * @return A navigation target describing where to send the user to next in the case where it is not a normal navigation.
   *
   * @throws InternalServerException
   */
  @Override
  public WizardNavigationTarget leaveToRight(WizardPage page, WizardForm form, ActionMapping mapping, HttpSession session, String forwardName)
      throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
  {
    // Clear the cached just-in-time count and sample recipients
    CSVListRecipientsForm csvForm = (CSVListRecipientsForm) form;
    // For a just-in-time CSV file the cached count and sample recipients are cleared before
    // leaving, so they are not reused stale.
    if (csvForm.getmCSVFile().isJustInTime())
    {
      csvForm.getmRecipients().setmJustInTimeRecipientsCount(null);
      csvForm.getmRecipients().setmSampleRecipients(null);
    }

    // The parent's target is computed first but is returned only when createFinalRecipients yields
    // null.
    WizardNavigationTarget parentReturn = super.leaveToRight(page, form, mapping, session, forwardName);

    // Final recipients are created while inside the gatekeeper, which try-with-resources leaves on
    // every path.
    try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
    {
      // Plain getAttribute here, so the user may be null.
      User user = (User) session.getAttribute(User.SESSION_KEY);
      WizardNavigationTarget returnTarget =
          createFinalRecipients((FinalRecipientsCreatorForm) form, CSVListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE, user);
      // A non-null target means final recipients were created, and the follow-up form settings
      // apply only in that case.
      if (returnTarget != null)
      {
        // Without background distribution support, duplicate handling is forced to email address
        // only.
        if (!User.getStandardServerStatus(session).mBackgroundDistributeSupported)
        {
          // Only allow 'Email address Duplication'
          csvForm.setmDuplicateHandling(DuplicateHandlingType.EMAIL);
        }

        // The advanced settings page needs its leaveToRight call
        csvForm.setLeaveToRightCallNeededByPage(CSVListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE, true);

        return returnTarget;
      }
    }
    catch (ExternalDataAccessException ex)
    {
      // A failure to read external data is reported as a user input error, and the user is sent
      // back to the source page.
      throw new ActionUserInputException("selectCSVFile.err", ex.getActionError("selectCSVFile.err"),
          mapping.findForward(CSVListRecipientsWizardAction.SOURCE_PAGE.getmName()));
    }

    return parentReturn;
  }

  @Override
  public WizardNavigationTarget enterFromLeft(WizardPage page, WizardPage leftPage, WizardForm form, ActionMapping mapping,
      HttpSession session, String forwardName, MultiCompletionReporter mcr) throws ActionUserInputException, ActionException,
      InternalServerException, InvalidUsageException, ZXObjectStoreException
  {
    // A null or empty preview list blocks entry and sends the user back to source details with an
    // error. Only a non-empty list reaches the parent.
    if (((CSVListRecipientsForm) form).getmPreviewRecipients() == null || ((CSVListRecipientsForm) form).getmPreviewRecipients().size() <= 0)
    {
      // No preview recipients were found to map to header labels
      throw new ActionUserInputException("recipients.err", new ActionError("recipients.err.noPreviewRecipientsFound"), mapping
          .findForward(CSVListRecipientsWizardAction.SOURCE_DETAILS_PAGE.getmName()));
    }
    else
    {
      return super.enterFromLeft(page, leftPage, form, mapping, session, forwardName, mcr);
    }
  }
}
