package com.mitevik.lui.recipients.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpSession;

/**
 * Page 2: Source Details.
 */
public class SourceDetailsPageBase extends RecipientsWizardPageBase
{
  /**
   * The page name is also the local Struts forward name.
   */
  public static final String LOCAL_FORWARD_NAME = "sourceDetails";

  /**
   * Constructs a new page for getting source information for the wizard.
   */
  public SourceDetailsPageBase()
  {
    // This base page never reports itself complete, so a subclass must override
    // checkIfPageIsComplete before the page can count as done.
    super(LOCAL_FORWARD_NAME);
  }

  /**
   * Checks if this page is complete based on the state stored in the form. Should
   * be called after it is certain that the minimum requirements for the page have
   * been met.
   * 
   * @param session The user's HTTP session.
   * @param form The WizardForm (or derived form) currently associated with this wizard page.
   * @param page The wizard page being checked for completeness (not necessarily "this").
   * @returns true if the page is determined to be complete, false otherwise.
   */
  @Override
  protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page) throws
      InternalServerException
  {
    // Default is to assume page can never be completed -- override this method and
    // supply the real logic
    return false;
  }
}
