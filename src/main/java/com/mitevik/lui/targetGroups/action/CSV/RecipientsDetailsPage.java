/*
 * Handles the recipients-details step of the CSV target-group wizard. Entering the page needs a
 * non-empty preview recipient list; otherwise an error sends the user back to source details.
 * Leaving to the right checks the column headers, requires an email column, and then builds the
 * final recipients through the shared list-recipients helper. If that helper returns a navigation
 * target, that target is used; otherwise the base class chooses the next step. Failures to read
 * external data send the user back to the source page.
 */
package com.mitevik.lui.targetGroups.action.CSV;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.FinalRecipientsCreatorForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.ListRecipientsDetailsPage;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.targetGroups.action.RecipientsDetailsPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class RecipientsDetailsPage extends RecipientsDetailsPageBase {

	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form,
			WizardPage page) throws InternalServerException {

		// Enabled only once the source-details page reports complete for the same form.
		return TargetGroupCSVWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(session, form, page);
	}

	
	@Override
	public WizardNavigationTarget enterFromLeft(
			WizardPage source, 
			WizardPage immediateSource, 
			WizardForm form, 
			ActionMapping mapping,
			HttpSession session, 
			String actionName,
			MultiCompletionReporter reporter
		) 
			throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException 
	{

		// A null list and an empty list are treated alike; because of the short-circuit ||, size()
		// is only called on a non-null list.
		if (
				(((TargetGroupCSVForm)form).getmPreviewRecipients() == null) 
				||
				(((TargetGroupCSVForm)form).getmPreviewRecipients().size() <= 0 )
		){
			// The error forwards to the source-details page, whose populateForm refreshes the
			// preview.
			throw new ActionUserInputException(
					"targetGroups.err", 
					new ActionError("recipients.err.noPreviewRecipientsFound"), 
					mapping.findForward(TargetGroupCSVWizardAction.SOURCE_DETAILS_PAGE.getmName())
			);
		}
		return super.enterFromLeft(source, immediateSource, form, mapping, session, actionName, reporter);
	}
	
	
	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage page, 
		WizardForm form, 
		ActionMapping mapping,
		HttpSession session, 
		String actionName
	) 
		throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException 
	{
		
		//Validate the headers and make sure an email header is selected
		ListHeaders headers = (ListHeaders)((TargetGroupCSVForm)form).getmHeaders();

		// Header validation errors are reported first, so an invalid header set fails before the
		// email-column check runs.
		ActionErrors errors = headers.validate(null);
		
		if (errors != null && !errors.empty()) {
			throw new ActionUserInputException("recipients.err", errors, mapping.findForward("recipientsDetails"));
		}
		
		// A negative index means that no column has been chosen as the email address.
		if (headers.getmEMailHeaderIndex() < 0) {
			throw new ActionUserInputException(
				"recipients.err", 
				new ActionError("recipients.err.noEMailHeaderSelected"),
				mapping.findForward("recipientsDetails")
			);
		}
		// create the final recipients
		try {
			// The logged-in user is read from the session under User.SESSION_KEY and passed to the
			// creation of the final recipients.
			User user = (User)session.getAttribute(User.SESSION_KEY);
			WizardNavigationTarget reporter = ListRecipientsDetailsPage.createFinalRecipients(
				(FinalRecipientsCreatorForm)form, 
				TargetGroupCSVWizardAction.RECIPIENTS_DETAILS_PAGE, 
				user
			);
			// A non-null target from the helper takes the place of the base-class navigation, so
			// super.leaveToRight is only reached when the helper returns null.
			if (reporter != null) {
				return reporter;
			}

			return super.leaveToRight(page, form, mapping, session, actionName);
		}
		catch (ExternalDataAccessException e) {
			// Data-access failures send the user back to the source page rather than to this one,
			// with the error built under the selectCSVFile key.
			throw new ActionUserInputException(
				"selectCSVFile.err", 
				e.getActionError("selectCSVFile.err"), 
				mapping.findForward(TargetGroupCSVWizardAction.SOURCE_PAGE.getmName())
			);
		}
	}
	
}
