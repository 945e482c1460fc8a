package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.ReportsNodeContentBase;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The menu guarding page and explorer operations on system reports.
 */
public class SystemReportEditMenu extends PulldownMenu {
	public static final String ID = "LUISystemReportEditMenu";
	public static final String WEEKLY_TRACKING_NOTIFICATION = "weeklyTrackingNotification";


	/**
	 * Accepts the ID assigned to this menu by the parent menu
	 * and the accessing user.
	 */
	protected SystemReportEditMenu(User user, String parentMenuItemID) {
		super(null, // no comparator required
			null, // custom text
			parentMenuItemID, // ID
			true); // top-level menu

		// The download submenu is nested under this menu's ID.
		addItem(new SystemReportDownloadMenu(ID));

        // the development items are only added when assertions are enabled
        assert (addDevelopmentMenuItem(user));
	}

	/**
	 * Always returns true, so the assert never fails. The call exists only to add the items when
	 * assertions are enabled. Even then they are added only in a development environment and only
	 * for a non-admin user.
	 */
	private boolean addDevelopmentMenuItem(User user) {
		if (DevelopmentUtilLib.isDevelopmentEnvironment() && user != null && !user.isAdmin()) {
            addItem(new PulldownMenuSeparator(ID));

            addItem(
                new MenuItem(
                    "menu.mailJobs.weeklyTrackingStatisticsNotification", // text
                    "/triggerNotification_weeklyTrackingStatisticsNotification.action", // action
                    PulldownMenuItemBase.URLType.PAGE, // URL type
                    "showBusy()", // on-click script
                    null, // image
                    null, // mouse-over image
                    null, // SVG icon
                    ID // parent ID
                    ) {
                    public synchronized String getID() {
                        return WEEKLY_TRACKING_NOTIFICATION;
                    }
                }
            );
        }
		return true;
	}

	public String getID() {
		return ID;
	}

	public synchronized void prepareForDisplay(PageContext pageContext)
		throws InternalServerException {

		try {
			HttpSession session = pageContext.getSession();

			// check the tree view and the application area
			TreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
			TreeViewNodeContent content = (selectedNode == null) ? null : selectedNode.getmNodeContent();

			// Hidden in the JOB area and unless a report node is selected. A null selection yields
			// null content, which fails the instanceof check.
			mVisible =
				(ApplicationArea.get(session) != ApplicationArea.JOB)
				&& (content instanceof ReportsNodeContentBase);
		} catch (InvalidUsageException e) {
			// A failing session or tree lookup hides the menu instead of propagating.
			mVisible = false;
		}

		if (mVisible)
			super.prepareForDisplay(pageContext);
	}
}
