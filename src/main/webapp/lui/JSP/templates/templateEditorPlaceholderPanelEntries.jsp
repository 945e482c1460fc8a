<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.form.EditTemplateForm,com.mitevik.lui.templates.model.it028.*" %><%
	// the placeholders of the template in the editor (session form "templateForm"), included by editUserTemplate.jsp
	// and rendered anew by ManageTemplatePlaceholdersAction after a save or delete: each with its edit, copy and delete, and a
	// new placeholder (manageTemplatePlaceholders_*.action, whose answers show the placeholder's page or this list)
	ResourceBundle res = LUIMain.getBundle(session);
	EditTemplateForm form = (EditTemplateForm) session.getAttribute(EditTemplateForm.NAME);
	if (form == null || form.getmTemplateSource() == null) {
		return;
	}
	TemplateSource source = form.getmTemplateSource();
	String a = request.getContextPath() + "/templates/manageTemplatePlaceholders_";
	String p = "templates/placeholderSettingsDialog.label.";
%><ul>
<% for (Iterator<String> it = source.getPlaceholderIDs(); it != null && it.hasNext(); ) { String id = it.next(); TemplatePlaceholder placeholder = source.getPlaceholder(id); String q = ".action?id=" + Util.encodeURLString(id); %>	<li><%= Util.encodeHTMLString(form.getmOpeningTag_Page() + TemplateSource.PLACEHOLDER_PREFIX + id + form.getmClosingTag_Page()) %>
		<%= Util.encodeHTMLString(Objects.toString(placeholder.getmDisplayName(), "")) %>
		<a class="placeholderAction" href="<%= a %>prepareForEdit<%= q %>"><%= res.getString(p + "edit") %></a>
		<a class="placeholderAction" href="<%= a %>prepareForCopy<%= q %>"><%= res.getString(p + "copy") %></a>
		<a class="placeholderAction" href="<%= a %>delete<%= q %>"><%= res.getString(p + "delete") %></a></li>
<% } %></ul>
<p><a class="placeholderAction" href="<%= a %>prepareForCreateAndInsert.action"><%= res.getString(p + "new") %></a></p>
