/*
 * Abstract tree-node content for a reports entry in an explorer tree. It takes its label from a
 * resource bundle, forbids copy, drag, move, cloning and edit on double click, and treats every
 * instance as equal to every other. Before the node is shown, prepareNodeForView puts selection
 * tree states for job folders and for warehouses into the session where they are missing, then
 * sets the application area to system report. Subclasses pass in the order value through the
 * constructor, and getOrderValue returns it.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SelectJobSubsetAction;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.HostedObjectSelectionTreeViewState;
import com.mitevik.lui.model.JobFolderSelectionTreeViewState;
import com.mitevik.lui.model.RecipientWarehouseTree;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public abstract class ReportsNodeContentBase extends NodeContent implements ExplorerTree.ExplorerTreeViewNodeContent {

    protected int mOrderValue;

    protected ReportsNodeContentBase(int inOrderValue) {
        mOrderValue = inOrderValue;
    }

    /**
     * For non-admin users, stores a tree view state under the definition's main session key and
     * another under its popup-dialog key, each created only while that key is unset, so states
     * already in the session are kept. The JOBS_TREE type gets job-folder states on the user's
     * shared jobs tree; any other type gets hosted-object states on a warehouse tree built over
     * the user's datasets.
     */
    public static void prepareFolderTreeView(HttpSession inSession, SelectJobSubsetAction.JobSubsetDefinitionTree inTree) throws InvalidUsageException, InternalServerException {
        User user = (User)LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
        // The trees are not prepared for admins.
        if (!user.isAdmin()) {
            if (inTree.mTreeType == SelectJobSubsetAction.TreeType.JOBS_TREE) {
                // Job folders use the shared "Jobs" tree.
                TreeViewTree jobTree = ScopeSharedTreeType.JOBS.get(user);
                // Main and popup keys each get their own state object, but both wrap the same tree
                // instance from this call.
                if (inSession.getAttribute(inTree.mTreeSessionKey) == null) {
                    inSession.setAttribute(inTree.mTreeSessionKey, new JobFolderSelectionTreeViewState(jobTree, inSession, LUIMain.getBundle(inSession)));
                }
                if (inSession.getAttribute(inTree.mPopupDialogTreeSessionKey) == null) {
                    inSession.setAttribute(inTree.mPopupDialogTreeSessionKey, new JobFolderSelectionTreeViewState(jobTree, inSession, LUIMain.getBundle(inSession)));
                }
            } else {
                // Built on every non-admin call of this branch, even when both session keys are
                // already set.
                RecipientWarehouseTree warehouseTree = new RecipientWarehouseTree(DatasetsTree.getForScope(user), user);
                if (inSession.getAttribute(inTree.mTreeSessionKey) == null) {
                    inSession.setAttribute(inTree.mTreeSessionKey, new HostedObjectSelectionTreeViewState(warehouseTree, inSession, LUIMain.getBundle(inSession)));
                }
                if (inSession.getAttribute(inTree.mPopupDialogTreeSessionKey) == null) {
                    inSession.setAttribute(inTree.mPopupDialogTreeSessionKey, new HostedObjectSelectionTreeViewState(warehouseTree, inSession, LUIMain.getBundle(inSession)));
                }
            }
        }
    }

    /**
     * @return null to permit the view
     */
    @Override
    public String verifyNodeReferencesBeforeView(HttpSession inSession) throws InvalidUsageException, InternalServerException {
        return null;
    }

    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession inSession) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException{
        // Prepare the TreeViewStates for selecting jobs folders and warehouses if they are missing in the session.

        prepareFolderTreeView(inSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE);
        prepareFolderTreeView(inSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_WAREHOUSE_TREE);

        ApplicationArea.set(inSession, ApplicationArea.SYSTEM_REPORT);
        return null;
    }

    @Override
    public synchronized String getmLabel(ResourceBundle aBundle) {
        // Every subclass shows the same bundle key unless it overrides this.
        return aBundle.getString("explorer/navigationPane.msg.reports");
    }

    @Override
    public boolean isDoubleClickStartsEdit() {
        return false;
    }

    /**
     * does nothing.
     */
    public synchronized void deleteReferencedObjects(HttpSession aSession)
            throws InternalServerException, TreeViewNode.InnerContentException{
    }

    public synchronized int getOrderValue() {
        return mOrderValue;
    }

    /**
     * does nothing.
     */
    public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent aParentContent) throws TreeViewNode.ChildInvalidInParentException {
    }


    @Override
    public boolean equals(final Object inObject){
        // True for any ReportsNodeContentBase, whatever its subclass or order value.
        return inObject instanceof ReportsNodeContentBase;
    }

    /**
     * All instances are equal, so all share one hash code.
     */
    @Override
    public int hashCode(){
        return ReportsNodeContentBase.class.hashCode();
    }


    @Override
    public synchronized String getCompareAttribute() {
        // The same empty string for every instance.
        return "";
    }


    @Override
    public synchronized boolean isNodeAllowedForCopy() {
        return false;
    }

    public boolean isNodeAllowedForCopySubTree() {
        return false;
    }

    @Override
    public boolean isNodeAllowedForDrag() {
        return false;
    }

    @Override
    public synchronized boolean isNodeAllowedForMove() {
        return false;
    }

    @Override
    public boolean hasContextMenu() {
        return true;
    }

    @Override
    public synchronized Object clone(){
        // Always throws, so a node can't be duplicated by cloning either.
        throw new UnsupportedOperationException();
    }
}
