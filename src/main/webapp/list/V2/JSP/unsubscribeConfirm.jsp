<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.CustomizationId, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.it030.HostedListBase, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.QuickUnsubscribeAction, com.mitevik.lui.hosted.subs.form.QuickUnsubscribeForm, com.mitevik.lui.model.it019.CacheScope" %><%
	// asks once more before QuickUnsubscribeAction unsubscribes the lists chosen on the quick unsubscribe page
	// (its form stays in the session)
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	QuickUnsubscribeForm form = (QuickUnsubscribeForm) session.getAttribute("quickUnsubscribeForm");
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "unsubscribeConfirm.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/unsubscribe.title.page"), name) %></h1>
<p><%= bundle.getString("hosted/subs/unsubscribeConfirm.msg.page") %></p>
<% } %><%= luiBlockEnd(request) %>
<ul>
<% for (Iterator<String> ids = form == null ? java.util.Collections.<String>emptyIterator() : form.getListsToUnsubscribe(); ids.hasNext(); ) {
	HostedListBase list = container.getList(new CustomizationId(ids.next()));
	if (list != null) { %><li><%= Util.encodeHTMLString(list.getDisplayName()) %></li><% } } %>
</ul>
<form method="post" action="<%= request.getContextPath() %>/action/quickUnsubscribe.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<input type="submit" name="<%= QuickUnsubscribeAction.REALLY_UNSUBSCRIBE_OK_NAME %>" value="<%= bundle.getString("hosted/subs/page.button.yes") %>">
	<input type="submit" name="<%= QuickUnsubscribeAction.NOT_REALLY_UNSUBSCRIBE_CANCEL_NAME %>" value="<%= bundle.getString("hosted/subs/page.button.no") %>">
</form>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
