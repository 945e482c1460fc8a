/*
 * Applies an uploaded HTML file to the template source of the editing form stored in the session
 * as "templateForm", then sends the browser to the request's "successurl". HTMLUploadUtil reads
 * the upload and prepares the response.
 */
package com.mitevik.lui.templates.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.model.HTMLUploadUtil;
import com.mitevik.lui.templates.form.EditTemplateForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UploadTemplateHTMLAction extends ExceptionAwareAction
{
	public UploadTemplateHTMLAction() {
		super();
	}

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException, ActionException, InvalidUsageException, InternalServerException
	{
		HTMLUploadUtil.HTMLUploadResult result;

		try
		{
			result = HTMLUploadUtil.doUpload((FileUploadForm)form,request);
		}
		catch(MessageForUserException meue)
		{
			// An upload error meant for the user goes to the error page, which gets the
			// URL-encoded "cancelurl" as its confirm target and the exception's message key.
			return HTMLUploadUtil.prepareUploadResult("/JSP/errorJSP.jsp?errorConfirmUrl=" +  Util.encodeURLString(request.getParameter("cancelurl")) + "&errorMessageKey=" + meue.getMessageKey(),response);
		}

		EditTemplateForm f = (EditTemplateForm)LUIMain.getFromSessionSafely(request.getSession(),"templateForm");

		// The form taken from the session, not the submitted one, receives the result, and its
		// content view buffers are cleared afterwards.
		result.apply(f.getmTemplateSource());

		f.clearContentViewBuffers();


		return HTMLUploadUtil.prepareUploadResult(request.getParameter("successurl"),response);
	}
}
