/*
 * Base class for leaf nodes in the system template tree. prepareNodeForView asks the subclass for
 * the preview object and stores it under the subclass's session key. It then reruns the reference
 * check, logs the selection and sets the content template area. The nodes accept no children,
 * allow copy and drag but not move, and have empty hooks for removal and deletion. Only anchor and
 * folder content may be their parent. SystemTemplateTree toggles the enabled flag, which selects
 * the icon.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public abstract class SystemTemplateNodeContent extends NodeContent
	implements ExplorerTree.ExplorerTreeViewNodeContent
{
	/**
	 * Serves as the label and as the compare attribute.
	 */
	protected String mTemplateName;
	/**
	 * This key is what SystemTemplateTree adds to or removes from its disabled-template set.
	 */
	protected String mTemplateKey;
	/**
	 * Only changes the icon in this class; SystemTemplateTree keeps the disabled set in step with
	 * it.
	 */
	protected boolean mEnabled;

	protected SystemTemplateNodeContent(String templateName, String templateKey, boolean enabled)
	{
		mTemplateName = templateName;
		mTemplateKey = templateKey;
		mEnabled = enabled;
	}

	protected abstract String getTemplateSessionKey();
	protected abstract LoggingAwareObject prepareTemplateForView(User user, HttpSession session)
		throws InternalServerException;

	@Override
	public String verifyNodeReferencesBeforeView(HttpSession session)
		throws InvalidUsageException, InternalServerException
	{
		// verify template reference
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		try
		{
			// Used only as a presence check. The catch treats an InvalidUsageException as the
			// preview object being gone from the session.
			LUIMain.getFromSessionSafely(session, getTemplateSessionKey());
		}
		catch (InvalidUsageException ex)
		{
			// selected template no more available: remove node
			try
			{
				// The user is passed as the cache scope, so the tree of that user's scope is
				// changed.
				SystemTemplateTree tree = SystemTemplateTree.getForScope(user);
				// The node is found through the subclass's equals, that is, by template or
				// stationery ID.
				tree.deleteNode(tree.getNodeSeqNoByContent(this), session);
			}
			catch (TreeViewTree.NodeNotFoundException | ZXObjectStoreException | TreeViewNode.InnerContentException ignore)
			{
			}
			catch (TreeViewNode.NodeCannotBeDeletedException e)
			{
				// A leaf template node is not expected to refuse deletion.
				throw new Error("Not supposed to happen", ex);
			}
		}

		// verify user rights
		if (!user.hasUserRight(UserRightType.CONTENT_TEMPLATES))
			return ExplorerTreeUtil.getTreeViewFromSession(session).handleInsufficientRights();

		// Null means the node may be viewed. Otherwise the result of handleInsufficientRights is
		// handed back to the caller.
		return null;
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession session)
		throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException
	{
		LoggingAwareObject template = prepareTemplateForView(
			(User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY), session);
		// Stored before the check below, which looks up this same key. Without it the check would
		// find nothing and delete the node from the tree.
		session.setAttribute(getTemplateSessionKey(), template);

		// verify references again
		if (verifyNodeReferencesBeforeView(session) != null)
			throw new TreeViewTree.NodeNotFoundException();
		else
			LUIMain.sLogger.logSessionActivity(session, template, "Selected");
		// Reached only when verification passed, after the selection was logged.
		ApplicationArea.set(session, ApplicationArea.CONTENT_TEMPLATE);
		return null;
	}

	@Override
	public void prepareExplorerFramePanes(User user, ExplorerFrameState state)
	{
		// System templates show a preview pane top right and nothing in the bottom pane.
		state.setTopRightPane(ExplorerPaneContents.TEMPLATE_PREVIEW);
		state.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	public String getmTemplateName()
	{
		return mTemplateName;
	}

	@Override
	public String getmLabel(ResourceBundle labels)
	{
		return mTemplateName;
	}

	@Override
	public String getCompareAttribute()
	{
		return mTemplateName;
	}

	@Override
	public String getImageKey(TreeViewState state, String rowKey)
	{
		// The enabled flag alone chooses between the normal and the disabled icon.
		if (mEnabled)
			return "svg:tree.systemTemplate";
		else
			return "svg:tree.systemTemplateDisabled";
	}

	public String getmTemplateKey()
	{
		return mTemplateKey;
	}

	public boolean ismEnabled()
	{
		return mEnabled;
	}

	public void setmEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}


	public String toExplorerTreeJavaScriptProperties()
	{
		// Returns property text without braces, for example "myType" :
		// "SystemExpertTemplateNodeContent","supportedChildTypes" : [],"datasetSeqNo" : null.
		return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"" +
			",\"supportedChildTypes\" : []" + ",\"datasetSeqNo\" : null";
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
	public boolean isNodeAllowedForDrag()
	{
		return true;
	}

	@Override
	public boolean isNodeAllowedForCopy()
	{
		// A single node may be copied, but not its subtree and not by move.
		return true;
	}

	public boolean isNodeAllowedForCopySubTree()
	{
		return false;
	}

	@Override
	public boolean isNodeAllowedForMove()
	{
		return false;
	}

	public void makeCompareAttributeUniqueInParent(TreeViewNode parentNode,
												   TreeViewNode childNode, HttpSession session,
												   boolean mustChangeGivenChild)
	{
		// does nothing in this implementation
	}

	@Override
	public boolean isNodeCapableOfMoreChildren()
	{
		return false;
	}

	public void doBeforeRemoveNode(HttpSession ignore1, String ignore2)
		throws TreeViewNode.InnerContentException, InternalServerException
	{
		// TEMPLATE NODEs DONT CONTAIN CHILDREN
	}

	public int getOrderValue()
	{
		// Every system template node has the same order value, 1.
		return 1;
	}

	public void deleteReferencedObjects(HttpSession ignore)	throws InternalServerException, TreeViewNode.InnerContentException
	{
		// does nothing here
	}

	public void validateConsistencyWithParentContent(TreeViewNodeContent myParent)
		throws TreeViewNode.ChildInvalidInParentException
	{
		// Accepts a system template anchor, a user template anchor or a user template folder as
		// parent; any other parent is rejected.
		if (!(myParent instanceof SystemTemplateTreeAnchorNodeContent)
			&& !(myParent instanceof UserTemplateTreeAnchorNodeContent)
			&& !(myParent instanceof UserTemplateFolderNodeContent))
		{
			throw new TreeViewNode.ChildInvalidInParentException(myParent);
		}
	}
}
