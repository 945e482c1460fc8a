/*
 * Drives the wizard step where the user picks a hosted list from a container tree for a hosted
 * recipient list target group. Tree clicks are handed to the form's subset selection through
 * nodeSelected, and leaveToRight later reads the viewed container and list sequence numbers from
 * that same object. When the user moves forward and the viewed list differs from the selected one,
 * leaveToRight clears the old parameters and conditions, applies the new list to the target group
 * and recomputes its headers. processRequest first lets the type-switch check redirect the request
 * before normal tree page handling.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TreeViewWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.targetGroups.action.TargetGroupTypeSwitchPage;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends TreeViewWizardPage
    implements TargetGroupTypeSwitchPage
{
    public static final String LOCAL_FORWARD_NAME = "source";
    
    public SourcePage()
    {
        super(LOCAL_FORWARD_NAME, "warehouseObjectSelectionTree");
    }

    public TreeViewState getTreeViewState(WizardForm form)
    {
        // The form must be a TargetGroupHostedRecipientListForm, or the cast throws
        // ClassCastException; the state is read under the key containerTreeView.
        return ((TargetGroupHostedRecipientListForm) form).getTreeViewState("containerTreeView");
    }

    /**
     * Returns true for this page and for the general page without further checks; for any other
     * page argument the result is whether the general page is complete.
     */
    protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
    {
        // the source page is enabled once the general page is complete.
        return (page == this) ||
               (page == TargetGroupWizardActionBase.GENERAL_PAGE) ||
               TargetGroupWizardActionBase.GENERAL_PAGE.isPageComplete(session, form);
    }

    public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
    {
        // The page == this case short-circuits to true; otherwise both the form's source-complete
        // flag and isPageEnabled for the same page must hold.
        return (page == this) ||
               (((TargetGroupForm) form).isSourceComplete() &&
                 isPageEnabled(session, form, page));
    }
        
    /**
     * The only return value is null; a problem with the newly chosen list is reported by throwing
     * ActionUserInputException instead.
     */
    public WizardNavigationTarget leaveToRight(WizardPage page, WizardForm form, ActionMapping mapping, 
                                               HttpSession session, String submitAction) 
        throws ActionException, ActionUserInputException, InternalServerException
    {
        TargetGroupHostedRecipientListForm hostedForm = (TargetGroupHostedRecipientListForm) form;
        // Read before the try because both the try block and the incomplete-list error message use
        // it.
        HostedRecipientListSource source = hostedForm.getmHostedListSource();

        // if the viewed container or list is null, no list was viewed, so no difference to the selection
        // can be detected.
        String viewedContainerSeqNo = hostedForm.getSubsetSelection().getViewedContainerSeqNo();
        String viewedListSeqNo = hostedForm.getSubsetSelection().getViewedListSeqNo();
        
        // The session user is needed for the cache lookup and for rebuilding the tree view on each
        // error path; it is not null-checked here.
        User user = (User) session.getAttribute(User.SESSION_KEY);

        if ((viewedContainerSeqNo != null) && (viewedListSeqNo != null))
        {
            // Only a change of selection triggers the reset below, so going forward with the same
            // list keeps the parameters and conditions already entered.
            if (hostedForm.isViewedObjectDifferentFromSelectedObject())
            {
                try
                {
                    // The target group must be a TargetGroupHostedRecipientList. Its parameter
                    // settings, condition tree and custom condition are reset before the list
                    // lookup, so if a later step throws, that reset has already taken place.
                    TargetGroupHostedRecipientList list = (TargetGroupHostedRecipientList) hostedForm.getmTargetGroup();
                    
                    // clear any previous selection. 
                    list.setmParameterSettings(new SubscribersFilterParameterSettings());
                    
                    source.prepareEmptyConditionTree(null);
                    source.setCustomSearchCondition(null, false);
                    
                    // Looks up the list in the shared list container cache by the viewed container
                    // and list sequence numbers; the result is used only for the header
                    // computation at the end.
                    HostedListBase selectedList = LUIMain.getListContainerCache().getHostedListForContainer(user, 
                                                                                                             viewedContainerSeqNo, 
                                                                                                             viewedListSeqNo);

                    HostedObjectSubsetSelectionViewData subsetSelection = hostedForm.getSubsetSelection();
                    // Both filter conditions of the subset selection are cleared before
                    // applySelectedList runs, so nothing from the previous list carries over.
                    subsetSelection.setCustomSubscribersSearchCondition(null);
                    subsetSelection.setSelectedSegmentsFilteringCondition(null);
                    
                    subsetSelection.applySelectedList(session, list);

                    // Flags the source details page so its leaveToRight logic runs again for the
                    // new list.
                    hostedForm.setLeaveToRightCallNeededByPage(
                        TargetGroupHostedRecipientListWizardAction.SOURCE_DETAILS_PAGE, true);

                    // A newly chosen list starts in subscribers-filter mode; SummaryPage reads
                    // this condition type to pick the page it depends on.
                    hostedForm.setConditionType(TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER);

                    list.setmHeaders(HostedListBase.determineHeaders(selectedList, null, false, true));
                }
                catch (HostedRecipientListSource.SelectedHostedListIncompleteException e)
                {
                    // Each error path reinitialises the repository tree view before throwing, so
                    // the tree is rebuilt for redisplay together with the error.
                    hostedForm.initRepositoryTreeView(user, session, null);

                    throw new ActionUserInputException(
                        new ActionError("targetGroups/hostedRecipientList.err.listNowIncomplete", 
                                        source.getEncodedListName(user)));
                }
                catch (HostedListBase.ListNotFoundException e)
                {
                    hostedForm.initRepositoryTreeView(user, session, null);
                   
                    throw new ActionUserInputException("recipients/simpleHosted.err",
                            new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"));
                } 
                catch (SubscriberListSegment.SegmentNoLongerAvailableException e)
                {
                    hostedForm.initRepositoryTreeView(user, session, null);
                    
                    throw new ActionUserInputException("recipients/simpleHosted.err",
                        new ActionError("recipients/simpleHosted.err.selectedSegmentNoLongerAvailable", 
                                        e.getMessage()));
                }
            }
        }
        // reset compatibility verification flag so the verification is redone on the next step.
        ((TargetGroupHostedRecipientListForm) form).resetCompatibilityVerificationFlag();

        // Reached on every path that does not throw, including when no list was viewed, so the
        // compatibility flag is reset in all of them.
        return null;
    }
    
    public void nodeSelected(ActionForm form, TreeViewState.SelectedNode node, User user, boolean clearOldSelection) throws InternalServerException
    {
        TargetGroupHostedRecipientListForm hostedForm = (TargetGroupHostedRecipientListForm) form;
        hostedForm.getSubsetSelection().nodeSelected(node, user, clearOldSelection);
    }
    

    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, 
                                        WizardForm form, ActionMapping mapping) 
        throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
    {
        // A non-null forward from the type-switch check replaces normal processing of this
        // request.
        ActionForward forward = performSwitchIfNeeded(request, form, mapping);
        if (forward != null)
        {
            return forward;
        }
        else
        {
            // process this page normally.
            return super.processRequest(request, response, form, mapping);
        }
    }
}
