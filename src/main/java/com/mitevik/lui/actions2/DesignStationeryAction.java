/*
 * Runs the design stationery editor: preparing it to create a new item, either blank or from a
 * chosen frame; reloading content for editing; saving; cancelling; and converting a user's
 * stationery into a click-and-fill template. Handlers share state through the session: the
 * stationery under DesignStationery.SESSION_KEY, the template under Template.SESSION_KEY, and the
 * explorer tree view state. The result is "input" for the editor page or "explorer" to return to
 * the tree. Saving and converting run inside the gatekeeper.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;
import com.opensymphony.xwork2.validator.annotations.Validations;

import org.apache.struts2.interceptor.validation.SkipValidation;

@Validations
public class DesignStationeryAction extends LUIStruts2ModelDrivenAction<DesignStationeryViewData>
{
	@Override
	protected String getModelSessionKey()
	{
		return DesignStationeryViewData.SESSION_KEY;
	}

	@Override
	protected DesignStationeryViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
	{
		// The view data is built from the resource bundle and the current user.
		return new DesignStationeryViewData(mBundle, mCurrentUser);
	}

	@SkipValidation
	public String prepareForCreate()
	{
		return execute(() ->
		{
			prepareSessionForCreate();
			return "input";
		});
	}

	@SkipValidation
	public String prepareForCreateWithNewsletterFrame()
	{
		return execute(() ->
		{
			prepareSessionForCreate();
			// The frame chosen in the gallery that the page shows: a system design template or, after
			// "user:", the number of the user's stationery. Without one the page shows the gallery.
			String frameID = mRequest.getParameter("frame");
			// The "user:" prefix is five characters, so substring(5) keeps only the number. For
			// example, "user:17" looks up entry "17" among the current user's stationery.
			DesignStationery frame = frameID == null ? null : frameID.startsWith("user:")
				? DesignStationeryCache.getInstance().getEntry(mCurrentUser, frameID.substring(5))
				: DesignStationeryCache.getSystemDesignStationery(frameID, false);
			if (frame == null)
			{
				// An ID that matches no stationery also lands here.
				mViewData.setShowTemplateGalleryForNewsletterFrame(true);
				return "input";
			}
			// The editor starts from the frame's content. Without stationery in the session, saving
			// creates a new one.
			mSession.setAttribute(DesignStationery.SESSION_KEY, frame);
			mViewData.initContent(mSession, mRequest, mResponse, mCurrentUser);
			mSession.removeAttribute(DesignStationery.SESSION_KEY);
			return "input";
		});
	}

	/**
	 * Clears what a previous edit left in the session, moves the tree selection off a user
	 * stationery or template node, then initializes content and marks the application area. The
	 * session keys are removed before initContent, which reads the stationery from the session, so
	 * the new item does not start from the previous one.
	 */
	private void prepareSessionForCreate() throws InvalidUsageException, InternalServerException
	{
		// Clear leftovers of a previous edit
		if (mSession.getAttribute(DesignStationery.SESSION_KEY) != null || mSession.getAttribute(Template.SESSION_KEY) != null)
		{
			mSession.removeAttribute(DesignStationery.SESSION_KEY);
			mSession.removeAttribute(Template.SESSION_KEY);

			TreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(mSession);
			TreeViewState.SelectedNode currentlySelectedNode = treeViewState.getmSelectedNode();
			TreeViewNodeContent nodeUnderEdit = currentlySelectedNode.getmNodeContent();
			// Only a selected user stationery or user template node moves the selection to its
			// parent; any other selection is left as it is.
			if (nodeUnderEdit instanceof UserDesignStationeryNodeContent || nodeUnderEdit instanceof UserTemplateNodeContent)
			{
				try
				{
					// New stationery is being created, so select the parent of the edited node
					treeViewState.selectNode(treeViewState.getmTree().getParentSeqNo(currentlySelectedNode.getmNodeSeqNo()));
				}
				catch (TreeViewTree.NodeNotFoundException ignore)
				{
					// Parent not found, keep current selection
				}
			}
		}

		mViewData.initContent(mSession, mRequest, mResponse, mCurrentUser);

		ApplicationArea.set(mSession, ApplicationArea.CONTENT_TEMPLATE);
	}

	@SkipValidation
	public String prepareForEditContent()
	{
		return execute(() ->
		{
			// Loads the editor from whatever stationery the session currently holds.
			mViewData.initContent(mSession, mRequest, mResponse, mCurrentUser);
			return "input";
		});
	}

	@SkipValidation
	public String saveContent()
	{
		return execute(() ->
		{
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
				// The view data saves the content using the session, the current user and the
				// bundle, and the user then returns to the explorer.
				mViewData.saveContent(mSession, mCurrentUser, mBundle);
				return "explorer";
			}
		});
	}

	@SkipValidation
	public String refreshEditPreview()
	{
		// The preview refresh only writes an OK Ajax result and does not touch the model.
		return executeAjax(DataAjaxResult::writeOk);
	}

	@SkipValidation
	public String cancel()
	{
		return execute(() ->
		{
			return "explorer";
		});
	}

	@SkipValidation
	public String convert()
	{
		return execute(() ->
		{
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
				// Precondition: the session's stationery entry is a UserDesignStationery, since
				// the cast fails for any other type.
				UserDesignStationery currentUserDesignStationery = (UserDesignStationery) mSession.getAttribute(DesignStationery.SESSION_KEY);

				UserTemplate convertedUserTemplate = TemplateCacheUtil.convertUserStationeryToTemplate(currentUserDesignStationery, mCurrentUser);
				// A null result changes nothing, and the user returns to the explorer.
				if (convertedUserTemplate != null)
				{
					try
					{
						UserTemplateNodeContent newNodeContent = new UserTemplateNodeContent(convertedUserTemplate);

						ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(mSession);
						ExplorerTree tree = (ExplorerTree) treeViewState.getmTree();

						// Delete old node; the new node is selected right after, so the tree keeps a selected node
						String oldNodeSeqNo = treeViewState.getmSelectedNode().getmNodeSeqNo();
						// The parent is read before the delete, because the old node no longer
						// exists afterwards.
						String parentNodeSeqNo = tree.getParentSeqNo(oldNodeSeqNo);
						tree.deleteNode(oldNodeSeqNo, mSession);
						// The session swaps the stationery for the converted template, so the
						// selected node is now edited as a template.
						mSession.removeAttribute(DesignStationery.SESSION_KEY);

						// Add new node
						String newNodeSeqNo = tree.createNode(parentNodeSeqNo, newNodeContent);
						treeViewState.selectNode(newNodeSeqNo);
						mSession.setAttribute(Template.SESSION_KEY, convertedUserTemplate);

						// Save tree
						tree.saveForUser(mCurrentUser, treeViewState.getmSelectedNode().getmNodeSeqNo());

						// Update current node view
						newNodeContent.prepareNodeForView(mSession);

						LUIMain.sLogger.log(currentUserDesignStationery, "Converted into click-and-fill template");
					}
					catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewTree.NodeNotFoundException | TreeViewNode.InnerContentException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException ex)
					{
						throw new InternalServerException("Error adding converted template to tree", ex);
					}
				}

				return "explorer";
			}
		});
	}
}
