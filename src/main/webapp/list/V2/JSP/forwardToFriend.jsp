<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ForwardToFriendAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.model.it019.CacheScope" %><%!
	// a request parameter as the value of a form field
	static String value(javax.servlet.http.HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : Util.encodeHTMLString(value);
	}
%><%
	// forward a received job to friends (/forwardToFriend.html, the link of the job's forward-to-a-friend drop-in
	// with the job's data d): the sender's address, the friends' addresses and a message, posted to ForwardToFriendAction,
	// which asks for the confirmation on the message page and then sends the job to them
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	String data = request.getParameter("mData") != null ? value(request, "mData") : value(request, ForwardToFriendAction.DATA_PARAM);
	String placeholder = request.getParameter("mForwardToFriendVIBPlaceholder") != null ? value(request, "mForwardToFriendVIBPlaceholder") : value(request, ForwardToFriendAction.FTF_URL_VIB_PLACEHOLDER_NAME_PARAM);
	// the parts of the block that depend on the request
	pageContext.setAttribute("data", data);
	pageContext.setAttribute("placeholder", placeholder);
	pageContext.setAttribute("senderAddress", value(request, "mSenderAddress"));
	pageContext.setAttribute("addresses", value(request, "mAddresses"));
	pageContext.setAttribute("message", value(request, "mMessage"));
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<% if (!luiCustomizedBlock(pageContext, container, "forwardToFriend.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/forwardToFriend.title.page"), name) %></h1>
<p><%= bundle.getString("hosted/subs/forwardToFriend.msg.page") %></p>
<form method="post" action="<%= request.getContextPath() %>/action/forwardToFriend.do">
	<input type="hidden" name="mContainer" value="<%= luiPart(pageContext, "container") %>">
	<input type="hidden" name="mOwner" value="<%= luiPart(pageContext, "owner") %>">
	<input type="hidden" name="mData" value="<%= luiPart(pageContext, "data") %>">
	<input type="hidden" name="mForwardToFriendVIBPlaceholder" value="<%= luiPart(pageContext, "placeholder") %>">
<% if (request.getParameter(ForwardToFriendAction.TEST_DELIVERY_PARAM) != null) { %>	<input type="hidden" name="<%= ForwardToFriendAction.TEST_DELIVERY_PARAM %>" value=""><% } %>
	<table>
		<tr><td><%= bundle.getString("hosted/subs/forwardToFriend.label.senderAddress") %></td>
			<td><input type="text" name="mSenderAddress" size="40" value="<%= luiPart(pageContext, "senderAddress") %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/forwardToFriend.label.addresses") %></td>
			<td><textarea name="mAddresses" rows="4" cols="40"><%= luiPart(pageContext, "addresses") %></textarea></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/forwardToFriend.label.message") %></td>
			<td><textarea name="mMessage" rows="4" cols="40"><%= luiPart(pageContext, "message") %></textarea></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
