package com.mitevik.lui.action;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handler for action requests from a TreeViewer JSP.
 */
public class TreeViewer
{
	/** 
	 * Interface implemented by pages that use TreeViewer and are interested in 
	 * being notified of selection events.
	 */
	public static interface TreeViewSelectionListener extends TreeViewStateProvider
	{
		/**
		 * Performs page-specific processing according to the state of the
		 * selected node. 
		 */
		public void nodeSelected(ActionForm form, TreeViewState.SelectedNode node, User user, boolean nodeChanged)
			throws InvalidUsageException, InternalServerException, ActionUserInputException, TreeViewTree.NodeNotFoundException;
	}
	
	/** Interface implemented by pages that use TreeViewer. */
	public static interface TreeViewStateProvider
	{
		/** Returns the TreeViewState associated with the tree view on the given page. */
		public TreeViewState getTreeViewState(WizardForm form);
	}
	
	

	/**
	 * Parameter names and action values are shared with TreeEditor. Action values match
	 * case-insensitively.
	 */
	public static final String PARAM_REDIRECT_AFTER_SUBMIT = "redirectAfterSubmit";
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_NODE_SEQNO = "node";
	public static final String PARAM_REDO = "redo";
	public static final String ACTION_SELECT = "select";
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_CLOSE = "close";
	
	

	/** Enclosing page's forward name. */
	protected String mPageForwardName;
	
	/** Provides the TreeViewState of the enclosing page. */
	protected TreeViewStateProvider mTreeViewStateProvider;
	

	/**
	 * Creates a TreeViewer, that will call the supplied TreeViewStateProvider 
	 * in order to access the TreeViewState of interest. TreeViewer will forward 
	 * to the given page name once processing is complete.
	 */
	public TreeViewer(String pageForwardName, TreeViewStateProvider provider)
	{
		mPageForwardName = pageForwardName;
		mTreeViewStateProvider = provider;
	}
	
	
	/** Handles tree view actions. */
	public ActionForward handleTreeAction(HttpServletRequest request, WizardForm form, ActionMapping mapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		ActionForward forward = null;
		// A redirect request is served after the tree action and ends the request. Only values
		// without a scheme or host of their own are accepted.
		String redirectTarget = request.getParameter(PARAM_REDIRECT_AFTER_SUBMIT);
		if(redirectTarget != null && !isLocalUrl(redirectTarget))
		{
			throw new InvalidUsageException();
		}

		// Get the tree view state object
		TreeViewState treeViewState = mTreeViewStateProvider.getTreeViewState(form);
		
		// Process the user request as an action on the tree view state or return null
		// to cause the page to retake the request
		if(treeViewState != null)
		{
			assert !treeViewState.getmTree().isNodesMayHaveInnerContent()
				: "Can't use TreeViewer with a tree that supports inner content of nodes";
			try
			{
				String val_action = request.getParameter(PARAM_ACTION);
				// A missing or unknown action leaves forward null.
				if(TreeViewer.ACTION_SELECT.equalsIgnoreCase(val_action))
				{
					selectNode(form, request, treeViewState);
					forward = mapping.findForward(mPageForwardName);
				}
				else if(TreeViewer.ACTION_OPEN.equalsIgnoreCase(val_action))
				{
					openNode(request, treeViewState);
					forward = mapping.findForward(mPageForwardName);
				}
				else if(TreeViewer.ACTION_CLOSE.equalsIgnoreCase(val_action))
				{
					closeNode(form, request, treeViewState);
					forward = mapping.findForward(mPageForwardName);
				}
			} 
			catch (TreeViewTree.NodeNotFoundException e) 
			{
				// A node number that is not in the tree is reported as invalid usage.
				throw new InvalidUsageException();
			}			
		}
		if(redirectTarget != null)
		{
			// true makes Struts send a client redirect rather than an internal forward.
			return new ActionForward(redirectTarget, true);
		}
		return forward;
	}


	/** Opens the requested node. */
	private void openNode(HttpServletRequest request, TreeViewState treeViewState)
			throws TreeViewTree.NodeNotFoundException, InvalidUsageException {

		String newSelectedNodeSeqNo = request.getParameter(PARAM_NODE_SEQNO);
		if(newSelectedNodeSeqNo == null)
		{
			throw new InvalidUsageException();
		}
		treeViewState.openNode(newSelectedNodeSeqNo);
	}


