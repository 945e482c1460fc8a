<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SubscribersFilterCreateType,com.mitevik.lui.hosted.actions2.SubscribersFilterViewData,com.mitevik.lui.hosted.model.SubscribersLeafThroughList,com.mitevik.lui.hosted.model.LUILeafThroughList.ZResultValueKey" %><%
	// result of subscribersList_showList.action (SubscribersListAction): the subscribers of the session's
	// list or dataset as the action's leaf list retrieves them; deleting one selects it (changeSelection) and
	// calls deleteSelectedSubscribers; editing goes to SelectSubscriberAction
	// the filter's conditions and its editor (prepareFilterForEdit); the header row sorts (subscribersListHeader.jsp);
	// the footer says how many subscribers are not shown (refreshFooter, until the retrieval is complete)
	ResourceBundle res = LUIMain.getBundle(session);
	SubscribersFilterViewData vd = (SubscribersFilterViewData) session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
	SubscribersLeafThroughList leaf = vd == null ? null : vd.getmLeafList();
	String p = "hosted/subscribers.";
	String cp = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title>
<script>
function deleteSubscriber(seqNo) {
	fetch("<%= cp %>/subscribersList_changeSelection.action?multipleSelectedSubscribersSeqNos=" + seqNo)
		.then(function() { location = "<%= cp %>/subscribersList_deleteSelectedSubscribers.action"; });
	return false;
}
function sortSubscribers(method, key) {
	fetch("<%= cp %>/subscribersList_" + method + ".action?uniqueKeyForColumn=" + encodeURIComponent(key))
		.then(function() { location = "<%= cp %>/subscribersList_showList.action"; });
	return false;
}
function refreshFooter() {
	fetch("<%= cp %>/subscribersList_refreshFooter.action").then(function(r) { return r.text(); }).then(function(t) {
		var d = new DOMParser().parseFromString(t, "text/xml"), v = function(n) { return d.querySelector("[name=" + n + "]").textContent; };
		var n = v("countOfRowsNotShown");
		document.getElementById("listFooter").innerHTML = n.charAt(0) == "-" || n == "0" ? "" : v("footerHTML").replace("{0}", n);
		if (v("retrievalComplete") != "true") setTimeout(refreshFooter, 1000);
	});
}
</script></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (leaf == null) { %>
<p><%= res.getString(p + "none") %></p>
<% } else {
	for (int w = 0; w < 50 && !leaf.isServerSideBufferComplete(); w++) Thread.sleep(100);
	Vector<ZResultValueKey> keys = leaf.getResultValueKeys(res);
	HashMap<String, String>[] rows = leaf.getBufferBlock();
	com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup filter = vd.getCustomSearchCondition(); %>
<p><a href="<%= cp %>/subscribersList_prepareFilterForEdit.action"><%= res.getString(p + "filter") %></a><%= filter == null || filter.isEmpty() ? "" : ": " + Util.encodeHTMLString(filter.getDescription(res, (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY),
	vd.getCreateType(), com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup.DescriptionType.PLAIN, vd.getmHostedObject(), "", false)) %></p>
<table>
<jsp:include page="subscribersListHeader.jsp"/>
<% if (rows != null) for (HashMap<String, String> r : rows) { String seqNo = r.get(ZResultValueKey.ID_PREFIX_SYSTEM_COLUMN + "SEQ_NO"); %>
<tr><% for (ZResultValueKey k : keys) if (!k.mValueHidden && k.mName != null) { %><td><%= Util.encodeHTMLString(r.get(k.mUniqueKey)) %></td><% } %>
	<td><a href="<%= cp %>/hostedList/selectSubscriber.do?editContainerValuesForSubscriber=true&amp;subsSeqNo=<%= seqNo %>"><%= res.getString(p + "edit") %></a>
		<a href="<%= cp %>/subscribersList_deleteSelectedSubscribers.action" onclick="return deleteSubscriber('<%= seqNo %>')"><%= res.getString(p + "delete") %></a>
		<%-- the member's list subscriptions (a dataset's members); the subscribers shown, for the welcome message --%><%
		request.setAttribute("shownSubscriberSeqNos", (request.getAttribute("shownSubscriberSeqNos") == null ? "" : request.getAttribute("shownSubscriberSeqNos") + ";") + seqNo);
		if (vd.getmHostedObject() instanceof com.mitevik.lui.hosted.model.it030.ListContainer) { %>
		<a href="<%= cp %>/hosted/listContainer/memberListSubscriptions_prepare.action" onclick="return selectSubscribers('<%= seqNo %>', this.href)"><%= res.getString("hosted/subscribers.subscriptions") %></a><% } %></td></tr>
<% } %>
</table>
<p id="listFooter"></p>
<script>refreshFooter();</script>
<% } %>
<%-- all subscribers shown: modify their values; a dataset's members: their list subscriptions; a list's
	subscribers: the welcome mail (where the dataset has one); the selection is cleared first, so these act on all --%>
<% if (vd != null) { com.mitevik.lui.hosted.model.it030.HostedObjectBase hostedObject = vd.getmHostedObject();
	com.mitevik.lui.hosted.model.it030.ListContainer container = hostedObject.getListContainer();
	String welcomeJobId = container.getWelcomeMailJobId();
	com.mitevik.lui.model.it019.MailJob welcomeJob = welcomeJobId == null || welcomeJobId.isEmpty() ? null : LUIMain.getJobCache().getJob(welcomeJobId); %>
<p><a href="<%= cp %>/hosted/modifyColumnValues_prepareForModify.action?modifySelectedValues=false" onclick="return selectSubscribers('', this.href)"><%= res.getString("hosted/subscribers.modifyAll") %></a>
<% if (hostedObject instanceof com.mitevik.lui.hosted.model.it030.ListContainer) { %>	| <a href="<%= cp %>/hosted/listContainer/memberListSubscriptions_prepare.action" onclick="return selectSubscribers('', this.href)"><%= res.getString("hosted/subscribers.allSubscriptions") %></a>
<% } else if (welcomeJob != null && !welcomeJob.isDeleted() && container.ismOpenForSubscribers() && request.getAttribute("shownSubscriberSeqNos") != null) {
	// the welcome message goes to the subscribers shown, selected (SelectedSubscribersMenu's item)
	Object shownSeqNos = request.getAttribute("shownSubscriberSeqNos"); %>	| <a href="<%= cp %>/hosted/listContainer/sendWelcomeMail_sendJob.action?sendToManuallySelectedSubscribers=true" onclick="return confirm('<%= Util.encodeStringForJavaScript(res.getString("menu.subscribers.confirm.sendWelcomeMail")) %>') &amp;&amp; selectSubscribers('<%= shownSeqNos %>', this.href)"><%= res.getString("hosted/subscribers.sendWelcomeMail") %></a>
	<%-- all the list's subscribers (AllSubscribersMenu's item) --%>| <a href="<%= cp %>/hosted/listContainer/sendWelcomeMail_sendJob.action?sendToManuallySelectedSubscribers=false" onclick="return confirm('<%= Util.encodeStringForJavaScript(res.getString("hosted/subscribers.confirm.sendWelcomeMailToAll")) %>')"><%= res.getString("hosted/subscribers.sendWelcomeMailToAll") %></a>
<% } %></p>
<script>
function selectSubscribers(seqNo, url) {
	fetch("<%= cp %>/subscribersList_changeSelection.action?multipleSelectedSubscribersSeqNos=" + seqNo).then(function() { location = url; });
	return false;
}
</script>
<% } %>
<p><a href="<%= cp %>/JSP/index.jsp"><%= res.getString("hosted/progress.home") %></a></p>
</body>
</html>
