/*
 * Supplies the tree node content for a folder in the user-template explorer tree. Its only state
 * is a folder name, which serves as the label, the compare attribute for sibling uniqueness and
 * the basis of equals. A folder may sit only under another folder, the user-template root or the
 * user-template anchor, and it reports to the browser script which node types it accepts as
 * children. Viewing a folder requires the content-templates right. A new folder takes a localized
 * default name and gets a numeric suffix until the tree accepts it.
 */
package com.mitevik.lui.templates.model.it028;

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
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.model.SystemDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.SystemExpertTemplateNodeContent;
import com.mitevik.lui.templates.model.UserTemplateTreeAnchorNodeContent;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserTemplateFolderNodeContent extends NodeContent
        implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren, ExplorerTree.ExplorerTreeViewFolderNodeContent {

    private static final long serialVersionUID = 5823702512706217422L;

    /**
     * The name doubles as label, compare attribute and equality key, so renaming through
     * setCompareAttribute changes all three.
     */
    private String mFolderName;

    public UserTemplateFolderNodeContent(String folderName) {
        mFolderName = folderName;
    }

    @Override
    public void setFolderName(String name) {
        mFolderName = name;
    }

    @Override
    public boolean hasContextMenu() {
        return true;
    }

    @Override
    public boolean isDoubleClickStartsEdit() {
        return false;
    }

    /**
     * Left empty because a folder refers to no stored object and has nothing to delete.
     */
    public void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
    }

    @Override
    public boolean isNodeAllowedForDrag() {
        return true;
    }

    @Override
    public boolean isNodeAllowedForCopy() {
        return true;
    }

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

    /**
     * Returns 0, while UserTemplateNodeContent returns 1.
     */
    public int getOrderValue() {
        return 0;
    }

    @Override
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * Sibling name uniqueness is delegated to the shared ExplorerTree logic.
     */
    public void makeCompareAttributeUniqueInParent(TreeViewNode parent, TreeViewNode child, HttpSession session, boolean simulateOnly) throws InternalServerException {
        ExplorerTree.makeCompareAttributeUniqueInParent(parent, child, session, simulateOnly);
    }

    public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {
        // The only accepted parents are a folder, the user-template root and the user-template
        // anchor; any other parent is refused with an exception.
        if (
                !(parentContent instanceof UserTemplateFolderNodeContent)
                        &&
                        !(parentContent instanceof UserTemplateTree.RootNodeContent)
                        &&
                        !(parentContent instanceof UserTemplateTreeAnchorNodeContent)
                ) {
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }

    @Override
    public String verifyNodeReferencesBeforeView(HttpSession httpSession) throws InvalidUsageException, InternalServerException {
        User user = (User) LUIMain.getFromSessionSafely(httpSession, User.SESSION_KEY);
        // A null result means the folder may be shown. Without the content-templates right, the
        // tree view's insufficient-rights result is returned instead.
        if (!user.hasUserRight(UserRightType.CONTENT_TEMPLATES)) {
            return ExplorerTreeUtil.getTreeViewFromSession(httpSession).handleInsufficientRights();
        }
        return null;
    }

    @Override
    public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState) {
        frameState.setTopRightPane(ExplorerPaneContents.USER_TEMPLATE_FOLDER);
        frameState.setBottomPane(ExplorerPaneContents.EMPTY);
    }

    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession httpSession) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
        // Any non-null verification result becomes NodeNotFoundException. A folder has no lock
        // target, so null is returned.
        if (verifyNodeReferencesBeforeView(httpSession) != null) {
            throw new TreeViewTree.NodeNotFoundException();
        }

        return null;
    }

    @Override
    public String toExplorerTreeJavaScriptProperties() {
        // Builds object properties for the tree script, for example "myType" :
        // "UserTemplateFolderNodeContent", followed by the five child types this folder accepts,
        // which include folders themselves.
        return "\"myType\" : \"" + getClass().getSimpleName() + "\"," +
                "\"supportedChildTypes\" : [" + "\"" + getClass().getSimpleName() + "\",\"" +
                UserTemplateNodeContent.class.getSimpleName() + "\",\"" +
                UserDesignStationeryNodeContent.class.getSimpleName() + "\",\"" +
                SystemExpertTemplateNodeContent.class.getSimpleName() + "\",\"" +
                SystemDesignStationeryNodeContent.class.getSimpleName() + "\"" +
                "]," +
                "\"datasetSeqNo\" : null";
    }

    @Override
    public String getmLabel(ResourceBundle resourceBundle) {
        return mFolderName;
    }

    @Override
    public synchronized String getImageKey(TreeViewState pState, String pNodeId) {
        // The open or closed icon is chosen from the tree state for this node id.
        if (pState.isNodeOpen(pNodeId)) return "svg:tree.templateFolderOpen";
        return "svg:tree.templateFolder";
    }

    @Override
    public String getCompareAttribute() {
        return mFolderName;
    }

    @Override
    public void setCompareAttribute(String compareAttribute) {
        setFolderName(compareAttribute);
    }

    @Override
    public Object clone() {
        // The copy shares only the name string.
        return new UserTemplateFolderNodeContent(mFolderName);
    }

    @Override
    public boolean equals(Object o) {
        // Two folders are equal when they have the same class and the same name.
        return (this.getClass() == o.getClass() && ((UserTemplateFolderNodeContent) o).mFolderName.equals(mFolderName));
    }

    /*
     * Creates a new folder node as child of the selected node.
     */
    @Override
    public String createNewChild(HttpServletRequest request, TreeViewState treeViewState, String unknown) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {
        return createUniquelyNamedFolderNode(request, treeViewState);
    }

    public static String createUniquelyNamedFolderNode(HttpServletRequest request, TreeViewState treeViewState) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
        /*
         * Add an empty folder node. If a folder of same name already exists, append
         * a sequence number in parentheses to the name, and try again.
         * As soon as the creation works out, return the ID of the new node.
         */
        final ResourceBundle resourceBundle = LUIMain.getBundle(request.getSession());
        // The localized default name is the base for every attempt.
        final String msgDefaultName = resourceBundle.getString("explorer/navigationPane.msg.defaultNameOfNewTemplateFolder");
        int sequenceNo = 1;
        String folderName = msgDefaultName;

        // The loop ends only on a successful creation or on an exception other than a duplicate
        // sibling. With a default name D, it tries D, then D (2), then D (3), and so on.
        while (true) {
            UserTemplateFolderNodeContent folderNodeContent = new UserTemplateFolderNodeContent(folderName);

            try {
                return treeViewState.createChildOfSelectedNode(folderNodeContent);
            } catch (TreeViewNode.DuplicateSiblingCompareAttributeException e) {
                // sequenceNo starts at 1 and is incremented before use, so the first suffix is
                // (2).
                sequenceNo++;
                folderName = msgDefaultName + " (" + sequenceNo + ')';
            }
        }
    }
}
