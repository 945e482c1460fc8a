/*
 * Summary page of the LISTSERV list wizard. It is enabled when the nearest enabled page to its
 * left is complete, found by checking recipients details, then source details, then source. It is
 * complete when it is enabled and the available lists have been loaded. The finish page depends on
 * this completeness.
 */
package com.mitevik.lui.recipients.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SummaryPageBase;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;

import javax.servlet.http.HttpSession;

/**
 * Summary page of the LISTSERV list recipients wizard.
 */
public class SummaryPage extends SummaryPageBase
{
    public boolean checkIfPageIsComplete(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        // page is not complete while no lists are available
        return ((ListservListRecipientsForm) inForm).getmAvailableListservLists() != null &&
            checkIfPageIsEnabled(inSession, inForm, inPage);
    }

    /**
     * For example, take a non-distribute list with no mail merge and no topics. Recipients details
     * and source details are both disabled, so the source page's completeness decides the result.
     */
    public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        // check completeness of the nearest enabled page left of this page.
        if( ListservListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE.isPageEnabled(inSession, inForm, inPage) )
        {
            return ListservListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(inSession, inForm, inPage);
        }
        
        if( ListservListRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageEnabled(inSession, inForm, inPage) )
        {
            return ListservListRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(inSession, inForm, inPage);
        }
        
        if( ListservListRecipientsWizardAction.SOURCE_PAGE.isPageEnabled(inSession, inForm, inPage) )
        {
            return ListservListRecipientsWizardAction.SOURCE_PAGE.isPageComplete(inSession, inForm, inPage);
        }
        
        // if all else fails ...
        return ListservListRecipientsWizardAction.SOURCE_PAGE.isPageComplete(inSession, inForm, inPage);
    }
}
