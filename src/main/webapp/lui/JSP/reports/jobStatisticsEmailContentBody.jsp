<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.LUIReg,com.mitevik.lui.res.LUIResources,com.mitevik.lui.model.QueuableNotificationMailDelivery,com.mitevik.lui.model.v06.Notification,com.mitevik.lui.model.v06.NotifyMessageContentData" %><%
	// mail about a job's tracking statistics (NotifyMessageContentDataJobStatistics), HTML part rendered only
	// internally for the mail (NetUtil.getResultFromJSP), never served to a browser: the content of the notification that
	// the queue stored for the user (userRef) under its ID (notificationId)
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
	int userRef = Integer.parseInt(request.getParameter(QueuableNotificationMailDelivery.USER_REF_PARAM));
	Notification notification = LUIMain.getRegistry().get(LUIReg.Key.NOTIFICATION.subkeyForScope(userRef),
		LUIReg.Entry.make(request.getParameter(QueuableNotificationMailDelivery.NOTIFICATION_ID_PARAM)));
	NotifyMessageContentData data = notification.getContentData();
	String url = data.getNotifyEmailViewInMaestroURL(LUIMain.getUserCache().getUser(userRef));
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(data.getNotifyEmailTitle(res)) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(data.getNotifyEmailTitle(res)) %></h1>
<p><%= data.getNotifyEmailMessage(true, res) %></p>
<p><%= Util.format(res, data.getNotifyEmailViewInMaestroKey(true), Util.encodeHTMLString(url)) %></p>
</body>
</html>
