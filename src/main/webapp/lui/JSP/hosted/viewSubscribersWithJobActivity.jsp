<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SubscribersFilterCreateType,com.mitevik.lui.hosted.actions2.SubscribersFilterViewData,com.mitevik.lui.hosted.model.SubscribersLeafThroughList,com.mitevik.lui.hosted.model.LUILeafThroughList.ZResultValueKey" %><%
	// result of viewSubscribersWithJobActivity_showList.action (the job report's subscribers with an activity in the job, as JobOverviewReportAction filters them), as subscribersList.jsp shows the subscribers of the session's
	// list or dataset as the action's leaf list retrieves them; deleting one selects it (changeSelection) and
	// calls deleteSelectedSubscribers; editing goes to SelectSubscriberAction
	ResourceBundle res = LUIMain.getBundle(session);
	SubscribersFilterViewData vd = (SubscribersFilterViewData) session.getAttribute(SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey());
	SubscribersLeafThroughList leaf = vd == null ? null : vd.getmLeafList();
	String p = "hosted/subscribers.";
	String cp = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title>
<script>
function deleteSubscriber(seqNo) {
	fetch("<%= cp %>/viewSubscribersWithJobActivity_changeSelection.action?multipleSelectedSubscribersSeqNos=" + seqNo)
		.then(function() { location = "<%= cp %>/viewSubscribersWithJobActivity_deleteSelectedSubscribers.action"; });
	return false;
}
</script></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (leaf == null) { %>
<p><%= res.getString(p + "none") %></p>
<% } else {
	for (int w = 0; w < 50 && !leaf.isServerSideBufferComplete(); w++) Thread.sleep(100);
	Vector<ZResultValueKey> keys = leaf.getResultValueKeys(res);
	HashMap<String, String>[] rows = leaf.getBufferBlock(); %>
<table>
<tr><% for (ZResultValueKey k : keys) if (!k.mValueHidden && k.mName != null) { %><th><%= Util.encodeHTMLString(k.mName) %></th><% } %><th></th></tr>
<% if (rows != null) for (HashMap<String, String> r : rows) { String seqNo = r.get(ZResultValueKey.ID_PREFIX_SYSTEM_COLUMN + "SEQ_NO"); %>
<tr><% for (ZResultValueKey k : keys) if (!k.mValueHidden && k.mName != null) { %><td><%= Util.encodeHTMLString(r.get(k.mUniqueKey)) %></td><% } %>
	<td><a href="<%= cp %>/hostedList/selectSubscriber.do?editContainerValuesForSubscriber=true&amp;subsSeqNo=<%= seqNo %>"><%= res.getString(p + "edit") %></a>
		<a href="<%= cp %>/viewSubscribersWithJobActivity_deleteSelectedSubscribers.action" onclick="return deleteSubscriber('<%= seqNo %>')"><%= res.getString(p + "delete") %></a></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= cp %>/JSP/index.jsp"><%= res.getString("hosted/progress.home") %></a></p>
</body>
</html>
