<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.model.it019.CacheScope" %><%
	// the member area login of a dataset, posted to the subscriber LoginAction
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	String address = request.getParameter("mAddress");
	pageContext.setAttribute("address", address == null ? "" : Util.encodeHTMLString(address));
	pageContext.setAttribute("requestPasswordURL", ListContainerBaseAction.addContainerToURL(request.getContextPath() + "/requestPassword.html", container, request));
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<% if (!luiCustomizedBlock(pageContext, container, "login.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/login.title.page"), name) %></h1>
<form method="post" action="<%= request.getContextPath() %>/action/login.do">
	<input type="hidden" name="mContainer" value="<%= luiPart(pageContext, "container") %>">
	<input type="hidden" name="mOwner" value="<%= luiPart(pageContext, "owner") %>">
	<table>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td>
			<td><input type="text" name="mAddress" size="40" value="<%= luiPart(pageContext, "address") %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="mPassword" size="20"></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<p><a href="<%= luiPart(pageContext, "requestPasswordURL") %>"><%= bundle.getString("hosted/subs/login.label.requestPassword") %></a></p>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
