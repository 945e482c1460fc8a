package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;

import javax.servlet.http.HttpSession;

/**
 * This is the base class for all wizard actions that configure HostedObjectInstances. It consists of at least
 * one general page.
 */
public abstract class HostedObjectWizardActionBase
    extends WizardAction
{
    /**
     * The general page base class.
     */
    public static final GeneralPageBase GENERAL_PAGE = new GeneralPageBase();

    /**
     * GENERAL_PAGE is a single static instance, registered before any page a subclass constructor
     * adds.
     */
    protected HostedObjectWizardActionBase()
    {
        this.addNavigationPage(GENERAL_PAGE);
    }

    @Override
	public void verifyValidWizardUsage(HttpSession pSession)
        throws ActionException, InvalidUsageException,
            InternalServerException
    {
        // With a null right and a null container, this only requires that the repository is
        // enabled for the session user.
        HostedListActionBase.verifyUserHasRight(pSession, null, null);
    }
}
