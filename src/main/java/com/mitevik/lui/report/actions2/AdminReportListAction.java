/*
 * Admin list action for reports, configured through its superclass constructor.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lui.actions2.AdminObjectListAction;
import com.mitevik.lui.report.model.AdminReportList;

/**
 * Admin report list action
 */
public class AdminReportListAction extends AdminObjectListAction<AdminReportList>
{
	/**
	 * Constructor
	 */
	public AdminReportListAction()
	{
		// Gives the base list action the report list's session key and the form name
		// "changeReportOwnerForm".
		super(AdminReportList.SESSION_KEY, "changeReportOwnerForm");
	}
}
