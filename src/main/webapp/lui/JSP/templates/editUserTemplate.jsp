<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.action.EditTemplateAction,com.mitevik.lui.templates.form.EditTemplateForm,com.mitevik.lui.templates.model.it028.TemplateContentType,com.mitevik.lib.util.Util,org.apache.struts.action.*" %><%
	// forward "edit" of EditTemplateAction (/templates/edit.do): the user template that SELECT_FOR_EDIT put
	// in the session as "templateForm": its subject, HTML code and plain text, saved with SAVE; its HTML uploaded
	// (UPLOAD_HTML) or downloaded (DOWNLOAD_HTML), its plain text uploaded (/templates/uploadPlain.do)
	ResourceBundle res = LUIMain.getBundle(session);
	EditTemplateForm form = (EditTemplateForm) session.getAttribute(EditTemplateForm.NAME);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String ctx = request.getContextPath() + "/templates/";
	String ua = EditTemplateAction.USER_ACTION + "=";
	String p = "templates/edit.";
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
		<a href="<%= ctx %>edit.do?<%= ua + EditTemplateAction.UserAction.CANCEL %>"><%= res.getString("templates/cancel") %></a></p>
</form>
<% if (form.ismShowPreviewPane()) {
	// the template rendered (TemplatePageServlet: the session's templateForm, placeholders highlighted with their values, its pictures) %>
<iframe style="width:100%;height:400px" src="<%= request.getContextPath() %>/templatePage?<%= com.mitevik.lui.templates.servlet.TemplatePageServlet.BODY_TYPE %>=<%= com.mitevik.lui.templates.model.it028.TemplateBodyType.MAIN_PREVIEW %>&amp;<%= com.mitevik.lui.templates.servlet.TemplatePageServlet.USE_PLACEHOLDER_VALUES %>=true"></iframe>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %>
<% } %>
<p><% if (html) { %><a href="<%= ctx %>edit.do?<%= ua + EditTemplateAction.UserAction.UPLOAD_HTML %>"><%= res.getString(p + "uploadHTML") %></a>
	| <a href="<%= ctx %>edit.do?<%= ua + EditTemplateAction.UserAction.DOWNLOAD_HTML %>"><%= res.getString(p + "downloadHTML") %></a> |
<% } %>	<a href="<%= request.getContextPath() %>/JSP/templates/uploadTemplatePlain.jsp"><%= res.getString(p + "uploadPlain") %></a></p>
<%-- the template's placeholders; their links ask ManageTemplatePlaceholdersAction (with the editor's unsaved text),
	whose answer shows the placeholder's page below or the list anew, with a new placeholder's tag put into the text where
	the text lacks it --%>
<h2><%= res.getString(p + "placeholders") %></h2>
<div id="<%= com.mitevik.lui.templates.actions2.ManageTemplatePlaceholdersAction.PLACEHOLDER_CONTENT_ID %>"><jsp:include page="<%= com.mitevik.lui.templates.actions2.ManageTemplatePlaceholdersAction.PLACEHOLDER_CONTENT_PAGE %>"/></div>
<div id="<%= com.mitevik.lui.templates.actions2.ManageTemplatePlaceholdersAction.DIALOG_BODY_ID %>"></div>
<script>
(function() {
	var editor = document.forms[0], dialog = document.getElementById('<%= com.mitevik.lui.templates.actions2.ManageTemplatePlaceholdersAction.DIALOG_BODY_ID %>');
	function call(url, data) {
		['mSubject', 'mHTMLSource_Page', 'mPlainText'].forEach(function(n) { if (editor.elements[n]) data.append(n, editor.elements[n].value); });
		fetch(url, {method: 'POST', body: data, credentials: 'same-origin'}).then(function(r) { return r.text(); }).then(function(text) {
			var xml = new DOMParser().parseFromString(text, 'text/xml');
			function get(n) { var e = xml.querySelector('[name="' + n + '"]'); return e ? e.textContent : null; }
			if (get('showDialog') == 'true') {
				dialog.innerHTML = get('dialogBody');
				bind(dialog);
			} else if (get('showDialog') == 'false') {
				dialog.innerHTML = '';
				var panel = document.getElementById(get('placeholderSectionContentID'));
				panel.innerHTML = get('placeholderSectionEntries');
				bind(panel);
				var text = editor.elements['mHTMLSource_Page'] || editor.elements['mPlainText'], code = get('placeholderID');
				if (code != null && text.value.indexOf(code) < 0) text.setRangeText(code, text.selectionStart, text.selectionEnd, 'end');
				if (get('contentHTML') != null) editor.elements['mHTMLSource_Page'].value = get('contentHTML');
				if (get('contentPlain') != null) editor.elements['mPlainText'].value = get('contentPlain');
			} else {
				dialog.textContent = '<%= res.getString("app.err.internalServerError") %>';
			}
		});
	}
	function bind(element) {
		element.querySelectorAll('a.placeholderAction').forEach(function(a) { a.onclick = function() { call(a.href, new URLSearchParams()); return false; }; });
		element.querySelectorAll('form').forEach(function(f) { f.onsubmit = function() { call(f.action, new URLSearchParams(new FormData(f))); return false; }; });
		element.querySelectorAll('button.placeholderCancel').forEach(function(b) { b.onclick = function() { dialog.innerHTML = ''; }; });
	}
	bind(document.getElementById('<%= com.mitevik.lui.templates.actions2.ManageTemplatePlaceholdersAction.PLACEHOLDER_CONTENT_ID %>'));
})();
</script>
</body>
</html>
