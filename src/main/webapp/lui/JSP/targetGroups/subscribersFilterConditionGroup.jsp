<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.hosted.actions2.*" %><%
	// the conditions on one field of a target group's filter (SubscribersFilterConditionGroupAction,
	// /subscribersFilterConditionGroup_*.action, result "input"): how the conditions are joined (operator_String), each
	// condition's comparison and value; add or remove a condition, apply them to the filter (validateAndApply), back to the filter
	SubscribersFilterConditionGroupAction action = (SubscribersFilterConditionGroupAction) ActionContext.getContext().getActionInvocation().getAction();
	SubscribersFilterConditionGroupViewData data = action.getViewData();
	ResourceBundle res = LUIMain.getBundle(session);
	String cp = request.getContextPath();
	String p = "targetGroups/subscribersFilter.";
	String createType = data.getCreateType().toURLSuffix();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><ul class="error"><%= error %></ul>
<% } %>
<% if (data.isSettingsAppliedSuccessfully() && action.getActionErrors().isEmpty()) { %><p><%= res.getString(p + "msg.applied") %></p>
<% } %>
<form method="post" action="<%= cp %>/subscribersFilterConditionGroup_validateAndApply.action?<%= createType %>">
	<p><%= data.getIntroMessage() %></p>
<% for (int i = 0; i < data.getConditionCount(); i++) {
	SubscribersFilterConditionViewData condition = data.getCondition(i); %>
	<p><%= Util.encodeHTMLString(data.getConditionIntro(i)) %>
<% if (condition instanceof HostedListColumnConditionViewData) {
	HostedListColumnConditionViewData column = (HostedListColumnConditionViewData) condition; %>
		<select name="conditions[<%= i %>].filterType_String">
<% for (HTMLSelectOption o : column.getAvailableFilterTypeOptions()) { %>			<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(column.getFilterType_String()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>		</select>
<% if (column instanceof HostedListLookupTableConditionViewData) {
	// a field with a selection list: its entries are chosen (selectedMultiEntries), not typed
	HostedListLookupTableConditionViewData lookup = (HostedListLookupTableConditionViewData) column;
	List<Long> chosen = new ArrayList<>();
	for (long l : lookup.getSelectedMultiEntries() == null ? new long[0] : lookup.getSelectedMultiEntries()) chosen.add(l); %>
		<select name="conditions[<%= i %>].selectedMultiEntries" multiple>
<% for (com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate o : lookup.getLookupTableOptions()) { %>			<option value="<%= o.getSeqNo() %>"<%= chosen.contains(o.getSeqNo()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getmDisplayText()) %></option>
<% } %>		</select>
<% } else { %>
		<input type="text" name="conditions[<%= i %>].comparisonOperand" value="<%= Util.encodeHTMLString(Objects.toString(column.getComparisonOperand(), "")) %>">
		<%= res.getString(p + "label.range") %> <input type="text" name="conditions[<%= i %>].lowerBoundaryOperand" size="8" value="<%= Util.encodeHTMLString(Objects.toString(column.getLowerBoundaryOperand(), "")) %>">
		<input type="text" name="conditions[<%= i %>].upperBoundaryOperand" size="8" value="<%= Util.encodeHTMLString(Objects.toString(column.getUpperBoundaryOperand(), "")) %>">
<% } %><% } else { %>
		<%= Util.encodeHTMLString(Objects.toString(condition.getDescription(), "")) %>
<% } %>		<a href="<%= cp %>/subscribersFilterConditionGroup_deleteCondition.action?<%= createType %>&amp;conditionIndex=<%= i %>"><%= res.getString(p + "link.deleteCondition") %></a>
	</p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "button.applyConditions") %>">
<% if (data.isAddConditionAllowed()) { %>		<input type="submit" formaction="<%= cp %>/subscribersFilterConditionGroup_addCondition.action?<%= createType %>" value="<%= res.getString(p + "button.addCondition") %>"><% } %></p>
</form>
<p><a href="<%= cp %>/editSubscribersFilter_prepareFilterForEdit.action?<%= createType %>"><%= res.getString(p + "link.backToFilter") %></a></p>
</body>
</html>
