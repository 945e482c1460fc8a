/*
 * Builds the sender-profile tree for one cache scope: a root node whose label comes from the
 * resource bundle, with one child per sender profile registered for that scope. The constructor
 * reads the registry entries under the scope's sender-profile key, fetches each profile from the
 * profile cache by the entry name, and adds a SenderProfileTreeNodeContent directly under the
 * root. Object-store failures become InternalServerException, and the tree-structure exceptions
 * are turned into Error.
 */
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
import com.mitevik.lui.model.it019.SenderProfile;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Tree of the sender profiles of a scope:
 * <pre>
 *  - SenderProfileFolderTree.RootNodeContent (DummyInnerTreeRootNodeContent)
 *   - SenderProfileFolderNodeContent
 *   - SenderProfileTreeNodeContent
 * </pre>
 */
public class SenderProfileFolderTree extends TreeViewTree implements ExplorerTree.PersistentTree {
    /**
     * The root node content in the sender profile folder tree
     * represents the entire sender profile folder tree and not a specific
     * sender profile folder.
     */
    public static class RootNodeContent extends TreeOfTrees.DummyInnerTreeRootNodeContent {

		private static final long serialVersionUID = -1201379001656004255L;

		@Override
        public String getmLabel(ResourceBundle bundle) {
            return bundle.getString("explorer/navigationPane.msg.senderProfiles");
        }

        @Override
        public String getRowClass(TreeViewState treeState, String nodeKey) {
            // A selected row gets the CSS class "treeViewSelected" and every other row gets
            // "treeView".
            return (treeState.isNodeSelected(nodeKey) ? "treeViewSelected" :  "treeView");
        }
    }

	private static final long serialVersionUID = -8275915912792687113L;

    public SenderProfileFolderTree(CacheScope aScope) throws InternalServerException {
        // The root has to exist before the loop, because each child is attached through
        // getmRootSeqNo().
        createRoot(new RootNodeContent());
        try {
            Vector entries = LUIMain.getRegistry().getEntries(LUIReg.Key.SENDER_PROFILE.subkeyForScope(aScope));
            for (int i = 0; i < entries.size(); ++ i) {
                LUIReg.Entry entry = (LUIReg.Entry) entries.elementAt(i);
                SenderProfile aProfile = LUIMain.getProfileCache().getEntry(aScope, entry.mName);
                // Children are added in registry order, and no folder nodes are created here, so
                // every profile ends up as a direct child of the root.
                createNode(getmRootSeqNo(), new SenderProfileTreeNodeContent(aProfile));
            }
        }
        catch (TreeViewTree.NodeNotFoundException e) {
            throw new Error("Not supposed to happen", e);
        }
        catch (ZXObjectStoreException e) {
            throw new InternalServerException(e);
        }
        catch (TreeViewNode.AddChildNotSupportedException e) {
            throw new Error("Not supposed to happen", e);
        }
        catch (TreeViewNode.ChildInvalidInParentException e) {
            // SenderProfileTreeNodeContent.validateConsistencyWithParentContent accepts
            // SenderProfileFolderTree.RootNodeContent as a parent, so this exception is not
            // expected for these children.
            throw new Error("Not supposed to happen", e);
        }

    }

    @Override
    public ScopeSharedTreeType getTreeType() {
        return ScopeSharedTreeType.SENDER_PROFILES;
    }
}
