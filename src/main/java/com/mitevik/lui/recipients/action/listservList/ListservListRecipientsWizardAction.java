/*
 * Wires the LISTSERV list recipients wizard together. It keeps one static instance of each page,
 * registers four navigation pages in order plus a finish page, and stores a wizard bar descriptor
 * in the session. The page classes reach each other through these static fields to check
 * enablement and completeness, so the fields act as the registry they all share. Usage is rejected
 * unless the session's recipients form is a LISTSERV list form.
 */
package com.mitevik.lui.recipients.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ListservListRecipientsWizardAction extends RecipientsWizardActionBase
{

    /**
     * The pages compare `inPage == this` and call each other through these exact objects, so each
     * page must have exactly one instance.
     */
    public static final SourcePage SOURCE_PAGE = new SourcePage();
    public static final SourceDetailsPage SOURCE_DETAILS_PAGE = new SourceDetailsPage();
    public static final RecipientsDetailsPage RECIPIENTS_DETAILS_PAGE = new RecipientsDetailsPage();
    public static final SummaryPage SUMMARY_PAGE = new SummaryPage();
    public static final FinishPage FINISH_PAGE = new FinishPage();

    public ListservListRecipientsWizardAction()
    {
        // Registration order sets the left-to-right navigation order: source, source details,
        // recipients details, summary.
        addNavigationPage(SOURCE_PAGE);
        addNavigationPage(SOURCE_DETAILS_PAGE);
        addNavigationPage(RECIPIENTS_DETAILS_PAGE);
        addNavigationPage(SUMMARY_PAGE);
        setFinishPage(FINISH_PAGE);
    }

    /**
     * Builds five wizard bar links and stores them under the shared session key, replacing any
     * descriptor already stored there.
     */
    public static void prepareSessionForWizardBar(HttpSession inSession, String inAuthenticationName)
    {
        Vector lVector = new Vector();
        lVector.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.source", SOURCE_PAGE));
        lVector.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.sourceDetails", SOURCE_DETAILS_PAGE));
        lVector.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.headers", RECIPIENTS_DETAILS_PAGE));
        // Unlike the other four links, this one is created without a page.
        lVector.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.advancedSettings"));
        lVector.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.summary", SUMMARY_PAGE));

        inSession.setAttribute(
            WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
            new WizardAction.WizardBarContentDescriptor(lVector, inSession, "listservListRecipientsForm", inAuthenticationName, false));
    }

    public void verifyValidWizardUsage(HttpSession inSession) throws
        ActionException,
        InvalidUsageException,
        InternalServerException
    {
        super.verifyValidWizardUsage(inSession);
        // Base usage checks run first; this adds the requirement that the session's form belongs
        // to this wizard.
        if (!isEnabled(inSession))
        {
            throw new InvalidUsageException();
        }
    }

    /**
     * A missing "recipientsForm" attribute yields false, because instanceof on null is false.
     */
    public static boolean isEnabled(HttpSession inSession) throws InvalidUsageException
    {
        return
            isEnabledPage(inSession) &&
            inSession.getAttribute("recipientsForm") instanceof ListservListRecipientsForm;
    }
}
