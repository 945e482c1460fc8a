/*
 * Serves the HTML pages and inline binaries that the application's preview and editor frames load.
 * writeToResponse reads exactly one of two request parameters, bodyType or binarySource, and sends
 * the request to one handler. Body handlers build an HTML page from forms, edit buffers or view
 * data held in the HTTP session and write it as UTF-8 text. Binary handlers look up an HTMLBinary
 * by the cid parameter and stream its bytes. The session is the only shared state, so each handler
 * relies on an earlier action having stored its object there. CIDConverter builds URLs that point
 * back at this servlet, so cid references rewritten in a body come back as binarySource requests.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.actions2.DesignStationeryViewData;
import com.mitevik.lui.actions2.TemplateGalleryViewData;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferHTML;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferNotificationMail;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferStyledHTML;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.actions2.ListContainerNotificationMailCustomizationAction;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableStyleSheet;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverCustomValuesOnly;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContactData;
import com.mitevik.lui.model.it019.ContactField;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.ContentViewReplacementConfig;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ClickRates;
import com.mitevik.lui.report.model.ClickRatesWithOpenedCount;
import com.mitevik.lui.report.model.v08.ClickRatesRelativeTo;
import com.mitevik.lui.templates.actions2.CopySystemTemplateViewData;
import com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesViewData;
import com.mitevik.lui.templates.actions2.UserTemplateToSystemTemplateViewData;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.ClientAbortException;

/**
 * Gibt HTMLPage-Bilder aus.
 */
public class HTMLPageServlet extends LUIServletBase
{
	/**
	 * Request parameter naming a BodyType; writeToResponse rejects a request that has both this
	 * and BINARY_SOURCE, or neither.
	 */
	public static final String BODY_TYPE = "bodyType";
	/**
	 * When present, handleContentBody takes the job with this id from the job cache and builds a
	 * new form from it, instead of using the mail job and content form in the session.
	 */
	public static final String DROP_IN_PREVIEW_JOB_ID = "dropInPreviewJobId";
	/**
	 * Request parameter naming a ListContainerNotificationMailType; when it is absent, the
	 * notification mail preview renders all parts and no single type is selected.
	 */
	public static final String LIST_CONTAINER_NOTIFICATION_MAIL_TYPE = "listContainerNotificationMailType";
	/**
	 * Request parameter naming a SubscriberInputErrorGroup for the error display preview; when it
	 * is absent, no group is passed on and the edit buffer may be shown.
	 */
	public static final String LIST_CONTAINER_ERROR_GROUP_TYPE = "listContainerErrorGroupType";
	/**
	 * Only the presence of this parameter is tested, so any value, even an empty one, turns the
	 * flag on.
	 */
	public static final String LIST_CONTAINER_SHOW_ONLY_CUSTOMIZED_ERRORS = "listContainerShowOnlyCustomizedErrors";
	/**
	 * Request parameter naming a BinarySource; CIDConverter writes it as the first query parameter
	 * of every URL it builds.
	 */
	public static final String BINARY_SOURCE = "binarySource";
	/**
	 * Content id of the requested binary; every binary handler answers a request without it with a
	 * bad-request error before it reads the session.
	 */
	public static final String CID_PARAM = "cid";

	/**
	 * Unterschiedliche Arten von HTML-Bodies.
	 */
	public enum BodyType
	{
		/**
		 * HTML_MAIN_EDIT differs from the two preview values in handleContentBody: it gets no
		 * injected highlight style and no hideBusy script, and each of the three selects a
		 * different workflow step.
		 */
		HTML_MAIN_EDIT, HTML_MAIN_EDIT_PREVIEW, HTML_MAIN_READONLY_PREVIEW,
		HTML_TEXT_ALT_EDIT_PREVIEW, HTML_TEXT_ALT_READONLY_PREVIEW,
		LANDING_PAGE_PREVIEW,
		/**
		 * Both PDF values go to handleLandingPagePdfPreview; the EDIT value selects the
		 * edit-preview workflow step and the READONLY value the plain preview step.
		 */
		LANDING_PAGE_PDF_EDIT_PREVIEW, LANDING_PAGE_PDF_READONLY_PREVIEW,
		PLAIN_EDIT_PREVIEW, PLAIN_READONLY_PREVIEW,
		/**
		 * Renders one notification mail part, or all parts, of the session's ListContainer.
		 */
		LIST_CONTAINER_NOTIFICATION_MAIL_HTML_PART,
		LIST_CONTAINER_ERROR_DISPLAY_TEMPLATE_PREVIEW,
		/**
		 * DESIGN_STATIONERY_PREVIEW renders the DesignStationery stored in the session, while
		 * DESIGN_STATIONERY_EDIT_PREVIEW renders the page held in DesignStationeryViewData.
		 */
		DESIGN_STATIONERY_PREVIEW, DESIGN_STATIONERY_EDIT_PREVIEW,
		COPY_SYSTEM_TEMPLATE_PREVIEW,
		/**
		 * Both values are handled by handlePrepareCKEditorSource and differ only in the switch
		 * case that selects them.
		 */
		CUSTOMIZED_CONTAINER_PAGES_TEMPLATE_EDIT,
		CUSTOMIZED_NOTIFICATION_MAIL_EDIT,
	};

	/**
	 * Unterschiedliche Arten von Binaries.
	 */
	public enum BinarySource
	{
		/**
		 * HTML_BODY and LANDING_PAGE share handleHTMLContentBinary; LANDING_PAGE switches the
		 * first lookup to the form's landing pages.
		 */
		HTML_BODY,
		TEMPLATE_HTML_BODY,
		DESIGN_STATIONERY,
		/**
		 * CIDConverter writes this source into design stationery bodies, so the images of the
		 * DesignStationery in the session are served by handleDesignStationeryPreviewBinary.
		 */
		DESIGN_STATIONERY_PREVIEW,
		DESIGN_STATIONERY_GALLERY_PREVIEW,
		/**
		 * writeToResponse has no handler for NOTIFICATION_MAIL or NOTIFICATION_MAIL_TEMPLATE and
		 * answers both with a bad-request error.
		 */
		NOTIFICATION_MAIL,
		TEMPLATE_PLACEHOLDER_VALUES_EDIT,
		NOTIFICATION_MAIL_TEMPLATE,
		COPY_SYSTEM_TEMPLATE_PREVIEW,
		LANDING_PAGE,
	}




