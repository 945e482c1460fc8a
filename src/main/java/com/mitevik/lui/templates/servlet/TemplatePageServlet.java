package com.mitevik.lui.templates.servlet;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.servlet.BadRequestServletException;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.servlet.LUIServletBase;
import com.mitevik.lui.servlet.UnableToWriteServletResponseException;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.form.HighlightableHTMLPlaceholders;
import com.mitevik.lui.templates.form.HighlightablePlaceholders;
import com.mitevik.lui.templates.model.it028.TemplateBodyType;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to deliver template previews and placeholder value previews
 * for {@link com.mitevik.lui.templates.form.EditTemplateForm}.
 */
public class TemplatePageServlet extends LUIServletBase
{
    /**
     * The request parameter to determine which body type should be delivered.
     */
    public static final String BODY_TYPE = "bodyType";

    /**
     * The request parameter to determine the form to get body content from.
     */
    public static final String FORM_NAME = "formName";

    /**
     * Whether to use placeholder values in the preview display.
     */
    public static final String USE_PLACEHOLDER_VALUES = "usePlaceholderValues";

    //
    // Implemention of LUIServletBase
    //

    /**
     * @see LUIServletBase#writeToResponse(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void writeToResponse(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws UnableToWriteServletResponseException, BadRequestServletException
    {
        try
        {
            // Only a missing body type is rejected here. An InvalidUsageException raised while
            // reading the parameter or in any handler below becomes a bad request at the end of
            // this method.
            TemplateBodyType templateBodyType = ServletUtil.getRequestEnumOptional(
                    TemplateBodyType.class, BODY_TYPE, pRequest);
            if (templateBodyType == null)
            {
                throw new BadRequestServletException("body type param missing in request");
            }

            // getSession() creates a session if none exists. A new session holds no form, which
            // the handlers reject as a bad request.
            HttpSession session = pRequest.getSession();
            switch (templateBodyType)
            {
                case HTML_PREVIEW:
                    handleTemplateHTMLPreview(session, pRequest, pResponse);
                    break;

                case PLAIN_PREVIEW:
                    // A missing form is passed on as null, and handleTemplatePlainPreview rejects
                    // it.
                    EditTemplateForm editForm = (EditTemplateForm) session.getAttribute("templateForm");
                    handleTemplatePlainPreview(editForm, pRequest, pResponse);
                    break;

                case MAIN_PREVIEW:
                    handleTemplateMainPreview(session, pRequest, pResponse);
                    break;

                case PLACEHOLDER_PLAIN_PREVIEW:
                case PLACEHOLDER_HTML_PREVIEW:
                    // The form is looked up under the session attribute named by the formName
                    // parameter, so the caller chooses which form is previewed. A missing
                    // attribute arrives as null and is rejected.
                    handleContentBody(
                        (HighlightablePlaceholders) session.getAttribute(pRequest.getParameter(FORM_NAME)),
                        templateBodyType, pRequest, pResponse);
                    break;

                default:
                    // This is reached only if a TemplateBodyType constant has no case above, so
                    // adding a constant requires adding its case.
                    throw new Error();
            }
        }
        catch (InvalidUsageException iue)
        {
            throw new BadRequestServletException("invalid usage");
        }
    }

    /**
     * Handles a request to get preview content.
     * @param pForm      the form providing the highlighted content
     * @param pType      the requested body type
     * @param pRequest   the current request
     * @param pResponse  the response to write the preview to
     * @throws UnableToWriteServletResponseException if the content could not be prepared or written
     * @throws BadRequestServletException if the form was null or on invalid usage
     */
    private void handleContentBody(
            HighlightablePlaceholders pForm,
            TemplateBodyType pType,
            HttpServletRequest pRequest,
            HttpServletResponse pResponse)
        throws UnableToWriteServletResponseException, BadRequestServletException
    {
        if (pForm == null)
            throw new BadRequestServletException("form was null");

        try
        {
            // Plain previews work with any form and are told whether it is an HTML form. The HTML
            // branch casts, so a form used for PLACEHOLDER_HTML_PREVIEW must implement
            // HighlightableHTMLPlaceholders. Empty values are replaced by automatic values in both
            // branches.
            StringBuilder body;

            // request the body content
            if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW)
                body = new StringBuilder(pForm.getPlainTextWithHighlightedPlaceholder(
                        pRequest, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE,
                        pForm instanceof HighlightableHTMLPlaceholders));
            else
                body = new StringBuilder(
                    ((HighlightableHTMLPlaceholders) pForm).getHTMLCodeWithHighlightedPlaceholder(
                        pRequest, pResponse, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE));

            postProcessContentBody(body, pForm, pRequest, pResponse, pType);
        }
        catch (InvalidUsageException iue)
        {
            throw new BadRequestServletException("invalid usage");
        }
        catch (InternalServerException ise)
        {
            throw new UnableToWriteServletResponseException("Unable to handle content", ise);
        }
    }

    /**
     * Add head elements.
     *
     * @param pBody      the body content to write
     * @param pForm      the form providing the highlighting color
     * @param pRequest   the current request
     * @param pResponse  the response to write to
     * @param pType      the requested body type
     * @throws UnableToWriteServletResponseException if writing to the response failed
     */
    private void postProcessContentBody(
            StringBuilder pBody,
            HighlightablePlaceholders pForm,
            HttpServletRequest pRequest,
            HttpServletResponse pResponse,
            TemplateBodyType pType)
        throws UnableToWriteServletResponseException
    {
        // prepare servlet response
        pResponse.setContentType("text/html; charset=UTF-8");
        // The content type with its charset is set before getWriter(), because the servlet writer
        // takes its encoding from it. Setting it afterwards would leave the writer's encoding
        // unchanged.
        PrintWriter out;
        try
        {
            out = pResponse.getWriter();
        }
        catch (IOException ioe)
        {
            throw new UnableToWriteServletResponseException("Unable to prepare content preview", ioe);
        }

        // add head
        out.println("<html>");
        out.println("<head>");
        out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.println( "<style type=\"text/css\">");
        // Yellow is the highlight colour when the form has none. The same colour marks unreplaced
        // placeholders, links and images.
        String color = "yellow";
        if (pForm.getPlaceholderHighlightingColor() != null)
            color = GUIUtil.getHTMLColor(pForm.getPlaceholderHighlightingColor());
        out.println(".L-SoftUnreplacedPlaceholderError {background: " + color + ";}");
        out.println(".L-SoftLinkHighlight {background: " + color + ";}");
        out.println(".L-SoftImageHighlight {border: solid " + color + ";}");
        // The plaintextBox style is defined only for plain previews, matching the wrapper div
        // written below.
        if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW)
            out.println(".plaintextBox {padding: 5px; background-color: #FFFFFF; font-family: Courier New, Courier, monospace; font-size: 10pt; }");
        out.println( "</style>");
        // The script URL is absolute, built from the protocol and host for the session user plus
        // the context path.
        out.println("<script type=\"text/javascript\" src=\"" +
        		LUIMain.getServerProtocolAndHost(
                        (User) pRequest.getSession().getAttribute(User.SESSION_KEY) )+
                pRequest.getContextPath() + "/js/lui.js\"></script>");
        // The head opened above is closed here only if the body has no closing head tag of its
        // own, which then ends it.
        if (Util.indexIn(pBody, "</head>", 0, true) == -1)
            out.println("</head>");

        // add JavaScript that scrolls the placeholder preview to the correct location
        // where the placeholder value is added or removed (if possible)
        if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW || pType == TemplateBodyType.PLACEHOLDER_HTML_PREVIEW)
        {
            // The script is inserted right after the first body start tag. For "<html><body
            // class=x>Hi" the tag starts at 6, its '>' is at 19, and the script goes in at 20,
            // before "Hi". Without a body tag, or without its closing '>', no script is added and
            // the preview keeps no scroll position.
            int bodyStartTagIndex = Util.indexIn(pBody, "<body", 0, true);
            if (bodyStartTagIndex > -1)
            {
                int bodyStartTagEndIndex = pBody.indexOf(">", bodyStartTagIndex);
                if (bodyStartTagEndIndex > -1)
                {
                    StringBuilder scrollingJavaScript = new StringBuilder();
                    scrollingJavaScript.append("\r\n<script>");
                    scrollingJavaScript.append("\r\n" + "function scrollPreviewAndApplyColors()");
                    scrollingJavaScript.append("\r\n" + "{");
                    scrollingJavaScript.append("\r\n\t" + "if (top.templateColorManager)");
                    scrollingJavaScript.append("\r\n\t\t" + "top.templateColorManager.applyColorsForClickAndFillAfterReload();");
                    scrollingJavaScript.append("\r\n\t" + "if (top.baseFontManager)");
                    scrollingJavaScript.append("\r\n\t\t" + "top.baseFontManager.applyFontToPreview();");
                    // Plain and HTML previews use different cookie names so each keeps its own
                    // scroll position. The context path is passed along with the name.
                    if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW)
                        scrollingJavaScript.append("\r\n\t" + "scrollDocumentToValueFromCookie('templatePlaceholderValuePlainPreview', '")
                                            .append(pRequest.getContextPath())
                                            .append("');");
                    else
                        scrollingJavaScript.append("\r\n\t" + "scrollDocumentToValueFromCookie('templatePlaceholderValueHTMLPreview', '")
                                            .append(pRequest.getContextPath())
                                            .append("');");
                    scrollingJavaScript.append("\r\n\t" + "hideBusy();");
                    scrollingJavaScript.append("\r\n\t" + "if (top.placeholderControls != null)");
                    scrollingJavaScript.append("\r\n\t\t" + "top.placeholderControls.close();");
                    scrollingJavaScript.append("\r\n" + "}");
                    // On load the stored position is restored, and on unload it is saved again.
                    // Both sides must use the same cookie name.
                    scrollingJavaScript.append("\r\n" + "addOnLoadListener(scrollPreviewAndApplyColors);");
                    scrollingJavaScript.append("\r\n" + "function storeScrollPositionInCookie()");
                    scrollingJavaScript.append("\r\n" + "{");
                    if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW)
                        scrollingJavaScript.append("\r\n\t" + "storeScrollPositionAsCookieValue('templatePlaceholderValuePlainPreview', '")
                                            .append(pRequest.getContextPath())
                                            .append("');");
                    else
                        scrollingJavaScript.append("\r\n\t" + "storeScrollPositionAsCookieValue('templatePlaceholderValueHTMLPreview', '")
                                            .append(pRequest.getContextPath())
                                            .append("');");
                    scrollingJavaScript.append("\r\n" + "}");
                    scrollingJavaScript.append("\r\n" + "addOnUnloadListener(storeScrollPositionInCookie);");
                    scrollingJavaScript.append("\r\n" + "top.initForwardOfMouseEventsToTop(window);\r\n");
                    scrollingJavaScript.append("\r\n</script>\r\n");

                    // The +1 places the script after the '>' so it lands inside the body, not
                    // inside the tag.
                    pBody.insert(bodyStartTagEndIndex + 1, scrollingJavaScript);
                }
            }
        }

        // write header
        if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW)
            out.print("<div class=\"plaintextBox\">");

        // write body
        out.print(pBody);

        // write footer
        if (pType == TemplateBodyType.PLACEHOLDER_PLAIN_PREVIEW)
            out.println("</div>");
    }

    /**
     * Handles a request to get template html preview.
     * @param pSession   the current session
     * @param pRequest   the current request
     * @param pResponse  the response to write the preview to
     * @throws UnableToWriteServletResponseException if writing to the response failed
     * @throws BadRequestServletException if the form was null
     * @throws InvalidUsageException on invalid usage of the form
     */
    private void handleTemplateHTMLPreview(HttpSession pSession, HttpServletRequest pRequest, HttpServletResponse pResponse) throws UnableToWriteServletResponseException, BadRequestServletException, InvalidUsageException
    {
        EditTemplateForm form = (EditTemplateForm) pSession.getAttribute("templateForm");
        if (form == null)
            throw new BadRequestServletException("form was null");

        // Placeholder values are applied whenever the parameter is present, whatever its value,
        // even empty. Otherwise null gives the preview without them.
        writeHTMLPreviewForTemplateForm(
                form,
                pRequest.getParameter(USE_PLACEHOLDER_VALUES) != null ? form.getmPlaceholderValues() : null,
                pRequest,
                pResponse);
    }

    /**
     * Handle a full preview. If the template content type is plain than the
     * plain preview will be rendered instead of the complex HTML variant.
     * @param pSession   the current session
     * @param pRequest   the current request
     * @param response   the response to write the preview to
     * @throws UnableToWriteServletResponseException if writing to the response failed
     * @throws BadRequestServletException if the form was null
     * @throws InvalidUsageException on invalid usage of the form
     */
    private void handleTemplateMainPreview(
            HttpSession pSession,
            HttpServletRequest pRequest,
            HttpServletResponse response)
        throws UnableToWriteServletResponseException, BadRequestServletException,
            InvalidUsageException
    {
        EditTemplateForm form = (EditTemplateForm) pSession.getAttribute("templateForm");
        if (form == null)
            throw new BadRequestServletException("form was null");

        // Plain templates get the plain preview. All other content types get the HTML one, which
        // reads the form from the session again.
        if (form.getmContentType_Page() == TemplateContentType.PLAIN)
            handleTemplatePlainPreview(form, pRequest, response);
        else
            handleTemplateHTMLPreview(pSession, pRequest, response);
    }

    /**
     * Renders a templateform as HTML.
     * @param pForm      the form
     * @param pValues    placeholder values to further adjust the form content
     * @param pRequest   the current request
     * @param pResponse  the response to write the HTML to
     * @throws UnableToWriteServletResponseException if writing to the response failed
     * @throws InvalidUsageException on invalid usage of the form
     */
    private void writeHTMLPreviewForTemplateForm(
            EditTemplateForm pForm, TemplatePlaceholderValues pValues,
            HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws UnableToWriteServletResponseException, InvalidUsageException {

        String viewableHTML;
        try
        {
            // The content is built before the content type is set and the writer obtained, so a
            // failure here raises before this method writes any page markup.
            viewableHTML = pForm.getViewableHTMLContent(pRequest, pResponse, pValues, HTMLPageServlet.BinarySource.TEMPLATE_HTML_BODY);
        }
        catch (InternalServerException ise)
        {
            throw new UnableToWriteServletResponseException("Unable to prepare content preview", ise);
        }

        // prepare servlet response
        pResponse.setContentType("text/html; charset=UTF-8");
        PrintWriter out;
        try
        {
            out = pResponse.getWriter();
        }
        catch (IOException ioe)
        {
            throw new UnableToWriteServletResponseException("Unable to prepare content preview", ioe);
        }

        // write HTML page
        out.println("<html>");
        out.println("<head>");
        out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.println( "<style type=\"text/css\">");
        // Unlike the placeholder previews there is no fallback colour: the template source's
        // highlighting colour is used as it is.
        out.println( ".L-SoftUnreplacedPlaceholderError {background: " + GUIUtil.getHTMLColor(pForm.getmTemplateSource().getmHighlightingColor().mColor) + ";}");
        out.println( "</style>");
        if (Util.indexIn(viewableHTML, "</head>", 0, true) == -1)
            out.println("</head>");
        out.print(viewableHTML);
    }

    /**
     * Renders a template form as plain text preview.
     * @param pForm      the form
     * @param pRequest   the current request
     * @param pResponse  the response to write the plain text to
     * @throws UnableToWriteServletResponseException if writing to the response failed
     * @throws BadRequestServletException if pForm is <code>null</code>
     * @throws InvalidUsageException on invalid usage of the form
     */
    private void handleTemplatePlainPreview(EditTemplateForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse) throws UnableToWriteServletResponseException, BadRequestServletException, InvalidUsageException
    {
        if (pForm == null)
            throw new BadRequestServletException("form was null");

        String viewablePlain;
        try
        {
            // As in the HTML preview, placeholder values are used only when the parameter is
            // present.
            viewablePlain = pForm.getViewablePlainContent(
                pRequest,
                pRequest.getParameter(USE_PLACEHOLDER_VALUES) != null ? pForm.getmPlaceholderValues() : null);
        }
        catch (InternalServerException ise)
        {
            throw new UnableToWriteServletResponseException("Unable to prepare content preview", ise);
        }

        // prepare servlet response
        pResponse.setContentType("text/html; charset=UTF-8");
        PrintWriter out;
        try
        {
            out = pResponse.getWriter();
        }
        catch (IOException ioe)
        {
            throw new UnableToWriteServletResponseException("Unable to prepare content preview", ioe);
        }

        // write HTML page
        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.println("<style type=\"text/css\">");
        out.println( ".L-SoftUnreplacedPlaceholderError {background: " + GUIUtil.getHTMLColor(pForm.getmTemplateSource().getmHighlightingColor().mColor) + ";}");
        out.println(".plaintextBox {padding: 5px; background-color: #FFFFFF; font-family: Courier New, Courier, monospace; font-size: 10pt; }");
        out.println("</style>");
        // Unlike the HTML preview, this method writes the whole document, body and closing tags
        // included.
        out.println("<body style=\"margin:0; padding:0; background-color:#FFFFFF;\">");
        out.print("<div class=\"plaintextBox\">");
        out.print(viewablePlain);
        out.println("</div>");
        out.println("</body>");
        out.println("</html>");
    }
}
