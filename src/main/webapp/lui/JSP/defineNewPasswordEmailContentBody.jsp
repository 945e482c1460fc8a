<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.res.LUIResources,com.mitevik.lui.model.it019.*,com.mitevik.lui.actions2.DefineNewUserPasswordAction" %><%
	// Mail with the link that confirms a requested password (QueuableUserPasswordChangeRequestConfirmationMailDelivery), HTML part
	// rendered only internally for the mail (NetUtil.getResultFromJSP), never served to a browser
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
	int userRef = Integer.parseInt(request.getParameter("userRef"));
	User user = LUIMain.getUserCache().getUser(userRef);
	String url = DefineNewUserPasswordAction.getConfirmURL(userRef, UserPasswordChangeRequest.getFromRegistry(userRef).getConfirmToken());
%><!DOCTYPE html>
<html>
<head><title><%= Util.format(res, "defineNewPassword.msg.notificationMailSubject", new Object[] {Util.encodeHTMLString(user.getmUserName())}) %></title></head>
<body>
<p><%= Util.format(res, "defineNewPassword.msg.mailIntro", new Object[] {Util.encodeHTMLString(user.getUserInfoTextForDisplay(res))}) %></p>
<p><a href="<%= Util.encodeHTMLString(url) %>"><%= Util.encodeHTMLString(url) %></a></p>
<p><%= res.getString("defineNewPassword.msg.mailIgnore") %></p>
</body>
</html>