	/** Closes the requested node. */
	private void closeNode(ActionForm form, HttpServletRequest request, TreeViewState treeViewState) 
			throws InvalidUsageException, TreeViewTree.NodeNotFoundException, ActionUserInputException, InternalServerException {
			
		String newSelectedNodeSeqNo = request.getParameter(PARAM_NODE_SEQNO);
		if(newSelectedNodeSeqNo == null)
		{
			throw new InvalidUsageException();
		}
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		// selectNode reads the same node parameter, so this moves the selection to the node being
		// closed before it is closed.
		if(	(selectedNode != null)
				&& selectedNode.isDescendantOf(newSelectedNodeSeqNo))
		{
			//If the selected node is hidden by closing one of its ancestors,
			// select the closed node now.
			selectNode(form, request, treeViewState);
		}
		try {
			treeViewState.closeNode(newSelectedNodeSeqNo);
		} 
		catch (TreeViewTree.NodeNotFoundException e){
			assert false : "Can not happen in a locally maintained tree";
		}
	}


	/**
	 * Selects a node and invokes the page's selection listener, if any.
	 */
	public void selectNode(ActionForm form, HttpServletRequest request, TreeViewState treeViewState) 
			throws TreeViewTree.NodeNotFoundException, InvalidUsageException, InternalServerException, ActionUserInputException 
	{
		String oldSelectedNodeSeqNo;
		String newSelectedNodeSeqNo;

		//Indicate if the newly selected node is different from the node
		// selected before the operation.
		boolean nodeChanged;
		
		// With the redo parameter the currently selected node is validated
		// and the listener receives the selection event again.
		if(request.getParameter(PARAM_REDO) == null)
		{
			newSelectedNodeSeqNo = request.getParameter(PARAM_NODE_SEQNO);
			if(newSelectedNodeSeqNo == null)
			{
				throw new InvalidUsageException();
			}
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
			// Having no previous selection counts as a change.
			oldSelectedNodeSeqNo = (selectedNode == null) ? null : selectedNode.getmNodeSeqNo();
			treeViewState.selectNode(newSelectedNodeSeqNo);
			// The comparison uses the state's selection after selectNode, not the raw requested
			// number.
			nodeChanged = !Util.areObjectsEqual(oldSelectedNodeSeqNo,
				treeViewState.getmSelectedNode().getmNodeSeqNo());
		}
		else
		{
			// Redo re-validates the current selection and reports nodeChanged as false.
			validateSelectedNode(request, treeViewState);
			nodeChanged = false;
		}
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		
		//Always change the display mode of the selected node to VIEW on selection.
		selectedNode.setmDisplayMode(TreeViewState.DisplayMode.VIEW);

		// Let the page do what it needs with the information of the node.
		if(mTreeViewStateProvider instanceof TreeViewSelectionListener) {
			((TreeViewSelectionListener)mTreeViewStateProvider).nodeSelected(
				form, selectedNode, (User)request.getSession().
				getAttribute(User.SESSION_KEY), nodeChanged);
		}
	}

	/** Returns true if the URL has neither a scheme nor a host of its own. */
	private static boolean isLocalUrl(String url)
	{
		// This rejects empty values, a leading space or control character, and the prefixes "//",
		// "\" and "/\", which browsers may read as the start of a host. Example: "//example.org/x"
		// fails.
		if(url.length() == 0 || url.charAt(0) <= ' ' || url.startsWith("//")
				|| url.startsWith("\\") || url.startsWith("/\\"))
		{
			return false;
		}
		for(int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if(c == '/' || c == '?' || c == '#')
			{
				break;
			}
			if(c == ':' || c == '\\')
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * With no node parameter, the current selection must exist and is kept. With one, that node is
	 * selected unless it already is. An unknown node number raises NodeNotFoundException.
	 */
	protected void validateSelectedNode(HttpServletRequest request,
			TreeViewState treeViewState) throws TreeViewTree.NodeNotFoundException,
			InvalidUsageException {
		String newSelectedNodeSeqNo;
		newSelectedNodeSeqNo = request.getParameter(PARAM_NODE_SEQNO);
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		if(newSelectedNodeSeqNo == null)
		{
			//If both the requested node and the selected node are missing, misuse
			if(selectedNode == null)
			{
				throw new InvalidUsageException();
			}
			//otherwise do nothing, the selected node is already prepared.
		}
		else if( (selectedNode == null) 
				|| !newSelectedNodeSeqNo.equals(selectedNode.getmNodeSeqNo()))
		{
			//The requested node is different from the one selected. Select
			// the requested node:
			treeViewState.selectNode(newSelectedNodeSeqNo);
		}
	}
}
