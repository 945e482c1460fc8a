package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentFolderNodeContent;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * One tree per CacheScope, held in TREE_CACHE. Each child of the root is an anchor node for one
 * list container, and each anchor is mapped to that container's own tree.
 */
public class DatasetsTree extends TreeOfTrees
{

    /**
     * Cache to hold on to already created trees, so we don't have to re-create
     * them over and over again.
     */
    private static final SoftRefHashtable<CacheScope,DatasetsTree> TREE_CACHE = new SoftRefHashtable();

    /**
     * Creates a new instance.
     */
    private DatasetsTree()
    {
        // The root content is what copyNodeRecursive checks for when a list is dropped directly on
        // the root.
        this.createRoot(new RecipientRepositoryRootTreeRootNodeContent(0,true));
    }

    /**
     * Ensure this subscriber warehouse view correctly represents the given
     * <code>ListContainer</code>, which in turn is typically because the
     * <code>ListContainer</code> changed its content or is newly created.
     *
     * @param pListContainer
     * @param pListToSelectIfNotNull    when not null, the list will be added as a subtree below
     *                                  its own container; selection will proceed
     *                                  to that list, otherwise to the container.
     * @param pUser
     * @return
     * @throws InvalidUsageException
     * @throws InternalServerException
     */
    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    public static TreeViewState.SelectedNode prepareExplorerTree(ListContainer pListContainer,
                                                                 HostedListBase pListToSelectIfNotNull,
                                                                 User pUser,
                                                                 HttpSession pSession
                                        ) throws InvalidUsageException, InternalServerException
    {
        try
        {
            TreeViewState anExplorerState = ExplorerTreeUtil.getTreeViewFromSession(pSession);
            
            ExplorerTree anExplorerTree = (ExplorerTree) anExplorerState.getmTree();
            // Finding, creating and selecting nodes all happen under the lock on the session's
            // explorer tree, so the seq nos looked up here stay valid until the node is selected.
            synchronized (anExplorerTree)
            {
                //We need to prepare the following nodes: PLACE_TO_BE_SELECTED, the list container, and the subscriber warehouse anchor.
                //all this until PLACE_TO_BE_SELECTED is anchored under a tree under root.
                DatasetTreeAnchorNodeContent
                        aDummyForSearch = new DatasetTreeAnchorNodeContent(pListContainer);
                // This is the DatasetsTree mapped under the explorer tree's DATASETS anchor. The
                // cast assumes that anchor always maps to this type.
                DatasetsTree aRecipientRepositories =
                        (DatasetsTree) anExplorerTree.getMappedTree(anExplorerTree.getTreeAnchorSeqNoByType(
                                            ExplorerTreeAnchorType.DATASETS
                                        )
                                    );
                // This must run before the lookup below. The container's anchor may not exist yet,
                // and without this step aPlaceToBeSelected would be null.
                aRecipientRepositories.prepareOrCreateTreeForDataset(pListContainer);

                //Selection...
                String aPlaceToBeSelected = aRecipientRepositories.getNodeSeqNoByContent(aDummyForSearch);
                //Make sure we're using the node content that currently exists in the explorer tree, rather than merely theoretically exists.
                ((DatasetTreeAnchorNodeContent) (aRecipientRepositories.getNodeContent(aPlaceToBeSelected))).update(
                        pListContainer
                    );

                /*
                 * Special case: a new list container has been created, and is to contain a list right now; return that content.
                 */
                if (pListToSelectIfNotNull != null)
                {
                    // The same content instance is used to create the node and then to find its
                    // seq no in the explorer tree.
                    HostedListWarehouseTreeNodeContent aConverter =
                        new HostedListWarehouseTreeNodeContent(pListToSelectIfNotNull);
                    // In single membership area mode the new list always goes directly under the
                    // container's anchor.
                    boolean aListContainerIsSingleMembershipArea = pListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE;
                    String aListContentSeqNo = null;
                    // In other modes the parent is taken from the current selection. Any unmatched
                    // case falls back to the container's anchor.
                    if (!aListContainerIsSingleMembershipArea)
                    {
                        //this check is to get the membership area of the list as a runtime list, while it was only in memory and not yet created in the Explorer tree.
                        TreeViewNodeContent aSelectedContent = anExplorerState.getmSelectedNode().getmNodeContent();
                        if (aSelectedContent instanceof HostedObjectCategoryNodeContent)
                        {
                            // A selected category node is used as the parent only if it is found
                            // in this tree.
                            aListContentSeqNo = aRecipientRepositories.getNodeSeqNoByContent(aSelectedContent); //aSelectedContent is already shadowed in the explorer tree, no need to recreate it.
                            if (aListContentSeqNo == null)
                            {
                                aListContentSeqNo = aPlaceToBeSelected;
                            }
                        }
                        else if (aSelectedContent instanceof HostedListWarehouseTreeNodeContent)
                        {
                            // When a list is selected, the new list becomes its sibling, under the
                            // selected list's parent.
                            aListContentSeqNo = aRecipientRepositories.getParentSeqNo(aRecipientRepositories.getNodeSeqNoByContent(aSelectedContent));
                            if (aListContentSeqNo == null)
                            {
                                aListContentSeqNo = aPlaceToBeSelected;
                            }
                        }
                        else
                        {
                            aListContentSeqNo = aPlaceToBeSelected;
                        }
                    }
                    else
                    {
                        aListContentSeqNo = aPlaceToBeSelected;
                    }
                    aRecipientRepositories.createNode(aListContentSeqNo,aConverter);
                    // The seq no is looked up in the explorer tree, not in this tree, because
                    // selectNode works on explorer tree seq nos.
                    aPlaceToBeSelected = anExplorerTree.getNodeSeqNoByContent(aConverter);
                }
                else
                {
                    aPlaceToBeSelected = anExplorerTree.getNodeSeqNoByContent(aDummyForSearch);
                }

                TreeViewState.SelectedNode aNode = anExplorerState.selectNode(aPlaceToBeSelected);
                ExplorerTree.ExplorerTreeViewNodeContent aContent = (ExplorerTree.ExplorerTreeViewNodeContent)aNode.getmNodeContent();

                // The container is stored before the cache lookup, because the lookup is keyed by
                // seq no and the assert expects the store to have set one.
                pListContainer.store(pUser);
                ListContainerCache aListContainerCache = LUIMain.getListContainerCache();
                assert pListContainer.getSeqNo() != null;
                // An entry that is already cached is kept. It is never replaced by this instance.
                if (aListContainerCache.getEntry(pUser, pListContainer.getSeqNo()) == null)
                {
                    aListContainerCache.addEntryToCache(pListContainer,pUser);
                }
                // The node is prepared for view last, after the container has been stored and
                // cached.
                aContent.prepareNodeForView(pSession);
                return aNode;
            }
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            // These tree exceptions are treated as impossible here and are rethrown as Error, so
            // no declared handler catches them.
            throw new Error("Not supposed to happen",e);
        }
        catch (TreeViewNode.AddChildNotSupportedException e)
        {
            throw new Error("Not supposed to happen",e);
        }
        catch (TreeViewNode.ChildInvalidInParentException e)
        {
            throw new Error("Not supposed to happen",e);
        }
    }

