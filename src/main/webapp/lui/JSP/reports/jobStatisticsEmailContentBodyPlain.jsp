<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.LUIReg,com.mitevik.lui.res.LUIResources,com.mitevik.lui.model.QueuableNotificationMailDelivery,com.mitevik.lui.model.v06.Notification,com.mitevik.lui.model.v06.NotifyMessageContentData" %><%
	// mail about a job's tracking statistics, plain text part (pseudo HTML, see NotifyMessageContentData.getPlainTextForPseudoHTML)
	// rendered only internally for the mail (NetUtil.getResultFromJSP), never served to a browser
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
	int userRef = Integer.parseInt(request.getParameter(QueuableNotificationMailDelivery.USER_REF_PARAM));
	Notification notification = LUIMain.getRegistry().get(LUIReg.Key.NOTIFICATION.subkeyForScope(userRef),
		LUIReg.Entry.make(request.getParameter(QueuableNotificationMailDelivery.NOTIFICATION_ID_PARAM)));
	NotifyMessageContentData data = (NotifyMessageContentData) notification.getContentData();
	String url = data.getNotifyEmailViewInMaestroURL(LUIMain.getUserCache().getUser(userRef));
%><html>
<body>
<p data-plain-style="title"><%= Util.encodeHTMLString(data.getNotifyEmailTitle(res)) %></p>
<p data-plain-style="paragraph"><%= Util.encodeHTMLString(data.getNotifyEmailMessage(false, res)) %></p>
<p data-plain-style="paragraph"><%= Util.encodeHTMLString(data.getNotifyEMailExecutedAt(false, res)) %></p>
<p data-plain-style="offsetParagraph"><%= Util.encodeHTMLString(Util.format(res, data.getNotifyEmailViewInMaestroKey(false), url)) %></p>
</body>
</html>
