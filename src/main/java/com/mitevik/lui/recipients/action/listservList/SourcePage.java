/*
 * Source page of the LISTSERV list wizard, where a list and its contribution type are chosen.
 * Leaving to the right wipes every setting except the list and contribution type, and removes
 * additional merge fields. It then refreshes the name header for the current user and finally sets
 * header usage, bounce handling, topics, conditions and options according to the contribution
 * type. Completeness requires the available lists to be loaded and the form to report itself
 * complete.
 */
package com.mitevik.lui.recipients.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.SourcePageBase;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * Source page of the LISTSERV list recipients wizard.
 */
public class SourcePage extends SourcePageBase
{
    /**
     * Returns null in every successful path, so navigation is left entirely to the caller.
     */
    public WizardNavigationTarget leaveToRight(WizardPage inPage,
                                               WizardForm inForm,
                                               ActionMapping inActionMapping,
                                               HttpSession inSession,
                                               String inAuthenticationName)
        throws ActionException,
        ActionUserInputException,
        InternalServerException
    {        
        // The contribution type is read before the reset; the reset keeps that type, so the later
        // branch sees the value the user chose.
        ListservListRecipientsForm lListservListForm = (ListservListRecipientsForm) inForm;        
        ListservListSettings lListservSettigns = lListservListForm.getmListservList();        
        ListContributionType lListContrType = lListservSettigns.getmListContributionType();
        ListservListHeaders lListservHeaders = (ListservListHeaders)lListservListForm.getmListservHeaders();
        
        //reset settings entered in other pages (only keep list name and contribution type)
        lListservSettigns.resetKeepListAndContributionType();
        
        User lUser = (User) inSession.getAttribute(User.SESSION_KEY);
        
        // A ListNotFoundException from either call is turned into a user input error saying the
        // selected list was deleted.
        try
        {
            // Extra merge fields are removed before the name header is refreshed, so the refresh
            // starts from the base header set.
            lListservHeaders.removeAdditionalMergeFields();
            lListservListForm.refreshNameHeaderAccordingToList(lUser);
        }
        catch(HostedListBase.ListNotFoundException e)
        {
            throw new ActionUserInputException("recipients.err",
                                               new ActionError("recipients/listservList/source.err.selectedListDeleted"));
        }

        // Reset Form related to previous list
        if( lListContrType == ListContributionType.DISTRIBUTE )
        {
            // distribute lists always use the Mail Merge header
            lListservHeaders.setmHeaderUsageType(HeaderUsageType.MAILMERGE);
            // For distribute lists, conditions are cleared to an empty string and the options are
            // set back to their defaults.
            lListservSettigns.setmListservListConditions("");
            lListservSettigns.setmListservListOptions(ListservListSettings.DEFAULT_LIST_OPTIONS);

            // Force Automatic Bounce Handling for distribute lists
            lListservSettigns.setmAutomaticBounceHandlingInMaestro(true);
        }
        else
        {
            // For non-distribute lists, topics are always cleared; the source details page or the
            // finish page sets them again later.
            lListservSettigns.setmSelectedTopics(null);

            // Header usage follows the list's mail merge flag. This matches the recipients details
            // page, which disables itself when the list has no mail merge header.
            if( lListservListForm.getmListservListInfo().ismMailMerge() )
            {
                lListservHeaders.setmHeaderUsageType(HeaderUsageType.MAILMERGE);
            }
            else
            {
                lListservHeaders.setmHeaderUsageType(HeaderUsageType.IGNORE);
            }

            // automatic bounce handling is inactive for all but distribute lists
            lListservSettigns.setmAutomaticBounceHandlingInMaestro(false);
        }

        // no explicit navigation target
        return null;
    }


    public boolean checkIfPageIsComplete(HttpSession inSession, WizardForm inForm, WizardPage inPage)
        throws InternalServerException
    {
        // When the asking page is this page itself, the page always counts as complete.
        if( inPage == this )
        {
            return true;
        }

        if( !super.checkIfPageIsComplete(inSession, inForm, inPage) )
        {
            return false;
        }

        ListservListRecipientsForm lForm = (ListservListRecipientsForm) inForm;

        // Both conditions are needed: a form marked complete is still rejected while the list of
        // available lists has not been loaded.
        return(lForm.getmAvailableListservLists() != null &&
            lForm.ismComplete());
    }
}
