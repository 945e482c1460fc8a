<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.*,org.apache.struts.action.*,com.mitevik.hub.adminui.actions2.CertificateManagementAction,com.mitevik.lib.acme.*,com.mitevik.lib.util.Util" %><%!
	private static String h(Object pText) { return pText == null ? "" : Util.encodeHTMLString(String.valueOf(pText)); }
%><%
	// TLS certificates over ACME (CertificateManagementAction): the ACME account of the HUB's master, the certificates
	// of each group of servers with their states and dates, and a new certificate; each change posts to its method
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	CertificateManagementAction acme = (CertificateManagementAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	Map<String, List<String>> fieldErrors = acme.getFieldErrors();
	DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale());
	String action = request.getContextPath() + "/application/certificateManagement_";
	boolean registered = acme.isRegistered();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("certificates.title") %></title></head>
<body>
<h1><%= res.getString("certificates.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<h2><%= res.getString("certificates.title.account") %></h2>
<% if (registered) { %>
<form method="post" action="<%= action %>unregister.action" onsubmit="return confirm('<%= Util.encodeStringForJavaScript(res.getString("certificates.query.unregister")) %>')">
	<p><%= h(MessageFormat.format(res.getString("certificates.msg.registered"), acme.getAccountLocation())) %>
	<input type="submit" value="<%= res.getString("certificates.button.unregister") %>"></p>
</form>
<% } else { %>
<form method="post" action="<%= action %>register.action">
	<p><%= res.getString("certificates.msg.notRegistered") %></p>
	<p><label><%= res.getString("certificates.label.email") %> <input type="text" name="email" value="<%= h(acme.getEmail()) %>"></label> <%= fieldErrors.containsKey("email") ? fieldErrors.get("email").get(0) : "" %>
	<input type="submit" value="<%= res.getString("certificates.button.register") %>"></p>
</form>
<% } %>
<% for (AcmeClientGroup group : acme.getGroups()) { List<ZCertificateInfo> certificates = acme.getCertificates(group); HashMap<String, AcmeClient.ZCertificateStateInfo> states = acme.getCertificateStates(group); %>
<h2><%= h(MessageFormat.format(res.getString("certificates.title.group"), Util.collectionToSeparatedList(group.iterator(), ", "))) %></h2>
<% if (certificates.isEmpty()) { %><p><%= res.getString("certificates.msg.noCertificates") %></p>
<% } else { %><table>
<tr><th><%= res.getString("certificates.column.alias") %></th><th><%= res.getString("certificates.column.hostNames") %></th><th><%= res.getString("certificates.column.state") %></th><th><%= res.getString("certificates.column.validUntil") %></th><th></th></tr>
<% for (ZCertificateInfo certificate : certificates) { AcmeClient.ZCertificateStateInfo state = states == null ? null : states.get(certificate.mAlias); AcmeCertificateState s = state == null ? AcmeCertificateState.PENDING : state.mState; %>
<tr><td><%= h(certificate.mAlias) %></td>
	<td><%= h(AcmeClientImpl.getTextForHostNames(certificate.mMainHostName, certificate.mAdditionalHostNames)) %></td>
	<td><%= res.getString("certificates.state." + s) %><% if (state != null && state.mFailureDetails != null) { %><br><%= h(state.mFailureDetails.mFinalStatus) %>: <%= h(state.mFailureDetails.mFailureMessage) %><% } %></td>
	<td><%= state == null || state.mValidUntil == null ? "" : h(dates.format(new Date(state.mValidUntil))) %></td>
	<td><% if (s != AcmeCertificateState.PENDING && s != AcmeCertificateState.REFRESH_PENDING) { %><form method="post" action="<%= action %>retry.action"><input type="hidden" name="alias" value="<%= h(certificate.mAlias) %>"><input type="submit" value="<%= res.getString(s.mRetryPossible ? "certificates.button.retry" : "certificates.button.renew") %>"></form><% } %>
		<form method="post" action="<%= action %>revoke.action" onsubmit="return confirm('<%= Util.encodeStringForJavaScript(res.getString("certificates.query.revoke")) %>')"><input type="hidden" name="alias" value="<%= h(certificate.mAlias) %>"><input type="submit" value="<%= res.getString("certificates.button.revoke") %>"></form></td></tr>
<% } %></table>
<% } } %>
<% if (registered) { %>
<h2><%= res.getString("certificates.title.create") %></h2>
<form method="post" action="<%= action %>create.action">
	<p><label><%= res.getString("certificates.label.group") %> <select name="group">
<% for (AcmeClientGroup group : acme.getGroups()) { %>		<option value="<%= group %>"<%= group == acme.getGroup() ? " selected" : "" %>><%= h(Util.collectionToSeparatedList(group.iterator(), ", ")) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString("certificates.label.mainHostName") %> <input type="text" name="mainHostName" value="<%= h(acme.getMainHostName()) %>"></label> <%= fieldErrors.containsKey("mainHostName") ? fieldErrors.get("mainHostName").get(0) : "" %></p>
	<p><label><%= res.getString("certificates.label.additionalHostNames") %><br><textarea name="additionalHostNames" rows="3" cols="60"><%= h(acme.getAdditionalHostNames()) %></textarea></label></p>
	<p><label><%= res.getString("certificates.label.organization") %> <input type="text" name="organization" value="<%= h(acme.getOrganization()) %>"></label></p>
	<p><label><%= res.getString("certificates.label.organizationalUnit") %> <input type="text" name="organizationalUnit" value="<%= h(acme.getOrganizationalUnit()) %>"></label></p>
	<p><label><%= res.getString("certificates.label.locality") %> <input type="text" name="locality" value="<%= h(acme.getLocality()) %>"></label></p>
	<p><label><%= res.getString("certificates.label.state") %> <input type="text" name="state" value="<%= h(acme.getState()) %>"></label></p>
	<p><label><%= res.getString("certificates.label.country") %> <input type="text" name="country" size="2" value="<%= h(acme.getCountry()) %>"></label></p>
	<p><input type="submit" value="<%= res.getString("certificates.button.create") %>"></p>
</form>
<% } %>
<p><a href="<%= action %>preparePage.action"><%= res.getString("certificates.link.refresh") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
