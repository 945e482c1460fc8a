/*
 * Handles the requests sent from the explorer navigation pane. These cover pane separator and
 * scroll positions, drag-and-drop moves and copies, folder and node renames, report and data
 * source changes, and enabling or disabling content templates; tree operations not handled here go
 * to the base class. The public perform enters the global gatekeeper and turns each failure into
 * an Ajax error or a Struts forward. The private perform locks the session's tree view state and
 * takes the locks that the affected node's sync type requires, and performInProperSyncBlock then
 * dispatches on the action parameter. Most handlers answer with a DataAjaxResult that holds the
 * reprinted tree and the node to select, while edit preparation fills session forms and returns a
 * forward.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.StringAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.TreeViewActionBase;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.action.recipientList.RecipientListWizardAction;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.RenameHostedListservListForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.CustomizableObjectWithListOptions;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.HostedListBaseTreeNodeContent;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.menu.DatasetEditMenu;
import com.mitevik.lui.menu.DropInEditMenu;
import com.mitevik.lui.menu.SelectionListEditMenu;
import com.mitevik.lui.menu.SenderProfileEditMenu;
import com.mitevik.lui.menu.TargetGroupEditMenu;
import com.mitevik.lui.menu.UserTemplateEditMenu;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeSyncType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewPrinter;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.action.DataSourceDefinitionAction;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;
import com.mitevik.lui.templates.actions2.CopySystemTemplateAction;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.SystemTemplateNodeContent;
import com.mitevik.lui.templates.model.SystemTemplateTree;
import com.mitevik.lui.templates.model.SystemTemplateTreeAnchorNodeContent;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.UserTemplateTreeAnchorNodeContent;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Actions that are not handled by name in performInProperSyncBlock are passed to
 * TreeViewActionBase.performAction. The overridden hooks at the end of the class (createNewNode,
 * prepareNodeForView, prepareNodeForEdit, updateNodeLabel, isNodeIntegrationAllowed) adapt that
 * base class to explorer node contents.
 */
public class ExplorerTreeViewAction extends TreeViewActionBase {

	/**
	 * Both drag-and-drop actions also need the dragged node's sequence number in
	 * PARAM_DRAGGED_NODE_SEQNO and the drop target in the node parameter. They are matched exactly
	 * when locks are chosen in perform, but ignoring case when dispatched in
	 * performInProperSyncBlock.
	 */
	public static final String ACTION_DRAG_AND_DROP = "dragAndDrop";
	public static final String ACTION_DRAG_AND_DROP_COPY = "dragAndDropCopy";
	/**
	 * Also read by the prepare-for-copy-system-template action, which passes it with the folder
	 * parameter to CopySystemTemplateAction to build the forward URL.
	 */
	public static final String PARAM_DRAGGED_NODE_SEQNO = "draggedNode";
	/**
	 * The vertical separator action reads sepPos; the horizontal one reads topPaneHeight and
	 * bottomPaneHeight. Both store the values in ExplorerFrameState, passing along the user
	 * preferences object from the session, and answer with a plain ok string.
	 */
	public static final String ACTION_SET_VERTICAL_SEPARATOR_POS = "verticalSepPos";
	/**
	 * Rename preparation answers with the selected node, its current label and ACTION_RENAME as
	 * the action the client sends back with the new name in PARAM_NAME.
	 */
	public static final String ACTION_PREPARE_FOR_RENAME = "prepareForRename";
	public static final String ACTION_SET_HORIZONTAL_SEPARATOR_POS = "horizontalSepPos";
	public static final String PARAM_VERTICAL_SEPARATOR_POS = "sepPos";
	public static final String PARAM_TOP_PANE_HEIGHT = "topPaneHeight";
	/**
	 * These two scroll parameters are checked in perform before any action dispatch and before the
	 * tree view state is locked. If the jobs-in-folder value is present, the message sequence
	 * value is ignored.
	 */
	public static final String PARAM_JOBS_IN_FOLDER_TAB_SCROLL_POS = "jobsInFolderTabScrollPos";
	public static final String PARAM_MESSAGE_SEQUENCE_TAB_SCROLL_POS = "messageSequenceTabScrollPos";
	public static final String PARAM_BOTTOM_PANE_HEIGHT = "bottomPaneHeight";
	/**
	 * Renames only folder nodes, through handleRenameFolder. Other renameable explorer nodes use
	 * ACTION_RENAME_TREE_NODE instead.
	 */
	public static final String ACTION_RENAME = "rename";
	public static final String PARAM_NAME = "name";
	/**
	 * Parsed with Boolean.parseBoolean, so only a case-insensitive true confirms. An absent or
	 * other value means unconfirmed.
	 */
	public static final String PARAM_RENAME_CONFIRMED = "renameConfirmed";
	public static final String ACTION_PREPARE_FOR_COPY_SYSTEM_TEMPLATE = "prepareForCopySystemTemplate";
	public static final String PARAM_TEMPLATE = "template";
	public static final String PARAM_FOLDER = "folder";
	public static final String PARAM_LANGUAGE = "language";
	public static final String SYSTEM_TEMPLATE_NODE_SEQNO = "systemTemplateNodeSeqNo";
	public static final String USER_TEMPLATE_FOLDER_SEQNO = "userTemplateFolderSeqNo";
	public static final String DEFAULT_LANGUAGE = "defaultLanguage";
	public static final String DIALOG_ANCHOR_NODE_SEQNO = "dialogAnchorNodeSeqNo";
	public static final String AVAILABLE_LANGUAGE_CODES = "languageCodes";
	public static final String AVAILABLE_LANGUAGE_NAMES = "languageNames";
	/**
	 * Both content template actions call handleEnableContentTemplate with true or false, which
	 * applies the flag to the selected node and, for folders and anchors, to everything below it.
	 */
	public static final String ACTION_ENABLE_CONTENT_TEMPLATE = "enableContentTemplate";
	public static final String ACTION_DISABLE_CONTENT_TEMPLATE = "disableContentTemplate";
	public static final String TEMPLATE_ENABLED = "templateEnabled";
	
	public static final String TYPE_FOLDER = "folder";
	/**
	 * Keys of the pane description that writePropertiesForDashboardRefresh writes fully and
	 * handleRenameFolder writes in part, so the client can reload the right-hand panes after a
	 * tree change.
	 */
	public static final String TOP_RIGHT_PANE_JSP = "topRightPaneJSP";
	public static final String TOP_RIGHT_PANE_HELP_JSP = "topRightPaneHelpJSP";
	public static final String TOP_RIGHT_PANE_JAVASCRIPT = "topRightPaneJavaScript";
	public static final String TOP_RIGHT_PANE_MULTIPLE_JAVASCRIPT_FILES = "topRightPaneMultipleJavaScriptFiles";
	public static final String TOP_RIGHT_PANE_NAME = "topRightPaneName";
	public static final String TOP_RIGHT_PANE_HEIGHT = "topRightPaneHeight";
	public static final String BOTTOM_PANE_JSP = "bottomPaneJSP";
	public static final String BOTTOM_PANE_JAVASCRIPT = "bottomPaneJavaScript";
	public static final String BOTTOM_PANE_MULTIPLE_JAVASCRIPT_FILES = "bottomPaneMultipleJavaScriptFiles";
	public static final String BOTTOM_PANE_EMPTY = "bottomPaneEmpty";
	public static final String BOTTOM_PANE_NAME = "bottomPaneName";
	/**
	 * Written into most Ajax answers so the client knows which node to highlight after the tree is
	 * reprinted.
	 */
	public static final String SELECTED_NODE_SEQ_NO = "selectedNodeSeqNo";
	public static final String PARENT_NODE_SEQ_NO = "parent";
	public static final String OLD_NODE_NAME = "oldNodeName";
	/**
	 * Carries a localized text explaining why an operation was refused. The confirmation key
	 * instead carries a question about whether a rename should really be done.
	 */
	public static final String TREE_OPERATION_NOTIFICATION_MESSAGE = "treeOperationErrorMessage";
	public static final String TREE_OPERATION_CONFIRMATION_MESSAGE = "treeOperationConfirmationMessage";
	public static final String RENAME_ACTION = "renameAction";
	
	/**
	 * Report actions. Preparing an empty report proposes a unique title through the rename dialog
	 * fields, and the create action then adds the report under the selected report parent node.
	 */
	public static final String ACTION_PREPARE_FOR_CREATE_REPORT_DATA_SOURCE = "prepareForCreateReportDataSource";
	public static final String ACTION_PREPARE_FOR_CREATE_EMPTY_REPORT = "prepareForCreateEmptyReport";
	public static final String ACTION_CREATE_EMPTY_REPORT = "createEmptyReport";
	public static final String ACTION_CHANGE_DATA_SOURCE_INDEX = "changeDataSourceIndex";
	/**
	 * PARAM_DATA_SOURCE_ID must equal the data source ID of the selected node.
	 * PARAM_NEW_DATA_SOURCE_POSITION must parse as an int, otherwise the request is treated as
	 * invalid usage.
	 */
	public static final String PARAM_DATA_SOURCE_ID = "dataSourceID";
	public static final String PARAM_NEW_DATA_SOURCE_POSITION = "newDataSourceIndex";

	/**
	 * The prepare step sends the current color and every color used in the report; the change step
	 * reads PARAM_COLOR and answers with the stored color and a contrasting color.
	 */
	public static final String ACTION_PREPARE_FOR_CHANGE_DATA_SOURCE_COLOR = "prepareForChangeDataSourceColor";
	public static final String ACTION_CHANGE_DATA_SOURCE_COLOR = "changeDataSourceColor";
	public static final String DATA_SOURCE_COLOR = "dataSourceColor";
	public static final String DATA_SOURCE_CONTRASTING_COLOR = "dataSourceContrastingColor";
	/**
	 * A comma-separated list of HTML colors, one for each data source of the report, in the order
	 * forEachDataSource visits them.
	 */
	public static final String REPORT_COLORS = "reportColors";
	public static final String PARAM_COLOR = "newColor";
	
	/**
	 * Rename actions for explorer nodes whose content is RenameableExplorerTreeViewNodeContent.
	 * The rename itself is carried out by that content, not by this class.
	 */
	public static final String ACTION_PREPARE_FOR_RENAME_TREE_NODE = "prepareForRenameExplorerNode";
	public static final String ACTION_RENAME_TREE_NODE = "renameExplorerNode";

	/**
	 * Both parameters must be present for the navigation pane scroll positions to be stored. The
	 * left value is passed to ExplorerFrameState first and the top value second.
	 */
	public static final String SCROLL_TOP_POS = "scrollTopPos";
	public static final String SCROLL_LEFT_POS = "scrollLeftPos";
	
	/**
	 * If this parameter's value corresponds to a value of IncompatibleHeaderHandleType, it indicates that the
	 * response is about (perhaps) incompatible list header settings, and that the user has already responded.
	 */
	public static final String PARAM_INCOMPATIBLE_LIST_HEADER_HANDLE_TYPE = "headerHandleType";

