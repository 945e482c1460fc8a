/*
 * Admin list action for drop-ins, bound to their session list and owner-change form.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lui.model.AdminDropInList;

public class AdminDropInListAction extends AdminObjectListAction<AdminDropInList>
{
	public AdminDropInListAction()
	{
		super(AdminDropInList.SESSION_KEY, "changeDropInOwnerForm");
	}
}
