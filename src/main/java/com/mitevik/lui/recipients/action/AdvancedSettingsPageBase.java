/*
 * Base for the recipients wizard's advanced settings pages, registered under the
 * "advancedSettings" forward name. The page is enabled only when the recipients type is enabled
 * and both subclass hooks agree. A request carrying countJustInTimeRecipients starts an
 * asynchronous just-in-time count and goes to a progress page, which returns here on success or
 * failure. All other requests use the superclass handling. The page counts as complete when it is
 * the current page, or otherwise whenever it is enabled.
 */
package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.JustInTimeCountAwareRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Common functionality for all recipients wizards pages
 * "Advanced settings" pages.
 */
public abstract class AdvancedSettingsPageBase
    extends RecipientsWizardPageBase {
    //
    // Constants holding this page's forward name
    //
    public static final String LOCAL_FORWARD_NAME = "advancedSettings";

    //
    // Constants for parameter names
    //
    public static final String COUNT_JUST_IN_TIME_RECIPIENTS = "countJustInTimeRecipients";

    //
    // Protected constructor to initialize the data we must provide.
    //
    protected AdvancedSettingsPageBase() {
        // The same name is used to look up the success and failure forwards in processRequest.
        super(LOCAL_FORWARD_NAME);
    }

    //
    // Override checkIfPageIsEnabled to add checks also applicable on this page.
    //
    @Override
    public boolean checkIfPageIsEnabled(HttpSession session,
                                        WizardForm form,
                                        WizardPage currentPage)
        throws InternalServerException {
        // The form must be a RecipientsFormBase, or the cast throws. The checks stop at the first
        // false, so the subclass hooks run only once the recipients type is enabled.
        return ((RecipientsFormBase) form).ismRecipientsTypeEnabled() &&
               arePagesToTheLeftComplete(session, form, currentPage) &&
               isAdvancedSettingsPageAvailable(form);
    }

    /**
     * Subclass hook that is true when the wizard pages before this one are complete.
     */
    public abstract boolean arePagesToTheLeftComplete(HttpSession session,
                                                      WizardForm form,
                                                      WizardPage currentPage)
        throws InternalServerException;

    /**
     * Subclass hook that decides whether the form's current settings call for this page at all.
     */
    public abstract boolean isAdvancedSettingsPageAvailable(WizardForm form);

    //
    // Override processRequest to accept the COUNT_JUST_IN_TIME_RECIPIENTS parameter.
    //
    @Override
    public ActionForward processRequest(HttpServletRequest request,
                                        HttpServletResponse response,
                                        WizardForm form,
                                        ActionMapping mapping)
        throws InternalServerException, InvalidUsageException, ActionUserInputException, ActionException, ZXObjectStoreException {
        // Only the parameter's presence matters, so any value, even an empty one, starts a count.
        if (request.getParameter(COUNT_JUST_IN_TIME_RECIPIENTS) != null) {
            //
            // Asynchronously count just in time recipients and
            // return a progress forward
            //
            HttpSession session = request.getSession();

            User user =
                (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            JustInTimeCountAwareRecipientsForm localForm =
                (JustInTimeCountAwareRecipientsForm) form;

            // Forms that can't count just-in-time recipients are rejected before any counting work
            // starts.
            if (!localForm.isJustInTimeRecipientsCountSupported()) {
                throw new InvalidUsageException();
            }

            ProgressReporter reporter =
                localForm.countJustInTimeRecipientsAsynchronously(user,
                                                                  session);
            // The reporter is kept in the session so the progress page can find it; a later count
            // replaces the earlier reporter.
            session.setAttribute(ProgressReporter.SESSION_KEY,
                                 reporter);

            // Failure and success both point back to this page, so the user lands on the advanced
            // settings page either way.
            reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY,
                                  mapping.findForward(AdvancedSettingsPageBase.LOCAL_FORWARD_NAME));
            reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY,
                                  mapping.findForward(AdvancedSettingsPageBase.LOCAL_FORWARD_NAME));

            // The "progress" forward is passed to the reporter, and the forward it returns is the
            // one this request uses.
            return reporter.getCompletionForward(mapping.findForward("progress"));
        }
        else {
            //
            // Default behavior
            //
            return super.processRequest(request,
                                        response,
                                        form,
                                        mapping);
        }
    }

    //
    // Override checkIfPageIsComplete.
    //
    @Override
    protected boolean checkIfPageIsComplete(HttpSession session,
                                            WizardForm form,
                                            WizardPage currentPage)
        throws InternalServerException {
        // The current page never blocks itself. Any other page sees this one as complete only
        // while it is enabled, so a disabled page that isn't current yields false.
        return (currentPage == this) ||
               checkIfPageIsEnabled(session,
                                    form,
                                    currentPage);
    }
}
