package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.model.SystemTemplateNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The menu guarding page and explorer operation on system templates.
 */
public class SystemTemplateEditMenu extends PulldownMenu {
	public static final String ID = "LUISystemTemplateEditMenu";
	public static final String COPY = "copy";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";


	/**
	 * The {@linkplain SystemTemplateNodeContent#ismEnabled() state} of the underlying
	 * system template.
	 */
	private boolean mTemplateEnabled;


	/**
	 * Accepts the ID assigned to this menu by the parent menu.
	 */
	public SystemTemplateEditMenu(String parentMenuItemID) {
		super(null, // no comparator required
			null, // custom text
			parentMenuItemID, // ID
			true); // top-level menu

		addItem(
			new MenuItem(
				"menu.systemTemplate.enable", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"return enableContentTemplate(true);", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.unlock", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return ENABLE;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);

					// Narrows the visibility computed by super. The enclosing menu sets
					// mTemplateEnabled before preparing its items, so exactly one of enable and
					// disable is shown.
					mVisible = mVisible && !mTemplateEnabled;
					// The item is enabled exactly when it is visible.
					mEnabled = mVisible;
				}
			}
		);
		addItem(
			new MenuItem(
				"menu.systemTemplate.disable", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"return enableContentTemplate(false);", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.lock", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DISABLE;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);

					// Counterpart of the enable item: shown only for an enabled template.
					mVisible = mVisible && mTemplateEnabled;
					mEnabled = mVisible;
				}
			}
		);
		addItem(
			new PulldownMenuSeparator(ID) // parent ID
		);
		addItem(
			new MenuItem(
				"menu.systemTemplate.copy", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"markSelectedNodeForCopy(); return false;", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.copy", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return COPY;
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
			TreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();

			// Reset before the checks so that any unmet condition hides the menu.
			mVisible = false;
			// All four conditions must hold: the content templates right, the explorer page, a
			// selection, and a system template node. mTemplateEnabled is only refreshed when they
			// hold; otherwise it keeps its old value, which no item reads because nothing is
			// prepared.
			if (user.hasUserRight(UserRightType.CONTENT_TEMPLATES))
				if (pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null)
					if (selectedNode != null)
						if (selectedNode.getmNodeContent() instanceof SystemTemplateNodeContent) {
							mVisible = true;

							mTemplateEnabled =
								((SystemTemplateNodeContent) selectedNode.getmNodeContent()).ismEnabled();
						}
		} catch (InvalidUsageException e) {
			// A failing session or tree lookup hides the menu.
			mVisible = false;
		}

		if (mVisible)
			super.prepareForDisplay(pageContext);
	}
}
