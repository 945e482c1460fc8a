<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.model.it019.CacheScope" %><%
	// L50: the member area login of a dataset, posted to the subscriber LoginAction
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	String address = request.getParameter("mAddress");
%><html>
<head><title><%= name %></title></head>
<body>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/login.title.page"), name) %></h1>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/action/login.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<table>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td>
			<td><input type="text" name="mAddress" size="40" value="<%= address == null ? "" : Util.encodeHTMLString(address) %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="mPassword" size="20"></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<p><a href="<%= ListContainerBaseAction.addContainerToURL(request.getContextPath() + "/requestPassword.html", container, request) %>"><%= bundle.getString("hosted/subs/login.label.requestPassword") %></a></p>
</body>
</html>
