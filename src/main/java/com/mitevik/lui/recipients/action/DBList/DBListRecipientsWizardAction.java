/*
 * Wizard controller for building recipients from a database list. The constructor registers the
 * source, recipients details, advanced settings and summary pages in that order, plus a separate
 * finish page. These are static instances that the page classes refer to for their enabling and
 * completion rules. The class also builds the wizard bar data for the JSP and rejects use when the
 * session's recipients form is not a database list form. After each change it flags pages for a
 * fresh entry when the source switches between just-in-time and static.
 */
package com.mitevik.lui.recipients.action.DBList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class DBListRecipientsWizardAction extends RecipientsWizardActionBase
{
	/**
	 * Static instances shared by all wizard instances and sessions, and referenced directly by the
	 * page classes in their checks.
	 */
	public final static SourcePage SOURCE_PAGE = new SourcePage();
    public final static RecipientsDetailsPage RECIPIENTS_DETAILS_PAGE = new RecipientsDetailsPage();
	public final static AdvancedSettingsPage ADVANCED_SETTINGS_PAGE = new AdvancedSettingsPage(); 
	public final static SummaryPage SUMMARY_PAGE = new SummaryPage();
    public final static FinishPage FINISH_PAGE = new FinishPage();
    
    /**
     * Ctor
     */
    public DBListRecipientsWizardAction()
    {
		// Pages are added in wizard order. The finish page is set separately rather than added as
		// a navigation page.
		addNavigationPage(SOURCE_PAGE);
		addNavigationPage(RECIPIENTS_DETAILS_PAGE);
		addNavigationPage(ADVANCED_SETTINGS_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		
        setFinishPage(FINISH_PAGE);
    }

 	/**
     * Prepares structure for JSP WizardBar custom tag.
     */
	public static void prepareSessionForWizardBar(HttpSession ipSession, String ipEncPageID)
    {
		// Five bar entries are built. The source details entry is created without a page, while
		// each of the other four links one of the static pages.
		Vector<ZWizardBarPageLinkData> pageData = new Vector<ZWizardBarPageLinkData>();

		pageData.add(new ZWizardBarPageLinkData("recipients.link.source", SOURCE_PAGE));
		pageData.add(new ZWizardBarPageLinkData("recipients.link.sourceDetails"));
		pageData.add(new ZWizardBarPageLinkData("recipients.link.headers", RECIPIENTS_DETAILS_PAGE));
		pageData.add(new ZWizardBarPageLinkData("recipients.link.advancedSettings", ADVANCED_SETTINGS_PAGE));
		pageData.add(new ZWizardBarPageLinkData("recipients.link.summary", SUMMARY_PAGE));
		
		// The descriptor is stored under a fixed session key for the JSP tag, replacing any
		// earlier bar content in the session.
		ipSession.setAttribute(
        	WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
        	new WizardAction.WizardBarContentDescriptor(
        		pageData, 
        		ipSession,
        		"dbListRecipientsForm", 
        		ipEncPageID,
        		false));
    }

    @Override
	public void verifyValidWizardUsage(HttpSession ipSession) throws ActionException, InvalidUsageException, InternalServerException
	{
		// Base validation runs first. After it, a session without a database list form is rejected
		// with InvalidUsageException.
		super.verifyValidWizardUsage(ipSession);
		if (!isEnabled(ipSession))
		{
			 throw new InvalidUsageException();
 		}
	}
    
	/**
	 * Test if we are in parent wizard and the recipients form in the session
	 * is a database list form.
	 */
	public static boolean isEnabled(HttpSession ipSession) throws InvalidUsageException
	{
		// The base isEnabledPage check and the type of the recipientsForm session attribute must
		// both hold. A missing attribute fails instanceof, so the method returns false.
		return 
			isEnabledPage(ipSession) 
			&& 
			(ipSession.getAttribute("recipientsForm") instanceof DBListRecipientsForm);
	}
	
	@Override
	public void registerChange(WizardPage ipActivePage, WizardForm ipForm)
	{
		DBListRecipientsForm form = (DBListRecipientsForm)ipForm;
		RecipientsSource source = form.getSource();
		
		// A changed form goes through the base handling only. The just-in-time comparison below
		// runs only for unchanged forms.
		if (ipForm.isChanged())
		{
			super.registerChange(ipActivePage, ipForm);
		}
		else
		{
			// Detects a switch of the just-in-time flag since the last call, for example previous
			// false and current true.
			if (
				source != null &&
				source.isJustInTime() != form.ismPreviousJustInTime()
			)
			{
				// Any switch requires the finish page to be entered again. Only a switch to static
				// also flags the summary page.
				ipForm.setEnterFromLeftCallNeededByPage(FINISH_PAGE, true);
				if (!source.isJustInTime())
				{
					//when we switch from justInTime to static,
					//no siblings of recipients details page are reached
					//so we need to mark them as changed here
					ipForm.setEnterFromLeftCallNeededByPage(SUMMARY_PAGE, true);
				}
			}
		}
		
		// Recorded on every call, changed form or not, so the next call compares against this
		// state. A null source is stored as false.
		form.setmPreviousJustInTime(source != null && source.isJustInTime());
	}
}
