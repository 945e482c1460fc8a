/*
 * Struts Ajax action behind the popup dialog that picks a job subset from a job folder tree or a
 * warehouse tree. Each JobSubsetDefinitionTree constant has two session entries: the main tree
 * state and a separate working copy used by the popup dialog. A request either returns the data
 * source definition selection to the parent window, performs tree navigation on the dialog copy,
 * or copies selection state between the two copies and reports selection info and subset option
 * states. Every successful path writes a DataAjaxResult to the response and returns a null
 * forward; the three checked action exceptions are turned into forwards by ExceptionAwareAction's
 * static handlers.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.TreeViewActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.model.HostedObjectSelectionTreeViewState;
import com.mitevik.lui.model.JobFolderSelectionTreeViewState;
import com.mitevik.lui.model.JobSubsetSelectionTreeViewPrinter;
import com.mitevik.lui.model.SelectionAwareTreeViewState;
import com.mitevik.lui.report.action.DataSourceDefinitionJobCounter;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Only read-only selection and navigation are supported; the node editing hooks of
 * TreeViewActionBase are overridden at the end to throw or return null.
 */
public class SelectJobSubsetAction extends TreeViewActionBase {

	/*
	 * Input parameters
	 */

	/** source tree - name of a {@link JobSubsetDefinitionTree} constant */
	public static final String PARAM_SOURCE_TREE = "sourcePage";

	/** jobs refs specified to calculate total number of selected jobs - string array */
	public static final String PARAM_SELECTED_JOB_REFS = "selectedJobRefs";


	/**
	 * If true - current tree state should be applied to tree in popup dialog - this is done before tree printing
	 */
	public static final String PARAM_SESSION_TREE_TO_DIALOG = "sessionTreeToDialog";

	/**
	 * If true - tree in popup dialog state should be applied to tree in session.
	 */
	public static final String PARAM_DIALOG_TREE_TO_SESSION = "dialogTreeToSession";


	/**
	 * Apply current selection state and write tree selection info and selected folder key - JSON Array of nodeSeqNos -
	 * to response
	 */
	public static final String PARAM_APPLY_SUBSET_SELECTION = "applyFolderSelection";

	/**
	 * Used in both directions: read as a request parameter to change the recursive flag, and
	 * written back as a boolean in the Ajax result.
	 */
	public static final String PARAM_TREE_SELECTION_RECURSIVE = "jobFolderSelectionRecursive";

	/**
	 * JSON array describing the subset selection states and whether each of them is checked
	 */
	public static final String PARAM_SUBSET_SELECTION_STATES = "subsetSelectionStates";

	/** Input parameter with selection state modification */
	public static final String PARAM_SUBSET_SELECTION_STATE = "subsetSelectionState";

	/** Classic list name - should be used with subset selection state */
	public static final String PARAM_SELECTED_CLASSIC_LIST = "selectedClassicList";

	/** Ajax result when applying the subset selection */
	public static final String PARAM_RECURSIVE_JOB_FOLDER_SEQ_NOS = "selectedNodeSeqNos";

	/** Ajax result when applying the subset selection */
	public static final String PARAM_SELECTED_JOB_FOLDER_PATH = "selectedJobFolder";

	/** Ajax result when applying the subset selection */
	public static final String PARAM_WAREHOUSE_SELECTION_INFO = "warehouseSelectionInfo";

	/**
	 * Ajax result key; "-1" is written when there is no list container, as for the
	 * no-subscriber-list state.
	 */
	public static final String PARAM_LIST_CONTAINER_SEQ_NO = "listContainerSeqNo";

	/**
	 * Ajax result key; "-1" is written when the selected node is not a hosted list or no
	 * subscriber list applies.
	 */
	public static final String PARAM_LIST_SEQ_NO = "listSeqNo";

	/**
	 * Written by perform with writeString and by the navigation path with writeCData.
	 */
	public static final String PARAM_SELECTION_INFO = "selectionInfo";

