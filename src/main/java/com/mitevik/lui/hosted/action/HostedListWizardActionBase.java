/*
 * Base for hosted list wizards. Each instance registers the shared subscriber-list general page
 * when it is built, and the wizard may only be used when the session user has the recipient list
 * repository enabled.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;

import javax.servlet.http.HttpSession;

public abstract class HostedListWizardActionBase
    extends WizardAction
{
    public static final GeneralPageBase GENERAL_PAGE =
        new SubscriberListGeneralPage();

    public static final SubscriberListProfileFieldsPage PROFILE_FIELDS_PAGE=
        new SubscriberListProfileFieldsPage();
    public static final SubscriberListProfileFieldsDetailsPage PROFILE_FIELDS_DETAILS_PAGE=
        new SubscriberListProfileFieldsDetailsPage();

    protected HostedListWizardActionBase()
    {
        this.addNavigationPage(GENERAL_PAGE);
    }

    @Override
	public void verifyValidWizardUsage(HttpSession pSession)
        throws ActionException, InvalidUsageException,
            InternalServerException
    {
		// A null right makes verifyUserHasRight accept the user before the container is ever
		// touched, so passing a null container is fine here; a disabled repository still ends in
		// an insufficient-rights ActionException.
		HostedListActionBase.verifyUserHasRight(pSession, null, null);
    }
}
