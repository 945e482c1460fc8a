package com.mitevik.lui.actions2;

import com.mitevik.lui.model.AdminSenderProfileList;

/**
 * Struts action class for the sender profiles admin object list page
 */
public class AdminSenderProfileListAction extends AdminObjectListAction<AdminSenderProfileList>
{
	/**
	 * Binds the sender profile list's session key and owner-change form name.
	 */
	public AdminSenderProfileListAction()
	{
		super(AdminSenderProfileList.SESSION_KEY, "changeProfileOwnerForm");
	}
}
