/*
 * Represents one drop-in as a leaf node of the explorer tree, keeping only its sequence number,
 * name and type, and reaching the drop-in element itself through the drop-in cache by user and
 * sequence number. Removing, copying, renaming and viewing the node each act on the cached
 * element: removal deletes it under a write lock, copying builds a new element with a unique name,
 * and renaming goes through the cache and then refreshes the local fields through update. Viewing
 * needs prepareNodeForView to put the element into the session first, because
 * verifyNodeReferencesBeforeView reads it from there.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.EditDropInBaseForm;
import com.mitevik.lui.form.EditDropInDBForm;
import com.mitevik.lui.form.EditDropInFileForm;
import com.mitevik.lui.form.EditDropInTextForm;
import com.mitevik.lui.form.EditDropInURLForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.DropInElementDB;
import com.mitevik.lui.model.it019.DropInElementFile;
import com.mitevik.lui.model.it019.DropInElementText;
import com.mitevik.lui.model.it019.DropInElementURL;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class DropInTreeNodeContent 	extends NodeContent
									implements ExplorerTree.RenameableExplorerTreeViewNodeContent,
											   ExplorerTree.ExplorerTreeViewNodeContent
{
	private static final long serialVersionUID = 5835087149432085946L;
	/**
	 * Key for every cache lookup; equals compares only this field, so two contents with the same
	 * sequence number but different names are equal.
	 */
	private String mDropInSeqNo;
	/**
	 * Serves both as the tree label and as the compare attribute used for name uniqueness among
	 * siblings.
	 */
	private String mDropInName;
	private DropInType mDropInType;

	public DropInTreeNodeContent(String dropInSeqNo, String dropInName, DropInType dropInType) {
		super();
		mDropInSeqNo = dropInSeqNo;
		mDropInName = dropInName;
		mDropInType = dropInType;
	}

	/**
	 * The assert fires only when assertions are enabled, for elements that DropInType.getByDropIn
	 * maps to null.
	 */
	public DropInTreeNodeContent(DropInElementBase dropIn) {
		this(dropIn.getmSeqNo(), dropIn.getmName(), DropInType.getByDropIn(dropIn));
		assert mDropInType != null : "Illegal drop-in type";
	}

	/**
	 * Sets the name of the drop-in to <code>dropInName</code>.
	 * @param dropInName The new name for the drop-in
	 */
	public void setDropInName(String dropInName) {
		mDropInName = dropInName;
	}

	/**
	 * @return the Drop-in Sequence Number
	 */
	public String getDropInSeqNo() {
		return mDropInSeqNo;
	}

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public boolean isNodeAllowedForDrag() {
		return true;
	}

	@Override
	public boolean isDoubleClickStartsEdit() {
		return true;
	}

	public void makeCompareAttributeUniqueInParent(TreeViewNode node, TreeViewNode otherNode, HttpSession session, boolean allowRenaming) {
	}

	/**
	 * Updates the entry from which the drop-in is derived to the
	 * settings of the given drop-in element.
	 * @param dropInElement The entry to update from
	 */
	public void update(DropInElementBase dropInElement) {
		// Called after rename and after copying, so the node shows the name and sequence number
		// the cache returned rather than its earlier values.
		mDropInType = DropInType.getByDropIn(dropInElement);
		mDropInName = dropInElement.getmName();
		mDropInSeqNo = dropInElement.getmSeqNo();
	}

	public void doBeforeRemoveNode(HttpSession session, String nodeKey) throws TreeViewNode.InnerContentException, InternalServerException  {

		// If no session is provided, return immediately
		if (session == null) {
			// Without a session there is no user to look the element up for, so only the tree node
			// is removed.
			return;
		}

		try {
			// Paired with exit in the finally block, so the gatekeeper is left even when the
			// lookup or the deletion throws.
			LUIMain.GATEKEEPER.enter();

			// Get the current user
			User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

			// Get the drop-in element from the cache
			DropInElementCache cache = LUIMain.getDropInCache();
			DropInElementBase dropInElement = cache.getEntry(user, mDropInSeqNo);

			// An element already gone from the cache needs no deletion, and the node removal
			// proceeds.
			if (dropInElement == null) {
				// Do nothing in case the element cannot be found in the cache
			} else {

				// Acquire a write lock for the drop-in
				try (Sync.Lock dropInWriteLock = Sync.getWriteLock(dropInElement)) {
					// If the drop-in is deleted, do nothing
					if (cache.isEntryDeleted(user, dropInElement)) {
						// do nothing
					} else {
						// Delete the drop-in
						LUIMain.getDropInCache().deleteEntry(user, dropInElement.getmSeqNo(), true, false);
						// Logged only when a deletion actually happened, not when the entry was
						// found already deleted under the lock.
						LUIMain.sLogger.logSessionActivity(session, "Deleted drop-in with seq-no " + dropInElement.getmSeqNo());
					}
				}
			}
		} catch (InvalidUsageException ex) {
			// Wrapped so the checked cache exception fits the exceptions this tree callback may
			// throw.
			throw new TreeViewNode.InnerContentException(ex);
		} finally {
			LUIMain.GATEKEEPER.exit();
		}

	}

	public void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
	}

	@Override
	public boolean isNodeAllowedForCopy() {
		return true;
	}

	public boolean isNodeAllowedForCopySubTree() {
		return true;
	}

	/**
	 * Creates a copy of the referenced drop-in with a unique name and
	 * attaches it to the content of the new node.
	 */
	public void copyInnerContentToNewNode(HttpSession session, TreeViewTree tree, String newParentSeqNo, TreeViewNode newNode, String newNodeKey) throws InternalServerException, InvalidUsageException {
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

		DropInElementCache dropInCache = LUIMain.getDropInCache();
		// A null result matches none of the instanceof tests below and ends in the Error branch.
		DropInElementBase srcElement = dropInCache.getEntry(user, this.getDropInSeqNo());

		EditDropInBaseForm bean;
		DropInElementBase newElement;

		if (srcElement instanceof DropInElementText) {
			bean = new EditDropInTextForm();
			newElement = new DropInElementText(srcElement.getmName(), srcElement.getmDescription());
		} else if (srcElement instanceof DropInElementFile) {
			bean = new EditDropInFileForm();
			newElement = new DropInElementFile(srcElement.getmName(), srcElement.getmDescription());
		} else if (srcElement instanceof DropInElementURL) {
			bean = new EditDropInURLForm();
			newElement = new DropInElementURL(srcElement.getmName(), srcElement.getmDescription());
		} else if (srcElement instanceof DropInElementDB) {
			bean = new EditDropInDBForm();
			newElement = new DropInElementDB(srcElement.getmName(), srcElement.getmDescription());
		} else {
			throw new Error("invalid drop-in type");
		}
		// The form bean carries every setting from the source to the new element; the name given
		// to the constructor is replaced further down.
		srcElement.modelToBean(bean);
		newElement.beanToModelStrict(bean);

		// create the new drop in
		try (Sync.Lock multiDropInLock = Sync.getLock(DropInElementCache.MULTI_DROP_IN_LOCK, user)) {
			LUIResources resources = LUIMain.getBundle(session);
			String messageFormat = resources.getString("app.msg.copyOfForFirstCopy");
			String attributeBaseValue = newElement.getmName();
			int copyCounter = 1;
			// Ends only when a free name is found. For a source named Report, attempt 1 formats
			// Report and 1 with the first-copy message; on a clash the counter becomes 2 and the
			// subsequent-copies message is used for 2, 3 and onward.
			while (true) {
				// construct the new name
				String newAttributeValue = Util.format(messageFormat, new Object[] {attributeBaseValue, Integer.valueOf(copyCounter)});

				if (!dropInCache.existsEntryWithCompareAttribute(user, newAttributeValue, newElement)) {
					bean.setmName(newAttributeValue);
					// Applied again so the element carries the unique name before it is stored.
					newElement.beanToModelStrict(bean);
					newElement.store(user);
					// Added to the cache only after store succeeded, so a failing store leaves the
					// cache unchanged.
					dropInCache.addEntryToCache(newElement, user);
					break;
				}
				copyCounter++;
				if (copyCounter == 2) {
					messageFormat = resources.getString("app.msg.copyOfForSubsequentCopies");
				}
			}
		}
		// set the _instance_ information of the new drop in
		DropInTreeNodeContent newTreeNodeContent = (DropInTreeNodeContent)newNode.getmContent();
		// The new node is expected to hold a DropInTreeNodeContent; update points it at the new
		// element instead of the source copied into it.
		newTreeNodeContent.update(newElement);
	}

	@Override
	public boolean isNodeAllowedForMove() {
		return true;
	}

	@Override
	public boolean isNodeCapableOfMoreChildren() {
		// Drop-ins are leaves, which matches the empty supportedChildTypes sent to the client.
		return false;
	}

	public int getOrderValue() {
		return 1; // all drop-ins are ordered by priority 1
	}


	public void validateConsistencyWithParentContent(TreeViewNodeContent parent) throws TreeViewNode.ChildInvalidInParentException {
		// Accepted parents are a DROP_INS anchor, a drop-in folder or the root of the drop-in
		// folder tree; anything else throws.
		if (parent instanceof ExplorerTreeAnchorNodeContent) {
			ExplorerTreeAnchorNodeContent parentAnchorContent = (ExplorerTreeAnchorNodeContent)parent;
			if (parentAnchorContent.mAnchorType != ExplorerTreeAnchorType.DROP_INS) {
				throw new TreeViewNode.ChildInvalidInParentException("Wrong anchor type: " + parentAnchorContent.mAnchorType);
			}
		} else {
			if ( !(parent instanceof DropInFolderNodeContent) && !(parent instanceof DropInFolderTree.RootNodeContent)  ) {
				throw new TreeViewNode.ChildInvalidInParentException(parent);
			}
		}
	}

	@Override
	public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException {

		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

		// Get the drop-in element from the session
		DropInElementBase dropInElement = (DropInElementBase)session.getAttribute(DropInElementBase.SESSION_KEY);
		// An entry missing from the cache is handled like a deleted one.
		if (dropInElement == null) {
			return ExplorerTreeUtil.getTreeViewFromSession(session).handleDeletedNode();
		}
		// The session element must belong to this node; one left by another node's view is
		// rejected rather than checked in its place.
		if (!dropInElement.getmSeqNo().equals(mDropInSeqNo)) {
			throw new InvalidUsageException();
		}

		// If the user does not have rights to view drop-ins, show an error message
		if (!user.hasUserRight(UserRightType.DROP_INS)) {
			return ExplorerTreeUtil.getTreeViewFromSession(session).handleInsufficientRights();
		}

		// This lock prevents the referenced drop-in to be deleted concurrently
		try (Sync.Lock dropInReadLock = Sync.getWriteLock(dropInElement)) {
			// Check if this node should still show, i.e. the entry is not deleted
			if (!LUIMain.getDropInCache().isEntryDeleted(user, dropInElement)) {
				// Null means the node may be shown; any other value is the result of a tree-view
				// handler.
				return null;
			} else {
				return ExplorerTreeUtil.getTreeViewFromSession(session).handleDeletedNode();
			}
		}

	}

	/**
	 * Sets <code>ExplorerPaneContents.DROP_IN</code> and <code>ExplorerPaneContents.EMPTY</code> for
	 * the top-right and bottom pane, respectively.
	 * @param user User making request
	 * @param frameState The view state to modify if needed
	 */
	@Override
	public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState) {
		frameState.setTopRightPane(ExplorerPaneContents.DROP_IN);
		frameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		// The session user is used as the cache scope for the lookup.
		CacheScope scope = (CacheScope)session.getAttribute(User.SESSION_KEY);
		DropInElementBase dropInElement = LUIMain.getDropInCache().getEntry(scope, mDropInSeqNo);
		// Stored even when null, since verifyNodeReferencesBeforeView treats a missing element as
		// deleted.
		session.setAttribute(DropInElementBase.SESSION_KEY, dropInElement);

		if (verifyNodeReferencesBeforeView(session) != null) {
			// Any non-null verification result, deleted or insufficient rights, aborts the view,
			// so logging and the area switch below happen only for viewable nodes.
			throw new TreeViewTree.NodeNotFoundException();
		}

		LUIMain.sLogger.logSessionActivity(session, dropInElement, "Selected");

		ApplicationArea.set(session, ApplicationArea.DROP_IN);

		// No read/write target is returned for a drop-in view.
		return null;
	}

	@Override
	public String toExplorerTreeJavaScriptProperties() {
		// The null is concatenated as text, so datasetSeqNo is always sent as a literal null.
		return 	"\"myType\" : \"" + this.getClass().getSimpleName() + "\"," +
				"\"supportedChildTypes\" : []," +
				"\"datasetSeqNo\" : " + null;
	}

	@Override
	public String getmLabel(ResourceBundle rb) {
		return mDropInName;
	}

	@Override
	public String getImageKey(TreeViewState state, String nodeKey) {
		return "svg:tree.dropIn";
	}

	@Override
	public String getCompareAttribute() {
		return mDropInName;
	}

	@Override
	public Object clone() {
		// Builds a new content from the three fields rather than calling Object.clone.
		return new DropInTreeNodeContent(mDropInSeqNo, mDropInName, mDropInType);
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DropInTreeNodeContent)) {
			return false;
		} else {
			DropInTreeNodeContent other = (DropInTreeNodeContent)obj;
			return other.mDropInSeqNo.equals(mDropInSeqNo);
		}
	}

	@Override
	public void rename(String newName, User user, HttpSession session, boolean allowRenaming) throws ExplorerTree.UnableToRenameException, TreeViewTree.NodeNotFoundException, InternalServerException, ExplorerTree.InvalidEmptyNameException {
		try {
			// The cache performs the rename and returns the renamed element, or null when no entry
			// has this sequence number.
			DropInElementBase dropInElement = LUIMain.getDropInCache().renameEntry(this.getDropInSeqNo(), newName, user);
			if (dropInElement == null) {
				throw new TreeViewTree.NodeNotFoundException();
			}

			update(dropInElement);
		} catch (CacheBase.EntryNameAlreadyExistsException e) {
			// Cache exceptions are turned into explorer exceptions that carry resource keys for
			// the alert shown to the user.
			throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.dropInWithSameNameAlreadyExists", newName);
		} catch (CacheBase.InvalidEmptyEntryNameException e) {
			throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.dropInNameNotSupplied");
		}
	}

}
