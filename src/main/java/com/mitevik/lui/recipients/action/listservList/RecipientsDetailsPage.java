/*
 * Collects header settings for the chosen LISTSERV list. Leaving to the right validates the
 * headers and aborts with the errors if any are found. Enablement depends on four things: list
 * info being loaded, the contribution type, the list's mail merge flag, and whether the list has
 * topics. Completeness is unconditional, so the summary page's view of this page hinges only on
 * whether it is enabled.
 */
package com.mitevik.lui.recipients.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.recipients.action.RecipientsDetailsPageBase;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListContributionType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Recipients details page, that collects information about topics and headers of
 * the LISTSERV list.
 */
public class RecipientsDetailsPage extends RecipientsDetailsPageBase
{
    public WizardNavigationTarget leaveToRight(WizardPage inPage,
                                               WizardForm inForm,
                                               ActionMapping inActionMapping,
                                               HttpSession inSession,
                                               String inAuthenticationName)
        throws ActionException,
        ActionUserInputException,
        InternalServerException,
        InvalidUsageException
    {
        ListservListRecipientsForm lListservForm = (ListservListRecipientsForm) inForm;

        // Both a null result and an empty error set count as valid input.
        ActionErrors lErrors = lListservForm.getmHeaders().validate(null);

        if (lErrors != null && !lErrors.empty())
        {
            // The exception carries the "recipientDetails" forward together with the errors, so
            // base leave logic is skipped whenever validation fails.
            throw new ActionUserInputException(
                "recipients.err",
                lErrors,
                inActionMapping.findForward("recipientDetails"));
        }

        return super.leaveToRight(inPage, inForm, inActionMapping, inSession, inAuthenticationName);
    }

    public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        if (!super.checkIfPageIsEnabled(inSession, inForm, inPage))
        {
            return false;
        }
       
        ListservListRecipientsForm lForm = (ListservListRecipientsForm) inForm;
        ListservListInfo lListservListInfo = lForm.getmListservListInfo();
        
        // Without list info none of the later checks can be evaluated, so the page stays disabled.
        if(lListservListInfo == null)
        {
            return false;
        }
        
        // Distribute lists skip the mail merge and topics checks entirely.
        if(lForm.getmListservList().getmListContributionType() ==
            ListContributionType.DISTRIBUTE)
        {
            //for distribute lists, source details must be complete
            return ListservListRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(
                inSession,
                inForm,
                inPage);
        }
        
        // For a non-distribute list, the page is useful only when the list provides a mail merge
        // header.
        if(!lListservListInfo.ismMailMerge())
        {
            // disable this page if no mail merge header present in list
            return false;
        }
        
        // With mail merge but no topics, the page is enabled without any further check. This is
        // required because the source details page is disabled in exactly this case, so requiring
        // its completeness would block the page.
        if(lListservListInfo.getmTopics() == null || lListservListInfo.getmTopics().length <= 0)
        {
            return true;
        }
        
        // With mail merge and at least one topic, the topics must first be chosen on the source
        // details page.
        return ListservListRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(
            inSession,
            inForm,
            inPage);        
    }

    /**
     * Always true, so whenever this page is enabled, the summary page's walk back through the
     * pages stops here.
     */
    public boolean checkIfPageIsComplete(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        // recipients details are valid any time
        return true;
    }
}
