/*
 * Tree-node content for a drop-in folder in the explorer tree. It holds only a folder name, which
 * serves as the label, the compare attribute for sibling uniqueness and the equality key. A folder
 * accepts children and may be dragged, copied and moved, but only under another folder, a drop-in
 * anchor or the drop-in tree root. Viewing needs the session user's DROP_INS right;
 * prepareNodeForView turns any refusal from verifyNodeReferencesBeforeView into
 * NodeNotFoundException. New children made through createNewChild are folders, renamed with a
 * counter until the tree accepts them.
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
import com.mitevik.lui.model.DropInFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DropInFolderNodeContent extends NodeContent
	implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren,
			   ExplorerTree.ExplorerTreeViewFolderNodeContent {

	private static final long serialVersionUID = -3172779727473287855L;
	/**
	 * Used as label, compare attribute and equality key, so a rename through setCompareAttribute
	 * also changes what sibling-uniqueness checks compare.
	 */
	private String mFolderName;

	public DropInFolderNodeContent(String folderName) {
		super();
		mFolderName = folderName;
	}

	@Override
	public void setFolderName(String folderName) {
		mFolderName = folderName;
	}

	@Override
	public String getFolderName() {
		return mFolderName;
	}

	/**
	 * Left empty: removing a folder node deletes nothing outside the tree.
	 */
	public void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
	}

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public boolean isNodeAllowedForDrag() {
		return true;
	}

	@Override
	public boolean isDoubleClickStartsEdit() {
		return false;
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

	public void makeCompareAttributeUniqueInParent(TreeViewNode node, TreeViewNode otherNode, HttpSession session, boolean allowRenaming) throws InternalServerException {
		// Passes straight to the shared ExplorerTree logic, with allowRenaming unchanged.
		ExplorerTree.makeCompareAttributeUniqueInParent(node, otherNode, session, allowRenaming);
	}

	/**
	 * Folders may nest in folders or sit under a drop-in anchor or the tree root; any other
	 * parent, including null (instanceof is false for null), throws.
	 */
	public void validateConsistencyWithParentContent(TreeViewNodeContent parent) throws TreeViewNode.ChildInvalidInParentException {
		if (	!(parent instanceof DropInFolderNodeContent) &&
				!(parent instanceof DropInFolderTreeAnchorNodeContent) &&
				!(parent instanceof DropInFolderTree.RootNodeContent) ) {
			throw new TreeViewNode.ChildInvalidInParentException(parent);
		}
	}

	@Override
	public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException {

		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

		// If the user does not have rights to view drop-ins, show an error message
		if (!user.hasUserRight(UserRightType.DROP_INS)) {
			// A non-null return means the node must not be shown; null means viewing may go on.
			return ExplorerTreeUtil.getTreeViewFromSession(session).handleInsufficientRights();
		}

		return null;
	}

	/**
	 * Sets <code>ExplorerPaneContents.DROP_IN_FOLDER</code> and <code>ExplorerPaneContents.EMPTY</code> for
	 * the top-right and bottom pane, respectively.
	 * @param user User making request
	 * @param frameState The view state to modify if needed
	 */
	@Override
	public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState) {
		frameState.setTopRightPane(ExplorerPaneContents.DROP_IN_FOLDER);
		frameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		// No lock target is needed for a folder, so null is returned once the rights check passes.
		if (verifyNodeReferencesBeforeView(session) != null) {
			throw new TreeViewTree.NodeNotFoundException();
		}
		return null;
	}

	@Override
	public String toExplorerTreeJavaScriptProperties() {
		// The fragment names this class and DropInTreeNodeContent as child types, matching the
		// parent checks in both classes; concatenating null writes the literal null for
		// datasetSeqNo.
		return 	"\"myType\" : \"" + this.getClass().getSimpleName() + "\"," +
				"\"supportedChildTypes\" : [\"" +
					this.getClass().getSimpleName() +
					"\",\"" + DropInTreeNodeContent.class.getSimpleName() + "\"]," +
				"\"datasetSeqNo\" : " + null;
	}

	@Override
	public String getmLabel(ResourceBundle rb) {
		return mFolderName;
	}

	@Override
	public String getImageKey(TreeViewState state, String nodeKey) {
		// The icon depends on whether this node key is open in the given tree state.
		if (state.isNodeOpen(nodeKey)) {
			return "svg:tree.dropInsFolderOpen";
		} else {
			return "svg:tree.dropInsFolder";
		}
	}

	@Override
	public String getCompareAttribute() {
		return mFolderName;
	}

	@Override
	public void setCompareAttribute(String newName) {
		setFolderName(newName);
	}
	
	@Override
	public Object clone() {
		// Only the name is carried over, since it is the folder's whole state.
		return new DropInFolderNodeContent(mFolderName);
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DropInFolderNodeContent)) {
			return false;
		} else {
			DropInFolderNodeContent other = (DropInFolderNodeContent)obj;
			// Compares names case-sensitively; two folders with the same name are equal wherever
			// they sit.
			return other.mFolderName.equals(mFolderName);
		}
	}

	public int getOrderValue() {
		// Folders get 0 and drop-ins get 1, so the two kinds have distinct order values.
		return 0; // all folders are ordered by priority 0
	}
	
	@Override
	public String createNewChild(HttpServletRequest request, TreeViewState treeViewState, String parentKey) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {
		
		// The new folder goes under the node currently selected in treeViewState.
		return createUniquelyNamedDropInFolderNode(request, treeViewState);

	}

	/**
	 * Creates a new drop-in folder below the selected node, appending a counter
	 * to the default name until it is unique among its siblings.
	 */
	public static String createUniquelyNamedDropInFolderNode(HttpServletRequest request, TreeViewState treeViewState) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
		ResourceBundle rb = LUIMain.getBundle(request.getSession());
		String untitledName = rb.getString("explorer/navigationPane.msg.defaultNameOfNewDropInFolder");
		// index is pre-incremented before use, so with default name N the names tried are N, then
		// N (2), N (3) and so on.
		int index = 1;
		String dropInFolderName = untitledName;

		while (true) {
			DropInFolderNodeContent folderContent = new DropInFolderNodeContent(dropInFolderName);
			try {
				// The loop ends only when the tree accepts the child; only duplicate-name errors
				// cause a retry, and other exceptions propagate.
				return treeViewState.createChildOfSelectedNode(folderContent);
			} catch (TreeViewNode.DuplicateSiblingCompareAttributeException ex) {
				dropInFolderName = untitledName + " (" + (++index) + ")";
			}
		}
	}
}
