/*
 * Implements the advanced tab of a tabbed wizard page, where the user edits custom LISTSERV header
 * keyword values shown in a tree of list options. processRequest checks the request for the apply,
 * cancel and copy-from-other-list parameters in that order, and passes any other request to the
 * TreeViewer. The page gives itself to that TreeViewer as the selection listener, so tree commands
 * can reach nodeSelected, which loads the chosen keyword into the edit box. All state lives in the
 * HostedListservListForm, mainly its custom settings sub-form (selected keyword, edit-box value,
 * custom-value flag) and the advanced options tree view state. refreshDisplay removes settings
 * allowed only on advanced lists and recomputes every display value in the tree.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListCustomHeaderSettingsForm;
import com.mitevik.lui.hosted.model.ListservListKeywordsTree;
import com.mitevik.lui.hosted.model.it019.ListservListCustomHeaderSettings;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListPostingPrivilege;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.util.EnumMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard page allowing the user to configure the advanced list options tree
 */
public class ListTypePageAdvancedTab extends TabPageOnTabbedWizardPage implements TreeViewer.TreeViewSelectionListener
{
    /**
     * Identifier of this tab within its parent tabbed page, returned by getTabID.
     */
    public static final int TAB_ID = 1;

    /**
     * Request parameter names for the tab's buttons; processRequest tests only whether each is
     * present and ignores its value.
     */
    public static final String APPLY_LIST_OPTION_VALUE = "applyListOptionValue";
    public static final String COPY_SETTINGS_FROM_OTHER_LIST = "copySettingsFromOtherList";
    public static final String CANCEL_LIST_OPTION_EDIT = "cancelListOptionEdit";

    /**
     * Shared by all requests to this page; the tree state it works on comes from the form through
     * getTreeViewState.
     */
    private TreeViewer mTreeViewer;

    public ListTypePageAdvancedTab(TabbedWizardPage parentPage)
    {
        super(parentPage);

        // Passes this page as the listener, which is how tree selections reach nodeSelected.
        mTreeViewer = new TreeViewer("listType", this);
    }

    public int getTabID()
    {
        return TAB_ID;
    }

    public String getTabLabelResourceKey(TabAwareWizardForm callingForm)
    {
        return "hosted/listservList/listType.label.advancedTab";
    }

    /**
     * Marks the tab as advanced for the parent page.
     */
    public boolean isTabPageAdvanced(TabAwareWizardForm callingForm)
    {
        return true;
    }

    /**
     * Always complete, so this tab never stops the wizard from moving on.
     */
    public boolean isTabPageComplete(TabStateProvider wizardForm)
    {
        return true;
    }

