package com.mitevik.lib.struts;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action base that dispatches tree operations on a TreeViewState kept in the session.
 * Subclasses supply node creation, label updates and the view and edit forwards.
 */
abstract public class TreeViewActionBase extends Action {

	//// Constants

	// HTML parameters - actions
	public static final String PARAM_REDIRECT_AFTER_SUBMIT = "redirectAfterSubmit";
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_MARKER = "marker";
	public static final String PARAM_NODE_SEQNO = "node";
	public static final String PARAM_DISPLAY_MODE = "mode";
	public static final String PARAM_REDO = "redo";
	public static final String PARAM_TYPE = "type";

	// HTML parameters - action names
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_PASTE = "paste";
	public static final String ACTION_CREATE = "create";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_MARK = "markSelectedNode";
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_PREPARE = "prepare";
	public static final String ACTION_SELECT = "select";
	public static final String ACTION_UPDATE = "update";

	// HTML parameters - marker names
	public static final String MARKER_CLEAR = "clear";
	public static final String MARKER_COPY = "copy";
	public static final String MARKER_MOVE = "move";

	// HTML parameters - display mode names
	public static final String DISPLAY_MODE_EDIT = "edit";

	// Counter parameters
	public static final String REQUEST_USER_ACTION_SEQUENCE_COUNTER = "userActionSequenceCounter";
	/**
	 * This resolves to "TreeViewActionBase.userActionSequenceCounter", so it cannot collide with
	 * the plain request parameter name.
	 */
	public static final String SESSION_USER_ACTION_SEQUENCE_COUNTER = TreeViewActionBase.class.getSimpleName() + "." + REQUEST_USER_ACTION_SEQUENCE_COUNTER;

	//// Service

	/**
	 * Call this method from your action job method
	 *
	 * @param pActionMapping
	 * @param pRequest
	 * @param pReqAttrNameTreeViewState
	 * @return
	 * @throws InvalidUsageException
	 * @throws TreeViewTree.NodeNotFoundException
	 * @throws ChildInvalidInParentException
	 * @throws InternalServerException
	 * @throws ActionException
	 */
	public ActionForward performAction(
			ActionMapping pActionMapping,
			HttpServletRequest pRequest,
			String pReqAttrNameTreeViewState)
	throws
	InvalidUsageException,
	TreeViewTree.NodeNotFoundException,
	TreeViewNode.ChildInvalidInParentException,
	InternalServerException,
	ActionException,
	TreeViewNode.AddChildNotSupportedException,
	TreeViewNode.CopyNodeNotSupportedException,
	TreeViewNode.MoveNodeNotSupportedException,
	TreeViewNode.InnerContentException,
	TreeViewNode.NodeCannotBeDeletedException,
	TreeViewNode.NodeCannotBeCopiedException {

		// Process user activity counter parameter
		forwardUserActionSequenceCounterFromRequestToSession(pRequest);

		// Are we just here for redirect after posting within TreeViewAction component?
		if(pRequest.getParameter(PARAM_REDIRECT_AFTER_SUBMIT) != null) {
			// Yes
			String lRedirectTarget = pRequest.getParameter(PARAM_REDIRECT_AFTER_SUBMIT);
			// A redirect request is answered before the tree state is looked up, so it works even
			// when no TreeViewState is in the session. The counter has already been copied to the
			// session at this point.
			if(!isLocalRedirectTarget(lRedirectTarget)) {
				throw new InvalidUsageException();
			}
			// The true flag makes this a client redirect rather than a server forward.
			return new ActionForward(lRedirectTarget, true);
		}

		// The state is looked up in the session, not among the request attributes, under the name
		// the caller passes.
		TreeViewState lTreeViewState = (TreeViewState)pRequest.getSession().getAttribute(pReqAttrNameTreeViewState);

		// Check if we have TreeViewState already in session
		if(lTreeViewState == null) {
			throw new InvalidUsageException();
		}

		// Get the action
		String lAction = pRequest.getParameter(PARAM_ACTION);
		// Action names match case-insensitively. A missing action parameter matches none of them
		// and ends in the exception below. Update, delete, paste, mark and open leave this null.
		ActionForward lActionForward = null;
		if(ACTION_CREATE.equalsIgnoreCase(lAction)) {
			lActionForward = addChildToSelectedNode(pActionMapping, pRequest, lTreeViewState);
		} else if(ACTION_UPDATE.equalsIgnoreCase(lAction)) {
			updateSelectedNodeLabel(pRequest, lTreeViewState);
		} else if(ACTION_DELETE.equalsIgnoreCase(lAction)) {
			if(lTreeViewState.getmSelectedNode() == null) {
				throw new InvalidUsageException();
			}
			deleteSelectedNode(lTreeViewState);
		} else if(ACTION_PASTE.equalsIgnoreCase(lAction)) {
			pasteMarkedNodeToSelectedNode(pRequest, lTreeViewState);
		} else if(ACTION_MARK.equalsIgnoreCase(lAction)) {
			markSelectedNode(pRequest, lTreeViewState);
		} else if(ACTION_PREPARE.equalsIgnoreCase(lAction)) {
			lActionForward = prepareSelectedNode(pActionMapping, pRequest, lTreeViewState);
		} else if(ACTION_SELECT.equalsIgnoreCase(lAction)) {
			lActionForward = selectNode(pActionMapping, pRequest, lTreeViewState);
		} else if(ACTION_OPEN.equalsIgnoreCase(lAction)) {
			openNode(pRequest, lTreeViewState);
		} else if(ACTION_CLOSE.equalsIgnoreCase(lAction)) {
			closeNode(pRequest, lTreeViewState);

			if(lTreeViewState.getmSelectedNode() == null) {
				// We have closed all parents, therefore we do not have selected node any more -> select top
				lActionForward = selectNode(pActionMapping, pRequest, lTreeViewState);
			}
		} else {
			throw new InvalidUsageException("Unknown action value: [" + lAction + "]");
		}

		return lActionForward;
	}

