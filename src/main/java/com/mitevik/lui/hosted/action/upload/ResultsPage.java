/*
 * Implements the wizard's finishing step, which actually runs the upload. It is enabled once the
 * launch page is complete, and then it is complete as well. Entering from the left builds a
 * progress reporter container and calls processSubscribers with the session's target container and
 * list and the user. It then stores the form's column mappings in the user's header fields catalog
 * and navigates back to the launch page carrying the reporter.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class ResultsPage
    extends WizardPage
    implements WizardPage.WizardFinishPage
{
    public static final String LOCAL_FORWARD_NAME = "results";

    public ResultsPage()
    {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public boolean checkIfPageIsEnabled(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
            throws InternalServerException
    {
        return UploadWizardAction.LAUNCH_PAGE.isPageComplete(session, form);
    }

    @Override
    protected boolean checkIfPageIsComplete(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
            throws InternalServerException
    {
        // Completeness equals enabledness, so once the launch page is complete this page never
        // blocks navigation.
        return
            requestingPage == this
            || isPageEnabled(session, form, requestingPage);    //this page is complete if launched (cannot stay here)
    }

    @Override
    public WizardNavigationTarget enterFromLeft(
        WizardPage fromPage,
        WizardPage originalFromPage,
        WizardForm form,
        ActionMapping mapping,
        HttpSession session,
        String paramName,
        MultiCompletionReporter mainReporter)
            throws
                ActionUserInputException,
                InternalServerException,
                ActionException,
                InvalidUsageException
    {
        // Entering while the launch page is incomplete does nothing and returns null.
        if (isPageEnabled(session, form, null)) //checked as entered from the left
        {
            User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            UploadSubscribersForm impForm = (UploadSubscribersForm)form;

            ProgressReporterContainer reporterWrapper =
                new ProgressReporterContainer("hosted/upload/launch.msg.uploadInProgress", false);

            ActivityReporter reporter =
                new ActivityReporter("hosted/upload/launch.msg.uploadInProgress", true);
            reporter.setInternalComplete(); //we'll leave this activity - the upload will be marked as the progress

            // The same wrapper is handed to processSubscribers and to the returned navigation
            // target, so the launch page follows this very upload.
            reporterWrapper.replaceProgressReporter(reporter);

            // Either attribute may be absent from the session; the cast then yields null, which is
            // passed on unchanged.
            ListContainer targetContainer = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
            HostedListBase targetList = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);

            try
            {
                impForm.processSubscribers(
                    session,
                    mapping, null, null,
                    targetContainer, targetList, user,
                    reporterWrapper,
                    false);
            }
            catch (TriggerableAction.ActionNotExecutableException e)
            {
                // A non-executable action is turned into an Error on this path instead of being
                // reported as user input.
                throw new Error("not supposed to happen here", e);
            }

            // The mappings are stored only after processSubscribers returns, so an exception there
            // leaves the catalog untouched.
            HeaderFieldsCatalog headerFieldsCatalog = HeaderFieldsCatalog.get(user);
            impForm.applyMappingsToHeaderFieldsCatalog(headerFieldsCatalog);
            headerFieldsCatalog.store(user);

            return new WizardNavigationTarget(reporterWrapper, UploadWizardAction.LAUNCH_PAGE);
        }
        else
        {
            return null;
        }
    }
}
