/*
 * Builds an admin-only pulldown menu for the target group list, with a change owner item and a
 * delete item. The menu's prepareForDisplay reads the user, the application area and the target
 * group list from the session. It stores the number of selected groups in a field and decides
 * visibility from those values. The delete item later reads that count to choose a singular or
 * plural confirmation text. The menu shows only for an admin user in the target group area with at
 * least one group selected.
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
import com.mitevik.lui.targetGroups.model.AdminTargetGroupList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class AdminTargetGroupListEditMenu
	extends PulldownMenu
{
	public static final String ID = "LUIAdminTargetGroupListEditMenu";
	public static final String CHANGE_OWNER = "changeOwner";
	public static final String DELETE = "delete";

	/**
	 * Number of selected target groups from the most recent prepareForDisplay call, and zero
	 * before the first one. The delete item reads it when building its confirmation, so it
	 * reflects the last menu preparation.
	 */
	private int mSelectedTargetGroupsCount;

	public AdminTargetGroupListEditMenu(String textKey)
	{
		super(null,null,textKey,true);
		addItem
			(
			new MenuItem
				(
				"menu.adminTargetGroupList.changeOwner",
				"/targetGroups/adminTargetGroupList_showOwnerChangePage.action",
				PulldownMenuItemBase.URLType.PAGE,
				"showBusy()",null,null,"svg:menu.changeOwnerTargetGroup",ID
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
				"menu.adminTargetGroupList.delete",
				"/targetGroups/adminTargetGroupList_deleteSelectedObjects.action",
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.deleteTargetGroup",ID
				)
				{
					public synchronized String getID()
					{
						return DELETE;
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// The confirm handler is built only while the item is still visible after
						// base preparation. A count of 1 picks the deleteSingle text, and a count
						// of 2 or more picks deleteMultiple.
						if (mVisible)
						{
							final String textKey;
							if (mSelectedTargetGroupsCount == 1)
								textKey = "menu.adminTargetGroupList.query.deleteSingle";
							else
								textKey = "menu.adminTargetGroupList.query.deleteMultiple";
							// The bundle text is escaped with encodeStringForJavaScript because it
							// sits inside a single-quoted JavaScript literal. The handler returns
							// whatever showBusyIf gives for the confirm result.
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
			User user = (User) LUIMain.getFromSessionSafely(session,User.SESSION_KEY);
			ApplicationArea area = ApplicationArea.get(session);
			mSelectedTargetGroupsCount =
			    ((AdminTargetGroupList) LUIMain.getFromSessionSafely(session,AdminTargetGroupList.SESSION_KEY))
			    .getSelectedObjectCount();
			mVisible = user.isAdmin() && (area == ApplicationArea.TARGET_GROUP) && (mSelectedTargetGroupsCount > 0);
		}
		catch (InvalidUsageException ex)
		{
			mVisible = false;
		}
		if (mVisible)
			super.prepareForDisplay(pageContext);
	}
}
