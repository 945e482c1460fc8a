<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.action.SetHTMLContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.form.HTMLContentForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.servlet.HTMLPageServlet" %><%
	// Content step of the session's job (forward "editContent"): the session's HTML or plain content form, its subject
	// and edit buffer posted with "apply" to SetHTMLContentAction or SetPlainContentAction (OK stores the content);
	// the template gallery button (openTemplateGallery) picks new content, the HTML form switches between HTML and alt text (showHTML);
	// the HTML as edited is also posted as mHTMLInWidgetFormat, which the automatic alt text is made from;
	// content from a click-and-fill template (template mode) is edited through the template's fields, not as code: the page offers
	// the placeholders panel in place of the edit buffer (HTML and alt text are made from the template with the fields' values)
	// the HTML tab downloads the HTML as edited, with its pictures, as a zip (html.download: posted, applied, then DownloadServlet HTML_BODY);
	// the landing pages tab's code box holds the landing page: it is not posted as mHTMLInWidgetFormat and offers no switch to the alt text;
	// an HTML form without alt text says so on the alt text tab; its switch (on or off) posts mHasAltText_Page (HTMLContentForm.validate);
	// new content (type not chosen yet) of a job with one source job (follow-up, responders) is offered its copy (copySourceJobID);
	// the edit of a delivered job's landing page (selectlp) stores only the landing pages: no subject, no template gallery
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	boolean html = form instanceof HTMLContentForm;
	String p = "content/editContent.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	String buffer = form.getmContentEditBuffer();
	boolean altText = html && form.getCurrentEditorTab() == ContentBaseForm.EditorTab.ALT_TEXT;
	boolean template = form.getmSelectedTemplate() != null && form.getCurrentEditorTab() != ContentBaseForm.EditorTab.LANDING_PAGES;
	boolean preview = form.ismShowPreviewPane();
	boolean landing = form.getCurrentEditorTab() == ContentBaseForm.EditorTab.LANDING_PAGES;
	boolean delivered = form.isLandingPageEditOfDeliveredJob();
	HTMLPageServlet.BodyType bodyType = landing
		? (form.getmLandingPages().isPagePdfFormat() ? HTMLPageServlet.BodyType.LANDING_PAGE_PDF_EDIT_PREVIEW : HTMLPageServlet.BodyType.LANDING_PAGE_PREVIEW)
		: altText ? HTMLPageServlet.BodyType.HTML_TEXT_ALT_EDIT_PREVIEW : html ? HTMLPageServlet.BodyType.HTML_MAIN_EDIT_PREVIEW : HTMLPageServlet.BodyType.PLAIN_EDIT_PREVIEW;
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<% if (form.ismMustSelectContentType()) { %><p><%= res.getString(p + "msg.selectContent") %></p>
<% } %><form name="<%= html ? "htmlContentForm" : "plainContentForm" %>" method="post" action="<%= request.getContextPath() + (html ? "/setHTMLContent.do" : "/setPlainContent.do") %>"<%= html && !altText && !template && !landing ? " onsubmit=\"this.mHTMLInWidgetFormat.value = this.mContentEditBuffer.value;\"" : "" %>>
	<input type="hidden" name="<%= SetContentAction.APPLY_EDIT_RESULT %>" value="true">
