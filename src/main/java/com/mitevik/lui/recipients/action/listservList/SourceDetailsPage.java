/*
 * Source details page of the LISTSERV list wizard. It is enabled for distribute lists and for
 * lists that define topics. When the request omits the topics or list options parameters, it
 * resets those form values. Completeness combines enablement with the form's own source-details
 * flag.
 */
package com.mitevik.lui.recipients.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.recipients.action.SourceDetailsPageBase;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage extends SourceDetailsPageBase
{
    /**
     * For example, a non-distribute list whose topics array is null or empty gives false, as does
     * any form without list info.
     */
    public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        if (!super.checkIfPageIsEnabled(inSession, inForm, inPage))
        {
            return false;
        }

        ListservListRecipientsForm lForm = (ListservListRecipientsForm) inForm;        
        ListservListInfo lListservListInfo = lForm.getmListservListInfo();
        
        // disable this page if there are no topics and the list is not a
        // distribute contribution type list
        return (lListservListInfo != null && (lForm.getmListservList().getmListContributionType() ==
            ListContributionType.DISTRIBUTE || 
            (lListservListInfo.getmTopics() != null &&
            lListservListInfo.getmTopics().length > 0)));
    }

    /**
     * Browsers send no parameter for an empty multi-select or an unchecked box, so an absent
     * parameter is taken to mean the user cleared that field; otherwise the previously stored
     * value would survive.
     */
    public void resetForm(HttpServletRequest inRequest,
                          WizardForm inForm, ActionMapping inActionMapping)
        throws ActionUserInputException
    {
        //reset values whose parameters are missing from the request
        //check topics
        String lTopics = inRequest.getParameter("mListservList.mSelectedTopics");
        
        if(lTopics == null)
        {
            ((ListservListRecipientsForm)inForm).getmListservList().setmSelectedTopics(null);
        }
        
        //check others
        String lListservListOptions = inRequest.getParameter("mListservList.mListservListOptions");
        
        // Absent options fall back to the shared default rather than to null.
        if(lListservListOptions == null)
        {
            ((ListservListRecipientsForm)inForm).getmListservList().setmListservListOptions(
                ListservListSettings.DEFAULT_LIST_OPTIONS);
        }
    }

    public boolean checkIfPageIsComplete(
        HttpSession inSession,
        WizardForm inForm,
        WizardPage inPage)
        throws InternalServerException
    {
        // When the asking page is this page itself, the result is always true. Otherwise the page
        // must be enabled and the form must report its source details as complete.
        return inPage == this || (checkIfPageIsEnabled(inSession, inForm, inPage) &&
            ((ListservListRecipientsForm) inForm).isSourceDetailsComplete());
    }
}
