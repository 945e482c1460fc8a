package com.mitevik.lui.recipients.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Title: Recipients Wizard Source Page
 * </p>
 * <p>
 * Description: Page 1: Source
 * </p>
 */
public class SourcePageBase extends RecipientsWizardPageBase implements RecipientsTypeSwitchPage {

  public static final String LOCAL_FORWARD_NAME = "source";

  /**
   * Constructs a new page for getting source information for the wizard.
   */
  public SourcePageBase()
  {
    super(LOCAL_FORWARD_NAME);
  }

  @Override
  public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form,
      ActionMapping mapping) throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
  {
    // The outcome of performSwitchIfNeeded from RecipientsTypeSwitchPage is this page's forward,
    // with no other processing.
    return performSwitchIfNeeded(request, form, mapping);
  }

  @Override
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws
      InternalServerException
  {
    // Overrides the base rule, so the source page stays enabled even when the form's recipients
    // type is not enabled.
    return true;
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
    // Asked about itself, the source page always counts as complete.
    if (page == this)
    {
      return true;
    }

    // For any other page, completion needs a chosen type. A null type gives false.
    RecipientsType recipientsType = ((RecipientsFormBase) form).getmRecipientsType();
    if (recipientsType == null)
    {
      return false;
    }
    // The restriction depends on whether an ABSplitJob is in the session and on the session user,
    // which plain getAttribute may return as null.
    return recipientsType.getRestriction(
        session.getAttribute(ABSplitJob.SESSION_KEY) != null, (User) session.getAttribute(User.SESSION_KEY)).mAlwaysAllowed;
  }
}
