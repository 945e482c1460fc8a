package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.ListRecipientsAdvancedSettingsPage;

import javax.servlet.http.HttpSession;

/**
 * Advanced settings page of the CSV wizard.
 */
public class AdvancedSettingsPage extends ListRecipientsAdvancedSettingsPage
{
  /**
   * Whether all pages to the left of this page in the wizard are complete, and hence a particular page
   * in the wizard can be allowed to be to be navigated to. Check only the pages immediately to the left
   * of this page's parent, because the parent's check handles the status of earlier pages.
   *  
   * @param session The user's HTTP session.
   * @param form The WizardForm (or derived form) currently associated with this wizard page.
   * @param page The wizard page being checked for completeness (not necessarily "this").
   * @return true if the pages to the left are all completed or can be assumed completed based on form values.
   */
  @Override
  public boolean arePagesToTheLeftComplete(HttpSession session, WizardForm form, WizardPage page)
    throws InternalServerException
  {
    // Only the recipients details page is checked, since its own check already covers the pages
    // before it. It uses the shared static instance from CSVListRecipientsWizardAction.
    return  CSVListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(session, form, page);
  }
}
