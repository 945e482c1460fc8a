/*
 * Drives the definition tab of the list type wizard page. processRequest optionally applies the
 * SEND keyword value typed by the user and always hands on to the superclass. The tab counts as
 * complete unless the list is ADVANCED and no SEND value exists. leaveToRight normalizes the
 * header: it strips settings used only by ADVANCED lists and coerces the confirmation type to a
 * value consistent with the discussion setting.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListCustomHeaderSettingsForm;
import com.mitevik.lui.hosted.model.it019.ListservListConfirmationType;
import com.mitevik.lui.hosted.model.it019.ListservListCustomHeaderSettings;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListPostingPrivilege;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.EnumMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Definition tab of the list type wizard page
 */
public class ListTypePageDefinitionTab extends TabPageOnTabbedWizardPage implements ListservListWizardAction.TypeDependentWizardPage
{
    /**
     * Returned by getTabID; the advanced tab uses 1.
     */
    public static final int TAB_ID = 0;

    /**
     * Request parameter whose presence alone triggers storing the SEND keyword value.
     */
    public static final String APPLY_SEND_KEYWORD_VALUE = "applySendKeywordValue";

    public ListTypePageDefinitionTab(TabbedWizardPage parentPage)
    {
        super(parentPage);
    }

    public int getTabID()
    {
        return TAB_ID;
    }

    public String getTabLabelResourceKey(TabAwareWizardForm callingForm)
    {
        return "hosted/listservList/listType.label.definitionTab";
    }

    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm wizardForm, ActionMapping mapping) throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
        // The value is stored first and the SEND error is removed only afterwards, so an exception
        // from applyKeywordValue leaves the previous error in place.
        if (request.getParameter(APPLY_SEND_KEYWORD_VALUE) != null)
        {
            HostedListservListForm hostedListservListForm =
                (HostedListservListForm) wizardForm;

            ListservListCustomHeaderSettingsForm lLCustomHeaderSettingsForm =
                hostedListservListForm.getmCustomSettingsForm();

            lLCustomHeaderSettingsForm.applyKeywordValue(
                ListservListHeaderKeyword.SEND, lLCustomHeaderSettingsForm.getmValueForSendKeyword());

            // remove error message in case we succeed now
            EnumMap LISTSERVerrors =
                lLCustomHeaderSettingsForm.getmLISTSERVErrorsForCustomKeywords();

            if (LISTSERVerrors != null)
            {
                LISTSERVerrors.remove(ListservListHeaderKeyword.SEND);
            }
        }

        // Reached in every case, including after an apply, so the superclass's command handling
        // still runs.
        return super.processRequest(request, response, wizardForm, mapping);
    }

    public boolean isTabPageComplete(TabStateProvider wizardForm)
    {
        HostedListservListForm listservListForm =
            (HostedListservListForm) wizardForm;

        // Completeness is judged against the list type currently stored in the header.
        return isPageComplete(listservListForm, listservListForm.getmListservListHeader().getmListType());
    }

    /**
     * Returns true if the definition tab is complete, i.e. the list is not an advanced list or a SEND keyword value
     * has been supplied.
     */
    public boolean isPageComplete(HostedListservListForm hostedListservListForm, ListservListType selectedListType)
    {
        // For example, an ADVANCED list whose SEND value in LISTSERV format is null is incomplete.
        // Any other list type is complete whatever the SEND value is.
        return selectedListType != ListservListType.ADVANCED
            || hostedListservListForm.getmCustomSettingsForm().getSendKeywordValueInLISTSERVFormat() != null;
    }

    public boolean isPageEnabled(HostedListservListForm hostedListservListForm, ListservListType selectedListType)
    {
        // The tab is enabled for every list type.
        return true;
    }

    /**
     * Applies the header rules in two independent steps: the ADVANCED-only cleanup, then the
     * confirmation type adjustment.
     */
    public void leaveToRight(WizardForm wizardForm, ActionMapping mapping, HttpSession session) throws ActionUserInputException, InternalServerException, InvalidUsageException
    {
        final HostedListservListForm hostedListservListForm =
            (HostedListservListForm) wizardForm;

        ListservListHeaderWrapper listservListHeader =
            hostedListservListForm.getmListservListHeader();

        // For any list type other than ADVANCED, the SEND value is removed from the stored
        // settings and the edit text is reset even when no custom settings object exists. The
        // default posting privilege then goes back to NORMAL.
        if (listservListHeader.getmListType() != ListservListType.ADVANCED)
        {
            // If list type is not ADV, then remove the send keyword, since the
            // command should only appear on ADV lists

            ListservListCustomHeaderSettings customSettings = listservListHeader.getmCustomSettings();

            if (customSettings != null)
            {
                // remove SEND keyword
                customSettings.removeKeyword(ListservListHeaderKeyword.SEND);
            }

            // Reset the SEND keyword value
            hostedListservListForm.getmCustomSettingsForm().setmValueForSendKeyword("");

            // If list type is not ADV, then remove the special POSTING_PRIVILEGE setting

            ListservListSubscriberOptions defaultOptions = listservListHeader.getmDefaultOptions();

            if (defaultOptions != null)
            {
                defaultOptions.setmPostingPrivilege(ListservListPostingPrivilege.NORMAL);
            }
        }

        // Lists of type MODERATED_DISCUSSION keep their confirmation type unchanged.
        if (listservListHeader.getmListType() != ListservListType.MODERATED_DISCUSSION)
        {
            // Set a consistent password confirmation type
            ListservListConfirmationType selectedType = listservListHeader.getmConfirmationType();

            // Public discussion lists may keep any type except ALLOWED_POSTERS, which becomes ALL.
            if (listservListHeader.ismPublicDiscussion())
            {
                if (selectedType == ListservListConfirmationType.ALLOWED_POSTERS)
                {
                    listservListHeader.setmConfirmationType(ListservListConfirmationType.ALL);
                }
            }
            else
            {
                // Lists that are not public discussions keep only ALL or NOBODY; any other type,
                // for example ALLOWED_POSTERS, becomes ALL.
                if (selectedType != ListservListConfirmationType.ALL && selectedType != ListservListConfirmationType.NOBODY)
                {
                    listservListHeader.setmConfirmationType(ListservListConfirmationType.ALL);
                }
            }
        }
    }
}