    /**
     * Handles one submit of the tab; every branch except the tree dispatch returns the "listType"
     * forward, which shows the same page again with updated form state.
     */
    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm wizardForm, ActionMapping mapping) throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
        HostedListservListForm hostedListservListForm = (HostedListservListForm) wizardForm;
        ListservListCustomHeaderSettingsForm lLCustomHeaderSettingsForm = hostedListservListForm.getmCustomSettingsForm();
        // Set earlier by nodeSelected; it is null when the last selected node was not a keyword.
        ListservListHeaderKeyword selectedCustomKeyword = lLCustomHeaderSettingsForm.getmSelectedKeyword();
        if (request.getParameter(APPLY_LIST_OPTION_VALUE) != null)
        {
            /* copy value from edit box to selected node and update advanced list options tree */
            TreeViewNodeContent selectedNodeContent =
                hostedListservListForm.getmAdvancedListOptionsTreeViewState().getmSelectedNode().getmNodeContent();

            try
            {
                // remove error message in case we succeed now
                EnumMap LISTSERVerrors =
                    lLCustomHeaderSettingsForm.getmLISTSERVErrorsForCustomKeywords();

                // The error map may not exist yet; the stale error for this keyword is removed
                // first, so a value that now passes shows no error, while a value that fails below
                // adds a new one.
                if (LISTSERVerrors != null)
                {
                    LISTSERVerrors.remove(selectedCustomKeyword);
                }

                // The cast expects the selected node to be a keyword node, which matches
                // nodeSelected only setting a keyword for keyword nodes.
                ListservListKeywordsTree.KeywordNode customKeywordNode = (ListservListKeywordsTree.KeywordNode) selectedNodeContent;

                String customKeywordValueForDisplay;

                // The custom path is taken when the user chose a custom value, or when only a
                // custom value applies to this keyword for the current list type; otherwise the
                // keyword falls back to its standard value.
                if (lLCustomHeaderSettingsForm.ismCustomValueUsed() ||
                    lLCustomHeaderSettingsForm.onlyCustomValueApplicable(selectedCustomKeyword, hostedListservListForm.getmListservListHeader().getmListType()))
                {
                    // check for dependencies with digest keyword
                    StringTokenizer tokenizer =
                        new StringTokenizer(lLCustomHeaderSettingsForm.getmValueForSelectedKeyword(), "\r\n");

                    // The edit box text is split on CR and LF, and empty lines are skipped. If the
                    // first line is Yes, the second line must be Same: "Yes\r\nSame" passes, while
                    // "Yes" or "Yes\r\nNo" is rejected. "No" passes without checking further
                    // lines.
                    if (selectedCustomKeyword == ListservListHeaderKeyword.DIGEST)
                    {
                        if (tokenizer.hasMoreTokens() &&
                            "Yes".equalsIgnoreCase(tokenizer.nextToken()) &&
                            (!tokenizer.hasMoreTokens() ||
                            !"Same".equalsIgnoreCase(tokenizer.nextToken())))
                        {
                            // Flags the error before throwing, so the redisplayed page can mark
                            // the keyword being edited.
                            lLCustomHeaderSettingsForm.setmErrorFoundInSelectedCustomKeyword(true);

                            throw new ActionUserInputException(
                                "hosted/listservList/listType.err.customValueEdit",
                                new ActionError(
                                    "hosted/listservList.err.digestYesOnlyAllowedWithSameKeyword",
                                    ListservListHeaderKeyword.DIGEST.mName));
                        }
                    }
                    else if (selectedCustomKeyword == ListservListHeaderKeyword.VALIDATE &&
                             lLCustomHeaderSettingsForm.getmValueForSelectedKeyword().toUpperCase().contains(
                                 "NOPW"))
                    {
                        // Any VALIDATE value containing NOPW in any letter case is rejected, for
                        // example "Yes,nopw".
                        lLCustomHeaderSettingsForm.setmErrorFoundInSelectedCustomKeyword(true);

                        throw new ActionUserInputException(
                            "hosted/listservList/listType.err.customValueEdit",
                            new ActionError(
                                "hosted/listservList.err.validateNoPWNotPossibleInHLL",
                                ListservListHeaderKeyword.VALIDATE.mName));
                    }

                    // Stores the value in the custom settings; this may also change other keywords
                    // that depend on it, as the comment below notes.
                    lLCustomHeaderSettingsForm.applyKeywordValue(
                        selectedCustomKeyword, lLCustomHeaderSettingsForm.getmValueForSelectedKeyword());

                    // in case the CustomHeaderSettings has been modified as a result of dependencies but not by the
                    // user, display the LISTSERV format instead of the user input
                    ListservListCustomHeaderSettings cheSettings =
                        hostedListservListForm.getmListservListHeader().getmCustomSettings();

                    // Read after applying, so the tree shows the stored LISTSERV form, including
                    // changes made by dependencies, instead of the raw input.
                    customKeywordValueForDisplay =
                        lLCustomHeaderSettingsForm.getSelectedListOptionValueInLISTSERVFormat();

                    // Reloads the edit box from the stored values as multi-line text, so it shows
                    // the normalized value; with no settings object the box is cleared.
                    if (cheSettings != null)
                    {
                        lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(
                            lLCustomHeaderSettingsForm.toMultiLine(
                                cheSettings.getValuesForKeyword((selectedCustomKeyword))));
                    }
                    else
                    {
                        lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(null);
                    }
                }
                else
                {
                    // Removes the custom value and displays the standard value, which is computed
                    // from the list name, suffix, cache scope and header; that computation can
                    // throw the store or remote exceptions caught below.
                    lLCustomHeaderSettingsForm.removeKeyword(selectedCustomKeyword);

                    customKeywordValueForDisplay =
                        lLCustomHeaderSettingsForm.getStandardValuesForSelectedKeyword(
                            hostedListservListForm.getmName(), hostedListservListForm.getmListnameSuffix(),
                            hostedListservListForm.getmCacheScope(), hostedListservListForm.getmListservListHeader());

                    lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(null);
                }

                // The node's custom flag follows whether a custom value is still stored after the
                // change, not the checkbox, so a keyword that was removed shows as standard.
                customKeywordNode.setmCustomValueUsed(lLCustomHeaderSettingsForm.isCustomValueSupplied(selectedCustomKeyword));

                customKeywordNode.setmValueForDisplay(customKeywordValueForDisplay);
                // Reached only when validation passed, so any invalid marker on the node is
                // cleared.
                customKeywordNode.setmValueInvalid(false);
            }
            catch (ZXObjectStoreException e)
            {
                // Store and remote failures are both turned into an InternalServerException with
                // the same message.
                throw new InternalServerException("Unable to determine standard value", e);
            }
            catch (ZXRemoteException e)
            {
                throw new InternalServerException("Unable to determine standard value", e);
            }

            return mapping.findForward("listType");
        }
        else if (request.getParameter(CANCEL_LIST_OPTION_EDIT) != null)
        {
            /* reset edit box to custom value */

            if (lLCustomHeaderSettingsForm.isCustomValueSupplied(selectedCustomKeyword))
            {
                // Cancel discards the edit and reloads the stored custom value into the edit box,
                // with the custom flag on. With no stored value, the box is emptied and the flag
                // turned off.
                lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(
                    lLCustomHeaderSettingsForm.toMultiLine(hostedListservListForm.getmListservListHeader().getmCustomSettings().getValuesForKeyword(
                        selectedCustomKeyword)));

                lLCustomHeaderSettingsForm.setmCustomValueUsed(true);
            }
            else
            {
                lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(null);

                lLCustomHeaderSettingsForm.setmCustomValueUsed(false);
            }

            return mapping.findForward("listType");
        }
        else if (request.getParameter(COPY_SETTINGS_FROM_OTHER_LIST) != null)
        {
            // The session is expected to hold the ListContainer under its key; the source list is
            // looked up there by the sequence number the user chose.
            HttpSession session = request.getSession();

            // Read current list seq no

            if (hostedListservListForm.getmConfigurationCopySourceListSeqNo().length() > 0)
            {
                // Copy list configuration from selected list seq no

                ListContainer listContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);

                HostedListservList sourceList = (HostedListservList) listContainer.getHostedList(hostedListservListForm.getmConfigurationCopySourceListSeqNo());

                // A null result means the chosen list no longer exists, so nothing is copied and
                // the user gets an error.
                if (sourceList == null)
                {
                    throw new ActionUserInputException(
                        new ActionError(
                            "hosted/listservList/listType.err.nothingCopiedBecauseListWasDeleted"));
                }

                // The source header replaces the current one, but the topics typed in this form
                // are saved first and put back afterwards, so a copy never loses them. The source
                // number is then cleared so that submitting again does not copy again.
                ListservListHeaderWrapper sourceWrapper = sourceList.getmListservListHeader();

                // User has entered new list topics in form, therefore save them so that they are not lost
                ListservListTopics origTopics = hostedListservListForm.getmListservListHeader().getmListTopics();

                // Overwrite current list config with list config of source list
                hostedListservListForm.setListservListHeader(sourceWrapper, true);

                // Re-assign original topics
                hostedListservListForm.getmListservListHeader().setmListTopics(origTopics);

                // Leave out current list from copy commands
                hostedListservListForm.setmConfigurationCopySourceListSeqNo("");

                try
                {
                    // After the header is replaced, every display value in the tree is recomputed,
                    // because each node's value may now differ.
                    hostedListservListForm.getmCustomSettingsForm().updateAllDisplayValuesInCustomSettingsTree(
                        hostedListservListForm.getmAdvancedListOptionsTreeViewState().getmTree(),
                        hostedListservListForm.getmListservListHeader(), hostedListservListForm.getmName(),
                        hostedListservListForm.getmListnameSuffix(), hostedListservListForm.getmCacheScope());
                }
                catch (ZXObjectStoreException e)
                {
                    throw new InternalServerException("Unable to copy LISTSERV list header settings from other list", e);
                }
                catch (ZXRemoteException e)
                {
                    throw new InternalServerException("Unable to copy LISTSERV list header settings from other list", e);
                }
            }

            // With an empty source number nothing is copied and the page is simply shown again.
            return mapping.findForward("listType");
        }
        else
        {
            // Dispatch tree view commands
            return mTreeViewer.handleTreeAction(request, wizardForm, mapping);
        }
    }

    /**
     * Loads the edit box for the newly selected node, showing the stored custom value when one
     * exists and an empty box otherwise.
     */
    public void nodeSelected(ActionForm wizardForm, TreeViewState.SelectedNode selectedNode, User activeUser, boolean allowCustomSettingsModification) throws InvalidUsageException, InternalServerException
    {
        TreeViewNodeContent selectedNodeContent = selectedNode.getmNodeContent();

        HostedListservListForm hostedListservListForm =
            (HostedListservListForm) wizardForm;

        ListservListCustomHeaderSettingsForm lLCustomHeaderSettingsForm =
            hostedListservListForm.getmCustomSettingsForm();

        // populate edit box for custom value with custom value or default value, depending on which value is in effect

        if (selectedNodeContent instanceof ListservListKeywordsTree.KeywordNode)
        {
            // keyword selected
            ListservListHeaderKeyword selectedKeyword =
                ((ListservListKeywordsTree.KeywordNode) selectedNodeContent).getmKeyword();

            // Remembered in the sub-form so that later apply or cancel requests work on this
            // keyword.
            lLCustomHeaderSettingsForm.setmSelectedKeyword(selectedKeyword);

            if (lLCustomHeaderSettingsForm.isCustomValueSupplied(selectedKeyword))
            {
                lLCustomHeaderSettingsForm.setmCustomValueUsed(true);

                lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(
                    lLCustomHeaderSettingsForm.toMultiLine(hostedListservListForm.getmListservListHeader().getmCustomSettings().getValuesForKeyword(
                        selectedKeyword)));
            }
            else
            {
                lLCustomHeaderSettingsForm.setmCustomValueUsed(false);
                lLCustomHeaderSettingsForm.setmValueForSelectedKeyword(null);
            }
        }
        else
        {
            // A node that is not a keyword, such as a grouping node, clears the selection and the
            // custom flag but leaves the edit-box value unchanged.
            lLCustomHeaderSettingsForm.setmSelectedKeyword(null);
            lLCustomHeaderSettingsForm.setmCustomValueUsed(false);
        }
    }

    /**
     * Prepares the tab for display. The base class is called first, then settings that do not fit
     * the current list type are removed, and finally the tree display values are rebuilt from the
     * resulting header.
     */
    public void refreshDisplay(HttpServletRequest request, TabStateProvider tabAwareWizardForm, ActionMapping mapping) throws InternalServerException, ActionUserInputException
    {
        super.refreshDisplay(request, tabAwareWizardForm, mapping);

        HostedListservListForm hostedListservListForm =
            (HostedListservListForm) tabAwareWizardForm;

        ListservListHeaderWrapper listservListHeader =
            hostedListservListForm.getmListservListHeader();

        // For any list type other than ADVANCED, the SEND keyword and any special posting
        // privilege are reset, since they apply only to advanced lists.
        if (listservListHeader.getmListType() != ListservListType.ADVANCED)
        {
            // If list type is not ADV, then remove the send keyword, since the
            // command should only appear on ADV lists

            ListservListCustomHeaderSettings customSettings = listservListHeader.getmCustomSettings();

            if (customSettings != null)
            {
                // Both the stored keyword and the sub-form's SEND edit value are cleared, so
                // neither shows again on later displays.
                customSettings.removeKeyword(ListservListHeaderKeyword.SEND);

                hostedListservListForm.getmCustomSettingsForm().setmValueForSendKeyword("");
            }

            // If list type is not ADV, then remove the special POSTING_PRIVILEGE setting

            ListservListSubscriberOptions defaultOptions = listservListHeader.getmDefaultOptions();

            if (defaultOptions != null)
            {
                // Resets the default subscriber posting privilege to NORMAL, overwriting whatever
                // was set before.
                defaultOptions.setmPostingPrivilege(ListservListPostingPrivilege.NORMAL);
            }
        }

        try
        {
            // The tree is rebuilt on every display, so it reflects the reset above and any header
            // change made elsewhere in the wizard.
            hostedListservListForm.getmCustomSettingsForm().updateAllDisplayValuesInCustomSettingsTree(
                hostedListservListForm.getmAdvancedListOptionsTreeViewState().getmTree(), listservListHeader,
                hostedListservListForm.getmName(), hostedListservListForm.getmListnameSuffix(),
                hostedListservListForm.getmCacheScope());
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to prepare wizard for display", e);
        }
        catch (ZXRemoteException e)
        {
            throw new InternalServerException("Unable to prepare wizard for display", e);
        }
    }

    /**
     * The tree state is kept in the form, not in this page, so each wizard session keeps its own
     * selection and expansion.
     */
    public TreeViewState getTreeViewState(WizardForm wizardForm)
    {
        HostedListservListForm hostedListservListForm = (HostedListservListForm) wizardForm;

        return hostedListservListForm.getmAdvancedListOptionsTreeViewState();
    }
}
