/*
 * Represents a folder that groups sender profiles in the explorer tree. It holds only a folder
 * name, which serves as its label, its compare attribute and its equality key, and it references
 * no stored object. Folders accept further folders and sender profile nodes as children, and may
 * sit only under another folder or the sender profile tree root. Viewing a folder requires the
 * PROFILES user right: verifyNodeReferencesBeforeView reports a missing right as an error URL, and
 * prepareNodeForView turns that URL into a NodeNotFoundException. New folders get a unique default
 * name by retrying creation with a growing numeric suffix.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SenderProfileFolderNodeContent extends NodeContent implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren, ExplorerTree.ExplorerTreeViewFolderNodeContent {

    private static final long serialVersionUID = 8381789351826097467L;

    /**
     * Used for getmLabel, getCompareAttribute and equals, so changing it through setFolderName or
     * setCompareAttribute renames the node and changes its identity at once.
     */
    private String mFolderName;

    public SenderProfileFolderNodeContent(String folderName) {
        mFolderName = folderName;
    }

    @Override
    public void setFolderName(final String folderName) {
        mFolderName = folderName;
    }

    @Override
    public String getFolderName() {
        return mFolderName;
    }

    @Override
    public void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
        // nothing is referenced
    }

    @Override
    public boolean hasContextMenu() {
        return true;
    }

    @Override
    public boolean isDoubleClickStartsEdit() {
        return false;
    }

    @Override
    public boolean isNodeAllowedForDrag() {
        return true;
    }
    
    @Override
    public boolean isNodeAllowedForCopy() {
        return true;
    }
    
    @Override
    public boolean isNodeAllowedForCopySubTree() {
        return true;
    }
    
    @Override
    public boolean isNodeAllowedForMove() {
        return true;
    }

    @Override
    public boolean isNodeCapableOfMoreChildren() {
        return true;
    }

    @Override
    public int getOrderValue() {
        // Sender profile nodes return 1 here, so folders and profiles always carry different order
        // values.
        return 0;
    }

    @Override
    public void makeCompareAttributeUniqueInParent(TreeViewNode newChild, TreeViewNode oldChild, HttpSession session, boolean userConfirmedRename) throws InternalServerException {
        // Unlike sender profile nodes, folders hand name clashes to the shared ExplorerTree
        // helper, passing on whether the user already confirmed a rename.
        ExplorerTree.makeCompareAttributeUniqueInParent(newChild, oldChild, session, userConfirmedRename);
    }

    @Override
    public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {
        // Folders accept only another folder or the tree root as parent; an explorer anchor node,
        // which sender profile nodes accept, is rejected here.
        if ((!(parentContent instanceof SenderProfileFolderNodeContent)) && (!(parentContent instanceof SenderProfileFolderTree.RootNodeContent))) {
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }

    /**
     * verifies that the user has sufficient rights to view the node;
     * returns null or an error message URL
     */
    @Override
    public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException {
        User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        String errorMessageURL = null;
        if (!user.hasUserRight(UserRightType.PROFILES)) {
            errorMessageURL = "/JSP/errorJSP.jsp?errorConfirmForward=home&errorMessageKey=app.err.insufficientRights";
        }
        // On a missing right, the selection is first moved to the next node in the path that still
        // exists, so the tree no longer points at a folder the user may not view.
        if (errorMessageURL != null) {
            ExplorerTreeViewState aTree = ExplorerTreeUtil.getTreeViewFromSession(session);
            try {
                aTree.selectNode(aTree.getSeqNoOfNextExistingNodeInPath());
            }
            catch (TreeViewTree.NodeNotFoundException e) {
                // A failed selection move is reported as a server error instead of returning the
                // error URL.
                throw new InternalServerException("Unable to adjust tree selection", e);
            }
            // Runs after the selection change so the tree view takes it over.
            aTree.adaptExternalTreeChanges();
        }
        return errorMessageURL;
    }

    @Override
    public void prepareExplorerFramePanes(User currentUser, ExplorerFrameState frameState) {
        frameState.setTopRightPane(ExplorerPaneContents.SENDER_PROFILE_FOLDER);
        frameState.setBottomPane(ExplorerPaneContents.EMPTY);
    }

    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
        // Any error URL means the node must not be shown; a permitted folder returns no read/write
        // target because it references nothing to lock.
        if (verifyNodeReferencesBeforeView(session) != null) {
            throw new TreeViewTree.NodeNotFoundException();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toExplorerTreeJavaScriptProperties() {
        // For example: "myType" : "SenderProfileFolderNodeContent","supportedChildTypes" :
        // ["SenderProfileFolderNodeContent","SenderProfileTreeNodeContent"],"datasetSeqNo" : null.
        return "\"myType\" : \"" + getClass().getSimpleName()
             + "\",\"supportedChildTypes\" : [" + "\"" + getClass().getSimpleName() + "\"" + ","
                                                + "\"" + SenderProfileTreeNodeContent.class.getSimpleName() + "\"" + "]"
             + ",\"datasetSeqNo\" : null";
    }

    @Override
    public String getmLabel(ResourceBundle bundle) {
        return mFolderName;
    }

    @Override
    public String getImageKey(TreeViewState treeState, String nodeKey) {
        String imageKey;
        // Expanded folders get the open-folder icon, collapsed ones the closed icon.
        if (treeState.isNodeOpen(nodeKey)) {
            imageKey = "svg:tree.senderProfileFolderOpen";
        }
        else {
            imageKey = "svg:tree.senderProfileFolder";
        }
        return imageKey;
    }

    @Override
    public String getCompareAttribute() {
        return getFolderName();
    }

    @Override
    public void setCompareAttribute(String compareAttribute) {
        setFolderName(compareAttribute);
    }

    @Override
    public Object clone() {
        // The copy shares only the folder name string; no other state is copied.
        return new SenderProfileFolderNodeContent(mFolderName);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SenderProfileFolderNodeContent) {
            SenderProfileFolderNodeContent castO = (SenderProfileFolderNodeContent) o;
            // Two folders are equal whenever their names are equal, wherever they sit in the tree.
            return castO.mFolderName.equals(mFolderName);
        }
        return false;
    }

    @Override
    public String createNewChild(HttpServletRequest request, TreeViewState treeState, String parentKey) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {
        // The new folder is created as a child of whatever node treeState has selected; parentKey
        // is not used.
        return SenderProfileFolderNodeContent.createUniquelyNamedSenderProfileFolderNode(request, treeState);
    }

    public static String createUniquelyNamedSenderProfileFolderNode(HttpServletRequest request, TreeViewState treeState) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
        ResourceBundle bundle = LUIMain.getBundle(request.getSession());
        String defaultName = bundle.getString("explorer/navigationPane.msg.defaultNameOfNewSenderProfileFolder");
        // The suffix starts at 1 and is raised before its first use, so retries are numbered from
        // 2.
        int suffix = 1;
        String curName = defaultName;
        // Loops until a creation succeeds; any exception other than a duplicate name leaves the
        // loop and propagates. Example: with default name "N" taken and "N (2)" taken, the third
        // attempt creates "N (3)" and returns its key.
        while (true) {
            SenderProfileFolderNodeContent content = new SenderProfileFolderNodeContent(curName);
            try {
                return treeState.createChildOfSelectedNode(content);
            }
            catch (TreeViewNode.DuplicateSiblingCompareAttributeException e) {
                suffix ++;
                curName = defaultName + " (" + suffix + ")";
            }
        }
    }

}