	/**
	 * Copies user action sequence number from request into session
	 *
	 * @param pRequest
	 */
	public static void forwardUserActionSequenceCounterFromRequestToSession(HttpServletRequest pRequest) {
		String lReqAttrUserActionSequenceCounter =
			pRequest.getParameter(REQUEST_USER_ACTION_SEQUENCE_COUNTER);
		// getSession() creates a session if none exists. The stored value changes only when the
		// parameter is present, and a non-numeric value throws NumberFormatException.
		HttpSession lSession = pRequest.getSession();
		if(lReqAttrUserActionSequenceCounter != null) {
			lSession.setAttribute(SESSION_USER_ACTION_SEQUENCE_COUNTER, Long.parseLong(lReqAttrUserActionSequenceCounter));
		}
	}

	/**
	 * Checks if the value of the <code>REQUEST_USER_ACTION_SEQUENCE_COUNTER</code> from the <code>pRequest</code> is valid or not
	 *
	 * @param pRequest current request to check
	 * @return <b>true</b> if sequence number in request is valid, <b>false</b> if not
	 */
	public static boolean isCounterInRequestValid(HttpServletRequest pRequest) {
		// For the same request, this must run before
		// forwardUserActionSequenceCounterFromRequestToSession. Afterwards the saved value equals
		// the request value and the check always passes. With saved 5, a request of 4 is invalid
		// and 5 or 6 is valid. Without the parameter the session is not read and the result is
		// true.
		long lSequenceCounter;
		Long lSequenceCounterSaved = null;
		String lTmp = pRequest.getParameter(REQUEST_USER_ACTION_SEQUENCE_COUNTER);

		if(lTmp != null) {
			// We have our sequence in request
			lSequenceCounter = Long.parseLong(lTmp);
			HttpSession lSession = pRequest.getSession();
			lSequenceCounterSaved = (Long)lSession.getAttribute(SESSION_USER_ACTION_SEQUENCE_COUNTER);
		} else {
			lSequenceCounter = -1;
		}

		return (lSequenceCounterSaved == null || lSequenceCounterSaved <= lSequenceCounter);
	}

	private void closeNode(HttpServletRequest pRequest, TreeViewState pTVS) throws InvalidUsageException, TreeViewTree.NodeNotFoundException {
		String lNodeSeqNo = pRequest.getParameter(PARAM_NODE_SEQNO);

		if(lNodeSeqNo == null) {
			throw new InvalidUsageException();
		}

		pTVS.closeNode(lNodeSeqNo);
	}

