package com.mitevik.lui.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.form.WizardForm;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handler for action requests from a TreeEditor JSP.
 */
public class TreeEditor extends TreeViewer
{
	/** Interface implemented by pages that use TreeEditor */
	public static interface EditorPage
	{
		/**
		 * Prepares for the display of a data entry form for a new node that will be
		 * added to the page's tree.
		 */
		public ActionForward prepareNewNode(
				ActionMapping mapping, ActionForm form, HttpServletRequest request) throws InvalidUsageException;
		
		/**
		 * Prepares for the display of a data entry form for the specified existing
		 * node in the page's tree.
		 */
		public ActionForward prepareNodeForEdit(
				ActionMapping mapping, ActionForm form, TreeViewState state) throws InvalidUsageException;

		/** Deletes the selected node from the page's model. */
		public void deleteNode(ActionForm form, HttpServletRequest request, TreeViewState state)
			throws TreeViewTree.NodeNotFoundException, InternalServerException, InvalidUsageException;
	}
	
	/**
	 * Request parameter names read by this handler. The action itself comes from the inherited
	 * "action" parameter.
	 */
	public static final String PARAM_DISPLAY_MODE = "mode";
	public static final String  PARAM_TYPE = "type";
	public static final String  PARAM_MARKER = "marker";

	public static final String ACTION_PASTE = "pasteMarkedNodeToSelectedNode";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_MARK = "markSelectedNode";
	public static final String ACTION_PREPARE = "prepare";
	public static final String ACTION_UPDATE = "update";
	public static final String MARKER_CLEAR = "clear";
	public static final String MARKER_COPY = "copy";
	public static final String MARKER_MOVE = "move";
	public static final String DISPLAY_MODE_EDIT = "edit";
	public static final String DISPLAY_MODE_NEW = "new";
	
	
	/**
	 * Page hooks called to prepare data entry forms and to delete nodes. Set once in the
	 * constructor.
	 */
	private EditorPage mEditorPage;


	/**
	 * Creates a TreeEditor that will call the supplied EditorPage handler when 
	 * the page's corresponding page (the page that uses the TreeViewState 
	 * returned from the given TreeViewStateProvider) must display a data entry 
	 * form. TreeEditor will forward to the given page name once processing is 
	 * complete.
	 */
	public TreeEditor(String pageForwardName, TreeViewStateProvider provider, EditorPage editorPage)
	{
		super(pageForwardName, provider);
		mEditorPage = editorPage;
	}
	
	
	/** @override */
	public ActionForward handleTreeAction(HttpServletRequest request, WizardForm form, ActionMapping mapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		TreeViewState treeViewState = mTreeViewStateProvider.getTreeViewState(form);
		
		assert treeViewState == null || !treeViewState.getmTree().isNodesMayHaveInnerContent()
			: "Can't use TreeEditor with a tree that supports inner content of nodes";
		
		ActionForward forward = null;
		if(treeViewState != null)
		{
			try
			{
				String val_action = request.getParameter("action");
				
				// Action names match case-insensitively. Anything not listed here goes to
				// TreeViewer for select, open, close and redirect handling.
				if(ACTION_UPDATE.equalsIgnoreCase(val_action))
				{
					// Update leaves forward null, as does a null tree state.
					updateSelectedNodeData(request, treeViewState);
				}
				else if(ACTION_DELETE.equalsIgnoreCase(val_action))
				{
					forward = deleteSelectedNode(mapping, request, form, treeViewState);
				}
				else if(ACTION_PASTE.equalsIgnoreCase(val_action))
				{
					forward = pasteMarkedNodeToSelectedNode(request, treeViewState, mapping);
				}
				else if(ACTION_MARK.equalsIgnoreCase(val_action))
				{
					forward = markSelectedNode(mapping, request, treeViewState);
				}
				else if(ACTION_PREPARE.equalsIgnoreCase(val_action))
				{
					forward = prepareSelectedNode(mapping, request, form, treeViewState);
				}
				else 
				{
					forward = super.handleTreeAction(request, form, mapping);
				}	
			} 
			catch(TreeViewNode.ChildInvalidInParentException e) 
			{
				// Only a paste gets here: the target refuses the marked node, as a condition group
				// does a condition equal to one it holds already. The page shows the message.
				throw new ActionUserInputException("hosted.err",
					new ActionError("targetGroups/hostedRecipientList/sourceDetails.err.illegalDuplicateConditionNode"));
			}			
		}
		
		return forward;
	}


