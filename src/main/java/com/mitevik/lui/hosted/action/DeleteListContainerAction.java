package com.mitevik.lui.hosted.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deletes the list container held in the session, then returns to the explorer view.
 */
public class DeleteListContainerAction extends HostedListActionBase {

    /**
     * Main deletion method for other actions to use, also to keep clean logic of deletion separate from this one
     * @param aDoomedContainer a <code>ListContainer</code>
     * @param aUser a <code>User</code>
     * @param aSession a <code>HttpSession</code>
     * @throws InternalServerException if the explorer tree cannot be updated
     */
    public static void deleteContainer(final ListContainer aDoomedContainer, final User aUser, final HttpSession aSession)
    throws InternalServerException, InvalidUsageException
    {

        // The dataset is unregistered from the tree and the datasets root selected before any lock
        // is taken. A missing node aborts the delete before the cache is touched.
        try {
            //Removing dataset from the tree here
            ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(aSession);
            ExplorerTree explorerTree = (ExplorerTree)treeViewState.getmTree();
            String datasetsHeaderSeqNo = explorerTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS);
            DatasetsTree dst = (DatasetsTree)explorerTree.getMappedTree(datasetsHeaderSeqNo);

            dst.unRegisterTreeForDataset(aDoomedContainer, aSession);

            //Selecting root node
            treeViewState.selectNode(datasetsHeaderSeqNo);

        } catch (TreeViewTree.NodeNotFoundException e) {
            throw new InternalServerException("Error updating explorer tree", e);
        }

        //Now we'll lock the list
        //--------------------------------
        try (Gatekeeper lock = LUIMain.GATEKEEPER.enter()) { //Blocking other actions not related to listcontainers

            //Kick away the dataset for conversion if any.
            TableConverterV2.abortAndCleanupConversions(aDoomedContainer);

            // Conversions are aborted while only the gatekeeper is held; the container's write
            // lock is taken after that. Locks are always taken gatekeeper first, then container.
            try (Sync.Lock dataLock = Sync.getWriteLock(aDoomedContainer)) { //Blocking only actions related to this listcontainer

                // This is checked under the write lock, so a container already deleted by another
                // request is skipped and its cleanup and logging run only once.
                if(!LUIMain.getListContainerCache().isEntryDeleted(aUser, aDoomedContainer)) {
                    LUIMain.sLogger.logSessionActivity(aSession, aDoomedContainer, "Trying to delete list container.");
                    // The entry is keyed by the container's own owner, not by the calling user.
                    LUIMain.getListContainerCache().deleteEntry(aDoomedContainer.getmOwner(), aDoomedContainer.getmSeqNo(), true, false);

                    //Cleaning up session
                    aSession.removeAttribute(ListContainer.SESSION_KEY);
                    // Both session keys are dropped, so later requests in this session cannot find
                    // the deleted container.
                    aSession.removeAttribute(HostedListBase.SESSION_KEY);

                    //removing from tree
                    ExplorerTree explorerTree = ExplorerTreeUtil.getTreeFromSession(aSession);
                    DatasetTreeAnchorNodeContent content = new DatasetTreeAnchorNodeContent(aDoomedContainer);
                    // seqNo is null when the node is already gone. The exceptions below are
                    // ignored because the container has already been removed from the cache.
                    String seqNo = explorerTree.getNodeSeqNoByContent(content);
                    try {
                        if (seqNo != null) {
                            explorerTree.deleteNode(seqNo, aSession);
                        }
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        //Never mind, We have just deleted this!:)
                    } catch (TreeViewNode.NodeCannotBeDeletedException e) {
                        //never mind as well
                    } catch (TreeViewNode.InnerContentException e) {
                        //never mind. No folders here
                    }
                    LUIMain.sLogger.logSessionActivity(aSession, aDoomedContainer, "List container deleted.");
                }
            }
        }
    }

    /**
     * Performs a deletion of the list container
     *
     * @param aMapping a <code>ActionMapping</code>
     * @param aForm a <code>ActionForm</code>
     * @param aRequest a <code>HttpServletRequest</code>
     * @param aResponse a <code>HttpServletResponse</code>
     * @return a <code>ActionForward</code>
     * @throws java.io.IOException I/O exception occurred
     * @throws com.mitevik.lib.struts.InvalidUsageException on lack of rights
     */
    public ActionForward performAction(ActionMapping aMapping
            , ActionForm aForm
            , HttpServletRequest aRequest
            , HttpServletResponse aResponse) throws IOException, ServletException, ActionException, ActionUserInputException, InvalidUsageException, InternalServerException {

            HttpSession session = aRequest.getSession();
            // Rights are checked before anything is deleted.
            User user = verifyUserHasRight(session, null, null);

            // The container is taken from the session, and the deletion logic is shared with other
            // callers through deleteContainer.
            deleteContainer(
                (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY)
                , user
                , session
            );

            //ret only explorer tree
            //---------------------------------
            return aMapping.findForward("explorer");
    }
}
