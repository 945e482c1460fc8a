package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DropInElementBase;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Tree of all drop-ins of one cache scope, placed flat under a dummy root.
 */
public class DropInFolderTree extends TreeViewTree implements ExplorerTree.PersistentTree {
	private static final long serialVersionUID = 6902257647577464526L;

	public static class RootNodeContent extends TreeOfTrees.DummyInnerTreeRootNodeContent {
		private static final long serialVersionUID = 8845333346917960674L;

		@Override
		public String getmLabel(ResourceBundle rb) {
			return rb.getString("explorer/navigationPane.msg.dropIns");
		}

		@Override
		public String getRowClass(TreeViewState treeViewState, String nodeKey) {
			return treeViewState.isNodeSelected(nodeKey) ? "treeViewSelected" : "treeView";
		} 
	}
	
	/**
	 * Creates a new tree with the given scope. All drop-ins in the
	 * cache within the given scope are inserted into the tree.
	 * @param scope The scope of the drop-ins to insert in the tree
	 * @throws InternalServerException On registry failure
	 * @see	   com.mitevik.lui.model.DropInElementCache
	 */
	public DropInFolderTree(CacheScope scope) throws InternalServerException {

		// Add a dummy root node
		createRoot(new RootNodeContent());

		try {
			// The registry lists the drop-ins of the scope, and each one is looked up in the
			// drop-in cache by its registry name.
			Vector entries = LUIMain.getRegistry().getEntries(LUIReg.Key.DROP_IN.subkeyForScope(scope));

			for (int i=0; i<entries.size(); i++) {
				LUIReg.Entry registryEntry = (LUIReg.Entry)entries.elementAt(i);
				DropInElementBase dropInElement = LUIMain.getDropInCache().getEntry(scope, registryEntry.mName);
				// Every drop-in goes directly under the root. No folders are created here.
				createNode(getmRootSeqNo(), new DropInTreeNodeContent(dropInElement));
			}
		} catch (TreeViewTree.NodeNotFoundException ex) {
			// The root was just created and accepts DropInTreeNodeContent children, so these tree
			// exceptions are treated as impossible and become an Error.
			throw new Error("Not supposed to happen", ex);
		} catch (TreeViewNode.AddChildNotSupportedException ex) {
			throw new Error("Not supposed to happen", ex);
		} catch (TreeViewNode.ChildInvalidInParentException ex) {
			throw new Error("Not supposed to happen", ex);
		} catch (ZXObjectStoreException ex) {
			// Store failures surface as InternalServerException, as declared.
			throw new InternalServerException(ex);
		}
	}

	/**
	 * @return	The type of tree
	 * @see com.mitevik.lui.model.ExplorerTree.PersistentTree#getTreeType()
	 */
	@Override
	public ScopeSharedTreeType getTreeType() {
		return ScopeSharedTreeType.DROP_INS;
	}
}