	private ActionForward prepareSelectedNode(ActionMapping mapping, HttpServletRequest request, ActionForm form,
			TreeViewState treeViewState) 
		throws InvalidUsageException {
		
		ActionForward forward = null;
		try {
			validateSelectedNode(request, treeViewState);			
			// The requested node is validated first, so the display mode below is set on the node
			// the request names.
			String mode = request.getParameter(PARAM_DISPLAY_MODE);
			
			// A missing or unknown mode is rejected as invalid usage.
			if (mode == null) {
				throw new InvalidUsageException();
			}
			else if(DISPLAY_MODE_NEW.equalsIgnoreCase(mode)) {
				// The display mode is set before the page hook runs, so the hook sees the node
				// already in CREATE or EDIT mode.
				treeViewState.getmSelectedNode().setmDisplayMode(TreeViewState.DisplayMode.CREATE);
				forward = mEditorPage.prepareNewNode(mapping, form, request);
			}
			else if(DISPLAY_MODE_EDIT.equalsIgnoreCase(mode)) {
				treeViewState.getmSelectedNode().setmDisplayMode(TreeViewState.DisplayMode.EDIT);
				forward = mEditorPage.prepareNodeForEdit(mapping, form, treeViewState);
			}
			else {
				throw new InvalidUsageException();
			}
		} 
		catch (TreeViewTree.NodeNotFoundException e) {
			assert false : "Can not happen, tree is edited as isolated session copy";
		}
		return forward;
	}


	private ActionForward markSelectedNode(ActionMapping mapping, HttpServletRequest request, TreeViewState treeViewState) 
			throws InvalidUsageException {
		
			// Clear needs no selected node, so only move and copy validate the selection before
			// marking.
			String marker = request.getParameter(PARAM_MARKER);
			if(marker == null) 
			{
				throw new InvalidUsageException();
			}
			
			try {
				if(MARKER_MOVE.equalsIgnoreCase(marker)) {
					validateSelectedNode(request, treeViewState);
					treeViewState.markSelectedNode(TreeViewState.MarkerType.MOVE);
				}
				else if(MARKER_COPY.equalsIgnoreCase(marker)) {
					validateSelectedNode(request, treeViewState);
					treeViewState.markSelectedNode(TreeViewState.MarkerType.COPY);
				}
				else if(MARKER_CLEAR.equalsIgnoreCase(marker)) {
					treeViewState.clearMarkedNode();					
				}
				else
				{
					throw new InvalidUsageException();
				}
			} 
			catch (TreeViewTree.NodeNotFoundException | TreeViewNode.CopyNodeNotSupportedException | TreeViewNode.MoveNodeNotSupportedException e) {
				assert false : "Can not happen, tree is edited as isolated session copy";
			}
			
			// Every accepted marker, including clear, forwards back to the enclosing page.
			return mapping.findForward(mPageForwardName);
	}


