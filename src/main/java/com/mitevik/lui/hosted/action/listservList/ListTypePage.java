/*
 * Implements the "listType" wizard page for listserv lists, made up of a definition tab and an
 * advanced tab. The page is enabled only once the general page is complete. refreshDisplay
 * recomputes the display values of the advanced options tree and wraps object-store and remote
 * failures in InternalServerException. When the user moves right, the page first makes the tab
 * selected on the posting-restrictions page match the chosen list type, then lets the base class
 * navigate. processRequest handles two mode switches: switchToStandard moves the shared data into
 * the recipient-list form in the session and redirects to that wizard, while switchToAdvanced
 * changes the page mode here before normal processing.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.HostedListWizardActionBase;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard "List type" page based on standard tabs page.
 */
public class ListTypePage extends TabbedWizardPage
{
    /**
     * Passed to the superclass constructor and returned by getLocalForwardName, so both always
     * name the same forward.
     */
    public static final String LOCAL_FORWARD_NAME = "listType";
    /**
     * The switch is triggered by the parameter being present, whatever its value.
     */
    public static final String PARAM_SWITCH_TO_STANDARD = "switchToStandard";

    public ListTypePage()
    {
        super(ListTypePage.LOCAL_FORWARD_NAME);
    }

    protected Vector<TabPageOnTabbedWizardPage> initTabs()
    {
        Vector<TabPageOnTabbedWizardPage> v = new Vector<TabPageOnTabbedWizardPage>();
        // The definition tab is added before the advanced tab, and getTabs then exposes the tabs
        // built here.
        v.add(new ListTypePageDefinitionTab(this));
        v.add(new ListTypePageAdvancedTab(this));
        return v;
    }

    public String getLocalForwardName()
    {
        return ListTypePage.LOCAL_FORWARD_NAME;
    }

    protected boolean isWizardPageEnabled(HttpSession pSession, WizardForm pForm, WizardPage pThisPage)
            throws InternalServerException
    {
        // Whether this page can be entered depends entirely on whether the general page is
        // complete for this session and form.
        return (HostedListWizardActionBase.GENERAL_PAGE).checkIfPageIsComplete(pSession, pForm, pThisPage);
    }

    public void refreshDisplay(WizardForm pForm)
        throws InternalServerException
    {
        try
        {
            HostedListservListForm form = (HostedListservListForm)pForm;
            // Rebuilds the display values from the tree in the view state, the list header, the
            // name, the suffix and the cache scope.
            form.getmCustomSettingsForm().updateAllDisplayValuesInCustomSettingsTree(form.getmAdvancedListOptionsTreeViewState().getmTree(),
                form.getmListservListHeader(), form.getmName(), form.getmListnameSuffix(), form.getmCacheScope());
        }
        catch (ZXObjectStoreException osException)
        {
            // Both checked failures get the same message and keep the original exception as the
            // cause.
            throw new InternalServerException("Unable to prepare form for display", osException);
        }
        catch (ZXRemoteException remoteException)
        {
            throw new InternalServerException("Unable to prepare form for display", remoteException);
        }
    }

    public WizardNavigationTarget leaveToRight(WizardPage pCurrentWizardPage, WizardForm pForm, ActionMapping pMapping,
            HttpSession pSession, String pTargetName)
            throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
    {
        HostedListservListForm form = (HostedListservListForm)pForm;
        ListservListType listType = form.getmListservListHeader().getmListType();

        // switch the tab to be visited on the posting restrictions page to match the selected list type
        TabStateForm tabState = form.getTabState();
        // Example: a MODERATED_DISCUSSION list with tab 0 selected is switched to tab 4, and an
        // ANNOUNCEMENT list with tab 4 selected is switched to tab 0. Any other list type, or any
        // other selected tab, is left unchanged.
        if (listType == ListservListType.MODERATED_DISCUSSION
                && tabState.getIDOfSelectedTab(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE) == 0)
        {
            tabState.setSelectedTabID(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE, 4);
        }
        else if (listType == ListservListType.ANNOUNCEMENT
                && tabState.getIDOfSelectedTab(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE) == 4)
        {
            tabState.setSelectedTabID(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE, 0);
        }

        // The adjustment must run before this call so that navigation sees the corrected tab
        // selection.
        return super.leaveToRight(pCurrentWizardPage, pForm, pMapping, pSession, pTargetName);
    }

