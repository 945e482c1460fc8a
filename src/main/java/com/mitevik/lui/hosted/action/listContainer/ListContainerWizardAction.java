/*
 * Wizard action for editing a list container. It registers four navigation pages and a finish
 * page, builds the wizard bar links, and checks the user's rights. Cancel leads to the explorer
 * when no container is in the session. Finishing runs the finish page under a progress reporter
 * while holding the multi-container lock and the container's write lock, then returns the
 * reporter's completion forward.
 */
package com.mitevik.lui.hosted.action.listContainer;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListContainerWizardAction
    extends WizardAction
{
    /**
     * Static page instances shared by every instance of this action. FinishPage uses
     * PROFILE_FIELDS_PAGE's name as the forward for column name clashes.
     */
    public static final GeneralPage GENERAL_PAGE = new GeneralPage();
    public static final ProfileFieldsPage PROFILE_FIELDS_PAGE = new ProfileFieldsPage();
    public static final ProfileFieldsDetailsPage PROFILE_FIELDS_DETAILS_PAGE = new ProfileFieldsDetailsPage();
    public static final SummaryPage SUMMARY_PAGE = new SummaryPage();
    public static final FinishPage FINISH_PAGE = new FinishPage();

	/**
	 * Pages are registered in the same order as the wizard bar links built below.
	 */
	public ListContainerWizardAction()
	{
        addNavigationPage(GENERAL_PAGE);
        addNavigationPage(PROFILE_FIELDS_PAGE);
        addNavigationPage(PROFILE_FIELDS_DETAILS_PAGE);
        addNavigationPage(SUMMARY_PAGE);
        setFinishPage(FINISH_PAGE);
	}

    /**
     * Builds one link per navigation page and stores a descriptor in the session. The descriptor
     * names "listContainerForm", the same key FinishPage replaces or removes, and the navigate
     * action path.
     */
    public static void prepareSessionForWizardBar(HttpSession pSession)
    {
        Vector pages = new Vector();
        pages.add(new ZWizardBarPageLinkData("hosted/listContainer/general.link.wizardBar", GENERAL_PAGE));
        pages.add(new ZWizardBarPageLinkData("hosted/listContainer/profileFields.link.wizardBar", PROFILE_FIELDS_PAGE));
        pages.add(new ZWizardBarPageLinkData("hosted/listContainer/profileFieldsDetails.link.wizardBar", PROFILE_FIELDS_DETAILS_PAGE));
        pages.add(new ZWizardBarPageLinkData("hosted/listContainer/summary.link.wizardBar", SUMMARY_PAGE));
        WizardBarContentDescriptor desc = new WizardBarContentDescriptor(pages, pSession,
            "listContainerForm", "/hosted/listContainer/navigate.do", false);
        pSession.setAttribute(WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY, desc);
    }

    /**
     * Passes null for both extra arguments, so only the user's general right is checked.
     */
    @Override
    public void verifyValidWizardUsage(HttpSession pSession)
        throws ActionException, InvalidUsageException, InternalServerException
    {
        //just check the user's rights
        HostedListActionBase.verifyUserHasRight(pSession, null, null);
    }

    /**
     * When the container is missing from the session, as after FinishPage detects an external
     * deletion, the superclass's cancel handling is skipped.
     */
    @Override
    public ActionForward doCancel(HttpServletRequest pRequest, WizardForm pForm, ActionMapping pMapping)
        throws InternalServerException
    {
        if (pRequest.getSession().getAttribute(ListContainer.SESSION_KEY) != null)
        {
            return super.doCancel(pRequest, pForm, pMapping);
        }
        //else there is no container in the session, go straight back to the explorer
        return pMapping.findForward("explorer");
    }


    @Override
    protected ActionForward finishWizard(WizardPage pCurrentPage, ActionMapping pMapping,
        WizardForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse)
        throws ActionUserInputException, InternalServerException, ZXObjectStoreException,
            ActionException, InvalidUsageException
    {
        //create a multi completion reporter with a proper description,
        //then navigate to the finish page with that reporter
        //and return the progress forward

        MultiCompletionReporter reporter = new MultiCompletionReporter("hosted/listContainer.msg.savingContainerSettings");

        HttpSession session = pRequest.getSession();
        // The reporter goes into the session before navigation so that the finish page and the
        // conversions it starts can report into it. The failure forward is set first so that it is
        // present even if navigation fails.
        session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
        reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));

        try(Gatekeeper gk = LUIMain.GATEKEEPER.enter())
        {
            //acquire needed locks in correct order!
            ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
            User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            ActionForward forward = null;

            if (container != null)
            {
                // Locks are taken in a fixed order: first the multi-container lock keyed by the
                // session User, then the container's write lock. Both are held for the whole
                // finish page navigation.
                try (Sync.Lock cl = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user))
                {
                    try (Sync.Lock cl2 = Sync.getWriteLock(container))
                    {
                        //normal call
                        forward = this.normalNavigation(pCurrentPage, getmFinishPage(), pMapping, pForm, session, pRequest.getServletPath(), reporter);
                    }
                }
            }
            else
            {
                //no container in the session, perform the call without locks
                forward = this.normalNavigation(pCurrentPage, getmFinishPage(), pMapping, pForm, session, pRequest.getServletPath(), reporter);
            }

            // Reached only when navigation returned without throwing. Otherwise no success forward
            // is set and the exception propagates.
            reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, forward);
        }

        return reporter.getCompletionForward(pMapping.findForward("progress"));
    }
}
