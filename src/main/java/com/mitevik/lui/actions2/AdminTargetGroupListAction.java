/*
 * Admin list action for target groups, using their session list key and owner-change form
 * attribute.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lui.targetGroups.model.AdminTargetGroupList;

public class AdminTargetGroupListAction extends AdminObjectListAction<AdminTargetGroupList>
{
	public AdminTargetGroupListAction()
	{
		super(AdminTargetGroupList.SESSION_KEY, "changeTargetGroupOwnerForm");
	}
}