    /**
     * Checks whether current page is complete for the given list type.
     *
     * @param pForm wizard form
     * @param pListType list type to check for
     * @return <code>true</code> iff current page is complete
     */
    public boolean isPageComplete(HostedListservListForm pForm, ListservListType pListType)
    {
        Iterator it = getTabs();
        while (it.hasNext())
        {
            TabPageOnTabbedWizardPage tab = (TabPageOnTabbedWizardPage)it.next();
            // Type-dependent tabs are judged against pListType, which may differ from the form's
            // current type. Other tabs use their own completeness check. The first incomplete tab
            // makes the method return false, and an empty tab list gives true.
            if (tab instanceof ListservListWizardAction.TypeDependentWizardPage)
            {
                ListservListWizardAction.TypeDependentWizardPage typeDependentTab =
                    (ListservListWizardAction.TypeDependentWizardPage) tab;
                if (!typeDependentTab.isPageComplete(pForm, pListType))
                {
                    return false;
                }
            }
            else
            {
                if (!tab.isTabPageComplete(pForm))
                {
                    return false;
                }
            }
        }

        return true;
    }

    public ActionForward processRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, WizardForm pForm, ActionMapping pMapping)
        throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
    {
        HostedListservListForm listservForm = (HostedListservListForm)pForm;

        // check whether any of the mode switch buttons were used
        String switchToStandard = pRequest.getParameter(PARAM_SWITCH_TO_STANDARD);
        // An empty value still counts, because only null skips the switch.
        if (switchToStandard != null)
        {
            HttpSession session = pRequest.getSession();

            // get form for standard wizard from session with creating it if not found
            HostedRecipientListForm recForm = (HostedRecipientListForm) session.getAttribute("hostedRecipientListForm");
            if (recForm == null)
            {
                // When no recipient-list form is in the session, a new one is built from the
                // session and this form and stored under the same key.
                recForm = new HostedRecipientListForm(session, listservForm);
                session.setAttribute("hostedRecipientListForm", recForm);
            }
            // form exists, we need to copy all common fields
            else
            {
                // copy common form attributes via reflection
                ActionFormModelBase.beanToBean(listservForm, recForm, LUIMain.sLogger);
                recForm.cloneColumnsToMoveOut(listservForm);
            }

            // copy container settings which is common data copied separately
            ActionFormModelBase.beanToBean(listservForm.getContainerSettings(), recForm.getContainerSettings(), LUIMain.sLogger);
            recForm.setListForSingleListContainer(listservForm.isListForSingleListContainer());
            recForm.setListContainerType(listservForm.getListContainerType());

            // indicate whether conversion between list types has been done
            listservForm.setConvertBetweenListTypes(false);
            // Example: if the session's HostedListBase object is a HostedRecipientList, the
            // recipient form's flag is false. Otherwise, including when nothing is stored, it is
            // true.
            recForm.setConvertBetweenListTypes(!(session.getAttribute(HostedListBase.SESSION_KEY)
                instanceof HostedRecipientList));

            // make sure that leave to right handler will be called so that no tabs are missed 
            recForm.setLeaveToRightCallNeededByPage(RecipientListWizardAction.SUMMARY_PAGE, true);
            recForm.initSelectedTabIDs();
            
            // redirect to recipient list wizard
            String forward = "/hosted/recipientList/navigate.do"
                    + "?currentPage=" + HostedListWizardActionBase.GENERAL_PAGE.getmName()
                    + "&linkTarget=" + RecipientListWizardAction.LIST_TYPE_PAGE.getmName();
            // The second argument makes Struts redirect the browser. This returns early, so
            // super.processRequest is never reached on this path.
            return new ActionForward(forward, true);
        }

        // check whether any of the mode switch buttons were used
        String switchToAdvanced = pRequest.getParameter("switchToAdvanced");
        if (switchToAdvanced != null)
        {
            // The raw parameter value becomes the page mode, and the summary page is then marked
            // as needing its leave-to-right handler.
            listservForm.setListType_Page(switchToAdvanced);
            listservForm.setLeaveToRightCallNeededByPage(ListservListWizardAction.SUMMARY_PAGE, true);
        }

        // Reached on every request except the standard switch, including after the advanced switch
        // has changed the form.
        return super.processRequest(pRequest, pResponse, pForm, pMapping);
    }
}
