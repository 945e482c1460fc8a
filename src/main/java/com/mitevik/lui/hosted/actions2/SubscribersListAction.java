package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;

public class SubscribersListAction extends ViewSubscribersAction {
    /**
     * View data for this action is stored under the NONE create type's session key.
     */
    protected String getModelSessionKey() {
        return SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey();
    }

    /**
     * The view data of the node selected in the session's tree view, as selecting it makes it (e.g. after the
     * dataset's fields changed).
     */
    @Override
    protected SubscribersFilterViewData createNewViewData() throws InternalServerException, InvalidUsageException {
        try {
            ((ExplorerTree.ExplorerTreeViewNodeContent) ExplorerTreeUtil.getTreeViewFromSession(mSession).getmSelectedNode().getmNodeContent()).prepareNodeForView(mSession);
        } catch (TreeViewTree.NodeNotFoundException e) {
            throw new InternalServerException("Problem with explorer tree", e);
        }
        return (SubscribersFilterViewData) mSession.getAttribute(getModelSessionKey());
    }
}
