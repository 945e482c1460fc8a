<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.res.LUIResources,com.mitevik.lui.actions2.ForgotUserNamesAction" %><%
	// Mail listing the accounts of an address (ForgotUserNamesAction.createMailData), HTML part
	// rendered only internally for the mail (NetUtil.getResultFromJSP), never served to a browser
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
	String loginURL = LUIMain.getLoginContext(null);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("forgotUserNames.msg.notificationMailSubject") %></title></head>
<body>
<p><%= Util.format(res, "forgotUserNames.msg.mailIntro", new Object[] {Util.encodeHTMLString(request.getParameter(ForgotUserNamesAction.TO_ADDRESS))}) %></p>
<p><b><%= Util.encodeHTMLString(request.getParameter(ForgotUserNamesAction.ACCOUNTS_LIST_PARAM)) %></b></p>
<p><%= Util.format(res, "forgotUserNames.msg.mailLogin", new Object[] {"<a href=\"" + Util.encodeHTMLString(loginURL) + "\">" + Util.encodeHTMLString(loginURL) + "</a>"}) %></p>
</body>
</html>