	/**
	 * Struts entry point that runs the whole request inside the global gatekeeper. For Ajax
	 * requests, marked by the LSOFTAJAX parameter, invalid usage and internal errors become a
	 * system error payload and null is returned, so Struts adds no page. Requests without that
	 * parameter are passed to the matching ExceptionAwareAction handler, which supplies the
	 * forward.
	 */
	@Override
	public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try (Gatekeeper gg = LUIMain.GATEKEEPER.enter()) {
			// Whether the tree must be saved is decided from the action parameter up front and
			// passed through, so performInProperSyncBlock knows whether to persist the explorer
			// tree after the handler has run.
			return perform(request, response, mapping, isTreeSaveNeeded(request));
		} catch (InvalidUsageException iue) {
			if (request.getParameter("LSOFTAJAX") != null) {
				// An Ajax caller cannot follow a forward, so the invalid usage, with its stack
				// trace, is recorded in the session activity log and only an error code goes back
				// to the client.
				LUIMain.sLogger.logSessionActivity(request.getSession(), "Invalid parameters in request (probably caused by manually supplied or invalid URL): " + Util.getStackTrace(iue));
				
				writeErrorToAjaxResponse("app.err.invalidUsage", response);
				
				return null;
			}
			return ExceptionAwareAction.handleInvalidUsageException(iue, request, mapping);
		} catch (InternalServerException ise) {
			if (request.getParameter("LSOFTAJAX") != null) {
				ExceptionAwareAction.logExceptionMessage(ise, request);
				
				writeErrorToAjaxResponse("app.err.internalServerError", response);
				
				return null;
			}
			return ExceptionAwareAction.handleInternalServerException(ise, request, mapping);
		} catch (ActionException ae) {
			// An ActionException carries a Struts ActionError and a forward, not an error code. On
			// the Ajax path it therefore leaves this method as an Error, which the sibling catch
			// below does not intercept.
			if (request.getParameter("LSOFTAJAX") != null) {
				// can't translate this into a LUI error code
				throw new Error(ae);
			}
			return ExceptionAwareAction.handleActionException(ae, request, mapping);
		} catch (Error | RuntimeException t) {
			// Catches unexpected failures, including runtime exceptions raised inside handlers,
			// for example a NumberFormatException from the color parsing in
			// handleChangeDataSourceColor.
			if (request.getParameter("LSOFTAJAX") != null) {
				ExceptionAwareAction.logExceptionMessage(t, request);
				
				writeErrorToAjaxResponse("app.err.internalServerError", response);
				
				return null;
			}
			return ExceptionAwareAction.handleThrowable(t, request, mapping);
		}
	}
	
	/**
	 * Answers the scroll position requests without touching the tree. All other requests run while
	 * this session's tree view state is locked, after taking the cache and entry locks that match
	 * the sync type of the node the action will work on. It also converts node-not-found, inner
	 * content and tree structure failures into responses or into the exception types the public
	 * perform expects.
	 */
	private ActionForward perform(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping, boolean treeChangesMightBeSaved) throws InternalServerException, InvalidUsageException, ActionException {
		HttpSession session = request.getSession();
		
		String rightPos = request.getParameter(SCROLL_LEFT_POS);
		String topPos = request.getParameter(SCROLL_TOP_POS);
		// Only handled when both coordinates are sent. A request with just one of them falls
		// through to the checks below.
		if (rightPos != null && topPos != null) {
			try {
				ExplorerFrameState efs = (ExplorerFrameState)LUIMain.getFromSessionSafely(session, ExplorerFrameState.SESSION_KEY);
				efs.setNavigationPaneScrollPositions(Integer.parseInt(rightPos), Integer.parseInt(topPos), PreferencesUser.getFromSession(session));
				DataAjaxResult ajaxResult = new DataAjaxResult();
				ajaxResult.writeOk();
				AjaxActionBase.writeResultToResponse(response, ajaxResult);
				return null;
			} catch (NumberFormatException e) {
				throw new InternalServerException("Unable to set scroll positions", e);
			}
		}

		String scrollPos = request.getParameter(PARAM_JOBS_IN_FOLDER_TAB_SCROLL_POS);
		String scrollPosMessageSequence = request.getParameter(PARAM_MESSAGE_SEQUENCE_TAB_SCROLL_POS);
		// Only one job list tab position is stored per request. The jobs-in-folder tab takes
		// precedence when both are present.
		if (scrollPos != null || scrollPosMessageSequence != null) {
			try {
				JobList jl = (JobList)LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
				if (scrollPos != null) {
					jl.setJobsInFolderTabScrollPosition(Integer.parseInt(scrollPos));
				} else {
					jl.setMessageSequenceTabScrollPosition(Integer.parseInt(scrollPosMessageSequence));
				}
				DataAjaxResult ajaxResult = new DataAjaxResult();
				ajaxResult.writeOk();
				AjaxActionBase.writeResultToResponse(response, ajaxResult);
				return null;
			} catch (NumberFormatException e) {
				throw new InternalServerException("Unable to set scroll positions", e);
			}
		}
		
		String action = request.getParameter("action");
		ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
		// Requests from the same session that touch the tree run one after another on this
		// monitor, so their tree and selection changes cannot interleave.
		synchronized (treeViewState) {
			try {
				// obtain expected selected node type, which determines the locks needed
				ExplorerTreeNodeType expectedSelectedNodeType;
				// A plain select, without redo, runs with no entry locks because it is given no
				// node type. Drag-and-drop chooses its locks by the type of the dragged node, and
				// every other action by the type of the currently selected node.
				if ("select".equals(action) && request.getParameter("redo") == null) {
					expectedSelectedNodeType = null;
				} else if ((ACTION_DRAG_AND_DROP.equals(action) || ACTION_DRAG_AND_DROP_COPY.equals(action)) && request.getParameter("redo") == null) {
					String nodeSeqNo = request.getParameter(PARAM_DRAGGED_NODE_SEQNO);
					// A drag-and-drop request without the dragged node parameter cannot pick its
					// locks and is rejected before anything else happens.
					if (nodeSeqNo == null) {
						throw new InvalidUsageException();
					}
					
					expectedSelectedNodeType = treeViewState.getTypeOfNode(nodeSeqNo);
				} else {
					expectedSelectedNodeType = treeViewState.getSelectedNodeType();
				}
				
				User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
				// A null type or the NONE sync type goes straight to dispatch under the tree view
				// monitor alone.
				if (expectedSelectedNodeType == null || (expectedSelectedNodeType.mSyncType == ExplorerTreeSyncType.NONE)) {
					// easy case: no synchronization
					return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
				}
				
				// Each case first takes the user's cache-wide multi-entry lock and then the write
				// lock on the entry of that kind held in the session. try-with-resources releases
				// both in reverse order when the handler returns or throws.
				switch (expectedSelectedNodeType.mSyncType) {
				case TARGET_GROUPS:
					try (Sync.Lock ll = Sync.getLock(TargetGroupCache.MULTI_TARGET_GROUP_LOCK, user);
							Sync.Lock l = Sync.getWriteLock((TargetGroupContainer)session.getAttribute(TargetGroupContainer.SESSION_KEY))) {
						
						return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
					}
				case JOBS:
					{
						// The job entry is the MailJob in the session or, when there is none, the
						// ABSplitJob. Only that entry's write lock is taken, with no cache-wide
						// lock.
						Sync.ReadWriteTarget wl = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
						if (wl == null) {
							wl = (ABSplitJob)session.getAttribute(ABSplitJob.SESSION_KEY);
						}
						try (Sync.Lock l = Sync.getWriteLock(wl)) {
							return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
						}
					}
				case REPORTS:					
					// Report nodes get no lock at this level. handleChangeDataSourceIndex, for
					// one, enters the gatekeeper again on its own.
					return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
				case LOOKUP_TABLES:
					try (Sync.Lock ll = Sync.getLock(SelectionListCache.MULTI_SELECTION_LIST_LOCK, user);
						Sync.Lock wl = Sync.getWriteLock((DBSelectionList)session.getAttribute(DBSelectionList.SESSION_KEY))) {
						
						return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
					}
				case TEMPLATES:
					{
						// template or user design stationery in template wizard
						Template template = (Template)session.getAttribute(Template.SESSION_KEY);
						try (Sync.Lock sl = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, user);
							Sync.Lock wl = Sync.getWriteLock(template != null ? template : (DesignStationery)session.getAttribute(DesignStationery.SESSION_KEY))) {
							
							return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
						}
					}
					
				case DATASETS:
					try (Sync.Lock ll = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user);
						Sync.Lock wl = Sync.getWriteLock((ListContainer)session.getAttribute(ListContainer.SESSION_KEY))) {
						
						return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
					}
				case SENDER_PROFILES:
					try (Sync.Lock ll = Sync.getLock(ProfileCache.MULTI_PROFILE_LOCK, user);
						Sync.Lock wl = Sync.getWriteLock((SenderProfile)session.getAttribute(SenderProfile.SESSION_KEY))) {

						return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
					}
				case DROP_INS:
					try (Sync.Lock ll = Sync.getLock(DropInElementCache.MULTI_DROP_IN_LOCK, user);
						Sync.Lock wl = Sync.getWriteLock((DropInElementBase)session.getAttribute(DropInElementBase.SESSION_KEY))) {
						
						return performInProperSyncBlock(request, response, mapping, treeChangesMightBeSaved, action, session, treeViewState, user);
					}
				default:
					// A sync type with no case here is rejected as invalid usage.
					throw new InvalidUsageException();
				}
			} catch (TreeViewTree.NodeNotFoundException e) {
				// the selected node no longer exists, select as new selected node the node directly above it which still exists
				try {
					// The selected or targeted node no longer exists. The nearest node on the
					// selection path that still exists becomes selected, outside changes are taken
					// into the view, and that node is prepared for view.
					treeViewState.selectNode(treeViewState.getSeqNoOfNextExistingNodeInPath());
					treeViewState.adaptExternalTreeChanges();
					((ExplorerTree.ExplorerTreeViewNodeContent)treeViewState.getmSelectedNode().getmNodeContent()).prepareNodeForView(session);
				} catch (TreeViewTree.NodeNotFoundException ex) {
					throw new Error("Not supposed to happen", ex);
				}
	
				// A delete request simply reloads the explorer page. Any other request receives
				// the node-deleted error code as an Ajax answer.
				if (!"delete".equalsIgnoreCase(action)) {
					writeErrorToAjaxResponse("explorer/navigationPane.err.nodeHasBeenDeleted", response);
					return null;
				} else {
					return mapping.findForward("explorer");
				}
			} catch (TreeViewNode.InnerContentException ce) {
				// Inner content failures wrap the handler's real exception. InvalidUsageException
				// and ActionException are unwrapped, so the public perform maps them as usual, and
				// any other cause becomes an internal server error.
				if (ce.getCause() instanceof InvalidUsageException iue) {
					throw iue;
				} else if (ce.getCause() instanceof ActionException ae) {
					throw ae;
				}
				throw new InternalServerException("Error encountered while executing ExplorerTreeViewAction", ce);
			} catch (JspException | IOException e) {
				throw new InternalServerException("Error encountered while executing ExplorerTreeViewAction", e);
			} catch (TreeViewNode.CopyNodeNotSupportedException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.MoveNodeNotSupportedException e) {
				// Copy, move and add-child refusals that reach this point were not handled by a
				// handler and escape as Error.
				throw new Error(e);
			}
		}
	}

	/**
	 * Dispatches on the action value, ignoring case, while the locks from perform are held.
	 * Handlers that write their own Ajax answer leave the forward null. Preparing a data source,
	 * preparing a system template copy, and some base-class actions return a forward instead.
	 * Afterwards, for saving actions, the explorer tree is saved for the user, with the dragged
	 * node or the selected node as the node of interest.
	 */
	private ActionForward performInProperSyncBlock(HttpServletRequest request, HttpServletResponse response,
			ActionMapping mapping, boolean treeChangesMightBeSaved, String action, HttpSession session, ExplorerTreeViewState treeViewState, User user)
			throws InvalidUsageException, InternalServerException, TreeViewTree.NodeNotFoundException,
			TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException,
			TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.MoveNodeNotSupportedException,
			TreeViewNode.InnerContentException, IOException, JspException, ActionException {
		ActionForward fwd = null;
		if (ACTION_SET_VERTICAL_SEPARATOR_POS.equalsIgnoreCase(action)) {
			setVerticalSeparatorPosition(request, response, session);
		} else if (ACTION_SET_HORIZONTAL_SEPARATOR_POS.equalsIgnoreCase(action)) {
			setHorizontalSeparatorPosition(request, response, session);
		} else if (ACTION_DRAG_AND_DROP.equalsIgnoreCase(action)) {
			try {
				// Passing false makes it a move. The copy-only exception is escalated below
				// because a move is not expected to raise it.
				handleDragAndDrop(false, request, session);
			} catch (TreeViewNode.NodeCannotBeCopiedException e) {
				throw new Error(e); // this should never happen
			}
			// A move answers with the reprinted tree and the pane description, so the client
			// refreshes both the tree and the right-hand panes.
			DataAjaxResult result = new DataAjaxResult();
			writePropertiesForDashboardRefresh(request, response, session, result, treeViewState);
			AjaxActionBase.writeResultToResponse(response, result);
		} else if (ACTION_DRAG_AND_DROP_COPY.equalsIgnoreCase(action)) {
			DataAjaxResult result = new DataAjaxResult();
			try {
				handleDragAndDrop(true, request, session);

				writePropertiesForDashboardRefresh(request, response, session, result, treeViewState);
				AjaxActionBase.writeResultToResponse(response, result);
			} catch (TreeViewNode.NodeCannotBeCopiedException e) {
				// A refused copy still refreshes the tree and panes, and the refusal text is added
				// for display.
				result.writeString(TREE_OPERATION_NOTIFICATION_MESSAGE, e.getMessage());
				writePropertiesForDashboardRefresh(request, response, session, result, treeViewState);
				AjaxActionBase.writeResultToResponse(response, result);
			}
		} else if (ACTION_PREPARE_FOR_RENAME.equalsIgnoreCase(action)) {
			DataAjaxResult result = new DataAjaxResult();
			// Passing false for print means the tree is not reprinted; only the node, its current
			// label and the rename action are sent.
			prepareForCreateOrRename(treeViewState, response, false, result, request);
			AjaxActionBase.writeResultToResponse(response, result);
		} else if (ACTION_RENAME.equalsIgnoreCase(action)) {
			handleRenameFolder(request, session, response);
		} else if (ACTION_PREPARE_FOR_CREATE_EMPTY_REPORT.equalsIgnoreCase(action)) {
			prepareForCreateEmptyReport(treeViewState, user, request, response);
		} else if (ACTION_CREATE_EMPTY_REPORT.equalsIgnoreCase(action)) {
			handleCreateEmptyReport(treeViewState, user, request, response);
		} else if (ACTION_PREPARE_FOR_CREATE_REPORT_DATA_SOURCE.equalsIgnoreCase(action)) {
			// Returns the data source wizard page, or throws invalid usage if the selection is not
			// a user-defined report.
			fwd = prepareForCreateDataSource(request, mapping);
		} else if (ACTION_CHANGE_DATA_SOURCE_INDEX.equalsIgnoreCase(action)) {
			handleChangeDataSourceIndex(treeViewState, user, request, response);
		} else if (ACTION_PREPARE_FOR_RENAME_TREE_NODE.equalsIgnoreCase(action)) {
			prepareForRenameTreeNode(treeViewState, response);
		} else if (ACTION_RENAME_TREE_NODE.equalsIgnoreCase(action)) {
			handleRenameTreeNode(treeViewState, user, request, response);
		} else if (ACTION_PREPARE_FOR_CHANGE_DATA_SOURCE_COLOR.equalsIgnoreCase(action)) {
			prepareForChangeDataSourceColor(treeViewState, response);
		} else if (ACTION_CHANGE_DATA_SOURCE_COLOR.equalsIgnoreCase(action)) {
			handleChangeDataSourceColor(treeViewState, user, request, response);
		} else if (ACTION_PREPARE_FOR_COPY_SYSTEM_TEMPLATE.equalsIgnoreCase(action)) {
			// prepare for copy system template
			fwd = new ActionForward(CopySystemTemplateAction.getPrepareForCopyURL(
					request.getParameter(ExplorerTreeViewAction.PARAM_FOLDER),
					request.getParameter(ExplorerTreeViewAction.PARAM_DRAGGED_NODE_SEQNO)));
		} else if (ACTION_ENABLE_CONTENT_TEMPLATE.equalsIgnoreCase(action)) {
			// Enabling and disabling share one handler, which applies the flag to the whole
			// subtree of a folder or anchor node.
			handleEnableContentTemplate(treeViewState, user, true, response, request);
		} else if (ACTION_DISABLE_CONTENT_TEMPLATE.equalsIgnoreCase(action)) {
			handleEnableContentTemplate(treeViewState, user, false, response, request);
		} else { // create and other actions handled by the base class
			// The selection before the base-class action is kept so its effect can be judged
			// afterwards. The entry-node delete check, the close branch and the clearing of
			// selected jobs all compare against it.
			TreeViewState.SelectedNode selectedNodeBefore = treeViewState.getmSelectedNode(); // save selected node

			DataAjaxResult result = new DataAjaxResult();
			
			ActionForward parentForward = null;
			try {
				// The base class works on the tree view stored under
				// EXPLORER_TREE_VIEW_SESSION_KEY. Refusals to delete or copy a node become a
				// notification in the answer instead of failing the request.
				parentForward = super.performAction(mapping, request, ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY);
			} catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.NodeCannotBeCopiedException nde) {
				// handle as result text
				result.writeString(TREE_OPERATION_NOTIFICATION_MESSAGE, nde.getMessage());
			}

			TreeViewState.SelectedNode selectedNodeAfter = treeViewState.getmSelectedNode();			
			// A node update, or a select with redo, returns the full explorer page rather than an
			// Ajax answer.
			if ("update".equalsIgnoreCase(action)
					|| ("select".equalsIgnoreCase(action) && request.getParameter("redo") != null)) { // update node
				fwd = mapping.findForward("explorer");
			} else if ("prepare".equalsIgnoreCase(action)) {
				// For prepare, whatever forward the base class produced is passed through
				// unchanged.
				fwd = parentForward;
			} else if ("delete".equalsIgnoreCase(action) &&
					(selectedNodeBefore.getmNodeContent() instanceof HostedListWarehouseTreeNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof TargetGroupNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof LookupTableTreeNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof DropInTreeNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof SenderProfileTreeNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof UserTemplateNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof UserDesignStationeryNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof ReportTreeNodeContent
						|| selectedNodeBefore.getmNodeContent() instanceof ReportDataSourceTreeNodeContent)) {
				// an entry node has been deleted, the explorer page will have to be refreshed
				fwd = mapping.findForward("explorer");
			} else {
				// create, delete, open, close or any other action
	
				if ("create".equalsIgnoreCase(action)) {
					// With print true, the answer holds the reprinted tree plus the selected node,
					// its label and ACTION_RENAME, so the client can name the node in place.
					prepareForCreateOrRename(treeViewState, response, true, result, request);
				} else if ("delete".equalsIgnoreCase(action)) {
					// After deleting a node that is not an entry node, only the new selection is
					// reported; the tree itself is not reprinted.
					result.writeString(SELECTED_NODE_SEQ_NO, selectedNodeAfter.getmNodeSeqNo());
				} else if ("open".equalsIgnoreCase(action)) {
					// print whole tree
					new ExplorerTreeViewPrinter(request, response).printTree(result, request);
				} else if ("close".equalsIgnoreCase(action)) {
					// If closing left the selection unchanged, only the tree is reprinted.
					// Otherwise the selection moved, so the panes are refreshed as well.
					if (Util.areObjectsEqual(selectedNodeBefore, selectedNodeAfter)) {
						new ExplorerTreeViewPrinter(request, response).printTree(result, request);
					} else {
						writePropertiesForDashboardRefresh(request, response, session, result, treeViewState);
					}
				} else {
					// just refresh screen
					writePropertiesForDashboardRefresh(request, response, session, result, treeViewState);
				}
	
				// The answer is written before the job selection is cleared below, so clearing the
				// selection has no effect on this response.
				AjaxActionBase.writeResultToResponse(response, result);
	
				// clear selection if selection is changed by action
				if (!Util.areObjectsEqual(selectedNodeBefore, selectedNodeAfter)) {
					((JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY)).setSelectedJobs(null, false); // clear previous selection
				}
			}
		}
		
		// True only for paste, create, delete, rename and the two drag-and-drop actions (see
		// isTreeSaveNeeded).
		if (treeChangesMightBeSaved) {
			String nodeSeqNoOfInterest;
			if (ACTION_DRAG_AND_DROP.equalsIgnoreCase(action) || ACTION_DRAG_AND_DROP_COPY.equalsIgnoreCase(action)) {
				// After a drop, handleDragAndDrop restores the earlier selection, so the dragged
				// node is passed instead of the selection as the node of interest.
				nodeSeqNoOfInterest = LUIMain.getFromRequestSafely(request, ExplorerTreeViewAction.PARAM_DRAGGED_NODE_SEQNO);
			} else {
				nodeSeqNoOfInterest = treeViewState.getmSelectedNode().getmNodeSeqNo();
			}
			
			ExplorerTree etv = ExplorerTreeUtil.getTreeFromSession(session);
			etv.saveForUser(user, nodeSeqNoOfInterest);
		}
		
		return fwd;
	}

	/**
	 * Moves a report data source to a new position. The selected node must be a report data source
	 * node whose ID matches the request. The report is updated, the shared report folder tree
	 * adjusts its data source nodes and is saved, and the cached explorer results of that report
	 * are removed. The answer holds the reprinted tree and the unchanged selection.
	 */
	private void handleChangeDataSourceIndex(ExplorerTreeViewState treeViewState, User user,
			HttpServletRequest request, HttpServletResponse response) throws InternalServerException, IOException, InvalidUsageException, JspException {
		String reportDataSourceID = LUIMain.getFromRequestSafely(request, PARAM_DATA_SOURCE_ID);

		int newIndex;
		try {
			// Only non-numeric input is rejected here. Whether the index is in range is left to
			// changeDataSourceVectorPosition.
			newIndex = Integer.parseInt(LUIMain.getFromRequestSafely(request, PARAM_NEW_DATA_SOURCE_POSITION));
		} catch (NumberFormatException e) {
			throw new InvalidUsageException();
		}
		
		TreeViewState.SelectedNode selectedNodePreservedAfterDataSourceVectorPositionUpdated = treeViewState.getmSelectedNode();
		// Captured before the report changes and echoed in the answer so the client keeps the same
		// node selected.
		String selectedNodeSeqNo = selectedNodePreservedAfterDataSourceVectorPositionUpdated.getmNodeSeqNo();

		if (!(selectedNodePreservedAfterDataSourceVectorPositionUpdated.getmNodeContent() instanceof ReportDataSourceTreeNodeContent)) {
			throw new InvalidUsageException();
		}
		ReportDataSourceTreeNodeContent reportDataSourceTreeNodeContent = (ReportDataSourceTreeNodeContent)selectedNodePreservedAfterDataSourceVectorPositionUpdated.getmNodeContent();
		if (!reportDataSourceTreeNodeContent.getDataSourceID().equals(reportDataSourceID)) {
			// data source ID does not match the selected node
			throw new InvalidUsageException();
		}

		HttpSession session = request.getSession();
		// Entered again inside the gatekeeper already held by the public perform.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			Report report = LUIMain.getReportCache().getReport(reportDataSourceTreeNodeContent.getReportID());
			if (report == null) {
				throw new InvalidUsageException();
			}
			
			// Reorders the data sources of the report held by the report cache; the tree nodes are
			// adjusted separately below.
			report.changeDataSourceVectorPosition(reportDataSourceID, newIndex);
			
			// update the nodes in the explorer tree as well
			ReportFolderTree reportFolderTree = (ReportFolderTree)ScopeSharedTreeType.REPORTS.get(user);
			// The folder tree is shared for the user's scope through ScopeSharedTreeType.REPORTS.
			// It adjusts its data source nodes to the report's new order and is then saved through
			// its tree type.
			reportFolderTree.adjustDataSourceIndexes(report);
			reportFolderTree.getTreeType().saveForUser(user, reportFolderTree);
			
			// reset report output caches
			ExplorerReportResultsManager reportCacheManager = (ExplorerReportResultsManager)LUIMain.getFromSessionSafely(session, ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
			// Passing null as the second argument removes the cached results of this report.
			reportCacheManager.removeReportResult(report.getReportID(), null);
		} catch (NumberFormatException e) {
			// A NumberFormatException raised while the report or tree is being updated is also
			// reported as invalid usage.
			throw new InvalidUsageException();
		}
		
		DataAjaxResult result = new DataAjaxResult();
		ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
		treeViewPrinter.printTree(result, request);
		result.writeString(SELECTED_NODE_SEQ_NO, selectedNodeSeqNo);
		
		AjaxActionBase.writeResultToResponse(response, result);
	}

	/**
	 * Allowed only while a user-defined report node is selected. The session is set up for the
	 * data source wizard with an empty source, so the wizard adds a new data source to that
	 * report.
	 */
	private ActionForward prepareForCreateDataSource(HttpServletRequest request, ActionMapping mapping) throws InternalServerException, InvalidUsageException, ActionException {
		HttpSession session = request.getSession();

		if (ExplorerTreeUtil.getTreeViewFromSession(session).getSelectedNodeType() != ExplorerTreeNodeType.USER_DEFINED_REPORT) {
			throw new InvalidUsageException();
		}
		
		// prepare a new data source to be added to the current report
		DataSourceDefinitionAction.prepareSessionForDataSourceWizard(ReportEventDataSource.EMPTY_SOURCE, mapping, session);

		return mapping.findForward("reportDataSourceDefinition"); //$NON-NLS-1$
	}

	/**
	 * Answers with what the client needs to ask for the new report's title: the parent of the
	 * report parent node, the report parent node itself and a proposed unique title. If a
	 * user-defined report parent is not selected, the first USER_REPORTS anchor is selected first,
	 * so the later create action adds the report there.
	 */
	private void prepareForCreateEmptyReport(ExplorerTreeViewState treeViewState, User user, HttpServletRequest request, HttpServletResponse response) throws InternalServerException {
		try {
			// select the first USER_DEFINED_REPORT_PARENT node before using it as the parent for creating the new report
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
			if (selectedNode == null || treeViewState.getSelectedNodeType() != ExplorerTreeNodeType.USER_DEFINED_REPORT_PARENT) {
				treeViewState.selectFirstAnchorNodeWithType(ExplorerTreeAnchorType.USER_REPORTS);
				selectedNode = treeViewState.getmSelectedNode();
			}
			// Reuses the rename dialog fields. The proposed title goes into OLD_NODE_NAME, and
			// ACTION_CREATE_EMPTY_REPORT is the action the client sends back with the chosen name.
			writeAjaxResultForRename(response, ACTION_CREATE_EMPTY_REPORT, selectedNode, treeViewState.getmTree().getParentSeqNo(selectedNode.getmNodeSeqNo()), LUIMain.getReportCache().getTitleForNewReport(user, LUIMain.getBundle(request.getSession())));
		} catch (TreeViewTree.NodeNotFoundException e) {
			// node is not supposed to have been deleted
			throw new Error("Not supposed to happen", e);
		} catch (ExceptionAwareIterator.IteratorException e) {
			// Failing to iterate the existing reports while building a unique title is reported as
			// an internal server error.
			throw new InternalServerException("Error creating unique title for new report", e);
		}
	}

	/**
	 * Creates a report with the requested title, adds its node under the selected node, lets the
	 * shared report folder tree create the report's initial child nodes, and saves the explorer
	 * tree. The answer holds the reprinted tree and the new node's sequence number as the node to
	 * select. A duplicate or too long title is reported as a localized notification.
	 */
	private void handleCreateEmptyReport(ExplorerTreeViewState treeViewState, User user, HttpServletRequest request,
			HttpServletResponse response) throws InternalServerException, IOException, InvalidUsageException, JspException {
		String selectedReportName = LUIMain.getFromRequestSafely(request, PARAM_NAME);
		DataAjaxResult result = new DataAjaxResult();
		try {
			Report emptyReport = LUIMain.getReportCache().createReport(selectedReportName, user);
			
			// add this report to the explorer tree
			ReportTreeNodeContent nodeContent = new ReportTreeNodeContent(emptyReport);
			ExplorerTree explorerTree = (ExplorerTree)treeViewState.getmTree();
			// createNode returns the new node's sequence number, which the answer reports as the
			// node to select.
			String selectedNodeSeqNo = explorerTree.createNode(treeViewState.getmSelectedNode().getmNodeSeqNo(), nodeContent);

			// create initial child nodes
			ReportFolderTree reportFolderTree = (ReportFolderTree)ScopeSharedTreeType.REPORTS.get(user);
			// The report folder tree finds the new node by its content object and attaches the
			// initial children there.
			reportFolderTree.createInitialNodesForReport(emptyReport, reportFolderTree.getNodeSeqNoByContent(nodeContent));

			// Saved with the current selection, the report parent node, as the node of interest.
			explorerTree.saveForUser(user, treeViewState.getmSelectedNode().getmNodeSeqNo());
			
			ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
			treeViewPrinter.printTree(result, request);
			result.writeString(ExplorerTreeViewAction.SELECTED_NODE_SEQ_NO, selectedNodeSeqNo);
		} catch (ReportCache.ReportTitleNotUniqueException e) {
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE, Util.format(LUIMain.getBundle(request.getSession()), "explorer/navigationPane.alert.reportWithSameNameAlreadyExists", new Object[] { selectedReportName }));
		} catch (CacheBase.InvalidTooLongEntryNameException e) {
			// The maximum length taken from the exception is inserted into the message shown to
			// the user.
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE, Util.format(LUIMain.getBundle(request.getSession()), "explorer/navigationPane.alert.reportTitleTooLong", new Object[] { String.valueOf(e.mMaxLength) }));
		} catch (TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException
				| TreeViewNode.ChildInvalidInParentException e) {
			throw new Error("Error creating empty report", e);
		} catch (ExceptionAwareIterator.IteratorException | SQLException e) {
			throw new InternalServerException("Error when creating new report", e);
		}
		AjaxActionBase.writeResultToResponse(response, result);
	}

	/**
	 * Only nodes whose content is RenameableExplorerTreeViewNodeContent may be renamed. The answer
	 * names the parent, the node, its current label and ACTION_RENAME_TREE_NODE as the action to
	 * send back.
	 */
	private void prepareForRenameTreeNode(ExplorerTreeViewState treeViewState, HttpServletResponse response) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException{
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		if (selectedNode == null || !(selectedNode.getmNodeContent() instanceof ExplorerTree.RenameableExplorerTreeViewNodeContent)) {
			throw new InvalidUsageException();
		}
		writeAjaxResultForRename(response, ACTION_RENAME_TREE_NODE, selectedNode, treeViewState.getmTree().getParentSeqNo(selectedNode.getmNodeSeqNo()), null);
	}

	/**
	 * Renames the selected renameable node through its content, marks it for resorting among its
	 * siblings, and saves and reprints the tree. When a hosted list is renamed in a single
	 * membership area container, the parent dataset node is refreshed as well. A refusal from the
	 * content becomes a notification, or a confirmation question that also carries the node to
	 * rename.
	 */
	private void handleRenameTreeNode(ExplorerTreeViewState treeViewState, User user, HttpServletRequest request, HttpServletResponse response) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException, JspException, IOException {
		String newName = LUIMain.getFromRequestSafely(request, PARAM_NAME);
		
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		// With no selection the content is null, which fails the instanceof test below and is
		// rejected as invalid usage.
		TreeViewNodeContent selectedNodeContent = (selectedNode == null) ? null : selectedNode.getmNodeContent();
		if (!(selectedNodeContent instanceof ExplorerTree.RenameableExplorerTreeViewNodeContent)) {
			throw new InvalidUsageException();
		}

		DataAjaxResult result = new DataAjaxResult();
		HttpSession session = request.getSession();
		LUIResources bundle = LUIMain.getBundle(session);
		ExplorerTree.RenameableExplorerTreeViewNodeContent rtnc = (ExplorerTree.RenameableExplorerTreeViewNodeContent)selectedNodeContent;
		try {
			// A missing parameter parses to false, so a first attempt is unconfirmed and the
			// content can answer with a confirmation request instead of renaming.
			boolean renameConfirmed = Boolean.parseBoolean(request.getParameter(PARAM_RENAME_CONFIRMED));
			rtnc.rename(newName, user, session, renameConfirmed);
			
			// resort the renamed node among its siblings
			final ExplorerTree tree = (ExplorerTree)treeViewState.getmTree();
			tree.setMustResortNodeAndSiblings(selectedNode.getmNodeSeqNo());
			
			// For a hosted list node, the container is looked up in the user's list container
			// cache so that a single-area container's dataset node stays in step with the list.
			if (selectedNodeContent instanceof HostedListWarehouseTreeNodeContent) {
				// make sure the dataset node of a single-member-area list container is updated as well
				HostedListWarehouseTreeNodeContent hlntnc = (HostedListWarehouseTreeNodeContent)selectedNodeContent;
				String containerSeqNo = hlntnc.getListContainerSeqNo();
				ListContainer container = LUIMain.getListContainerCache().getEntry(user, containerSeqNo);
				if (container == null) {
					// If the container has left the cache, the node is treated as gone and
					// perform's node-not-found handling selects a node that still exists.
					throw new TreeViewTree.NodeNotFoundException();
				}
				if (container.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
					// In SINGLE mode the list node's parent is cast to
					// DatasetTreeAnchorNodeContent. It is refreshed from the container and
					// resorted as well, since its label follows the container.
					String parentSeqNo = tree.getParentSeqNo(selectedNode.getmNodeSeqNo());
					DatasetTreeAnchorNodeContent dtanc = (DatasetTreeAnchorNodeContent)tree.getNodeContent(parentSeqNo);
					dtanc.update(container);
					tree.setMustResortNodeAndSiblings(parentSeqNo);
				}
			}
			tree.saveForUser(user, selectedNode.getmNodeSeqNo());

			result.writeString(SELECTED_NODE_SEQ_NO, selectedNode.getmNodeSeqNo());
			ExplorerTreeViewPrinter explorerTreeViewPrinter = new ExplorerTreeViewPrinter(request, response);
			explorerTreeViewPrinter.printTree(result, request);
		} catch (HostedListservList.ListnameSuffixMissingException e) {
			final String errorMessage;
			// The message names the group for group-scope users and the user otherwise.
			if (user.isGroupScope()) {
				errorMessage = Util.format(bundle, "hosted.err.illegallyMissingListnameSuffixForGroup", new Object[] { user.getmGroupName() });
			} else {
				errorMessage = Util.format(bundle, "hosted.err.illegallyMissingListnameSuffixForUser", new Object[] { user.getmName() });
			}
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE, errorMessage);
		} catch (ExplorerTree.UnableToRenameException e) {
			// The message key comes from the exception itself, and the rejected new name is
			// inserted into it.
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE, Util.format(bundle, e.mErrorKey, new Object[] { e.mNewName }));
		} catch (ExplorerTree.RenameRequiresConfirmationException e) {
			// Confirmation answers also return the node's sequence number, so the client can
			// repeat the rename for that same node with PARAM_RENAME_CONFIRMED set to true.
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_CONFIRMATION_MESSAGE, Util.format(bundle, e.mErrorKey, new Object[] { e.mNewName }));
			result.writeString(SELECTED_NODE_SEQ_NO, selectedNode.getmNodeSeqNo());
		} catch (ZXRenameOfRevertableHLLRequiresConfirmationException e) {
			// ZXRenameOfRevertableHLLRequiresConfirmationException leads to a confirmation
			// question that shows the list's current name taken from the hosted list node.
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_CONFIRMATION_MESSAGE, Util.format(bundle, "explorer/navigationPane.query.reallyRenameImportedHLL", new Object[] { ((HostedListWarehouseTreeNodeContent)selectedNodeContent).getListName() }));
			result.writeString(SELECTED_NODE_SEQ_NO, selectedNode.getmNodeSeqNo());
		} catch (ExplorerTree.InvalidEmptyNameException e2) {
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE, bundle.getString(e2.mErrorKey));
		} catch (ExplorerTree.InvalidTooLongNameException e1) {
			result.writeString(ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE, Util.format(bundle, e1.mErrorKey, new Object[] { Integer.valueOf(e1.mMaxLength) }));
		}
		AjaxActionBase.writeResultToResponse(response, result);
	}

	/**
	 * Sends the selected data source's current color together with the colors of every data source
	 * in its report, as HTML colors, so the client can offer a choice. A report that is missing
	 * from the cache is treated as a deleted node.
	 */
	private void prepareForChangeDataSourceColor(ExplorerTreeViewState treeViewState, HttpServletResponse response)
			throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		TreeViewState.SelectedNode selectedNodePreservedAfterDataSourceVectorPositionUpdated = treeViewState.getmSelectedNode();
		if (selectedNodePreservedAfterDataSourceVectorPositionUpdated == null || !(selectedNodePreservedAfterDataSourceVectorPositionUpdated.getmNodeContent() instanceof ReportDataSourceTreeNodeContent)) {
			throw new InvalidUsageException();
		}
		ReportDataSourceTreeNodeContent reportDataSourceTreeNodeContent = (ReportDataSourceTreeNodeContent)selectedNodePreservedAfterDataSourceVectorPositionUpdated.getmNodeContent();
		Report report = LUIMain.getReportCache().getReport(reportDataSourceTreeNodeContent.getReportID());
		if (report == null) {
			throw new TreeViewTree.NodeNotFoundException();
		}

		// collect the colors of all data sources of the report
		final Vector<String> reportColors = new Vector<>();
		// The callback returns false after adding each color; the resulting vector is then joined
		// with commas, for example two sources give two values separated by one comma.
		report.forEachDataSource((index, dataSource) -> {
			reportColors.add(GUIUtil.getHTMLColor(dataSource.getmColor()));
			return false;
		});
		DataAjaxResult result = new DataAjaxResult();
		result.writeString(SELECTED_NODE_SEQ_NO, selectedNodePreservedAfterDataSourceVectorPositionUpdated.getmNodeSeqNo());
		result.writeString(DATA_SOURCE_COLOR, GUIUtil.getHTMLColor(reportDataSourceTreeNodeContent.getColor()));
		result.writeString(REPORT_COLORS, Util.collectionToSeparatedList(reportColors, ","));
		AjaxActionBase.writeResultToResponse(response, result);
	}

	/**
	 * Applies a new color sent as a prefixed hex string. The first character is skipped and the
	 * rest is parsed in base 16, so '#FF8000' gives 0xFF8000, a Color with red 255, green 128 and
	 * blue 0. The answer carries the stored color, a contrasting color and the reprinted tree.
	 */
	private void handleChangeDataSourceColor(ExplorerTreeViewState treeViewState, User user, HttpServletRequest request,
			HttpServletResponse response) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException, JspException, IOException {
		String newColor = LUIMain.getFromRequestSafely(request, PARAM_COLOR);
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		if (selectedNode == null || !(selectedNode.getmNodeContent() instanceof ReportDataSourceTreeNodeContent)) {
			throw new InvalidUsageException();
		}
		
		HttpSession session = request.getSession();
		ReportDataSourceTreeNodeContent rdstnc = (ReportDataSourceTreeNodeContent)selectedNode.getmNodeContent();
		// A value that is not hex after the first character throws NumberFormatException, which is
		// not caught here and reaches the runtime exception handling in the public perform.
		rdstnc.changeColor(new Color(Integer.parseInt(newColor.substring(1), 16)), session);

		DataAjaxResult result = new DataAjaxResult();
		((ExplorerTree)treeViewState.getmTree()).saveForUser(user, selectedNode.getmNodeSeqNo()); // we have changed the node, so we must save the tree again
		result.writeString(SELECTED_NODE_SEQ_NO, selectedNode.getmNodeSeqNo());
		result.writeString(ExplorerTreeViewAction.DATA_SOURCE_COLOR, GUIUtil.getHTMLColor(rdstnc.getColor()));
		result.writeString(ExplorerTreeViewAction.DATA_SOURCE_CONTRASTING_COLOR, GUIUtil.getContrastingHTMLColor(rdstnc.getColor()));
		ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
		treeViewPrinter.printTree(result, request);
		AjaxActionBase.writeResultToResponse(response, result);
	}

	/**
	 * System templates and the system template anchor are switched through the system template
	 * tree of the user's scope. Any other node is treated as a user template node, handled
	 * recursively here, and the explorer tree is then saved. The answer reprints the tree and
	 * echoes the new enabled flag.
	 */
	private void handleEnableContentTemplate(ExplorerTreeViewState state, User user, boolean enable,
			HttpServletResponse response, HttpServletRequest request) throws InternalServerException, IOException, InvalidUsageException, JspException {
		try {
			// get selected node from tree view state
			TreeViewState.SelectedNode selectedNode = state.getmSelectedNode();
			ExplorerTree tree = (ExplorerTree)state.getmTree();
			String nodeSeqNo = selectedNode.getmNodeSeqNo();
			TreeViewNodeContent nodeContent = selectedNode.getmNodeContent();
			
			if (nodeContent instanceof SystemTemplateTreeAnchorNodeContent || nodeContent instanceof SystemTemplateNodeContent) {
				// node is a system template or the system template anchor node
				SystemTemplateTree templateTree = SystemTemplateTree.getForScope(user);
				// The system template tree applies the flag itself; the explorer tree is not saved
				// on this path.
				templateTree.enableTemplatesRecursively(nodeContent, enable, user);
			} else {
				// this is some user template
				enableUserTemplatesRecursively(nodeSeqNo, nodeContent, enable, tree, user);
				tree.saveForUser(user, nodeSeqNo);
			}
			
			DataAjaxResult result = new DataAjaxResult();		
			
			ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
			treeViewPrinter.printTree(result, request);
			result.writeBoolean(TEMPLATE_ENABLED, enable);
			AjaxActionBase.writeResultToResponse(response, result);
		} catch (ZXObjectStoreException e) {
			// A failure of the object store while switching templates is reported as an internal
			// server error.
			throw new InternalServerException(e);
		}
	}

	/**
	 * Walks the subtree below an anchor or folder node depth-first and sets the enabled flag on
	 * each user template and user design stationery it reaches. Entries already in the requested
	 * state are skipped, as are entries missing from their cache and templates that are not
	 * complete. Each changed entry is stored and copied back into its node content. Any other
	 * content type raises Error.
	 */
	private void enableUserTemplatesRecursively(String nodeSeqNo,
			TreeViewNodeContent nodeContent, boolean enable, ExplorerTree tree, User user) throws InternalServerException {
		if (nodeContent instanceof UserTemplateTreeAnchorNodeContent || nodeContent instanceof UserTemplateFolderNodeContent) {
			try {			
				// Children that disappear during the walk are skipped. If the folder itself cannot
				// be found, the walk of that branch just ends.
				Iterator<String> childSeqNos = tree.getChildSeqNos(nodeSeqNo);
				while (childSeqNos.hasNext()) {
					String childSeqNo = childSeqNos.next();
					try {
						TreeViewNodeContent childNodeContent = tree.getNodeContent(childSeqNo);
						enableUserTemplatesRecursively(childSeqNo, childNodeContent, enable, tree, user);
					} catch(TreeViewTree.NodeNotFoundException e) {
						// it's not supposed to happen
						continue;
					}
				}
			} catch (TreeViewTree.NodeNotFoundException e) {
				// it's not supposed to happen
				return;
			}
			return;
		} else if (nodeContent instanceof UserTemplateNodeContent) {
			UserTemplate template = TemplateCache.getInstance().getEntry(user, ((UserTemplateNodeContent)nodeContent).getTemplateSeqNo());
			// An incomplete template keeps its state even when its whole folder is switched, for
			// example a half-finished template stays disabled when the folder is enabled.
			if (template == null || !template.ismComplete() || enable == template.ismEnabled()) {
				return;
			}
			template.setmEnabled(enable);
			// The change is stored for the user and then copied into the node content, so the
			// reprinted tree shows the new state.
			template.store(user);
			((UserTemplateNodeContent)nodeContent).update(template);
		} else if (nodeContent instanceof UserDesignStationeryNodeContent) {
			UserDesignStationery stationery = DesignStationeryCache.getInstance().getEntry(user, ((UserDesignStationeryNodeContent)nodeContent).getStationerySeqNo());
			if (stationery == null || enable == stationery.ismEnabled()) {
				return;
			}
			stationery.setmEnabled(enable);
			// Stationery has no completeness check; only a missing entry or an unchanged flag
			// skips it.
			stationery.store(user);
			((UserDesignStationeryNodeContent)nodeContent).update(stationery);
		} else {
			throw new Error();
		}
	}

	/**
	 * Fills an Ajax answer with what the client needs to redraw after a tree change. It contains
	 * the printed tree, the node to highlight, the top-right pane's JSP, help URL, script or
	 * scripts and name, the same details for the bottom pane if it has content, the bottom-empty
	 * flag and the top pane height.
	 */
	public static void writePropertiesForDashboardRefresh(HttpServletRequest request, HttpServletResponse response,
			HttpSession s, DataAjaxResult result, ExplorerTreeViewState state) throws IOException, JspException, InvalidUsageException, InternalServerException {
		ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
		treeViewPrinter.printTree(result, request);

		ExplorerFrameState exfs = (ExplorerFrameState)s.getAttribute(ExplorerFrameState.SESSION_KEY);
		ExplorerPaneContents topRightPane = exfs.getTopRightPane();
		
		TreeViewState.SelectedNode selectedNode = state.getmSelectedNode();
		String nodeSeqNo = null; 
		// With no selection, the request's node parameter is echoed instead, which is null if that
		// parameter is absent.
		if (selectedNode == null) {
			nodeSeqNo = request.getParameter("node");
		} else {
			nodeSeqNo = selectedNode.getmNodeSeqNo();
		}
		result.writeString(SELECTED_NODE_SEQ_NO, nodeSeqNo);
	
		result.writeString(TOP_RIGHT_PANE_JSP, topRightPane.getJSPFileName());
		result.writeString(TOP_RIGHT_PANE_HELP_JSP, topRightPane.getJSPHelpFileURL(response));

		// A pane with several scripts sends them as a bracketed list of quoted names, for example
		// a.js and b.js give ["a.js","b.js"]. A pane with one script sends its linked file name,
		// obtained with the session ID.
		final String[] multipleJavaScriptFiles = topRightPane.getMultipleJavaScriptFiles();
		if (multipleJavaScriptFiles == null) {
			result.writeString(TOP_RIGHT_PANE_JAVASCRIPT, topRightPane.getLinkedJavaScriptFileName(s.getId()));
		} else {
			StringBuilder sb = new StringBuilder("[");
			for (String javaScriptFileName : multipleJavaScriptFiles) {
				// A length above 1 means at least one name already follows the opening bracket, so
				// a comma must come first.
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append('"');
				sb.append(javaScriptFileName);
				sb.append('"');
			}
			sb.append(']');
			result.writeString(TOP_RIGHT_PANE_MULTIPLE_JAVASCRIPT_FILES, sb.toString());
		}

		result.writeString(TOP_RIGHT_PANE_NAME, topRightPane.mPaneName);
		
		ExplorerPaneContents bottomPane = exfs.getBottomPane();
		// The bottom pane fields are written only for a non-empty pane, while BOTTOM_PANE_EMPTY is
		// written in both cases so the client can tell which applies.
		if (!bottomPane.isEmpty()) {
			result.writeString(ExplorerTreeViewAction.BOTTOM_PANE_JSP, bottomPane.getJSPFileName());
			
			final String[] multipleBottomJavaScriptFiles = bottomPane.getMultipleJavaScriptFiles();
			if (multipleBottomJavaScriptFiles == null) {
				result.writeString(ExplorerTreeViewAction.BOTTOM_PANE_JAVASCRIPT, bottomPane.getLinkedJavaScriptFileName(s.getId()));
			} else {
				StringBuilder sb = new StringBuilder("[");
				for (String javaScriptFileName : multipleBottomJavaScriptFiles) {
					if (sb.length() > 1) {
						sb.append(',');
					}
					sb.append('"');
					sb.append(javaScriptFileName);
					sb.append('"');
				}
				sb.append(']');
				result.writeString(BOTTOM_PANE_MULTIPLE_JAVASCRIPT_FILES, sb.toString());
			}

			result.writeString(ExplorerTreeViewAction.BOTTOM_PANE_NAME, bottomPane.mPaneName);
		}
		result.writeBoolean(ExplorerTreeViewAction.BOTTOM_PANE_EMPTY, bottomPane.isEmpty());
		// top pane height
		result.writeInt(TOP_RIGHT_PANE_HEIGHT, exfs.getTopPaneHeight());
	}
	
	/**
	 * Writes the selected node's sequence number, its current label and ACTION_RENAME as the
	 * action to send back, optionally preceded by the reprinted tree. It is called with print true
	 * after a create and with print false for rename preparation.
	 */
	public void prepareForCreateOrRename(ExplorerTreeViewState treeViewState, HttpServletResponse response, boolean print,
			DataAjaxResult result, HttpServletRequest request) throws InternalServerException, InvalidUsageException {
		String nodeSeqNo = treeViewState.getmSelectedNode().getmNodeSeqNo();
		try {
			if (print) {
				ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
				treeViewPrinter.printTree(result, request);
			}
			result.writeString(SELECTED_NODE_SEQ_NO, nodeSeqNo);
			result.writeString(OLD_NODE_NAME, treeViewState.getmTree().getNodeContent(nodeSeqNo).getmLabel(null));
			result.writeString(RENAME_ACTION, ACTION_RENAME);
		} catch (TreeViewTree.NodeNotFoundException e) {
			// A selected node that can no longer be found is reported as invalid usage rather than
			// as an internal error.
			throw new InvalidUsageException(); // the node may already have been deleted
		} catch (JspException | IOException e) {
			throw new InternalServerException("Unable to prepare for create or rename", e);
		}
	}

	/**
	 * Renames the selected folder node. An empty name, or a name that conflicts with a sibling
	 * according to isNewCompareAttributeConsistentWithSiblings, is refused with a message and the
	 * tree is not reprinted. Otherwise the folder name is set and the node is marked for
	 * resorting. In every case the top-right pane's JSP, help URL and name are added to the
	 * answer.
	 */
	private void handleRenameFolder(HttpServletRequest request, final HttpSession session,
			HttpServletResponse response) throws InvalidUsageException, TreeViewTree.NodeNotFoundException, IOException, JspException, InternalServerException {
		DataAjaxResult ajaxResult = new DataAjaxResult();
		
		TreeViewState tvs = ExplorerTreeUtil.getTreeViewFromSession(session);
		String newName = LUIMain.getFromRequestSafely(request, PARAM_NAME);
			
		boolean positiveResonse = true;
		LUIResources bundle = LUIMain.getBundle(session);
		// An empty name is refused before the tree is locked or the selection is checked.
		if (newName.isEmpty()) {
			ajaxResult.writeString(TREE_OPERATION_NOTIFICATION_MESSAGE, bundle.getString("explorer/navigationPane.alert.folderNameNotSupplied"));
			positiveResonse = false;
		} else {
			TreeViewTree tree = tvs.getmTree();
			// The tree itself is locked, on top of the tree view state held by perform, so the
			// sibling check and the rename happen without another change in between.
			synchronized (tree) {
				TreeViewState.SelectedNode selectedNode = tvs.getmSelectedNode();
				TreeViewNodeContent tvnc = selectedNode.getmNodeContent();
				// Only folder content can be renamed this way. Other renameable nodes use
				// handleRenameTreeNode.
				if (!(tvnc instanceof ExplorerTree.ExplorerTreeViewFolderNodeContent)) {
					throw new InvalidUsageException();
				}

				String selectedNodeSeqNo = selectedNode.getmNodeSeqNo();
				if (!tree.isNewCompareAttributeConsistentWithSiblings(selectedNodeSeqNo, newName)) {
					// name is equal to some other folder
					ajaxResult.writeString(TREE_OPERATION_NOTIFICATION_MESSAGE, Util.format(bundle, "explorer/navigationPane.alert.folderWithSameNameAlreadyExists", new Object[] { newName }));
					positiveResonse = false;
				} else {
					// change folder name
					((ExplorerTree.ExplorerTreeViewFolderNodeContent)tvnc).setFolderName(newName);
					// The node and its siblings are resorted because the name changed. The tree is
					// persisted afterwards by performInProperSyncBlock, since rename is a saving
					// action.
					tvs.getmTree().setMustResortNodeAndSiblings(selectedNodeSeqNo);
					ajaxResult.writeString(SELECTED_NODE_SEQ_NO, selectedNodeSeqNo);
				}
			}
		}
		
		// The tree is reprinted only after a successful rename. A refusal sends just the message
		// and the pane fields.
		if (positiveResonse) {
			ExplorerTreeViewPrinter treeViewPrinter = new ExplorerTreeViewPrinter(request, response);
			treeViewPrinter.printTree(ajaxResult, request);
		}

		ExplorerFrameState exfs = (ExplorerFrameState)session.getAttribute(ExplorerFrameState.SESSION_KEY);
		ajaxResult.writeString(TOP_RIGHT_PANE_JSP, exfs.getTopRightPane().getJSPFileName());
		ajaxResult.writeString(TOP_RIGHT_PANE_HELP_JSP, exfs.getTopRightPane().getJSPHelpFileURL(response));
		ajaxResult.writeString(TOP_RIGHT_PANE_NAME, exfs.getTopRightPane().mPaneName);
		
		AjaxActionBase.writeResultToResponse(response, ajaxResult);
	}

	/**
	 * Moves or copies the dragged node under the drop target: it marks the node, selects the
	 * target and pastes. It then selects again the node that was selected before, found again by
	 * its content object. If the target is an explorer node, its content is prepared for view, and
	 * the lock target returned is write-locked for the whole paste.
	 */
	private void handleDragAndDrop(boolean copy, HttpServletRequest request, HttpSession session)
			throws InvalidUsageException, TreeViewTree.NodeNotFoundException,
			TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException,
			TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.MoveNodeNotSupportedException,
			TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeCopiedException, InternalServerException {
		String draggedNodeSeqNo = LUIMain.getFromRequestSafely(request, PARAM_DRAGGED_NODE_SEQNO);
		String targetNodeSeqNo = LUIMain.getFromRequestSafely(request, "node");
		
		TreeViewState state = ExplorerTreeUtil.getTreeViewFromSession(session);
		TreeViewTree tree = state.getmTree();

		// the drop target node is prepared for view and locked while the marked node is pasted
		Sync.ReadWriteTarget lockFolderNode = null;
		// The drop target is looked up before any lock is taken, so a missing target raises
		// NodeNotFoundException and reaches perform's reselect handling.
		TreeViewNodeContent targetNodeContent = tree.getNodeContent(targetNodeSeqNo);
		if (targetNodeContent instanceof ExplorerTree.ExplorerTreeViewNodeContent) {
			lockFolderNode = ((ExplorerTree.ExplorerTreeViewNodeContent)targetNodeContent).prepareNodeForView(session);
		}
		try (Sync.Lock l = Sync.getWriteLock(lockFolderNode)) {	
			
			synchronized (tree) {
				// remember the selected node, so it can be selected again after the paste
				TreeViewNodeContent savedSelectedNodeContent = tree.getNodeContent(state.getmSelectedNode().getmNodeSeqNo());
				
				// establish mark
				state.markNode(draggedNodeSeqNo, (copy) ? TreeViewState.MarkerType.COPY : TreeViewState.MarkerType.MOVE);
				
				// The paste goes to the selected node, so the drop target must be selected before
				// pasting.
				state.selectNode(targetNodeSeqNo);
				
				// paste as child, quiet
				state.pasteMarkedNodeToSelectedNode(true);
				
				try {
					// select the previously selected node again and prepare it for its view if such preparation is needed
					String selectedNodeSeqNo = tree.getNodeSeqNoByContent(savedSelectedNodeContent);
					if (selectedNodeSeqNo != null) {
						// If the reselected node is an explorer node, it is prepared for view
						// again so the right-hand panes match it.
						TreeViewNodeContent reselectedNodeContent = state.selectNode(selectedNodeSeqNo).getmNodeContent();
						if (reselectedNodeContent instanceof ExplorerTree.ExplorerTreeViewNodeContent) {
							((ExplorerTree.ExplorerTreeViewNodeContent)reselectedNodeContent).prepareNodeForView(session);
						}
					} // do nothing if that node no longer exists (selection will be the drop node, then)
				} catch (TreeViewTree.NodeNotFoundException e) {
					// do nothing if that node no longer exists (selection will be the drop node, then)
				}
			}
		}
	}

	/**
	 * Stores the top and bottom pane heights in ExplorerFrameState, with the user preferences from
	 * the session, and answers with a plain <ok/> string result. Heights that are not numbers are
	 * reported as invalid usage.
	 */
	private void setHorizontalSeparatorPosition(HttpServletRequest request, HttpServletResponse response,
			HttpSession session) throws InvalidUsageException, InternalServerException {
		try {
			ExplorerFrameState exfs = (ExplorerFrameState)LUIMain.getFromSessionSafely(session, ExplorerFrameState.SESSION_KEY);
			exfs.setHorizontalSeparatorPos(Integer.parseInt(LUIMain.getFromRequestSafely(request, PARAM_TOP_PANE_HEIGHT)),
					Integer.parseInt(LUIMain.getFromRequestSafely(request, PARAM_BOTTOM_PANE_HEIGHT)), PreferencesUser.getFromSession(session));
			AjaxActionBase.writeResultToResponse(response, new StringAjaxResult("<ok/>"));
		} catch (NumberFormatException e) {
			throw new InvalidUsageException();
		}
	}

	private void setVerticalSeparatorPosition(HttpServletRequest request, HttpServletResponse response,
			HttpSession session) throws InvalidUsageException, InternalServerException {
		try {
			// While the root node is selected the position is not stored, but the request still
			// answers ok.
			if (ExplorerTreeUtil.getTreeViewFromSession(session).getSelectedNodeType() != ExplorerTreeNodeType.ROOT) {
				ExplorerFrameState exfs = (ExplorerFrameState)LUIMain.getFromSessionSafely(session, ExplorerFrameState.SESSION_KEY);
				exfs.setVerticalSeparatorPos(
						Integer.parseInt(LUIMain.getFromRequestSafely(request, PARAM_VERTICAL_SEPARATOR_POS)), PreferencesUser.getFromSession(session));
			}
			AjaxActionBase.writeResultToResponse(response, new StringAjaxResult("<ok/>"));
		} catch (NumberFormatException e) {
			throw new InvalidUsageException();
		}
	}

	/**
	 * Decides from the raw action parameter, ignoring case, whether performInProperSyncBlock saves
	 * the explorer tree after the action. Open, close, select and the like are not saved here.
	 * Handlers that change nodes without being in this list, such as handleChangeDataSourceColor,
	 * save the tree themselves.
	 */
	private boolean isTreeSaveNeeded(HttpServletRequest request) {
		String action = request.getParameter("action");
		return "paste".equalsIgnoreCase(action) || "create".equalsIgnoreCase(action)
				|| "delete".equalsIgnoreCase(action) || "rename".equalsIgnoreCase(action) || "dragAndDrop".equalsIgnoreCase(action) || "dragAndDropCopy".equalsIgnoreCase(action);
	}

	/**
	 * Sends an Ajax system error with the given resource key and the errorConfirmForward=explorer
	 * hint. If writing the answer fails, the failure is only logged and notified, because the
	 * caller is already handling an error and has nothing else to return.
	 */
	private void writeErrorToAjaxResponse(String errorCode, HttpServletResponse response) {
		try {
			DataAjaxResult result = new DataAjaxResult();
			result.setSystemError(errorCode, "errorConfirmForward=explorer");
			AjaxActionBase.writeResultToResponse(response, result);
		} catch (InternalServerException e2) {
			LUIMain.sLogger.logAndNotify("Error writing to ajax response (original error code was:" + errorCode + ")\r\n" + Util.getStackTrace(e2));
		}
	}

	/**
	 * Always allows node integration for the explorer tree in the base class.
	 */
	@Override
	protected boolean isNodeIntegrationAllowed() {
		return true;
	}

	/**
	 * Asks the selected node's content to create its new child and returns the identifier that
	 * createNewChild gives. The content must accept more children, which is asserted only when
	 * assertions are enabled, and it is cast to the with-children content type. Having no
	 * selection is invalid usage.
	 */
	@Override
	protected String createNewNode(HttpServletRequest request, TreeViewState treeViewState, String newNodeParam) throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, InvalidUsageException, TreeViewNode.AddChildNotSupportedException, InternalServerException {
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		if (selectedNode == null) {
			throw new InvalidUsageException();
		}
		TreeViewNodeContent selectedNodeContent = selectedNode.getmNodeContent();
		assert selectedNodeContent.isNodeCapableOfMoreChildren() : "illegal node content";
		return ((ExplorerTree.ExplorerTreeViewNodeContentWithChildren)selectedNodeContent).createNewChild(request, treeViewState, newNodeParam);
	}

	@Override
	protected ActionForward prepareNodeForView(ActionMapping mapping, TreeViewState treeViewState) throws TreeViewTree.NodeNotFoundException, InternalServerException, InvalidUsageException {
		prepareNodeForView(treeViewState);

		return mapping.findForward("explorer");
	}

	/**
	 * Lets the selected explorer node content set up what it shows, using the session held by the
	 * tree view state. Having no selection is invalid usage.
	 */
	public static void prepareNodeForView(TreeViewState treeViewState) throws InvalidUsageException, InternalServerException, TreeViewTree.NodeNotFoundException {
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		if (selectedNode == null) {
			throw new InvalidUsageException();
		}
		TreeViewNodeContent selectedNodeContent = selectedNode.getmNodeContent();
		((ExplorerTree.ExplorerTreeViewNodeContent)selectedNodeContent).prepareNodeForView(treeViewState.getmSession());
	}

	/**
	 * Chooses the edit page for the selected node by its type. Reports go to the result period
	 * editor, data sources and hosted lists get dedicated preparation, and the other types forward
	 * to their edit menu's select-for-edit action. The node's display mode is reset to VIEW before
	 * the target is chosen. A type without an edit page is invalid usage.
	 */
	@Override
	protected ActionForward prepareNodeForEdit(ActionMapping mapping, HttpServletRequest request, TreeViewState treeViewState) throws ActionException, InternalServerException, InvalidUsageException {
		User user = (User) LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY);
		
		TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
		if (selectedNode == null) {
			throw new InvalidUsageException();
		}

		selectedNode.setmDisplayMode(TreeViewState.DisplayMode.VIEW);

		TreeViewNodeContent nodeContent = selectedNode.getmNodeContent();
		
		// prepare selected node for edit based on selected node type
		switch (((ExplorerTreeViewState)treeViewState).getSelectedNodeType()) {
		case USER_DEFINED_REPORT:
			return new ActionForward("/reports/resultPeriod_prepareForEdit.action");

		case REPORT_DATA_SOURCE:
			return prepareReportDataSourceForEdit((ReportDataSourceTreeNodeContent)nodeContent, request, mapping);

		case LIST:
			return prepareHostedListForEdit((HostedListBaseTreeNodeContent)nodeContent, request, mapping);
		
		case DATASET:
			return new ActionForward(DatasetEditMenu.getSelectForEditAction());

		case LOOKUP_TABLE:	
			return new ActionForward(SelectionListEditMenu.getSelectForEditAction(
					((LookupTableTreeNodeContent)nodeContent).getLookupTableSeqNo()));
	
		case TARGET_GROUP:	
			return new ActionForward(TargetGroupEditMenu.getSelectForEditAction());

		// A user template node holds either an expert template or a design stationery. Any content
		// that is not UserTemplateNodeContent is taken to be stationery.
		case USER_TEMPLATE:
			if (nodeContent instanceof UserTemplateNodeContent) {
				return new ActionForward(UserTemplateEditMenu.getSelectForEditAction(
						new TemplateCacheUtil.ZTypeAndSeqNo(
								TemplateCacheUtil.Type.EXPERT_TEMPLATE,
								((UserTemplateNodeContent)nodeContent).getTemplateSeqNo())));
			}
			return new ActionForward(UserTemplateEditMenu.getSelectForEditAction(
					new TemplateCacheUtil.ZTypeAndSeqNo(
							TemplateCacheUtil.Type.DESIGN_STATIONERY,
							((UserDesignStationeryNodeContent)nodeContent).getStationerySeqNo())));

		case DROP_IN:
			// Drop-ins and sender profiles are selected together with the user's scope ID.
			return new ActionForward(DropInEditMenu.getSelectForEditAction(
					((DropInTreeNodeContent)nodeContent).getDropInSeqNo(), user.getScopeID()));

		case SENDER_PROFILE:
			return new ActionForward(SenderProfileEditMenu.getSelectForEditAction(
					((SenderProfileTreeNodeContent)nodeContent).getSenderProfileSeqNo(), user.getScopeID()));

		default:
			throw new InvalidUsageException();
		}
	}

	/**
	 * Prepare a report data source for edit, which includes setting up the correct session state for the update action.
	 *
	 * @param nodeContent The selected node.
	 * @param request The request.
	 * @param mapping The mapping.
	 * @return The forward to the correct page (the entry page of the explorer if the report has been deleted).
	 * @throws InternalServerException if a problem has occurred.
	 * @throws ActionException if the user lacks the right to edit the report.
	 * @throws InvalidUsageException if a logical impossibility has been reached.
	 */
	private ActionForward prepareReportDataSourceForEdit(ReportDataSourceTreeNodeContent nodeContent, HttpServletRequest request, ActionMapping mapping) throws InternalServerException, ActionException, InvalidUsageException {
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute(User.SESSION_KEY);

		// check whether the user has edit_report right for the report of this data source
		int reportID = nodeContent.getReportID();
		Report report = LUIMain.getReportCache().getReport(reportID);
		if (report == null) {
			// report has been deleted in the meantime
			return mapping.findForward("explorer");
		}
		
		// The edit right is checked for this particular report. A refusal returns to the explorer
		// with an insufficient-rights error.
		if (!user.hasRightForReport(reportID, UserRightType.EDIT_REPORT)) {
			throw new ActionException(new ActionError("app.err.insufficientRights"), mapping.findForward("explorer"));
		}
		
		// The wizard is given the report's data source whose ID is stored in the selected node.
		DataSourceDefinitionAction.prepareSessionForDataSourceWizard(report.getDataSourceByID(nodeContent.getDataSourceID()), mapping, session);

		return mapping.findForward("reportDataSourceDefinition"); //$NON-NLS-1$
	}

	/**
	 * Prepare a hosted list for edit, which includes setting up the correct session state for the update action.
	 *
	 * @param nodeContent The selected node.
	 * @param request The request.
	 * @param mapping The mapping.
	 * @return The forward to the correct page (the entry page of the explorer if the list has been deleted).
	 * @throws InvalidUsageException if the list in the session does not belong to the selected node.
	 * @throws InternalServerException if a problem has occurred.
	 * @throws ActionException if the list is invalid or closed for administration.
	 */
	private ActionForward prepareHostedListForEdit(HostedListBaseTreeNodeContent nodeContent, HttpServletRequest request, ActionMapping mapping) throws InvalidUsageException, InternalServerException, ActionException {
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute(User.SESSION_KEY);

		ListContainer listContainer = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
		// Asserts, only with assertions enabled, that a lock on the session's list container is
		// already held.
		assert Sync.hasLock(listContainer);

		HostedListBase list = (HostedListBase)LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);
		// The list in the session must belong to the selected node. A mismatch means the session
		// and the tree disagree, and the request is rejected.
		if (!list.getmSeqNo().equals(nodeContent.getListSeqNo())) {
			throw new InvalidUsageException();
		}
		
		// Listserv lists get a write lock because their preparation syncs the header with
		// LISTSERV; recipient lists only need a read lock.
		try {
			// Make sure the list still exists, and get the relevant lock on the list.
			try (Sync.Lock listLock = list instanceof HostedListservList ?
						Sync.getWriteLock(list) :
						Sync.getReadLock(list)) {
				
				// Completion is not verified (IGNORE), so lists that are not completely defined
				// still reach the edit preparation.
				HostedListActionBase.verifyExists(list, CompletionVerification.IGNORE, ConversionVerification.NONE, mapping);
				
				if (list instanceof HostedListservList) {
					return prepareListservListForEdit(list, user, request, mapping);
				} else {
					return prepareRecipientListForEdit(list, user, session, mapping);
				}
			}
		} catch (HostedListActionBase.ListNowInvalidException e) {
			throw new ActionException(new ActionError("hosted.err.listInvalid"), mapping.findForward("explorer"));
		} catch (HostedListActionBase.ListNowClosedForAdminException e) {
			throw new ActionException(new ActionError("hosted.err.listNowClosedForAdmin"), mapping.findForward("explorer"));
		} catch (HostedListActionBase.ListHasBeenDeletedException e) {
			// A list that has been deleted in the meantime silently returns to the explorer page.
			return mapping.findForward("explorer");
		}
	}

	/**
	 * Builds a recipient list form from the list and its container and stores it in the session in
	 * place of any listserv form. It then sets the wizard up to edit an existing list. In single
	 * membership area mode the form's container columns start empty and the container's columns
	 * are joined into the list's; otherwise list and container columns stay separate.
	 */
	private ActionForward prepareRecipientListForEdit(HostedListBase list, User user, HttpSession session, ActionMapping mapping) throws InternalServerException {
		HostedListForm form = new HostedRecipientListForm(list.isEditingRestricted(), user, session);
		session.setAttribute("hostedRecipientListForm", form);
		session.removeAttribute("hostedListservListForm");
		
		ListContainer listContainer = list.getListContainer();
		
		// The container settings are filled before the list's own settings, and the column setup
		// below reads both.
		listContainer.modelToBean(form.getContainerSettings());
		
		list.modelToBean(form);
		
		if (list instanceof CustomizableObjectWithProfileFields) {
			form.readProfileFieldDisplayDetailsFrom((CustomizableObjectWithProfileFields)list);
		}
		
		boolean singleAreaMode = list.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE;
		if (singleAreaMode) {
			form.setmContainerUserColumns(new UserColumns());
			form.initializeNewUserColumnsAndDependingSettings(HostedUtil.joinUserColumns(list));
			form.getContainerSettings().readProfileFieldDisplayDetailsFrom(list.getListContainer());
		} else {
			form.setmContainerUserColumns(list.getListContainer().getmUserColumns());
			form.setmContainerNameColumnIndexes(list.getListContainer().getmNameColumnIndexes());
			form.initializeNewUserColumnsAndDependingSettings(list.getmUserColumns());
		}
		form.setListHasSubscribers(list.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION) > 0);
		form.defineConsentFieldAfterModelToBean();
		form.setListForSingleListContainer(singleAreaMode);
		form.setListContainerType(HostedListForm.ListContainerType.EXISTING);
		// The option to create columns by file upload is offered only in single area mode, and
		// only when the list defines its columns by import.
		form.setShowCreateColumnsViaFileUploadOption(singleAreaMode && list.ismDefineColumnsByImport());
		form.resetUserColumnEditIndex();
		form.validateInputValidationSettings(user);
		form.refreshAvailableSelectionLists(user);
		form.cleanupDerivationRulesWithSecondaryColumns();
		form.initSelectedTabIDs();
		// The wizard needs a leave-to-right call on the summary page and an enter-from-left call
		// on the finish page, and conversion between list types is switched off.
		form.setLeaveToRightCallNeededByPage(RecipientListWizardAction.SUMMARY_PAGE, true);
		form.setEnterFromLeftCallNeededByPage(RecipientListWizardAction.FINISH_PAGE, true);
		form.setConvertBetweenListTypes(false);
		
		return mapping.findForward("recipientListDetails");
	}
	
	/**
	 * Builds a listserv list form for editing. Restricted lists take their digest and index
	 * abilities from the stored header. A list that is not completely defined is filled from the
	 * stored model, unless its name is still tentative, in which case the rename page is shown.
	 * Complete listserv lists first sync their header with LISTSERV, and each connection failure
	 * becomes a specific user error. The column setup, custom settings tree and wizard calls are
	 * then prepared.
	 */
	@SuppressWarnings("deprecation")
	private ActionForward prepareListservListForEdit(HostedListBase list, User user, HttpServletRequest request,
			ActionMapping mapping) throws InternalServerException, ActionException {
		HttpSession session = request.getSession();
		
		HostedListservList listservList = null;
		if (list instanceof HostedListservList) {
			listservList = (HostedListservList)list;
		}
		
		HostedListservListForm listservListForm;
		if (list.isEditingRestricted()) {
			listservListForm = new HostedListservListForm(true, session, user);
			
			if (listservList != null) {
				// set digest and index settings
				listservListForm.setmModelAllowsDigest(listservList.getmListservListHeader().ismDigest());
				// Index is allowed only when digest is allowed and the header has an archive
				// interval; for example, digest on with interval NONE gives no index.
				listservListForm.setmModelAllowsIndex(
						listservList.getmListservListHeader().ismDigest() &&
						listservList.getmListservListHeader().getmArchiveIntervalType() != ListservListArchiveIntervalType.NONE);
			}
		} else {
			listservListForm = new HostedListservListForm(false, session, user);
		}
		
		listservListForm.setListHasSubscribers(list.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION) > 0);
		
		if (list instanceof CustomizableObjectWithListOptions) {
			listservListForm.readListOptionDisplayDetailsFrom((CustomizableObjectWithListOptions)list);
		}
		
		if (list instanceof CustomizableObjectWithProfileFields) {
			listservListForm.readProfileFieldDisplayDetailsFrom((CustomizableObjectWithProfileFields)list);
		}
		
		// Only one of the two list forms stays in the session at a time.
		session.setAttribute("hostedListservListForm", listservListForm);
		session.removeAttribute("hostedRecipientListForm");
		
		if (!list.isCompletelyDefined()) {
			try {
				// When the names table marks the list's name as tentative, the rename page is
				// returned instead of the editor.
				boolean tentative = HostedListservListNamesTable.get().isTentativeListName(
						list.getmSeqNo(), list.getListContainerSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION);

				if (tentative) {
					return prepareForRenameOfConflictingHostedListservList(mapping, session, list);
				}
			} catch (SQLException e) {
				throw new InternalServerException("Error preparing container tree node for edit", e);
			}
				
			ListContainer listContainer = list.getListContainer();
			
			listContainer.modelToBean(listservListForm.getContainerSettings());
			list.modelToBean(listservListForm);
		} else if (listservList != null) {
			try {
				ScopeLevelListservConnector connector = ScopeLevelListservConnector.getConnector(user);
				try {
					// The header is synced with TRANSFER_CHANGES before the form is filled, so the
					// form reflects the header as it stands after the sync.
					listservList.getAndSyncHeaderWithLISTSERV(connector, HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);

					listservList.getListContainer().modelToBean(listservListForm.getContainerSettings());
					listservList.modelToBean(listservListForm);
				} catch (ListservListHeaderParser.ZXIncompatibleListHeaderException e) {
					// On an incompatible header, the choice already made by the user is read from
					// headerHandleType. Without a valid choice, the page about the externally
					// changed header is returned.
					final IncompatibleHeaderHandleType action = Util.safeValueOf(IncompatibleHeaderHandleType.class, request.getParameter(PARAM_INCOMPATIBLE_LIST_HEADER_HANDLE_TYPE));
					if (action == null) {
						return mapping.findForward("headerChangedExternally");
					}
					// Overwriting fetches the current header text, makes its keyword values
					// compatible with the database values, fills the form from the model, and then
					// puts the adjusted header on the form.
					if (action == IncompatibleHeaderHandleType.OVERWRITE_INCOMPATIBLE_SETTINGS) {
						// allow incompatible values
						String listName = listservList.getLISTSERVListName();
						String headerText = connector.getListHeaderFromListAdminListserv(listName).getmHeader();
						ListservListHeaderParser headerParser = new ListservListHeaderParser(listName, headerText, connector.getmScopeHubSettings());
						headerParser.makeKeywordValuesCompatible(listservList.getDbmsKeywordValues());
						
						listservList.getListContainer().modelToBean(listservListForm.getContainerSettings());
						listservList.modelToBean(listservListForm);
						listservListForm.setListservListHeader(headerParser.getmListHeader(), true);
					} else {
						// Any other choice is not supported and raises Error.
						throw new Error("Unsupported list header action: " + action);
					}
				}
			} catch (ZXListNotFoundAtLISTSERVException e) {
				// fill the form from the stored model: the list does not exist at LISTSERV yet
				listservList.getListContainer().modelToBean(listservListForm.getContainerSettings());
				listservList.modelToBean(listservListForm);
			} catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e) {
				// Each LISTSERV failure from here on is logged with its stack trace to the
				// session's activity backlog and notified, then shown to the user as a specific
				// error.
				LUIMain.sLogger.logAndNotify(user, "Error when preparing hosted list for edit: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(new ActionError("app.err.listHeaderNotAcceptedByLISTSERV"));
			} catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e) {
				LUIMain.sLogger.logAndNotify(user, "Error when preparing hosted list for edit: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException("hosted.err", new ActionError("app.err.listHeaderNotAcceptedByLISTSERVBecauseLimitReached"));
			} catch (ListservConnection.MissingPostmasterPrivilegeException e) {
				LUIMain.sLogger.logAndNotify(user, "Error when preparing hosted list for edit: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(new ActionError("app.err.missingPostmasterPrivilege"));
			} catch (ListservConnection.MissingListservPasswordException e) {
				LUIMain.sLogger.logAndNotify(user, "Error when preparing hosted list for edit: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(new ActionError("app.err.noLISTSERVPassword"));
			} catch (ListservConnection.BadListservPasswordException e) {
				LUIMain.sLogger.logAndNotify(user, "Error when preparing hosted list for edit: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(new ActionError("app.err.incorrectLISTSERVPassword"));
			} catch (ListservConnection.ListservIOException | ListservConnection.BadListservCommandException e) {
				LUIMain.sLogger.logAndNotify(user, "Error when preparing hosted list for edit: " + Util.getStackTrace(e), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(new ActionError("app.err.unableToTalkToLISTSERV"));
			} catch (ZXConflictingListFoundException e) {
				// rename first - a conflicting list with the same name exists
				return prepareForRenameOfConflictingHostedListservList(mapping, session, list);
			} catch (ListservConnection.NoListservDefinedException e) {
				// This exception already carries the action exception to show to the user.
				throw e.getActionException();
			}
		}
		
		// prepare for wizard
		boolean singleAreaMode = list.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE;
		if (singleAreaMode) {
			listservListForm.setmContainerUserColumns(new UserColumns());
			listservListForm.initializeNewUserColumnsAndDependingSettings(HostedUtil.joinUserColumns(list));
			listservListForm.getContainerSettings().readProfileFieldDisplayDetailsFrom(list.getListContainer());
		} else {
			listservListForm.setmContainerUserColumns(list.getListContainer().getmUserColumns());
			listservListForm.setmContainerNameColumnIndexes(list.getListContainer().getmNameColumnIndexes());
			listservListForm.initializeNewUserColumnsAndDependingSettings(list.getmUserColumns());
		}
		
		listservListForm.defineConsentFieldAfterModelToBean();
		listservListForm.setListForSingleListContainer(singleAreaMode);
		listservListForm.setListContainerType(HostedListForm.ListContainerType.EXISTING);
		// File-upload column creation is never offered here, unlike in the recipient list form.
		listservListForm.setShowCreateColumnsViaFileUploadOption(false);
		listservListForm.resetUserColumnEditIndex();
		listservListForm.validateInputValidationSettings(user);
		listservListForm.refreshAvailableSelectionLists(user);
		listservListForm.cleanupDerivationRulesWithSecondaryColumns();
		listservListForm.initSelectedTabIDs();

		try {
			// A null list name suffix is replaced with an empty string before the custom settings
			// tree is refreshed with it.
			if (listservListForm.getmListnameSuffix() == null) {
				listservListForm.setmListnameSuffix("");
			}
			
			// Refreshes the values shown in the advanced options tree from the header, name,
			// suffix and cache scope now held by the form.
			listservListForm.getmCustomSettingsForm().updateAllDisplayValuesInCustomSettingsTree(
					listservListForm.getmAdvancedListOptionsTreeViewState().getmTree(),
					listservListForm.getmListservListHeader(),
					listservListForm.getmName(),
					listservListForm.getmListnameSuffix(),
					listservListForm.getmCacheScope());
		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Error preparing container tree node for edit", e);
		}
		
		listservListForm.setLeaveToRightCallNeededByPage(ListservListWizardAction.SUMMARY_PAGE, true);
		listservListForm.setEnterFromLeftCallNeededByPage(ListservListWizardAction.FINISH_PAGE, true);
		listservListForm.setConvertBetweenListTypes(false);
		
		return mapping.findForward("listservListDetails");
	}

	/**
	 * Fills a rename form from the list but clears its name so a new one must be entered, stores
	 * the form in the session and returns the rename page.
	 */
	private ActionForward prepareForRenameOfConflictingHostedListservList(ActionMapping mapping, HttpSession session, HostedListBase entry) throws InternalServerException {
		RenameHostedListservListForm renameForm = new RenameHostedListservListForm(session);
		entry.modelToBean(renameForm);
		renameForm.setmName("");
		
		session.setAttribute("renameHostedListservListForm", renameForm);
		return mapping.findForward("renameHostedListservList");
	}

	/**
	 * Refreshes the selected hosted list node from the given list. The selected node must hold
	 * HostedListWarehouseTreeNodeContent, since its content is cast to that type.
	 */
	public static void handleListChanges(TreeViewState treeViewState, HostedListBase list) {
		((HostedListWarehouseTreeNodeContent)treeViewState.getmSelectedNode().getmNodeContent()).update(list);
	}

	/**
	 * After an edit, refreshes the selected node's content from the entry in the session. A hosted
	 * list node is refreshed from the session's list and a dataset anchor from the session's list
	 * container; other nodes are left as they are.
	 */
	@Override
	protected void updateNodeLabel(HttpServletRequest request, TreeViewState treeViewState) {
		TreeViewNodeContent tvnc = treeViewState.getmSelectedNode().getmNodeContent();

		HttpSession session = request.getSession();
		if (tvnc instanceof HostedListWarehouseTreeNodeContent) {
			HostedListBase list = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);
			handleListChanges(treeViewState, list);
		} else if (tvnc instanceof DatasetTreeAnchorNodeContent) {
			((DatasetTreeAnchorNodeContent)tvnc).update((ListContainer)session.getAttribute(ListContainer.SESSION_KEY));
		}
	}

	/**
	 * Writes the data for an inline rename or naming dialog: the parent and node sequence numbers,
	 * the text to prefill and the action to send back. The prefill text is the given title or,
	 * when that is null, the node's current label, and it is written as CDATA.
	 */
	private static void writeAjaxResultForRename(HttpServletResponse response, String action, TreeViewState.SelectedNode selectedNode, String parentSeqNo, String title) throws InternalServerException {
		DataAjaxResult result = new DataAjaxResult();
		result.writeString(PARENT_NODE_SEQ_NO, parentSeqNo);
		result.writeString(SELECTED_NODE_SEQ_NO, selectedNode.getmNodeSeqNo());
		result.writeCData(OLD_NODE_NAME, title != null ? title : selectedNode.getmNodeContent().getmLabel(null));
		result.writeString(RENAME_ACTION, action);
		AjaxActionBase.writeResultToResponse(response, result);
	}
}
