/*
 * Drives the source-details step of the hosted recipient list target group wizard, where
 * conditions on the selected list are defined either as an editable condition tree or as a
 * subscribers filter. Tree editing is delegated to a HostedObjectConditionTreeEditor that calls
 * back into this page to select, create, edit and delete nodes, while the form keeps the tree view
 * state, the node being edited and the parameter settings. Leaving to the right reconciles the
 * parameter settings with the chosen condition type, writes the filter conditions into the source
 * and derives the HLL send type from the selected list. The page is enabled when the source step
 * is complete, and a condition tree with invalid formulas keeps it incomplete.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TreeEditorWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.action.HostedObjectConditionTreeEditor;
import com.mitevik.lui.targetGroups.action.HostedObjectTargetGroupSourceDetailsPage;
import com.mitevik.lui.targetGroups.form.ParameterListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientJobBasedConditionNode;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage
    extends TreeEditorWizardPage
    implements HostedObjectTargetGroupSourceDetailsPage
{
    /**
     * Forward name for this page, also used by the tree editor and to return here after node
     * preparation or a deleted list.
     */
    public static final String LOCAL_FORWARD_NAME = "sourceDetails";

    public SourceDetailsPage()
    {
        super(LOCAL_FORWARD_NAME, null);
        // Created after the base constructor, so the handler is not set while that constructor
        // runs; this page is passed in both page roles so the editor's callbacks reach the
        // overrides below.
        mTreeViewHandler = new HostedObjectConditionTreeEditor(
            LOCAL_FORWARD_NAME,
            this,
            this
            );
    }

    @Override
    public TreeViewState getTreeViewState(
        WizardForm aForm
        )
    {
        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;
        // Tree view state lives in the form under "conditionTreeView", so the expanded and
        // selected nodes survive between requests.
        return form.getTreeViewState("conditionTreeView");
    }

    @Override
    public void resetForm(
        HttpServletRequest aRequest,
        WizardForm aForm,
        ActionMapping aMapping
        ) throws ActionUserInputException
    {
        // Base reset runs first; the job-based condition is reset afterwards on the same request.
        super.resetForm(aRequest, aForm, aMapping);

        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;
        form.resetJobBasedCondition(aRequest);
    }

    @Override
    public void nodeSelected(
        ActionForm aForm,
        TreeViewState.SelectedNode aNewSelectedNode,
        User aUser,
        boolean includeParameters
        )
    {
        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;
        // Every node content in this tree is expected to be a HostedRecipientConditionBase; the
        // user and includeParameters arguments are not used here.
        form.refreshSelectedParameter(
            (HostedRecipientConditionBase) aNewSelectedNode.getmNodeContent());
    }

    @Override
    public SubscribersFilterCreateType getCreateType()
    {
        return SubscribersFilterCreateType.EDIT_HRL_TARGET_GROUP;
    }

    @Override
    public void initializeAfterToggleConditionType(
        TargetGroupHostedObjectForm aForm,
        HttpSession aSession
        ) throws ZXObjectStoreException,
        InternalServerException,
        HostedListBase.ListNotFoundException
    {
        // Called after the user toggles the condition type: fresh parameter settings matching the
        // new type replace the target group's old ones, so nothing from the previous type is kept.
        HostedRecipientListSource source = (HostedRecipientListSource)
            aForm.getHostedObjectRecipientsSource();
        TargetGroupParameterSettings pSet;
        if (aForm.getConditionType() == TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER)
        {
            pSet = new SubscribersFilterParameterSettings();

            // The subscribers filter does not use a tree parameter list, so the tree is emptied
            // with null; a new AND group over the user columns becomes the custom search condition
            // and fills in the filter's default settings.
            source.prepareEmptyConditionTree(null);

            SubscribersFilterConditionGroup filter =
                new SubscribersFilterConditionGroup(
                    SubscribersFilterConditionGroup.Operator.AND,
                    source.getUserColumnsInfo(),
                    aSession);
            source.setCustomSearchCondition(filter, false);
            filter.setDefaultsInParameterSettings(
                (SubscribersFilterParameterSettings) pSet,
                source);
        }
        else
        {
            // The parameter list is created first so the empty tree can be bound to it, and the
            // form's tree view is then rebuilt from that new tree.
            pSet = new HostedRecipientConditionTreeParameterList();

            source.prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList) pSet);
            ((TargetGroupHostedRecipientListForm) aForm).initConditionTree(source.getmConditionTree(), aSession);
        }
        ((TargetGroupWithParameters) aForm.getmTargetGroup()).setmParameterSettings(pSet);
    }

    @Override
    public ActionForward processRequest(
        HttpServletRequest aRequest,
        HttpServletResponse aResponse,
        WizardForm aForm,
        ActionMapping aMapping
        ) throws ActionException,
        ActionUserInputException,
        InvalidUsageException,
        InternalServerException
    {
        // A non-null forward from the subscribers-list check ends the request here; otherwise the
        // base processing still runs.
        TargetGroupHostedObjectForm form = (TargetGroupHostedObjectForm) aForm;
        try
        {
            ActionForward forward;
            forward = forwardToSubscribersListPage(
                aRequest,
                aMapping,
                (TargetGroupHostedObjectForm) aForm);
            if (forward != null)
            {
                return forward;
            }
        }
        catch (ZXObjectStoreException ex)
        {
            // Object store failures are reported as internal errors rather than user input errors.
            throw new InternalServerException("Error on hosted list target group wizard source details page",
                ex);
        }
        catch (ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException ex)
        {
            // A vanished dataset or list goes to the form's deleted-object handler with this
            // page's forward; if it returns, base processing continues.
            form.handleHostedObjectDeletedAfterItWasSelected(
                aRequest.getSession(), aMapping.findForward(LOCAL_FORWARD_NAME));
        }
        return super.processRequest(
            aRequest, 
            aResponse, 
            aForm, 
            aMapping);
    }

    @Override
    public WizardNavigationTarget leaveToRight(
        WizardPage aThis,
        WizardForm aForm,
        ActionMapping aMapping,
        HttpSession aSession,
        String aTargetPage
        ) throws ActionException,
        ActionUserInputException,
        InternalServerException,
        InvalidUsageException
    {
        // Prepares the source for the next step; no navigation target of its own is returned.
        TargetGroupHostedObjectForm form = (TargetGroupHostedObjectForm) aForm;
        HostedRecipientListSource source = (HostedRecipientListSource)
            form.getHostedObjectRecipientsSource();
        TargetGroupParameterSettings pSet = form.getmParameterSettings();
        TargetGroupHostedObjectForm.ConditionType type = form.getConditionType();
        if (type == TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER)
        {
            // Settings of the other kind (for example left over from condition-tree mode) are
            // replaced, and the tree is emptied without a parameter list.
            if (!(pSet instanceof SubscribersFilterParameterSettings))
            {
                pSet = new SubscribersFilterParameterSettings();
                ((TargetGroupWithParameters) form.getmTargetGroup()).setmParameterSettings(pSet);

                source.prepareEmptyConditionTree(null);
            }

            User user = (User) aSession.getAttribute(User.SESSION_KEY);
            HostedObjectSubsetSelectionViewData subsetData = form.getSubsetSelection();
            try
            {
                // The segment filter is applied against the hosted object resolved for the session
                // user.
                source.setSelectedSegmentsFilteringCondition(
                    subsetData.getSelectedSegmentsFilteringCondition(),
                    source.getHostedObject(user));
                SubscribersFilterConditionGroup filter =
                    subsetData.getCustomSubscribersSearchCondition();
                // Defaults are copied only from an existing filter, but the setter below also runs
                // with null, so a cleared filter also clears the source's custom condition.
                if (filter != null)
                {
                    filter.setDefaultsInParameterSettings(
                        (SubscribersFilterParameterSettings) pSet,
                        source);
                }
                source.setCustomSearchCondition(filter, false);
            }
            catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException ex)
            {
                // A list or dataset that disappeared returns the user to the source step to choose
                // again.
                throw new ActionUserInputException("recipients/simpleHosted.err",
                    new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                    aMapping.findForward("source"));
            }
            catch (JobResponseRecipients.OriginalJobDeletedException ex)
            {
                // An OriginalJobDeletedException is not expected in this path and is turned into
                // an Error.
                throw new Error("not supposed to happen");
            }
        }
        else
        {
            // Matching settings are kept, so an existing tree and its parameters survive; only a
            // mismatch resets the tree, bound to the new list.
            if (!(pSet instanceof HostedRecipientConditionTreeParameterList))
            {
                pSet = new HostedRecipientConditionTreeParameterList();
                ((TargetGroupWithParameters) form.getmTargetGroup()).setmParameterSettings(pSet);

                source.prepareEmptyConditionTree(
                    (HostedRecipientConditionTreeParameterList) pSet);
            }
        }

        // Send type rules: a HostedRecipientList gets none; otherwise STANDARD_POST on a listserv
        // list picks with or without mail merge from its header, and any other condition type gets
        // SIMPLE_SEND_HLL. Example: listserv list, mail merge on, STANDARD_POST gives
        // STANDARD_POST_HLL_WITH_MAIL_MERGE.
        User user = (User) aSession.getAttribute(User.SESSION_KEY);
        // Determine the HLL send type from the selected list and condition type
        try
        {
            HostedListBase list = source.getHostedList(user);
            if (list instanceof HostedRecipientList)
            {
                // Make sure it is not set at all
                source.setmHLLSendType(null);
            }
            else
            {
                if(type == TargetGroupHostedObjectForm.ConditionType.STANDARD_POST)
                {
                    try
                    {
                        // The list is fetched again here; if it is not found at this point the
                        // user is sent back to the source step, whereas the outer catch only
                        // clears the send type.
                        list = source.getHostedList((User) aSession.getAttribute(User.SESSION_KEY));
                        // Under STANDARD_POST a list that is not a HostedListservList leaves the
                        // send type as it was.
                        if (list instanceof HostedListservList)
                        {
                            if (((HostedListservList) list).getmListservListHeader().ismMailMerge())
                            {
                                source.setmHLLSendType(
                                    HostedRecipientListSource.HLLSendType.STANDARD_POST_HLL_WITH_MAIL_MERGE);
                            }
                            else
                            {
                                source.setmHLLSendType(
                                    HostedRecipientListSource.HLLSendType.STANDARD_POST_HLL_WITHOUT_MAIL_MERGE);
                            }
                        }
                    }
                    catch (HostedListBase.ListNotFoundException ex)
                    {
                        throw new ActionUserInputException("recipients/simpleHosted.err",
                            new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                            aMapping.findForward("source"));
                    }
                }
                else
                {
                    source.setmHLLSendType(HostedRecipientListSource.HLLSendType.SIMPLE_SEND_HLL);
                }
            }
        }
        catch (HostedListBase.ListNotFoundException ex)
        {
            // Do not know, so make sure it is cleared
            source.setmHLLSendType(null);
        }

        return null;
    }

    @Override
    protected boolean checkIfPageIsEnabled(
        HttpSession aSession,
        WizardForm aForm,
        WizardPage aPage
        ) throws InternalServerException
    {
        // Enabled exactly when the source step is complete.
        return TargetGroupHostedRecipientListWizardAction.SOURCE_PAGE.isPageComplete(aSession, aForm, aPage);
    }

    @Override
    public boolean checkIfPageIsComplete(
        HttpSession aSession,
        WizardForm aForm,
        WizardPage aPage
        ) throws InternalServerException
    {
        // The page asked about itself counts as complete.
        if (aPage == this)
        {
            return true;
        }

        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;

        boolean invalidFormula = false;
        // Only condition-tree mode validates formulas; a subscribers filter skips this check.
        if(form.getConditionType() == TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE)
        {
            final HostedRecipientConditionTree tree = form.getmHostedListSource().getmConditionTree();
            final String rootSeqNo = tree.getmRootSeqNo();

            try
            {
                // The tree is searched from its root, so one invalid formula anywhere makes the
                // page incomplete; a missing root becomes an unchecked exception.
                final HostedRecipientConditionBase root =
                    (HostedRecipientConditionBase) tree.getNodeContent(rootSeqNo);

                invalidFormula = root.hasInvalidFormulasInSubtree(
                    tree,
                    rootSeqNo);
            }
            catch (final TreeViewTree.NodeNotFoundException e)
            {
                throw new RuntimeException(e);
            }

        }

        // Both rules must hold: no invalid formula and the source step complete.
        return
            !invalidFormula &&
                checkIfPageIsEnabled(aSession, aForm, aPage);
    }

    @Override
    public void deleteNode(
        ActionForm aForm,
        HttpServletRequest aRequest,
        TreeViewState aCurrentState
        ) throws InternalServerException
    {
        try
        {
            // Deletion failures are not reported to the user but raised as an Error.
            aCurrentState.deleteSelectedNode();
        }
        catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException ex)
        {
            throw new Error(ex);
        }

        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;
        ParameterListForm pForm = form.getmParameterListForm();

        // The parameter list is rebuilt from the tree that remains after deletion; this cast
        // assumes condition-tree parameter settings.
        User user =
            (User) aRequest.getSession().getAttribute(User.SESSION_KEY);
        
        ((HostedRecipientConditionTreeParameterList) form.getmParameterSettings())
            .refreshParameterListFromConditionTree(
                (HostedRecipientConditionTree) aCurrentState.getmTree(),
                user);
        // The parameter selection is cleared so the parameter form does not keep a selection from
        // before the deletion.
        pForm.setmSelectedParameter(null);
        pForm.setmSelectedParameterType(null);

    }

    @Override
    public ActionForward prepareNodeForEdit(
        ActionMapping aMapping,
        ActionForm aForm,
        TreeViewState aCurrentState
        ) throws InvalidUsageException
    {
        // Editing needs a selected node; without one the request counts as invalid usage.
        if (aCurrentState.getmSelectedNode() == null)
        {
            throw new InvalidUsageException();
        }
        // The form gets a clone, so changes made while editing do not touch the node still in the
        // tree.
        TreeViewNodeContent originalNode =
            aCurrentState.getmSelectedNode().getmNodeContent();
        ((TargetGroupHostedRecipientListForm) aForm).setmCurrentNode(
            (HostedRecipientConditionBase) originalNode.clone());
        return aMapping.findForward(LOCAL_FORWARD_NAME);
    }

    @Override
    public ActionForward prepareNewNode(
        ActionMapping aMapping,
        ActionForm aForm,
        HttpServletRequest aRequest
        ) throws InvalidUsageException
    {
        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;

        // The "type" request parameter picks the node kind: condition, jobCondition or
        // conditionGroup; a missing or other value is invalid usage. Example: type=jobCondition
        // gives a HostedRecipientJobBasedConditionNode.
        String lNodeType = aRequest.getParameter("type");
        if (lNodeType == null)
        {
            throw new InvalidUsageException();
        }
        HostedRecipientConditionBase newNode;
        switch (lNodeType)
        {
            case "condition":
                // Plain condition nodes are built from the hosted object's columns so their
                // conditions can refer to them.
                newNode = new HostedRecipientConditionNode(form.getColumnsOfHostedObject());
                break;

            case "jobCondition":
                newNode = new HostedRecipientJobBasedConditionNode();
                break;

            case "conditionGroup":
                newNode = new HostedRecipientConditionGroup();
                break;

            default:
                throw new InvalidUsageException();
        }
        // The new node is bound to the form's tree parameter list, then held as the form's current
        // node before returning to this page.
        newNode.setmParameterList(
            (HostedRecipientConditionTreeParameterList) form.getmParameterSettings());
        form.setmCurrentNode(newNode);

        return aMapping.findForward(LOCAL_FORWARD_NAME);
    }

}
