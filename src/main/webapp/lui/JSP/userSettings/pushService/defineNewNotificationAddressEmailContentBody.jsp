<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.res.LUIResources,com.mitevik.lui.model.it019.*,com.mitevik.lui.model.QueuableNotificationAddressConfirmationMailDelivery" %><%
	// Mail to a new notification address with the link that confirms it (QueuableNotificationAddressConfirmationMailDelivery), HTML part
	// rendered only internally for the mail (NetUtil.getResultFromJSP), never served to a browser
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
	int userRef = Integer.parseInt(request.getParameter("userRef"));
	User user = LUIMain.getUserCache().getUser(userRef);
	String url = QueuableNotificationAddressConfirmationMailDelivery.getConfirmURL(userRef, NotificationAddressChangeRequest.getFromRegistry(userRef).getConfirmToken());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/pushService/defineNewNotificationAddress.msg.notificationMailSubject") %></title></head>
<body>
<p><%= Util.format(res, "userSettings/pushService/defineNewNotificationAddress.msg.mailIntro", new Object[] {Util.encodeHTMLString(user.getUserInfoTextForDisplay(res))}) %></p>
<p><a href="<%= Util.encodeHTMLString(url) %>"><%= Util.encodeHTMLString(url) %></a></p>
<p><%= res.getString("userSettings/pushService/defineNewNotificationAddress.msg.mailIgnore") %></p>
</body>
</html>
