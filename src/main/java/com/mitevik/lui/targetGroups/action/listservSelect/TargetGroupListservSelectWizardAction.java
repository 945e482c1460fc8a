/*
 * Defines the listserv select target group wizard: one static instance of each page, registered in
 * order as navigation pages, plus a separate finish page. The page classes check each other's
 * completion through these constants and compare parent pages by identity, so each step must be
 * reached through its constant. A static helper stores the wizard bar links in the session.
 * registerChange decides how a form change is recorded.
 */
package com.mitevik.lui.targetGroups.action.listservSelect;

import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.FinishPageBase;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class TargetGroupListservSelectWizardAction extends TargetGroupWizardActionBase
{
	/**
	 * These static instances are created once and shared by every instance of this action.
	 */
	public static final WizardPage	SOURCE_PAGE = new SourcePage();
	public static final WizardPage	PARAMETERS_PAGE = new ParametersPage();
	public static final WizardPage	INPUT_LAYOUT_PAGE = new InputLayoutPage();
	public static final WizardPage	INPUT_PREVIEW_PAGE = new InputPreviewPage();
	public static final WizardPage	RECIPIENTS_DETAILS_PAGE = new RecipientsDetailsPage();
	public static final WizardPage	SUMMARY_PAGE = new SummaryPage();
	public static final WizardPage	FINISH_PAGE = new FinishPageBase();
	
	public TargetGroupListservSelectWizardAction()
	{
		// Pages are added in step order: source, parameters, input layout, input preview,
		// recipients details, summary.
		addNavigationPage(SOURCE_PAGE);
		addNavigationPage(PARAMETERS_PAGE);
		addNavigationPage(INPUT_LAYOUT_PAGE);
		addNavigationPage(INPUT_PREVIEW_PAGE);
		addNavigationPage(RECIPIENTS_DETAILS_PAGE);
		addNavigationPage(SUMMARY_PAGE);

		setFinishPage(FINISH_PAGE);
	}
	
	public static void prepareSessionForWizardBar(
		HttpSession pSession,
		String pWizardTitleKey
	)
	{
		Vector			tWizardBarLinks;
		
		tWizardBarLinks = new Vector();

		// The bar lists the inherited GENERAL_PAGE first, then the six navigation pages; the
		// finish page gets no link.
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.general", GENERAL_PAGE));
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.source", SOURCE_PAGE));
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.parameters", PARAMETERS_PAGE));
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.parameterDetails", INPUT_LAYOUT_PAGE));
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.sampleData", INPUT_PREVIEW_PAGE));
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.recipientsDetails", RECIPIENTS_DETAILS_PAGE));
		tWizardBarLinks.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/listservSelect.link.summary", SUMMARY_PAGE));
		// The descriptor is stored under a fixed session key, so a later call replaces the earlier
		// bar.
		pSession.setAttribute(
			WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
			new WizardAction.WizardBarContentDescriptor(
				tWizardBarLinks,
				pSession,
				"targetGroupListservSelectForm",
				pWizardTitleKey,
				true
			)
		);
	}	
	
	@Override 						
	public void registerChange(
		WizardPage pPage, 
		WizardForm pForm
	)
	{
		if (pForm.isChanged())
		{
			// A change on the general page only flags the finish page for an enter-from-left call;
			// changes on other pages go to the base handling.
			if (pPage == GENERAL_PAGE)
			{
				pForm.setEnterFromLeftCallNeededByPage(FINISH_PAGE, true);	 	
			}		
			else
			{
				super.registerChange(pPage, pForm);
			}	
    		// Clearing the flag makes each change register once; an unchanged form does nothing.
    		pForm.setChanged(false);
		}
	} 
}
