package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard pages used to display summary info for Hosted List wizard
 */
public abstract class SummaryPageHostedList extends SummaryPageBase
{
	/**
	 * Construct the page object
	 */
	protected SummaryPageHostedList()
	{
		super();
	}

	/**
	 * Checks if this wizard page is enabled.
	 *
	 * @param session HttpSession object
	 * @param form WizardForm object
	 * @param leftPage WizardPage object from which this page is entered, or null if undefined
	 * @exception InternalServerException if current page is not available
	 */
	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage leftPage) throws InternalServerException
	{
		// When the details page is enabled, its completeness decides whether the summary is
		// enabled. Otherwise the profile fields page's completeness decides.
		if (HostedListWizardActionBase.PROFILE_FIELDS_DETAILS_PAGE.isPageEnabled(session, form, leftPage))
			return HostedListWizardActionBase.PROFILE_FIELDS_DETAILS_PAGE.isPageComplete(session, form, leftPage);

		return HostedListWizardActionBase.PROFILE_FIELDS_PAGE.isPageComplete(session, form, leftPage);
	} //checkIfPageIsEnabled

	/**
	 * This method indicates that the user has chosen to leave the page, leading to the given <code>rightPage</code>.
	 *
	 * @param rightPage the page to which processing is headed next.
	 * @param form used to translate data between the model and the user interface
	 * @param mapping Struts ActionMapping passed to Action objects
	 * @param session An HttpSession object.
	 * @param mode One of the LEAVE_TO_XXX strings describing the manner in which this page was accessed.
	 * @exception ActionException An unexpected error takes place
	 * @exception ActionUserInputException User input parsing or validation exception was encountered when processing the form's changes. The error(s) should be included in the exception.
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	public WizardNavigationTarget leaveToRight(WizardPage rightPage, WizardForm form, ActionMapping mapping, HttpSession session, String mode) throws ActionException,
			ActionUserInputException, InternalServerException, InvalidUsageException
	{
		HostedListForm listForm = (HostedListForm)form;

		// Confirmation is required only when a list model is in the session and the form converts
		// between list types without confirmConversion set.
		if (session.getAttribute(HostedListBase.SESSION_KEY) != null && listForm.isConvertBetweenListTypes() && !listForm.isConfirmConversion())
		{
			ActionErrors errors = new ActionErrors();
			// Two errors are raised: the subclass message under "errors", and a field marker on
			// the confirmConversion property.
			errors.add("errors", new ActionError(getKeyForConversionConfirmationErrorMessage()));
			errors.add("confirmConversion", new ActionError("app.err.fieldMarker"));
			throw new ActionUserInputException("hosted.err", errors);
		}

		return super.leaveToRight(rightPage, form, mapping, session, mode);
	} //leaveToRight

	/**
	 * Localized resource key that retrieves the text that notifies users that they must confirm acceptance of the conversion to another list type.
	 * 
	 * @return Localized resource key that retrieves the text that notifies users that they must confirm acceptance of the conversion to another list type
	 */
	protected abstract String getKeyForConversionConfirmationErrorMessage();
}
