/*
 * Holds the wizard state for building a target group from a hosted recipient list: the list
 * source, its condition tree, the parameter settings and the view states of the container tree and
 * the condition tree. The constructor installs an empty TargetGroupHostedRecipientList and creates
 * a job event period buddy form. prepareForUser then picks the condition type, wires the parameter
 * list and list columns into every condition node, and builds both tree views. verifySource and
 * checkIfListStructureChangedAndReset react to a failed verification or to changed list columns.
 * They reset parameters and the condition tree, and flag wizard pages whose enter or leave calls
 * must run again.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.BuddyFormContainer;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupViewData;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.RecipientWarehouseTreeForSending;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.parser.SecondaryValueHandler;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamDBSelectionListBaseV2;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientJobBasedConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientRootCondition;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import com.mitevik.lui.targetGroups.model.it019.UIElement;

import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;

/**
 * The changed state is shared with the job event period buddy form, and the tree view states are
 * rebuilt whenever the selected list or its condition tree is reset.
 */
public class TargetGroupHostedRecipientListForm
    extends TargetGroupHostedObjectForm
    implements BuddyFormContainer
{
    //constants

    public static final String NAME = "targetGroupHostedRecipientListForm";
    /**
     * Tree view names passed to getTreeViewState; only this exact name selects the container tree,
     * and every other name selects the condition tree.
     */
    public static final String CONTAINER_TREE_VIEW = "containerTreeView";
    public static final String CONDITION_TREE_VIEW = "conditionTreeView";

    //attributes

    //tree

    private TreeViewState mContainerTreeState;
    /**
     * Replaced by initConditionTree and checkIfListStructureChangedAndReset; stays null until one
     * of them has run.
     */
    private TreeViewState mConditionTreeState;

    //others

    private boolean mListTableCreated;
    /**
     * Child buddy form whose changed flag is ORed into isChanged.
     */
    private SourceJobEventPeriodBuddyForm mSourceJobEventPeriod;
    /**
     * Result of the last verifySource call that got past its early return; null before that, and
     * set to OK_CHANGED by resetCompatibilityVerificationFlag.
     */
    private ExternalResourceVerificationResult mRecentExternalResourceVerificationResult;

    //methods

    public TargetGroupHostedRecipientListForm(
        HttpSession inSession,
        ResourceBundle inResBundle)
        throws InternalServerException
    {
        // The user is read from the session attribute under User.SESSION_KEY and handed to the
        // superclass together with the resource bundle.
        super(
            (User)inSession.getAttribute(User.SESSION_KEY),
            inResBundle);

        //setup target group

        TargetGroupHostedRecipientList targetGroupHostedRecipientList = new TargetGroupHostedRecipientList(
            new GeneralInfo(),
            false);
        // Going through the overriding setter also flags the summary page when the new list's
        // headers have no preview recipients yet.
        setmTargetGroup(targetGroupHostedRecipientList);

        //create child buddy forms

        mSourceJobEventPeriod = new SourceJobEventPeriodBuddyForm(
            this,
            "mSourceJobEventPeriod",
            inSession);

        // A source without a custom search condition returns null here, so time zone preferences
        // are applied only when a subscribers filter exists.
        SubscribersFilterConditionGroup condition = getHostedObjectRecipientsSource().getCustomSearchCondition();
        if (condition != null)
        {
            condition.applyTimeZoneUserPreferences(inSession);
        }
    }

    @Override
    public String getFormName()
    {
        return NAME;
    }

    public ListHeaders getmListHeaders()
    {
        return (ListHeaders)getmHeaders();
    }

    public boolean isChanged()
    {
        // The form counts as changed when either this form or its buddy form reports a change.
        return super.isChanged() || mSourceJobEventPeriod.isChanged();
    }

    public void setChanged(boolean inChanged)
    {
        super.setChanged(inChanged);

        // Only clearing is passed on to the buddy form; setting true leaves the buddy's flag
        // alone, and isChanged is already true through super.
        if (inChanged != true)
        {
            mSourceJobEventPeriod.setChanged(inChanged);
        }
    }

    @Override
    public void setmTargetGroup(TargetGroup mTargetGroup)
        throws InternalServerException
    {
        super.setmTargetGroup(mTargetGroup);

        // The headers must be ListHeaders, or the cast fails. Without preview recipients, the
        // summary page's enter-from-left call is forced so that it can fill them in.
        if (((ListHeaders)mTargetGroup.getmHeaders()).getmPreviewRecipients() == null)
        {
            setEnterFromLeftCallNeededByPage(
                TargetGroupHostedRecipientListWizardAction.SUMMARY_PAGE, true);
        }
    }

    public boolean isSourceComplete()
    {
        // Both the viewed container and the viewed list must be set; the viewed segment is not
        // checked.
        return mSubsetSelection.getViewedContainerSeqNo() != null
            &&
            mSubsetSelection.getViewedListSeqNo() != null;
    }

    public boolean isSourceDetailsComplete()
    {
        assert false : "Implement this!";
        return false;
    }

    public TreeViewState getTreeViewState(String inTreeViewName)
    {
        // A null or unknown name falls through to the condition tree state.
        return CONTAINER_TREE_VIEW.equals(inTreeViewName)
            ?
            mContainerTreeState
            :
            mConditionTreeState;
    }

    public UserColumns getColumnsOfHostedObject()
    {
        // Reads the columns stored on the target group; checkIfListStructureChangedAndReset
        // compares these against a newly selected list.
        return ((TargetGroupHostedRecipientList)getmTargetGroup()).getmColumnsOfSelectedList();
    }

    public HostedRecipientListSource getmHostedListSource()
    {
        return (HostedRecipientListSource)getmTargetGroup().getSource();
    }

    public boolean isViewedObjectDifferentFromSelectedObject()
    {
        // The comparison is done by the subset selection against the current hosted list source.
        return mSubsetSelection.isViewedObjectDifferentFromSelectedObject(getmHostedListSource());
    }

    public TreeViewState getmContainerTreeState()
    {
        return mContainerTreeState;
    }

    public void setmContainerTreeState(TreeViewState inTreeState)
    {
        mContainerTreeState = inTreeState;
    }

    public void verifySource(HttpSession inSession)
        throws InternalServerException, ListOrGroupFieldsNowIncompatibleException
    {
        // Returning early leaves mRecentExternalResourceVerificationResult at its previous value.
        if(mSubsetSelection.getViewedContainerSeqNo() == null ||
           mSubsetSelection.getViewedListSeqNo() == null) {
            //no list viewed, nothing to verify
            return;
        }

        // The result is preset to FULL_RESET_REQUIRED, so if verifyExternalReferences throws, the
        // finally block still treats it as a full reset: it flags the source page and clears the
        // selection before the exception propagates.
        mRecentExternalResourceVerificationResult = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
        try
        {
            mRecentExternalResourceVerificationResult
                = getmTargetGroup().verifyExternalReferences(inSession, true);
        }
        finally
        {
            // A full reset forces the source page's leave-to-right call and drops the selected
            // list together with its parameters and condition tree.
            if (mRecentExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED)
            {
                setLeaveToRightCallNeededByPage(TargetGroupHostedRecipientListWizardAction.SOURCE_PAGE, true);
                resetSelectedHostedObject(inSession);
            }
            else if (mRecentExternalResourceVerificationResult == ExternalResourceVerificationResult.OK_CHANGED)
            {
                // OK_CHANGED only forces the finish page to rerun its enter-from-left call; any
                // other result changes no page flags.
                setEnterFromLeftCallNeededByPage(TargetGroupHostedRecipientListWizardAction.FINISH_PAGE, true);
            }
        }
    }

    public boolean isRecentCompatibilityVerificationFailed()
    {
        return mRecentExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
    }

    public void resetCompatibilityVerificationFlag()
    {
        // Setting OK_CHANGED makes isRecentCompatibilityVerificationFailed return false again,
        // without touching any page flags.
        mRecentExternalResourceVerificationResult = ExternalResourceVerificationResult.OK_CHANGED;
    }

    public void handleHostedObjectDeletedAfterItWasSelected(HttpSession inSession, ActionForward inForward)
        throws InternalServerException, ActionUserInputException
    {
        // The viewed name is captured by the reset before the selection is cleared. This method
        // never returns normally; it always throws with the HTML-encoded name.
        final String viewedObjectName = resetSelectedHostedObject(inSession);

        throw new ActionUserInputException(
            new ActionError(
                "targetGroups/hostedRecipientList.err.listDeleted",
                Util.encodeHTMLString(viewedObjectName)),
            inForward);
    }

    /**
     * Clears the viewed selection, parameters and condition tree, rebuilds both tree views with
     * nothing selected, and returns the name that was viewed before the reset.
     */
    private String resetSelectedHostedObject(HttpSession inSession)
        throws InternalServerException
    {
        // The source, its condition tree and the target group all take the same fresh empty
        // parameter list.
        ((TargetGroupWithParameters)getmTargetGroup()).setmParameterSettings(
            new HostedRecipientConditionTreeParameterList());
        final HostedRecipientListSource hostedListSource = getmHostedListSource();
        // The source is reset against the parameter settings read back after the new list has been
        // installed on the target group.
        hostedListSource.reset(getmParameterSettings());
        final User user = (User)inSession.getAttribute(User.SESSION_KEY);

        final String viewedObjectName = mSubsetSelection.getViewedObjectName();
        mSubsetSelection.setViewedContainerSeqNo(null);
        mSubsetSelection.setViewedListSeqNo(null);
        // The segment uses -1L rather than null to mean that no segment is viewed.
        mSubsetSelection.setViewedSegmentSeqNo(-1L);
        mSubsetSelection.setViewedObjectName(null);

        // A null selected object builds the container tree with no node selected.
        initRepositoryTreeView(user, inSession, null);

        final HostedRecipientConditionTree condition = hostedListSource.getmConditionTree();
        try
        {
            initConditionTree(condition, inSession);
        }
        catch (HostedListBase.ListNotFoundException exc)
        {
            // Only the assertion reports this case; with assertions disabled the exception is
            // swallowed and the name is still returned.
            assert false : "Can not happen because we know here that the list was deleted";
        }

        return viewedObjectName;
    }

    public void initConditionTree(HostedRecipientConditionTree inConditionTree, HttpSession inSession)
        throws HostedListBase.ListNotFoundException, InternalServerException
    {
        final HostedRecipientListSource hostedListSource = getmHostedListSource();
        // The session user, stored under User.SESSION_KEY, serves as the cache scope for looking
        // up the hosted list.
        final HostedListBase hostedList = hostedListSource.getmHostedList((CacheScope)inSession.getAttribute(User.SESSION_KEY));
        try
        {
            // The root node's list name is refreshed only when the list resolves; otherwise the
            // root keeps its previous name.
            if (hostedList != null)
            {
                ((HostedRecipientRootCondition)inConditionTree
                    .getNodeContent(inConditionTree.getmRootSeqNo()))
                    .setmListName(hostedList.getmName());
            }

            final String rootSeqNo = inConditionTree.getmRootSeqNo();
            final Iterator iter = inConditionTree.getNodeSeqNos();
            final LUIResources bundle = LUIMain.getBundle(inSession);
            while (iter.hasNext())
            {
                final HostedRecipientConditionBase content
                    = (HostedRecipientConditionBase)inConditionTree.getNodeContent((String)iter.next());

                // Each node is handed the parameter list only if the settings are a
                // HostedRecipientConditionTreeParameterList. Only HostedRecipientConditionNode
                // contents also get the columns of the selected list.
                final TargetGroupParameterSettings parameterSettings = getmParameterSettings();
                if (parameterSettings instanceof HostedRecipientConditionTreeParameterList)
                {
                    content.setmParameterList(
                        (HostedRecipientConditionTreeParameterList)parameterSettings);
                }

                if (content instanceof HostedRecipientConditionNode)
                {
                    ((HostedRecipientConditionNode)content).setmColumnsOfList(getColumnsOfHostedObject());
                }
            }

            // Labels are refreshed after the loop, once every node has its parameter list and
            // columns.
            inConditionTree.refreshLabels(bundle);

            // The previous condition tree state is discarded. The new one opens the root's subtree
            // and selects the root's first child, or selects nothing if the root has no children.
            mConditionTreeState = new TreeViewState(inConditionTree, inSession, LUIMain.getBundle(inSession));

            mConditionTreeState.openSubtreeOfNode(rootSeqNo);
            final Iterator rootChildIterator = inConditionTree.getChildSeqNos(rootSeqNo);
            if (rootChildIterator.hasNext())
            {
                mConditionTreeState.selectNode((String)rootChildIterator.next());
            }

            // Stores the prepared tree back into the source, so the source and the view state
            // share the same tree.
            hostedListSource.setmCondition(inConditionTree);
        }
        catch (TreeViewTree.NodeNotFoundException exc)
        {
            // The root and its children are read from the same tree, so a missing node is turned
            // into an Error rather than declared.
            throw new Error(exc);
        }
    }

    public void prepareForUser(HttpSession inSession)
        throws HostedListBase.ListNotFoundException, InternalServerException,
               ListContainer.DatasetNotFoundException
    {
        final User user = (User)inSession.getAttribute(User.SESSION_KEY);
        final HostedRecipientListSource hostedListSource = getmHostedListSource();

        // The subset selection is prepared from the source before the condition tree and the
        // container tree are built.
        mSubsetSelection.prepareForUser(user, hostedListSource);

        // The checks run in order of precedence. An HLL-based standard post wins over a custom
        // search condition, and CONDITION_TREE is chosen only when neither applies.
        if (hostedListSource.isHLLBased() && hostedListSource.isStandardPost())
        {
            mConditionType = ConditionType.STANDARD_POST;
        }
        else if(hostedListSource.getCustomSearchCondition() != null)
        {
            mConditionType = ConditionType.SUBSCRIBERS_FILTER;
        }
        else
        {
            mConditionType = ConditionType.CONDITION_TREE;
        }

        // The condition tree is initialized whatever the condition type is.
        initConditionTree(hostedListSource.getmConditionTree(), inSession);

        final Iterator<? extends UIElement> params = getmParameterSettings().getParameters();
        // The iterator may be null. Among the parameters, only
        // HostedRecipCondParamDBSelectionListBaseV2 instances reload their selection list from the
        // database.
        while (params != null && params.hasNext())
        {
            final UIElement parameter = params.next();
            if (parameter instanceof HostedRecipCondParamBase)
            {
                final HostedRecipCondParamBase hostedRecipCondParamBase = (HostedRecipCondParamBase)parameter;
                if (hostedRecipCondParamBase instanceof HostedRecipCondParamDBSelectionListBaseV2)
                {
                    ((HostedRecipCondParamDBSelectionListBaseV2)hostedRecipCondParamBase).populateSelectionListFromDB();
                }
            }
        }

        // When no list resolves, the formula relabeling is skipped and the container tree is built
        // with no selection.
        final HostedListBase list = hostedListSource.getmHostedList(user);
        if (list != null)
        {
            final HostedRecipientListSource source
                = (HostedRecipientListSource)getmTargetGroup().getSource();
            //ensure the conditiontree contains all up to date labels from that HLL
            final HostedRecipientConditionTree tree = source.getmConditionTree();

            // One lookup cache is shared by all formula operands in the loop below.
            SelectionListSource.LookupTableSecondaryColumnDefinitionCache cache
                = new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(user,
                                                        source.getmColumnsOfSelectedList());

            Iterator<HostedRecipientConditionFormulaOperand> foIter = tree.getFormulaOperands();
            while (foIter != null && foIter.hasNext())
            {
                HostedRecipientConditionFormulaOperand foOp = foIter.next();

                // Each formula's text is rewritten so that its secondary column references use the
                // label-or-database-name form for the selected list's columns.
                foOp.setmFormulaText(SecondaryValueHandler.replaceSecondaryColumnReferenceWithLabelOrDatabaseName(
                    foOp.getmFormulaText(), source.getmColumnsOfSelectedList(),
                        SecondaryColumnReferenceType.LABEL_OR_DBNAME, cache));
            }

            // This second refresh picks up the rewritten formula texts.
            tree.refreshLabels(LUIMain.getBundle(inSession));
        }

        initRepositoryTreeView(
            user,
            inSession,
            list);

        // Drops any subscribers filter view data kept in the session once preparation is done.
        inSession.removeAttribute(SubscribersFilterConditionGroupViewData.SESSION_KEY);
    }

    public void initRepositoryTreeView(
        User inUser,
        HttpSession inSession,
        HostedObjectBase inSelectedObject)
        throws InternalServerException
    {
        // create the container tree

        if (ListContainer.getCount(inUser) > 0)
        {
            // The tree is built only when the user has at least one list container; otherwise
            // mContainerTreeState keeps whatever value it had.
            final RecipientWarehouseTreeForSending containerTree
                = new RecipientWarehouseTreeForSending(
                DatasetsTree.getForScope(inUser),
                inUser,
                true);
            final TreeViewState containerViewState
                = new TreeViewState(
                containerTree, inSession, LUIMain.getBundle(inSession));

            // select the currently selected list

            try
            {
                // A null or non-list object fails the instanceof test, so no node is selected.
                if(inSelectedObject instanceof HostedListBase) {
                    containerViewState.selectNode(
                        containerTree.getNodeSeqNoByContent(
                            new HostedListWarehouseTreeNodeContent((HostedListBase)inSelectedObject)));
                }
            }
            catch (TreeViewTree.NodeNotFoundException exc1)
            {
                // ignore, is OK for the selected list not to be found
            }

            // The state is stored even when no node matched the selected list.
            setmContainerTreeState(containerViewState);
        }
    }

    public void resetJobBasedCondition(HttpServletRequest request)
    {
       TreeViewState conditionTree = getTreeViewState(CONDITION_TREE_VIEW);
       // This applies only when the selected condition node is not in VIEW mode and the current
       // node is job-based.
       if (conditionTree.getmSelectedNode().getmDisplayMode() != TreeViewState.DisplayMode.VIEW &&
           mCurrentNode instanceof HostedRecipientJobBasedConditionNode)
       {
           // A missing mCurrentNode.mUseTrackBehavior_Page request parameter clears the track
           // behavior.
           if(request.getParameter("mCurrentNode.mUseTrackBehavior_Page") == null)
           {
               ((HostedRecipientJobBasedConditionNode)mCurrentNode).setmTrackBehavior(null);
           }
       }
    }

    public boolean checkIfListStructureChangedAndReset(HostedListBase inSelectedHostedObject, HttpSession inSession)
        throws InternalServerException, HostedRecipientListSource.SelectedHostedListIncompleteException
    {
        final HostedRecipientListSource hostedListSource = getmHostedListSource();
        // The joined columns of the newly chosen list are compared with the stored ones. When they
        // are equal, nothing changes and false is returned.
        final UserColumns joinedColumns
            = HostedUtil.joinUserColumns(inSelectedHostedObject);

        boolean reset = false;

        if (!joinedColumns.equals(getColumnsOfHostedObject()))
        {
            // For a send-to-all source the condition tree is kept, and only the list definition
            // and headers are updated below.
            if (!hostedListSource.isSendToAll((User)inSession.getAttribute(User.SESSION_KEY)))
            {
                HostedRecipientConditionTreeParameterList paramList =
                    (HostedRecipientConditionTreeParameterList)getmParameterSettings();

                // A parameter list that holds parameters is replaced by a fresh empty one on the
                // target group; an empty list is reused as is.
                if(paramList.getParameterCount() > 0)
                {
                    paramList = new HostedRecipientConditionTreeParameterList();
                    ((TargetGroupWithParameters)getmTargetGroup()).setmParameterSettings(paramList);
                }
                // The empty condition tree is built on whichever list ends up in paramList, so the
                // tree and the target group share it.
                hostedListSource.prepareEmptyConditionTree(paramList);

                ((HostedRecipientRootCondition)hostedListSource.getmConditionTree().getRootNodeContent()).setmListName(inSelectedHostedObject.getmName());

                try
                {
                    mConditionTreeState = new TreeViewState(hostedListSource.getmConditionTree(), inSession, LUIMain.getBundle(inSession));
                    mConditionTreeState.openSubtreeOfNode(mConditionTreeState.getmTree().getmRootSeqNo());
                    // Selects the root's first child, as initConditionTree does.
                    mConditionTreeState.selectNode(mConditionTreeState.getmTree().getRootChildSeqNo());

                    reset = true;
                }
                catch (TreeViewTree.NodeNotFoundException exc)
                {
                    throw new Error(exc);
                }
            }

            // The list definition and headers are updated whenever the columns differ, whether or
            // not the tree was reset.
            hostedListSource.defineHostedList(inSelectedHostedObject);
            getmTargetGroup().setmHeaders(HostedListBase.determineHeaders(
                inSelectedHostedObject, null, false, true));
        }
        // True only when the condition tree was rebuilt.
        return reset;
    }

    public boolean ismListTableCreated()
    {
        return mListTableCreated;
    }

    public void setmListTableCreated(boolean inTableCreated)
    {
        // Only a real change of value marks the form changed.
        if (mListTableCreated != inTableCreated)
        {
            mListTableCreated = inTableCreated;
            setChanged(true);
        }
    }

    public SourceJobEventPeriodBuddyForm getmSourceJobEventPeriod()
    {
        return mSourceJobEventPeriod;
    }

    public HostedRecipientConditionNode.OperandType[] getAllowedLeftHandOperandTypes()
    {
        //Fields, values and formulas are allowed on the left side;
        //boolean values only for HLLs with Boolean columns

        boolean includeBoolean = getColumnsOfHostedObject().containsBooleanColumns();
        // The array is sized for the chosen case. With Boolean columns it holds FIELD,
        // NUMBER_VALUE, STRING_VALUE, BOOLEAN_VALUE and FORMULA; without them it holds four
        // entries, with FORMULA at index 3.
        HostedRecipientConditionNode.OperandType results[]
            = new HostedRecipientConditionNode.OperandType[includeBoolean ? 5 : 4];
        int idx = 0;
        results[idx++] = HostedRecipientConditionNode.OperandType.FIELD;
        results[idx++] = HostedRecipientConditionNode.OperandType.NUMBER_VALUE;
        results[idx++] = HostedRecipientConditionNode.OperandType.STRING_VALUE;
        if (includeBoolean) { results[idx++] = HostedRecipientConditionNode.OperandType.BOOLEAN_VALUE; }
        results[idx++] = HostedRecipientConditionNode.OperandType.FORMULA;

        return results;
    }
}
