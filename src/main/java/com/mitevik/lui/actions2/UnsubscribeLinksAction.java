package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;

import java.util.Iterator;
import java.util.TreeSet;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Unsubscribe link screens for a corporate identity. Each method returns a result name that the
 * action configuration maps to a page or redirect.
 */
public class UnsubscribeLinksAction extends LUIStruts2ModelDrivenAction<UnsubscribeLinksViewData> implements AjaxSettingsValidator
{
	// //////////////////////////////////////////////////////////////////////////
	// Overview Page
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected UnsubscribeLinksViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		return new UnsubscribeLinksViewData(mBundle);
	}

	/**
	 * Loads the unsubscribe links defined for this CI and shows the overview.
	 */
	public String loadList()
	{
		return this.<String> execute(() ->
		{
			mViewData.load(mCurrentUser);

			return "unsubscribeLinksOverview";
		});
	}

	/**
	 * Shows the overview of the unsubscribe links defined for this CI.
	 */
	public String showList()
	{
		return this.<String> execute(() ->
		{
			return "unsubscribeLinksOverview";
		});
	}

	/**
	 * Save the list of unsubscribe links defined for this CI.
	 */
	public String save()
	{
		return this.<String> execute(() ->
		{
			mViewData.save(mCurrentUser);

			// The iterator only tests whether at least one link exists.
			Iterator<?> iter = mViewData.getLinks();

			// Returns to job content with its dialog open only if the save came from that dialog
			// and links exist. Otherwise goes to the corporate identity page with the flag
			// cleared.
			if ( mViewData.isJobContentUnsubscribeLinksDialogLinkClicked() && iter.hasNext() )
			{
				mViewData.setOpenUnsubscribeLinkDialogInJobContentScreen(true); // open the unsubscribe link dialog in jobContent screen
				return "jobContent";
			}
			else
			{
				mViewData.setOpenUnsubscribeLinkDialogInJobContentScreen(false); // default => close the unsubscribe link dialog in jobContent screen
				return "corporateIdentity";
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////////
	// Link Edit Overlay
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Selects an unsubscribe link for editing. Redirects to the edit sub action to open the
	 * unsubscribe edit dialog.
	 *
	 * @return the redirect result.
	 */
	public String selectForEdit()
	{
		return this.<String> execute(() ->
		{
			mViewData.selectForEdit();

			// Redirects so the dialog is rendered by a separate showLinkEdit request.
			return "redirectToLinkEdit";
		});
	}

	/**
	 * Shows the unsubscribe link edit dialog.
	 * 
	 * @return the name of the result
	 */
	public String showLinkEdit()
	{
		return this.<String> execute(() ->
		{
			return "showLinkEdit";
		});
	}

	/**
	 * Validates the link edit dialog.
	 */
	public String validateInput()
	{
		return this.executeAjax(result ->
		{
			StringBuilder errorMessage = mViewData.validateLinkEdit();
			// An empty message means the edited link is valid.
			if (!errorMessage.isEmpty())
			{
				// The error text is passed with an empty field set under the intro key, and
				// writeOk still follows.
				completeErrorInfoAndWriteToAjaxResult(this, result, errorMessage, new TreeSet<>(), "customDesign/unsubscribeLinks.err.intro");
			}
			result.writeOk();
		});
	}

	/**
	 * Applies the changes made to the selected unsubscribe link.
	 * 
	 * @return the name of the result, relative to where this action is defined
	 */
	public String applyEdit()
	{
		return this.<String> execute(() ->
		{
			mViewData.applyEdit();

			return "redirectToOverview";
		});
	}

	// //////////////////////////////////////////////////////////////////////////
	// Common
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Removes the selected unsubscribe link from the list and shows the overview.
	 */
	public String removeFromList()
	{
		return this.<String> execute(() ->
		{
			mViewData.removeFromList();

			return "unsubscribeLinksOverview";
		});
	}

	/**
	 * Shows the overview of the unsubscribe links defined for this CI.
	 */
	public String showOverview()
	{
		return this.<String> execute(() ->
		{
			return "unsubscribeLinksOverview";
		});
	}

	/**
	 * Cancel skips validation so that invalid input cannot block leaving the page.
	 */
	@SkipValidation
	public String cancel()
	{
		return this.<String> execute(() ->
		{
			return "corporateIdentity";
		});
	}
}
