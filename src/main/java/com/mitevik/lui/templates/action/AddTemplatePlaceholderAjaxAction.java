/*
 * Handles an Ajax request that adds a placeholder, named by the "placeholderName" parameter, to
 * the template source held by the editing form, then answers with a fixed "<ok/>" string.
 */
package com.mitevik.lui.templates.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.io.StringAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.LUIAjaxActionBase;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;

public class AddTemplatePlaceholderAjaxAction extends LUIAjaxActionBase
{
	protected AjaxResult performAjaxRequest(HttpServletRequest request, ActionForm form, HttpServletResponse response) throws InternalServerException, InvalidAjaxRequestException, InvalidUsageException
	{
		EditTemplateForm f = (EditTemplateForm)form;

		String placeholderID = request.getParameter("placeholderName");	

		TemplateSource ts = f.getmTemplateSource();
		
		// An ID that already exists is left untouched, so a repeated request neither overwrites
		// the stored placeholder nor reports an error; the reply is the same in both cases.
		if (!ts.existsPlaceholderWithID(placeholderID))
		{
			TemplatePlaceholder tp = new TemplatePlaceholder(placeholderID);

			// The new placeholder fills in its remaining fields from the same request before it is
			// stored.
			tp.parseSelfFromRequest(request);

			ts.setPlaceholder(tp);
		}
		
		return new StringAjaxResult("<ok/>");
	}
		
}
