/*
 * Answers an Ajax poll about one data importer kept in the session. It finds the importer by
 * sequence number in the session's hosted list or, failing that, in its list container. It then
 * reports whether the importer is still running and returns a result XML element with that status
 * and HTML rendered from an internal JSP inside a CDATA section. The request must carry
 * importerSeqNo, while requestId is optional and echoed back as an attribute.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.io.StringAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LUIAjaxActionBase;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class HostedDataImporterAjaxAction
        extends LUIAjaxActionBase {

    /**
     * Name of the request parameter that selects the importer; the same name and value are
     * forwarded to the run-info JSP.
     */
    public static final String IMPORTER_SEQNO_PARAM = "importerSeqNo";
    public static final String RESULT_TAG_NAME = "result";
    public static final String RESULT_STATUS_ATTRIBUTE_NAME = "status";

    /**
     * Written into the status attribute by its enum name, so clients see the text RUNNING or
     * COMPLETE.
     */
    public static enum ResultStatus {
        RUNNING,
        COMPLETE
    }

    protected AjaxResult performAjaxRequest(HttpServletRequest request, ActionForm form, HttpServletResponse response) throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException {

        HttpSession session = request.getSession();

        String importerSeqNo = request.getParameter(IMPORTER_SEQNO_PARAM);
        // A missing sequence number is a usage error, unlike an unknown one, which ends as
        // InvalidAjaxRequestException further down.
        if (importerSeqNo == null) {
            throw new InvalidUsageException();
        }

        HostedListBase hList = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);
        ListContainer listContainer = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);

        HostedDataImporter importer;

        // The hosted list takes precedence: when both session objects exist, the container is
        // never consulted.
        if (hList != null) {
            importer = hList.getImporter(importerSeqNo);
        } else if (listContainer != null) {
            importer = listContainer.getImporter(importerSeqNo);
        } else {
            throw new InvalidUsageException();
        }

        // The sequence number matched no importer in the chosen holder.
        if (importer == null) {
            throw new InvalidAjaxRequestException();
        }

        ProgressReporter progressReportr = importer.getProgressReporter();
        ResultStatus resultStatus;

        // An importer without a progress reporter counts as complete, so pollers stop rather than
        // wait forever.
        if (progressReportr == null || progressReportr.isComplete()) {
            resultStatus = ResultStatus.COMPLETE;
        }
        else {
            resultStatus = ResultStatus.RUNNING;
        }

        // Return the result information back in a <result> xml tag.
        StringBuilder strBuf = new StringBuilder();
        strBuf.append('<').append(RESULT_TAG_NAME);
        {
            // The optional requestId is echoed so a client with several polls in flight can match
            // each response to its request.
            String requestId = request.getParameter("requestId");
            if (requestId != null) {
                // Escape the echoed request id so it cannot break out of the attribute.
                String escapedRequestId = requestId.replace("&", "&amp;").replace("<", "&lt;")
                        .replace("'", "&apos;").replace("\"", "&quot;");
                strBuf.append(' ').append("requestId").append("='").append(escapedRequestId).append('\'');
            }
        }
        // resultStatus is appended through its toString, giving for example status='RUNNING'.
        strBuf.append(' ').append(RESULT_STATUS_ATTRIBUTE_NAME).append("='").append(resultStatus).append('\'');
        strBuf.append('>');

        strBuf.append("<![CDATA[");

        InternalJSPRequest.Parameters parameters = new InternalJSPRequest.Parameters();
        parameters.put(IMPORTER_SEQNO_PARAM, importerSeqNo);

        // Renders the run-info JSP in-process with only the sequence number as a parameter, using
        // the session user's locale.
        String text = NetUtil.getResultFromJSP("/JSP/hosted/upload/importerRunInfo.jsp", parameters, IconTag.SVGWriter.SPRITE, LoginAction.getLocale(session), request, LUIMain.getContext());

        // The JSP output goes through the sanitizing helper instead of being appended raw between
        // the CDATA markers.
        Util.appendSanitizedXMLCData(strBuf, text);

        strBuf.append("]]>");

        strBuf.append("</").append(RESULT_TAG_NAME).append('>');

        AjaxResult ajaxMessage = new StringAjaxResult(strBuf.toString());

        return ajaxMessage;
    }

}