	/**
	 * Trees on report-related pages. This is used as identification what tree an operation regards.
	 */
	public static enum JobSubsetDefinitionTree {
		/**
		 * Each constant pairs a tree name, used to build both session keys, with the kind of tree
		 * it shows.
		 */
		JOB_STATISTICS_JOB_TREE("jobStatisticsJobTree", TreeType.JOBS_TREE),
		DATA_SOURCE_DEFINITION_JOB_TREE("dataSourceJobTree", TreeType.JOBS_TREE),
		JOB_STATISTICS_WAREHOUSE_TREE("jobStatisticsWarehouseTree", TreeType.WAREHOUSE_TREE),
		DATA_SOURCE_DEFINITION_WAREHOUSE_TREE("dataSourceWarehouseTree", TreeType.WAREHOUSE_TREE);

		// key of the TreeViewState in session
		public final String mTreeSessionKey;

		/**
		 * Kept apart from mTreeSessionKey so the dialog can be changed freely until the user
		 * copies its state back with PARAM_DIALOG_TREE_TO_SESSION.
		 */
		public final String mPopupDialogTreeSessionKey;

		/**
		 * Passed to JobSubsetSelectionTreeViewPrinter when the dialog tree is printed.
		 */
		public final TreeType mTreeType;

		JobSubsetDefinitionTree(final String treeName, final TreeType treeType) {
			// Class.toString() yields "class com.mitevik.lui.action.SelectJobSubsetAction", so a key
			// reads "class com.mitevik.lui.action.SelectJobSubsetAction.jobStatisticsJobTree".
			this.mTreeSessionKey = SelectJobSubsetAction.class.toString() + "." + treeName;
			// The extra ".treeDialog." segment keeps the dialog key distinct, e.g. "class
			// com.mitevik.lui.action.SelectJobSubsetAction.treeDialog.jobStatisticsJobTree".
			this.mPopupDialogTreeSessionKey = SelectJobSubsetAction.class.toString() + ".treeDialog." + treeName;
			this.mTreeType = treeType;
		}
	}

	/**
	 * Distinguishes the job folder tree from the warehouse tree and carries the DOM element id and
	 * JavaScript item class name that the printer receives for that kind of tree.
	 */
	public static enum TreeType {
		JOBS_TREE("jobFolderTree", "JobFolderItem"), WAREHOUSE_TREE("warehouseTree", "WarehouseItem");

		public final String mTreeDOMElementId;

		public final String mJavaScriptItemClassName;

		TreeType(final String treeDOMElementId, final String javaScriptItemClassName) {
			this.mTreeDOMElementId = treeDOMElementId;
			this.mJavaScriptItemClassName = javaScriptItemClassName;
		}
	}


