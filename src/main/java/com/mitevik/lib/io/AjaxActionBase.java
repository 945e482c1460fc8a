package com.mitevik.lib.io;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base for Struts actions that answer an AJAX call with an XML body. Subclasses only build the
 * AjaxResult. This class writes it, or turns a failure into an HTTP 500 whose message carries an
 * error key between markers.
 */
public abstract class AjaxActionBase
        extends Action {

    protected AjaxActionInfoProvider mInfoProvider;

    protected AjaxActionBase(AjaxActionInfoProvider aInfoProvider) {
        super();

        mInfoProvider = aInfoProvider;
    }

    @Override
    public ActionForward perform(
            ActionMapping aMapping,
            ActionForm aForm,
            HttpServletRequest aRequest,
            HttpServletResponse aResponse
    ) {
        // Invalid requests and invalid usage are reported to the client without logging. Internal
        // errors, including any RuntimeException or Error, are also logged with their stack trace
        // and notified.
        try {
            writeResultToResponse(
                    aResponse,
                    performAjaxRequest(
                            aRequest,
                            aForm,
                            aResponse
                    )
            );
        } catch (InvalidAjaxRequestException | InvalidUsageException ex) {
            handleException(
                    aRequest,
                    aResponse,
                    mInfoProvider.getInvalidUsageErrorKey(),
                    null
            );
        } catch (InternalServerException | Error | RuntimeException ex) {
            handleException(
                    aRequest,
                    aResponse,
                    mInfoProvider.getInternalServerErrorKey(),
                    "Internal server error in ajax action " + aRequest.getServletPath() + ": " + Util.getStackTrace(ex)
            );
        }

        // Returns null so Struts forwards nowhere. The response has already been written or sent
        // as an error.
        return null;
    }

    /**
     * Выполнение AJAX-запроса.
     * 
     * @param aRequest HTTP-запрос
     * @param aForm форма из Struts
     * @param aResponse HTTP-ответ
     * @return AjaxResult, который будет преобразован в XML и записан в OutputStream ответа
     * @throws InvalidUsageException
     * @throws InternalServerException
     */
    protected abstract AjaxResult performAjaxRequest(
            HttpServletRequest aRequest,
            ActionForm aForm,
            HttpServletResponse aResponse
    )
            throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException;

    /**
     * Сформировать XML из результата выполнения AJAX-запроса и записать в его ответ.
     * 
     * @param aResponse
     * @param aAjaxResult
     * @throws InternalServerException
     */
    public static void writeResultToResponse(
            final HttpServletResponse aResponse,
            final AjaxResult aAjaxResult
    )
            throws InternalServerException {
        // Headers must be set before anything is written, because they cannot change once the
        // response is committed.
        aResponse.setContentType("text/xml; charset=UTF-8");
        aResponse.setHeader(
                "Cache-Control",
                "no-cache"
        );

        // Closing the writer flushes it and closes the servlet output stream, so nothing more can
        // be written to this response afterwards.
        final StringWriter xml = new StringWriter();
        try {
            try (final PrintWriter xmlWriter = new PrintWriter(xml)) {
                xmlWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

                // A null result produces a body with only the XML declaration.
                if (aAjaxResult != null) {
                    aAjaxResult.writeXML(xmlWriter);
                }
            }
            try (final PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    aResponse.getOutputStream(),
                    StandardCharsets.UTF_8
            ))) {
                writer.print(xml.toString());
            }
        } catch (IOException | AjaxResult.AjaxXMLResultException ex) {
            throw new InternalServerException(
                    "Unable to write to response: ",
                    ex
            );
        }
    }

    /**
     * Записать "ок" как результат выполнения AJAX-запроса.
     *
     * @param aResponse
     * @throws InternalServerException
     */
    public static void writeOKResultToResponse(final HttpServletResponse aResponse)
            throws InternalServerException {
        // The body becomes the XML declaration followed by "<data><ok/></data>".
        DataAjaxResult r = new DataAjaxResult();
        r.writeOk();

        writeResultToResponse(
                aResponse,
                r
        );
    }

    /*
     * Флаг, по которому определяется, что это была AJAX-ошибка.
     */
    public static final String AJAX_ERROR_MARKER_IN_RESPONSE = "$$$MITEVIK$$$";

    /*
     * Маркер AJAX-ошибки с хедером страницы.
     */
    public static final String AJAX_HEADER_MARKER_IN_RESPONSE = "$$$MITEVIK_PAGE_HEADER$$$";

    /*
     * Строка, которая должна содержаться в запросе, для определения факта, что это AJAX-запрос.
     */
    public static final String AJAX_CALL_MARKER_IN_REQUEST = "LSOFTAJAX";

    /**
     * Вернуть клиенту ошибку
     * 
     * @param aRequest
     * @param aResponse
     * @param aErrorKey
     * @param aLoggerString
     */
    private void handleException(
            final HttpServletRequest aRequest,
            final HttpServletResponse aResponse,
            final String aErrorKey,
            final String aLoggerString
    ) {
        // Invalid-usage errors pass a null logger string, so only internal errors are logged here.
        if (aLoggerString != null) {
            mInfoProvider.getLogger().logAndNotify(aLoggerString);
        }

        /*
         * Отправить ошибку пользователю, отметив её маркерами AJAX-ошибки, по которым клиент при разборе ответа
         * распознает, что пришла AJAX-ошибка.
         */
        try {
            // For a key "err.x" the message is "$$$MITEVIK$$$err.x$$$MITEVIK$$$". The client takes the
            // key from between the two markers.
            aResponse.sendError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    AJAX_ERROR_MARKER_IN_RESPONSE + aErrorKey + AJAX_ERROR_MARKER_IN_RESPONSE
            );
        } catch (IOException ex) {
            // Logs through the session's activity backlog. getSession() creates a session if the
            // request has none.
            mInfoProvider.getLogger().logAndNotify(
                    mInfoProvider.getLoggingObject(aRequest),
                    "Unable to send an error response to the client: " + Util.getStackTrace(ex),
                    (ActivityBacklog) aRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY)
            );
        }
    }

}
