/*
 * Defines the LISTSERV list target-group wizard. It holds one shared instance of each step page,
 * registers them as navigation pages in step order along with the finish page, and offers a helper
 * that stores the wizard bar links in the session. Pages reach one another through these static
 * fields, so every wizard instance shares them, and per-user data reaches them only through the
 * session and form arguments.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Home page for ListservList TargetGroup wizard
 *
 */
public class TargetGroupListservListWizardAction
extends
	TargetGroupWizardActionBase
{
	
	/**
	 * Created once when the class loads; the other pages call these same instances and compare
	 * against them.
	 */
	public static final WizardPage SOURCE_PAGE =
		new SourcePage();
	
	public static final WizardPage SOURCE_DETAILS_PAGE =
		new SourceDetailsPage();
	
	public static final WizardPage PARAMETERS_PAGE =
		new ParametersPage();
	
	public static final WizardPage INPUT_LAYOUT_PAGE =
		new InputLayoutPage();
	
	public static final WizardPage INPUT_PREVIEW_PAGE =
		new InputPreviewPage();
	
	public static final WizardPage RECIPIENTS_DETAILS_PAGE =
		new RecipientsDetailsPage();
	
	public static final WizardPage SUMMARY_PAGE =
		new SummaryPage();
	
	public static final WizardPage FINISH_PAGE =
		new FinishPage();

	/**
	 * Construct a new wizard for ListservList TargetGroups
	 */
	public TargetGroupListservListWizardAction()
	{
		// The base constructor runs first. The pages are then added in the order the wizard walks
		// through them, and the finish page is set apart from that navigation list.
		super();
		
		//add global navigation pages
		addNavigationPage(SOURCE_PAGE);
		addNavigationPage(SOURCE_DETAILS_PAGE);
		addNavigationPage(PARAMETERS_PAGE);
		addNavigationPage(INPUT_LAYOUT_PAGE);
		addNavigationPage(INPUT_PREVIEW_PAGE);
		addNavigationPage(RECIPIENTS_DETAILS_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		
		setFinishPage(FINISH_PAGE);
	}

	/**
	 * Builds one wizard bar link per step, in step order, from the general page to the summary
	 * page, each with its message key; the finish page gets no link. The result replaces any
	 * earlier wizard bar stored in the session under WIZARD_BAR_CONTENT_SESSION_KEY, tied to the
	 * targetGroupListservListForm form name and the given aTargetGroupNamespecify.
	 */
	public static void prepareSessionForWizardBar(HttpSession aSession, String aTargetGroupNamespecify)
	{
		//generate the wizard page links for the WizardBar
		Vector<WizardAction.ZWizardBarPageLinkData> aWizardBarContent = new Vector<WizardAction.ZWizardBarPageLinkData>();
		WizardAction.ZWizardBarPageLinkData aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.general",
										GENERAL_PAGE);
		aWizardBarContent.add(aPageLink);
	
		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.source",
										SOURCE_PAGE);
		aWizardBarContent.add(aPageLink);
	
		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.sourceDetails",
										SOURCE_DETAILS_PAGE);
		aWizardBarContent.add(aPageLink);
	
		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.parameters",
										PARAMETERS_PAGE);
		aWizardBarContent.add(aPageLink);
		
		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.inputLayout",
										INPUT_LAYOUT_PAGE);
		aWizardBarContent.add(aPageLink);
		
		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.inputPreview",
										INPUT_PREVIEW_PAGE);
		aWizardBarContent.add(aPageLink);

		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.recipientsDetails",
										RECIPIENTS_DETAILS_PAGE);
		aWizardBarContent.add(aPageLink);
		
		aPageLink =
			new WizardAction.ZWizardBarPageLinkData("targetGroups/listservList.link.summary",
										SUMMARY_PAGE);
		aWizardBarContent.add(aPageLink);
	
		aSession.setAttribute(WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
							new WizardAction.WizardBarContentDescriptor(aWizardBarContent,
														   aSession,
														   "targetGroupListservListForm",
														   aTargetGroupNamespecify,
														   true
														   ));
	}

}
