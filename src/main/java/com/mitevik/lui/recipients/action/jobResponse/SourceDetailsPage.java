/*
 * Source-details step of the job-response recipients wizard, where tracked links, sharing media
 * and actions are chosen. resetForm nulls each multi-select array the request does not carry, and
 * populateForm normalizes the arrays against the chosen activity mode. processRequest
 * short-circuits to the inner-template forward when the AJAX reload parameter is present.
 */
package com.mitevik.lui.recipients.action.jobResponse;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData.ActionTrackingActivity;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData.SocialSharingActivity;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData.TrackedLinkActivity;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SourceDetailsPageBase;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *	Source details page: selecting links, social media sites and actions.
 *	The inner template can be reloaded on its own via AJAX.
 */
public class SourceDetailsPage
	extends SourceDetailsPageBase
{

	/**
	 * Request parameter name; only its presence is tested, so even an empty value triggers the
	 * inner reload.
	 */
	public static final String RELOAD_SOURCE_DETAILS_PAGE_INNER = "reloadSourceDetailsPageInner";

	public boolean checkIfPageIsComplete(HttpSession inSession, WizardForm inForm, WizardPage inRequestedPage)
		throws InternalServerException 
	{
		// A page asking about itself counts as complete. Otherwise the page must be enabled and
		// the form must report itself complete.
		return inRequestedPage == this || (isPageEnabled(inSession, inForm, inRequestedPage) && ((JobResponseRecipientsForm) inForm).ismComplete());
	}

	public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inRequestedPage)
		throws InternalServerException 
	{
		// Enabled when it is itself the requested page or when the source step is complete.
		return (inRequestedPage == this || JobResponseRecipientsWizardAction.SOURCE_PAGE.isPageComplete(inSession, inForm, inRequestedPage));
	}

	@Override
	public ActionForward processRequest(HttpServletRequest inRequest, HttpServletResponse inResponse, WizardForm inForm, ActionMapping inMapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException 
	{
		if( inRequest.getParameter(RELOAD_SOURCE_DETAILS_PAGE_INNER)!=null )
		{
			 // On the reload path the base processing is skipped entirely and only the inner
			 // template is rendered.
			 return inMapping.findForward("sourceDetailsInner");
		}
		else
		{
			return super.processRequest(inRequest, inResponse, inForm, inMapping);
		}
	}

	@Override
	public void populateForm(HttpServletRequest inRequest, WizardForm inForm, ActionMapping inMapping)
		throws ActionUserInputException, InternalServerException, InvalidUsageException 
	{
		// Base population runs before the normalization below.
		super.populateForm(inRequest, inForm, inMapping);

		JobResponseRecipientsForm form = (JobResponseRecipientsForm) inForm;
		JobResponseConditionsSourceJobEventsViewData conditionsData = form.getSourceJobEventConditions();

		// Available links are refreshed only when the data flags them as stale, before the link
		// selection is checked.
		if( conditionsData.isMustUpdateAvailableLinks() )
		{
			conditionsData.updateAvailableLinks();
		}

		{// links
			// Single-link mode with more than one selected link drops the selection to null. For
			// example, [3, 7] becomes null, while [3] is kept.
			if( conditionsData.getTrackedLinkActivity()==TrackedLinkActivity.SINGLE_SELECTED_LINK && conditionsData.getSelectedLinks_Page()!=null && conditionsData.getSelectedLinks_Page().length>1)
			{
				conditionsData.setSelectedLinks_Page(null);
			}
			else if( conditionsData.getTrackedLinkActivity()==TrackedLinkActivity.ANY_LINK )
			{
				// Any-link mode stores an empty array rather than null, so no specific link stays
				// recorded.
				conditionsData.setSelectedLinks_Page(new int[0]);
			}
		}

		{// sm sites
			// Same rule for sharing media: a multiple pick under single-media mode is dropped, and
			// any-media mode clears the list to an empty array.
			if( conditionsData.getSocialSharingActivity()==SocialSharingActivity.SINGLE_SELECTED_MEDIA && conditionsData.getSharingMediaRefs()!=null && conditionsData.getSharingMediaRefs().length>1)
			{
				conditionsData.setSharingMediaRefs(null);
			}
			else if( conditionsData.getSocialSharingActivity()==SocialSharingActivity.ANY_MEDIA )
			{
				conditionsData.setSharingMediaRefs(new int[0]);
			}
		}

		{// actions
			// Same rule for actions: more than one ID under single-action mode becomes null, and
			// any-action mode stores an empty array.
			if( conditionsData.getActionTrackingActivity()==ActionTrackingActivity.SINGLE_SELECTED_ACTION && conditionsData.getmActionIDs()!=null && conditionsData.getmActionIDs().length>1)
			{
				conditionsData.setmActionIDs(null);
			}
			else if( conditionsData.getActionTrackingActivity()==ActionTrackingActivity.ANY_ACTION )
			{
				conditionsData.setmActionIDs(new int[0]);
			}
		}

	}

	@Override
	public void resetForm(HttpServletRequest inRequest, WizardForm inForm, ActionMapping inActionMapping)
		throws ActionUserInputException 
	{
		JobResponseRecipientsForm form = (JobResponseRecipientsForm) inForm;
		JobResponseConditionsSourceJobEventsViewData conditionsData = form.getSourceJobEventConditions();

		// Nothing is reset when the form has no conditions data.
		if( conditionsData != null )
		{
			// An unticked multi-select sends no parameter, so a missing name means the user
			// cleared it. Nulling here keeps an earlier request's choice from lingering.
			if( inRequest.getParameter("sourceJobEventConditions.selectedLinks_Page") == null )
			{
				conditionsData.setSelectedLinks_Page(null);
			}

			// Same handling for the sharing-media selection.
			if( inRequest.getParameter("sourceJobEventConditions.sharingMediaRefs") == null )
			{
				conditionsData.setSharingMediaRefs(null);
			}

			// Same handling for the action IDs.
			if( inRequest.getParameter("sourceJobEventConditions.mActionIDs") == null )
			{
				conditionsData.setmActionIDs(null);
			}
		}
	}

}
