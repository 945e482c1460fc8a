<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.EditSubscribersFilterAction,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.hosted.actions2.SubscribersFilterViewData,com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup,com.mitevik.lui.model.it019.User" %><%
	// the filter condition of a hosted list or dataset target group (EditSubscribersFilterAction,
	// /editSubscribersFilter_*.action, results "showFilter" and "input"): the conditions so far; a field (or segment)
	// is chosen (conditionType) and its conditions defined on the condition group page (subscribersFilterConditionGroup_*);
	// apply hands the filter to the target group (applyToConsumer), cancel returns without it
	EditSubscribersFilterAction action = (EditSubscribersFilterAction) ActionContext.getContext().getActionInvocation().getAction();
	SubscribersFilterViewData data = action.getViewData();
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	String cp = request.getContextPath();
	String p = "targetGroups/subscribersFilter.";
	String createType = data.getCreateType().toURLSuffix();
	// a list's segment: its own condition, which applyToConsumer hands on, under its own title
	boolean segment = data.getCreateType() == com.mitevik.lui.hosted.model.SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT;
	SubscribersFilterConditionGroup filter = segment ? data.getSelectedSegmentCondition() : data.getCustomSearchCondition();
	// the subscribers page's own filter (SubscribersFilterCreateType.NONE, no consumer): the page shows the subscribers it leaves
	boolean none = data.getCreateType() == com.mitevik.lui.hosted.model.SubscribersFilterCreateType.NONE;
	String title = res.getString(segment ? "hosted/segment.title" : none ? "hosted/subscribers.filterTitle" : p + "title");
	if (data.getmLeafList() != null) {
		// the columns of the list as the subscribers list shows them; the condition pages look their fields up there
		data.getmLeafList().getResultValueKeys(res);
	}
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(p + "label.conditions") %> <%= filter == null ? "" : Util.encodeHTMLString(filter.getDescription(res, user, data.getCreateType(),
	SubscribersFilterConditionGroup.DescriptionType.PLAIN, data.getmHostedObject(), "", false)) %></p>
<% if (data.getAvailableConditionTypes() != null) { %>
<form method="post" action="<%= cp %>/editSubscribersFilter_prepareFilterForEdit.action?<%= createType %>">
	<p><label><%= res.getString(p + "label.conditionType") %> <select name="conditionType">
<% for (HTMLSelectOption o : data.getAvailableConditionTypes()) { %>		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>	</select></label> <input type="submit" value="<%= res.getString(p + "button.choose") %>"></p>
</form>
<% if (data.getUniqueKeyForColumn() != null || data.isSegmentSelectedForAdd()) { %>
<p><a href="<%= cp %>/subscribersFilterConditionGroup_showInput.action?<%= createType %><%= data.getUniqueKeyForColumn() == null ? "" : "&amp;uniqueKeyForColumn=" + Util.encodeURLString(data.getUniqueKeyForColumn()) %>"><%= res.getString(p + "link.defineCondition") %></a></p>
<% } } %>
<form method="post" action="<%= cp %><%= none ? "/subscribersList_showList.action" : "/editSubscribersFilter_applyToConsumer.action?" + createType %>">
	<p><input type="submit" value="<%= res.getString(none ? "hosted/subscribers.showFiltered" : p + "button.apply") %>">
<% if (!none) { %>		<a href="<%= cp %>/editSubscribersFilter_cancelEdit.action?<%= createType %>"><%= res.getString("targetGroups.button.cancel") %></a><% } %></p>
</form>
</body>
</html>
