<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.model.it019.CacheScope" %><%
	// a member who forgot the password asks for a new one, posted to RequestPasswordAction (which mails a confirmation link)
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	String address = request.getParameter("mAddress");
	pageContext.setAttribute("address", address == null ? "" : Util.encodeHTMLString(address));
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<% if (!luiCustomizedBlock(pageContext, container, "requestPassword.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/requestPassword.title.page"), name) %></h1>
<p><%= bundle.getString("hosted/subs/requestPassword.msg.page") %></p>
<form method="post" action="<%= request.getContextPath() %>/action/requestPassword.do">
	<input type="hidden" name="mContainer" value="<%= luiPart(pageContext, "container") %>">
	<input type="hidden" name="mOwner" value="<%= luiPart(pageContext, "owner") %>">
	<table>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td>
			<td><input type="text" name="mAddress" size="40" value="<%= luiPart(pageContext, "address") %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/password.label.newPassword") %></td><td><input type="password" name="mNewPassword" size="20"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/password.label.newPasswordConfirmed") %></td><td><input type="password" name="mNewPasswordConfirmed" size="20"></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
