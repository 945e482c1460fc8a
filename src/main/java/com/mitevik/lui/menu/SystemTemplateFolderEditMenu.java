package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The menu guarding the operations on system template folders.
 */
public class SystemTemplateFolderEditMenu extends PulldownMenu {
	public static final String ID = "LUISystemTemplateFolderEditMenu";
	/**
	 * These IDs are the same strings as the single-template menu's ENABLE and DISABLE, and the
	 * items run the same enableContentTemplate script.
	 */
	public static final String ENABLE_ALL_TEMPLATES = "enable";
	public static final String DISABLE_ALL_TEMPLATES = "disable";


	/**
	 * Accepts the ID assigned to this menu by the parent menu.
	 */
	public SystemTemplateFolderEditMenu(String parentMenuItemID) {
		super(null, // no comparator required
			null, // custom text
			parentMenuItemID, // ID
			true); // top-level menu

		addItem(
			new MenuItem(
				"menu.systemTemplateFolder.enable", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"return enableContentTemplate(true);", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.unlock", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return ENABLE_ALL_TEMPLATES;
				}
			}
		);
		addItem(
			new MenuItem(
				"menu.systemTemplateFolder.disable", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"return enableContentTemplate(false);", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.lock", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DISABLE_ALL_TEMPLATES;
				}
			}
		);
	}

	public String getID() {
		return ID;
	}

	public synchronized void prepareForDisplay(PageContext pageContext)
		throws InternalServerException {

		try {
			HttpSession session = pageContext.getSession();
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
			ExplorerTreeNodeType nodeType = treeViewState.getSelectedNodeType();

			// Shown only to users with the content templates right, and only on the system
			// template parent node.
			mVisible = user.hasUserRight(UserRightType.CONTENT_TEMPLATES)
				&& (nodeType == ExplorerTreeNodeType.SYSTEM_TEMPLATE_PARENT);
		} catch (InvalidUsageException e) {
			// A failing session or tree lookup hides the menu.
			mVisible = false;
		}

		if (mVisible)
			super.prepareForDisplay(pageContext);
	}
}