	private ActionForward pasteMarkedNodeToSelectedNode(HttpServletRequest request,
			TreeViewState treeViewState, ActionMapping mapping)
			throws TreeViewNode.ChildInvalidInParentException, InvalidUsageException, InternalServerException 
	{
		try 
		{
			validateSelectedNode(request, treeViewState);
			// The selected node is the paste target. Pasting with nothing marked is invalid usage.
			if(treeViewState.getmMarkedNode() == null)
			{
				throw new InvalidUsageException();
			}
			
			treeViewState.pasteMarkedNodeToSelectedNode(false);
		} 
		catch (TreeViewTree.NodeNotFoundException 
				| TreeViewNode.CopyNodeNotSupportedException 
				| TreeViewNode.MoveNodeNotSupportedException 
				| TreeViewNode.AddChildNotSupportedException 
				| TreeViewNode.InnerContentException 
				| TreeViewNode.NodeCannotBeCopiedException e) 
		{
			// These tree exceptions are not expected here. They are rethrown as Error, so they
			// bypass the declared action exceptions.
			throw new Error(e);
		}
		return mapping.findForward(mPageForwardName);
	}


	private ActionForward deleteSelectedNode(ActionMapping mapping, HttpServletRequest request, ActionForm form,
			TreeViewState treeViewState) 
		throws InvalidUsageException, InternalServerException
	{
		try 
		{
			validateSelectedNode(request, treeViewState);
			TreeViewTree tree = treeViewState.getmTree();
			String selectedSeqNo = treeViewState.getmSelectedNode().
				getmNodeSeqNo();
			// Siblings must be located before deletion, while the selected node is still among its
			// parent's children.
			String parentSeqNo = tree.getParentSeqNo(selectedSeqNo);
			
			// Find the previous and next siblings of the selected node
			String previousSeqNo = null;
			String nextSeqNo = null;
			String currentSeqNo = null;
			Iterator siblingSeqNos = tree.getChildSeqNos(parentSeqNo);
			
			// After the break the iterator sits just past the selected node, so one more next()
			// yields the following sibling. previousSeqNo stays null when the selected node is
			// first. Example: children A, B, C with B selected gives previous A and next C.
			while(siblingSeqNos.hasNext())
			{
				previousSeqNo = currentSeqNo;
				currentSeqNo = (String) siblingSeqNos.next();
				if(selectedSeqNo.equals(currentSeqNo))
				{
					break;
				}
			}
			if(siblingSeqNos.hasNext())
			{
				nextSeqNo = (String) siblingSeqNos.next();
			}

			// The page removes the node from its model, and the selection is then moved off the
			// removed node.
			mEditorPage.deleteNode(form, request, treeViewState);
			
			//After deletion of the selected node, allocate the next
			// sibling as the selected node if any exist. If not, 
			// allocate the previous sibling as the selected node if
			// any exist. If not, close the parent of the deleted
			// node and select it.
			if(nextSeqNo != null)
			{
				treeViewState.selectNode(nextSeqNo);
			}
			else if (previousSeqNo != null)
			{
				treeViewState.selectNode(previousSeqNo);
			}
			else
			{
				// When the deleted node was an only child, the parent is closed before it is
				// selected.
				treeViewState.closeNode(parentSeqNo);
				treeViewState.selectNode(parentSeqNo);
			}
			
			return mapping.findForward(mPageForwardName);
		} 
		catch (TreeViewTree.NodeNotFoundException e) 
		{
			assert false : "Can not happen in a locally maintained tree";
			return null;
		}
	}


	private void updateSelectedNodeData(HttpServletRequest request, TreeViewState treeViewState) throws InvalidUsageException {
		TreeViewTree tree = treeViewState.getmTree();
		// Validation, the resort flag and the mode change all run while holding the tree's lock.
		synchronized(tree)
		{
			try 
			{
				validateSelectedNode(request, treeViewState);
				TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
				tree.setMustResortNodeAndSiblings(selectedNode.getmNodeSeqNo());
				// Saving ends the edit, and the node returns to VIEW mode.
				selectedNode.setmDisplayMode(TreeViewState.DisplayMode.VIEW);
			} 
			catch (TreeViewTree.NodeNotFoundException e) 
			{
				assert false : "Can not happen in a locally maintained tree";
			}
		}
	}

}
