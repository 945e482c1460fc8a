package com.mitevik.lui.model;

import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import org.apache.struts.action.ActionMapping;

/**
 * This class is thrown when a selected report is
 * not found on server.
 */
public class SelectedReportNotFoundException extends SelectedObjectNotFoundException
{
	/**
	 * Constructor.
	 *
	 * @param	mapping			Mapping used to find the "reports" forward.
	 */
	public SelectedReportNotFoundException(ActionMapping mapping)
	{
		// The mapping must define a "reports" forward. Otherwise findForward returns null, and
		// that null is passed on.
		super("reports/reportList.err", "reports/reportList.err.reportNotFound", mapping.findForward("reports"));
	}
}
