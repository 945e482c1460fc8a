/*
 * Represents one lookup table (a DBSelectionList) as a node in the explorer tree, keyed by its
 * seq-no and showing a locally held name. Rename, removal, copy and view all look the list up in
 * LUIMain's selection-list cache by that seq-no and act through the cache. A copy gets a settings
 * copy of the source under a new unique name, is stored and cached, is bound to the new tree node,
 * and then gets the source's values and subsets. Viewing puts the cached entry into the session,
 * checks it, and only then logs and switches the application area.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SelectionListSettingsForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.VerifyUserState;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class LookupTableTreeNodeContent
extends NodeContent
implements ExplorerTree.RenameableExplorerTreeViewNodeContent, ExplorerTree.ExplorerTreeViewNodeContent {

	private static final long serialVersionUID = -3939923900060224838L;

	/**
	 * Key for every cache lookup here and the sole basis of equals and hashCode.
	 */
	private String mLookupTableSeqNo;
	
	/**
	 * Shown as the label and used as the compare attribute; it changes only through rename, the
	 * setter or copy, never by rereading the cache.
	 */
	private String mLookupTableName;

	/**
	 * Used by clone; the public constructor takes both values from a DBSelectionList.
	 */
	private LookupTableTreeNodeContent(String pLookupTableSeqNo, String pLookupTableName) {
		mLookupTableSeqNo = pLookupTableSeqNo;	
		mLookupTableName = pLookupTableName;
	}
	
	public LookupTableTreeNodeContent(DBSelectionList pLookupTable) {
		this(pLookupTable.getmSeqNo(), pLookupTable.getmName());
	}
	
	public void setLookupTableName(String pLookupTableName) {
		mLookupTableName = pLookupTableName;
	}

	public String getLookupTableSeqNo() {
		return mLookupTableSeqNo;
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

	public void makeCompareAttributeUniqueInParent(TreeViewNode inChildToCheck, TreeViewNode inParentNode, HttpSession session, boolean pTransacting) {
	}

	@Override
	public void rename(String newName, User session, HttpSession pHttpSession, boolean pTransacting) throws ExplorerTree.UnableToRenameException, TreeViewTree.NodeNotFoundException, InternalServerException, ExplorerTree.InvalidEmptyNameException {
		try {
			// The cache rename runs first and the local name changes only after it succeeds, so a
			// rejected rename leaves the label as it was; a null result means the cache has no
			// entry with this seq-no.
			DBSelectionList lookupTable = LUIMain.getSelectionListCache().renameEntry(getLookupTableSeqNo(), newName, session);
			if (lookupTable == null) {
				throw new TreeViewTree.NodeNotFoundException();
			}
			setLookupTableName(newName);
		}
		catch (CacheBase.EntryNameAlreadyExistsException ex) {
			throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.lookupTableWithSameNameAlreadyExists", newName);
		}
		catch (CacheBase.InvalidEmptyEntryNameException ex) {
			throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.lookupTableNameNotSupplied");
		}
	}

	public void doBeforeRemoveNode(final HttpSession session, String inNodeSidName) throws TreeViewNode.InnerContentException, InternalServerException, TreeViewNode.NodeCannotBeDeletedException {
		try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			// Without a session the user is null and is still passed to the cache as the lookup
			// scope.
			final User currentUser = session == null ? null : (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			final SelectionListCache sc = LUIMain.getSelectionListCache();
			final DBSelectionList entryToRemove = sc.getEntry(currentUser, mLookupTableSeqNo);
			if(entryToRemove == null) {
				// entry is already removed by somebody else
				return;
			}

			// Holding the entry's write lock and rechecking its deleted state makes a second
			// removal of the same list return quietly instead of deleting twice.
			try(Sync.Lock ws = Sync.getWriteLock(entryToRemove)) {
				if (sc.isEntryDeleted(currentUser, entryToRemove)) {
					// entry is already removed as the result of previous removal operation
					return;
				}
				// A false result from the cache turns into a NodeCannotBeDeletedException with a
				// localized message.
				if (!sc.handleDeleteSelectionList(currentUser, entryToRemove.getmSeqNo(), true)) {
					throw new TreeViewNode.NodeCannotBeDeletedException(LUIMain.getBundle(session).getString("explorer/navigationPane.alert.notAllLookupTableFoldersDeleted"));
				}
				if (session != null) {
					LUIMain.sLogger.logSessionActivity(session, "Deleted lookup table with seq-no " + entryToRemove.getmSeqNo());
				}
			}
		}
		catch (InvalidUsageException ex) {
			throw new TreeViewNode.InnerContentException(ex);
		}
	}

	public void deleteReferencedObjects(HttpSession pHttpSession) throws InternalServerException, TreeViewNode.InnerContentException {
		// Does not have own objects.
	}

	@Override
	public boolean isNodeAllowedForCopy() {
		return true;
	}

	public boolean isNodeAllowedForCopySubTree() {
		return true;
	}

	public void copyInnerContentToNewNode(HttpSession inHttpSession, TreeViewTree inNewTree, String pNamePlaceHolder, TreeViewNode pNewNode, String inNewName) throws InternalServerException, InvalidUsageException {
		try {
			final User currentUser = (User)LUIMain.getFromSessionSafely(inHttpSession, User.SESSION_KEY);
			final SelectionListCache selectionListsCache = LUIMain.getSelectionListCache();
			final DBSelectionList sourceTable = selectionListsCache.getEntry(currentUser, mLookupTableSeqNo);
			assert sourceTable != null;

			// The settings go from the source into a form bean and from there into a new list
			// built with the source's secondary column name index, so the source object itself is
			// never changed.
			final SelectionListSettingsForm tableForm = new SelectionListSettingsForm();
			sourceTable.modelToBean(tableForm);

			final DBSelectionList lookupTable = new DBSelectionList(sourceTable.getmSecondaryColumnNameIndex());
			lookupTable.beanToModelStrict(tableForm);
			
			// name shall be unique among existing selection-lists
			try(Sync.Lock lock = Sync.getLock(SelectionListCache.MULTI_SELECTION_LIST_LOCK, currentUser)) {
				final LUIResources bundle = LUIMain.getBundle(inHttpSession);

				String copyNameTemplate = bundle.getString("app.msg.copyOfForFirstCopy");
				String copyName;
				// Attempt 1 formats the first-copy template with the source name and 1; from
				// attempt 2 on the subsequent-copies template is used with 2, 3 and so on. The
				// loop ends only when an unused name is found.
				int copyCount = 1;
				do {
					copyName = Util.format(copyNameTemplate, new Object[] {lookupTable.getmName(), copyCount});
					// unique and valid name
					if(!selectionListsCache.existsEntryWithCompareAttribute(currentUser, copyName, lookupTable)) {
						tableForm.setmName(copyName);
						// The form is applied again so the chosen name reaches the model before it
						// is stored.
						lookupTable.beanToModelStrict(tableForm);
						lookupTable.store(currentUser);
						selectionListsCache.addEntryToCache(lookupTable, currentUser);
						break;
					}
					copyCount++;
					if(copyCount == 2) {
						copyNameTemplate = bundle.getString("app.msg.copyOfForSubsequentCopies");
					}
				}
				while(true);
			}

			// The new node's content must be of this class; its fields are set directly, without
			// the cache.
			final LookupTableTreeNodeContent newNodeContent = (LookupTableTreeNodeContent)pNewNode.getmContent();
			newNodeContent.mLookupTableSeqNo = lookupTable.getmSeqNo();
			newNodeContent.mLookupTableName = lookupTable.getmName();
			
			try (final Connection conn = LUIMain.getMainDBConnection()) {
				// Values and subsets are copied only after the new list has been stored. It is
				// stored again when subsets exist, and the connection is committed once at the
				// end.
				lookupTable.populate(sourceTable.getmValues(), conn);
				if(sourceTable.getSubsets() != null) {
					lookupTable.copySubsets(sourceTable, conn);
					lookupTable.store(currentUser);
				}
				conn.commit();
			}
		}
		catch (SQLException | DBSelectionList.ZXDisplayValueEmptyException | HostedUtil.ZXValueNotSupportedInCharsetException
				| DBSelectionList.ZXEntryNotFoundException | HostedUtil.ZXValueTooLongException | DBSelectionList.ZXListFullException
				| DBSelectionList.ZXDuplicateDisplayValueException | DBSelectionList.ZXPreviousDisplayValueModifiedException ex) {
			throw new InternalServerException("Unable to copy lookup table", ex);
		}
	}

	@Override
	public boolean isNodeAllowedForMove() {
		return true;
	}

	@Override
	public boolean isNodeCapableOfMoreChildren() {
		// Lookup tables are leaves in the tree.
		return false;
	}

	public int getOrderValue() {
		return 1;
	}

	public void validateConsistencyWithParentContent(TreeViewNodeContent inParentContent) throws TreeViewNode.ChildInvalidInParentException {
		// Accepted parents are an anchor of type LOOKUP_TABLES, a lookup-table folder, or the
		// folder tree's root. Any other anchor type or content type, and a null parent, ends in
		// ChildInvalidInParentException.
		if (inParentContent instanceof ExplorerTreeAnchorNodeContent) {
			final ExplorerTreeAnchorType anchorType = ((ExplorerTreeAnchorNodeContent)inParentContent).mAnchorType;
			if(anchorType != ExplorerTreeAnchorType.LOOKUP_TABLES) {
				throw new TreeViewNode.ChildInvalidInParentException("Invalid parent anchor type: " + anchorType);
			}
		}
		else if(inParentContent instanceof LookupTableFolderNodeContent) {
			// valid
		}
		else if(inParentContent instanceof LookupTableFolderTree.RootNodeContent) {
			// valid
		}
		else {
			throw new TreeViewNode.ChildInvalidInParentException(inParentContent);
		}
	}

	@Override
	public String verifyNodeReferencesBeforeView(HttpSession pHttpSession) throws InvalidUsageException, InternalServerException {
		// Both the user and the list are read from the session, so the list must already have been
		// stored there; a non-null result is treated by prepareNodeForView as a failure.
		final User user = (User)LUIMain.getFromSessionSafely(pHttpSession, User.SESSION_KEY);
		final DBSelectionList selectionList = (DBSelectionList)LUIMain.getFromSessionSafely(pHttpSession, DBSelectionList.SESSION_KEY);
		return VerifyUserState.verifyUserIsDataAdminAndSelectionList(pHttpSession, user, selectionList);
	}

	@Override
	public void prepareExplorerFramePanes(User inUser, ExplorerFrameState inFrameState) {
		inFrameState.setTopRightPane(ExplorerPaneContents.LOOKUP_TABLE);
		inFrameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession inHttpSession) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		// The entry goes into the session before verification because
		// verifyNodeReferencesBeforeView reads it back from there.
		final DBSelectionList entry = LUIMain.getSelectionListCache().getEntry((CacheScope)inHttpSession.getAttribute(User.SESSION_KEY), mLookupTableSeqNo); 
		inHttpSession.setAttribute(DBSelectionList.SESSION_KEY, entry);
		
		if (verifyNodeReferencesBeforeView( inHttpSession) != null) {
			throw new TreeViewTree.NodeNotFoundException();
		}
		LUIMain.sLogger.logSessionActivity(inHttpSession, entry, "Selected");

		ApplicationArea.set(inHttpSession, ApplicationArea.SELECTION_LIST);
		return null;
	}

	@Override
	public String toExplorerTreeJavaScriptProperties() {
		// Builds object members without braces, for example "myType" :
		// "LookupTableTreeNodeContent","supportedChildTypes" : [],"datasetSeqNo" : null.
		StringBuilder json = new StringBuilder();
		json.append("\"myType\" : \"").append(getClass().getSimpleName()).append("\",");
		json.append("\"supportedChildTypes\" : []");
		json.append(",");
		json.append("\"datasetSeqNo\" : null");
		
		return json.toString();
	}

	@Override
	public String getmLabel(ResourceBundle inResources) {
		return mLookupTableName;
	}

	@Override
	public String getImageKey(TreeViewState inState, String inOpenImageExtra) {
		return "svg:tree.lookupTable";
	}

	@Override
	public String getCompareAttribute() {
		return mLookupTableName;
	}


	@Override
	public Object clone() {
		// The copy carries the same seq-no and name, so it is equal to this one.
		return new LookupTableTreeNodeContent(mLookupTableSeqNo, mLookupTableName);
	}

	@Override
	public boolean equals(Object inOther) {
		// Only the seq-no is compared, so a renamed node still equals its earlier state; hashCode
		// uses the same field.
		if (!(inOther instanceof LookupTableTreeNodeContent)) {
			return false;
		}
		return ((LookupTableTreeNodeContent)inOther).mLookupTableSeqNo.equals(mLookupTableSeqNo);
	}

	@Override
	public int hashCode() {
		return mLookupTableSeqNo == null ? 0 : mLookupTableSeqNo.hashCode();
	}
}
