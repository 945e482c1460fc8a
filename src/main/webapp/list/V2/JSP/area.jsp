<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.jdbc.DummyConnection, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.it030.HostedListBase, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.model.it030.MembershipAreaMode, com.mitevik.lui.hosted.subs.action.AreaAction, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.hosted.subs.action.LoginAction" %><%
	// the member area of a dataset: the lists open for subscribers, each with its subscribe state and
	// the AreaAction links (subscribe, unsubscribe), and the member's own links (password, unsubscribe all, leave, log out)
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);
	String address = LoginAction.getSubscriberAddressForContainer(request, container);
	String areaURL = ListContainerBaseAction.addContainerToURL(request.getContextPath() + "/action/area.do", container, request).toString();
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "area.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/area.title.page"), name) %></h1>
<% } %><%= luiBlockEnd(request) %>
<% if (!LoginAction.isLoggedInForContainer(request, container)) { %>
<p><a href="<%= ListContainerBaseAction.addContainerToURL(request.getContextPath() + "/login.html", container, request) %>"><%= MessageFormat.format(bundle.getString("hosted/subs/login.title.page"), name) %></a></p>
<table>
<% // a visitor gets each list's subscribe link to the subscribe page (as ListActionLinkPlaceholder links it: the list's id only in multiple mode)
	for (Iterator<HostedListBase> lists = container.getListsSortedByName(); lists.hasNext(); ) {
	HostedListBase list = lists.next();
	if (!list.ismOpenForSubscribers() || list.ismRestrictedToSubscribedUsers() || list.noAccessBecauseOfMaintenance()) continue;
	StringBuilder subscribeURL = ListContainerBaseAction.addContainerToURL(request.getContextPath() + "/subscribe.html", container, request);
	if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) subscribeURL.append("&mListId=").append(Util.encodeURLString(list.getCustomizationId().getFullListId())); %>
	<tr><td><%= Util.encodeHTMLString(list.getDisplayName()) %></td>
		<td><a href="<%= Util.encodeHTMLString(subscribeURL.toString()) %>"><%= bundle.getString("hosted/subs/area.link.subscribe") %></a></td></tr>
<% } %>
</table>
<% } else { %>
<p><%= Util.encodeHTMLString(address) %></p>
<% if (session.getAttribute(AreaAction.FRESH_SUBSCRIBER_SESSION_KEY) != null || session.getAttribute(AreaAction.FRESH_MEMBER_SESSION_KEY) != null) { %>
<p><%= bundle.getString("hosted/subs/area.msg.fresh").replace("{{maestro:subscriberAddress}}", Util.encodeHTMLString(address)) %></p>
<% } %>
<table>
<% for (Iterator<HostedListBase> lists = container.getListsSortedByName(); lists.hasNext(); ) {
	HostedListBase list = lists.next();
	boolean subscribed = list.isSubscribed(subscriberSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);
	if (!list.ismOpenForSubscribers() || (list.ismRestrictedToSubscribedUsers() && !subscribed)) continue;
	String listURL = areaURL + "&" + AreaAction.LIST_SCOPE_PARAM + "=" + list.getCustomizationId().getURLEncodedListId(); %>
	<tr><td><%= Util.encodeHTMLString(list.getDisplayName()) %></td>
		<td><%= bundle.getString(subscribed ? "hosted/subs/area.msg.subscribed" : "hosted/subs/area.msg.notSubscribed") %></td>
		<td><% if (subscribed) { %><a href="<%= listURL %>&action=<%= AreaAction.ACTION_UNSUBSCRIBE_LIST %>"><%= bundle.getString("hosted/subs/area.link.unsubscribe") %></a>
			<% } else { %><a href="<%= listURL %>&action=<%= AreaAction.ACTION_SUBSCRIBE_LIST %>"><%= bundle.getString("hosted/subs/area.link.subscribe") %></a><% } %></td></tr>
<% } %>
</table>
<p><a href="<%= areaURL %>&action=<%= AreaAction.ACTION_EDIT_GENERAL_PROFILE %>"><%= bundle.getString("hosted/subs/area.link.profile") %></a>
	| <a href="<%= areaURL %>&action=<%= AreaAction.ACTION_CHANGE_PASSWORD %>"><%= bundle.getString("hosted/subs/area.link.password") %></a>
	| <a href="<%= areaURL %>&action=<%= AreaAction.ACTION_UNSUBSCRIBE_ALL %>"><%= bundle.getString("hosted/subs/area.link.unsubscribeAll") %></a>
	| <a href="<%= areaURL %>&action=<%= AreaAction.ACTION_UNREGISTER %>"><%= MessageFormat.format(bundle.getString("hosted/subs/area.link.unregister"), name) %></a>
	| <a href="<%= areaURL %>&action=<%= AreaAction.ACTION_LOGOUT %>"><%= bundle.getString("hosted/subs/area.link.logout") %></a></p>
<% } %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
