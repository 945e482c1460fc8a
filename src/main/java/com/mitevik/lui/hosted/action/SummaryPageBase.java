package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for wizard pages used to display summary info
 */
public abstract class SummaryPageBase extends WizardPage
{
	/**
	 * The forward name used for summary pages.
	 */
	public static final String LOCAL_FORWARD_NAME = "summary";

	/**
	 * Construct a page object that corresponds to the given local forward name.
	 */
	protected SummaryPageBase()
	{
		// Every summary page subclass shares the "summary" local forward.
		super(LOCAL_FORWARD_NAME);
	} //Constructor

	/**
	 * Checks if the form is complete with reference to this wizard page.
	 *
	 * @param session HttpSession object
	 * @param form WizardForm object
	 * @param leftPage WizardPage object from which this page is entered, or null if undefined
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage leftPage) throws InternalServerException
	{
		// A summary page holds no input of its own, so it is complete whenever it is enabled.
		return isPageEnabled(session, form, leftPage);
	} //checkIfPageIsComplete

	/**
	 * This method signals that the user has navigated from the given <code>leftPage</code> to this one.
	 *
	 * @param leftPage The page from which processing has navigated to this one.
	 * @param form used to translate data between the model and the user interface
	 * @param mapping Struts ActionMapping passed to Action objects
	 * @param session An HttpSession object.
	 * @param mode One of the MODE_XXX string describing the manner in which this page was accessed.
	 * @exception ActionException An unexpected error takes place
	 * @exception ActionUserInputException User input parsing or validation exception was encountered when processing the form's changes. The error(s) should be included in the exception.
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage leftPage, WizardPage rightPage, WizardForm form, ActionMapping mapping, HttpSession session, String mode,
			MultiCompletionReporter completionReporter) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
	{
		// Input validation settings are checked on every entry to the summary, using the session
		// user. This code calls empty() directly, so validateInputValidationSettings must return a
		// non-null ActionErrors.
		ActionErrors errors = ((HostedObjectBaseForm)form).validateInputValidationSettings((User)session.getAttribute(User.SESSION_KEY));
		if (!errors.empty())
			throw new ActionUserInputException(errors);

		// The base enterFromLeft runs only when the validation above produced no errors.
		return super.enterFromLeft(leftPage, rightPage, form, mapping, session, mode, completionReporter);
	} //enterFromLeft
}
