package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard page used to create and edit general information for Subscriber List
 */
public class SubscriberListGeneralPage extends GeneralPageBase
{
	/**
	 * Request parameter name signalling that consent required flag should be enabled for the list.
	 */
	public static final String ENABLE_SUBSCRIPTION_CONSENT_REQUIRED = "enableSubscriptionConsentRequired";

	/**
	 * Request parameter name signalling that consent required flag should be disabled for the list.
	 */
	public static final String DISABLE_SUBSCRIPTION_CONSENT_REQUIRED = "disableSubscriptionConsentRequired";

	/**
	 * Constructor
	 */
	public SubscriberListGeneralPage()
	{
		super();
	}

	/**
	 * Process the current request.
	 * @return An action forward bean if the Controller servlet should stop processing and redirect or forward to the specified target, or null if processing should continue.
	 */
	@Override
	public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping) throws ActionException,
			ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException
	{
		// The enable check runs first, so a request carrying both parameters only enables consent.
		// Either toggle returns to the "general" forward without calling the base processRequest.
		if (request.getParameter(ENABLE_SUBSCRIPTION_CONSENT_REQUIRED) != null)
		{
			HostedListForm listForm = (HostedListForm)form;

			// Only the enable path applies the pending column edits, and it does so before the
			// consent field is defined. The disable path removes the field directly.
			listForm.applyUserColumnEditBuffer();

			HttpSession session = request.getSession();
			// The session may hold no list model, so both model and container may be null here.
			// The locale lookup below then falls back to the user's preferences.
			HostedListBase model = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);
			ListContainer container = (model == null ? null : model.getListContainer());

			// Locale order: first the container's member area locale, then the user's stored
			// subscriber language preference, then HostedUtil's default customization locale.
			Locale defaultLocale = (container == null ? null : container.getmMemberAreaLocale());
			if (defaultLocale == null)
				defaultLocale = PreferencesUser.getFromSession(session).getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE, HostedUtil.getDefaultCustomizationLocale());

			// The consent field's text comes from the subscriber page bundle in the locale chosen
			// above.
			listForm.defineConsentField(HostedUtil.getSubscriberPageBundle(defaultLocale));
			return mapping.findForward("general");
		}
		else if (request.getParameter(DISABLE_SUBSCRIPTION_CONSENT_REQUIRED) != null)
		{
			HostedListForm listForm = (HostedListForm)form;

			listForm.removeConsentField();
			return mapping.findForward("general");
		}

		return super.processRequest(request, response, form, mapping);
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
		// The page counts as complete when re-entered from itself. From any other page, general
		// info must be complete and the page must be enabled.
		return (leftPage == this) || (((HostedObjectBaseForm)form).isGeneralInfoComplete() && checkIfPageIsEnabled(session, form, leftPage));
	}

	/**
	 * This method indicates that the user has chosen to leave the page, leading to the given <code>rightPage</code>.
	 * Each page can perform page-specific processing, pass along the request or stop it by throwing an exception.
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
	public WizardNavigationTarget leaveToRight(WizardPage rightPage, WizardForm form, ActionMapping mapping, HttpSession session, String mode) throws ActionException,
			ActionUserInputException, InternalServerException, InvalidUsageException
	{
		HostedListForm listForm = (HostedListForm)form;

		// A null or empty ActionErrors both mean the general info is valid. Only a non-empty
		// result stops navigation.
		ActionErrors errors = listForm.validateGeneralInfo(null);
		if (errors != null && !errors.empty())
			throw new ActionUserInputException("hosted.err", errors);

		// The subscription terms are copied into the consent field's description on every forward
		// exit, so the field carries the latest terms text. This happens only when explicit
		// consent is required.
		if (listForm.isExplicitSubscriptionConsentRequired())
			listForm.getConsentField().setmDescription(listForm.getSubscriptionTerms());

		return super.leaveToRight(rightPage, form, mapping, session, mode);
	} //leaveToRight
}
