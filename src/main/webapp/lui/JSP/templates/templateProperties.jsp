<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.*,com.mitevik.lib.util.Util" %><%
	// result "input" of TemplatePropertiesAction and DesignStationeryPropertiesAction
	// (templateProperties_prepareForEdit, designStationeryProperties_prepareForEdit, their save): the properties of
	// the template or design stationery selected in the explorer
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "templates/properties.";
	TemplatePropertiesBaseViewData data = null;
	Collection<String> errors = new ArrayList<>();
	com.opensymphony.xwork2.util.ValueStack stack = (com.opensymphony.xwork2.util.ValueStack) request.getAttribute("struts.valueStack");
	if (stack != null) {
		for (Object o : stack.getRoot()) {
			if (o instanceof TemplatePropertiesBaseViewData && data == null) {
				data = (TemplatePropertiesBaseViewData) o;
			}
			if (o instanceof com.opensymphony.xwork2.ActionSupport) {
				// the validators' messages; their field errors are only markers
				errors.addAll(((com.opensymphony.xwork2.ActionSupport) o).getActionErrors());
			}
		}
	}
	if (data == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
	boolean isStationery = data instanceof DesignStationeryPropertiesViewData;
	String action = request.getContextPath() + "/templates/" + (isStationery ? "designStationeryProperties" : "templateProperties");
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (String m : errors) { %>
<p class="error"><%= m %></p>
<% } %>
<form method="post" action="<%= action %>_save.action">
	<p><label><%= res.getString(p + "name") %> <input type="text" name="name" value="<%= Util.encodeHTMLString(String.valueOf(data.getName())) %>"></label></p>
	<p><label><input type="checkbox" name="useDropIns" value="true"<%= data.isUseDropIns() ? " checked" : "" %>> <%= res.getString(p + "useDropIns") %></label></p>
	<p><label><%= res.getString(p + "openingTag") %> <input type="text" name="openingTag" value="<%= Util.encodeHTMLString(data.getOpeningTag() == null ? "" : data.getOpeningTag()) %>"></label>
		<label><%= res.getString(p + "closingTag") %> <input type="text" name="closingTag" value="<%= Util.encodeHTMLString(data.getClosingTag() == null ? "" : data.getClosingTag()) %>"></label></p>
	<p><label><%= res.getString(p + "charset") %> <input type="text" name="charset" value="<%= Util.encodeHTMLString(String.valueOf(data.getCharset())) %>"></label></p>
	<p><label><input type="checkbox" name="autoCSSInlining" value="true"<%= data.isAutoCSSInlining() ? " checked" : "" %>> <%= res.getString(p + "autoCSSInlining") %></label></p>
<% if (data instanceof TemplatePropertiesViewData) { TemplatePropertiesViewData t = (TemplatePropertiesViewData) data; %>
	<p><label><input type="checkbox" name="htmlEmail" value="true"<%= t.isHtmlEmail() ? " checked" : "" %>> <%= res.getString(p + "htmlEmail") %></label>
		<label><input type="checkbox" name="hasAltText" value="true"<%= t.isHasAltText() ? " checked" : "" %>> <%= res.getString(p + "hasAltText") %></label></p>
	<p><label><%= res.getString(p + "highlightingColor") %> <input type="text" name="highlightingColor" value="<%= Util.encodeHTMLString(String.valueOf(t.getHighlightingColor())) %>"></label></p>
<% } %>
	<%-- unticked boxes send nothing: for these the checkbox interceptor sets them to false --%>
	<input type="hidden" name="__checkbox_useDropIns" value="true"><input type="hidden" name="__checkbox_autoCSSInlining" value="true">
<% if (!isStationery) { %>	<input type="hidden" name="__checkbox_htmlEmail" value="true"><input type="hidden" name="__checkbox_hasAltText" value="true">
<% } %>	<p><input type="submit" value="<%= res.getString(p + "save") %>"> <a href="<%= action %>_cancel.action"><%= res.getString("templates/cancel") %></a></p>
</form>
</body>
</html>
