package com.mitevik.lui.targetGroups.action.CSV;

import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.FinishPageBase;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Declares the CSV target group wizard: its pages, their order, the wizard bar and how changes are
 * registered.
 */
public class TargetGroupCSVWizardAction extends TargetGroupWizardActionBase {

	/* Here I declare my wizard navigation flow */
	
	//navigation pages
	public static final WizardPage SOURCE_PAGE = new SourcePage();
	/**
	 * These are shared static instances. The pages chain their enabled checks through them, and
	 * checks such as page == this depend on these exact objects.
	 */
	public static final WizardPage SOURCE_DETAILS_PAGE = new SourceDetailsPage();
	public static final WizardPage RECIPIENTS_DETAILS_PAGE = new RecipientsDetailsPage();
	public static final WizardPage DUPLICATE_ELIMINATION_PAGE = new DuplicateEliminationPage();
	public static final WizardPage SUMMARY_PAGE = new SummaryPage();
	
	//finish page with no previous
	public static final WizardPage FINISH_PAGE = new FinishPageBase();
	

	public TargetGroupCSVWizardAction() {
		/* 
		 * This is where I register the pages constituting the navigation flow.
		 */
		addNavigationPage(SOURCE_PAGE);
		// Registration order gives the navigation order. Each page's enabled check expects the
		// page before it here.
		addNavigationPage(SOURCE_DETAILS_PAGE);
		addNavigationPage(RECIPIENTS_DETAILS_PAGE);
		addNavigationPage(DUPLICATE_ELIMINATION_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		
		/*
		 * This is where I register the page representing the end of wizard's navigation flow.
		 */
		setFinishPage(FINISH_PAGE);
	}

	/**
	 * Stores the wizard bar content for this wizard in the session.
	 */
	public static void prepareSessionForWizardBar(HttpSession session, String formName) {
	    Vector<WizardAction.ZWizardBarPageLinkData> pages = new Vector<WizardAction.ZWizardBarPageLinkData>();
	    
	    // GENERAL_PAGE is not registered in this class, yet it comes first in the wizard bar.
	    pages.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/CSV.link.general", GENERAL_PAGE));
	    pages.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/CSV.link.source", SOURCE_PAGE));
	    pages.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/CSV.link.sourceDetails", SOURCE_DETAILS_PAGE));
	    pages.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/CSV.link.recipientsDetails", RECIPIENTS_DETAILS_PAGE));
	    pages.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/CSV.link.duplicateElimination", DUPLICATE_ELIMINATION_PAGE));
	    pages.add(new WizardAction.ZWizardBarPageLinkData("targetGroups/CSV.link.summary", SUMMARY_PAGE));

	    // The content is stored under one fixed session key, so it replaces any bar content
	    // already stored in this session.
	    session.setAttribute(
	        WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
	        new WizardAction.WizardBarContentDescriptor(
	                pages, 
	                session, 
	                "targetGroupCSVForm", 
	                formName, 
	                true
	        )
	    );
	}	

	/**
	 * Reacts to a form change made at the specified page. A change in the General page
	 * marks the Finish page as needing an enterFromLeft call; changes in other pages
	 * are left to the default implementation.
	 */
	@Override
	public void registerChange(WizardPage page, WizardForm form) {
		
		// An unchanged form registers nothing. After a General page change the flag is cleared, so
		// the same change is not registered twice.
		if (form.isChanged()) {
			//we have at least one change to register
			if (page == GENERAL_PAGE) {
				//regardless of the previous status, set the enter from left to true
				//when the change happens at the first page
				form.setEnterFromLeftCallNeededByPage(FINISH_PAGE, true);

				//do not forget to turn the changed to off
				form.setChanged(false);
				
			} else {
				//leave the registration logic to the default implementation further in the hierarchy
				super.registerChange(page, form);
			}
		}
	}
	
}
