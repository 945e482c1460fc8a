/*
 * Assembles the dataset members target group wizard from static page instances, in the order the
 * user steps through them, plus a separate finish page. The same instances build the wizard bar
 * links stored in the session and are referenced by the pages themselves to check each other's
 * state. registerChange adds one dataset rule for the general page and leaves all other pages to
 * the base class.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Overrides the TargetGroupWizardActionBase with Dataset-specific logic to
 * register pages when the user changes the data at other navigation pages
 *
 */
public class TargetGroupDatasetMembersWizardAction extends TargetGroupWizardActionBase {
	/**
	 * Single shared instances across all wizard actions and sessions; the pages compare and query
	 * each other through these fields, so they must stay one object each.
	 */
	public static final WizardPage SOURCE_PAGE = new SourcePage();
	public static final WizardPage SOURCE_DETAILS_PAGE = new SourceDetailsPage();
	public static final WizardPage PARAMETERS_PAGE = new ParametersPage();
	public static final WizardPage INPUT_LAYOUT_PAGE = new InputLayoutPage();
	public static final WizardPage INPUT_PREVIEW_PAGE = new InputPreviewPage();
	public static final WizardPage SUMMARY_PAGE = new SummaryPage();
	public static final WizardPage FINISH_PAGE = new FinishPage();

	public TargetGroupDatasetMembersWizardAction() {
		// The order of these calls is the navigation order of the wizard; the finish page is set
		// apart and gets no navigation slot.
		addNavigationPage(SOURCE_PAGE);
		addNavigationPage(SOURCE_DETAILS_PAGE);
		addNavigationPage(PARAMETERS_PAGE);
		addNavigationPage(INPUT_LAYOUT_PAGE);
		addNavigationPage(INPUT_PREVIEW_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		setFinishPage(FINISH_PAGE);
	}
	
	/**
	 * Stores the wizard bar links of this wizard in the session.
	 */
	public static void prepareSessionForWizardBar(
		HttpSession session,
		String translatedPageTitlePrefix
	) {
		// Links run from the general page through the summary page in navigation order; the finish
		// page gets no link.
		Vector<WizardAction.ZWizardBarPageLinkData> pageLinks =
				new Vector<WizardAction.ZWizardBarPageLinkData>();
		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.general",
				TargetGroupWizardActionBase.GENERAL_PAGE
			)
		);

		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.source",
				TargetGroupDatasetMembersWizardAction.SOURCE_PAGE
			)
		);

		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.sourceDetails",
				TargetGroupDatasetMembersWizardAction.SOURCE_DETAILS_PAGE
			)
		);

		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.parameters",
				TargetGroupDatasetMembersWizardAction.PARAMETERS_PAGE
			)
		);

		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.inputLayout",
				TargetGroupDatasetMembersWizardAction.INPUT_LAYOUT_PAGE
			)
		);

		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.inputPreview",
				TargetGroupDatasetMembersWizardAction.INPUT_PREVIEW_PAGE
			)
		);

		pageLinks.add(
			new WizardAction.ZWizardBarPageLinkData(
				"targetGroups/dataset.link.summary",
				TargetGroupDatasetMembersWizardAction.SUMMARY_PAGE
			)
		);
		
		// The form name given here is the session key the wizard bar uses to find this wizard's
		// form.
		session.setAttribute(
			WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
			new WizardAction.WizardBarContentDescriptor(
				pageLinks,
				session,
				"targetGroupDatasetMembersForm",
				translatedPageTitlePrefix,
				true
			)
		);
	}
	
	@Override
	public void registerChange(
		WizardPage justVisitedPage,
		WizardForm form
	) {
		// Unchanged forms cause nothing. A change made on the general page only marks the finish
		// page as needing its enter-from-left call and clears the changed flag, skipping the base
		// handling. Changes on any other page go to the base class.
		if(form.isChanged()) {
			if(justVisitedPage == GENERAL_PAGE) {
				form.setEnterFromLeftCallNeededByPage(FINISH_PAGE, true);
				form.setChanged(false);
			} else {
				super.registerChange(justVisitedPage, form);
			}
		}
	}
}