    /**
     * Creates a recipient repository node for each list container in the given scope.
     * @param pScope
     * @throws InternalServerException
     */
    public void createNodesForRepositoryOfScope(CacheScope pScope)
            throws InternalServerException
    {
        assert !Thread.holdsLock(TREE_CACHE); //NOT supposed to be hit from TREE_CACHE guard, otherwise may lead to a deadlock from user thread vs. maintenance thread.
        ListContainerCache aListContainerCache =
                            LUIMain.getListContainerCache();
        // Entries whose lookup returns null are skipped. Calling this more than once is harmless,
        // because existing anchors are only updated.
        Iterator<String> aListContainerSeqNos = aListContainerCache.getEntrySeqNosOrdered(
                                pScope
                            );
        while (aListContainerSeqNos.hasNext())
        {
            String aListContainerSeqNo = aListContainerSeqNos.next();

            ListContainer aContainer = aListContainerCache.getEntry(pScope,aListContainerSeqNo);
            if (aContainer != null)
            {
                prepareOrCreateTreeForDataset(aContainer);
            }
        }
    }

    /**
     * The anchor is found by equality with search content built from the container. If it is
     * missing, it is created under the root and the container's tree is mapped to it. If it
     * exists, its content is updated in place, so its seq no does not change.
     */
    @SuppressWarnings(value = {"SynchronizationOnLocalVariableOrMethodParameter",
                               "SuspiciousMethodCalls"})
    public synchronized void prepareOrCreateTreeForDataset(
            @NotNull ListContainer pListContainer
            ) throws TreeOfTrees.SystemNodesAlreadyDefinedException //not supposed to happen, but possible
    {
        LUIMain.sLogger.log(pListContainer,"Starting to prepare list container subtree for subscriber warehouse tree");
        try
        {
            DatasetTreeAnchorNodeContent aDummyForSearch = new DatasetTreeAnchorNodeContent(pListContainer);
            String aRecipientRepositoryAnchor = getNodeSeqNoByContent(aDummyForSearch);
            if (aRecipientRepositoryAnchor == null)
            {
                /*
                 * List container is not yet registered; we prepare the tree for it.
                 */
                aRecipientRepositoryAnchor = createNode(this.getmRootSeqNo(),aDummyForSearch);
                // The mapping is keyed by the anchor's seq no, so it can only be made after the
                // node exists.
                mapTree(aRecipientRepositoryAnchor, pListContainer.getmTree());
            }
            else
            {
                //List container is already registered; update its node content.
                try
                {
                    DatasetTreeAnchorNodeContent aNode = (DatasetTreeAnchorNodeContent)
                            getNodeContent(aRecipientRepositoryAnchor);
                    aNode.update(pListContainer);
                }
                catch (NodeNotFoundException e)
                {
                    //BAM, node manipulation concurrency?!
                }
            }
        }
        catch (NodeNotFoundException e)
        {
            throw new Error("not supposed to happen",e);
        }
        catch (TreeViewNode.ChildInvalidInParentException e)
        {
            throw new Error("not supposed to happen",e);
        }
        catch (TreeViewNode.AddChildNotSupportedException e)
        {
            throw new Error("not supposed to happen",e);
        }
    }


