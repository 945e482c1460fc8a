/*
 * Recipient-details step of the simple hosted wizard. It is offered only under a set of session
 * and form conditions. When it is left to the right with an on-demand subset, it validates the
 * merge fields and rebuilds the headers before the base navigation runs.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.recipients.action.RecipientsDetailsPageBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class RecipientsDetailsPage
	extends RecipientsDetailsPageBase
{
	//	==================================================================================================================

	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// All five conditions must hold: no ABSplitJob under its session key, source details
		// complete, the base rules satisfied, advanced selection chosen and on-demand delivery on.
		// The session check comes first and short-circuits the rest.
		return	session.getAttribute(ABSplitJob.SESSION_KEY) == null &&
				SimpleHostedRecipientsRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(session, form, currentPage) &&
				super.checkIfPageIsEnabled(session, form, currentPage) &&
				((SimpleHostedRecipientsForm)form).isAdvancedRecipientSelection() &&
				((SimpleHostedRecipientsForm)form).isOnDemandDeliveryEnabled();
	}

	//	==================================================================================================================

	public WizardNavigationTarget leaveToRight(WizardPage currentPage, WizardForm form, ActionMapping mapping, HttpSession session, String resourceName) throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
	{
		SimpleHostedRecipientsForm shForm = (SimpleHostedRecipientsForm) form;
		// Only an advanced selection with an ON_DEMAND subset is checked here; any other
		// combination goes straight to the base navigation.
		if (shForm.isAdvancedRecipientSelection() && shForm.getSubsetType() == HostedListFilteredSubsetType.ON_DEMAND) {
			ActionErrors errors = shForm.validateOnDemandMergeFields();
			if (errors != null) {
				// Throwing keeps the user on recipientDetails and skips both the header update and
				// super.leaveToRight.
				throw new ActionUserInputException("recipients/simpleHosted.err", errors, mapping.findForward("recipientDetails"));
			}

			// Headers are rebuilt only after validation passes, and are stored on both the form
			// and its target group before navigation continues.
			ListHeaders eh = shForm.determineHeaders();
			shForm.setmHeaders(eh);
			shForm.getmTargetGroup().setmHeaders(eh);
		}

		return super.leaveToRight(currentPage, form, mapping, session, resourceName);
	}

	//	==================================================================================================================
	//
}
