<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.hosted.subs.form.OutsideSubscribeWithListservPasswordForm, com.mitevik.lui.model.it019.CacheScope" %><%
	// a subscriber whose address has a password at the mailing list server (a dataset linked to its web archive
	// interface) gives that password (forward subscribeWithListservPassword, on the form that the subscription left in the
	// session), posted to OutsideSubscribeWithListservPasswordAction, which goes on with the subscription
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	OutsideSubscribeWithListservPasswordForm form = (OutsideSubscribeWithListservPasswordForm) session.getAttribute(OutsideSubscribeWithListservPasswordForm.NAME);
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
	pageContext.setAttribute("address", form == null || form.getmAddress() == null ? "" : Util.encodeHTMLString(form.getmAddress()));
	pageContext.setAttribute("listIdField", form == null || form.getmListId() == null ? "" : "<input type=\"hidden\" name=\"mListId\" value=\"" + Util.encodeHTMLString(form.getmListId()) + "\">");
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<% if (!luiCustomizedBlock(pageContext, container, "listservPassword.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/listservPassword.title.page"), name) %></h1>
<p><%= bundle.getString("hosted/subs/listservPassword.msg.page") %></p>
<form method="post" action="<%= request.getContextPath() %>/action/subscribeWithListservPassword.do">
	<input type="hidden" name="mContainer" value="<%= luiPart(pageContext, "container") %>">
	<input type="hidden" name="mOwner" value="<%= luiPart(pageContext, "owner") %>">
	<%= luiPart(pageContext, "listIdField") %>
	<table>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td>
			<td><input type="text" name="mAddress" size="40" value="<%= luiPart(pageContext, "address") %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="mPassword" size="20"></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
