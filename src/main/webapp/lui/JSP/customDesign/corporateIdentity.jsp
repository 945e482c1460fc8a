<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.CorporateIdentityAction,com.mitevik.lui.actions2.CorporateIdentityViewData,com.mitevik.lui.actions2.CustomDesignUtil,com.mitevik.lui.model.it019.User" %><%
	// Corporate identity of the user (utility menu, forward "corporateIdentity"; CorporateIdentityAction, result "input"):
	// its parts, each edited on its own page that returns here: contact fields, colors, logo, unsubscribe links
	CorporateIdentityAction action = (CorporateIdentityAction) ActionContext.getContext().getActionInvocation().getAction();
	CorporateIdentityViewData data = action.getModel();
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "customDesign/corporateIdentity.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<ul>
	<li><a href="<%= ctx %>/customDesignContactFields_prepareForEdit.action"><%= res.getString(p + "link.contactFields") %></a></li>
	<li><a href="<%= ctx %>/customDesignColors_showInput.action"><%= res.getString(p + "link.colors") %></a></li>
	<li><a href="<%= ctx %>/customDesignLogo_prepareForEdit.action"><%= res.getString(p + "link.logo") %></a>
		(<%= res.getString(p + (CustomDesignUtil.isCustomLogoDefined(user) ? (data.isLogoUsed() ? "msg.logoUsed" : "msg.logoDefined") : "msg.noLogo")) %>)</li>
	<li><a href="<%= ctx %>/unsubscribeLinks_loadList.action?jobContentUnsubscribeLinksDialogLinkClicked=false"><%= res.getString(p + "link.unsubscribeLinks") %></a></li>
</ul>
<p><a href="<%= ctx %>/JSP/index.jsp"><%= res.getString(p + "link.home") %></a></p>
</body>
</html>
