/*
 * Defines the CSV list recipients wizard: six page singletons, with five registered as navigation
 * pages in a fixed order and one as the finish page. Static helpers expose these pages to the rest
 * of the wizard. prepareSessionForWizardBar stores the wizard-bar links in the session.
 * verifyValidWizardUsage and isEnabled apply the same gate, one by throwing and the other by
 * returning false: the base job-state and user-right checks must pass, and the session's
 * "recipientsForm" must be a CSVListRecipientsForm.
 */
package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * <p>
 * Title: CSVListRecipientsWizardAction
 * </p>
 * <p>
 * Description: Controller Action class for the CSV list recipients wizard.
 * </p>
 */
public class CSVListRecipientsWizardAction extends RecipientsWizardActionBase
{
  /**
   * The pages are static singletons, so other pages' enabled and complete checks refer to the same
   * instances this wizard registers.
   */
  public static final SourcePage SOURCE_PAGE = new SourcePage();
  public static final SourceDetailsPage SOURCE_DETAILS_PAGE = new SourceDetailsPage();
  public static final RecipientsDetailsPage RECIPIENTS_DETAILS_PAGE = new RecipientsDetailsPage();
  public static final AdvancedSettingsPage ADVANCED_SETTINGS_PAGE = new AdvancedSettingsPage();
  public static final SummaryPage SUMMARY_PAGE = new SummaryPage();
  public static final FinishPage FINISH_PAGE = new FinishPage();

  /**
   * Constructs the wizard action object.
   */
  public CSVListRecipientsWizardAction() {
    // The order of registration sets the navigation order, from source through to summary.
    addNavigationPage(SOURCE_PAGE);
    addNavigationPage(SOURCE_DETAILS_PAGE);
    addNavigationPage(RECIPIENTS_DETAILS_PAGE);
    addNavigationPage(ADVANCED_SETTINGS_PAGE);
    addNavigationPage(SUMMARY_PAGE);
    // The finish page is kept apart from the navigation pages and has no wizard-bar link below.
    setFinishPage(FINISH_PAGE);
  }

  public static void prepareSessionForWizardBar(HttpSession session, String aApplicationName)
  {
    // Each link pairs a key string with a page, listed in the same order as the navigation pages.
    Vector v = new Vector();
    v.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.source", SOURCE_PAGE));
    v.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.sourceDetails", SOURCE_DETAILS_PAGE));
    v.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.headers", RECIPIENTS_DETAILS_PAGE));
    v.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.advancedSettings", ADVANCED_SETTINGS_PAGE));
    v.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.summary", SUMMARY_PAGE));
    // The descriptor goes under a fixed session key, so each call replaces any bar stored earlier.
    session.setAttribute(WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY, new WizardAction.WizardBarContentDescriptor(
        v, session, "csvListRecipientsForm", aApplicationName, false));
  }

  /**
   * Perform additional checks for CSVWizard specific
   */
  @Override
  public void verifyValidWizardUsage(HttpSession session) throws ActionException, InvalidUsageException, InternalServerException
  {
    super.verifyValidWizardUsage(session);
    // A missing attribute also fails instanceof, so an absent or non-CSV form is rejected.
    if (!(session.getAttribute("recipientsForm") instanceof CSVListRecipientsForm))
    {
      throw new InvalidUsageException();
    }
  }

  public static boolean isEnabled(HttpSession session) throws InvalidUsageException
  {
    // If the base job or right check fails, the form type is never examined.
    if (!isEnabledPage(session))
    {
      return false;
    }
    return (session.getAttribute("recipientsForm") instanceof CSVListRecipientsForm);
  }
}
