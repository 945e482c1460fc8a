/*
 * Tree node content for a named category folder in the dataset explorer tree, with an optional
 * description, bound to one list container through the inherited sequence number. Viewing a node
 * first checks the session user's rights and container, then has SelectListContainerAction prepare
 * the session for this node's container, logs the selection and returns that container as the
 * read-write target. Renaming through setFolderName or setCompareAttribute stores the cached
 * container. Removing a node stores the session container under its write lock, first adapting
 * member area pages when no categories remain. The JavaScript properties allow categories and
 * hosted lists as children.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.VerifyUserState;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class HostedObjectCategoryNodeContent extends HostedObjectWarehouseTreeNodeContentBase implements ExplorerTree.ExplorerTreeViewFolderNodeContent
{

    /**
     * Returned unchanged by getOrderValue for every instance of this class.
     */
    public static final int ORDER_VALUE = 0;

	private static final long serialVersionUID = -1655634117970181698L;

	/**
	 * Serves as folder name, tree label and compare attribute alike; hashCode dereferences it
	 * unconditionally, so it must be non-null whenever hashCode is called.
	 */
	private String mFolderName;

	/**
	 * May be null; equals and hashCode both handle the null case.
	 */
	private String mDescription;
	
	public HostedObjectCategoryNodeContent(final String folderName, final String description, final String listContainerSeqNo)
	{
		super(listContainerSeqNo);
		mFolderName = folderName;
		mDescription = description;
	}

	/**
	 * Used only by clone; it goes through the public constructor with the same three field values,
	 * so the copy equals the original.
	 */
	private HostedObjectCategoryNodeContent(final HostedObjectCategoryNodeContent original)
	{
		this(original.mFolderName, original.mDescription, original.mListContainerSeqNo);
	}

	@Override
	public boolean isNodeAllowedForDrag() {
		return true;
	}

	@Override
	public boolean hasContextMenu()
	{
		return true;
	}
	
	@Override
	public boolean isDoubleClickStartsEdit()
	{
		return false;
	}

	@Override
	public Object clone()
	{
		return new HostedObjectCategoryNodeContent(this);
	}

	@Override
	public boolean equals(final Object o)
	{
		if(!(o instanceof HostedObjectCategoryNodeContent)) {
			return false;
		}
		// Equal only when sequence number, folder name and description all match; hashCode uses a
		// subset of these fields, so equal objects still hash alike.
		return Util.areObjectsEqual(((HostedObjectCategoryNodeContent) o).mListContainerSeqNo, mListContainerSeqNo)
				&& Util.areObjectsEqual(((HostedObjectCategoryNodeContent) o).mFolderName, mFolderName)
				&& Util.areObjectsEqual(((HostedObjectCategoryNodeContent) o).mDescription, mDescription);
	}
	
	@Override
	public int hashCode()
	{
		// Example: folder "A" (hash 65) and description "B" (hash 66) give 3 * 65 + 66 = 261; with
		// a null description the result is just 65.
		if(mDescription != null) {
			return 3 * mFolderName.hashCode() + mDescription.hashCode();
		}
		return mFolderName.hashCode();
	}
	
	@Override
	public String toExplorerTreeJavaScriptProperties() {
		// datasetSeqNo is appended without quotes, unlike the other values, and
		// supportedChildTypes names this class and HostedListWarehouseTreeNodeContent.
		return "\"myType\" : \"" + this.getClass().getSimpleName() + "\",\"supportedChildTypes\" : [\"" + HostedObjectCategoryNodeContent.class.getSimpleName() + "\",\"" + HostedListWarehouseTreeNodeContent.class.getSimpleName() + "\"],\"datasetSeqNo\" : " + this.getListContainerSeqNo();
	}
	
	@Override
	public String verifyNodeReferencesBeforeView(final HttpSession session) throws InvalidUsageException, InternalServerException
	{
		// User and container are both read from the session, not from this node's fields, and the
		// verification result goes back to the caller unchanged.
		return VerifyUserState.verifyUserHasAnyRightAndContainer((User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY),
														(ListContainer) session.getAttribute(ListContainer.SESSION_KEY), session);
	}

	@Override
	public void prepareExplorerFramePanes(final User authenticatedUser, final ExplorerFrameState frameState) {
		// Selecting a category shows the category details pane top right and clears the bottom
		// pane.
		frameState.setTopRightPane(ExplorerPaneContents.LIST_CATEGORY_DETAILS);
		frameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}
	
	@Override
	public Sync.ReadWriteTarget prepareNodeForView(final HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		final ListContainer listContainer;
		try {
			// The ActionException is turned into an Error because this path is not expected to
			// produce it; a null container becomes NodeNotFoundException below.
			listContainer = SelectListContainerAction.prepareSessionForListContainerPage(session, mListContainerSeqNo, null);
		}
		catch (final ActionException e) {
			throw new Error("Not supposed to happen");
		}
		if(listContainer != null) {
			// The log entry names the folder, while the returned read-write target is the whole
			// container.
			LUIMain.sLogger.logSessionActivity(session, listContainer, "Dataset category '" + mFolderName + "' selected");
			return listContainer;
		} else {
			throw new TreeViewTree.NodeNotFoundException();
		}
	}

	public String getmFolderName() {
		return mFolderName;
	}
	
	@Override
	public String getFolderName()
	{
		return this.getmFolderName();
	}
	
	@Override
	public void setFolderName(final String folderName) throws InternalServerException
	{
		mFolderName = folderName;

		// A rename is only persisted here if the container is in the cache; otherwise only the
		// field changes.
		final ListContainer cachedListContainer = LUIMain.getListContainerCache().getEntry(null, mListContainerSeqNo);
		if(cachedListContainer != null) cachedListContainer.store(cachedListContainer.getmOwner());
	}
	
	public String getmDescription() {
		return mDescription;
	}
	
	public void setmDescription(final String description) {
		mDescription = description;
	}

	/**
	 * Deliberately empty: a category owns no referenced objects that have to be deleted with it.
	 */
	public void deleteReferencedObjects(final HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {}

	@Override
	public void doAfterRemoveNode(final TreeViewTree tree, final String nodeWithChildren, final HttpSession session)
			throws InternalServerException, TreeViewNode.InnerContentException {
		try {
			// The container comes from the session, not from mListContainerSeqNo, and the write
			// lock covers the category check, page adaptation and store as one step.
			final ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
			try(final Sync.Lock lock = Sync.getWriteLock(listContainer))
			{
				// If the last category has been deleted, let the member area pages adapt to the structure change
				// and reset the page block content if any page was changed
				if(!listContainer.hasCategories())
				{
					final MemberAreaLayoutCustomization memberAreaCustomization = listContainer.getmMemberAreaCustomization();
					// Page block content is reset only when at least one page was adapted, that
					// is, when the method returns a positive count.
					if(memberAreaCustomization != null
						&& memberAreaCustomization.preparePagesToAdaptStructureChange(HostedObjectChangeType.LAST_CATEGORY_DELETED, false, listContainer.getDefaultLayoutVersion(true), listContainer.getDefaultLayoutVersion(false)) > 0) {
						listContainer.resetPageBlockContent();
					}
				}
		
				// Stores in every case, whether or not the last category was removed.
				listContainer.store(listContainer.getmOwner());
			}
			// Runs after the try-with-resources block has released the container's write lock.
			super.doAfterRemoveNode(tree, nodeWithChildren, session);
		}
		catch (final InvalidUsageException e) {
			// InvalidUsageException from session lookup or the superclass is rewrapped so the
			// method keeps its declared exceptions.
			throw new TreeViewNode.InnerContentException(e);
		}
	}
	
	public int getOrderValue() {
		return ORDER_VALUE;
	}
	
	@Override
	public String getCompareAttribute()
	{
		return mFolderName;
	}
	
	@Override
	public void setCompareAttribute(final String compareAttribute) throws InternalServerException {
		this.setFolderName(compareAttribute);
	}

	@Override
	public String getmLabel(final ResourceBundle bundle) {
		return mFolderName;
	}

	@Override
	public String getImageKey(final TreeViewState tvs, final String nodeWithChildren) {
		// The icon key depends on whether the tree view state currently shows this node open.
		if(tvs.isNodeOpen(nodeWithChildren))
			return "svg:tree.listFolderOpen";
		return "svg:tree.listFolder";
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

	/**
	 * Allowed parents are another category, a list container warehouse node or a dataset anchor,
	 * each with the same list container sequence number; any other parent type is rejected
	 * outright.
	 */
	public void validateConsistencyWithParentContent(final TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {
		if(parentContent instanceof HostedObjectCategoryNodeContent) {
			if(!mListContainerSeqNo.equals(((HostedObjectCategoryNodeContent) parentContent ).mListContainerSeqNo))
				throw new TreeViewNode.ChildInvalidInParentException("Wrong list container seq no " + ((HostedObjectCategoryNodeContent) parentContent ).mListContainerSeqNo);
		}
		else if(parentContent instanceof ListContainerWarehouseTreeNodeContent) {
			if(!mListContainerSeqNo.equals(((ListContainerWarehouseTreeNodeContent) parentContent).getListContainerSeqNo()))
				throw new TreeViewNode.ChildInvalidInParentException("Wrong list container seq no " + ((ListContainerWarehouseTreeNodeContent) parentContent).getListContainerSeqNo());
		}
		else if(parentContent instanceof DatasetTreeAnchorNodeContent) {
			if(!mListContainerSeqNo.equals(((DatasetTreeAnchorNodeContent) parentContent).getListContainerSeqNo()))
				throw new TreeViewNode.ChildInvalidInParentException("Wrong list container seq no " + ((DatasetTreeAnchorNodeContent) parentContent).getListContainerSeqNo());
		}
		else throw new TreeViewNode.ChildInvalidInParentException(parentContent);
	}

	public void makeCompareAttributeUniqueInParent(final TreeViewNode parent, final TreeViewNode nodeToBeMoved,
			final HttpSession session, final boolean isDuplicateLimitedToNodeMove) throws InternalServerException {
		// Delegates entirely to the shared ExplorerTree helper; nothing category specific happens
		// here.
		ExplorerTree.makeCompareAttributeUniqueInParent(parent, nodeToBeMoved, session, isDuplicateLimitedToNodeMove);
	}

}
