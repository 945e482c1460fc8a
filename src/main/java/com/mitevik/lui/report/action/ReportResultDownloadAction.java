/*
 * Turns a report download request into a client-side redirect to a /download URL that carries the
 * download type and format code. The format is parsed from the form with PDF passed as the
 * default. Delivery, list container and hosted list statistics get a type-specific file name in
 * the path.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.report.form.ReportResultDownloadForm;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportResultDownloadAction extends ExceptionAwareAction {

	@Override
	public ActionForward performAction(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse) throws InternalServerException, IOException, ServletException, ActionUserInputException, ActionException, InvalidUsageException, SelectedObjectNotFoundException {
        LUIResources res = LUIMain.getBundle(pRequest.getSession());
        ReportResultDownloadForm downloadForm = (ReportResultDownloadForm) pForm;
        ReportDownloadFormat format = Util.safeValueOf(ReportDownloadFormat.class, downloadForm.getDownloadFormat(), ReportDownloadFormat.PDF);
        DownloadServlet.DownloadType type = downloadForm.getDownloadType();

        if (type == DownloadServlet.DownloadType.DELIVERY_STATISTICS ||
        	type == DownloadServlet.DownloadType.LIST_CONTAINER_STATISTICS ||
			type == DownloadServlet.DownloadType.HOSTED_LIST_STATISTICS) {
            String fileName = type.getDownloadFileName(res, format);
            // The current time in forceDisableCaching makes every redirect URL unique, so a
            // browser or proxy does not serve an earlier cached file; true makes the forward a
            // redirect.
            return new ActionForward("/download/" + fileName + "?type=" + type + "&forceDisableCaching=" + System.currentTimeMillis()  +"&downloadFormat=" + format.mFormatCode, true);
        }

        // Other types get a fixed PDF file name with the same cache-busting value, while non-PDF
        // formats use the bare download path without one.
        if (format == ReportDownloadFormat.PDF) {
            return new ActionForward("/download/downloadFile.pdf?type=" + type + "&downloadFormat=" + format.mFormatCode  +"&forceDisableCaching=" + System.currentTimeMillis(), true);
        } else {
        	return new ActionForward("/download/?type=" + type + "&downloadFormat=" + format.mFormatCode, true);
        }
	}

}
