/*
 * Finish page of the LISTSERV list recipients wizard. On entry from the left it normalizes the
 * form's topic settings and then hands control to the shared finish-page logic. Whether the page
 * is enabled depends only on the summary page's completeness check. The summary page in turn looks
 * back through the earlier pages, so this page becomes available only when that whole chain is
 * satisfied.
 */
package com.mitevik.lui.recipients.action.listservList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.FinishPageBase;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

/**
 * Finish page of the LISTSERV list recipients wizard.
 */
public class FinishPage extends FinishPageBase
{
    /**
     * The form is adjusted before delegating, so the base finish logic runs against the normalized
     * topic settings rather than whatever was left over from earlier pages.
     */
    public WizardNavigationTarget enterFromLeft(WizardPage inPage,
                                                WizardPage inLeftPage,
                                                WizardForm inForm,
                                                ActionMapping inActionMapping,
                                                HttpSession inSession,
                                                String inAuthenticationName,
                                                MultiCompletionReporter inErrorReporterOrNull) throws
        ActionUserInputException,
        ActionException,
        InternalServerException,
        InvalidUsageException,
        ZXObjectStoreException

    {
        //unless specific topics were chosen, clear the selection and take topics from the XLSV header
        ListservListRecipientsForm lForm = (ListservListRecipientsForm) inForm;

        // Every topics type other than SPECIFIED_TOPICS takes this branch, including a null type,
        // because the check is a plain reference inequality.
        if(lForm.getmListservList().getmListservListTopicsType() !=
            ListservListTopicsType.SPECIFIED_TOPICS)
        {
            // Dropping the selection means topics picked on an earlier visit cannot linger
            // alongside the flag that says topics come from the XLSV header.
            lForm.getmListservList().setmSelectedTopics(null);
            lForm.getmListservList().setmTopicsDefinedInXLSVHeader(true);
        }

        return super.enterFromLeft(   inPage,
                                    inLeftPage,
                                    inForm,
                                    inActionMapping,
                                    inSession,
                                    inAuthenticationName,
                                    inErrorReporterOrNull);
    }

    /**
     * The page is never enabled independently: the result is whatever the summary page instance
     * registered in the wizard action reports as its completeness.
     */
    public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        // all navigation pages must be complete
        return ListservListRecipientsWizardAction.SUMMARY_PAGE.isPageComplete(inSession, inForm, inPage);
    }
}
