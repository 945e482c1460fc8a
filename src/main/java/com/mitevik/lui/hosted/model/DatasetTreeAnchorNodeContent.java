/*
 * Represents one dataset (list container) as an anchor node in the explorer tree, keeping its
 * sequence number, name and single-list flag, which update copies from a ListContainer. The tree
 * callbacks read these cached values: selecting the node prepares the session for the container
 * page, the pane layout and the icon depend on the single-list flag, and creating a folder adds a
 * uniquely named category child. Renaming goes through the static renameContainerAndSingleList,
 * which renames the container in the cache under a lock and, in single-list mode, also renames its
 * list. It restores the old container name when several kinds of list-rename failure occur.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DatasetsTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DatasetTreeAnchorNodeContent extends ExplorerTreeAnchorNodeContent implements ExplorerTree.RenameableExplorerTreeViewNodeContent, HostedListWarehouseTreeInfoProvider
{
	/**
	 * Set once in the constructor; it identifies the container across later updates and drives
	 * equality, selection and the JavaScript properties.
	 */
	private final String mDatasetSeqNo;
	private String mDatasetName;
	/**
	 * True when the container's membership area mode is SINGLE; the node then shows a single
	 * subscriber list rather than a multi-list dataset.
	 */
	private boolean mDatasetSingleListMode;

	public DatasetTreeAnchorNodeContent(ListContainer listContainer)
	{
		super(null, null, true, true, true, false, ExplorerTreeAnchorType.DATASET, 0);
		mDatasetSeqNo = listContainer.getmSeqNo();
		// update asserts that the sequence numbers match, so mDatasetSeqNo must be assigned before
		// this call.
		update(listContainer);
	}

	public void update(ListContainer listContainer)
	{
		// The assertion only runs when assertions are enabled; otherwise a container with a
		// different sequence number would silently overwrite the name and mode.
		assert mDatasetSeqNo.equals(listContainer.getmSeqNo());
		mDatasetName = listContainer.getmName();
		mDatasetSingleListMode = listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE;
	}

	public String getDatasetName()
	{
		return mDatasetName;
	}

	public boolean isDatasetSingleListMode()
	{
		return mDatasetSingleListMode;
	}

	public String getDatasetSeqNo()
	{
		return mDatasetSeqNo;
	}

	public boolean hasContextMenu()
	{
		return true; // always allow commands
	}

	public boolean isDoubleClickStartsEdit()
	{
		return false;
	}

	public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException
	{
		// The user is fetched through getFromSessionSafely, but the container is read straight
		// from the session attribute, so it may be null when passed on.
		return VerifyUserState
			.verifyUserHasAnyRightAndContainer(
				(User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY),
				(ListContainer)session.getAttribute(ListContainer.SESSION_KEY),
				session);
	}

	public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState)
	{
		// A single-list dataset opens the hosted list pane directly; a multi-list dataset opens
		// the dataset pane. In both cases the bottom pane is cleared.
		if (mDatasetSingleListMode)
		{
			frameState.setTopRightPane(ExplorerPaneContents.HOSTED_LIST);
		}
		else
		{
			frameState.setTopRightPane(ExplorerPaneContents.DATASET);
		}
		frameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession session)
		throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException
	{
		ListContainer targetContainer;
		try
		{
			// An ActionException is treated as impossible here and is turned into an Error rather
			// than declared.
			targetContainer = SelectListContainerAction.prepareSessionForListContainerPage(session, mDatasetSeqNo, null);
		}
		catch (ActionException e)
		{
			throw new Error("Not supposed to happen");
		}
		// A null container is reported as NodeNotFoundException; in that case nothing is logged or
		// stored in the session.
		if (targetContainer != null)
		{
			LUIMain.sLogger.logSessionActivity(session, targetContainer, "Selected");
			// Before the container is returned as the read/write target, the selection state is
			// reset for this dataset and a fresh NONE filter view is stored under its session key.
			SubscribersOrMembersListSelectionState.get(session).prepareForView(mDatasetSeqNo, null, -1);
			SubscribersFilterViewData data = new SubscribersFilterViewData(session, targetContainer, SubscribersFilterCreateType.NONE, -1);
			session.setAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey(), data);
		}
		else
		{
			throw new TreeViewTree.NodeNotFoundException();
		}
		return targetContainer;
	}

	public String toExplorerTreeJavaScriptProperties()
	{
		// Builds a JavaScript object fragment without braces. datasetSeqNo is appended without
		// quotes, so a sequence number of 17 is emitted as "datasetSeqNo" : 17.
		return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"," +
			"\"supportedChildTypes\" : [\"" +
			HostedListWarehouseTreeNodeContent.class.getSimpleName() + "\",\""+
			HostedObjectCategoryNodeContent.class.getSimpleName() + "\"], " +
			"\"datasetSeqNo\" : " + getListContainerSeqNo();
	}

	public String createNewChild(HttpServletRequest request, TreeViewState nodeState, String type)
		throws TreeViewNode.AddChildNotSupportedException,
		TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.ChildInvalidInParentException,
		InternalServerException
	{
		// Only the "folder" type is supported, compared case-insensitively; any other type falls
		// through to InvalidUsageException.
		if ("folder".equalsIgnoreCase(type))
		{
			String newName = ((ResourceBundle)LUIMain.getBundle(request.getSession())).getString("explorer/navigationPane.msg.defaultNameOfNewListCategory");
			String uniqueName = newName;
			int counter = 1;
			// The container comes from the session, not from mDatasetSeqNo, and the new category
			// takes that container's sequence number.
			ListContainer listContainer = (ListContainer)LUIMain.getFromSessionSafely(request.getSession(), ListContainer.SESSION_KEY);
			// The loop retries until no sibling has the same name and has no upper bound. Because
			// the counter is pre-incremented, the tries are "Name", then "Name (2)", then "Name
			// (3)".
			while(true){
				HostedObjectCategoryNodeContent newContent = new HostedObjectCategoryNodeContent(uniqueName, "", listContainer.getmSeqNo());
				try
				{
					String newKey = nodeState.createChildOfSelectedNode(newContent);
					// The container is stored only after the child was added successfully; a
					// duplicate-name exception skips this step.
					listContainer.store(listContainer.getmOwner());
					return newKey;
				}
				catch (TreeViewNode.DuplicateSiblingCompareAttributeException e)
				{
					uniqueName = newName + " (" +(++counter) + ")";
				}

			}
		}
		throw new InvalidUsageException();
	}

	public String getmLabel(ResourceBundle localization)
	{
		return mDatasetName;
	}

	/**
	 * The dataset name serves as the compare attribute, so sibling duplicate checks compare
	 * dataset names.
	 */
	public String getCompareAttribute()
	{
		return mDatasetName;
	}

	/**
	 * Accepts a datasets anchor node as parent; any other parent is checked by the default validation.
	 */
	@Override
	public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent node)
		throws TreeViewNode.ChildInvalidInParentException
	{
		if(node instanceof DatasetsTreeAnchorNodeContent)
		{
			return;
		}
		super.validateConsistencyWithParentContent(node);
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
	 * Copy and subtree copy are allowed, but moving a dataset node is not.
	 */
	public boolean isNodeAllowedForMove()
	{
		return false;
	}

	public String getImageKey(TreeViewState state, String renderContext)
	{
		return mDatasetSingleListMode ? "svg:tree.subscriberList" : "svg:tree.multiListDataset";
	}

	/**
	 * Deleting this node removes no referenced objects.
	 */
	public void deleteReferencedObjects(HttpSession session)
		throws InternalServerException, TreeViewNode.InnerContentException
	{
	}

	public boolean equals(Object obj)
	{
		// The cast is reached only when the superclass equality holds; equal nodes must also have
		// the same dataset sequence number.
		return super.equals(obj) && ((DatasetTreeAnchorNodeContent)obj).getDatasetSeqNo().equals(getDatasetSeqNo());
	}

	public void rename(String solicitedNewName, User user, HttpSession session, boolean renameConfirmed)
		throws ExplorerTree.UnableToRenameException, TreeViewTree.NodeNotFoundException,
		InternalServerException, ExplorerTree.InvalidEmptyNameException, HostedListservList.ListnameSuffixMissingException,
		ExplorerTree.RenameRequiresConfirmationException
	{
		// A null or whitespace-only name becomes empty and is rejected; for example "  Sales " is
		// passed on as "Sales".
		String newName = solicitedNewName == null ? "" : solicitedNewName.trim();
		if (newName.isEmpty())
		{
			throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.datasetNameNotSupplied");
		}
		renameContainerAndSingleList(
			getDatasetSeqNo(),
			newName,
			user,
			listContainer -> {
				update(listContainer);
				listContainer.renameWelcomeEmailJobIfExists(LUIMain.getBundle(session));
			}
		);
	}

	/**
	 * Renames the list container and, in single-list mode, also renames its list to the same name.
	 */
	public static HostedListBase renameContainerAndSingleList(
		@NotNull String listContainerSeqNo,
		@NotNull String newName,
		@NotNull User user,
		@Nullable Consumer<ListContainer> onSuccess
		)
			throws InternalServerException, TreeViewTree.NodeNotFoundException,
			HostedListservList.ListnameSuffixMissingException, ExplorerTree.UnableToRenameException,
			ExplorerTree.RenameRequiresConfirmationException
	{
		// Callers must pass a non-empty name; rename trims and checks the name before calling.
		assert !newName.isEmpty() : "name may not be empty here";

		HostedListBase singleModeList = null;

		// The whole sequence of read, rename, list rename and rollback holds the user's
		// multi-container lock, so the old name is read and restored within the same locked
		// section.
		try (Sync.Lock lock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user))
		{

			ListContainerCache listContainerCache = LUIMain.getListContainerCache();

			// keep old name to support revert
			ListContainer origListContainer = listContainerCache.getEntry(user, listContainerSeqNo);
			if (origListContainer == null)
			{
				throw new TreeViewTree.NodeNotFoundException();
			}
			String oldName = origListContainer.getmName();

			// The container is renamed before the list. A name clash here throws
			// EntryNameAlreadyExistsException, which is handled at the end of the method.
			ListContainer listContainer = listContainerCache.renameEntry(listContainerSeqNo, newName, user);
			if (listContainer == null)
			{
				throw new TreeViewTree.NodeNotFoundException();
			}

			// if single, handle renaming the list
			if (origListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
			{
				try
				{
					singleModeList = origListContainer.getListForSingleListMode();
					try
					{
						//
						// HLL
						//
						if (singleModeList instanceof HostedListservList)
						{
							// LISTSERV list names are uppercased before validation; the uppercased
							// value also goes to rename and error messages, so "sales" becomes
							// "SALES".
							newName = newName.toUpperCase();
							String listnameSuffix = HostedListservList.getListnameSuffixForUser(user);

							// disallow renaming a LISTSERV list to a non-compliant name
							if (HostedListservList.isInvalidLISTSERVListName(newName, listnameSuffix))
							{
								revertContainerName(listContainerCache, listContainerSeqNo, oldName, user);
								throw new ExplorerTree.UnableToRenameException(
									"explorer/navigationPane.alert.invalidListservListName",
									Util.encodeStringForJavaScript(newName)
								);
							}

							// Validation uses the full LISTSERV name, built from the new name plus
							// the user's suffix.
							origListContainer.validateHostedListName(
								HostedListservList.getLISTSERVListName(newName, listnameSuffix),
								singleModeList
							);

						}
						//
						// HRL
						//
						else if (singleModeList instanceof HostedRecipientList)
						{
							origListContainer.validateHostedListName(newName, singleModeList);
						}

						singleModeList.rename(newName, user, false);
					}
					catch (ZXConflictingListFoundException e)
					{
						// roll back renameEntry() of ListContainer
						try
						{
							// Every failure of the list rename restores the old container name.
							listContainerCache.renameEntry(listContainerSeqNo, oldName, user);
						} catch (CacheBase.EntryNameAlreadyExistsException |
							CacheBase.InvalidEmptyEntryNameException e2)
						{
							// rollback failure is ignored
						}
						// For a LISTSERV list the message shows the uppercased name.
						throw new ExplorerTree.UnableToRenameException(
							"explorer/navigationPane.alert.listservListWithSameNameAlreadyExists",
							newName
						);
					}
					catch (ListservListHeaderParser.ZXIncompatibleListHeaderException e)
					{
						// Each of these handlers restores the old container name before throwing,
						// so a failed list rename leaves the container name unchanged.
						revertContainerName(listContainerCache, listContainerSeqNo, oldName, user);
						throw new ExplorerTree.UnableToRenameException(
							"explorer/navigationPane.alert.unableToRenameIncompatibleList",
							singleModeList.getmName()
						);
					}
					catch (HostedListservList.ListnameSuffixMissingException e)
					{
						revertContainerName(listContainerCache, listContainerSeqNo, oldName, user);
						throw e;
					}
				}
				catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
				{
					// ignored
				}
				catch (ListContainer.HostedListNameAlreadyExistsInThisContainerException |
					ZXRenameOfRevertableHLLRequiresConfirmationException e
				)
				{
					// Both exceptions are treated as impossible on this path and are rethrown as
					// an Error with the cause attached.
					throw new Error("Not supposed to happen", e);
				}
				catch (ZXUnableToRenameWhileSubscribersExistException e)
				{
					// The container name is restored before confirmation is requested.
					revertContainerName(listContainerCache, listContainerSeqNo, oldName, user);
					// The exception carries the new name, so the caller can ask for confirmation
					// and then retry.
					throw new ExplorerTree.RenameRequiresConfirmationException(
						"explorer/navigationPane.query.reallyRenameImportedHLL",
						newName
					);
				}

			}

			// post-processing
			if (onSuccess != null)
			{
				// The callback runs only when no exception was thrown, and it runs while the lock
				// is still held.
				onSuccess.accept(listContainer);
			}
		}
		catch (CacheBase.EntryNameAlreadyExistsException e)
		{
			// The conflicting entry's mode selects the message: a clash with a single-list
			// container is reported as a list-name clash, any other clash as a dataset-name clash.
			if (((ListContainer)e.mConflictingEntry).getMembershipAreaMode() == MembershipAreaMode.SINGLE)
			{
				throw new ExplorerTree.UnableToRenameException(
					"explorer/navigationPane.alert.listWithSameNameAlreadyExists",
					newName
				);
			}
			else
			{
				throw new ExplorerTree.UnableToRenameException(
					"explorer/navigationPane.alert.datasetWithSameNameAlreadyExists",
					newName
				);
			}
		}
		catch (CacheBase.InvalidEmptyEntryNameException e)
		{
			// validated earlier
		}
		// Returns null for multi-list containers and also when a single-list container has no
		// list.
		return singleModeList;
	}

	/**
	 * Rollback helper. Name-conflict and empty-name errors during the restore are swallowed; other
	 * exceptions propagate to the caller.
	 */
	private static void revertContainerName(ListContainerCache listContainerCache, String listContainerSeqNo, String oldName, User user)
		throws InternalServerException, TreeViewTree.NodeNotFoundException
	{
		try
		{
			listContainerCache.renameEntry(listContainerSeqNo, oldName, user);
		} catch (CacheBase.EntryNameAlreadyExistsException |
			CacheBase.InvalidEmptyEntryNameException e2)
		{
			// rollback failure is ignored
		}
	}



	@Override
	public String getListContainerSeqNo()
	{
		return getDatasetSeqNo();
	}

	@Override
	public String getListSeqNo()
	{
		// A dataset node refers to no list and no segment, so the list sequence number is null and
		// the segment number is -1.
		return null;
	}

	@Override
	public long getSegmentSeqNo() {
		return -1;
	}
}
