/*
 * Undoes the conversion of a single hosted list and then returns the user to the explorer with the
 * parent node selected. The list container and list seq numbers come from
 * ListservListConversionViewData, whose setters are bound to the undo dropdown. prepareForUndo and
 * showUndoInput only return result names for the redirect and the input page. undoListConversion
 * looks up the container in the cache for the session's scope, removes the list's node from the
 * datasets tree, clears the session data tied to that list, and prepares the parent node for
 * viewing.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

public class ListservListConversionAction extends LUIStruts2ModelDrivenAction<ListservListConversionViewData> {

	@Override
	protected ListservListConversionViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		return new ListservListConversionViewData(mBundle, mSession);
	}

	@Override
	protected String getModelSessionKey() {
		return ListservListConversionViewData.SESSION_KEY;
	}

	public String prepareForUndo() {
		return "redirectToUndoInput";
	}

	public String showUndoInput() {
		return "undoConversionInput";
	}

	public String undoListConversion() {
		return execute(() -> {
			// The session's User object is used as the cache scope for both the container lookup
			// and the datasets tree.
			CacheScope vScope = (CacheScope)mSession.getAttribute(User.SESSION_KEY);
			String vListContainerSeqNo = mViewData.getSeqNoOfListContainerForUndo();

			ListContainer vListContainer = LUIMain.getListContainerCache().getEntry(vScope, vListContainerSeqNo);
			// If the container is no longer cached, or the seq number does not point to a
			// HostedListservList, nothing is changed, but the method still returns "explorer".
			if (vListContainer != null) {
				String vListSeqNo = mViewData.getSeqNoOfListForUndo();
				HostedListBase vList = vListContainer.getHostedList(vListSeqNo);
				if (vList instanceof HostedListservList) {
					HostedListservList vListservList = (HostedListservList)vList;

					// The gatekeeper and the container's write lock are both held across every
					// change to the tree and the session, and the resources close in reverse
					// order.
					try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
						 Sync.Lock wl = Sync.getWriteLock(vListContainer)) {
						DatasetsTree vTree = DatasetsTree.getForScope(vScope);

						HostedListWarehouseTreeNodeContent vContent = new HostedListWarehouseTreeNodeContent(vListservList);
						String vRemoveNodeSeqNo = vTree.getNodeSeqNoByContent(vContent);
						ExplorerTreeViewState vViewState = ExplorerTreeUtil.getTreeViewFromSession(mSession);
						// The parent is looked up before the node is deleted, because the lookup
						// first has to find the node by its content in the view tree.
						String vSelectNodeSeqNo = vViewState.getmTree().getParentSeqNo(vViewState.getmTree().getNodeSeqNoByContent(vContent));

						vTree.deleteNode(vRemoveNodeSeqNo, mSession);

						// Dropping the list and its unfiltered subscriber view data from the
						// session keeps later pages from showing the list that was just removed.
						mSession.removeAttribute(HostedListBase.SESSION_KEY);
						mSession.removeAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());

						//
						// select the parent node and prepare it for view
						((ExplorerTree.ExplorerTreeViewNodeContent)vViewState.selectNode(vSelectNodeSeqNo).getmNodeContent()).prepareNodeForView(mSession);
					}
					catch (TreeViewTree.NodeNotFoundException | TreeViewNode.NodeCannotBeDeletedException |	TreeViewNode.InnerContentException e) {
						// Errors from finding or deleting a node are wrapped, so callers only see
						// InternalServerException.
						throw new InternalServerException(e);
					}
				}
			}
			return "explorer";
		});
	}

}
