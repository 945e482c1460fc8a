/*
 * Lets the user pick a source dataset from a tree and copy its member-area layout customization
 * into the current list container. The two prepare actions build a copy-source tree anchored at
 * the current dataset and store its TreeViewState in the session under SELECTION_TREE_SESSION_KEY,
 * with the root node selected. The Ajax actions selectNode, openNode and closeNode read that state
 * back, change it and reprint the tree. copy reads the selected node from the same session entry,
 * so a prepare action must have run earlier in the session. Both copy and cancel end with the
 * "redirectToOverview" result.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedObjectCopySourceSelectionTree;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;

import java.util.Vector;

public class CopyLayoutCustomizationAction
    extends LUIStruts2ModelDrivenAction<CopyLayoutCustomizationViewData>
{
    /**
     * The key is built from the class's simple name, giving
     * "CopyLayoutCustomizationAction.selectionTreeSessionKey". Every method that reads or writes
     * the tree state uses this same key.
     */
    public static final String SELECTION_TREE_SESSION_KEY =
        CopyLayoutCustomizationAction.class.getSimpleName() + ".selectionTreeSessionKey";

    @Override
    protected CopyLayoutCustomizationViewData createNewViewData()
        throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
    {
        return new CopyLayoutCustomizationViewData(LUIMain.getBundle(mSession));
    }

    public String prepareForCopyFullDatasetCustomization()
    {
        return execute(() ->
        {
            prepareSelectionTree();
            return "select";
        });
    }

    /**
     * This does the same steps as prepareForCopyFullDatasetCustomization. Each call replaces the
     * session tree, so any earlier selection is discarded.
     */
    public String prepareForCopyFullListCustomization()
    {
        return execute(() ->
        {
            prepareSelectionTree();
            return "select";
        });
    }

    public String select()
    {
        // This only returns the "input" result, because the tree state is already in the session
        // from a prepare action.
        return execute(() -> "input");
    }

    public String selectNode()
    {
        return executeAjax(result ->
        {
            TreeViewState selectionTree =
                (TreeViewState)LUIMain.getFromSessionSafely(mSession, SELECTION_TREE_SESSION_KEY);
            // An unknown or stale sequence number from the request falls back to the root node
            // instead of failing, so the reply still carries a tree with a selection.
            try
            {
                selectionTree.selectNode(mViewData.getSelectedNodeSeqNo());
            }
            catch(TreeViewTree.NodeNotFoundException e)
            {
                selectRootNode(selectionTree);
            }

            printSelectionTree(selectionTree, result);
        });
    }

    public String openNode()
    {
        return executeAjax(result ->
        {
            TreeViewState selectionTree = (TreeViewState)
                LUIMain.getFromSessionSafely(mSession, SELECTION_TREE_SESSION_KEY);
            try
            {
                selectionTree.openNode(mViewData.getSelectedNodeSeqNo());
            }
            catch(TreeViewTree.NodeNotFoundException e)
            {
                selectRootNode(selectionTree);
            }

            printSelectionTree(selectionTree, result);
        });
    }

    public String closeNode()
    {
        return executeAjax(result ->
        {
            TreeViewState selectionTree = (TreeViewState)
                LUIMain.getFromSessionSafely(mSession, SELECTION_TREE_SESSION_KEY);
            try
            {
                selectionTree.closeNode(mViewData.getSelectedNodeSeqNo());
            }
            catch(TreeViewTree.NodeNotFoundException e)
            {
                selectRootNode(selectionTree);
            }

            printSelectionTree(selectionTree, result);
        });
    }

    public String copy()
    {
        return execute(() ->
        {
            copyDatasetCustomization();
            return "redirectToOverview";
        });
    }

    public String cancel()
    {
        return execute(() -> "redirectToOverview");
    }

    /**
     * Prepares the user-selectable tree of copy sources and stores its state in the session.
     *
     * @throws InternalServerException error
     */
    private void prepareSelectionTree()
        throws InternalServerException, InvalidUsageException
    {
        // Looks up the anchor node of the list container held under ListContainer.SESSION_KEY in
        // the user's datasets tree. Its sequence number tells the copy-source tree which dataset
        // is the current one.
        DatasetsTree pmt = DatasetsTree.getForScope(mCurrentUser);
        ListContainer lc = (ListContainer)LUIMain.getFromSessionSafely(mSession, ListContainer.SESSION_KEY);
        String ds_sequence_no = pmt.getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(lc));

        TreeViewState ts = new TreeViewState(
            new HostedObjectCopySourceSelectionTree(
                mCurrentUser,
                ds_sequence_no,// anchor node of the current dataset
                pmt),
            mSession,
            mBundle);
        // This overwrites any tree state left by an earlier prepare, so the Ajax actions and copy
        // all work on this new tree.
        mSession.setAttribute(SELECTION_TREE_SESSION_KEY, ts);// store selection tree state in user session

        // at first access, default is to select root node
        selectRootNode(ts);
    }

    /**
     * Invoked by different actions to regenerate and print page block needed for rendering the selection tree.
     *
     * @param pTs selection tree state
     * @param printWriter collector of content to output
     */
    private void printSelectionTree(TreeViewState pTs, DataAjaxResult printWriter)
        throws InternalServerException
    {
        HostedObjectCopySourceSelectionTree.Printer printer =
            new HostedObjectCopySourceSelectionTree.Printer(pTs, mResponse, mBundle, mRequest);
        // The printer renders the tree into the collected Ajax result, and that result is then
        // written to the HTTP response.
        printer.printTree(printWriter, mRequest);

        AjaxActionBase.writeResultToResponse(mResponse, printWriter);
        printWriter.writeOk();
    }

    /**
     * Copies the member-area layout customization of the dataset selected in the selection tree
     * into the current dataset (list).
     *
     * @throws InvalidUsageException invalid selection
     * @throws InternalServerException error
     * @throws Struts2Action.StepFailedException source dataset has been deleted
     */
    private void copyDatasetCustomization()
        throws InvalidUsageException, InternalServerException, Struts2Action.StepFailedException
    {
        // The copy target comes from the CustomizationSettings in the session, not from the
        // ListContainer.SESSION_KEY entry used by prepareSelectionTree.
        CustomizationSettings cs =
            (CustomizationSettings)mSession.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
        ListContainer clc_current = cs.getListContainer();

        // source dataset
        TreeViewState ts = (TreeViewState)LUIMain.getFromSessionSafely(mSession, SELECTION_TREE_SESSION_KEY);
        // This expects the selected node to hold a DatasetTreeAnchorNodeContent; any other content
        // is reported as invalid usage.
        Object selectedContent = ts.getmSelectedNode().getmNodeContent();
        if(!(selectedContent instanceof DatasetTreeAnchorNodeContent))
        {
            throw new InvalidUsageException("Selected node is not a dataset.");
        }
        DatasetTreeAnchorNodeContent dtanc_source = (DatasetTreeAnchorNodeContent)selectedContent;

        // Inside the gatekeeper, the source is fetched from the list container cache by the
        // dataset sequence number. A null result means the dataset no longer exists; it is
        // reported as an action error and the step fails with StepFailedException.
        try(Gatekeeper ignored = LUIMain.GATEKEEPER.enter())
        {
            ListContainer clc_source =
                LUIMain.getListContainerCache().getEntry(mCurrentUser, dtanc_source.getDatasetSeqNo());
            if(clc_source == null)
            {
                addActionError(getText("hosted/customization/copy.err.datasetHasBeenDeleted"));
                throw new Struts2Action.StepFailedException();
            }

            // Three locks are taken in this order: the user's multi-container lock, a write lock
            // on the target and a read lock on the source. Try-with-resources releases them in
            // reverse order once the copy and store are done.
            try(Sync.Lock
                    ignored1 = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, mCurrentUser);
                    Sync.Lock
                    ignored2 = Sync.getWriteLock(clc_current);
                    Sync.Lock
                    ignored3 = Sync.getReadLock(clc_source))
            {
                // member-area
                MemberAreaLayoutCustomization macfc_source = clc_source.getmMemberAreaCustomization();// shortcut
                // When the source has no member-area customization, the target's customization is
                // cleared, so the target ends up matching the source.
                if(macfc_source == null)
                {
                    clc_current.setmMemberAreaCustomization(null);
                }
                else
                {
                    Vector<HostedObjectChangeType> migrationFlags = new Vector<>();

                    // The LINKED_TO_WA_CHANGED flag is passed to copyDraftFromOther only when
                    // source and target differ in isLinkedToWA, for example a linked source and an
                    // unlinked target.
                    if(clc_current.isLinkedToWA() != clc_source.isLinkedToWA())
                    {
                        migrationFlags.add(HostedObjectChangeType.LINKED_TO_WA_CHANGED);
                    }

                    MemberAreaLayoutCustomization macfc_current =
                        clc_current.getmMemberAreaCustomization();
                    // The target customization is created on demand and attached to the container
                    // before the draft is copied into it.
                    if(macfc_current == null)
                    {
                        macfc_current = new MemberAreaLayoutCustomization(clc_current);
                        clc_current.setmMemberAreaCustomization(macfc_current);
                    }

                    // update draft versions
                    clc_current.convertDraftToCurrentDefaultLayoutVersion();

                    // copy the draft
                    macfc_current.copyDraftFromOther(macfc_source, migrationFlags);
                }

                // Both branches end here: the container is stored for the user and its page block
                // content is reset while all three locks are still held.
                clc_current.store(mCurrentUser);
                clc_current.resetPageBlockContent();// reset page block content
            }
        }
    }

    /**
     * Selects the tree's root node and copies its sequence number into the view data, so the
     * rendered page and later requests refer to the same node.
     */
    private void selectRootNode(TreeViewState pTs)
    {
        try
        {
            String root_seq = pTs.getmTree().getmRootSeqNo();
            pTs.selectNode(root_seq);
            mViewData.setSelectedNodeSeqNo(root_seq);
        }
        catch(TreeViewTree.NodeNotFoundException e)
        {
            // The root node is expected to always be found in its own tree, so a
            // NodeNotFoundException here is rethrown as an Error rather than handled.
            throw new Error("Can not happen.", e);
        }
    }
}
