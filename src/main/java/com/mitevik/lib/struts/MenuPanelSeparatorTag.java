package com.mitevik.lib.struts;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * This class will display a separator within a menu or submenu.
 *
 */
public class MenuPanelSeparatorTag
extends MenuPanelItemBaseTag
{
	private String mId;

	public int doStartTag() {
		return SKIP_BODY;
	}

	public int doEndTag()
	throws JspException {
		//find the id of this item
		final MenuPanelTag parent = (MenuPanelTag) getParent();
		// The count is read before this separator is added. For example, with three items already
		// registered the ID is "separator.3", so IDs follow position.
		mId = "separator." + parent.getMenuItemCount();
		parent.addMenuItem(this);

		return EVAL_PAGE; //continue processing page
	}

	/**
	 * @return the ID of the item in the DOM tree
	 */
	@Override
	public String getItemId() {
		return mId;
	}

	@Override
	public boolean hasIcon() {
		return false;
	}

	@Override
	public void writeItem(final String uniqueIdSuffix, final MenuPanelTag menuPanel, final EnumSet<MenuPanelTag.Column> columns)
	throws JspException {
		// Falls back to "pulldownMenuSeparator" when the panel sets no class.
		final String menuSeparatorClass = (menuPanel.getSeparatorClass() != null) ? menuPanel.getSeparatorClass() : "pulldownMenuSeparator";
		// One cell spans all columns. For example, three columns give colspan="3"; with a single
		// column the attribute is left out.
		final String colspan = (columns.size() > 1) ? " colspan=\"" + columns.size() + "\"" : "";

		try {
			final JspWriter out = pageContext.getOut();

			out.println("<tr id=\"" + mId + uniqueIdSuffix + "\" style=\"line-height:1px\">");
			out.println("<td class=\"" + menuSeparatorClass + "\" style=\"height:1px\"" + colspan + "></td>");
			out.println("</tr>");
		} catch (final IOException ex) {
			throw new JspException("IOException in PopupMenuItemTag End: " + ex);
		}
	}
}