	/**
	 * Accepts exactly one of the bodyType and binarySource parameters and calls the handler for
	 * its value. InvalidUsageException from any handler becomes a bad request. A write failure
	 * caused by ClientAbortException ends quietly, and every other write failure propagates to the
	 * caller.
	 */
	@Override
	protected void writeToResponse(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		BadRequestServletException,
		NotFoundServletException,
		UnableToWriteServletResponseException
	{
		try {
			final BodyType bodyType = ServletUtil.getRequestEnumOptional(BodyType.class, BODY_TYPE, request);
			final BinarySource binarySource = ServletUtil.getRequestEnumOptional(BinarySource.class, BINARY_SOURCE, request);

			// No parameter at all is a bad request; in that case no session data is read.
			if (bodyType == null && binarySource == null) {
				throw new BadRequestServletException("body type param and binary source param missing in request");
			}

			if (bodyType != null && binarySource != null) {
				throw new BadRequestServletException("both body type param and binary source param in request - illegal!");
			}

			// Body types produce whole HTML documents; the else branch serves raw binary streams
			// referenced from those documents.
			if (bodyType != null) {
				switch (bodyType) {
				case HTML_MAIN_EDIT:
				case HTML_MAIN_EDIT_PREVIEW:
				case HTML_MAIN_READONLY_PREVIEW:
				case HTML_TEXT_ALT_EDIT_PREVIEW:
				case HTML_TEXT_ALT_READONLY_PREVIEW:
				case PLAIN_EDIT_PREVIEW:
				case PLAIN_READONLY_PREVIEW:
				case LANDING_PAGE_PREVIEW: {
					handleContentBody(bodyType, request, response);
					break;
				}
				case LANDING_PAGE_PDF_EDIT_PREVIEW:
				case LANDING_PAGE_PDF_READONLY_PREVIEW: {
					handleLandingPagePdfPreview(bodyType, request, response);
					break;
				}
				case LIST_CONTAINER_NOTIFICATION_MAIL_HTML_PART: {
					handleListContainerNotificationMailHTMLPart(request, response);
					break;
				}
				case LIST_CONTAINER_ERROR_DISPLAY_TEMPLATE_PREVIEW: {
					handleListContainerErrorDisplayTemplatePreview(request, response);
					break;
				}
				case DESIGN_STATIONERY_PREVIEW: {
					handleDesignStationeryBody(request, response);
					break;
				}
				case DESIGN_STATIONERY_EDIT_PREVIEW: {
					handleDesignStationeryEditBody(request, response);
					break;
				}
				case COPY_SYSTEM_TEMPLATE_PREVIEW: {
					handleSourceTemplatePreviewBody(request, response);
					break;
				}
				case CUSTOMIZED_CONTAINER_PAGES_TEMPLATE_EDIT: {
					handleCustomizedContainerPagesTemplateEdit(request, response);
					break;
				}
				case CUSTOMIZED_NOTIFICATION_MAIL_EDIT: {
					handleCustomizedNotificationMailEdit(request, response);
					break;
				}
				}
			} else {
				switch (binarySource) {
				case HTML_BODY:
				case LANDING_PAGE: {
					// The flag makes handleHTMLContentBinary search the form's landing pages
					// instead of the HTML page first.
					handleHTMLContentBinary(request, response, binarySource == BinarySource.LANDING_PAGE);
					break;
				}
				case TEMPLATE_HTML_BODY: {
					handleTemplateHTMLBinary(request, response);
					break;
				}
				case DESIGN_STATIONERY: {
					handleDesignStationery(request, response);
					break;
				}
				case DESIGN_STATIONERY_PREVIEW: {
					handleDesignStationeryPreviewBinary(request, response);
					break;
				}
				case DESIGN_STATIONERY_GALLERY_PREVIEW: {
					handleDesignStationeryGalleryPreviewBinary(request, response);
					break;
				}
				case TEMPLATE_PLACEHOLDER_VALUES_EDIT: {
					handleTemplatePlaceholderValuesViewDataHTMLBinary(request, response);
					break;
				}
				case COPY_SYSTEM_TEMPLATE_PREVIEW: {
					handleSystemTemplateBinary(request, response);
					break;
				}
				// These sources exist in the enum but have no handler here, so requests for them
				// always end with this exception.
				case NOTIFICATION_MAIL:
				case NOTIFICATION_MAIL_TEMPLATE: {
					throw new BadRequestServletException("invalid binarySouce " + binarySource);
				}
				}
			}
		} catch (InvalidUsageException e) {
			// The InvalidUsageException message is not passed on; the client only gets the generic
			// text.
			throw new BadRequestServletException("invalid usage");
		} catch (UnableToWriteServletResponseException e) {
			// ClientAbortException is the Tomcat exception raised when the client closes the
			// connection while the response is written; only that cause is swallowed.
			if (e.getCause() instanceof ClientAbortException) {
				// client aborted the connection, so no response is written
			} else {
				throw e;
			}
		}
	}


	/**
	 * Picks a mail job, either from the session or from the job cache for a drop-in preview. It
	 * derives the placeholder, link-highlight and click-rate options from the job state and gets a
	 * content form. It renders the code for the body type and wraps it in an HTML head carrying
	 * the meta tag and, for most types, highlight styles.
	 */
	private void handleContentBody(
		final BodyType					bodyType,
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		try {
			final HttpSession session = request.getSession();

			// The presence of this parameter decides the job source here and, later, the form
			// source and the last argument of the main HTML view.
			final String dropInPreviewJobId = request.getParameter(DROP_IN_PREVIEW_JOB_ID);
			final MailJob testMail;
			// Without the id, the preview uses the mail job that the editing flow stored in the
			// session under MailJob.SESSION_KEY.
			if (dropInPreviewJobId == null) {
				// preview
				testMail = (MailJob)LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
			} else {
				// A null from the job cache is treated as a deleted job; the resulting write
				// exception propagates, because its cause is not a client abort.
				testMail = LUIMain.getJobCache().getJob(dropInPreviewJobId);
				if (testMail == null) {
					// job was deleted
					throw new UnableToWriteServletResponseException("Job was deleted");
				}
			}
			// Placeholders that are not replaced are flagged unless the job failed: a job in state
			// FAILED or HANDLED_FAILED starts with false. The branches below can also turn the
			// flag off for handled jobs.
			boolean showUnreplacedPlaceholders = testMail.getmState() != StateType.FAILED && testMail.getmState() != StateType.HANDLED_FAILED;

			final String highlightTrackedLinksParam = request.getParameter(PreferencesUser.Entry.HIGHLIGHT_TRACKED_LINKS.mName);
			// Highlighting needs the preference parameter to be present and the job to be in state
			// HANDLED_OK; in any other state it stays off, even when requested.
			final boolean highlightTrackedLinks =
				highlightTrackedLinksParam != null && testMail.getmState() == StateType.HANDLED_OK;
			final ClickRates clicks;
			final ClickRatesRelativeTo clicksRelativeTo = ServletUtil.getRequestEnumOptional(ClickRatesRelativeTo.class, PreferencesUser.Entry.CLICKS_RELATIVE_TO.mName, request);
			// Click rates are computed only for HANDLED_OK jobs: UNBOUNCED uses plain ClickRates
			// and OPENED uses ClickRatesWithOpenedCount. Any other constant of the enum ends in
			// IncompatibleClassChangeError.
			if (clicksRelativeTo != null && testMail.getmState() == StateType.HANDLED_OK) {
				switch (clicksRelativeTo) {
				case UNBOUNCED:
					clicks = new ClickRates(testMail, session);
					break;
				case OPENED:
					clicks = new ClickRatesWithOpenedCount(testMail, session);
					break;
				default:
					throw new IncompatibleClassChangeError();
				}
			} else {
				clicks = null;
			}

			ContentBaseForm form;
			// A session preview uses the form stored by the set-content action. A drop-in preview
			// builds an HTML or plain form that matches the job's content type and fills it from
			// the job's content model.
			if (dropInPreviewJobId == null) {
				form = SetContentAction.getContentForm(session);
				assert form != null;
			} else {
				if (testMail.isContentHTML()) {
					form = new HTMLContentForm(testMail, request, response);
				} else {
					form = new PlainContentForm(testMail, request, response);
				}
				// The model-to-form copy runs while the global gatekeeper is held;
				// try-with-resources releases it even when modelToBean throws.
				try (final Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
					testMail.getmContent().modelToBean(form);
				}
			}

			// The selected variant ref is read from the session view state for this job. It picks
			// the tracked links below and, for handled jobs, which stored variant content is
			// shown.
			final Integer selectedVariantRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(session, testMail);
			final Vector trackedLinks = testMail.getContentVariants().getTrackedLinks(selectedVariantRef);
			final String viewableCode;
			switch (bodyType) {
			case HTML_MAIN_EDIT:
			case HTML_MAIN_EDIT_PREVIEW:
			case HTML_MAIN_READONLY_PREVIEW:
				assert form instanceof HTMLContentForm;
				// Only a session preview of a job in the HANDLED list with a real variant (ref
				// above -1) shows stored content, so unreplaced placeholders are not flagged
				// there.
				if (dropInPreviewJobId == null && selectedVariantRef > -1 && testMail.getmState().mMatchingJobList == JobListType.HANDLED) {
					// view actual version of content
					showUnreplacedPlaceholders = false;
				}
				// Workflow step: HTML_MAIN_READONLY_PREVIEW maps to CONTENT_PREVIEW,
				// HTML_MAIN_EDIT_PREVIEW to CONTENT_EDIT_PREVIEW and HTML_MAIN_EDIT to
				// CONTENT_EDIT_BASED_ON_TEMPLATE. The last argument is true only for drop-in
				// previews.
				viewableCode =
					((HTMLContentForm)form).getViewableHTMLCode(
						request, response,
						showUnreplacedPlaceholders, highlightTrackedLinks, false, true, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, trackedLinks, clicks,
						bodyType == BodyType.HTML_MAIN_READONLY_PREVIEW ? ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW : (bodyType == BodyType.HTML_MAIN_EDIT_PREVIEW ? ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_PREVIEW : ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_BASED_ON_TEMPLATE),
						testMail, dropInPreviewJobId != null
					);
				break;
			case HTML_TEXT_ALT_EDIT_PREVIEW:
			case HTML_TEXT_ALT_READONLY_PREVIEW:
				// Unlike the main HTML case, this branch applies to drop-in previews as well. For
				// a handled job it sets the form's alt text to the stored text of the selected
				// variant before rendering.
				if (testMail.getmState().mMatchingJobList == JobListType.HANDLED) {
					// view actual version of content
					final String textAlt = testMail.getContentVariants().getAltTextForPreview(selectedVariantRef);
					((HTMLContentForm)form).setmAltText(textAlt);
					showUnreplacedPlaceholders = false;
				}
				// The HTML alt-text view passes true in the slot before the workflow step, while
				// the plain view passes false there; READONLY maps to CONTENT_PREVIEW, otherwise
				// CONTENT_EDIT_PREVIEW.
				viewableCode =
					form.getViewablePlainBody(
						request, showUnreplacedPlaceholders, highlightTrackedLinks, false, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, trackedLinks, clicks, true,
						bodyType == BodyType.HTML_TEXT_ALT_READONLY_PREVIEW ? ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW : ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_PREVIEW
					);
				break;
			case PLAIN_EDIT_PREVIEW:
			case PLAIN_READONLY_PREVIEW:
				// Plain previews replace the form chosen above with the one stored under the
				// session attribute plainContentForm, for drop-in previews as well.
				form = (ContentBaseForm)session.getAttribute("plainContentForm");
				if (testMail.getmState().mMatchingJobList == JobListType.HANDLED) {
					final String text = testMail.getContentVariants().getMainContentForPreview(selectedVariantRef);
					((PlainContentForm)form).setmText(text);
					showUnreplacedPlaceholders = false;
				}
				// The plain body is rendered with the same placeholder, highlight and click
				// options, and with false in the slot where the alt-text view passes true.
				viewableCode =
					form.getViewablePlainBody(
						request, showUnreplacedPlaceholders, highlightTrackedLinks, false, TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE, trackedLinks, clicks, false,
						bodyType == BodyType.PLAIN_READONLY_PREVIEW ? ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW : ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_PREVIEW
					);
				break;
			// Landing pages always use the CONTENT_PREVIEW step and get no empty-value handling
			// argument.
			case LANDING_PAGE_PREVIEW:
				viewableCode =
					form.getViewableLandingPageCode(
						request, response, showUnreplacedPlaceholders, highlightTrackedLinks, trackedLinks, clicks, ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW
					);
				break;
			// Every BodyType that writeToResponse routes here has a case above, so this branch is
			// reached only if the routing and this switch disagree.
			default:
				throw new Error("not supposed to happen");
			}

			final String html = viewableCode;

			// The charset is set before getWriter is called, so the writer encodes as UTF-8 to
			// match the meta tag written below.
			response.setContentType("text/html; charset=UTF-8");
			final PrintWriter pw;
			try {
				pw = response.getWriter();
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to prepare content preview", e);
			}

			pw.print(
				"<html>\n" +
				"<head>\n" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
			);
			// HTML_MAIN_EDIT gets only the meta tag. Every other type also gets the highlight
			// stylesheet, the isSafari script variable and, if needed, a closing head tag.
			if (bodyType != BodyType.HTML_MAIN_EDIT) {
				// Yellow is used unless the form has a selected template; in that case the
				// template source's highlighting color is converted to an HTML color string.
				String colorString = "yellow";
				if (form.getmSelectedTemplate() != null) {
					colorString = GUIUtil.getHTMLColor(form.getmSelectedTemplate().getmTemplateSource().getmHighlightingColor().mColor);
				}
				// Safari's user agent contains Safari but not Chrome, while Chrome's contains
				// both. So isSafari is true only in the first case, and false when the header is
				// missing.
				final String userAgent = request.getHeader("user-agent");
				// Format arguments: %1$s and %2$s are the placeholder-error and link highlight
				// classes, painted with the color as background. %3$s is the image highlight,
				// drawn as a border. %4$s is the condition marker, shown on body hover. The %%
				// escapes the percent sign in translateY(-50%).
				pw.print(
					String.format("<style>\n" +
						".%1$s, .%2$s {\n" +
						"\tbackground: %5$s;\n" +
						"}\n" +
						".%3$s {\n" +
						"\tborder: solid %5$s;\n" +
						"}\n" +
						"div.%4$s {\n" +
						"\theight: 0;\n" +
						"\tposition: relative;\n" +
						"\tdisplay: none;\n" +
						"}\n" +
						"body:hover div.%4$s {\n" +
						"\tdisplay: block;\n" +
						"}\n" +
						"div.%4$s>div {\n" +
						"\tdisplay: inline-block;\n" +
						"\tposition: absolute;\n" +
						"\ttop: 0;\n" +
						"\tbackground-color: rgba(0, 0, 0, 0.2);\n" +
						"\tpadding: 5px;\n" +
						"}\n" +
						"div.%4$s>div>span {\n" +
						"\tfont-family: monospace;\n" +
						"\tfont-size: 11px;\n" +
						"\tcolor: #000;\n" +
						"\tbackground-color: #fff;\n" +
						"\tborder-radius: 8px;\n" +
						"\tpadding: 0 7px;\n" +
						"\twhite-space: pre;\n" +
						"\tcursor: default;\n" +
						"}\n" +
						"div.%4$sElse>div {\n" +
						"\ttransform: translateY(-50%%);\n" +
						"}\n" +
						"div.%4$sEnd>div {\n" +
						"\ttop: unset;\n" +
						"\tbottom: 0;\n" +
						"}\n" +
						"</style>\n" +
						"<script>\n" +
						"var isSafari = %6$s;\n" +
						"</script>\n",
						"L-SoftUnreplacedPlaceholderError",
						"L-SoftLinkHighlight",
						"L-SoftImageHighlight",
						"L-SoftConditionHighlight",
						colorString,
						Boolean.valueOf(userAgent != null && userAgent.contains("Safari") && !userAgent.contains("Chrome"))
					)
				);
				// A closing head tag is added only when the rendered code has none of its own;
				// otherwise the page's own head end closes the head opened here.
				if (Util.indexIn(html, "</head>", 0, true) == -1) {
					pw.println("</head>");
				}
			}
			pw.print(html);
			// After the body, the top window's hideBusy is called if it exists, which ends the
			// busy indicator of the embedding page.
			if (bodyType != BodyType.HTML_MAIN_EDIT) {
				pw.print(
					"<script>\n" +
					"if (top.hideBusy) top.hideBusy();\n" +
					"</script>\n"
				);
			}
		} catch (InvalidUsageException e) {
			// InvalidUsageException from the form views becomes a bad request here, before
			// writeToResponse's own catch.
			throw new BadRequestServletException("invalid usage");
		} catch (InternalServerException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare content preview", e);
		}
	}


	/**
	 * Renders the session form's landing page with unreplaced placeholders shown and without link
	 * highlighting or click data. LandingPageServlet then converts that markup to a PDF response
	 * named after the form's landing page name; the EDIT body type selects the edit-preview step.
	 */
	private void handleLandingPagePdfPreview(
		final BodyType					bodyType,
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		try {
			final HttpSession session = request.getSession();
			final ContentBaseForm form = SetContentAction.getContentForm(session);
			assert form != null;

			final String landingPageCode =
				form.getViewableLandingPageCode(
					request, response, true, false, null, null,
					bodyType == BodyType.LANDING_PAGE_PDF_EDIT_PREVIEW ? ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_PREVIEW : ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW
				);

			LandingPageServlet.writeLandingPagePdfToResponse(landingPageCode, response, null, form.getLandingPageName_Page());
		} catch (InvalidUsageException e) {
			throw new BadRequestServletException("invalid usage");
		} catch (InternalServerException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare content preview", e);
		}
	}


	/**
	 * Takes the CustomizationSettings from the session and renders its edit buffer into the editor
	 * frame; the handler of the notification mail edit body type does the same.
	 */
	private void handleCustomizedContainerPagesTemplateEdit(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException
	{
		final HttpSession session = request.getSession();
		final CustomizationSettings settings = (CustomizationSettings)session.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
		handlePrepareCKEditorSource(
			request, response, session, settings
		);
	}


	/**
	 * Same session lookup and rendering as the container pages template edit; the selected object
	 * type in the settings decides the differences later on.
	 */
	private void handleCustomizedNotificationMailEdit(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException
	{
		final HttpSession session = request.getSession();
		final CustomizationSettings settings = (CustomizationSettings)session.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
		handlePrepareCKEditorSource(
			request, response, session, settings
		);
	}


	/**
	 * Builds a complete HTML document in memory for an inline CKEditor frame, and touches the
	 * response only once the document is complete. The settings' edit buffer must be a
	 * CustomizationEditBufferStyledHTML, otherwise the cast fails. The document holds the
	 * stylesheet, the scripts, a fitContent sizing function, the buffer's source in a
	 * contentEditable container and the editor init script.
	 */
	private void handlePrepareCKEditorSource(
		final HttpServletRequest		request,
		final HttpServletResponse	response,
		final HttpSession session,
		final CustomizationSettings settings
	) throws
		UnableToWriteServletResponseException
	{
		final CustomizationEditBufferStyledHTML editBuffer = (CustomizationEditBufferStyledHTML)settings.getEditBuffer();
		final CustomizationEditBufferHTML.HtmlSource htmlSource = editBuffer.getHTMLSource();
		// Hosted-image post-processing runs on the source before getFullSource is read below,
		// using the settings' hosted images and the status ticket.
		htmlSource.postProcessHTMLForHostedImagesAfterGetFromModel(settings.getHostedImages(), settings.getCustomizationStatus().getmTicket());
		final StringBuilder doc = new StringBuilder("<html><head>");
		try {
			// The stylesheet is derived from the buffer's colors and base font under the name
			// templateStyle.
			doc.append(CustomizableStyleSheet.getCss(editBuffer.getColors(), editBuffer.getBaseFont(), "templateStyle", true));
			// The assert expression is always true. With assertions enabled and the system
			// property set to true, the assignment inside it switches the path to
			// /ckeditorCode/ckeditor; with assertions disabled it is never evaluated.
			String ckeditorPath = "/ckeditor";

			// the CKEditor code version is only used when assertions are enabled
			assert !"true".equals(System.getProperty("mitevik.erlangen.useCKEditorCodeVersion"))
				|| "true".equals(System.getProperty("mitevik.erlangen.useCKEditorCodeVersion"))
				&& (ckeditorPath = "/ckeditorCode/ckeditor") != null;

			// Скрипты виджетов добавляются в <head>
			final CodeMirrorTag.Widgets widgets = settings.getCustomizationStatus().getSelectedObjectType() == CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE ?
				CodeMirrorTag.Widgets.FLUID_ONLY : CodeMirrorTag.Widgets.FLUID_AND_BUTTON_ONLY;
			// Expert mode leaves out the widget scripts and both editor scripts; lui.js, lib.js
			// and colorpicker.js below are loaded in both modes.
			if (!editBuffer.isExpertMode()) {
				CodeMirrorTag.appendWidgetScriptTags(doc, widgets, LUIMain.getBundle(session));
				doc.append("<script type='text/javascript' src='/lui")
					.append(ckeditorPath)
					.append("/ckeditor.js'></script>\r\n");
				doc.append("<script type='text/javascript' src='/lui/js/ckEditor.js'></script>\r\n");
			}
			doc.append("<script type='text/javascript' src='/lui/js/lui.js'></script>\r\n");
			doc.append("<script type='text/javascript' src='/lui/lib-js/lib.js'></script>\r\n");
			doc.append("<script type='text/javascript' src='/lui/js/colorpicker.js'></script>\r\n");
			doc.append("<script type='text/javascript'>\r\n");
			// Page scripts read the session id from AppConstants.SESSION_ID.
			doc.append("AppConstants.SESSION_ID = '").append(session.getId()).append("';\r\n");


			// Turning off auto-inline stops CKEditor from attaching to every contentEditable
			// element by itself, so only the explicit CKEDITOR.inline call below creates the
			// editor.
			doc.append("CKEDITOR.disableAutoInline = true;\r\n");

			// Подгоняет размер контейнера редактора под размер ckEditorDiv
			doc.append("function fitContent() {\r\n");
			// fitContent sizes the content container to the top window's ckEditorDiv and is rerun
			// on every resize of the frame.
			doc.append("var elem = top.document.getElementById('ckEditorDiv');\r\n");
			doc.append("var container = document.getElementById('CKEditorContentContainer');\r\n");

			// На первом выполнении запоминаем margin/padding body
			doc.append("if (this.leftOffset == null) {\r\n");
			// On the first call only, each side's offset is the body margin plus padding, with the
			// margin defaulting to 8 and the padding to 0 when the inline style is empty. For
			// example, marginTop '' and paddingTop '4px' give topOffset 12.
			doc.append("\tthis.topOffset = (document.body.style.marginTop == '' ? 8 : parseInt(document.body.style.marginTop)) + (document.body.style.paddingTop == '' ? 0 : parseInt(document.body.style.paddingTop));\r\n");
			doc.append("\tthis.bottomOffset = (document.body.style.marginBottom == '' ? 8 : parseInt(document.body.style.marginBottom)) + (document.body.style.paddingBottom == '' ? 0 : parseInt(document.body.style.paddingBottom));\r\n");
			doc.append("\tthis.leftOffset = (document.body.style.marginLeft == '' ? 8 : parseInt(document.body.style.marginLeft)) + (document.body.style.paddingLeft == '' ? 0 : parseInt(document.body.style.paddingLeft));\r\n");
			doc.append("\tthis.rightOffset = (document.body.style.marginRight == '' ? 8 : parseInt(document.body.style.marginRight)) + (document.body.style.paddingRight == '' ? 0 : parseInt(document.body.style.paddingRight));\r\n");
			// Переносим отступы body на контейнер
			doc.append("\tif (container != null) {\r\n");
			// The offsets move into the container's padding and the body's margin and padding drop
			// to zero, which happens only when the container exists.
			doc.append("\t\tcontainer.style.paddingTop = topOffset + 'px';\r\n");
			doc.append("\t\tcontainer.style.paddingBottom = bottomOffset + 'px';\r\n");
			doc.append("\t\tcontainer.style.paddingLeft = leftOffset + 'px';\r\n");
			doc.append("\t\tcontainer.style.paddingRight = rightOffset + 'px';\r\n");
			doc.append("\tdocument.body.style.margin = '0';\r\n");
			doc.append("\tdocument.body.style.padding = '0';\r\n");
			doc.append("\t}\r\n");
			doc.append("}\r\n");

			// Растягиваем контейнер
			doc.append("if (container != null) {\r\n");
			// For example, a 600 px high ckEditorDiv with top and bottom offsets of 8 and a 50 px
			// toolbar gives a container height of 534 px; the width subtracts the left and right
			// offsets.
			doc.append("\tcontainer.style.width = (elem.offsetWidth - this.leftOffset - this.rightOffset) + 'px';\r\n");
			doc.append("\tcontainer.style.height = (elem.offsetHeight - this.topOffset - this.bottomOffset - (document.getElementById('CKEditorToolbarContainer') ? document.getElementById('CKEditorToolbarContainer').offsetHeight : 0)) + 'px';\r\n");
			doc.append("}\r\n");
			doc.append("}\r\n");

			// IFrame eats events, so we trap all these events in the embedding document
			doc.append("function addOnMouseMoveListener(listener) { document.onmousemove = function(mouseEvent) { listener(mouseEvent || event); }; }\r\n");
			doc.append("function addOnMouseDownListener(listener) { document.onmousedown = function(mouseEvent) { listener(mouseEvent || event); }; }\r\n");
			doc.append("function addOnMouseUpListener(listener) { document.onmouseup = function(mouseEvent) { listener(mouseEvent || event); }; }\r\n");
			// Registers this frame with the top window, which can then forward mouse events
			// through the listeners defined above.
			doc.append("top.initForwardOfMouseEventsToTop(window);");
			doc.append("</script>\r\n");

			// Web font tags for the buffer's fonts go into the head, so the editor renders the
			// same fonts as the template.
			FontList.appendWebFontTags(doc, editBuffer.getFonts());

			// Body
			doc.append("</head>\r\n");
			// The body starts with zero margin and padding; onload initializes the color picker
			// and onresize reruns fitContent.
			doc.append("<body style=\"margin:0; padding:0\"");
			// Инициализация colorpicker при загрузке
			doc.append(" onload='ckEditor.initColorPicker()'");
			doc.append(" onresize='fitContent()'");
			doc.append('>');

			// Контейнеры для тулбара и содержимого
			doc.append("<div id='CKEditorToolbarContainer' class='cke_top' style='height:50px; border:none; padding:0; z-index:100'></div>");
			doc.append("<div class='suppressHighlightBorder'>");
			doc.append("<div id='CKEditorContentContainer' contentEditable='true' style='overflow:auto;'>");

			// Page and mail templates hold a whole document, so only element 1 of the split around
			// the body tag is embedded; every other object type is embedded as it is.
			final String sourceCode = htmlSource.getFullSource();
			final String inner;
			if (
				settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE ||
				settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE
			) {
				inner = Util.splitAtTagBoundaries(sourceCode, "body")[1];
			}
			else {
				inner = sourceCode;
			}
			// The logo placeholder is replaced with the source's preview URL, so the editor shows
			// a real image instead of the placeholder text.
			doc.append(inner.replace("{{maestro:logoURL}}", htmlSource.getLogoPreviewURL()));
			doc.append("</div>");
			doc.append("</div>");

			doc.append("<script>");
			// The field name is htmlSourceField for mail templates and dataset mails, and
			// sourceField otherwise. The editor starts visible only when the settings show it and
			// the buffer's preview tab is active. The dirty flag of the HTML editor is passed
			// through unchanged.
			doc.append(
				CKEditorTag.getCKEditorInitScript(
					true,
					false,
					settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE || settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.DATASET_MAIL
					? "htmlSourceField"
					: "sourceField",
					settings.isCkEditorVisible() && ((CustomizationEditBufferStyledHTML)settings.getEditBuffer()).isPreviewTabActive(),
					false,
					settings.isHtmlEditorDirty(),
					false,
					false,
					"{{",
					"}}",
					CKEditorTag.FormElementsToolbarState.NONE,
					editBuffer::getFonts,
					null,
					CKEditorTag.getRemovedWidgetPlugins(widgets),
					null,
					false,
					null,
					PreferencesUser.Key.CK_EDITOR__EMAIL,
					LUIMain.getBundle(session),
					request
				)
			);
			// The inline editor is created after its container is already in the document;
			// toggling reports the visibility to the top window, which also supplies the
			// confirmation callback.
			doc.append("CKEDITOR.inline('CKEditorContentContainer', ckEditor.mConfig);");
			doc.append("ckEditor.mOnToggleEditorCallback = function() { top.ckEditorToggled(ckEditor.mVisible); };\r\n");
			doc.append("ckEditor.mToggleEditorConfirmationCallback = top.confirmCKEditorToggle;\r\n");
			doc.append("</script>");

			doc.append("</body>");
			doc.append("</html>");
		} catch (InternalServerException | InvalidUsageException e) {
			// Errors from building the stylesheet or the init script abort before the response is
			// touched, so no partial document is sent.
			throw new UnableToWriteServletResponseException("Unable to prepare editor for customized container template", e);
		}

		response.setContentType("text/html; charset=UTF-8");
		final PrintWriter pw;
		try {
			pw = response.getWriter();
		} catch (IOException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare content preview", e);
		}
		// The complete document is written in one print once the content type is set.
		pw.print(doc);
	}


	/**
	 * Builds notification mail content from the edit buffer's subject, plain text and body HTML
	 * (not the full source), with its attachments and hosted attachments; null and false fill the
	 * remaining constructor arguments.
	 */
	private NotificationMailContent getMailContentFromEditBuffer(CustomizationEditBufferNotificationMail editBuffer) {
		final String htmlBody = editBuffer.getHTMLSource().getBodyForModel();
		final String plainBody = editBuffer.getPlainTextSource();
		final String subject = editBuffer.getSubject();
		return
			new NotificationMailContent(
				subject, plainBody, null, htmlBody, null, false, editBuffer.getAttachments(), editBuffer.getHostedAttachments()
			);
	}


	/**
	 * Unlike the content, the template takes the buffer's full HTML source together with its plain
	 * text.
	 */
	private NotificationMailTemplate getMailTemplateFromEditBuffer(CustomizationEditBufferNotificationMail editBuffer) {
		String htmlTemplate = editBuffer.getHTMLSource().getFullSource();
		String plainTemplate = editBuffer.getPlainTextSource();
		return new NotificationMailTemplate(htmlTemplate, plainTemplate);
	}


	/**
	 * Gibt die Vorschau einer Benachrichtigungsmail des ListContainers aus.
	 * Fehlt der Parameter {@code listContainerNotificationMailType}, werden alle Teile ausgegeben.
	 */
	private void handleListContainerNotificationMailHTMLPart(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws UnableToWriteServletResponseException {
		// Renders from the ListContainer and CustomizationSettings in the session. The content
		// comes from the edit buffer, the member area customization or the system default, and the
		// template in the same way. Then custom values are resolved and link and mouse scripts are
		// appended; IO failures become write exceptions.
		try {
			final HttpSession session = request.getSession();

			StringBuilder html = null;
			try {
				final ListContainer listContainer = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
				final MemberAreaLayoutCustomization memberAreaCustomization = listContainer.getmMemberAreaCustomization();
				final CustomizationVersion pageBodyCustomizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(request);

				final CustomizationSettings settings = (CustomizationSettings)session.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
				// An edit buffer exists here only when the selected object type is DATASET_MAIL or
				// MAIL_TEMPLATE; for every other type it is null.
				final CustomizationEditBufferNotificationMail editBuffer =
					settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.DATASET_MAIL || settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE
					? (CustomizationEditBufferNotificationMail)settings.getEditBuffer()
					: null;
				final String notificationMailTypeStr = request.getParameter(LIST_CONTAINER_NOTIFICATION_MAIL_TYPE);
				final boolean allParts = notificationMailTypeStr == null;

				// Boolean.parseBoolean is true only for the text true, ignoring case; a missing
				// parameter gives false.
				final boolean showEditPreview = Boolean.parseBoolean(request.getParameter("showEditPreview"));
				final boolean ignoreCustomization = Boolean.parseBoolean(request.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION));

				// No type is selected when all parts are requested; otherwise the parameter is
				// parsed with the settings' selected type as the fallback argument.
				final ListContainerNotificationMailType notificationMailType =
					allParts
					? null
					: Util.safeValueOf(ListContainerNotificationMailType.class, notificationMailTypeStr, settings.getSelectedNotificationMailType())
				;
				final NotificationMailContent content;
				// An edit preview takes its content from the edit buffer. Otherwise the
				// customization's content for the requested version is used, unless customization
				// is ignored, absent or no single type was asked for.
				if (showEditPreview) {
					assert editBuffer != null;
					content = getMailContentFromEditBuffer(editBuffer);
				} else {
					content = !ignoreCustomization && memberAreaCustomization != null && notificationMailType != null ?
						memberAreaCustomization.getMailContent(notificationMailType, pageBodyCustomizationVersion) :
						null;
				}
				final NotificationMailContent mailContent;
				// Without content, the system default layout is built from the subscriber page
				// bundle; otherwise a clone is used for the rendering below.
				if (content == null) {
					mailContent = ListContainerNotificationMailCustomizationAction.getSystemDefaultLayout(HostedUtil.getSubscriberPageBundle(listContainer), notificationMailType, LUIMain.getBundle(session));
				} else {
					mailContent = (NotificationMailContent)content.clone();
				}
				final NotificationMailTemplate template;
				// Get notification mail template from edit buffer
				if (showEditPreview && settings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE) {
					template = getMailTemplateFromEditBuffer(editBuffer);

				// Get notification mail template from the customization
				} else {
					// && binds tighter than ||, so the template is null either when all parts are
					// requested with customization ignored, or when there is no customization.
					template =
						allParts && ignoreCustomization || memberAreaCustomization == null
						? null
						: memberAreaCustomization.getNotificationMailTemplate(pageBodyCustomizationVersion);
				}
				final boolean taggedAndDraft = PageTag.isDraftDefaultLayoutRequested(request);
				// A missing or incompatible template is replaced by the container's system
				// default, chosen by the draft-default-layout flag of the request.
				final NotificationMailTemplate usedTemplate =
					template == null || template.isIncompatible()
					? listContainer.getSystemDefaultNotificationMailTemplate(taggedAndDraft, request)
					: template;

				final String relevantCode;

				// In edit mode with the EDIT version, the raw buffer text is rendered against the
				// template chosen above, and mailContent is not used. The settings decide whether
				// the plain or the HTML part is shown.
				if (settings.isEditMode() && pageBodyCustomizationVersion == CustomizationVersion.EDIT) {
					// preview of the current edit buffer
					assert editBuffer != null;
					if (settings.isPlainTextPartShown()) {
						relevantCode = NotificationMailContent.getPlainCodeForPreview(
							listContainer,
							request,
							editBuffer.getPlainTextSource(),
							usedTemplate.getmPlainTemplate(),
							true,
							allParts
						);
					}
					else {
						relevantCode = NotificationMailContent.getHTMLCodeForPreview(
							listContainer,
							request,
							response,
							editBuffer.getHTMLSource().getBody(),
							usedTemplate.getmHTMLTemplate(),
							true,
							allParts
						);
					}
				} else {
					if (settings.isPlainTextPartShown()) {
						relevantCode = mailContent.getPlainCodeForPreview(usedTemplate, listContainer, request);
					} else {
						relevantCode = mailContent.getHTMLCodeForPreview(usedTemplate, listContainer, request, response);
					}
				}

				// A missing or invalid full list id leaves fullListId null, and the replacement
				// below runs without it.
				CustomizationId fullListId = null;
				try {
					fullListId = DisplayPageAction.getListCustomizationId(request);
				} catch (CustomizationId.InvalidFullListIdException e) {
					// no valid full list id given
				}
				// Custom values are replaced in the chosen code; the plain-text flag tells the
				// resolver which part it is handling.
				final String previewCode = new PageBlockContentResolverCustomValuesOnly().doReplacements(relevantCode, false, settings.isPlainTextPartShown(), listContainer, request, fullListId);

				html = new StringBuilder(previewCode);
				html.append("<script type='text/javascript'>");
				// Add listeners to the current document in order to forward mouse moves to the parent window
				html.append("top.initForwardOfMouseEventsToTop(window);");
				// Every link gets target _blank, so a click opens a new window instead of
				// navigating the preview frame.
				html.append("let allATags = document.getElementsByTagName(\"a\"); for (let i = 0; i < allATags.length; i++) allATags[i].target = \"_blank\"");
				html.append("</script>");
			} catch (InternalServerException | Util.MissingOrMisplacedDelimitersException | AttributeValidationException e) {
				// Rendering errors are logged with their stack trace and notified, and the client
				// is redirected to the error page with the session id in the path.
				LUIMain.sLogger.logAndNotify("Unable to prepare notification mail preview: " + Util.getStackTrace(e));
				response.sendRedirect("/list/JSP/errorDuringPreview.jsp;jsessionid=" + session.getId());
			}

			response.setContentType("text/html; charset=UTF-8");

			final PrintWriter out = response.getWriter();
			out.print(html);
		} catch (IOException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare notification mail preview", e);
		}
	}

	/**
	 * Gibt die Vorschau des Fehleranzeige-Templates des ListContainers aus.
	 * Mit dem Parameter {@code listContainerErrorGroupType} wird die Fehlergruppe gewählt.
	 */
	private void handleListContainerErrorDisplayTemplatePreview(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws UnableToWriteServletResponseException {
		// Renders the error display template of the session's ListContainer for the requested
		// error group, using the same session and script pattern as the notification mail preview.
		try {
			final HttpSession session = request.getSession();

			StringBuilder html = null;
			try {
				final ListContainer listContainer = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
				final MemberAreaLayoutCustomization memberAreaCustomization = listContainer.getmMemberAreaCustomization();

				final CustomizationVersion customizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(request);
				final CustomizationVersion requestedOuterTemplateCustomizationVersion = LayoutCustomization.getOuterTemplateCustomizationVersion(request);
				// Each version falls back to the one before it: the outer template version to the
				// page body version, and the error display version to the outer one. For example,
				// when only the page body version is given, all three are equal.
				final CustomizationVersion outerTemplateCustomizationVersion =
					requestedOuterTemplateCustomizationVersion == null
					? customizationVersion
					: requestedOuterTemplateCustomizationVersion;
				final CustomizationVersion requestedErrorDisplayTemplateCustomizationVersion = LayoutCustomization.getErrorDisplayTemplateCustomizationVersion(request);
				final CustomizationVersion errorDisplayTemplateCustomizationVersion =
					requestedErrorDisplayTemplateCustomizationVersion == null
					? outerTemplateCustomizationVersion
					: requestedErrorDisplayTemplateCustomizationVersion;

				final CustomizationSettings settings = (CustomizationSettings)session.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
				final String errorGroupTypeStr = request.getParameter(LIST_CONTAINER_ERROR_GROUP_TYPE);
				final SubscriberInputErrorGroup errorGroupType =
					errorGroupTypeStr == null
					? null
					: Util.safeValueOf(SubscriberInputErrorGroup.class, errorGroupTypeStr, settings.getSelectedErrorGroup());
				// Only the presence of the parameter counts, not its value.
				final boolean showOnlyCustomizedErrors = request.getParameter(LIST_CONTAINER_SHOW_ONLY_CUSTOMIZED_ERRORS) != null;

				final boolean showEditPreview = Boolean.parseBoolean(request.getParameter("showEditPreview"));
				final MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus)session.getAttribute(CustomizationStatus.SESSION_KEY);
				// The edit buffer is shown only for an edit preview with a customization status in
				// the session and no error group selected.
				final boolean showEditBuffer = showEditPreview && customizationStatus != null && errorGroupType == null;

				final ErrorDisplayTemplate errorDisplayTemplate;
				if (showEditBuffer) {
					// The buffer's full source is wrapped into a new template that is used
					// directly below, while stored templates are cloned.
					final CustomizationEditBufferHTML editBuffer = (CustomizationEditBufferHTML)customizationStatus.getEditBuffer();
					errorDisplayTemplate = new ErrorDisplayTemplate(editBuffer.getHTMLSource().getFullSource());
				} else {
					errorDisplayTemplate =
						memberAreaCustomization == null
						? null
						: memberAreaCustomization.getErrorDisplayTemplate(customizationVersion)
					;
				}
				final ErrorDisplayTemplate usedErrorDisplayTemplate;
				if (errorDisplayTemplate == null) {
					final boolean taggedAndDraft = PageTag.isDraftDefaultLayoutRequested(request);
					// Without a template, the default for the container's default layout version
					// is used, chosen by the draft flag of the request.
					usedErrorDisplayTemplate = ErrorDisplayTemplate.getDefault(listContainer.getDefaultLayoutVersion(taggedAndDraft), request);
				} else if (!showEditBuffer) {
					usedErrorDisplayTemplate = (ErrorDisplayTemplate)errorDisplayTemplate.clone();
				} else {
					usedErrorDisplayTemplate = errorDisplayTemplate;
				}

				// All three resolved versions, the error group and the only-customized flag go
				// into the preview, together with the session's bundle and number formatter.
				final String previewCode = usedErrorDisplayTemplate.getHTMLCodeForPreview(request, response, settings.getListContainer(), errorGroupType, customizationVersion, errorDisplayTemplateCustomizationVersion, outerTemplateCustomizationVersion, showOnlyCustomizedErrors, LUIMain.getBundle(session), LUIMain.getNumberFormatter(session));

				html = new StringBuilder(previewCode);
				html.append("<script type='text/javascript'>");
				// Add listeners to the current document in order to forward mouse moves to the parent window
				html.append("top.initForwardOfMouseEventsToTop(window);");
				html.append("let allATags = document.getElementsByTagName(\"a\"); for (let i = 0; i < allATags.length; i++) allATags[i].target = \"_blank\"");
				html.append("</script>");
			} catch (InternalServerException | Util.MissingOrMisplacedDelimitersException e) {
				LUIMain.sLogger.logAndNotify("Unable to prepare error message preview: " + Util.getStackTrace(e));
				response.sendRedirect("/list/JSP/errorDuringPreview.jsp;jsessionid=" + session.getId());
			}

			response.setContentType("text/html; charset=UTF-8");

			final PrintWriter out = response.getWriter();
			out.print(html);
		} catch (IOException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare error message preview", e);
		}
	}


	/**
	 * Looks up the cid in three places in turn: the template source's HTML page, its binaries for
	 * replaced drop-ins, then the form's placeholder values. The first hit is streamed; no hit
	 * gives not found. A missing cid or template form is a bad request.
	 */
	private void handleTemplateHTMLBinary(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		NotFoundServletException,
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		final HttpSession session = request.getSession();
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null");
		}

		final EditTemplateForm form = (EditTemplateForm)session.getAttribute("templateForm");
		if (form == null) {
			throw new BadRequestServletException("form was null");
		}

		final TemplateSource templateSource = form.getmTemplateSource();
		final HTMLPage htmlPage = templateSource.getmHTMLPage();
		HTMLBinary binary = htmlPage.getBinary(cid);
		if (binary == null && templateSource.getmHTMLBinariesForReplacedDropIns() != null) {
			binary = templateSource.getmHTMLBinariesForReplacedDropIns().get(cid);
		}
		if (binary == null && form.getmPlaceholderValues() != null) {
			binary = form.getmPlaceholderValues().getBinaryForCID(cid);
		}
		if (binary == null) {
			throw new NotFoundServletException();
		} else {
			// The stored content type is sent as it is, and the bytes are copied unchanged from
			// the binary's stream to the response output stream.
			response.setHeader("content-type", binary.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for content preview", e);
			}
		}
	}


	/**
	 * Writes a head with the meta tag and the web font links of the template styles, then prints
	 * the source template's viewable preview HTML directly after them, followed by the
	 * mouse-forwarding and hideBusy script.
	 */
	private void handleSourceTemplatePreviewBody(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		try {
			final HttpSession session = request.getSession();
			// The view data is read through getFromSessionSafely, unlike
			// handleSystemTemplateBinary, which reads the same attribute directly and checks it
			// for null.
			final CopySystemTemplateViewData viewData = (CopySystemTemplateViewData)LUIMain.getFromSessionSafely(session, CopySystemTemplateViewData.SESSION_KEY);

			response.setContentType("text/html; charset=UTF-8");
			final PrintWriter pw;
			try {
				pw = response.getWriter();
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to prepare content preview", e);
			}

			pw.println("<html>");
			pw.println("<head>");
			pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
			pw.print(viewData.getTemplateStyles().getFontList().getWebFontLinkTags(true));
			pw.print(viewData.getSourceTemplate().getViewablePreviewHTML(request, response));
			pw.println("<script type='text/javascript'>");
			pw.println("top.initForwardOfMouseEventsToTop(window);");
			pw.println("if (top.hideBusy) top.hideBusy();");
			pw.println("</script>");
		} catch (InvalidUsageException e) {
			throw new BadRequestServletException("invalid usage");
		} catch (InternalServerException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare content preview", e);
		}
	}


	/**
	 * Renders the DesignStationery stored in the session. The HTML code is copied into a
	 * StringBuilder, so the rewriting in handleDesignStationery does not change the stored page.
	 */
	private void handleDesignStationeryBody(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException,
		InvalidUsageException
	{
		final HttpSession session = request.getSession();
		final DesignStationery designStationery = (DesignStationery)LUIMain.getFromSessionSafely(session, DesignStationery.SESSION_KEY);
		final HTMLPage htmlPage = designStationery.getmHTMLPage();
		final StringBuilder body = new StringBuilder(htmlPage.getmHTMLCode());
		// The preparation call runs only when assertions are enabled, and then it must return true
		// or an AssertionError is thrown.
		assert UserTemplateToSystemTemplateViewData.prepareDesignStationeryAsSystemTemplateInExplorerPreview(body);

		handleDesignStationery(
			body, htmlPage.getBinaryCIDs(), designStationery.getmWebFonts(), designStationery.ismUseDropIns(), designStationery.getmDropInOpeningTag(), designStationery.getmDropInClosingTag(), request, response
		);
	}


	/**
	 * Same rendering as handleDesignStationeryBody, but the page, fonts and drop-in settings come
	 * from the DesignStationeryViewData in the session.
	 */
	private void handleDesignStationeryEditBody(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		UnableToWriteServletResponseException,
		InvalidUsageException
	{
		final HttpSession session = request.getSession();
		final DesignStationeryViewData data = (DesignStationeryViewData)session.getAttribute(DesignStationeryViewData.SESSION_KEY);
		final HTMLPage htmlPage = data.getHTMLPage();

		handleDesignStationery(
			new StringBuilder(htmlPage.getmHTMLCode()), htmlPage.getBinaryCIDs(), data.getWebFonts(), data.isUseDropIns(), data.getDropInOpeningTag(), data.getDropInClosingTag(), request, response
		);
	}


	/**
	 * Shared renderer for design stationery bodies. It inserts web font tags into the head,
	 * rewrites each cid: reference to a DESIGN_STATIONERY_PREVIEW URL of this servlet and, when
	 * drop-ins are used, replaces the website-URL drop-ins. It then writes the body with the link
	 * and mouse script.
	 */
	private void handleDesignStationery(
		final StringBuilder								body,
		final Collection<String>							binaryCIDs,
		final FontList										webFonts,
		final boolean										useDropIns,
		final String										dropInOpeningTag,
		final String										dropInClosingTag,
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		InvalidUsageException,
		UnableToWriteServletResponseException
	{
		FontList.insertWebFontTagsIntoHead(body, webFonts, false);

		// BinaryCIDs ersetzen
		final CIDConverter converter = new CIDConverter();
		// encodeURL adds the session id when the container rewrites URLs, so the image requests
		// reach the same session that holds the stationery.
		final String viewableUrlPrefix = response.encodeURL(request.getContextPath() + "/html?");
		// Each CID is replaced throughout the body; a CID that the body does not contain leaves it
		// unchanged.
		for (String binaryCID: binaryCIDs) {
			// Example: prefix "/ctx/html?" and CID "img1" turn "cid:img1" into
			// "/ctx/html?binarySource=DESIGN_STATIONERY_PREVIEW&amp;cid=img1". The converter has
			// neither page nor placeholder values, so no name parameter is added.
			Util.replaceStringBuilder(
				body, "cid:" + binaryCID,
				converter.convertCIDToViewableURL(viewableUrlPrefix, BinarySource.DESIGN_STATIONERY_PREVIEW, binaryCID, true)
			);
		}

		// DropIns einsetzen, soweit möglich
		if (useDropIns) {
			try {
				// The preview contact data is taken from the cache, keyed by the session's User
				// used as CacheScope.
				final ContactData previewContactData =
					LUIMain.getContactDataCache().getEntry(
						(CacheScope)LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY)
					);
				final String aTagOpen, aTagOpenNotTracked, aTagClose;
				// With a website URL defined, the three drop-ins become an opening anchor, an
				// opening anchor marked not-tracked, and a closing anchor. Otherwise all three
				// become empty, so the enclosed text stays plain.
				if (previewContactData.isValueDefined(ContactField.WEBSITE_URL)) {
					aTagOpen =
						"<a href=\"" +
						previewContactData.getReplacementText(ContactField.WEBSITE_URL) +
						"\">";
					// Same link as above, marked with data-mitevik-do-not-track.
					aTagOpenNotTracked =
						"<a data-mitevik-do-not-track=\"true\" href=\"" +
						previewContactData.getReplacementText(ContactField.WEBSITE_URL) +
						"\">";
					aTagClose = "</a>";
				}
				else {
					aTagOpen = "";
					aTagOpenNotTracked = "";
					aTagClose = "";
				}
				// Each drop-in is the opening tag, the drop-in name and the closing tag; for
				// example, with tags [ and ] the first text replaced is [*MyWebsiteURL aTagOpen].
				Util.replaceStringBuilder(body, dropInOpeningTag + "*MyWebsiteURL aTagOpen" + dropInClosingTag, aTagOpen);
				Util.replaceStringBuilder(body, dropInOpeningTag + "*MyWebsiteURL aTagOpenNotTracked" + dropInClosingTag, aTagOpenNotTracked);
				Util.replaceStringBuilder(body, dropInOpeningTag + "*MyWebsiteURL aTagClose" + dropInClosingTag, aTagClose);
			} catch (InternalServerException e) {
				throw new UnableToWriteServletResponseException("Error loading contact data", e);
			}
		}

		response.setContentType("text/html; charset=UTF-8");
		final PrintWriter pw;
		try {
			pw = response.getWriter();
		} catch (IOException e) {
			throw new UnableToWriteServletResponseException("Unable to prepare tracking definition body for preview", e);
		}
		// The script is appended after the body's own markup; it forwards mouse events to the top
		// window and opens every link in a new window.
		pw.print(body + "<script type='text/javascript'>top.initForwardOfMouseEventsToTop(window);let allATags = document.getElementsByTagName(\"a\"); for (let i = 0; i < allATags.length; i++) allATags[i].target = \"_blank\"</script>");
	}


	/**
	 * Serves a binary of the HTML page in DesignStationeryViewData; unlike the template handler,
	 * it has no fallback lookup.
	 */
	private void handleDesignStationery(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		NotFoundServletException,
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		final HttpSession session = request.getSession();
		final DesignStationeryViewData data = (DesignStationeryViewData)session.getAttribute(DesignStationeryViewData.SESSION_KEY);
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null");
		}
		final HTMLPage htmlPage = data.getHTMLPage();

		final HTMLBinary binary = htmlPage.getBinary(cid);
		if (binary == null) {
			throw new NotFoundServletException();
		} else {
			response.setHeader("content-type", binary.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for content preview", e);
			}
		}
	}


	/**
	 * Target of the URLs that handleDesignStationery writes, serving the images of the
	 * DesignStationery stored in the session.
	 */
	private void handleDesignStationeryPreviewBinary(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		NotFoundServletException,
		UnableToWriteServletResponseException,
		BadRequestServletException,
		InvalidUsageException
	{
		final DesignStationery designStationery = (DesignStationery)LUIMain.getFromSessionSafely(request.getSession(), DesignStationery.SESSION_KEY);
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null");
		}
		final HTMLPage htmlPage = designStationery.getmHTMLPage();

		final HTMLBinary binary = htmlPage.getBinary(cid);
		if (binary == null) {
			throw new NotFoundServletException();
		} else {
			response.setHeader("content-type", binary.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for content preview", e);
			}
		}
	}


	/**
	 * Serves the inline preview binaries of the template gallery's view data; the error text also
	 * names the view data, although only the cid is checked.
	 */
	private void handleDesignStationeryGalleryPreviewBinary(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		NotFoundServletException,
		UnableToWriteServletResponseException,
		BadRequestServletException,
		InvalidUsageException
	{
		final TemplateGalleryViewData data = (TemplateGalleryViewData)LUIMain.getFromSessionSafely(request.getSession(), TemplateGalleryViewData.SESSION_KEY);
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null or view data not in session");
		}

		final HTMLBinary binary = data.getPreviewInlineBinary(cid);
		if (binary == null) {
			throw new NotFoundServletException();
		} else {
			response.setHeader("content-type", binary.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for content preview", e);
			}
		}
	}


	/**
	 * Serves binaries from the placeholder-value view data and rejects missing view data as a bad
	 * request instead of failing on null.
	 */
	private void handleTemplatePlaceholderValuesViewDataHTMLBinary(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		NotFoundServletException,
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		final HttpSession session = request.getSession();
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null");
		}

		final TemplatePlaceholderValuesViewData data = (TemplatePlaceholderValuesViewData)session.getAttribute(TemplatePlaceholderValuesViewData.SESSION_KEY);
		if (data == null) {
			throw new BadRequestServletException("view data was null");
		}

		final HTMLBinary binary = data.getBinary(cid);
		if (binary == null) {
			throw new NotFoundServletException();
		} else {
			response.setHeader("content-type", binary.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for content preview", e);
			}
		}
	}


	/**
	 * Lookup cascade for content binaries. The first step uses the landing pages or the HTML page,
	 * depending on the flag, then the drop-in replacement map, then for HTML content only the
	 * placeholder values and their additional inline binaries. For example, an HTML page without
	 * img1 and a map with img1 serves it from the map.
	 */
	private void handleHTMLContentBinary(
		final HttpServletRequest		request,
		final HttpServletResponse	response,
		final boolean										landingPage
	) throws
		NotFoundServletException,
		UnableToWriteServletResponseException,
		BadRequestServletException
	{
		final HttpSession session = request.getSession();
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null");
		}

		final ContentBaseForm form = SetContentAction.getContentForm(session);
		if (form == null) {
			throw new BadRequestServletException("form was null");
		}

		final HTMLBinary binary;
		if (landingPage) {
			binary = form.getmLandingPages().getBinary(cid);
		} else {
			// A request that is not for a landing page requires the session form to be an
			// HTMLContentForm.
			final HTMLPage htmlPage = ((HTMLContentForm)form).getmHTMLPage();
			binary = htmlPage.getBinary(cid);
		}
		final HTMLBinary binary2;
		// The drop-in map is consulted only when the first lookup failed and the map exists;
		// otherwise the first result is carried over, null included.
		if (binary == null && form.getmHTMLBinariesForReplacedDropIns() != null) {
			binary2 = form.getmHTMLBinariesForReplacedDropIns().get(cid);
		} else {
			binary2 = binary;
		}
		HTMLBinary binary3;
		// Placeholder binaries are never searched for landing pages, so a landing page cid missing
		// from the first two sources gives not found.
		if (binary2 == null && !landingPage && form.getmPlaceholderValues() != null) {
			// Placeholder values binary - for normal HTML content only
			final TemplatePlaceholderValues placeholderValues = form.getmPlaceholderValues();
			binary3 = placeholderValues.getBinaryForCID(cid);
			if (binary3 == null) {
				// Additional inline binary - for normal HTML content only
				binary3 = placeholderValues.getAdditionalInlineBinary(cid);
			}
		} else {
			binary3 = binary2;
		}
		if (binary3 == null) {
			throw new NotFoundServletException();
		} else {
			response.setHeader("content-type", binary3.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary3.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for content preview", e);
			}
		}
	}


	/**
	 * Serves binaries of the source template in CopySystemTemplateViewData; both a missing cid and
	 * missing view data are bad requests.
	 */
	private void handleSystemTemplateBinary(
		final HttpServletRequest		request,
		final HttpServletResponse	response
	) throws
		BadRequestServletException,
		NotFoundServletException,
		UnableToWriteServletResponseException
	{
		final HttpSession session = request.getSession();
		final String cid = request.getParameter(CID_PARAM);

		if (cid == null) {
			throw new BadRequestServletException("cid was null");
		}

		final CopySystemTemplateViewData viewData = (CopySystemTemplateViewData)session.getAttribute(CopySystemTemplateViewData.SESSION_KEY);
		if (viewData == null) {
			throw new BadRequestServletException("viewData was null");
		}

		final HTMLBinary binary = viewData.getSourceTemplate().getBinary(cid);
		if (binary == null) {
			throw new NotFoundServletException();
		} else {
			response.setHeader("content-type", binary.getmContentType());
			response.setHeader("content-encoding", "binary");
			try {
				IOUtil.copyStreams(binary.getInputStream(), response.getOutputStream());
			} catch (IOException e) {
				throw new UnableToWriteServletResponseException("Unable to create binary for template preview", e);
			}
		}
	}


	/**
	 * Turns a content id into a URL of this servlet. The constructor used decides where an
	 * optional file name is looked up: in an HTML page, in the additional inline binaries of
	 * placeholder values, or nowhere.
	 */
	public static class CIDConverter implements ContentTransformationUtil.CidToURLConverter
	{
		/**
		 * At most one of the two fields is set by any constructor, and the page takes precedence
		 * in convertCIDToViewableURL.
		 */
		private HTMLPage mHTMLPage;
		private TemplatePlaceholderValues mPlaceholderValues;


		/**
		 * Builds URLs with only the source and cid parameters, as used by handleDesignStationery.
		 */
		public CIDConverter()
		{
		}


		public CIDConverter(final HTMLPage page)
		{
			this.mHTMLPage = page;
		}


		public CIDConverter(final TemplatePlaceholderValues values)
		{
			this.mPlaceholderValues = values;
		}


		/**
		 * For example, prefix /ctx/html?, source HTML_BODY, cid a, XML ampersands and a page
		 * binary for a give /ctx/html?binarySource=HTML_BODY&amp;cid=a&amp;name=, then the encoded
		 * file name and a final &amp;.
		 */
		@Override
		public String convertCIDToViewableURL(@NotNull final String viewableUrlPrefix, final BinarySource binarySource, @NotNull final String cid, final boolean useXmlAmpersand)
		{
			final String amp;
			// "&amp;" is for URLs placed into HTML or XML attributes, "&" for plain URLs.
			if (useXmlAmpersand) {
				amp = "&amp;";
			} else {
				amp = "&";
			}
			StringBuilder buf = new StringBuilder(viewableUrlPrefix);
			// The enum is appended by its name, which is the form writeToResponse parses back from
			// the parameter.
			buf.append(BINARY_SOURCE).append("=").append(binarySource);
			buf.append(amp);
			buf.append(CID_PARAM).append("=").append(cid);

			final HTMLBinary binary;
			if (mHTMLPage != null) {
				binary = mHTMLPage.getBinary(cid);
			} else if (mPlaceholderValues != null) {
				binary = mPlaceholderValues.getAdditionalInlineBinary(cid);
			} else {
				binary = null;
			}
			if (binary != null) {
				// append the original file name of the binary
				buf.append(amp);
				buf.append("name=").append(Util.encodeURLString(binary.getmFilename()));
				// A separator also follows the name, so in that case the URL ends with the
				// ampersand text.
				buf.append(amp);
			}


			return buf.toString();
		}
	}
}
