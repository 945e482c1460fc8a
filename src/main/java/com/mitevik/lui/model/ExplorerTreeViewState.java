/*
 * Keeps the explorer navigation tree's state for one HTTP session and mirrors the nodes the user
 * opens and closes into a sorted set of node seq nos in the user preferences. prepareForDisplay
 * runs first: it opens the root, stores this object in the session, reopens each saved node along
 * its path while pruning seq nos the tree no longer resolves, then selects and opens the first
 * jobs-by-folders anchor. Node contents are mapped by an ordered chain of instanceof tests to a
 * node type, and each type to an explorer section. Selecting a node by seq no filters it,
 * refreshes the frame panes from the session's frame state and user, writes the section into the
 * session and remembers the node as the last one selected in that section. A deleted node or
 * missing rights leads to selecting the next existing node in the path and returning an error page
 * path.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Filter;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.RecipientRepositoryRootTreeRootNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderNodeContent;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentFolderNodeContent;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DropInFolderNodeContent;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.model.v06.ReportFolderNodeContent;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.model.v06.SenderProfileFolderNodeContent;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ReportsNodeContentBase;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;
import com.mitevik.lui.templates.model.SystemDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.SystemExpertTemplateNodeContent;
import com.mitevik.lui.templates.model.SystemTemplateTreeAnchorNodeContent;
import com.mitevik.lui.templates.model.TemplateTreeRootNodeContent;
import com.mitevik.lui.templates.model.UserTemplateTreeAnchorNodeContent;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class ExplorerTreeViewState
    extends ExplorerTreeViewStateBase
{
    /**
     * Maps each explorer section to the seq no of the node last selected in it; only
     * selectNode(String) writes it and getPreviouslySelectedNode reads it.
     */
    private EnumMap<ExplorerSection, String> mPreviouslySelectedNodes =
            new EnumMap<ExplorerSection, String>(ExplorerSection.class);

    public ExplorerTreeViewState(
            ExplorerTree tree,
            HttpSession session,
            ResourceBundle resourceBundle
        )
    {
        super(tree,session,resourceBundle);
    }

    /**
     * The order matters: the root is opened before saved nodes are restored, and the initial
     * selection comes last so its node is opened after all restored ones.
     */
    protected void prepareForDisplay()
    {
        //open root node explicitly even if appearance is restored since it doesn't change the 'opened' state
        //and therefore is not stored in preferences explicitly
        try
        {
            // The base openNode is called so the root's seq no is not added to the preferences
            // set; if the root cannot be found, the step is skipped.
            super.openNode(getmTree().getmRootSeqNo());
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            //do nothing
        }
        // Puts this instance into the session under the explorer tree key, replacing any earlier
        // value for that key.
        mSession.setAttribute(ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY, this);

        PreferencesUser preferences = PreferencesUser.getFromSession(mSession);

        // restore open nodes
        TreeSet<String> openNodes = (TreeSet<String>) preferences.getDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES);
        if (openNodes != null)
        {
            // we need to remove the id of nodes that doesn't longer exist in the tree
            TreeSet<String> openNodesClone = (TreeSet<String>) openNodes.clone();
            boolean removedUnusedOpenNodes = false;

            Iterator<String> it = openNodesClone.iterator();
            while (it.hasNext())
            {
                String nodeSeqNo = it.next();
                try
                {
                    // Every entry of the returned path is opened before the node itself, so a
                    // saved node's ancestors are open too; a null path counts as a vanished node.
                    LinkedList<TreeViewNode.BackupInfo> path = getmTree().getPathForNode(nodeSeqNo);

                    if (path != null)
                    {
                        for (Iterator<TreeViewNode.BackupInfo> pathIt = path.iterator(); pathIt.hasNext();)
                        {
                            TreeViewNode.BackupInfo info = pathIt.next();
                            // we use the base version here as we don't want to
                            // rewrite preferences
                            super.openNode(info.mSeqNo);
                        }
                        // we use the base version here as we don't want to
                        // rewrite preferences
                        super.openNode(nodeSeqNo);
                    }
                    else
                    {
                        // the path was invalid, remove this node since it
                        // does not longer exist or something else changed
                        it.remove();
                        // For example, with the saved set {"12", "40"} and "40" no longer
                        // resolvable, "40" is dropped and {"12"} is written back below.
                        removedUnusedOpenNodes = true;
                    }
                }
                catch (TreeViewTree.NodeNotFoundException ex)
                {
                    // the node doesn't exist anymore, remove it
                    it.remove();
                    removedUnusedOpenNodes = true;
                }
            }
            // Preferences are rewritten only when something was pruned, so a fully valid saved set
            // causes no write.
            if (removedUnusedOpenNodes)
            {
                // rewrite preferences
                preferences.putDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES, openNodesClone);
            }
        }

        // The selected node is opened with the base openNode, so it is not recorded in
        // preferences; failing to find the anchor is turned into an Error.
        try
        {
            // select the first mail job node as initial view
            selectFirstAnchorNodeWithType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS);
            super.openNode(getmSelectedNode().getmNodeSeqNo());
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            throw new Error("Unable to select initial node", ex);
        }
    }

    @Override
    public void openSubtreeOfNode(String aNodeSeqNo)
        throws TreeViewTree.NodeNotFoundException
    {
        // Only aNodeSeqNo itself is added to the preferences set, not the descendants the base
        // call may open.
        super.openSubtreeOfNode(aNodeSeqNo);
        addSeqNoToOpenNodesInPreferences(PreferencesUser.getFromSession(mSession), aNodeSeqNo);
    }



    @Override
    public void openNode(String aNodeSeqNo)
            throws TreeViewTree.NodeNotFoundException
    {
        // The base call runs first, so a NodeNotFoundException leaves preferences untouched.
        super.openNode(aNodeSeqNo);
        addSeqNoToOpenNodesInPreferences(PreferencesUser.getFromSession(mSession), aNodeSeqNo);
    }


    @Override
    public void closeNode(String aNodeSeqNo)
            throws TreeViewTree.NodeNotFoundException
    {
        // As with openNode, preferences change only after the base close succeeds.
        super.closeNode(aNodeSeqNo);
        removeSeqNoFromOpenNodesInPreferences(PreferencesUser.getFromSession(mSession), aNodeSeqNo);
    }

    private void addSeqNoToOpenNodesInPreferences(PreferencesUser aPreferences, String aNodeSeqNo)
    {
        // A read-modify-write of the preferences entry: a new set is made when none exists, adding
        // an existing seq no leaves the set unchanged, and the set is written back either way.
        TreeSet<String> openNodes = (TreeSet<String>) aPreferences.getDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES);
        if (openNodes == null)
        {
            openNodes = new TreeSet<String>();
        }
        openNodes.add(aNodeSeqNo);
        aPreferences.putDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES, openNodes);
    }

    private void removeSeqNoFromOpenNodesInPreferences(PreferencesUser aPreferences, String aNodeSeqNo)
    {
        // A null entry or a seq no not in the set leads to no write at all.
        TreeSet<String> openNodes = (TreeSet<String>) aPreferences.getDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES);
        boolean removed = false;
        if (openNodes != null)
        {
            removed = openNodes.remove(aNodeSeqNo);
        }
        if (removed)
        {
            // An empty set is never stored: for example, removing "7" from {"7"} deletes the whole
            // entry instead of writing back an empty set.
            if (openNodes.isEmpty())
            {
                aPreferences.deleteDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES);
            }
            else
            {
                aPreferences.putDefaultEntry(PreferencesUser.Key.EXPLORER_OPEN_NODES, openNodes);
            }
        }
    }

    /**
     * Pastes the marked node as child of the selected parent node.
     * If the selected node is a dataset parent and the marked node is a list in dataset single list mode,
     * the list's parent node is marked and pasted instead.
     *
     * @param aCut the mark is to be removed
     * @return the newly created tree node
     * @throws TreeViewTree.NodeNotFoundException if the selected parent node cannot be found
     */
    @Override
    public TreeViewNode pasteMarkedNodeToSelectedNode(boolean aCut)
            throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException,
                   TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.MoveNodeNotSupportedException,
                   TreeViewNode.AddChildNotSupportedException, TreeViewNode.InnerContentException,
                   TreeViewNode.NodeCannotBeCopiedException, InternalServerException
    {
        // A null selected type simply fails this test, and the plain base paste runs.
        if (getSelectedNodeType() == ExplorerTreeNodeType.DATASET_PARENT)
        {
            TreeViewTree tree = this.getmTree();
            TreeViewState.ZMarkedNode markedNode = this.getmMarkedNode();
            TreeViewNodeContent nodeContent = tree.getNodeContent(markedNode.mNodeSeqNo);
            if ((nodeContent instanceof HostedListWarehouseTreeNodeContent) && ((HostedListWarehouseTreeNodeContent) nodeContent).isDatasetSingleListMode())
            {
                // The marked list is replaced by its parent with the same mark type, so the base
                // paste below copies or moves the parent instead.
                String parentNodeSeqNo = tree.getParentSeqNo(markedNode.mNodeSeqNo);
                this.markNode(parentNodeSeqNo, markedNode.mType);
            }
        }

        return super.pasteMarkedNodeToSelectedNode(aCut);
    }

    /**
     * @param  aNodeSeqNo
     * @return the node type of the given node
     */
    public ExplorerTreeNodeType getTypeOfNode(String aNodeSeqNo)
    {
        // Tests run in order and the first match wins, so a content passing several instanceof
        // tests gets the earliest type; a seq no not in the tree yields null and any unmatched
        // content raises an Error.
        try
        {
            TreeViewTree tree = getmTree();
            TreeViewNodeContent nodeContent = tree.getNodeContent(aNodeSeqNo);

            // The content is looked up before the root test, so an unknown seq no reaches the
            // catch and yields null rather than ROOT.
            if (tree.isRoot(aNodeSeqNo))
            {
                return ExplorerTreeNodeType.ROOT;
            }
            // Job folders and the jobs-by-folders anchor both map to MAIL_JOB_PARENT; an anchor of
            // any other type goes on to the later tests.
            if (nodeContent instanceof JobFolderNodeContent ||
                (nodeContent instanceof ExplorerTreeAnchorNodeContent &&
                 ((ExplorerTreeAnchorNodeContent) nodeContent).mAnchorType == ExplorerTreeAnchorType.JOBS_BY_FOLDERS))
            {
                return ExplorerTreeNodeType.MAIL_JOB_PARENT;
            }

            if (nodeContent instanceof ReportsNodeContentBase)
            {
                return ExplorerTreeNodeType.REPORT_PARENT;
            }
            if ((nodeContent instanceof ReportFolderTreeAnchorNodeContent) ||
                (nodeContent instanceof ReportFolderNodeContent))
            {
                return ExplorerTreeNodeType.USER_DEFINED_REPORT_PARENT;
            }
            if (nodeContent instanceof ReportTreeNodeContent)
            {
                return ExplorerTreeNodeType.USER_DEFINED_REPORT;
            }
            if (nodeContent instanceof ReportDataSourceTreeNodeContent)
            {
                return ExplorerTreeNodeType.REPORT_DATA_SOURCE;
            }

            if (nodeContent instanceof RecipientRepositoryRootTreeRootNodeContent)
            {
                return ExplorerTreeNodeType.RECIPIENT_WAREHOUSE;
            }
            if (nodeContent instanceof DatasetsTreeAnchorNodeContent)
            {
                return ExplorerTreeNodeType.DATASET_PARENT;
            }
            if (nodeContent instanceof DatasetTreeAnchorNodeContent)
            {
                return ExplorerTreeNodeType.DATASET;
            }
            if (nodeContent instanceof HostedObjectCategoryNodeContent)
            {
                return ExplorerTreeNodeType.LIST_CATEGORY;
            }
            if (nodeContent instanceof HostedListWarehouseTreeNodeContent)
            {
                return ExplorerTreeNodeType.LIST;
            }
            if (nodeContent instanceof SubscribersListSegmentFolderNodeContent)
            {
                return ExplorerTreeNodeType.SEGMENT_FOLDER;
            }
            if (nodeContent instanceof SubscribersListSegmentTreeNodeContent)
            {
                return ExplorerTreeNodeType.SEGMENT;
            }
            if ((nodeContent instanceof LookupTableFolderTreeAnchorNodeContent) ||
                (nodeContent instanceof LookupTableFolderNodeContent))
            {
                return ExplorerTreeNodeType.LOOKUP_TABLE_PARENT;
            }
            if (nodeContent instanceof LookupTableTreeNodeContent)
            {
                return ExplorerTreeNodeType.LOOKUP_TABLE;
            }

            if ((nodeContent instanceof TargetGroupFolderTreeAnchorNodeContent) ||
                (nodeContent instanceof TargetGroupFolderNodeContent))
            {
                return ExplorerTreeNodeType.TARGET_GROUP_PARENT;
            }
            if (nodeContent instanceof TargetGroupNodeContent)
            {
                return ExplorerTreeNodeType.TARGET_GROUP;
            }

            if (nodeContent instanceof TemplateTreeRootNodeContent)
            {
                return ExplorerTreeNodeType.TEMPLATE_PARENT;
            }
            if ((nodeContent instanceof UserTemplateTreeAnchorNodeContent) ||
                (nodeContent instanceof UserTemplateFolderNodeContent))
            {
                return ExplorerTreeNodeType.USER_TEMPLATE_PARENT;
            }
            if (nodeContent instanceof UserTemplateNodeContent ||
                nodeContent instanceof UserDesignStationeryNodeContent)
            {
                return ExplorerTreeNodeType.USER_TEMPLATE;
            }
            if (nodeContent instanceof SystemTemplateTreeAnchorNodeContent)
            {
                return ExplorerTreeNodeType.SYSTEM_TEMPLATE_PARENT;
            }
            if (nodeContent instanceof SystemExpertTemplateNodeContent ||
                nodeContent instanceof SystemDesignStationeryNodeContent)
            {
                return ExplorerTreeNodeType.SYSTEM_TEMPLATE;
            }

            if ((nodeContent instanceof DropInFolderTreeAnchorNodeContent) ||
                (nodeContent instanceof DropInFolderNodeContent))
            {
                return ExplorerTreeNodeType.DROP_IN_PARENT;
            }
            if (nodeContent instanceof DropInTreeNodeContent)
            {
                return ExplorerTreeNodeType.DROP_IN;
            }

            if ((nodeContent instanceof SenderProfileFolderTreeAnchorNodeContent) ||
                (nodeContent instanceof SenderProfileFolderNodeContent))
            {
                return ExplorerTreeNodeType.SENDER_PROFILE_PARENT;
            }
            if (nodeContent instanceof SenderProfileTreeNodeContent)
            {
                return ExplorerTreeNodeType.SENDER_PROFILE;
            }

            // Any content class not listed above is treated as fatal, so each new content type
            // needs a branch here and a case in getExplorerSectionOfNode.
            throw new Error("Unhandled node content type: " + nodeContent.getClass());
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            // Callers get null for a node that no longer exists and must handle it themselves.
            return null;
        }
    }

    /**
     * @return the node type of the currently selected node
     */
    public ExplorerTreeNodeType getSelectedNodeType()
    {
        SelectedNode selectedNode = getmSelectedNode();
        // Null when nothing is selected or the selected node is no longer in the tree.
        return (selectedNode != null) ? getTypeOfNode(selectedNode.getmNodeSeqNo()) : null;
    }

    /**
     * Aborts the operation if the new node is filtered out by the tree's node content filter.
     *
     * @param aNodeSeqNo
     * @return the newly selected node
     *
     * @throws TreeViewTree.NodeNotFoundException if any node couldn't be found or the new node is filtered out
     *         by the tree's node content filter
     */
    @Override
    public synchronized SelectedNode selectNode(String aNodeSeqNo)
        throws TreeViewTree.NodeNotFoundException
    {
        // The cast requires the tree to be an ExplorerTree.
        ExplorerTree tree = (ExplorerTree)getmTree();
        Filter nodeContentFilter = tree.getNodeContentFilter();
        // A node hidden by the content filter is reported as not found, and the check runs before
        // the base selection, so the current selection stays as it was.
        if (nodeContentFilter != null &&
            !nodeContentFilter.isAllowed((ExplorerTree.ExplorerTreeViewNodeContent)tree.getNodeContent(aNodeSeqNo)))
        {
            throw new TreeViewTree.NodeNotFoundException();
        }
        // After the base selection, the panes and the session's explorer section are updated from
        // the new node before it is recorded.
        SelectedNode selectedNode = super.selectNode(aNodeSeqNo);

        modifyPanesAccordingToSelectedNode(selectedNode.getmNodeContent());
        setViewTypeForSelectedNodeSeqNo(aNodeSeqNo);

        if (mPreviouslySelectedNodes == null)
        {
            // legacy object needs initialization
            mPreviouslySelectedNodes = new EnumMap<ExplorerSection, String>(ExplorerSection.class);
        }
        // The section key is read from the session after setViewTypeForSelectedNodeSeqNo has set
        // it from this node, so the node is stored under its own section.
        mPreviouslySelectedNodes.put(ExplorerSection.get(mSession), aNodeSeqNo);

        return selectedNode;
    }

    public void setViewTypeForSelectedNodeSeqNo(String aSelectedNodeSeqNo)
    {
        // The session's explorer section is derived from the node's type; for example, a LIST node
        // sets WAREHOUSE.
        ExplorerSection explorerSection = getExplorerSectionOfNode(aSelectedNodeSeqNo);
        ExplorerSection.set(mSession, explorerSection);
    }

    public String getPreviouslySelectedNode(ExplorerSection explorerSection)
    {
        // Gives null when no node was recorded for the section or the recorded one is gone from
        // the tree; a stale entry stays in the map.
        String nodeSeqNo = (mPreviouslySelectedNodes != null) ? mPreviouslySelectedNodes.get(explorerSection) : null;
        if (nodeSeqNo != null)
        {
            try
            {
                getmTree().validateNodeExists(nodeSeqNo);
            }
            catch (TreeViewTree.NodeNotFoundException ex)
            {
                nodeSeqNo = null;
            }
        }

        return nodeSeqNo;
    }

    public ExplorerSection getExplorerSectionOfNode(String aSelectedNodeSeqNo)
    {
        // A null type from a missing node makes the switch below throw NullPointerException.
        ExplorerTreeNodeType nodeType = getTypeOfNode(aSelectedNodeSeqNo);

        ExplorerSection explorerSection;
        // Folder, anchor and leaf types of one area share a section, for example DATASET_PARENT,
        // SEGMENT and LIST all map to WAREHOUSE.
        switch (nodeType)
        {
            case ROOT:
                explorerSection = ExplorerSection.ROOT;
                break;
            case MAIL_JOB_PARENT:
                explorerSection = ExplorerSection.MAIL_JOBS;
                break;
            case REPORT_PARENT:
            case USER_DEFINED_REPORT_PARENT:
            case USER_DEFINED_REPORT:
            case REPORT_DATA_SOURCE:
                explorerSection = ExplorerSection.REPORTS;
                break;
            case RECIPIENT_WAREHOUSE:
            case DATASET_PARENT:
            case DATASET:
            case SEGMENT_FOLDER:
            case SEGMENT:
            case LIST_CATEGORY:
            case LIST:
                explorerSection = ExplorerSection.WAREHOUSE;
                break;
            case LOOKUP_TABLE_PARENT:
            case LOOKUP_TABLE:
                explorerSection = ExplorerSection.LOOKUP_TABLES;
                break;
            case TARGET_GROUP_PARENT:
            case TARGET_GROUP:
                explorerSection = ExplorerSection.TARGET_GROUPS;
                break;
            case TEMPLATE_PARENT:
            case USER_TEMPLATE_PARENT:
            case USER_TEMPLATE:
            case SYSTEM_TEMPLATE_PARENT:
            case SYSTEM_TEMPLATE:
                explorerSection = ExplorerSection.CONTENT_TEMPLATES;
                break;
            case DROP_IN_PARENT:
            case DROP_IN:
                explorerSection = ExplorerSection.DROP_INS;
                break;
            case SENDER_PROFILE_PARENT:
            case SENDER_PROFILE:
                explorerSection = ExplorerSection.SENDER_PROFILES;
                break;
            default:
                // Reached only by a node type constant that has no case above.
                throw new IncompatibleClassChangeError();
        }
        return explorerSection;
    }

    /**
     * Selects the node with the given content and adapts the explorer panes and view type to it.
     *
     * @param aNodeContent
     * @return the newly selected node
     *
     * @throws TreeViewTree.NodeNotFoundException if any node couldn't be found
     */
    @Override
    public synchronized SelectedNode selectNode(TreeViewNodeContent aNodeContent)
        throws TreeViewTree.NodeNotFoundException
    {
        // Unlike selectNode(String), this version applies no content filter and does not update
        // mPreviouslySelectedNodes.
        SelectedNode selectedNode = super.selectNode(aNodeContent);
        modifyPanesAccordingToSelectedNode(selectedNode.getmNodeContent());
        setViewTypeForSelectedNodeSeqNo(selectedNode.getmNodeSeqNo());

        return selectedNode;
    }

    public void modifyPanesAccordingToSelectedNode(TreeViewNodeContent aSelectedNodeContent)
    {
        // If either session attribute is missing, the method returns without changing any pane.
        ExplorerFrameState frameState = (ExplorerFrameState)mSession.getAttribute(ExplorerFrameState.SESSION_KEY);
        User user = (User) mSession.getAttribute(User.SESSION_KEY);
        if (frameState == null || user == null)
        {
            //session is probably invalid
            return;
        }

        // The top-left pane is set to the navigation tree first; the node content then prepares
        // the frame panes for the user.
        frameState.setTopLeftPane(ExplorerPaneContents.NAVIGATION_TREE);

        // Every selected content must be an ExplorerTreeViewNodeContent, or this cast throws
        // ClassCastException.
        ExplorerTree.ExplorerTreeViewNodeContent explorerTreeViewNodeContent =
                (ExplorerTree.ExplorerTreeViewNodeContent)aSelectedNodeContent;
        explorerTreeViewNodeContent.prepareExplorerFramePanes(user, frameState);
    }

    public boolean isAnchorOfTypeSelected(ExplorerTreeAnchorType anExplorerTreeAnchorType)
    {
        // Requires a current selection; with none, this line throws NullPointerException.
        String selectedNodeSeqNo = getmSelectedNode().getmNodeSeqNo();
        try
        {
            return ((ExplorerTree)getmTree()).isExplorerTreeAnchorOfType(selectedNodeSeqNo, anExplorerTreeAnchorType);
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            // A selected node missing from the tree counts as not being an anchor of the given
            // type.
            return false;
        }
    }

    /**
     * Verifies that all references in the selected node are still valid.
     */
    public String verifySelectedNodeBeforeView(HttpSession session)
            throws InvalidUsageException, InternalServerException
    {
        SelectedNode selectedNode = getmSelectedNode();
        // A missing selection or a node no longer in the tree both lead to the deleted-node error
        // path.
        if (selectedNode == null || !getmTree().containsNode(selectedNode.getmNodeSeqNo()))
        {
            return handleDeletedNode();
        }

        ExplorerTree.ExplorerTreeViewNodeContent explorerTreeViewNodeContent =
                (ExplorerTree.ExplorerTreeViewNodeContent) selectedNode.getmNodeContent();
        // The content checks its own references and decides the returned view path.
        return explorerTreeViewNodeContent.verifyNodeReferencesBeforeView(session);
    }

    public String handleDeletedNode()
    {
        // The message key is passed on to the error page in the returned path.
        return showErrorPageAndSelectNextExistingNodeInPath("explorer/navigationPane.err.nodeHasBeenDeleted");
    }

    public String handleInsufficientRights()
    {
        // Same handling as a deleted node, with the insufficient-rights message key.
        return showErrorPageAndSelectNextExistingNodeInPath("app.err.insufficientRights");
    }

    public String showErrorPageAndSelectNextExistingNodeInPath(String anErrorKey)
    {
        try
        {
            // Goes through the overriding selectNode(String), so the filter, panes, section and
            // per-section record all apply; a filtered or missing node becomes an Error.
            selectNode(getSeqNoOfNextExistingNodeInPath());
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            throw new Error("Unable to adjust tree selection", ex);
        }

        // Called only after the new selection is in place.
        adaptExternalTreeChanges();

        // show the explorer frameset's error page
        return "/JSP/errorJSP.jsp?errorConfirmForward=explorer&errorMessageKey=" + anErrorKey;
    }
}
