<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.sql.Connection,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.it030.HostedListBase,com.mitevik.lui.hosted.model.it030.ListContainer" %><%
	// the list subscriptions of the dataset's members (MemberListSubscriptionsAction, /hosted/listContainer/
	// memberListSubscriptions_*.action): of the member selected on the subscribers page (each list, whether the member is
	// subscribed; its values for a list) or of all members there; a list subscribes (prepareForAddMembersToList) or
	// unsubscribes (removeMembersFromList) them; these answer by AJAX, whose result the page shows before it reloads
	ResourceBundle res = LUIMain.getBundle(session);
	MemberListSubscriptionsAction action = (MemberListSubscriptionsAction) ActionContext.getContext().getActionInvocation().getAction();
	MemberListSubscriptionsViewData vd = action.getModel();
	ListContainer container = vd.getListContainer();
	long member = vd.getSubscriberSeqNo();
	String base = request.getContextPath() + "/hosted/listContainer/memberListSubscriptions_";
	String p = "hosted/subscriptions.";
	Object[] values = null;
	try (Connection c = LUIMain.getMainDBConnection()) {
		if (member > -1)
			values = container.getSubscriberValues(member, com.mitevik.lui.hosted.model.SubscriberValuesType.USER_ALL, c);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title>
<script>
// one AJAX call of the action for the list; its answer (a <string name="result">) is shown, then the page again
function changeSubscription(pMethod, pList) {
	fetch("<%= base %>" + pMethod + ".action?listSeqNo=" + pList).then(r => r.text()).then(t => {
		let x = new DOMParser().parseFromString(t, "text/xml").querySelector("string[name=result]"), r = x ? x.textContent : "";
		// a member whose subscription needs the list's values, or whose address is protected, goes on to the add page
		if (r == "<%= MemberListSubscriptionsAction.ADDITIONAL_PROFILE_NEEDED %>" || r == "<%= MemberListSubscriptionsAction.PROTECTED_AGAINST_ADD %>") {
			location = "<%= base %>" + (r == "<%= MemberListSubscriptionsAction.PROTECTED_AGAINST_ADD %>" ? "addProtectedMemberToList" : "prepareForAddMemberToList") + ".action";
			return;
		}
		sessionStorage.setItem("subscriptionResult", r == "<%= MemberListSubscriptionsAction.SUBSCRIBED %>" ? "<%= res.getString(p + "done.subscribed") %>"
			: r == "<%= MemberListSubscriptionsAction.UNSUBSCRIBED %>" ? "<%= res.getString(p + "done.unsubscribed") %>" : r);
		location = "<%= base %>showInput.action";
	});
	return false;
}
</script></head>
<body>
<h1><%= res.getString(p + "title") %>: <%= Util.encodeHTMLString(container.getmName()) %></h1>
<p id="subscriptionResult"></p><script>document.getElementById("subscriptionResult").textContent = sessionStorage.getItem("subscriptionResult") || ""; sessionStorage.removeItem("subscriptionResult");</script>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= values != null ? Util.format(res, p + "member", new Object[] {Util.encodeHTMLString(String.valueOf(values[0]))}) : res.getString(p + "allMembers") %></p>
<table>
<tr><th><%= res.getString(p + "list") %></th><% if (values != null) { %><th><%= res.getString(p + "subscribed") %></th><% } %><th></th></tr>
<% for (Iterator<HostedListBase> it = container.getHostedLists(); it.hasNext(); ) { HostedListBase l = it.next(); boolean on = values != null && l.isSubscribed(member, c); %>
<tr><td><%= Util.encodeHTMLString(l.getDisplayName()) %></td>
<% if (values != null) { %>	<td><%= res.getString(on ? p + "yes" : p + "no") %></td>
<% } %>	<td><% if (!on) { %><a href="#" onclick="return changeSubscription('prepareForAddMembersToList', '<%= l.getmSeqNo() %>')"><%= res.getString(p + "subscribe") %></a><% } %>
		<% if (values == null || on) { %><a href="#" onclick="return changeSubscription('removeMembersFromList', '<%= l.getmSeqNo() %>')"><%= res.getString(p + "unsubscribe") %></a><% } %>
		<% if (on) { %><a href="<%= base %>prepareForEditListProfileOfMember.action?listSeqNo=<%= l.getmSeqNo() %>"><%= res.getString(p + "editValues") %></a><% } %></td></tr>
<% } %>
</table>
<p><a href="<%= base %>cancel.action"><%= res.getString(p + "back") %></a></p>
</body>
</html>
<% } %>
