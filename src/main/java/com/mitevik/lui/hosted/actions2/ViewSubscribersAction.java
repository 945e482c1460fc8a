/*
 * Backs a subscriber list view in which a user ticks subscribers and then deletes them. The
 * changeSelection Ajax call rebuilds the session's selection state from a semicolon-separated
 * field that its setter fills. Later, deleteSelectedSubscribers reads that same session state,
 * removes the chosen members or subscribers, commits, clears the selection and starts an
 * asynchronous reload of the leaf list's result buffer. View data is reused only while it still
 * matches the tree node selected in the session.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.SubscribersListActionBase;
import com.mitevik.lui.hosted.model.ListContainerMemberModifyDetails;
import com.mitevik.lui.hosted.model.ListSubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * 
 * List of subscribers with filter and sort ability.
 *
 */
public abstract class ViewSubscribersAction extends SubscribersListActionBase
{
	/**
	 * Subscriber sequence numbers joined by semicolons, e.g. "12;40" selects subscribers 12 and
	 * 40; the request fills it before changeSelection reads it.
	 */
	private String mMultipleSelectedSubscribersSeqNos;
	private boolean mIsTouchMultiSelectActive;
	
	@Override
	protected SubscribersFilterViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		// SubscribersListAction makes the view data of the selected list or dataset; the subscribers with a job's activity make none here.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getBaseActionURLPath()
	{
		return "/subscribersList";
	}
	
	/**
	 * Accepts only filter view data that still matches the node selected in the session's tree
	 * view; other data is made anew (createNewViewData).
	 */
	protected boolean isValidViewDataInstance(Object obj, HttpSession session) throws InternalServerException, InvalidUsageException
	{
		if(obj instanceof SubscribersFilterViewData)
		{
			if(((SubscribersFilterViewData)obj).isValidForSelectedNode(ExplorerTreeUtil.getTreeViewFromSession(session)))
				return true;
		}
		return false;
	}

	public String changeSelection()
	{
		return executeAjax(
				(DataAjaxResult response) ->
		{				
			SubscribersOrMembersListSelectionState slctns = SubscribersOrMembersListSelectionState.get(mSession);

			// Clearing first makes the posted list replace any earlier selection rather than add
			// to it, so an empty string leaves nothing selected.
			slctns.clear();

			Vector<String> lst = (Vector<String>)(Vector) Util.tokensToVector(new StringTokenizer(mMultipleSelectedSubscribersSeqNos, ";"));

			for (String fld : lst)
			{
				// A token that is not a whole number makes Long.parseLong throw
				// NumberFormatException, and the selection is left only partly rebuilt.
				slctns.setSubscriberSelected(Long.parseLong(fld));
			}

			// Stored in the session state beside the selection, so later requests see whether
			// touch multi-select was on.
			slctns.setmIsTouchMultiSelectActive(mIsTouchMultiSelectActive);			
		});		
	}
	
	public String deleteSelectedSubscribers()
	{
		return execute(
				() ->
		{
			try
			{
				// The gatekeeper stays entered through the delete, the selection clear and the
				// buffer reload, and is released when the block exits.
				try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
				{
					HostedObjectBase selectedhost = mViewData.getmHostedObject();
					// A selected container is used directly, while a selected list resolves to the
					// container it belongs to.
					ListContainer selectedContainer = (selectedhost instanceof ListContainer) ? (ListContainer)selectedhost : selectedhost.getListContainer();
					SubscribersOrMembersListSelectionState slctns = SubscribersOrMembersListSelectionState.get(mSession);

					try (Connection conn = LUIMain.getMainDBConnection())
					{
						// Deletion works on container members when a container is selected, or
						// when a list is selected whose container's membership area mode is
						// SINGLE. Otherwise only the selected list's subscribers are removed,
						// matched using the container's email column name and charset.
						if ((selectedhost instanceof HostedListBase && (selectedContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)) 
							|| (selectedhost instanceof ListContainer))
						{
							ListContainerMemberModifyDetails delmmd = selectedContainer.determineModifyDetails(slctns, conn);

							// Null modify details means there is nothing to delete, so no delete,
							// cleanup or commit runs.
							if(delmmd!=null)
							{
								selectedContainer.deleteMemberSet(delmmd, null, conn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
									
								// Cleanup and commit run while both the container's read lock and
								// its database write lock are held; the locks are released in
								// reverse order of acquisition.
								try(Sync.Lock lock = Sync.getReadLock(selectedContainer);
									Sync.Lock lock1 = selectedContainer.getDatabaseWriteLock())
								{
									selectedContainer.cleanupAfterDelete(conn);
									conn.commit();
								}
							}							
						}
						else
						{
							assert selectedhost instanceof HostedListBase;
							HostedListBase selectedList = (HostedListBase)selectedhost;

							ListSubscriberModifyDetails delmd = selectedList.determineModifyDetails(slctns, conn, selectedContainer.getUEMailColumnName(), selectedContainer.getmCharset());
							
							if (delmd!=null)
							{
								selectedList.deleteSubscriberSet(delmd, null, conn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
								
								try(Sync.Lock lock = Sync.getReadLock(selectedContainer);
									Sync.Lock lock1 = selectedContainer.getDatabaseWriteLock())
								{
									selectedList.cleanupAfterSubscriberDelete(conn);
									conn.commit();
								}									
							}								
						}
					}

					// Reached even when nothing was deleted, so the selection is cleared and the
					// list buffer is reloaded in every successful case.
					slctns.clear();

					SubscribersFilterViewData vd = mViewData;
					
					vd.getmLeafList().populateResultSetMemoryBufferAsynchronously(mCurrentUser, (LUIResources)mBundle, vd.getCreateType());
				}

				return SUCCESS;
			}
			catch (SQLException | ZXObjectStoreException eSql)
			{
				throw new InternalServerException("Error deleting subscribers from list", eSql);
			}
		});
	}

	public void setMultipleSelectedSubscribersSeqNos(String value)
	{
		mMultipleSelectedSubscribersSeqNos = value;
	}

	public void setTouchMultiSelectActive(boolean value)
	{
		mIsTouchMultiSelectActive = value;
	}

}
