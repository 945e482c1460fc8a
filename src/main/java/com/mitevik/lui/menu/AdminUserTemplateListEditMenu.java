/*
 * Builds the admin pulldown menu for the content template list, with download, change-owner and
 * delete items. The outer prepareForDisplay reads the user, the application area and the selected
 * templates from the session. It stores the selection count and the single selected number in
 * fields that the item overrides then read, so it must run before the items are prepared.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.servlet.DownloadServlet;
import com.mitevik.lui.templates.model.AdminTemplateList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class AdminUserTemplateListEditMenu
	extends PulldownMenu
{
	public static final String ID = "LUIAdminUserTemplateListEditMenu";
	public static final String DOWNLOAD = "download";
	public static final String CHANGE_OWNER = "changeOwner";
	public static final String DELETE = "delete";

	/**
	 * Sequence number of the one selected template, or null when several are selected.
	 */
	private String mTemplateSeqNo;
	/**
	 * Number of selected templates. The delete item uses it to choose its confirmation wording.
	 */
	private int mSelectedTemplateCount;

	public AdminUserTemplateListEditMenu(String textKey)
	{
		super(null,null,textKey,true);
		addItem
			(
			new MenuItem
				(
				"menu.adminTemplateList.download",null,
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.download",ID
				)
				{
					public synchronized String getID()
					{
						return DOWNLOAD;
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// Download is visible and enabled only for a single selection. For
						// example, with three templates selected, mTemplateSeqNo is null and the
						// item is hidden.
						mVisible = mEnabled = mVisible && (mTemplateSeqNo != null);
						if (mVisible)
						{
							mAction =
								"/download?type=" + DownloadServlet.DownloadType.TEMPLATE + "&no=" + mTemplateSeqNo;
							mActionURL = null;
						}
					}
				}
			);
		addItem
			(
			new MenuItem
				(
				"menu.adminTemplateList.changeOwner",
				"/templates/adminTemplateList_showOwnerChangePage.action",
				PulldownMenuItemBase.URLType.PAGE,
				"showBusy()",null,null,"svg:menu.changeOwnerTemplate",ID
				)
				{
					public synchronized String getID()
					{
						return CHANGE_OWNER;
					}
				}
			);
		addItem
			(
			new MenuItem
				(
				"menu.adminTemplateList.delete",
				"/templates/adminTemplateList_deleteSelectedObjects.action",
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.deleteTemplate",ID
				)
				{
					public synchronized String getID()
					{
						return DELETE;
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						if (mVisible)
						{
							final String textKey;
							// Exactly one selection uses the singular question. Any other count
							// uses the plural.
							if (mSelectedTemplateCount == 1)
								textKey = "menu.adminTemplateList.query.deleteSingle";
							else
								textKey = "menu.adminTemplateList.query.deleteMultiple";
							// The localized question is encoded for JavaScript so that quotes in
							// the text cannot break the string literal. If the user cancels,
							// confirm returns false and the click is stopped.
							mOnClick = "return showBusyIf(confirm('"
								+ Util.encodeStringForJavaScript(LUIMain.getBundle(pageContext.getSession()).getString(textKey))
								+ "'))";
						}
					}
				}
			);
	}

	public String getID()
	{
		return ID;
	}

	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
	{
		try
		{
			HttpSession session = pageContext.getSession();
			ApplicationArea area = ApplicationArea.get(session);
			User user = (User) LUIMain.getFromSessionSafely(session,User.SESSION_KEY);
			AdminTemplateList templateList =
				(AdminTemplateList) LUIMain.getFromSessionSafely(session,AdminTemplateList.SESSION_KEY);
			mSelectedTemplateCount = templateList.getSelectedObjectCount();
			// The menu is visible only for an admin in the template area with at least one
			// template selected.
			mVisible = user.isAdmin() && (area == ApplicationArea.CONTENT_TEMPLATE) && (mSelectedTemplateCount > 0);
			if (mVisible)
				mTemplateSeqNo =
					(mSelectedTemplateCount == 1)? templateList.getSelectedObjects().first() : null;
		}
		catch (InvalidUsageException ex)
		{
			// If the session lookups throw InvalidUsageException, the menu is hidden instead of
			// failing the page.
			mVisible = false;
		}
		// When the menu is hidden, the base preparation is skipped.
		if (mVisible)
			super.prepareForDisplay(pageContext);
	}
}
