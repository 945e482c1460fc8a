/*
 * Holds, for one cache scope, the explorer tree of lookup tables. The constructor creates the root
 * and then adds a root child for each lookup-table registry entry of the scope whose selection
 * list is in the cache. createNodesForScope skips tables that are already represented, so it can
 * be rerun on an existing tree; moveAllNodesToNewScope does that when the source scope has no
 * user. unRegisterAll empties the tree by deleting each child of the root. Tree-structure
 * exceptions in either loop become Error, since they would mean the tree is inconsistent.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.ResourceBundle;
import java.util.Vector;

public class LookupTableFolderTree
	extends
		TreeViewTree
	implements
		ExplorerTree.PersistentTree
{
	private static final long serialVersionUID = -1139536462454727972L;

	public LookupTableFolderTree(
		CacheScope pMyScope
		)
	throws
		InternalServerException
	{
		this.createRoot(
			new RootNodeContent()
			);

		createNodesForScope(pMyScope);
	}
	
	private void createNodesForScope(CacheScope pMyScope) throws InternalServerException{
		
		try
		{
			// The entries come from the registry under the lookup-table subkey of the given scope;
			// only each entry's name is used, as the key into the selection list cache.
			final Vector networkBrokerEntries
			= LUIMain.getRegistry().getEntries(
				LUIReg.Key.LOOKUP_TABLE.subkeyForScope(
					pMyScope
					)
				);

		for (int iEntry = 0; iEntry < networkBrokerEntries.size(); iEntry++)
		{
			final LUIReg.Entry entry
				= (LUIReg.Entry) networkBrokerEntries.elementAt(iEntry);

			final DBSelectionList selectionList
				= LUIMain.getSelectionListCache().getEntry(
						pMyScope,
						entry.mName
						);

			// Registry entries without a cached selection list get no node.
			if (selectionList != null)
			{
				final LookupTableTreeNodeContent networkContent
					= new LookupTableTreeNodeContent(
						selectionList
						);

				// check if the lookup table is not yet a tree node ... 
				
				String existingLookUpTableSeqNo = 
					this.getNodeSeqNoByContent(networkContent);
				
				// The content is looked up first, so rerunning this method on a populated tree
				// adds only the missing tables and never duplicates one.
				if (existingLookUpTableSeqNo == null)
				{
					this.createNode(
						this.getmRootSeqNo(),
						networkContent
						);
				}
			}
		}}
		catch (
				TreeViewTree.NodeNotFoundException
				|
				TreeViewNode.AddChildNotSupportedException
				|
				TreeViewNode.ChildInvalidInParentException e
			)
			{
				// As the contents of the iteration step depend on this.getRootSeqNo(), a
				// failure represents a consistency error
	
				throw new Error("Not supposed to happen", e);
			}
			catch (ZXObjectStoreException e)
			{
				throw new InternalServerException(e);
			}
		
	}

	public synchronized void unRegisterAll() throws InternalServerException
	{
		try
		{
			// The child sequence numbers are copied into a vector first, so that deleting nodes
			// does not change the sequence being walked.
			final Vector topNodeSubtrees 
				= Util.iteratorToVector(
					this.getChildSeqNos(
						this.getmRootSeqNo()
						)
					);
			
			for(String currentSubTreeNodeSeqNo : (Vector<String>) topNodeSubtrees)
			{
				// Each child of the root is deleted together with its subtree.
				this.deleteNode(
					currentSubTreeNodeSeqNo,
					null
					);
			}
		}
		catch (
			TreeViewTree.NodeNotFoundException
			|
			TreeViewNode.InnerContentException
			|
			TreeViewNode.NodeCannotBeDeletedException e
			)
		{
			// As the contents of the iteration step depend on this.getRootSeqNo(), a
			// failure represents a consistency error

			throw new Error("Not supposed to happen", e);
		}

	}

	/**
	 * @see com.mitevik.lui.model.ExplorerTree.PersistentTree#getTreeType()
	 */
	public ScopeSharedTreeType getTreeType()
	{
		return ScopeSharedTreeType.LOOKUP_TABLES;
	}

	/**
	 * Moves the lookup table tree of one scope to the target scope
	 */
	public static void moveAllNodesToNewScope(
			@NotNull CacheScope pScopeToMove,
			@NotNull CacheScope pTargetScope
	)
	throws
			InternalServerException
	{
		// The target is the shared lookup-table tree registered for the target scope.
		final LookupTableFolderTree targetTree
				= (LookupTableFolderTree) ScopeSharedTreeType.LOOKUP_TABLES.get(pTargetScope);

		try {
			if(LUIMain.getUserCache().getUserForScope(pScopeToMove) == null){	// no user for the source scope: rebuild target nodes, save, then delete source tree
				targetTree.createNodesForScope(pTargetScope);
				targetTree.getTreeType().saveForUser(pTargetScope, targetTree);
				targetTree.getTreeType().deleteForScope(pScopeToMove);
			}
			else{ // integrate the source tree into the target scope
				targetTree.getTreeType().integrateIntoNewScope(pScopeToMove,pTargetScope,false);
			}
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}

	}

	/**
	 * Levels:
	 * 		0: Tree root content
	 */
	static public class RootNodeContent
		extends
			TreeOfTrees.DummyInnerTreeRootNodeContent
	{
		private static final long serialVersionUID = -6616695807770197285L;

		@Override
		public String getmLabel(
			ResourceBundle pResourceBundle
			)
		{
			return pResourceBundle.getString(
					"explorer/navigationPane.msg.lookupTables"
			);
		}

		@Override
		public String getRowClass(
			TreeViewState pTVState,
			String pMySeqNo
			)
		{
			// A selected root row gets the treeViewSelected style; any other state gets treeView.
			if (pTVState.isNodeSelected(pMySeqNo))
			{
				return "treeViewSelected";
			}
			else
			{
				return "treeView";
			}
		}
	}
}