	private void openNode(HttpServletRequest pRequest, TreeViewState pTVS) throws TreeViewTree.NodeNotFoundException, InvalidUsageException {
		String lNodeSeqNo = pRequest.getParameter(PARAM_NODE_SEQNO);

		if(lNodeSeqNo == null) {
			throw new InvalidUsageException();
		}

		pTVS.openNode(lNodeSeqNo);
	}

	private ActionForward selectNode(ActionMapping pActionMapping, HttpServletRequest pRequest, TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, InternalServerException, InvalidUsageException {
		// Check if we have been redirected after error
		if(pRequest.getParameter(PARAM_REDO) == null) {
			// Not redirected - select the node given in the request
			String lNodeSeqNo = pRequest.getParameter(PARAM_NODE_SEQNO);

			// Outside a redo, the node parameter is required. On a redo, the current selection is
			// kept and only checked against the node parameter, if one is given.
			if(lNodeSeqNo == null) {
				throw new InvalidUsageException();
			}

			pTVS.selectNode(lNodeSeqNo);
		} else {
			// Well, we've been redirected
			validateSelectedNode(pRequest, pTVS);
		}


		pTVS.getmSelectedNode().setmDisplayMode(TreeViewState.DisplayMode.VIEW);
		return prepareNodeForView(pActionMapping, pTVS);
	}

	private ActionForward prepareSelectedNode(ActionMapping pActionMapping, HttpServletRequest pRequest, TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, InternalServerException, ActionException, InvalidUsageException {
		// Only the "edit" mode, in any letter case, is accepted. A missing or other mode throws
		// after the selection check has already run.
		validateSelectedNode(pRequest, pTVS);

		String lDisplayMode = pRequest.getParameter(PARAM_DISPLAY_MODE);

		if(lDisplayMode == null) {
			throw new InvalidUsageException();
		}

		if(DISPLAY_MODE_EDIT.equalsIgnoreCase(lDisplayMode)) {
			pTVS.getmSelectedNode().setmDisplayMode(TreeViewState.DisplayMode.EDIT);
			return prepareNodeForEdit(pActionMapping, pRequest, pTVS);
		} else {
			// Unknown display mode
			throw new InvalidUsageException();
		}
	}

	/**
	 * @param pRequest
	 * @param pTVS
	 * @throws InvalidUsageException
	 * @throws NodeNotFoundException
	 */
	protected void markSelectedNode(HttpServletRequest pRequest, TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.MoveNodeNotSupportedException {
		String lMarkerType = pRequest.getParameter(PARAM_MARKER);

		if(lMarkerType == null) {
			throw new InvalidUsageException();
		}

		// Move and copy act on the selected node, so the selection is checked first. Clearing does
		// not depend on the selection.
		if(MARKER_MOVE.equalsIgnoreCase(lMarkerType)) {
			// Marker for moving selected node - check if we need to select it first
			validateSelectedNode(pRequest, pTVS);
			pTVS.markSelectedNode(TreeViewState.MarkerType.MOVE);
		} else if(MARKER_COPY.equalsIgnoreCase(lMarkerType)) {
			// Marker for copying selected node - check if we need to select it first
			validateSelectedNode(pRequest, pTVS);
			pTVS.markSelectedNode(TreeViewState.MarkerType.COPY);
		} else if(MARKER_CLEAR.equalsIgnoreCase(lMarkerType)) {
			// Clear the marker
			pTVS.clearMarkedNode();
		} else {
			// Unknown marker
			throw new InvalidUsageException();
		}
	}

	/**
	 * Paste marked node into selected node
	 *
	 * @return
	 * @throws NodeNotFoundException
	 * @throws InvalidUsageException
	 * @throws ChildInvalidInParentException
	 * @throws InternalServerException
	 */
	public TreeViewNode pasteMarkedNodeToSelectedNode(HttpServletRequest pRequest, TreeViewState pTVS)
	throws
	TreeViewTree.NodeNotFoundException,
	TreeViewNode.ChildInvalidInParentException,
	InvalidUsageException,
	TreeViewNode.CopyNodeNotSupportedException,
	TreeViewNode.MoveNodeNotSupportedException,
	TreeViewNode.AddChildNotSupportedException,
	TreeViewNode.InnerContentException,
	TreeViewNode.NodeCannotBeCopiedException,
	InternalServerException {

		// Paste needs both a selected target and a marked node. The selection check may change the
		// selection before the missing marker is detected.
		validateSelectedNode(pRequest, pTVS);

		if(pTVS.getmMarkedNode() == null) {
			throw new InvalidUsageException();
		}

		// The subclass hook decides whether integration mode is used.
		return pTVS.pasteMarkedNodeToSelectedNode(isNodeIntegrationAllowed());
	}

	/**
	 * Delete selected node
	 */
	protected void deleteSelectedNode(TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {
		// Both sequence numbers are captured before deletion, while the selection still refers to
		// the node being deleted.
		String lNodeSeqNoSelected = pTVS.getSeqNoOfNearestNeighbourNode();
		// No request parameter is consulted here. The node selected in the session is the one
		// deleted.
		String lSeqNoDeletedNode = pTVS.getmSelectedNode().getmNodeSeqNo();

		pTVS.deleteSelectedNode();

		// The selection moves to the neighbour only when the node is actually gone from the tree.
		// Otherwise it stays where it was.
		if(!pTVS.getmTree().containsNode(lSeqNoDeletedNode)) {
			// Node has been deleted - select the nearest neighbour node
			pTVS.closeNodeIfEmpty(lNodeSeqNoSelected);
			pTVS.selectNode(lNodeSeqNoSelected);
		}
	}

	/**
	 * Updates name of the selected node.
	 *
	 * @param pRequest
	 * @throws InvalidUsageException
	 * @throws NodeNotFoundException
	 * @throws ChildInvalidInParentException
	 */
	private void updateSelectedNodeLabel(HttpServletRequest pRequest, TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, InvalidUsageException {

		validateSelectedNode(pRequest, pTVS);

		updateNodeLabel(pRequest, pTVS);

		TreeViewState.SelectedNode lSelectedNode = pTVS.getmSelectedNode();

		// Sort correctly after updating name
		pTVS.getmTree().setMustResortNodeAndSiblings(lSelectedNode.getmNodeSeqNo());

		lSelectedNode.setmDisplayMode(TreeViewState.DisplayMode.VIEW);
	}

	/**
	 * Adds a new child node to the selected node with the given type and select it.
	 *
	 * @param pRequest http request
	 * @param pTVS
	 * @throws InvalidUsageException
	 * @throws NodeNotFoundException
	 * @throws ChildInvalidInParentException
	 * @throws InternalServerException
	 * @throws AddChildNotSupportedException
	 * @throws InnerContentException
	 */
	private ActionForward addChildToSelectedNode(ActionMapping pActionMapping, HttpServletRequest pRequest, TreeViewState pTVS)
	throws
	TreeViewTree.NodeNotFoundException,
	TreeViewNode.ChildInvalidInParentException,
	InvalidUsageException,
	InternalServerException,
	TreeViewNode.AddChildNotSupportedException,
	TreeViewNode.InnerContentException {

		// validate selected node
		validateSelectedNode(pRequest, pTVS);

		// Check if we have been redirected after error
		if(pRequest.getParameter(PARAM_REDO) != null) { // redirected here
			pTVS.recreateSelectedNode(null);
		}

		// Determine what type of node user wants to create
		String lTypeId = pRequest.getParameter(PARAM_TYPE);
		// The selection has already been validated, and possibly changed, before a missing type is
		// rejected.
		if(lTypeId == null) {
			throw new InvalidUsageException();
		}

		// Create a new node underneath the current selected node
		String lNewNodeSeqNo = createNewNode(pRequest, pTVS, lTypeId);

		// Make the new node selected
		TreeViewState.SelectedNode lSelectedNew = pTVS.selectNode(lNewNodeSeqNo);

		// Sort correctly after adding a new node to position it
		pTVS.getmTree().setMustResortNodeAndSiblings(lSelectedNew.getmNodeSeqNo());

		lSelectedNew.setmDisplayMode(TreeViewState.DisplayMode.VIEW);
		return prepareNodeForView(pActionMapping, pTVS);

	}

	//// Virtual methods

	/**
	 * The "checkbox" of the node integration - if this method returns true, then
	 * node integration will be performed during paste operation:
	 * the marked node will be copied to the select node: integration mode will be used
	 * if children of the marked node will be taken as "hidden children" (if mustContainChildren() returns false).
	 *
	 * @return
	 */
	protected boolean isNodeIntegrationAllowed() {
		// Default is no integration. Subclasses override this to enable it.
		return false;
	}


	/**
	 *
	 * @param pRequest
	 * @param pTVS
	 * @param pNodeType
	 * @return
	 * @throws InvalidUsageException
	 * @throws InternalServerException
	 * @throws NodeNotFoundException
	 * @throws ChildInvalidInParentException
	 * @throws AddChildNotSupportedException
	 */
	protected abstract String createNewNode(HttpServletRequest pRequest, TreeViewState pTVS, String pNodeType)
	throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, InternalServerException, InvalidUsageException, TreeViewNode.AddChildNotSupportedException;

	/**
	 * Update the name of the selected node according to the data in pRequest
	 *
	 * @param pRequest
	 * @param pTVS
	 * @throws NodeNotFoundException
	 * @throws ChildInvalidInParentException
	 */
	protected abstract void updateNodeLabel(HttpServletRequest pRequest, TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException;

	/**
	 * Use it to prepare the selected node for editing
	 *
	 * @param pActionMapping
	 * @param pRequest
	 * @param pTVS
	 * @return
	 * @throws NodeNotFoundException
	 * @throws ActionException
	 * @throws InternalServerException
	 * @throws InvalidUsageException
	 */
	protected abstract ActionForward prepareNodeForEdit(ActionMapping pActionMapping, HttpServletRequest pRequest, TreeViewState pTVS) throws TreeViewTree.NodeNotFoundException, ActionException, InternalServerException, InvalidUsageException;

	/**
	 *
	 * @param pActionMapping
	 * @param pTVS
	 * @return
	 * @throws NodeNotFoundException
	 * @throws InternalServerException
	 * @throws InvalidUsageException
	 */
	protected abstract ActionForward prepareNodeForView(ActionMapping pActionMapping, TreeViewState pTVS) throws TreeViewTree.NodeNotFoundException, InternalServerException, InvalidUsageException;

	//// Helper methods

	/**
	 * Checks that a redirect target is a path within this application and not an absolute URL.
	 */
	private static boolean isLocalRedirectTarget(String pTarget) {
		// Characters at or below space are dropped and backslashes become slashes before checking,
		// so " /\host" is treated as "//host" and rejected. An empty target has no colon and
		// passes.
		StringBuilder lNormalized = new StringBuilder();
		for(char lChar : pTarget.toCharArray()) {
			if(lChar > ' ') {
				lNormalized.append(lChar == '\\' ? '/' : lChar);
			}
		}
		String lTarget = lNormalized.toString();
		if(lTarget.startsWith("//")) {
			return false;
		}
		int lColon = lTarget.indexOf(':');
		if(lColon < 0) {
			return true;
		}
		// A colon is accepted only after a '/', '?' or '#'. For example, "/a/b?x=1:2" passes,
		// while "http:x" and "mailto:x" fail.
		for(int i = 0; i < lColon; i++) {
			char lChar = lTarget.charAt(i);
			if(lChar == '/' || lChar == '?' || lChar == '#') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates that the selected node is the same as specified in node attribute within request.
	 *
	 * @param pReq
	 * @param pTVS - current TVS
	 * @throws InvalidUsageException
	 * @throws NodeNotFoundException
	 */
	public static void validateSelectedNode(HttpServletRequest pReq, TreeViewState pTVS)
	throws TreeViewTree.NodeNotFoundException, InvalidUsageException {

		// A node parameter in the request overrides the session selection. Without one, an
		// existing selection is required.
		String lNodeSeqNo = pReq.getParameter(PARAM_NODE_SEQNO);
		TreeViewState.SelectedNode lSelectedNode = pTVS.getmSelectedNode();
		if(lNodeSeqNo == null) {
			// Selected node must exist!
			if(lSelectedNode == null) {
				throw new InvalidUsageException();
			}
		} else {
			// Identifiers differ?
			if(lSelectedNode == null || !lNodeSeqNo.equals(lSelectedNode.getmNodeSeqNo())) {
				// Correct selected node
				pTVS.selectNode(lNodeSeqNo);
			}
		}

	}

}
