/*
 * Binds the generic admin object list action to template lists through their session key and the
 * changeTemplateOwnerForm form name.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lui.actions2.AdminObjectListAction;
import com.mitevik.lui.templates.model.AdminTemplateList;

public class AdminTemplateListAction extends AdminObjectListAction<AdminTemplateList> {

	public AdminTemplateListAction() {
		super(AdminTemplateList.SESSION_KEY, "changeTemplateOwnerForm");
	}

}
