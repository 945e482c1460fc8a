/*
 * Represents a lookup-table folder node in the explorer tree. Its only state is the folder name,
 * which also serves as its label, its sibling comparison key and the basis of equals and clone. It
 * accepts only another folder or the lookup-table root as parent, and it tells the JavaScript tree
 * that it accepts folders and lookup tables as children. Viewing it requires the
 * ADMIN_TARGETGROUPS right: prepareNodeForView calls verifyNodeReferencesBeforeView and turns its
 * error path into NodeNotFoundException. New child folders get a unique default name by retrying
 * creation with a numbered suffix.
 */
package com.mitevik.lui.hosted.model.it030;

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
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Node content of a lookup table folder in the explorer
 */
public class LookupTableFolderNodeContent
	extends
		NodeContent
	implements
		ExplorerTree.ExplorerTreeViewNodeContentWithChildren,
		ExplorerTree.ExplorerTreeViewFolderNodeContent
{
	private static final long serialVersionUID = -6809334652595388228L;

	private String mFolderName;

	public LookupTableFolderNodeContent(
		String pFolderName
		)
	{
		super();

		mFolderName = pFolderName;
	}

	public void setFolderName(
		String pFolderName
		)
	{
		mFolderName = pFolderName;
	}

	public String getFolderName()
	{
		return mFolderName;
	}

	/**
	 * A folder refers to no external objects, so there is nothing to remove besides the node
	 * itself.
	 */
	public void deleteReferencedObjects(HttpSession pSession)
	throws
		InternalServerException,
		TreeViewNode.InnerContentException
	{
		// do nothing
	}

	/*
	 * Content type capabilities
	 */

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
		return  false;
	}

	public boolean isNodeAllowedForCopy()
	{
		return true;
	}

	public boolean isNodeAllowedForCopySubTree()
	{
		return true;
	}

	public boolean isNodeAllowedForMove()
	{
		return true;
	}

	public boolean isNodeCapableOfMoreChildren()
	{
		return true;
	}

	/*
	 * Ordering
	 */

	public int getOrderValue()
	{
		return 0;
	}

	/*
	 * Sibling uniqueness
	 */

	public void makeCompareAttributeUniqueInParent(
		TreeViewNode pNode,
		TreeViewNode pChangedSibling,
		HttpSession pSession,
		boolean pIsNodeNew
		)
	throws
		com.mitevik.lib.struts.InternalServerException
	{
		// Sibling uniqueness is handled by the shared ExplorerTree helper, working on the compare
		// attribute, which here is the folder name.
		ExplorerTree.makeCompareAttributeUniqueInParent(
			pNode,
			pChangedSibling,
			pSession,
			pIsNodeNew
			);
	}

	/*
	 * Children
	 */

	public void validateConsistencyWithParentContent(TreeViewNodeContent pParentContent)
		throws
			TreeViewNode.ChildInvalidInParentException
	{
		// A folder may only sit under another folder or under the lookup-table root; any other
		// parent raises ChildInvalidInParentException.
		if (
			pParentContent instanceof LookupTableFolderNodeContent
			||
			pParentContent instanceof LookupTableFolderTree.RootNodeContent
			)
		{
			return;
		}
		else
		{
			throw new TreeViewNode.ChildInvalidInParentException(pParentContent);
		}
	}


	/*
	 * Selection and View
	 */

	public String verifyNodeReferencesBeforeView(HttpSession pSession)
		throws
			com.mitevik.lib.struts.InvalidUsageException,
			com.mitevik.lib.struts.InternalServerException
	{
		final User user
			= (User) LUIMain.getFromSessionSafely(
				pSession,
				User.SESSION_KEY
				);

		String returnString = null;

		// A non-null return value means access is denied and carries the error page path; null
		// means the view may proceed.
		if (!user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS))
		{
			returnString = "/JSP/errorJSP.jsp?errorConfirmForward=home&errorMessageKey=app.err.insufficientRights";
		}

		// On denial the selection moves to the nearest node on the path that still exists, so the
		// tree does not stay on a node the user cannot view.
		if (returnString != null)
		{
			final ExplorerTreeViewState tvState
				= ExplorerTreeUtil.getTreeViewFromSession(pSession);

			try
			{
				String selectedNodeSeqNo = tvState.getSeqNoOfNextExistingNodeInPath();

				tvState.selectNode(selectedNodeSeqNo);
			}
			catch (TreeViewTree.NodeNotFoundException e)
			{
				throw new InternalServerException("Unable to adjust tree selection", e);
			}

			tvState.adaptExternalTreeChanges();
		}


		return returnString;
	}


	public void prepareExplorerFramePanes(
		User pCurrentUser,
		ExplorerFrameState pState
		)
	{
		pState.setTopRightPane(ExplorerPaneContents.LOOKUP_TABLE_FOLDER);
		pState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	public Sync.ReadWriteTarget prepareNodeForView(HttpSession pSession)
		throws
		InternalServerException,
		InvalidUsageException,
		TreeViewTree.NodeNotFoundException
	{
		// Any non-null status from the rights check is reported as NodeNotFoundException to the
		// caller.
		final String nodeReferenceStatus
		= this.verifyNodeReferencesBeforeView(pSession);

		if (nodeReferenceStatus != null)
		{
			throw new TreeViewTree.NodeNotFoundException();
		}

		// No read/write target is returned, so the caller has no lock to take for a folder.
		return null;
	}
	/*
	 * Javascript Explorer Tree communication
	 */

	public String toExplorerTreeJavaScriptProperties()
	{
		// Produces a fragment of JavaScript object properties, for example "myType" :
		// "LookupTableFolderNodeContent", plus child types listing this class and
		// LookupTableTreeNodeContent, with datasetSeqNo fixed to null.
		return
			"\"myType\" : \""+this.getClass().getSimpleName()+"\"" +
			",\"supportedChildTypes\" : [\""+this.getClass().getSimpleName()+"\",\""+LookupTableTreeNodeContent.class.getSimpleName()+"\"]" +
			",\"datasetSeqNo\" : null";
	}

	/*
	 * Display as Node ID in Tree View
	 */
		
	public String getmLabel(
		ResourceBundle pResourceBundle
		)
	{
		return mFolderName;
	}
	
	public String getImageKey(
		TreeViewState pTVState,
		String pMyNodeSeqNo
		)
	{
		// The icon depends on whether the node is expanded in the given tree state.
		if (pTVState.isNodeOpen(pMyNodeSeqNo))
		{
			return "svg:tree.lookupTableFolderOpen";
		}
		else
		{
			return "svg:tree.lookupTableFolder";
		}
		
	}
	public String getCompareAttribute()
	{
		return mFolderName;
	}

	/**
	 * Renaming through the compare attribute also changes the label and the equals result, because
	 * all three use mFolderName.
	 */
	public void setCompareAttribute(String pCompareAttribute)
	{
		this.setFolderName(pCompareAttribute);
	}

	/**
	 * The copy carries only the folder name.
	 */
	public Object clone()
	{
		return new LookupTableFolderNodeContent(mFolderName);
	}

	public boolean equals(Object pWith)
	{
		if (!(pWith instanceof LookupTableFolderNodeContent))
		{
			return false;
		}

		final LookupTableFolderNodeContent comparer
			= (LookupTableFolderNodeContent) pWith;

		// Two folders are equal exactly when their names are equal; node position plays no part.
		return comparer.mFolderName.equals(this.mFolderName);
	}


	/**
	 * pName is not used; the new child's name comes from createUniquelyNamedLookupTableFolderNode
	 * instead.
	 */
	public String createNewChild(
		HttpServletRequest pFromRequest,
		TreeViewState pTVStateOwner,
		String pName
		)
	throws
		TreeViewNode.AddChildNotSupportedException,
		TreeViewTree.NodeNotFoundException,
		TreeViewNode.ChildInvalidInParentException
	{
		return createUniquelyNamedLookupTableFolderNode(
			pFromRequest,
			pTVStateOwner
			);
	}

	public static String createUniquelyNamedLookupTableFolderNode(
		HttpServletRequest	pFromRequest,
		TreeViewState		pTVStateOwner
		) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
		{
			final ResourceBundle res
			= (ResourceBundle) LUIMain.getBundle(
				pFromRequest.getSession()
				);

		final String defaultFolderName
			= res.getString(
				"explorer/navigationPane.msg.defaultNameOfNewLookupTableFolder"
				);
		int		iNameCandidate	= 1;
		String	uniqueName		= defaultFolderName;
	
		// Only a duplicate-name failure leads to a retry; any other exception from
		// createChildOfSelectedNode ends the loop.
		while (true)	// try as many times as it takes to get a unique name
		{
			final LookupTableFolderNodeContent newFolderNodeContent
				= new LookupTableFolderNodeContent(
					uniqueName
					);
	
			try
			{
				return pTVStateOwner.createChildOfSelectedNode(newFolderNodeContent);
			}
			catch (TreeViewNode.DuplicateSiblingCompareAttributeException e)
			{
				// The counter starts at 1 and is incremented before use, so with default name D
				// the attempts are D, then "D (2)", then "D (3)", and so on.
				uniqueName = defaultFolderName + " (" + (++iNameCandidate) + ")";
			}
			
		}
	}
}
