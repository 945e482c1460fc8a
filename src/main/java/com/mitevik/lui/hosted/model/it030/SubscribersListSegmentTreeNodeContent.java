package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.HostedListWarehouseTreeInfoProvider;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.HostedObjectSegmentTreeNodeContent;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Points at a segment by container seq no, list seq no and segment seq no. It does not hold the
 * segment itself, so each action looks it up again in the ListContainerCache and finds null once
 * the segment, list or container is gone.
 */
public class SubscribersListSegmentTreeNodeContent
	extends NodeContent
	implements
		ExplorerTree.RenameableExplorerTreeViewNodeContent,
		ExplorerTree.ExplorerTreeViewNodeContent,
		HostedObjectSegmentTreeNodeContent,
		ExplorerTree.ComparableExplorerTreeViewNodeContent,
		HostedListWarehouseTreeInfoProvider
{
	private static final long serialVersionUID = 8626087065357480233L;

	@NotNull
	private String mListContainerSeqNo;

	@NotNull
	private String mListSeqNo;

	private long mSegmentSeqNo;

	private String mSegmentName;

	/**
	 * Main constructor.
	 */
	public SubscribersListSegmentTreeNodeContent(
		final HostedListBase pParent,
		final SubscriberListSegment pSegment,
		final long pSegmentSeqNo
		)
	{
		super();

		this.mListContainerSeqNo = pParent.getListContainerSeqNo();
		this.mListSeqNo = pParent.getmSeqNo();
		this.mSegmentSeqNo = pSegmentSeqNo;
		this.mSegmentName = pSegment.getName();
	}

	/**
	 * Constructor used to clone instances.
	 * @param pListContainerSeqNo Must be non-null. Seq no of subscriber list container for the node.
	 * @param pListSeqNo Must be non-null. Seq no of subscriber list for the node.
	 * @param pSegmentSeqNo Seq no of subscriber list segment.
	 * @param pSegmentName Name of subscriber list segment.
	 */
	private SubscribersListSegmentTreeNodeContent(
		@NotNull final String pListContainerSeqNo,
		@NotNull final String pListSeqNo,
		final long pSegmentSeqNo,
		final String pSegmentName
		)
	{
		super();

		this.mListContainerSeqNo = pListContainerSeqNo;
		this.mListSeqNo = pListSeqNo;
		this.mSegmentSeqNo = pSegmentSeqNo;
		this.mSegmentName = pSegmentName;
	}

	/**
	 * Changes only the name cached in this node. The segment itself is renamed later in
	 * makeCompareAttributeUniqueInParent.
	 */
	public void setCompareAttribute(final String pCompareAttribute)
	{
		this.mSegmentName = pCompareAttribute;
	}

	@NotNull
	public String getListContainerSeqNo()
	{
		return this.mListContainerSeqNo;
	}

	@NotNull
	public String getListSeqNo()
	{
		return this.mListSeqNo;
	}

	public long getSegmentSeqNo()
	{
		return this.mSegmentSeqNo;
	}

	public String getSegmentName()
	{
		return this.mSegmentName;
	}

	public boolean hasContextMenu()
	{
		return true;
	}

	public boolean isNodeAllowedForDrag()
	{
		return true;
	}

	public boolean isDoubleClickStartsEdit()
	{
		return false;
	}

	public void makeCompareAttributeUniqueInParent(
		final TreeViewNode node,
		final TreeViewNode parentNode,
		final HttpSession session,
		boolean pIsPaste
		) throws
			InternalServerException
	{
		ExplorerTree.makeCompareAttributeUniqueInParent(node, parentNode, session, pIsPaste);

		final User user = (User) session.getAttribute(User.SESSION_KEY);
		
		// On paste the segment is not renamed here; copyInnerContentToNewNode gives the copied
		// segment its own unique name.
		if(!pIsPaste)
		{
			final ListContainerCache cache = LUIMain.getListContainerCache();

			final SubscriberListSegment segment = this.getSegment(
				user,
				cache
			);
			
			if(segment != null)
			{
				// Copies the node name, as possibly adjusted by the call above, onto the segment.
				// A segment that no longer exists is skipped without error.
				segment.renameTo(this.mSegmentName);
			}
		}
	}

	/**
	 * Refreshes the cached name and seq nos only; the container seq no stays as it was.
	 */
	public void update(
		final SubscriberListSegment pSegment,
		final long pSegmentSeqNo,
		final String pListSeqNo
		)
	{
		this.mSegmentName = pSegment.getName();
		this.mSegmentSeqNo = pSegmentSeqNo;
		this.mListSeqNo = pListSeqNo;
	}

	public void doBeforeRemoveNode(
		final HttpSession session,
		final String pNodeId
		) throws
			InternalServerException,
			TreeViewNode.NodeCannotBeDeletedException
	{
		// Without a session no user or cache can be resolved, so the segment is left untouched.
		if(session == null)
		{
			return;
		}

		try(final Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			final User user = (User) session.getAttribute(User.SESSION_KEY);
			final ListContainerCache cache = LUIMain.getListContainerCache();

			final ListContainer container = cache.getEntry(
				user,
				this.mListContainerSeqNo
			);

			if(container != null)
			{
				final HostedListBase list = container.getHostedList(this.mListSeqNo);

				if(list == null)
				{
					return;
				}

				// The reference check and the deletion run under one write lock on the list, so
				// both see the same set of segments.
				try(final Sync.Lock lock = Sync.getWriteLock(list))
				{
					final SubscriberListSegment segment = list.getSubscriberListSegment(this.mSegmentSeqNo);

					if(segment != null)
					{
						// Throws before the log entry and the deletion, so a refused delete leaves
						// the list unchanged and logs nothing.
						SubscribersListSegmentTreeNodeContent.verifySegmentIsNotUsedByOtherSegments(
							list,
							this.mSegmentSeqNo,
							session
						);

						// Logged before the deletion, while the segment is still in the list and
						// its full path can be built from it.
						LUIMain.sLogger.logSessionActivity(
							session,
							list,
							"Deleting segment \""
								+
								segment.getFullPathName(
									list,
									this.mSegmentSeqNo
								)
								+
								"\"."
						);

						list.deleteSubscriberListSegment(this.mSegmentSeqNo);
					}
				}
			}
		}
	}

	/**
	 * Counts every segment of the list whose conditions use the given segment as a base segment,
	 * and refuses the delete if any do. For example, two referring segments give a message with
	 * the count 2. Seq nos that resolve to no segment are skipped.
	 */
	private static void verifySegmentIsNotUsedByOtherSegments(
		final HostedListBase pList,
		final long pSegmentSeqNo,
		final HttpSession session
		) throws
			TreeViewNode.NodeCannotBeDeletedException
	{
		int referringSegmentCount = 0;

		for(Iterator it = pList.getSubscriberListSegmentSeqNos();it.hasNext();)
		{
			final Long otherSegmentSeqNo = (Long) it.next();
			final SubscriberListSegment otherSegment = pList.getSubscriberListSegment(otherSegmentSeqNo);

			if(
				otherSegment != null &&
				otherSegment.getConditions().getSegmentConditionReferringToGivenBaseSegment(pSegmentSeqNo) != null
			)
			{
				referringSegmentCount++;
			}
		}

		if(referringSegmentCount > 0)
		{
			throw new TreeViewNode.NodeCannotBeDeletedException(
				Util.format(
					LUIMain.getBundle(session),
					"explorer/navigationPane.alert.unableToDeleteSegment",
					new Object[]
					{
						referringSegmentCount
					}
				)
			);
		}
	}

	/**
	 * Does nothing; the segment itself is deleted in doBeforeRemoveNode.
	 */
	public void deleteReferencedObjects(
		final HttpSession pSession
		) throws
			InternalServerException,
			TreeViewNode.InnerContentException
	{
	}

	public boolean isNodeAllowedForCopy()
	{
		return true;
	}

	public boolean isNodeAllowedForCopySubTree()
	{
		return true;
	}

	/**
	 * Returns the segment referenced by this node content from the given cache.
	 * @param pCacheScope Must be non-null. User for whom the data should be returned from the cache.
	 * @param pListContainerCache Must be non-null. Cache containing all list containers.
	 * @return Segment referenced by this node content from the given cache, or null if not found.
	 */
	private SubscriberListSegment getSegment(
		final CacheScope pCacheScope,
		final ListContainerCache pListContainerCache
		) throws
			InternalServerException
	{
		//
		// Get the container from the cache.
		//

		final ListContainer container = pListContainerCache.getEntry(
			pCacheScope,
			this.mListContainerSeqNo
		);

		//
		// Get the list from the container.
		//

		final HostedListBase list = (container == null) ? null : container.getHostedList(this.mListSeqNo);

		//
		// Get the segment from the list.
		//

		final SubscriberListSegment segment = (list == null) ? null : list.getSubscriberListSegment(this.mSegmentSeqNo);

		// Null at any step of the lookup gives a null result instead of an exception.
		return segment;
	}

	/**
	 * Copies the segment of this node content into the node being created, or only updates its list reference
	 * if the target belongs to a different list.
	 * @param pSession Must be non-null. Session object for the current user.
	 * @param pTree Must be non-null. Tree instance to which this node content applies.
	 * @param pParentNodeID Must be non-null. ID of a node involved in the copy process.
	 * @param pNodeToBeCreated Must be non-null. Node to be created by the copy process.
	 * @param pCopiedNodeID Must be non-null. ID of the node whose content determines the target list.
	 */
	public void copyInnerContentToNewNode(
		HttpSession pSession,
		TreeViewTree pTree,
		String pParentNodeID,
		TreeViewNode pNodeToBeCreated,
		String pCopiedNodeID
		) throws
			InternalServerException
	{
		//
		// Determine if we are copying to a different folder within the same hosted list.
		//

		String parentListSeqNo;
		try
		{
			// The content of pCopiedNodeID decides the target list. Any content other than
			// HostedListWarehouseTreeNodeContent is cast to
			// SubscribersListSegmentFolderNodeContent. These are the only two parents that
			// validateConsistencyWithParentContent accepts.
			final TreeViewNodeContent parentContent = pTree.getNodeContent(pCopiedNodeID);
			if(parentContent instanceof HostedListWarehouseTreeNodeContent)
			{
				parentListSeqNo = ((HostedListWarehouseTreeNodeContent)parentContent).getListSeqNo();
			}
			else
			{
				parentListSeqNo = ((SubscribersListSegmentFolderNodeContent)parentContent).getListSeqNo();
			}
		}
		catch(TreeViewTree.NodeNotFoundException e)
		{
			//
			// This can't happen.
			//

			throw new Error(e);
		}

		// The new node still carries the source list seq no at this point, which is why it can be
		// compared with the target list.
		final SubscribersListSegmentTreeNodeContent nodeToBeCreated = (SubscribersListSegmentTreeNodeContent)pNodeToBeCreated.getmContent();
		final boolean newParentIsInSameList = nodeToBeCreated.mListSeqNo.equals(parentListSeqNo);

		// Same list: the segment is duplicated under a new seq no and a unique name. Different
		// list: only the list reference changes and no segment is copied.
		if(newParentIsInSameList)
		{
			//
			// Nab the list cache and the current user.
			//

			final ListContainerCache cache = LUIMain.getListContainerCache();
			final User user = (User)pSession.getAttribute(User.SESSION_KEY);

			//
			// Get the segment which should be copied.
			//

			final SubscriberListSegment segment = getSegment(user, cache);
			// If the segment or the container is gone, nothing is copied and the new node keeps
			// the source segment seq no.
			if(segment != null)
			{
				//
				// Create a copy of the segment which should be copied.
				//

				final SubscriberListSegment newSegment = new SubscriberListSegment(segment);

				//
				// Get the list container which has the list to which the segment belongs.
				//

				final ListContainer container = cache.getEntry(user, nodeToBeCreated.mListContainerSeqNo);
				if(container != null)
				{
					//
					// Get the list to which the segment belongs.
					//

					final HostedListBase list = container.getHostedList(nodeToBeCreated.mListSeqNo);

					//
					// Enclose the following in a try block to make sure that the lock on the list gets released if an exception occurs.
					//

					try(final Sync.Lock lock = Sync.getWriteLock(list))
					{
						//
						// Create a new unique name for the new segment in the list.
						//

						newSegment.renameTo(list.getUniqueNameForSubscriberListSegment(newSegment.getName()));

						//
						// Create a new seq no for the new segment, add the segment to the list and update
						// the node to be created for the new segment.
						//

						final long newSegmentSeqNo = list.getNextSubscriberListSegmentSeqNo();
						list.addSubscriberListSegment(newSegmentSeqNo, newSegment);
						// From here the new node points at the copy, not at the original segment.
						nodeToBeCreated.update(newSegment, newSegmentSeqNo, nodeToBeCreated.mListSeqNo);

						//
						// Store the list.
						//

						list.store(user, container.getSeqNo(), container.getmUserColumns());
					}
				}
			}
		}
		else
		{
			//
			// The new parent belongs to a different list, so only update the reference to that list.
			//

			nodeToBeCreated.mListSeqNo = parentListSeqNo;
		}
	}

	public boolean isNodeAllowedForMove()
	{
		return true;
	}

	public boolean isNodeCapableOfMoreChildren()
	{
		return true;
	}

	public int getOrderValue()
	{
		return 1;
	}

	/**
	 * Throws an instance of ChildInvalidInParentException if the given Node Content can't be added to a
	 * Subscriber List Segment Node.
	 * @param pContent Must be non-null. Node Content for which the method should be called.
	 */
	public void validateConsistencyWithParentContent(TreeViewNodeContent pContent) throws TreeViewNode.ChildInvalidInParentException
	{
		// Only a segment folder or the list node itself may be the parent of a segment node.
		if
		(
			!(pContent instanceof SubscribersListSegmentFolderNodeContent) &&
			!(pContent instanceof HostedListWarehouseTreeNodeContent)
		)
		{
			throw new TreeViewNode.ChildInvalidInParentException(pContent);
		}
	}

	public String verifyNodeReferencesBeforeView(
		final HttpSession pSession
		) throws
			InvalidUsageException,
			InternalServerException
	{
		return HostedObjectWarehouseTreeNodeContentBase.verifyHostedObjectNodeReferences(pSession, false);
	}

	public void prepareExplorerFramePanes(
		final User pUser,
		final ExplorerFrameState pFrameState
		)
	{
		pFrameState.setTopRightPane(ExplorerPaneContents.LIST_SUBSCRIBERS);
		pFrameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	public Sync.ReadWriteTarget prepareNodeForView(
		final HttpSession pSession
		) throws
			InternalServerException,
			InvalidUsageException,
			TreeViewTree.NodeNotFoundException
	{
		HostedObjectWarehouseTreeNodeContentBase.prepareHostedObjectNodeForView(
			pSession,
			this.mListContainerSeqNo,
			this.mListSeqNo,
			true
		);

		// Read after the call above, which is expected to have put the selected list into the
		// session under this key.
		final HostedListBase list = (HostedListBase)pSession.getAttribute(HostedListBase.SESSION_KEY);

		final SubscriberListSegment segment = list.getSubscriberListSegment(this.mSegmentSeqNo);

		if(segment != null)
		{
			LUIMain.sLogger.logSessionActivity(
				pSession,
				list,
				"Segment \""
					+
					segment.getFullPathName(
						list,
						this.mSegmentSeqNo
					)
					+
					"\" selected."
			);
			
			SubscribersFilterViewData data = new SubscribersFilterViewData(pSession, list, SubscribersFilterCreateType.NONE, this.mSegmentSeqNo);

			SubscribersOrMembersListSelectionState.get(pSession).prepareForView(this.mListContainerSeqNo, this.mListSeqNo, this.mSegmentSeqNo);

			pSession.setAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey(), data);

			//
			// Activate the dataset application area.
			//

			ApplicationArea.set(pSession, ApplicationArea.DATASET);

			// This node yields no lock target for the view.
			return null;
		}
		else
		{
			// Missing segment: nothing is logged and no filter data is put into the session.
			throw new TreeViewTree.NodeNotFoundException();
		}
	}

	public String toExplorerTreeJavaScriptProperties()
	{
		// Seq nos are appended without quotes. For example, container "12" and list "3" give
		// "datasetSeqNo" : 12,"listSeqNo" : 3.
		return
			"\"myType\" : \""
				+
				this.getClass().getSimpleName()
				+
				"\""
			+
			",\"supportedChildTypes\" : []"
			+
			",\"datasetSeqNo\" : "
			+
			this.mListContainerSeqNo
			+
			",\"listSeqNo\" : "
			+
			this.mListSeqNo;
	}

	public String getmLabel(
		final ResourceBundle pResources
		)
	{
		return this.mSegmentName;
	}

	public String getImageKey(
		final TreeViewState pTreeViewState,
		final String pNodeId
		)
	{
		return "svg:tree.subscribersSegment";
	}

	public String getCompareAttribute()
	{
		return this.mSegmentName;
	}

	/**
	 * @see Object#clone()
	 */
	public Object clone()
	{
		// Copies all four fields into a new instance, so later updates to either node do not
		// affect the other.
		return new SubscribersListSegmentTreeNodeContent(
			this.mListContainerSeqNo,
			this.mListSeqNo,
			this.mSegmentSeqNo,
			this.mSegmentName
		);
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object pObject)
	{
		// Identity is container, list and segment seq no. The name is ignored, so renaming does
		// not change equality.
		if(!(pObject instanceof SubscribersListSegmentTreeNodeContent))
		{
			return false;
		}

		final SubscribersListSegmentTreeNodeContent otherObject = (SubscribersListSegmentTreeNodeContent)pObject;

		return
			otherObject.mListContainerSeqNo.equals(this.mListContainerSeqNo) &&
			Util.areObjectsEqual(otherObject.mListSeqNo, this.mListSeqNo) &&
			Util.areObjectsEqual(otherObject.mSegmentSeqNo, this.mSegmentSeqNo);
	}

	public void rename(
		final String pNewName,
		final User pUser,
		final HttpSession pSession,
		final boolean pIgnoreCase
		) throws
			ExplorerTree.UnableToRenameException,
			TreeViewTree.NodeNotFoundException,
			InternalServerException
	{
		//
		// Get the list cache and the list segment being renamed.
		//

		final ListContainerCache cache = LUIMain.getListContainerCache();

		final SubscriberListSegment segment = this.getSegment(
			pUser,
			cache
		);

		// A segment that no longer resolves is reported as a missing node before any lock is
		// taken.
		if(segment == null)
		{
			throw new TreeViewTree.NodeNotFoundException();
		}

		//
		// Get the list container for the list being renamed.
		//

		final ListContainer container = cache.getEntry(
			pUser,
			this.mListContainerSeqNo
		);

		// Without a container nothing is renamed and no error is raised.
		if(container != null)
		{
			//
			// Lock the container and check if the list still exists and if so, if the name of the segment is unique within the list.
			//

			try(final Sync.Lock lock = Sync.getWriteLock(container))
			{
				final HostedListBase list = container.getHostedList(this.mListSeqNo);

				if(list != null)
				{
					// Passing the own seq no keeps an unchanged name from counting as a clash with
					// itself.
					if(list.isSegmentNameAlreadyInUse(pNewName, this.mSegmentSeqNo))
					{
						throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.subscriberListSegmentWithSameNameAlreadyExists", pNewName);
					}
				}

				//
				// Rename the segment.
				//

				segment.renameTo(pNewName);

				//
				// Refresh the node content.
				//

				this.update(segment, this.mSegmentSeqNo, this.mListSeqNo);
			}
		}
	}

	/**
	 * Update nodes content after list container copy.
	 * @param pContainer Must be non-null, new container instance that was created.
	 * @param pTranslationTable Must be non-null, mapping between old seqNo and new seqNo.
	 */
	public void updateAfterContainerCopy( ListContainer pContainer, HashMap<String, String> pTranslationTable )
	{
		// pTranslationTable must contain the current list seq no; otherwise the list seq no
		// becomes null. The segment seq no is kept unchanged.
		mListContainerSeqNo = pContainer.getListContainerSeqNo();
		mListSeqNo = pTranslationTable.get(mListSeqNo);
	}
}
