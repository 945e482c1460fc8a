<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AdvancedSegmentsSelectionAction,com.mitevik.lui.actions2.AdvancedSegmentsSelectionViewData,com.mitevik.lui.form.HTMLSelectOption" %><%
	// the segments of the target group's list whose subscribers it takes (AdvancedSegmentsSelectionAction,
	// /advancedSegmentsSelection_*.action, result "input"; the source details page puts the view data in the session):
	// any, all or none of the chosen segments; save, back to the source details page
	AdvancedSegmentsSelectionAction action = (AdvancedSegmentsSelectionAction) ActionContext.getContext().getActionInvocation().getAction();
	AdvancedSegmentsSelectionViewData data = action.getViewData();
	ResourceBundle res = LUIMain.getBundle(session);
	String cp = request.getContextPath();
	String p = "targetGroups/segmentsSelection.";
	List<String> selected = data.getSelectedSegments() == null ? new ArrayList<>() : Arrays.asList(data.getSelectedSegments());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% if (data.isSettingsAppliedSuccessfully()) { %><p><%= res.getString(p + "msg.saved") %></p>
<% } %>
<form method="post" action="<%= cp %>/advancedSegmentsSelection_save.action">
	<p><select name="conditionsOperator">
<% for (HTMLSelectOption o : data.getAvailableConditionOperators()) { %>		<option value="<%= o.getKey() %>"<%= o.getKey().equals(data.getConditionsOperator()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>	</select></p>
<% if (data.getAvailableSegments() == null || data.getAvailableSegments().isEmpty()) { %>	<p><%= res.getString(p + "msg.noSegments") %></p>
<% } else { for (HTMLSelectOption o : data.getAvailableSegments()) { %>	<p><label><input type="checkbox" name="selectedSegments" value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= selected.contains(o.getKey()) ? " checked" : "" %>> <%= Util.encodeHTMLString(o.getDisplayText()) %></label></p>
<% } } %>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>"></p>
</form>
<% if (data.getTargetGroupFormName() != null) { %>
<p><a href="<%= cp %>/JSP/targetGroups/sourceDetails.jsp?type=hostedRecipientList&amp;form=<%= Util.encodeURLString(data.getTargetGroupFormName()) %>"><%= res.getString(p + "link.back") %></a></p>
<% } else { // the segments of a mail job's recipients (the recipients wizard) %>
<p><a href="<%= cp %>/JSP/recipients/simpleHosted/sourceDetails.jsp"><%= res.getString(p + "link.back") %></a></p>
<% } %>
</body>
</html>
