<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.action.EditTemplateAction,com.mitevik.lui.templates.form.EditTemplateForm,com.mitevik.lui.templates.model.it028.TemplateContentType,com.mitevik.lib.util.Util,org.apache.struts.action.*" %><%
	// L32 (luio): forward "edit" of EditTemplateAction (/templates/edit.do): the user template that SELECT_FOR_EDIT put
	// in the session as "templateForm": its subject, HTML code and plain text, saved with SAVE; its HTML uploaded
	// (UPLOAD_HTML) or downloaded (DOWNLOAD_HTML), its plain text uploaded (/templates/uploadPlain.do)
	ResourceBundle res = LUIMain.getBundle(session);
	EditTemplateForm form = (EditTemplateForm) session.getAttribute(EditTemplateForm.NAME);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String ctx = request.getContextPath() + "/templates/";
	String ua = EditTemplateAction.USER_ACTION + "=";
	String p = "templates/luio.edit.";
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
	boolean html = form.getmContentType_Page() == TemplateContentType.HTML;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<p><%= res.getString(p + (form.ismComplete() ? "complete" : "incomplete")) %></p>
<form method="post" action="<%= ctx %>edit.do">
	<input type="hidden" name="<%= EditTemplateAction.USER_ACTION %>" value="<%= EditTemplateAction.UserAction.SAVE %>">
	<p><label><%= res.getString(p + "subject") %> <input type="text" name="mSubject" size="80" value="<%= Util.encodeHTMLString(form.getmSubject() == null ? "" : form.getmSubject()) %>"></label></p>
<% if (html) { %>
	<p><label><%= res.getString(p + "html") %><br><textarea name="mHTMLSource_Page" rows="20" cols="100"><%= Util.encodeHTMLString(String.valueOf(form.getmHTMLSource_Page())) %></textarea></label></p>
<% } %>
<% if (!html || form.ismHasAltText_Page()) { %>
	<p><label><%= res.getString(p + "plain") %><br><textarea name="mPlainText" rows="15" cols="100"><%= Util.encodeHTMLString(form.getmPlainText() == null ? "" : form.getmPlainText()) %></textarea></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "save") %>">
		<a href="<%= ctx %>edit.do?<%= ua + EditTemplateAction.UserAction.CANCEL %>"><%= res.getString("templates/luio.cancel") %></a></p>
</form>
<p><% if (html) { %><a href="<%= ctx %>edit.do?<%= ua + EditTemplateAction.UserAction.UPLOAD_HTML %>"><%= res.getString(p + "uploadHTML") %></a>
	| <a href="<%= ctx %>edit.do?<%= ua + EditTemplateAction.UserAction.DOWNLOAD_HTML %>"><%= res.getString(p + "downloadHTML") %></a> |
<% } %>	<a href="<%= request.getContextPath() %>/JSP/templates/uploadTemplatePlain.jsp"><%= res.getString(p + "uploadPlain") %></a></p>
</body>
</html>
