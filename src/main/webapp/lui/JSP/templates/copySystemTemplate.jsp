<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.actions2.*" %><%
	// copy of the system template selected in the explorer into the user's templates (result "input" of
	// copySystemTemplate_showInput.action, after prepareForCopy): the language (click & fill template) or the logo option
	// (design template), which refreshPreview takes over, the preview, the copy (copy: the copy is opened for editing)
	CopySystemTemplateAction action = (CopySystemTemplateAction) ActionContext.getContext().getActionInvocation().getAction();
	CopySystemTemplateViewData data = action.getViewData();
	CopySystemTemplateViewData.SourceTemplate source = data.getSourceTemplate();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "templates/copySystemTemplate.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(p + "template") %> <%= Util.encodeHTMLString(source.getName()) %></p>
<form id="copyTemplate" method="post" action="<%= ctx %>/templates/copySystemTemplate_copy.action">
<% if (source instanceof CopySystemTemplateViewData.SourceExpertTemplate) { %>
	<p><label><%= res.getString(p + "language") %> <select name="language">
<% for (String language : new TreeSet<>(((CopySystemTemplateViewData.SourceExpertTemplate) source).getAvailableLanguages())) { %>		<option<%= language.equals(data.getLanguage()) ? " selected" : "" %>><%= Util.encodeHTMLString(language) %></option>
<% } %>	</select></label></p>
<% } else { %>
	<p><input type="hidden" name="__checkbox_withLogo" value="true"><label><input type="checkbox" name="withLogo" value="true"<%= data.isWithLogo() ? " checked" : "" %>> <%= res.getString(p + "withLogo") %></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "copy") %>">
		<a href="<%= ctx %>/templates/copySystemTemplate_cancel.action"><%= res.getString(p + "cancel") %></a></p>
</form>
<h2><%= res.getString(p + "preview") %></h2>
<iframe style="width:100%;height:400px" srcdoc="<%= Util.encodeHTMLString(source.getViewablePreviewHTML(request, response)) %>"></iframe>
<script>
// a change of the language or the logo option refreshes the preview, which the copy then takes over
document.querySelectorAll('#copyTemplate select, #copyTemplate input[type=checkbox]').forEach(function(e) {
	e.onchange = function() {
		fetch('<%= ctx %>/templates/copySystemTemplate_refreshPreview.action', {method: 'POST', credentials: 'same-origin', body: new FormData(document.getElementById('copyTemplate'))})
			.then(function() { location.href = '<%= ctx %>/templates/copySystemTemplate_showInput.action'; });
	};
});
</script>
</body>
</html>
