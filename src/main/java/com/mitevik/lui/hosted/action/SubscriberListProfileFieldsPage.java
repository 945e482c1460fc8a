package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard page used to edit the names and number of the current list's profile fields.
 */
public class SubscriberListProfileFieldsPage extends ProfileFieldsPageBase
{
	/**
	 * Request parameter name signalling that profile fields of existing list should be uploaded again.
	 */
	public static final String REDIRECT_TO_UPLOAD = "redirectToUpload";

	/**
	 * Constructor
	 */
	public SubscriberListProfileFieldsPage()
	{
		super();
	} //Constructor 

	/**
	 * Checks if this wizard page is enabled.
	 *
	 * @param session HttpSession object
	 * @param form WizardForm object
	 * @param leftPage WizardPage object from which this page is entered, or null if undefined
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage leftPage) throws InternalServerException
	{
		// For Listserv list forms, this page needs the list options page to be enabled and
		// complete. For other forms, it only needs the general page to be complete.
		if (form instanceof HostedListservListForm)
			return ListservListWizardAction.LIST_OPTIONS_PAGE.isPageEnabled(session, form, leftPage) && ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(session, form, leftPage);

		return HostedListWizardActionBase.GENERAL_PAGE.isPageComplete(session, form, leftPage);
	} //checkIfPageIsEnabled

	/**
	 * Process the current request.
	 * @return An action forward bean if the Controller servlet should stop processing and redirect or forward to the specified target, or null if processing should continue.
	 */
	@Override
	public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping) throws ActionUserInputException,
			InvalidUsageException, InternalServerException
	{
		// The upload redirect is checked before any base processing. It always goes to the
		// "startInitialUpload" forward, whatever other parameters are present.
		if (request.getParameter(REDIRECT_TO_UPLOAD) != null)
			return mapping.findForward("startInitialUpload");

		return super.processRequest(request, response, form, mapping);
	} //processRequest

	/**
	 * Reset processing for this wizard page. Resets all UI components (checkboxes, etc) contained on the UI that accompanies this page to their initial settings.
	 *
	 * @param request A HttpServletRequest object containing fields used to control the resetting process.
	 * @param form used to translate data between the model and the user interface
	 * @param mapping Struts ActionMapping passed to Action objects
	 */
	@Override
	public void resetForm(HttpServletRequest request, WizardForm form, ActionMapping mapping)
	{
		HostedListForm listForm = (HostedListForm)form;

		// Browsers do not submit unchecked checkboxes, so a missing "consentFieldDefaultValue"
		// parameter means the box was cleared. The default is then set to FALSE. Nothing changes
		// when the list has no consent field.
		UserColumnDefinition consentField = listForm.getConsentField();
		if (consentField != null && request.getParameter("consentFieldDefaultValue") == null)
			consentField.setDefaultValue(Boolean.FALSE);
	}

	/**
	 * Checks if the form is complete with reference to this wizard page.
	 *
	 * @param session HttpSession object
	 * @param form WizardForm object
	 * @param leftPage WizardPage object from which this page is entered, or null if undefined
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage leftPage) throws InternalServerException
	{
		HostedListForm listForm = (HostedListForm)form;

		UserColumnDefinition consentField = listForm.getConsentField();
		// A consent field with a null or empty name makes the page incomplete. This check runs
		// before the upload and base checks, so it applies in both modes.
		if (consentField != null)
		{
			if (consentField.getmName() == null || consentField.getmName().isEmpty())
				return false;
		}

		// For upload-defined fields, completeness rests only on the CSV file, and the base check
		// is skipped. A null CSV file means the page is incomplete.
		if (listForm.isFieldsDefinedByUpload())
		{
			// The session user is passed to isComplete exactly as read, without a null check.
			User user = (User)session.getAttribute(User.SESSION_KEY);
			return listForm.getmCSVFile() != null && listForm.getmCSVFile().isComplete(user);
		}

		return super.checkIfPageIsComplete(session, form, leftPage);
	} //checkIfPageIsComplete

	/**
	 * This method signals that the user has chosen to leave the page, leading to the given <code>rightPage</code>.
	 * Each page can perform page-specific post-processing, pass along the request or stop it by throwing an exception.
	 *
	 * @param rightPage The page to which processing is headed next.
	 * @param form used to translate data between the model and the user interface
	 * @param mapping Struts ActionMapping passed to Action objects
	 * @param session An HttpSession object.
	 * @param mode One of the MODE_XXX strings describing the manner in which this page was accessed.
	 * @exception ActionException An unexpected error takes place
	 * @exception ActionUserInputException User input parsing or validation exception was encountered when processing the form's changes. The error(s) should be included in the exception.
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	public WizardNavigationTarget leaveToRight(WizardPage rightPage, WizardForm form, ActionMapping mapping, HttpSession session, String mode) throws ActionException, ActionUserInputException,
			InternalServerException, InvalidUsageException
	{
		HostedListForm listForm = (HostedListForm)form;

		// When editing is restricted, the profile fields details page is flagged so that its
		// leaveToRight call is still made.
		if (listForm.isEditRestricted() == true)
			listForm.setLeaveToRightCallNeededByPage(HostedListWizardActionBase.PROFILE_FIELDS_DETAILS_PAGE, true);

		return super.leaveToRight(rightPage, form, mapping, session, mode);
	} //leaveToRight
}
