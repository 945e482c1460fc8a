/*
 * Supplies the content of the root node of the recipient repository explorer tree, in one of two
 * modes chosen by the constructor flag. In either mode the node has no context menu, cannot be
 * copied, moved or dragged, and accepts further children. The global-root mode only changes the
 * label; both view methods throw UnsupportedOperationException in that mode. In the other mode,
 * verifyNodeReferencesBeforeView checks the session user's rights before the node is shown, and
 * prepareExplorerFramePanes selects the warehouse overview pane.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class RecipientRepositoryRootTreeRootNodeContent 
extends NodeContent
implements ExplorerTree.ExplorerTreeViewNodeContent
	{
	/**
	 * Set only by the constructor and returned unchanged by getOrderValue.
	 */
	private int mOrderValue;
	/**
	 * Selects both the label key and whether the two view-preparation methods are supported.
	 */
	private boolean mGlobalRootNodeOfTree;
	
	
	
	public RecipientRepositoryRootTreeRootNodeContent(int _orderValue, boolean _globalRootNodeOfTree)
		{
		mOrderValue = _orderValue;
		mGlobalRootNodeOfTree = _globalRootNodeOfTree;
		}
	
	//=Accessoren ===============================================================================


	public synchronized void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException
		{
		} 
	
	
	
	public boolean hasContextMenu()
		{
		return false;
		}
	
	
	
	public synchronized int getOrderValue()
		{
		return mOrderValue;
		}
	
	
	
	public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent _parentContent) throws TreeViewNode.ChildInvalidInParentException
		{
		}
	
	
	
	/**
	 * Returns this same instance rather than a copy; no method here changes either field after
	 * construction.
	 */
	public synchronized Object clone()
		{
		return this;
		}

	

	public synchronized String getCompareAttribute()
		{
		// Every instance yields the same empty string, so no instance differs from another by this
		// attribute.
		return "";
		} 

	

	public boolean isDoubleClickStartsEdit()
		{
		return false;
		}

		
	
	public synchronized boolean isNodeAllowedForCopy()
		{
		return false;
		}


	public boolean isNodeAllowedForCopySubTree()
		{
		return false;
		}

	
	
	public boolean isNodeAllowedForDrag()
		{
		return false;
		}

		
		
	public synchronized boolean isNodeAllowedForMove()
		{
		return false;
		}


	
	public synchronized boolean isNodeCapableOfMoreChildren()
		{
		return true;
		}

	
	
	public synchronized String getmLabel(ResourceBundle _resources)
		{
		// True gives the subscriber-lists label; false gives the recipient-repository label, both
		// read from the caller's bundle.
		return (mGlobalRootNodeOfTree) 
				? _resources.getString("explorer/navigationPane.msg.subscriberLists")
				: _resources.getString("hosted.msg.recipientRepository");
		}

	
	
	public String getImageKey(TreeViewState _treeViewState, String _nodeIdentifier)
		{
		// The folder icon switches to its open variant only while the tree state reports this node
		// identifier as open.
		return (_treeViewState.isNodeOpen(_nodeIdentifier))
				? "svg:tree.listFolderOpen"
				: "svg:tree.listFolder";
		}

	//=Überschriebene Methoden ==================================================================
	
	public String toExplorerTreeJavaScriptProperties()
		{
		// Yields a fragment such as "myType" : "RecipientRepositoryRootTreeRootNodeContent", with
		// an empty supportedChildTypes array and a null datasetSeqNo.
		return "\"myType\" : \"" + this.getClass().getSimpleName() + 
			"\",\"supportedChildTypes\" : [],\"datasetSeqNo\" : null";
		}



	public String verifyNodeReferencesBeforeView(HttpSession _session) throws InvalidUsageException, InternalServerException
		{
		// The global root variant is never meant to be viewed, so this method is unsupported for
		// it.
		if (mGlobalRootNodeOfTree)
			{
			throw new UnsupportedOperationException();
			}
		
		final User luser = (User) LUIMain.getFromSessionSafely(_session, User.SESSION_KEY);
		
		final boolean hasAccessToEverything = HostedUtil.canAccessListRepository(luser);
		
		final boolean isTargetGroupAdmin = luser.hasUserRight(UserRightType.ADMIN_TARGETGROUPS);
		
		final boolean isLookupTableAdmin = HostedUtil.isLookupTableAdmin(luser);
		
		final boolean isSuppressionListAdmin = luser.hasUserRight(UserRightType.EDIT_SUPPRESSION_LIST_DATA);

		// Any single one of the four rights is enough; only a user holding none of them is sent to
		// the insufficient-rights error page.
		if (!hasAccessToEverything && !isTargetGroupAdmin && !isLookupTableAdmin && !isSuppressionListAdmin)
			{
			return "/JSP/errorJSP.jsp?errorConfirmForward=home&errorMessageKey=app.err.insufficientRights";
			}
		
		// Null tells the caller that no redirect is needed and the view may proceed.
		return null;
		} 
	

	
	public void prepareExplorerFramePanes(User _user, ExplorerFrameState _explorerFrameState)
		{
		// The top right pane shows the warehouse overview, and the bottom pane is cleared for this
		// node.
		_explorerFrameState.setTopRightPane(ExplorerPaneContents.WAREHOUSE_OVERVIEW);
		
		_explorerFrameState.setBottomPane(ExplorerPaneContents.EMPTY);
		}
	
	
	
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession _session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException
		{
		if (mGlobalRootNodeOfTree)
			{
			throw new UnsupportedOperationException();
			}
		
		// No read/write target is returned for the non-global variant.
		return null;
		} 
	}
