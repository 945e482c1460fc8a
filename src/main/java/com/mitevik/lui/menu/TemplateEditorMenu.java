/*
 * Offers, inside the template editor, two script-driven items for uploading and downloading the
 * HTML part of a user template. Neither item has a visibility rule of its own. The menu-level
 * prepareForDisplay decides for both by checking the user's rights, the application area, a
 * page-context flag, the selected tree node and the template kept in the session. It prepares the
 * base menu only when every check passes.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class TemplateEditorMenu extends PulldownMenu {

	/**
	 * the ID of this menu.
	 */
	public static final String ID = "LUITemplateEditorMenu";

	/**
	 * Page-context attribute key; prepareForDisplay tests only whether some value is present under
	 * it, not what the value is.
	 */
	public static final String TEMPLATE_EDITOR_OPEN = "templateEditorOpen";
	
	public static final String HTML_PART_DOWNLOAD = "htmlPartDownload";
	public static final String HTML_PART_UPLOAD = "htmlPartUpload";

	public TemplateEditorMenu(String menuLabelTextKey) {
		super(null, null, menuLabelTextKey, true);
		MenuItem menuItem;


		// Upload is added before download, which fixes their order in the menu.
		menuItem = new MenuItem(
			"menu.templateEditor.htmlPartUpload",
			"",
			PulldownMenuItemBase.URLType.HREF,
			"templateEditor.uploadHTML(); return false",
			null,
			null,
			"svg:menu.uploadHTML",
			ID
		) {
			public synchronized String getID() { return HTML_PART_UPLOAD; }
		};
		addItem(menuItem);
		menuItem = new MenuItem(
			"menu.templateEditor.htmlPartDownload",
			"",
			PulldownMenuItemBase.URLType.HREF,
			"templateEditor.downloadHTML(); return false",
			null,
			null,
			"svg:menu.downloadHTML",
			ID
		) {
			public synchronized String getID() { return HTML_PART_DOWNLOAD; }
		};
		addItem(menuItem);
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts.PulldownMenu#getID()
	 */
	public String getID() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts.PulldownMenu#prepareForDisplay(javax.servlet.jsp.PageContext)
	 */
	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
		HttpSession session = pageContext.getSession();
		try {
			User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			TreeViewState.SelectedNode selectedNode = ExplorerTreeUtil.getTreeViewFromSession(session).getmSelectedNode();
			Template template = (Template)session.getAttribute(Template.SESSION_KEY);
			// The && chain short-circuits, so selectedNode is null-checked before its content is
			// read, and the instanceof test rejects a missing session template before
			// getmContentType is called. Example: a user template with HTML content, selected in
			// CONTENT_TEMPLATE with the editor open, shows the menu; any other content type hides
			// it.
			mVisible =
				!user.isAdmin() &&
				user.hasUserRight(UserRightType.CONTENT_TEMPLATES) &&
				ApplicationArea.get(session) == ApplicationArea.CONTENT_TEMPLATE &&
				pageContext.getAttribute(TEMPLATE_EDITOR_OPEN) != null &&
				selectedNode != null &&
				selectedNode.getmNodeContent() instanceof UserTemplateNodeContent &&
				template instanceof UserTemplate &&
				template.getmContentType() == TemplateContentType.HTML; 
		} catch (InvalidUsageException e) {
			mVisible = false;
		}
		// The base menu is prepared only for a visible menu.
		if (mVisible) { super.prepareForDisplay(pageContext); }
	}

}
