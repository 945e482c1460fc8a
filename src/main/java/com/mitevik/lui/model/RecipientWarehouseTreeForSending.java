/*
 * Narrows the warehouse tree further for one user by replacing the filter installed by the parent
 * with one that also checks the user's BROWSE right on each list container. A list node needs a
 * container found in the cache, that right, and a completely defined list, which is read under the
 * container's read lock. An anchor needs the right plus an allowed child, whereas the parent only
 * needs the container to be present. Segment nodes are shown unless hideSegments is set, and
 * segment folders and categories depend on hasAllowedChildNode.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentFolderNodeContent;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.User;

public class RecipientWarehouseTreeForSending
	extends RecipientWarehouseTree
{

	public RecipientWarehouseTreeForSending(
		DatasetsTree pDatasetsTree, User pUser, boolean hideSegments)
	{
		// The user serves as the cache scope for the parent, whose filter is overwritten below;
		// the parent's replacement root content still applies.
		super(pDatasetsTree, pUser);

		// Fetched once and captured by the filter instead of on every node check.
		final ListContainerCache listContainerCache = LUIMain.getListContainerCache();

		mNodeContentFilter =  (nodeId ->
		{
			try
			{
				TreeViewNodeContent nodeContent = getNodeContent(nodeId);
				// Checked first, so a segment node is shown without any rights check when
				// hideSegments is false; when it is true, the node falls through to the type
				// checks below.
				if (!hideSegments && nodeContent instanceof SubscribersListSegmentTreeNodeContent)
				{
					return true;
				}
				if (nodeContent instanceof HostedListWarehouseTreeNodeContent)
				{
					String listContainerSeqNo =
						((HostedListWarehouseTreeNodeContent)nodeContent).getListContainerSeqNo();
					String listSeqNo =
						((HostedListWarehouseTreeNodeContent)nodeContent).getListSeqNo();
					ListContainer listContainer = listContainerCache.getEntry(pUser, listContainerSeqNo);
					// Rights are checked before locking, so lists that will be hidden never take
					// the container lock.
					if (listContainer == null || !listContainer.hasRight(pUser, ListContainerCollaboration.Right.BROWSE))
					{
						return false;
					}
					// The lock is released by try-with-resources even if getHostedList throws.
					try (Sync.Lock rl = Sync.getReadLock(listContainer))// hold a read lock on the container while accessing its list
					{
						HostedListBase listBase =
							(listSeqNo == null)
								? null
								: listContainer.getHostedList(listSeqNo);
						return (listBase != null) && listBase.isCompletelyDefined();
					}
				}
				if (nodeContent instanceof DatasetTreeAnchorNodeContent)
				{
					ListContainer listContainer =
						listContainerCache.getEntry(pUser, ((DatasetTreeAnchorNodeContent)nodeContent).getListContainerSeqNo());
					return listContainer != null &&
						listContainer.hasRight(pUser, ListContainerCollaboration.Right.BROWSE) &&
						hasAllowedChildNode(nodeId);
				}
				if (nodeContent instanceof SubscribersListSegmentFolderNodeContent ||
					nodeContent instanceof HostedObjectCategoryNodeContent)
				{
					return hasAllowedChildNode(nodeId);
				}
				return false;
			}
			catch (TreeViewTree.NodeNotFoundException ex)
			{
				return false;
			}
			catch (InternalServerException ex)
			{
				// Failures are logged and the node is hidden rather than aborting the whole filter
				// pass.
				LUIMain.sLogger.logAndNotify("Error filtering tree: " + Util.getStackTrace(ex));
				return false;
			}
		});
	}
}