    /**
     * Stops <code>pListContainer</code> from being tracked in this view.
     * @param pListContainer
     * @param pSession
     * @throws InternalServerException
     */
    @SuppressWarnings(value = {"SynchronizationOnLocalVariableOrMethodParameter",
                               "SuspiciousMethodCalls"})
    public synchronized void unRegisterTreeForDataset(
            ListContainer pListContainer, HttpSession pSession
    ) throws InternalServerException
    {
        /*
         * Remove all registrations of this container, by removing the anchor node.
         */
        String aRecipientRepositoryAnchor = getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(pListContainer));

        // A container that was never registered makes this call a no-op. The mapping is removed
        // along with the anchor node.
        if (aRecipientRepositoryAnchor != null)
        {
            //Remove the mapping (if any)
            this.mTrees.remove(aRecipientRepositoryAnchor);
            try
            {
                //Remove the node.
                this.deleteNode(aRecipientRepositoryAnchor, pSession);
            }
            catch (TreeViewNode.InnerContentException e)
            {
                throw new Error("not supposed to happen",e);
            }
            catch (NodeNotFoundException e)
            {
                throw new Error("not supposed to happen",e);
            }
            catch (TreeViewNode.NodeCannotBeDeletedException e)
            {
                throw new Error("not supposed to happen",e);
            }
        }
    }


    /**
     * Removes every anchor and every mapping, whether or not the container is still cached.
     */
    public synchronized void unRegisterAll() throws InternalServerException
    {
        //the list container cache is not used here; instead just remove all root children.
        mTrees.clear();  //clear mappings to trees.

        try
        {
            // The child seq nos are copied first, so the loop does not iterate over the children
            // it is deleting.
            Vector<String> aChildSeqNosForDeletion =
                    (Vector<String>) (Vector) Util.iteratorToVector(this.getChildSeqNos(this.getmRootSeqNo()));
            for (String aChildToBeDeleted : aChildSeqNosForDeletion)
            {
                this.deleteNode(
                        aChildToBeDeleted,
                        null
                    );
            }
        }
        catch (NodeNotFoundException e)
        {
            throw new Error("Not supposed to happen",e);
        }
        catch (TreeViewNode.InnerContentException e)
        {
            throw new Error("Not supposed to happen",e);
        }
        catch (TreeViewNode.NodeCannotBeDeletedException e)
        {
            throw new Error("Not supposed to happen",e);
        }
    }

    /**
     * Creates the RecipientRepository anchors of the destination scope, then removes the source tree from the cache,
     * or, if the source scope still has a user, deletes all anchors from the source tree.
     *
     * @param pSourceScope
     * @param pDestinationScope
     * @throws InternalServerException
     */
    public static void moveAllNodesToNewScope(@NotNull CacheScope pSourceScope,
                                              @NotNull CacheScope pDestinationScope
                                              )
            throws InternalServerException
    {
        // This runs outside the TREE_CACHE lock, as createNodesForRepositoryOfScope asserts. If
        // getForScope has just created and populated the tree, this second pass only updates the
        // existing anchors.
        getForScope(pDestinationScope).createNodesForRepositoryOfScope(pDestinationScope);

        synchronized(TREE_CACHE)
        {
            DatasetsTree pSourceTree = TREE_CACHE.getRefObject(pSourceScope);
            if (pSourceTree != null)
            {
                //Special case: do not destroy the tree if the scope is still in existence.
                try
                {
                    // The source tree is dropped from the cache only when the scope has no user
                    // left. Otherwise the tree is kept but emptied of anchors.
                    if (LUIMain.getUserCache().getUserForScope(pSourceScope) == null)
                    {
                        TREE_CACHE.remove(pSourceScope);
                    }
                    else
                    {
                        try
                        {
                            // The child seq nos of the root are copied first, so the loop does not
                            // iterate over the children it is deleting.
                            Vector<String> aSourceTreesSeqNos =
                                    (Vector<String>) (Vector) Util.iteratorToVector(pSourceTree.getChildSeqNos(pSourceTree.getmRootSeqNo()));
                            for (String aSourceTreesSeqNo : aSourceTreesSeqNos)
                            {
                                pSourceTree.mTrees.remove(aSourceTreesSeqNo);
                                pSourceTree.deleteNode(aSourceTreesSeqNo, null, false);
                            }
                        }
                        catch (NodeNotFoundException e)
                        {
                            throw new Error("Should not happen here", e);
                        }
                        catch (TreeViewNode.InnerContentException e)
                        {
                            throw new Error("Should not happen here", e);
                        }
                        catch (TreeViewNode.NodeCannotBeDeletedException e)
                        {
                            throw new Error("Should not happen here", e);
                        }
                    }
                }
                catch (ZXObjectStoreException e)
                {
                    // A failed user lookup in the object store is reported as an
                    // InternalServerException.
                    throw new InternalServerException(e);
                }
            }
        }
    }

    /**
     * Retrieves this tree for the given scope, creating the tree if necessary.
     * @param pScope
     * @return
     * @throws InternalServerException
     */
    @SuppressWarnings(value = {"SynchronizationOnLocalVariableOrMethodParameter"})
    public static DatasetsTree getForScope(CacheScope pScope)
            throws InternalServerException
    {
        // A new tree is put into the cache under the lock but populated after the lock is
        // released, because createNodesForRepositoryOfScope must not run while TREE_CACHE is held.
        // Another caller can therefore receive the tree before its anchors exist. Because the
        // cache holds soft references, a collected tree is rebuilt on a later call.
        DatasetsTree aTree;
        boolean aCreatedNewTree = false;
        synchronized(TREE_CACHE)
        {
            aTree = TREE_CACHE.getRefObject(pScope);
            if (aTree == null)
            {
                aTree = new DatasetsTree();
                aCreatedNewTree = true;
                TREE_CACHE.putRefObject(pScope,aTree);
            }
        }

        if (aCreatedNewTree)
        {
            aTree.createNodesForRepositoryOfScope(pScope);
        }
        return aTree;
    }

    /**
     * <p>A session scoped tree must implement this method. It is responsible for saving the specific session scoped state information
     * into the parameter for later sessions of the same user. Typically each node will check if it is part of the
     * session-scope (for example, a list container node is part of the session-scope). If it is, the save action should
     * be initiated from the node. When this node is part of the session-scope, for example by content, it should arrange
     * to save <i>all</i> nodes that are part of the session scope.</p>
     *
     * <p>
     * This method is invoked from a <b>write flow</b>.
     * </p>
     *
     * @param pCacheScope
     * @param pSender indicates which node called for this tree's save to commence
     * @throws InternalServerException
     */
    @Override
    public void saveForUser(CacheScope pCacheScope, String pSender) throws InternalServerException
    {
        // The container to save is derived from the sender node's content. An unknown sender, any
        // other content type, or a container missing from the cache means nothing is stored.
        TreeViewNode aNode = getNode(pSender);
        TreeViewNodeContent aContent = aNode == null ? null : aNode.getmContent();
        String aSenderListContainerSeqNo = null;
        if (aContent instanceof DatasetTreeAnchorNodeContent)
        {
            aSenderListContainerSeqNo = ((DatasetTreeAnchorNodeContent)aContent).getListContainerSeqNo();
        }
        else if (aContent instanceof HostedListWarehouseTreeNodeContent)
        {
            aSenderListContainerSeqNo = ((HostedListWarehouseTreeNodeContent)aContent).getListContainerSeqNo();
        }
        else if (aContent instanceof SubscribersListSegmentFolderNodeContent)
        {
            aSenderListContainerSeqNo = ((SubscribersListSegmentFolderNodeContent)aContent).getListContainerSeqNo();
        }

        /*
         *  Get the list container whose seqno was derived from the content, and store it directly.
         *  If the listcontainer cannot be found in the appropriate cache, simply move on.
         */
        ListContainer aListContainer = (aSenderListContainerSeqNo == null ?
                                        null :
                                        LUIMain.getListContainerCache().getEntry(
                                                pCacheScope,
                                                aSenderListContainerSeqNo
                                            )
                                       );
        if (aListContainer != null)
        {
            // Only the sender's own container is stored, not every container in the tree.
            aListContainer.store(pCacheScope);
        }
    }

    /**
     * <p>Uses the following copy rules for its nodes:</p>
     *
     * <ul>
     *      <li><b><code>DatasetTreeAnchorNodeContent</code></b>: The list container is copied as a whole.</li>
     *      <li><b><code>HostedListWarehouseTreeNodeContent</code></b>: Algoritm:
     *              <ul>
     *                  <li>If the target node is the root, the list is copied into a new list container.</li>
     *                  <li>If the target node's list container seqNo equals that of the source node's list
     *                      container seqNo, then a regular copy (as defined at <code>TreeOfTrees</code>)
     *                      is made, and its segment tree is cleaned up afterwards.</li>
     *                  <li>Otherwise the list is copied into the target's existing list container.</li>
     *              </ul>
     *      </li>
     *      <li><i>Any other content</i>: Handed over to the superclass.</li>
     * </ul>
     *
     * @param pSourceSeqNo
     * @param pTargetParentSeqNo
     * @param pIntact
     * @param pSession
     * @return
     * @throws ChildInvalidInParentException
     * @throws NodeNotFoundException
     * @throws CopyNodeNotSupportedException
     * @throws AddChildNotSupportedException
     * @throws InnerContentException
     * @throws NodeCannotBeCopiedException
     * @throws InternalServerException
     */
    @Override
    public TreeViewNode copyNodeRecursive(
            String pSourceSeqNo,
            String pTargetParentSeqNo,
            boolean pIntact,
            HttpSession pSession)
            throws
                TreeViewNode.ChildInvalidInParentException,
                TreeViewTree.NodeNotFoundException,
                TreeViewNode.CopyNodeNotSupportedException,
                TreeViewNode.AddChildNotSupportedException,
                TreeViewNode.InnerContentException,
                TreeViewNode.NodeCannotBeCopiedException,
                InternalServerException
    {
        try
        {
            User aUser = (User) LUIMain.getFromSessionSafely(
                    pSession,
                    User.SESSION_KEY
            );
            LUIResources aResources =
                LUIMain.getBundle(pSession);

            TreeViewNodeContent aSourceContent = getNodeContent(pSourceSeqNo);
            // When a whole container is copied, the target parent is ignored. The copy is anchored
            // under the root, and its new anchor node is returned.
            if (aSourceContent instanceof DatasetTreeAnchorNodeContent)
            {
                DatasetTreeAnchorNodeContent aSourceListContainerNode = (DatasetTreeAnchorNodeContent) aSourceContent;
                ListContainer aCopy =
                    ListContainer.copy(
                        aSourceListContainerNode.getListContainerSeqNo(),
                        null,
                        aUser,
                        aResources
                    );
                prepareOrCreateTreeForDataset(aCopy);

                String aCopySeqNo = getNodeSeqNoByContent(
                        new DatasetTreeAnchorNodeContent(aCopy)
                    );
                return getNode(aCopySeqNo);
            }
            else if (aSourceContent instanceof HostedListWarehouseTreeNodeContent)
            {
                HostedListWarehouseTreeNodeContent aSourceListNode = (HostedListWarehouseTreeNodeContent) aSourceContent;
                String aListContainerSeqNo = aSourceListNode.getListContainerSeqNo();
                String aSourceListSeqNo = aSourceListNode.getListSeqNo();

                TreeViewNodeContent aTargetContent = getNodeContent(pTargetParentSeqNo);
                // A list dropped on the root gets a new container holding a copy of that list.
                if (aTargetContent instanceof RecipientRepositoryRootTreeRootNodeContent)
                {
                    /*
                     * Case: Copy the list in an intact copy.
                     */
                    ListContainer aCopy =
                        ListContainer.copy(
                            aListContainerSeqNo,
                            aSourceListSeqNo,
                            aUser,
                            aResources
                        );
                    prepareOrCreateTreeForDataset(aCopy);

                    String aCopySeqNo = getNodeSeqNoByContent(
                            new DatasetTreeAnchorNodeContent(aCopy)
                        );
                    return getNode(aCopySeqNo);
                }
                else if (aTargetContent instanceof DatasetTreeAnchorNodeContent ||
                         aTargetContent instanceof HostedObjectCategoryNodeContent)
                {
                    /*
                     * Case: Copy the list into a list container.
                     */
                    String aTargetListContainerSeqNo;
                    if (aTargetContent instanceof DatasetTreeAnchorNodeContent)
                    {
                        DatasetTreeAnchorNodeContent aTargetAnchor =
                            (DatasetTreeAnchorNodeContent) aTargetContent;
                        aTargetListContainerSeqNo = aTargetAnchor.getListContainerSeqNo();
                    }
                    else
                    {
                        HostedObjectCategoryNodeContent aTargetAnchor =
                            (HostedObjectCategoryNodeContent) aTargetContent;
                        aTargetListContainerSeqNo = aTargetAnchor.getListContainerSeqNo();
                    }

                    // A copy within the same container goes through the superclass first. The
                    // segment tree of the copy is cleaned up afterwards.
                    if (aListContainerSeqNo.equals(aTargetListContainerSeqNo))
                    {
                        /*
                         * Case: Produce a regular copy; the copying logic of the HostedListWarehouseNodeContent takes care of segmentation etc.
                         */
                        TreeViewNode aCopy = super.copyNodeRecursive(
                                pSourceSeqNo,
                                pTargetParentSeqNo,
                                pIntact,
                                pSession
                            );
                        //Indicate this is a same-container copied list, finalize the subtree.
                        ((HostedListWarehouseTreeNodeContent) aCopy.getmContent())
                                .cleanupSegmentsTreeAfterListCopy(aCopy.getChildren(), aUser);
                        return aCopy;
                    }
                    else
                    {
                        /*
                         * Case: Produce an intact copy
                         */
                        String aTargetListHomeSeqNo;
                        // When the target is an anchor, the list's home is the root of the
                        // container's mapped tree. When the target is a category, the home is the
                        // category node itself.
                        if (aTargetContent instanceof DatasetTreeAnchorNodeContent)
                        {
                            aTargetListHomeSeqNo = getMappedTree(pTargetParentSeqNo).getmRootSeqNo();
                        }
                        else
                        {
                            TreeViewNode aListAnchor =
                                getNode(pTargetParentSeqNo);
                            aTargetListHomeSeqNo = aListAnchor.getmSeqNo();
                        }

                        HostedListBase aCopy =
                            HostedListBase.copyToExistingContainer(
                                aListContainerSeqNo,
                                aSourceListSeqNo,
                                aTargetListContainerSeqNo,
                                aTargetListHomeSeqNo,
                                aUser,
                                aResources
                            );

                        /*
                         * Return the copied list's node
                         */
                        String aCopySeqNo = getNodeSeqNoByContent(
                                new HostedListWarehouseTreeNodeContent(aCopy)
                            );
                        return getNode(aCopySeqNo);
                    }
                }
            }
        }
        catch (HostedListActionBase.ListContainerHasBeenDeletedException e)
        {
            throw new TreeViewNode.InnerContentException(e);
        }
        catch (HostedListActionBase.ListHasBeenDeletedException e)
        {
            throw new TreeViewNode.InnerContentException(e);
        }
        catch (HostedListActionBase.ListNowInvalidException e)
        {
            throw new TreeViewNode.InnerContentException(e);
        }
        catch (HostedListActionBase.ListContainerNowClosedForAdminException e)
        {
            throw new TreeViewNode.InnerContentException(e);
        }
        catch (ListContainer.ListNotAllowedInContainerException e)
        {
            // A list that the target container does not accept is reported as invalid in the
            // target parent.
            throw new TreeViewNode.ChildInvalidInParentException(
                    getNodeContent(pTargetParentSeqNo)
                );
        }
        catch (HostedListActionBase.ListNowClosedForAdminException e)
        {
            throw new TreeViewNode.InnerContentException(e);
        }
        catch (InvalidUsageException e)
        {
            throw new TreeViewNode.InnerContentException(e);
        }

        // Any other source content, or any other target (for example another list), is handled by
        // the superclass.
        return super.copyNodeRecursive(
                pSourceSeqNo,
                pTargetParentSeqNo,
                pIntact,
                pSession
            );
    }
}