<% if (html && !altText && !template && !landing) { %>	<input type="hidden" name="mHTMLInWidgetFormat" value="">
<% } if (!delivered) { %>	<p><label><%= res.getString(p + "label.subject") %> <input type="text" name="mSubject" size="60" value="<%= Util.encodeHTMLString(form.getmSubject()) %>"></label></p>
<% } if (template) { %>	<jsp:include page="/JSP/content/contentEditorTemplatePlaceholdersPanel.jsp"/>
<% } else if (altText && !((HTMLContentForm) form).ismHasAltText()) { %>	<p><%= res.getString(p + "msg.noAltText") %></p>
<% } else { %>	<p><label><%= res.getString(p + (altText ? "label.altText" : html ? "label.html" : "label.text")) %><br>
		<textarea name="mContentEditBuffer" rows="20" cols="80"><%= Util.encodeHTMLString(buffer != null ? buffer : "") %></textarea></label></p>
<% } %>	<p><input type="submit" name="<%= SetContentAction.OK_BUTTON %>" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>">
<% if (!delivered) { %>		<input type="submit" name="<%= SetContentAction.TEMPLATE_GALLERY %>" value="<%= res.getString(p + "button.templateGallery") %>">
<% } if (html && !template && !landing) { %>		<button type="submit" name="<%= SetHTMLContentAction.SHOW_HTML %>" value="<%= altText %>"><%= res.getString(p + (altText ? "button.showHTML" : "button.showAltText")) %></button>
<% } if (html && form.getCurrentEditorTab() == ContentBaseForm.EditorTab.HTML) { %>		<button type="submit" name="<%= SetHTMLContentAction.HTML_DOWNLOAD %>" value="true"><%= res.getString("menu.content.downloadHTML") %></button>
<% } if (altText && !template) { boolean on = ((HTMLContentForm) form).ismHasAltText(); %>		<input type="hidden" name="mHasAltText_Page" value="<%= on %>">
		<button type="submit" name="<%= SetHTMLContentAction.SHOW_HTML %>" value="false" onclick="this.form.mHasAltText_Page.value = <%= !on %>"><%= res.getString(p + (on ? "button.altTextOff" : "button.altTextOn")) %></button>
<% } if (form.ismMustSelectContentType()) { Collection<String> sources; try (java.sql.Connection c = LUIMain.getMainDBConnection()) { sources = job.getSourceJobIDs(user, c); } if (sources != null && sources.size() == 1) { %>		<button type="submit" name="<%= SetContentAction.COPY_SOURCE_JOB_ID %>" value="<%= Util.encodeHTMLString(sources.iterator().next()) %>"><%= MessageFormat.format(res.getString(p + "button.copySourceJob"), Util.encodeHTMLString(sources.iterator().next())) %></button>
<% } } %>		<button type="button" onclick="showPreview(this.form, <%= !preview %>)"><%= res.getString(p + (preview ? "button.hidePreview" : "button.showPreview")) %></button>
	</p>
</form>
<% if (preview) { %><%@ include file="/JSP/forwardMouseEventsToTop.jspf" %>
<iframe src="<%= request.getContextPath() %>/html?<%= HTMLPageServlet.BODY_TYPE %>=<%= bodyType %>" width="100%" height="500"></iframe>
<% } %><script>
// posts the form (the edits are kept) with showPreview, which SetContentAction answers by AJAX; then the page again
function showPreview(pForm, pShow) {
	if (pForm.onsubmit) pForm.onsubmit();
	var data = new URLSearchParams(new FormData(pForm));
	data.append("<%= SetContentAction.SHOW_PREVIEW %>", pShow);
	fetch(pForm.action, {method: "POST", body: data}).then(function() { location.href = "<%= request.getContextPath() %>/JSP/content/editContent.jsp"; });
}
</script>
<%-- the attachments of the content, with the link to their dialog --%>
<jsp:include page="/JSP/content/contentEditorMailAttachmentsPanelContent.jsp"/>
<jsp:include page="/JSP/content/contentEditorDropInsPanelContent.jsp"/>
<jsp:include page="/JSP/content/contentEditorOptionsPanelContent.jsp"/>
<jsp:include page="/JSP/content/contentEditorUnsubscribeURLRefPanelContent.jsp"/>
<jsp:include page="/JSP/content/contentEditorSocialMediaPanelContent.jsp"/>
<jsp:include page="/JSP/content/contentEditorLandingPagesPanelContent.jsp"/>
<%-- the files hosted for links in the content; the placeholders of the content's template (in template mode in the form above) --%>
<jsp:include page="/JSP/content/contentEditorHostedAttachmentsPanelContent.jsp"/>
<% if (!template) { %><jsp:include page="/JSP/content/contentEditorTemplatePlaceholdersPanel.jsp"/>
<% } %><p><a href="<%= request.getContextPath() %>/unsubscribeLinks_loadList.action?jobContentUnsubscribeLinksDialogLinkClicked=true"><%= res.getString("customDesign/unsubscribeLinks.link.fromJobContent") %></a></p>
</body>
</html>
