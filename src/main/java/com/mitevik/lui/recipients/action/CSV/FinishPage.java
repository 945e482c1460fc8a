package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.FinishPageBase;

import javax.servlet.http.HttpSession;

public class FinishPage extends FinishPageBase
{

  /**
   * Check if page is enabled. Called before determining if the page is enabled
   * and completed. This function is used to assure that the enabled state does
   * not depend on the completed state in any way. Should only do minimal page 
   * enabled checks here (to prevent infinite recursion) such as checking if a 
   * required wizard instance variable is not null.<P>
   * 
   * Pages that contain other, "sub-pages" (such as form-based pages), should 
   * cascade this call to each of the "sub-pages".
   * 
   * @param session The user's HTTP session.
   * @param form The WizardForm (or derived form) currently associated with this wizard page.
   * @param page The wizard page being checked for completeness (not necessarily "this").
   * @return true if the page should be allowed to be navigated to and false if it should be disabled.
   */
  @Override
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page)
      throws InternalServerException {
    // Finish is enabled exactly when the recipients details page is complete. The page argument is
    // not passed on.
    return CSVListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(session, form);
  }

}
