package com.mitevik.lui.recipients.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;

import javax.servlet.http.HttpSession;

/**
 * <p>
 * Title: RecipientsWizardPageBase
 * </p>
 * <p>
 * Description: Provides common logic and methods for Recipients Wizard Pages.
 * </p>
 */
public abstract class RecipientsWizardPageBase extends WizardPage
{

  protected RecipientsWizardPageBase(String aName)
  {
    super(aName);
  }

  @Override
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws
      InternalServerException
  {
    // Every recipients page is enabled only while the form reports its recipients type as enabled.
    // The form must be a RecipientsFormBase or the cast throws.
    return ((RecipientsFormBase) form).ismRecipientsTypeEnabled();
  }
}
