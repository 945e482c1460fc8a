/*
 * Builds a "download" submenu for the report pane with three items that offer the shown system
 * report as PDF, XLS or CSV. Before display, the menu checks the session: it is visible only when
 * a report node is selected in the explorer tree and user preferences exist. A tab preference
 * chooses whether the menu refers to tracking statistics or to delivery statistics, and its
 * session result decides mIsResultReady. Each item then enables itself only when it is visible and
 * that flag is true, and sets its click script to a download call for its format.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.report.model.ReportsNodeContentBase;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The menu allowing to download the result of the system report
 * shown in the report pane.
 */
public class SystemReportDownloadMenu extends PulldownMenu {
	/**
	 * DOWNLOAD_PDF, DOWNLOAD_XLS and DOWNLOAD_CSV are the IDs that the three anonymous items
	 * return from getID.
	 */
	public static final String ID = "LUISystemReportDownloadMenu";
	public static final String DOWNLOAD_PDF = "downloadPDF";
	public static final String DOWNLOAD_XLS = "downloadXLS";
	public static final String DOWNLOAD_CSV = "downloadCSV";

	/**
	 * Indicates that the system report's result is ready for downloading.
	 */
	protected boolean mIsResultReady;


	/**
	 * Accepts the ID assigned to some underlying menu item
	 * by the parent pulldown menu.
	 */
	public SystemReportDownloadMenu(String parentMenuItemID) {
		super(null, // no comparator required
			"svg:menu.download", // text
			parentMenuItemID, // ID
			false); // it is not a top-level menu

		// Each item is an anonymous subclass, so it can read the enclosing menu's mIsResultReady
		// and call getDownloadScript; the action is empty because the click script triggers the
		// download.
		addItem(
			new MenuItem(
				"menu.report.downloadPDF", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				null, // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.downloadPDF", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DOWNLOAD_PDF;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);

					// mVisible and mEnabled here are the item's own fields. mIsResultReady is the
					// menu's value from its last prepareForDisplay. A disabled item keeps whatever
					// mOnClick it already had.
					mEnabled = mVisible && mIsResultReady;
					if (mEnabled)
						mOnClick = getDownloadScript(ReportDownloadFormat.PDF);
				}
			}
		);
		addItem(
			new MenuItem(
				"menu.report.downloadXLS", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				null, // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.downloadXLS", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DOWNLOAD_XLS;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);

					mEnabled = mVisible && mIsResultReady;
					if (mEnabled)
						mOnClick = getDownloadScript(ReportDownloadFormat.XLS);
                				}
			}
		);
		addItem(
			new MenuItem(
				"menu.report.downloadCSV", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				null, // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.downloadCSV", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DOWNLOAD_CSV;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					mEnabled = mVisible && mIsResultReady;
					if (mEnabled)
						mOnClick = getDownloadScript(ReportDownloadFormat.CSV);
					}
				}
		);
	}

	public String getID() {
		return ID;
	}

	public synchronized void prepareForDisplay(PageContext pageContext)
		throws InternalServerException {

		// Both flags are reset first, so a non-report node, missing preferences or an
		// InvalidUsageException leaves the menu hidden and its items disabled.
		mVisible = false;
		mIsResultReady = false;

		try {
			HttpSession session = pageContext.getSession();
			TreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
			PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);

			if (selectedNode != null
				&& selectedNode.getmNodeContent() instanceof ReportsNodeContentBase
				&& preferencesUser != null) {

				mVisible = true;
				// If no preference is stored, the default of true means the tracking statistics
				// tab counts as shown.
				boolean showTrackingStatisticsTab =
					preferencesUser.get(
						PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS,
						PreferencesUser.Entry.TAB_SHOWN,
						true);

				// For example, if the tab is hidden, the text changes to delivery statistics, and
				// the items become enabled only once a DeliveredRecipientsReportResult is stored
				// in the session.
				if (showTrackingStatisticsTab) {
					mTextKey = "menu.systemReport.downloadTrackingStatistics";
					mIsResultReady = session.getAttribute(
						TrackingStatisticsReportResult.SESSION_KEY) != null;
				} else {
					mTextKey = "menu.systemReport.downloadDeliveryStatistics";
					mIsResultReady = session.getAttribute(
						DeliveredRecipientsReportResult.SESSION_KEY) != null;
				}
			}
		} catch (InvalidUsageException e) {
		}

		// Items are prepared only when the menu is visible, so hidden menus skip their per-item
		// work.
		if (mVisible)
			super.prepareForDisplay(pageContext);
	}

	private String getDownloadScript(ReportDownloadFormat reportDownloadFormat) {
		// The format is inserted in its string form, and the trailing "return false;" stops the
		// browser from following the item's href after the script runs.
		return "jobStatisticsReportPane.downloadReport('" + reportDownloadFormat + "'); return false;";
	}
}
