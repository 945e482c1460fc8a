/*
 * Points a login jump target at one hosted list. The container and list seqnos travel as JSON
 * strings. When the shortcut is used, the cache lookup for the session user turns them into a node
 * of the session's explorer tree. toJSON writes the same two keys that the JSON constructor reads,
 * so getFromGroupLoginForm can rebuild the shortcut from toURLString output.
 */
package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

/**
 * explorer shortcut instance pointing to a hosted list in the explorer tree
 *
 */
public class ExplorerShortCutHostedList extends ExplorerShortCut
{
	/** JSON param with list container id */
	private static final String LIST_CONTAINER_SEQNO_PARAM = "listContainer";
	/** JSON param with list seqno */
	private static final String LIST_SEQNO_PARAM = "list";

	private final String mListContainerSeqNo;
	private final String mListSeqNo;

	/** create with JSON instance (see {@link ExplorerShortCut#getFromGroupLoginForm(GroupLoginForm)} */
	public ExplorerShortCutHostedList(JSONObject shortCut) throws JSONException
	{
		// A missing key makes get throw JSONException, which getFromGroupLoginForm catches and
		// turns into a null shortcut; a value that is not a string fails the cast instead.
		this.mListContainerSeqNo = (String) shortCut.get(LIST_CONTAINER_SEQNO_PARAM);
		this.mListSeqNo = (String) shortCut.get(LIST_SEQNO_PARAM);
	}

	/** create with dynamic data */
	public ExplorerShortCutHostedList(String listContainerSeqNo, String listSeqNo)
	{
		this.mListContainerSeqNo = listContainerSeqNo;
		this.mListSeqNo = listSeqNo;
	}

	@Override
	public void toJSON(JSONObject object) throws JSONException
	{
		object.put(ExplorerShortCut.Type.JSON_PROPERTY_NAME, ExplorerShortCut.Type.HOSTED_LIST.toString());
		object.put(LIST_CONTAINER_SEQNO_PARAM, mListContainerSeqNo);
		object.put(LIST_SEQNO_PARAM, mListSeqNo);
	}

	@Override
	public ApplicationArea getApplicationArea()
	{
		return ApplicationArea.DATASET;
	}

	@Override
	public ActionForward createActionForward(HttpSession session) throws InvalidUsageException, InternalServerException
	{
		ExplorerTree explorerTree = ExplorerTreeUtil.getTreeFromSession(session);
		User user = (User) session.getAttribute(User.SESSION_KEY);
		ListContainer listContainer = LUIMain.getListContainerCache().getEntry(user, mListContainerSeqNo);
		// A missing container and a missing list both leave list null, so both cases fall back to
		// the tree root below.
		HostedListBase list = (listContainer == null) ? null : listContainer.getHostedList(mListSeqNo);

		String navigationNodeSeqNo;
		if (list != null)
		{
			// select the node of the list
			navigationNodeSeqNo = explorerTree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list));
		}
		else
		{
			// indicated list was not found, use tree root
			navigationNodeSeqNo = explorerTree.getmRootSeqNo();
		}

		// Both branches feed the same selectNode action, so a shortcut whose list no longer exists
		// still opens the explorer, at its root.
		return new ActionForward("/explorerNavigation_selectNode.action?nodeSeqNo=" + navigationNodeSeqNo);
	}
}
