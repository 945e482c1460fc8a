<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,org.apache.struts.util.ResponseUtils" %><%
	// Identities (accounts of one person): the list with edit and delete links (/selectIdentity.do, /deleteIdentity.do),
	// and the form that SelectIdentityForEditAction prepared (forward "edit"), posted to IdentityAction (/identity.do)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	IdentityForm form = (IdentityForm) session.getAttribute(IdentityForm.NAME);
	if (form == null) {
		form = new IdentityForm();
		session.setAttribute(IdentityForm.NAME, form);
	}
	String ctx = request.getContextPath();
	IdentityList identities = RegistryHub.getIdentityList();
	UserList users = RegistryHub.getUserList();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("identity.title") %></title></head>
<body>
<h1><%= res.getString("identity.title") %></h1>
<%@ include file="errors.jspf" %>
<% TreeSet<Identity> sorted = new TreeSet<Identity>();
	synchronized (identities) {
		for (Iterator<Identity> it = identities.iterator(); it.hasNext(); ) {
			sorted.add(it.next());
		}
	}
	if (sorted.isEmpty()) { %>
<p><%= res.getString("identity.msg.none") %></p>
<% } else { %>
<ul>
<% for (Identity identity : sorted) {
		StringBuilder accounts = new StringBuilder();
		if (identity.getmAccountSeqNos() != null) {
			for (Integer seqNo : identity.getmAccountSeqNos()) {
				User user = users.getUser(seqNo);
				accounts.append(accounts.length() == 0 ? "" : ", ").append(user == null ? String.valueOf(seqNo) : user.toString());
			}
		} %>
	<li><%= ResponseUtils.filter(identity.getmName()) %> (<%= ResponseUtils.filter(accounts.toString()) %>)
		<a href="<%= ctx %>/selectIdentity.do?seq_no=<%= identity.getmSeqNo() %>"><%= res.getString("identity.link.edit") %></a>
		<a href="<%= ctx %>/deleteIdentity.do?seq_no=<%= identity.getmSeqNo() %>"><%= res.getString("identity.link.delete") %></a></li>
<% } %>
</ul>
<% } %>
<p><a href="<%= ctx %>/selectIdentity.do"><%= res.getString("identity.link.new") %></a></p>

<h2><%= res.getString(form.getmSeqNo() == -1 ? "identity.title.new" : "identity.title.edit") %></h2>
<form name="identityForm" method="post" action="<%= ctx %>/identity.do">
	<p><label><%= res.getString("identity.label.name") %> <input type="text" name="mName" value="<%= form.getmName() == null ? "" : ResponseUtils.filter(form.getmName()) %>"></label></p>
	<p><label><%= res.getString("identity.label.accounts") %> <input type="text" name="mAccountSeqNos_String" value="<%= form.getmAccountSeqNos_String() == null ? "" : form.getmAccountSeqNos_String() %>"></label></p>
	<p><input type="submit" value="<%= res.getString("app.button.save") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
<table>
	<tr><th><%= res.getString("identity.label.number") %></th><th><%= res.getString("identity.label.account") %></th><th><%= res.getString("identity.label.group") %></th><th><%= res.getString("identity.label.identity") %></th></tr>
<% for (Iterator<User> it = users.userIterator(true); it.hasNext(); ) {
		User user = it.next();
		Identity identity = identities.get(user); %>
	<tr><td><%= user.getmSeqNo() %></td><td><%= ResponseUtils.filter(user.getmUserName()) %></td><td><%= user.getmGroupName() == null ? "" : ResponseUtils.filter(user.getmGroupName()) %></td><td><%= identity == null ? "" : ResponseUtils.filter(identity.getmName()) %></td></tr>
<% } %>
</table>
</body>
</html>
