<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.jdbc.DummyConnection, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.it030.HostedListBase, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.QuickUnsubscribeAction, com.mitevik.lui.model.it019.CacheScope" %><%
	// the quick unsubscribe page of a mail's link (address and system password in the URL): the lists the
	// address is subscribed to, to choose from, posted to QuickUnsubscribeAction
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	String address = request.getParameter(QuickUnsubscribeAction.ADDRESS_PARAM);
	String systemPassword = request.getParameter(QuickUnsubscribeAction.SYSPASSWORD_PARAM);
	long subscriberSeqNo = -1;
	try {
		subscriberSeqNo = container.verifySystemPassword(address, systemPassword, DummyConnection.GET_INTERNAL_CONNECTION);
	} catch (HostedUtil.ZXAddressNotInContainer e) {
		// no lists to show
	}
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "unsubscribe.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/unsubscribe.title.page"), name) %></h1>
<% } %><%= luiBlockEnd(request) %>
<p><%= Util.encodeHTMLString(address == null ? "" : address) %></p>
<p><%= bundle.getString("hosted/subs/unsubscribe.msg.page") %></p>
<form method="post" action="<%= request.getContextPath() %>/action/quickUnsubscribe.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<input type="hidden" name="mAddress" value="<%= Util.encodeHTMLString(address == null ? "" : address) %>">
	<input type="hidden" name="mSystemPassword" value="<%= Util.encodeHTMLString(systemPassword == null ? "" : systemPassword) %>">
	<table>
	<% int i = 0;
	for (Iterator<HostedListBase> lists = container.getListsSortedByName(); subscriberSeqNo != -1 && lists.hasNext(); ) {
		HostedListBase list = lists.next();
		if (!list.isSubscribed(subscriberSeqNo, DummyConnection.GET_INTERNAL_CONNECTION)) continue; %>
		<tr><td><input type="checkbox" name="mListsToUnsubscribe[<%= i++ %>]" value="<%= Util.encodeHTMLString(list.getCustomizationId().getFullListId()) %>"></td>
			<td><%= Util.encodeHTMLString(list.getDisplayName()) %></td></tr>
	<% } %>
	</table>
	<input type="submit" name="ok" value="<%= bundle.getString("hosted/subs/unsubscribe.button.unsubscribe") %>">
	<input type="submit" name="<%= QuickUnsubscribeAction.NOT_REALLY_UNSUBSCRIBE_CANCEL_NAME %>" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
