package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.ResultDisplaySettings;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Represents a node in the explorer tree that leads to a particular report data source.
 */
public class ReportDataSourceTreeNodeContent
	extends NodeContent
	implements
	ExplorerTree.RenameableExplorerTreeViewNodeContent,
	ExplorerTree.ExplorerTreeViewNodeContent
{
	/**
	 * Serialized form: fields and their types must stay stable for stored trees to deserialize.
	 */
	private static final long serialVersionUID = 1596607115060339523L;

	/** @serial ID of report in which this data source is referenced */
	private int mReportID;

	/** @serial ID of the data source within the report */
	private String mDataSourceID;

	/**
	 * @serial index of the data source within the report
	 * <b>Should never be used to access data source in the report, use mDataSourceID instead.</b> Only used
	 * for management of node compare attributes, which are required to be unique within parent node
	 * (i.e. report, in this case).
	 */
	private int mDataSourceIndex;

	/** @serial */
	private String mName;

	/** @serial */
	private Color mColor;

	//////////////////////////////////////////////////////////////////////////

	private ReportDataSourceTreeNodeContent(int aReportID, int aDataSourceIndex, String aDataSourceID, String aName, Color aColor) {
		mReportID = aReportID;
		mDataSourceIndex = aDataSourceIndex;
		mDataSourceID = aDataSourceID;
		mName = aName;
		mColor = aColor;
	}

	/**
	 * Create a new node content to represent specified data source in specified report.
	 * 
	 * @param aReportID Report ID of the report in which the data source is referenced.
	 * @param aDataSourceIndex Index of the data source within the report.
	 * @param aDataSource Data source that this node represents.
	 */
	public ReportDataSourceTreeNodeContent(int aReportID, int aDataSourceIndex, ReportDataSource aDataSource) {
		this(aReportID, aDataSourceIndex, aDataSource.getmID(), aDataSource.getmName(), aDataSource.getmColor());
	}

	/**
	 * Create a node content that refers to a data source by its ID only, without index, name or color.
	 * 
	 * @param aReportID Report ID of the report in which the data source is referenced.
	 * @param aDataSourceID ID of the data source that is referenced from the report.
	 */
	public ReportDataSourceTreeNodeContent(int aReportID, String aDataSourceID) {
		// Index is -1 and name and color are null until update() is called, so getmLabel returns
		// null meanwhile.
		this(aReportID, -1, aDataSourceID, null, null);
	}

	//////////////////////////////////////////////////////////////////////////

	public boolean hasContextMenu() {
		return true;
	}

	public boolean isNodeAllowedForDrag() {
		return true;
	}

	public boolean isDoubleClickStartsEdit() {
		return true;
	}

	public int getReportID() {
		return mReportID;
	}

	public void setReportID(int aNewValue) {
		mReportID = aNewValue;
	}

	public int getDataSourceIndex() {
		return mDataSourceIndex;
	}

	public void setDataSourceIndex(int aNewValue) {
		mDataSourceIndex = aNewValue;
	}

	public String getDataSourceID() {
		return mDataSourceID;
	}

	public String getName() {
		return mName;
	}

	public Color getColor() {
		return mColor;
	}

	public void makeCompareAttributeUniqueInParent(TreeViewNode aCurrentNode, TreeViewNode aParentNode, HttpSession aSession, boolean aCheckGroup) {
		// the compare attribute is derived from the data source index, which is kept unique
		// by the code that adjusts data source indexes
	}

	/**
	 * Updates the state of this node so that it reflects the current state of the data source
	 * in the report.
	 * 
	 * @param aReportID New ID of the report where the data source is located. IMPORTANT!!!
	 *            Do not assume that it will be same as reportID that was referenced in the node before
	 *            this call. It might not be same, in case the node is being copied to another report.
	 * @param aDataSourceIndex Index of the data source within the report.
	 * @param aDataSource Data source whose state the node takes over.
	 */
	public void update(int aReportID, int aDataSourceIndex, ReportEventDataSource aDataSource) {
		mReportID = aReportID;
		mDataSourceIndex = aDataSourceIndex;
		mDataSourceID = aDataSource.getmID();
		mName = aDataSource.getmName();
		mColor = aDataSource.getmColor();
	}

	/**
	 * Takes the global gatekeeper first, then the report write lock, the same order as
	 * doAfterRemoveNode. A report already gone from the cache is ignored.
	 */
	public void doBeforeRemoveNode(HttpSession aSession, String aNodeIdentifier) throws InternalServerException {
		try (Gatekeeper lock = LUIMain.GATEKEEPER.enter()) {
			Report report = LUIMain.getReportCache().getReport(mReportID);
			if (report == null) {
				return;
			}
			try (Sync.Lock reportLock = Sync.getWriteLock(report)) {
				report.removeDataSourceByID(mDataSourceID);
				// Cached results of the whole report are dropped, since they were built with the
				// removed data source.
				report.resetAfterDataSourcesChange();
				if (aSession != null) {
					ExplorerReportResultsManager resultsManager = (ExplorerReportResultsManager) aSession
							.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
					if (resultsManager != null) {
						resultsManager.removeReportResult(report.getReportID(), null);
					}
				}
			}
		}
	}

	/**
	 * Runs once the node is gone, so indexes can be renumbered over the remaining siblings;
	 * makeCompareAttributeUniqueInParent relies on this to keep compare attributes unique.
	 */
	public void doAfterRemoveNode(TreeViewTree aTree, String aNodeIdentifier, HttpSession aSession) throws InternalServerException {
		try (Gatekeeper lock = LUIMain.GATEKEEPER.enter()) {
			Report report = LUIMain.getReportCache().getReport(mReportID);
			if (report == null) {
				return;
			}
			try (Sync.Lock reportLock = Sync.getWriteLock(report)) {
				// The tree must be a ReportFolderTree, otherwise this cast throws
				// ClassCastException.
				ReportFolderTree tree = (ReportFolderTree) aTree;
				tree.adjustDataSourceIndexes(report);
				if (aSession != null) {
					// With one data source left, it becomes the visible one.
					if (report.getDataSourceCount() == 1) {
						// Make the remaining data source the visible one.
						ResultDisplaySettings.showDataSource(mReportID, report.getFirstDataSourceID(), aSession);
					}
				}
			}
		}
	}

	public void deleteReferencedObjects(HttpSession aSession) throws InternalServerException, TreeViewNode.InnerContentException {
		// nothing
	}

	public boolean isNodeAllowedForCopy() {
		return true;
	}

	public boolean isNodeAllowedForCopySubTree() {
		return true;
	}

	public void copyInnerContentToNewNode(HttpSession aSession, TreeViewTree aTree, String aOldNodeIdentifier, TreeViewNode aTempNodeWithNewIdentifier,
			String aNewNodeParentIdentifier) throws InternalServerException, InvalidUsageException {

		ReportCache cache = LUIMain.getReportCache();
		Report oldReport = cache.getReport(this.mReportID);
		ReportDataSourceTreeNodeContent newNodeContent = (ReportDataSourceTreeNodeContent) aTempNodeWithNewIdentifier.getmContent();
		try {
			// The new report ID is taken from the content of the new node's parent.
			ReportTreeNodeContent newNodeParentContent = (ReportTreeNodeContent) aTree.getNodeContent(aNewNodeParentIdentifier);
			Integer newReportID = newNodeParentContent.getReportId();
			Report newReport = cache.getReport(newReportID);
			// If either report is missing from the cache, the new node's content is left
			// unchanged.
			if ((oldReport != null) && (newReport != null)) {
				// If the parent's getSeqNoOfParent() is null, only the report ID is redirected and
				// no data source is copied; otherwise a copy is added to the new report.
				if (aTree.getValidatedNode(aNewNodeParentIdentifier).getSeqNoOfParent() == null) {
					newNodeContent.setReportID(newReportID);
				} else {
					ReportEventDataSource oldDataSource = oldReport.getDataSourceByID(mDataSourceID);

					// The new data source is a copy of the original one, with a name made unique
					// within the new report.
					try (Sync.Lock irl = Sync.getWriteLock(newReport)) {
						ReportEventDataSource newDataSource = new ReportEventDataSource(newReport.makeNameUnique(oldDataSource.getmName(), LUIMain
								.getBundle(aSession)), oldDataSource);
						newReport.addDataSource(newDataSource);
						newReport.resetAfterDataSourcesChange();
						// Index is the last position after the add, e.g. 3 data sources after
						// adding gives index 2.
						newNodeContent.update(newReportID, newReport.getDataSourceCount() - 1, newDataSource);
						ExplorerReportResultsManager resultsManager = (ExplorerReportResultsManager) LUIMain.getFromSessionSafely(aSession,
								ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
						resultsManager.removeReportResult(newReportID, null);
					}
				}
			}

		} catch (TreeViewTree.NodeNotFoundException ex) {
			// The parent identifier comes from the caller, so a missing node is not treated as
			// recoverable.
			throw new Error("Not supposed to happen", ex);
		}
	}

	public boolean isNodeAllowedForMove() {
		return true;
	}

	public boolean isNodeCapableOfMoreChildren() {
		return false;
	}

	public int getOrderValue() {
		return 1;
	}

	/**
	 * A data source node may only sit directly under a report node.
	 */
	public void validateConsistencyWithParentContent(TreeViewNodeContent aParent) throws TreeViewNode.ChildInvalidInParentException {
		if (!(aParent instanceof ReportTreeNodeContent)) {
			throw new TreeViewNode.ChildInvalidInParentException(aParent);
		}
	}

	/**
	 * Checks run in order: the session report must be this node's report, then the report and data
	 * source must still exist, and rights are checked last. Null means the node may be viewed.
	 */
	public String verifyNodeReferencesBeforeView(HttpSession aSession) throws InvalidUsageException, InternalServerException {
		Report reportInSession = (Report) LUIMain.getFromSessionSafely(aSession, Report.SESSION_KEY_REPORT);

		if (!reportInSession.getReportID().equals(mReportID)) { // Should not happen
			throw new InvalidUsageException();
		} else if (LUIMain.getReportCache().getReport(mReportID) == null) {
			return ExplorerTreeUtil.getTreeViewFromSession(aSession).handleDeletedNode();
		} else if (reportInSession.getDataSourceByID(mDataSourceID) == null) {
			return ExplorerTreeUtil.getTreeViewFromSession(aSession).handleDeletedNode();
		}

		User user = (User) LUIMain.getFromSessionSafely(aSession, User.SESSION_KEY);
		if (!user.hasRightForReport(mReportID, UserRightType.EXECUTE_REPORT)) {
			return ExplorerTreeUtil.getTreeViewFromSession(aSession).handleInsufficientRights();
		}

		return null;
	}

	public void prepareExplorerFramePanes(User aUser, ExplorerFrameState aState) {
		aState.setTopRightPane(ExplorerPaneContents.REPORT_DATASOURCE);
		aState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	public Sync.ReadWriteTarget prepareNodeForView(HttpSession aSession) throws InternalServerException, InvalidUsageException,
			TreeViewTree.NodeNotFoundException {
		Report report = LUIMain.getReportCache().getReport(mReportID);
		if (report == null) {
			throw new TreeViewTree.NodeNotFoundException();
		} else {
			// Stores the report under the same key that verifyNodeReferencesBeforeView reads back.
			aSession.setAttribute(Report.SESSION_KEY_REPORT, report);
			ApplicationArea.set(aSession, ApplicationArea.REPORT);
			return null;
		}
	}

	public String toExplorerTreeJavaScriptProperties() {
		// Empty child type list matches isNodeCapableOfMoreChildren returning false.
		return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"" + ",\"supportedChildTypes\" : []" + ",\"datasetSeqNo\" : null";
	}

	public String getmLabel(ResourceBundle aBundle) {
		return mName;
	}

	public String getImageKey(TreeViewState aState, String aNodeIdentifier) {
		return "svg:tree.reportEntry";
	}

	/**
	 * Key is report ID, a colon, then the index zero-padded to five digits, e.g. report 42, index
	 * 3 gives "42:00003". Padding keeps string order equal to numeric order for indexes 0 to
	 * 99999. Index -1 (ID-only constructor) gives "42:000-1".
	 */
	public String getCompareAttribute() {

		// Indexes above 99999 get no padding, so string order then stops matching numeric order.
		StringBuilder builder = new StringBuilder(Integer.toString(mDataSourceIndex));
		while (builder.length() < 5) {
			builder.insert(0, '0');
		}
		builder.insert(0, ':');
		builder.insert(0, mReportID);
		return builder.toString();
	}

	public Object clone() {
		return new ReportDataSourceTreeNodeContent(mReportID, mDataSourceIndex, mDataSourceID, mName, mColor);
	}

	/**
	 * Only report ID and data source ID count, so an ID-only instance equals a fully populated one
	 * for the same data source.
	 */
	public boolean equals(Object aObject) {
		if (!(aObject instanceof ReportDataSourceTreeNodeContent)) {
			return false;
		}
		ReportDataSourceTreeNodeContent otherObject = (ReportDataSourceTreeNodeContent) aObject;
		return (otherObject.mReportID == mReportID) && Util.areObjectsEqual(otherObject.mDataSourceID, mDataSourceID);
	}

	public void rename(String aNewName, User aUser, HttpSession aSession, boolean aPlainRename) throws ExplorerTree.UnableToRenameException,
			TreeViewTree.NodeNotFoundException, InternalServerException, ExplorerTree.InvalidEmptyNameException {
		try {
			Report report = LUIMain.getReportCache().getReport(getReportID());
			if (report == null) {
				throw new TreeViewTree.NodeNotFoundException();
			} else {
				// Name uniqueness and empty names are rejected by the report and turned into
				// explorer alerts below.
				ReportEventDataSource dataSource = report.renameDataSource(getDataSourceID(), aNewName);
				if (dataSource == null) {
					throw new TreeViewTree.NodeNotFoundException();
				} else {
					ExplorerReportResultsManager resultsManager = (ExplorerReportResultsManager) aSession
							.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
					if (resultsManager != null) {
						resultsManager.updateDataSourceName(report.getReportID(), getDataSourceID(), aNewName);
					}
					// Keeps the index and takes the report ID from the report itself, so the node
					// mirrors the renamed data source.
					this.update(report.getReportID(), getDataSourceIndex(), dataSource);
				}
			}
		} catch (Report.DataSourceTitleNotUniqueException ex) {
			throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.dataSourceWithSameNameAlreadyExists", aNewName);
		} catch (CacheBase.InvalidEmptyEntryNameException ex) {
			throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.dataSourceNameNotSupplied");
		}
	}

	public void changeColor(Color aNewColor, HttpSession aSession) throws TreeViewTree.NodeNotFoundException, InternalServerException {
		Report report = LUIMain.getReportCache().getReport(getReportID());
		if (report == null) {
			throw new TreeViewTree.NodeNotFoundException();
		} else {
			ReportEventDataSource dataSource = report.changeDataSourceColor(getDataSourceID(), aNewColor);
			if (dataSource == null) {
				throw new TreeViewTree.NodeNotFoundException();
			} else {
				ExplorerReportResultsManager resultsManager = (ExplorerReportResultsManager) aSession
						.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
				if (resultsManager != null) {
					resultsManager.updateDataSourceColor(report.getReportID(), getDataSourceID(), aNewColor);
				}
				// As in rename, the node takes over the changed data source state and keeps its
				// index.
				this.update(report.getReportID(), getDataSourceIndex(), dataSource);
			}
		}
	}
}