	/**
	 * Overrides perform itself so the whole flow sits in one try block; IOException is the only
	 * exception left to propagate.
	 */
	@Override
	public ActionForward perform(
			final ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {

		try {
			// A cancelled request writes nothing to the response.
			if (isCancelled(request)) {
				return null;
			}

			final HttpSession session = request.getSession();
			final LUIResources bundle = LUIMain.getBundle(session);
			final DataAjaxResult ajaxResult = new DataAjaxResult();

			// return folder selection results to parent window (don't apply changes to tree in session)
			if (request.getParameter(PARAM_APPLY_SUBSET_SELECTION) != null) {
				// This branch always reads the two data source definition trees from their main
				// session keys, whatever PARAM_SOURCE_TREE says, and changes no state.
				final JobFolderSelectionTreeViewState jobFolderState = (JobFolderSelectionTreeViewState) LUIMain.getFromSessionSafely(session, JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_JOB_TREE.mTreeSessionKey);
				final HostedObjectSelectionTreeViewState warehouseState = (HostedObjectSelectionTreeViewState) LUIMain.getFromSessionSafely(session, JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_WAREHOUSE_TREE.mTreeSessionKey);

				// The seq nos come from the selected node, and with the recursive flag set
				// TreeViewTree.getSeqNos is asked for the subtree as well.
				ajaxResult.writeStringArray(PARAM_RECURSIVE_JOB_FOLDER_SEQ_NOS, TreeViewTree.getSeqNos(jobFolderState.getmTree(), jobFolderState.getmSelectedNode().getmNodeSeqNo(), jobFolderState.isRecursive()));
				final String jobSelectionInfo = jobFolderState.getSelectionInfo(bundle);
				if (jobSelectionInfo != null) {
					ajaxResult.writeString(PARAM_SELECTED_JOB_FOLDER_PATH, jobSelectionInfo);
				}

				ajaxResult.writeString(PARAM_WAREHOUSE_SELECTION_INFO, warehouseState.getSelectionInfo(bundle));

				final HostedObjectSelectionTreeViewState.SelectionState selectionState = warehouseState.getSelectionState();
				// Only a selected list or group yields real list ids; states other than this one
				// and NO_SUBSCRIBER_LIST write neither list key.
				if (selectionState == HostedObjectSelectionTreeViewState.SelectionState.SELECTED_LIST_OR_GROUP) {
					final TreeViewNodeContent nodeContent = warehouseState.getmSelectedNode().getmNodeContent();
					// A hosted list node supplies both ids; any other node is cast to
					// DatasetTreeAnchorNodeContent, which supplies only the container id, so the
					// list id is sent as "-1".
					if (nodeContent instanceof HostedListWarehouseTreeNodeContent) {
						ajaxResult.writeString(PARAM_LIST_CONTAINER_SEQ_NO, ((HostedListWarehouseTreeNodeContent)nodeContent).getListContainerSeqNo());
						ajaxResult.writeString(PARAM_LIST_SEQ_NO, ((HostedListWarehouseTreeNodeContent)nodeContent).getListSeqNo());
					}
					else {
						ajaxResult.writeString(PARAM_LIST_CONTAINER_SEQ_NO, ((DatasetTreeAnchorNodeContent)nodeContent).getListContainerSeqNo());
						ajaxResult.writeString(PARAM_LIST_SEQ_NO, "-1");
					}
				}
				else if (selectionState == HostedObjectSelectionTreeViewState.SelectionState.NO_SUBSCRIBER_LIST) {
					ajaxResult.writeString(PARAM_LIST_CONTAINER_SEQ_NO, "-1");
					ajaxResult.writeString(PARAM_LIST_SEQ_NO, "-1");
				}

				AjaxActionBase.writeResultToResponse(response, ajaxResult);
				return null;
			}

			// The parameter is resolved against the JobSubsetDefinitionTree constants; a null
			// result is rejected as invalid usage.
			final JobSubsetDefinitionTree treeType = Util.safeValueOf(JobSubsetDefinitionTree.class, request.getParameter(PARAM_SOURCE_TREE));
			if (treeType == null) {
				throw new InvalidUsageException();
			}

			final SelectionAwareTreeViewState dialogTreeState = (SelectionAwareTreeViewState)LUIMain.getFromSessionSafely(session, treeType.mPopupDialogTreeSessionKey);
			// Both the navigation path and the copy branches below dereference the dialog tree's
			// selected node, so a dialog tree without one is refused here.
			if (dialogTreeState.getmSelectedNode() == null) {
				throw new InvalidUsageException();
			}

			// Check for tree navigation action
			if (checkIfTreeNavigationAndWriteToResponse(treeType, request, response, mapping)) {
				// Navigation has already written its own Ajax result, so nothing more may be
				// written.
				return null;
			}

			// copy SessionTree to DialogTree selection states if requested
			final SelectionAwareTreeViewState sessionTreeState = (SelectionAwareTreeViewState)LUIMain.getFromSessionSafely(session, treeType.mTreeSessionKey);
			// Wraps both copy branches and the output below so that a JspException from tree
			// printing becomes an InternalServerException.
			try {
				// Boolean.valueOf(null) is false, so a missing flag means no copy; if both flags
				// are true, only the session-to-dialog copy runs.
				if (Boolean.valueOf(request.getParameter(PARAM_SESSION_TREE_TO_DIALOG))) {
					try {
						// applyState runs before selectNode, so if selectNode throws
						// NodeNotFoundException the copied states stay applied while the dialog
						// keeps its previous selected node.
						dialogTreeState.applyState(sessionTreeState);
						dialogTreeState.selectNode(sessionTreeState.getmSelectedNode().getmNodeSeqNo());
						// The recursive flag lives only on job folder states; the cast of the
						// session state relies on both states under one constant being of the same
						// type.
						if (dialogTreeState instanceof JobFolderSelectionTreeViewState) {
							((JobFolderSelectionTreeViewState)dialogTreeState).setRecursive(((JobFolderSelectionTreeViewState)sessionTreeState).isRecursive());
						}
					}
					catch (final TreeViewTree.NodeNotFoundException err) {
						// keep the dialog tree as it is
					}
					// Only the data source definition job tree gets a job counter, built from the
					// PARAM_SELECTED_JOB_REFS values.
					final DataSourceDefinitionJobCounter jobCounter = (treeType == JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_JOB_TREE ?
							new DataSourceDefinitionJobCounter(request.getParameterValues(PARAM_SELECTED_JOB_REFS)) :
							null);

					// The tree is printed only on this branch, as the dialog is being filled from
					// the session tree; the dialog-to-session branch prints nothing.
					new JobSubsetSelectionTreeViewPrinter(request, response, dialogTreeState, jobCounter, treeType.mTreeType).printTree(ajaxResult, request);
				}
				else if (Boolean.valueOf(request.getParameter(PARAM_DIALOG_TREE_TO_SESSION))) {
					// use selection state from dialog tree state
					try {
						// Same copy as above in the opposite direction, leaving the session tree
						// unchanged if the dialog's selected node cannot be found there.
						sessionTreeState.applyState(dialogTreeState);
						sessionTreeState.selectNode(dialogTreeState.getmSelectedNode().getmNodeSeqNo());
						if (sessionTreeState instanceof JobFolderSelectionTreeViewState) {
							((JobFolderSelectionTreeViewState)sessionTreeState).setRecursive(((JobFolderSelectionTreeViewState)dialogTreeState).isRecursive());
						}
					}
					catch (final TreeViewTree.NodeNotFoundException err) {
						// keep the session tree as it is
					}
				}

				// Selection info comes from the dialog tree on every path, including when neither
				// copy flag is set.
				final String selectionInfo = dialogTreeState.getSelectionInfo(bundle);
				if (selectionInfo != null) {
					ajaxResult.writeString(PARAM_SELECTION_INFO, selectionInfo);
				}

				// add subset selection controls if present
				if (dialogTreeState instanceof JobFolderSelectionTreeViewState) {
					// The current recursive flag is echoed so the client can sync its checkbox.
					ajaxResult.writeBoolean(PARAM_TREE_SELECTION_RECURSIVE, ((JobFolderSelectionTreeViewState)dialogTreeState).isRecursive());
					// A recursive selection of the root node covers the whole job tree.
					final boolean isRootFolderSelected = ((JobFolderSelectionTreeViewState)dialogTreeState).isRecursive() && dialogTreeState.isNodeSelected(dialogTreeState.getmTree().getmRootSeqNo());

					try {
						final JSONArray ar = new JSONArray();
						JSONObject subsetItem;

						// Example: recursive with root selected and restriction disabled gives
						// false, so "not restricted" is checked; a non-recursive root selection
						// gives true.
						boolean newActiveState = (
								// restricted subset selection possible for any folder other than root folder
								((JobFolderSelectionTreeViewState)dialogTreeState).isRestrictionEnabled() ||
										// if convenience root folder selection is enabled then it must remain enabled
										(!isRootFolderSelected)
						);

						// not restricted (use whole job set for document definition)
						subsetItem = new JSONObject();
						// The two entries are complementary, so exactly one of them is checked.
						subsetItem.put("stateIdSuffix", ".subsetSelectionActive.false");
						subsetItem.put("checked", !newActiveState);
						ar.put(subsetItem);

						// restricted (use selected job set for document definition)
						subsetItem = new JSONObject();
						subsetItem.put("stateIdSuffix", ".subsetSelectionActive.true");
						subsetItem.put("checked", newActiveState);
						ar.put(subsetItem);

						// The array is sent as its JSON string, not as a nested structure.
						ajaxResult.writeString(PARAM_SUBSET_SELECTION_STATES, ar.toString());
					}
					catch (final JSONException err) {
						// put with a literal key and a string or boolean value has no failure
						// case, so a JSONException is treated as impossible.
						throw new Error("not supposed to happen", err);
					}
				}
				else {
					// Any dialog state that is not a job folder state is cast to
					// HostedObjectSelectionTreeViewState here.
					final HostedObjectSelectionTreeViewState.SelectionState selectionState = ((HostedObjectSelectionTreeViewState)dialogTreeState).getSelectionState();
					try {
						final JSONArray ar = new JSONArray();
						JSONObject subsetItem;

						// not restricted
						subsetItem = new JSONObject();
						// Four options follow, each checked only when the selection state equals
						// its constant, so at most one is checked; a state outside these four
						// leaves all unchecked.
						subsetItem.put("stateIdSuffix", ".subsetSelectionState.notRestricted");
						subsetItem.put("checked", selectionState == HostedObjectSelectionTreeViewState.SelectionState.NOT_RESTRICTED);
						ar.put(subsetItem);

						// document set is not subscriber list - no restriction can be applied
						subsetItem = new JSONObject();
						subsetItem.put("stateIdSuffix", ".subsetSelectionState.noSubscriberList");
						subsetItem.put("checked", selectionState == HostedObjectSelectionTreeViewState.SelectionState.NO_SUBSCRIBER_LIST);
						ar.put(subsetItem);

						// classic listserv list
						subsetItem = new JSONObject();
						subsetItem.put("stateIdSuffix", ".subsetSelectionState.classicListservList");
						subsetItem.put("checked", selectionState == HostedObjectSelectionTreeViewState.SelectionState.SELECTED_CLASSIC_LIST);
						ar.put(subsetItem);

						// selected list or group
						subsetItem = new JSONObject();
						subsetItem.put("stateIdSuffix", ".subsetSelectionState.sentToListOrGroup");
						subsetItem.put("checked", selectionState == HostedObjectSelectionTreeViewState.SelectionState.SELECTED_LIST_OR_GROUP);
						ar.put(subsetItem);

						ajaxResult.writeString(PARAM_SUBSET_SELECTION_STATES, ar.toString());
					}
					catch (final JSONException err) {
						throw new Error("not supposed to happen", err);
					}
				}
			}
			catch (final JspException err) {
				// Reached only through the tree printer in the session-to-dialog branch.
				throw new InternalServerException("Error writing tree to ajax result", err);
			}
			// Shared final write for the copy branches and for requests that set neither flag.
			AjaxActionBase.writeResultToResponse(response, ajaxResult);
			return null;
		}
		catch (final ActionException err) {
			// Each handler turns the exception into the forward that Struts continues with,
			// instead of an Ajax result.
			return ExceptionAwareAction.handleActionException(err, request, mapping);
		}
		catch (final InvalidUsageException err) {
			return ExceptionAwareAction.handleInvalidUsageException(err, request, mapping);
		}
		catch (final InternalServerException err) {
			return ExceptionAwareAction.handleInternalServerException(err, request, mapping);
		}
	}

	/**
	 * Return true if tree navigation was detected. In this case tree is written into the ajax result.
	 */
	private boolean checkIfTreeNavigationAndWriteToResponse(
			final JobSubsetDefinitionTree treeType,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final ActionMapping mapping) throws InvalidUsageException, InternalServerException, ActionException, IOException {
		// Returns false, writing nothing, unless the request carries a subset state, a recursive
		// flag, or an open, close or select action.
		final HttpSession session = request.getSession();
		final String action = request.getParameter("action");
		final String recursiveString = request.getParameter(SelectJobSubsetAction.PARAM_TREE_SELECTION_RECURSIVE);
		final String subsetState = request.getParameter(SelectJobSubsetAction.PARAM_SUBSET_SELECTION_STATE);
		final SelectionAwareTreeViewState dialogTreeState = (SelectionAwareTreeViewState)LUIMain.getFromSessionSafely(session, treeType.mPopupDialogTreeSessionKey);

		// Actions are matched case-insensitively; any other action value with no subset state or
		// recursive flag falls through to perform's copy logic.
		if ((subsetState != null || recursiveString != null) || ("close".equalsIgnoreCase(action) || "open".equalsIgnoreCase(action) || "select".equalsIgnoreCase(action))) {

			// The subset state string goes straight into the dialog state's own applyState(String)
			// handling.
			if (subsetState != null) {
				// modify subset selection state (restriction flag)
				dialogTreeState.applyState(subsetState);
			}

			// A recursive toggle only changes the flag below; the base tree action runs only when
			// no recursive flag is sent.
			if (recursiveString == null && action != null) {
				try {
					// The base class acts on the tree state stored under the dialog key, so
					// navigation never touches the main session tree.
					super.performAction(mapping, request, treeType.mPopupDialogTreeSessionKey);
				}
				catch (final TreeViewNode.NodeCannotBeDeletedException err) {
					// The edit-related exceptions of the base action are rethrown unchecked as
					// Error rather than declared by this method.
					throw new Error(err);
				}
				catch (final TreeViewNode.NodeCannotBeCopiedException err) {
					throw new Error(err);
				}
				catch (final TreeViewNode.ChildInvalidInParentException err) {
					throw new Error(err);
				}
				catch (final TreeViewNode.AddChildNotSupportedException err) {
					throw new Error(err);
				}
				catch (final TreeViewNode.CopyNodeNotSupportedException err) {
					throw new Error(err);
				}
				catch (final TreeViewNode.MoveNodeNotSupportedException err) {
					throw new Error(err);
				}
				catch (final TreeViewTree.NodeNotFoundException err) {
					// select root node if selected node is not valid
					selectRootNode(dialogTreeState);
				}
				catch (final TreeViewNode.InnerContentException err) {
					// Content loading failures are reported as server errors rather than Error.
					throw new InternalServerException("Error getting node content", err);
				}
			}

			// redraw tree
			try {
				final DataAjaxResult ajaxResult = new DataAjaxResult();

				// The flag is set before the tree is printed so the printed tree reflects it.
				if (recursiveString != null) {
					if (dialogTreeState instanceof JobFolderSelectionTreeViewState) {
						((JobFolderSelectionTreeViewState)dialogTreeState).setRecursive(Boolean.valueOf(recursiveString));
					}
				}

				// Same job counter rule as in perform.
				final DataSourceDefinitionJobCounter jobCounter = (treeType == JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_JOB_TREE ?
						new DataSourceDefinitionJobCounter(request.getParameterValues(PARAM_SELECTED_JOB_REFS)) :
						null);
				new JobSubsetSelectionTreeViewPrinter(request, response, dialogTreeState, jobCounter, treeType.mTreeType).printTree(ajaxResult, request);

				// The classic listserv list below is stored after the tree is printed but before
				// the selection info is computed, so only the info reflects the new list.
				final LUIResources bundle = LUIMain.getBundle(session);

				// store listserv list selected by user on popup dialog
				if (dialogTreeState instanceof HostedObjectSelectionTreeViewState) {
					((HostedObjectSelectionTreeViewState)dialogTreeState).setSelectedClassicListservList(request.getParameter(SelectJobSubsetAction.PARAM_SELECTED_CLASSIC_LIST));
				}

				// selection description
				final String selectionInfo = dialogTreeState.getSelectionInfo(bundle);
				// Written with writeCData, unlike the writeString that perform uses for the same
				// key.
				if (selectionInfo != null) {
					ajaxResult.writeCData(SelectJobSubsetAction.PARAM_SELECTION_INFO, selectionInfo);
				}

				// The response is complete here; the caller returns without writing again.
				AjaxActionBase.writeResultToResponse(response, ajaxResult);
			}
			catch (final JspException err) {
				throw new InternalServerException("Error writing tree to ajax result", err);
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Select root node
	 */
	private void selectRootNode(SelectionAwareTreeViewState treeState) {
		// A tree whose root cannot be selected cannot recover, so the failure becomes an Error.
		try {
			treeState.selectNode(treeState.getmTree().getmRootSeqNo());
		}
		catch (final TreeViewTree.NodeNotFoundException err) {
			throw new Error(err);
		}
	}

	// ===================================================================================================
	// not implemented methods
	@Override
	protected String createNewNode(
			final HttpServletRequest request,
			final TreeViewState treeViewState,
			final String seqNoSuccessorStr
	) {
		// Node creation is not offered by this action.
		throw new UnsupportedOperationException();
	}

	/**
	 * Node label editing is not offered by this action.
	 */
	@Override
	protected void updateNodeLabel(
			final HttpServletRequest request,
			final TreeViewState treeViewState) {

		throw new UnsupportedOperationException();
	}

	/**
	 * Preparing a node for editing is not offered by this action.
	 */
	@Override
	protected ActionForward prepareNodeForEdit(
			final ActionMapping mapping,
			final HttpServletRequest request,
			final TreeViewState treeViewState) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null, so viewing a node yields no forward.
	 */
	@Override
	protected ActionForward prepareNodeForView(
			final ActionMapping mapping,
			final TreeViewState treeViewState) throws TreeViewTree.NodeNotFoundException, InternalServerException, InvalidUsageException {
		return null;
	}
}
