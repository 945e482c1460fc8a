<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ForwardToFriendAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.model.it019.CacheScope" %><%!
	// L51 (send): a request parameter as the value of a form field
	static String value(javax.servlet.http.HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : Util.encodeHTMLString(value);
	}
%><%
	// L51 (send): forward a received job to friends (/forwardToFriend.html, the link of the job's forward-to-a-friend drop-in
	// with the job's data d): the sender's address, the friends' addresses and a message, posted to ForwardToFriendAction,
	// which asks for the confirmation on the message page and then sends the job to them
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	String data = request.getParameter("mData") != null ? value(request, "mData") : value(request, ForwardToFriendAction.DATA_PARAM);
	String placeholder = request.getParameter("mForwardToFriendVIBPlaceholder") != null ? value(request, "mForwardToFriendVIBPlaceholder") : value(request, ForwardToFriendAction.FTF_URL_VIB_PLACEHOLDER_NAME_PARAM);
%><html>
<head><title><%= name %></title></head>
<body>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/forwardToFriend.title.page"), name) %></h1>
<p><%= bundle.getString("hosted/subs/forwardToFriend.msg.page") %></p>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/action/forwardToFriend.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<input type="hidden" name="mData" value="<%= data %>">
	<input type="hidden" name="mForwardToFriendVIBPlaceholder" value="<%= placeholder %>">
	<table>
		<tr><td><%= bundle.getString("hosted/subs/forwardToFriend.label.senderAddress") %></td>
			<td><input type="text" name="mSenderAddress" size="40" value="<%= value(request, "mSenderAddress") %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/forwardToFriend.label.addresses") %></td>
			<td><textarea name="mAddresses" rows="4" cols="40"><%= value(request, "mAddresses") %></textarea></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/forwardToFriend.label.message") %></td>
			<td><textarea name="mMessage" rows="4" cols="40"><%= value(request, "mMessage") %></textarea></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
</body>
</html>
