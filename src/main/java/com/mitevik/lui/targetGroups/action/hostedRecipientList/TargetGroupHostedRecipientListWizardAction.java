/*
 * Assembles the hosted recipient list target group wizard from its page objects and shares those
 * pages as static fields that the sibling page classes use for their enabled and complete checks.
 * The constructor registers the navigation pages and the finish page, while
 * prepareSessionForWizardBar stores the link bar for the session. registerChange reacts to edits
 * on the general page by scheduling the finish page for a fresh entry.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class TargetGroupHostedRecipientListWizardAction extends TargetGroupWizardActionBase
{
    //
    //  Pages    
    //
    
    public static final WizardPage SOURCE_PAGE = new SourcePage();
    /**
     * Pages are static singletons shared by all wizard instances; the page classes compare pages
     * by identity, and pages such as SummaryPage reach these fields directly.
     */
    public static final WizardPage SOURCE_DETAILS_PAGE = new SourceDetailsPage();
    public static final WizardPage PARAMETERS_PAGE = new ParametersPage();
    public static final WizardPage INPUT_LAYOUT_PAGE = new InputLayoutPage();
    public static final WizardPage INPUT_PREVIEW_PAGE = new InputPreviewPage();
    public static final WizardPage SUMMARY_PAGE = new SummaryPage();
    public static final WizardPage FINISH_PAGE = new FinishPage();
    
    public TargetGroupHostedRecipientListWizardAction()
    {
        // Navigation pages are added from source to summary; the general page is not added here
        // and comes from TargetGroupWizardActionBase.
        addNavigationPage(SOURCE_PAGE);
        addNavigationPage(SOURCE_DETAILS_PAGE);
        addNavigationPage(PARAMETERS_PAGE);
        addNavigationPage(INPUT_LAYOUT_PAGE);
        addNavigationPage(INPUT_PREVIEW_PAGE);
        addNavigationPage(SUMMARY_PAGE);
        // The finish page is set apart from the navigation pages and gets no wizard bar link.
        setFinishPage(FINISH_PAGE);
    }
    
    public static void prepareSessionForWizardBar(HttpSession session, String wizardAction)
    {
        // Raw Vector holding one link per page in display order: the general page first, then the
        // six navigation pages, each with a resource key for its text.
        Vector wizardBarContent = new Vector();
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.general", 
                                                        GENERAL_PAGE));
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.source", 
                                                        SOURCE_PAGE));
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.sourceDetails", 
                                                        SOURCE_DETAILS_PAGE));
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.parameters",
                                                        PARAMETERS_PAGE));
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.inputLayout", 
                                                        INPUT_LAYOUT_PAGE));
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.inputPreview", 
                                                        INPUT_PREVIEW_PAGE));
        wizardBarContent.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/hostedRecipientList.link.summary", 
                                                        SUMMARY_PAGE));
        // Stored under the shared wizard bar session key, so a later call replaces any bar set
        // earlier; the descriptor also gets the form bean name and the given wizard action.
        session.setAttribute(
            WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
            new WizardAction.WizardBarContentDescriptor(
                wizardBarContent, session, "targetGroupHostedRecipientListForm", wizardAction, true));
    }
    
    public void registerChange(WizardPage page, WizardForm form)
    {
        if (form.isChanged())
        {
            // A general page change marks the finish page for a fresh enterFromLeft call and
            // clears the changed flag here, skipping the base handling; changes on any other page
            // go to the base class.
            if (page == GENERAL_PAGE)
            {
                form.setEnterFromLeftCallNeededByPage(FINISH_PAGE, true);
                form.setChanged(false);
            }
            else
            {
                super.registerChange(page, form);
            }
        }
    }
}
