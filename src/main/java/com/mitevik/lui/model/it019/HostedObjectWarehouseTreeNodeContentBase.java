/*
 * Base for explorer tree node contents tied to a list container through a sequence number that may
 * be null. Its static helpers check the session's user, container and optionally list, and prepare
 * a node for viewing: the container is selected into the session, and when a list sequence number
 * is given the list and an unfiltered subscriber filter view are also stored there. createNewChild
 * adds category folders under the selected node, choosing a default name that no sibling already
 * uses.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.VerifyUserState;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;

import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class HostedObjectWarehouseTreeNodeContentBase extends NodeContent implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren
{

	private static final long serialVersionUID = 4414916888931606563L;
	
	/** Might be null */
	protected String mListContainerSeqNo;
	
	protected HostedObjectWarehouseTreeNodeContentBase(final String listContainerSeqNo)
	{
		mListContainerSeqNo = listContainerSeqNo;
	}

	/**
	 * With the flag set, the list and tree view are also read from the session;
	 * prepareHostedObjectNodeForView treats any non-null returned message key as a failed check.
	 */
	public static String verifyHostedObjectNodeReferences(final HttpSession session,
			final boolean onlyWithRightAndContainerAndList) throws InvalidUsageException, InternalServerException {
		final User authenticatedUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		final ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
		if(onlyWithRightAndContainerAndList)
		{
			final HostedListBase list = (HostedListBase) LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);
			return VerifyUserState.verifyUserHasAnyRightAndContainerAndList(authenticatedUser, listContainer, ExplorerTreeUtil.getTreeViewFromSession(session),
												list, session, true);
		}
		else
		{
			return VerifyUserState.verifyUserHasAnyRightAndContainer(authenticatedUser, listContainer, session);
		}
	}

	/**
	 * Returns the list when listSeqNo is given, otherwise the container; a missing container, a
	 * missing list or a failed reference check all end in NodeNotFoundException.
	 */
	public static Sync.ReadWriteTarget prepareHostedObjectNodeForView(final HttpSession session, String listContainerSeqNo, String listSeqNo,
			final boolean suppressLog) throws InvalidUsageException, InternalServerException, TreeViewTree.NodeNotFoundException {
		final ListContainer listContainer;
		try {
			listContainer = SelectListContainerAction.prepareSessionForListContainerPage(session, listContainerSeqNo, null);
		}
		catch (final ActionException e) {
			throw new Error("Not supposed to happen");
		}
		
		if(listContainer != null)
		{
			if(listSeqNo != null) {
				final HostedListBase list = listContainer.getHostedList(listSeqNo);
				if(list != null) {
					// Must precede the check below, because verifyHostedObjectNodeReferences reads
					// the list back from the session.
					session.setAttribute(HostedListBase.SESSION_KEY, list); // must add to session for verifying references and node preparation
					final String validationMessageKey = verifyHostedObjectNodeReferences(session, true);
					if(validationMessageKey != null) throw new TreeViewTree.NodeNotFoundException();
					
					// Add filter view data without filter to session
					try (Sync.Lock readContainerLock = Sync.getReadLock(listContainer);
							Sync.Lock readListLock = Sync.getReadLock(list)) {
						final SubscribersFilterViewData filterViewData =
								new SubscribersFilterViewData(session, list, SubscribersFilterCreateType.NONE, -1L);
						session.setAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey(), filterViewData);
					}
					
					if(!suppressLog) LUIMain.sLogger.logSessionActivity(session, list, "Selected");
					return list;
				} else throw new TreeViewTree.NodeNotFoundException();
			} else {
				if(!suppressLog) LUIMain.sLogger.logSessionActivity(session, listContainer, "Selected");
				return listContainer;
			}
		}
		else {
			throw new TreeViewTree.NodeNotFoundException();
		}
	}
	
	@Override
	public int hashCode()
	{
		// A null sequence number always hashes to -1; otherwise the hash is that of the sequence
		// number string.
		if(mListContainerSeqNo == null) return -1; // dummy value
		return mListContainerSeqNo.hashCode();
	}
	
	@Override
	public String createNewChild(final HttpServletRequest request, final TreeViewState tvs, final String childType)
			throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.ChildInvalidInParentException {
		// Only "folder", in any letter case, is supported; every other child type throws
		// InvalidUsageException.
		if("folder".equalsIgnoreCase(childType))
		{
			final String DEFAULT_LIST_CATEGORY_NAME_KEY = "explorer/navigationPane.msg.defaultNameOfNewListCategory";
			int duplicateNumber = 1;
			final ResourceBundle bundle = (ResourceBundle) LUIMain.getBundle(request.getSession());
			final String defaultName = bundle.getString(DEFAULT_LIST_CATEGORY_NAME_KEY), description = "";
			String name = defaultName;

			// The new category takes its sequence number from the session's container, not from
			// this node's field.
			final ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(request.getSession(), ListContainer.SESSION_KEY);
			HostedObjectCategoryNodeContent newListCategoryObject;
			// Retries until creation succeeds or throws something other than a duplicate sibling:
			// the first try uses the plain default name, then "name (2)", "name (3)" and so on,
			// since duplicateNumber starts at 1 and is incremented before use.
			while(true) {
				newListCategoryObject = new HostedObjectCategoryNodeContent(name, description, listContainer.getmSeqNo());
				try {
					return tvs.createChildOfSelectedNode(newListCategoryObject);
				}
				catch (final TreeViewNode.DuplicateSiblingCompareAttributeException duplicateSibling) {
					// name already used by a sibling, retry with the next number
				}
				name = defaultName + " (" + (++duplicateNumber) + ")";
			}
		}
		else throw new InvalidUsageException();
	}

	public String getListContainerSeqNo() {
		return mListContainerSeqNo;
	}

	public void updateAfterContainerCopy(@NotNull final ListContainer newListContainer, @NotNull final HashMap<String, String> listSeqNosOfOriginalAndCopy) throws InternalServerException {
		// Repoints this node at the copied container's sequence number so later lookups resolve to
		// the copy.
		this.mListContainerSeqNo = newListContainer.getListContainerSeqNo();
	}

}
