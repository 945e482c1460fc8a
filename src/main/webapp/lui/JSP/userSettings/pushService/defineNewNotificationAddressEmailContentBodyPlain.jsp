<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.res.LUIResources,com.mitevik.lui.model.it019.*,com.mitevik.lui.model.QueuableNotificationAddressConfirmationMailDelivery" %><%
	// Mail to a new notification address with the link that confirms it, plain text part (pseudo HTML)
	// rendered only internally for the mail (NetUtil.getResultFromJSP), never served to a browser
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
	int userRef = Integer.parseInt(request.getParameter("userRef"));
	User user = LUIMain.getUserCache().getUser(userRef);
	String url = QueuableNotificationAddressConfirmationMailDelivery.getConfirmURL(userRef, NotificationAddressChangeRequest.getFromRegistry(userRef).getConfirmToken());
%><html>
<body>
<p data-plain-style="paragraph"><%= Util.encodeHTMLString(Util.format(res, "userSettings/pushService/defineNewNotificationAddress.msg.mailIntro", new Object[] {user.getUserInfoTextForDisplay(res)})) %></p>
<p data-plain-style="offsetParagraph"><%= Util.encodeHTMLString(url) %></p>
<p data-plain-style="paragraph"><%= Util.encodeHTMLString(res.getString("userSettings/pushService/defineNewNotificationAddress.msg.mailIgnore")) %></p>
</body>
</html>
