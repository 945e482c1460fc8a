<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.res.LUIResources,com.mitevik.lui.actions2.ForgotUserNamesAction" %><%
	// Mail listing the accounts of an address, plain text part (pseudo HTML, see NotifyMessageContentData.getPlainTextForPseudoHTML)
	// rendered only internally for the mail (NetUtil.getResultFromJSP), never served to a browser
	if (!(request instanceof com.mitevik.lib.net.InternalJSPRequest)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	LUIResources res = LUIMain.getDefaultBundle();
%><html>
<body>
<p data-plain-style="paragraph"><%= Util.encodeHTMLString(Util.format(res, "forgotUserNames.msg.mailIntro", new Object[] {request.getParameter(ForgotUserNamesAction.TO_ADDRESS)})) %></p>
<p data-plain-style="offsetParagraph"><%= Util.encodeHTMLString(request.getParameter(ForgotUserNamesAction.ACCOUNTS_LIST_PARAM)) %></p>
<p data-plain-style="paragraph"><%= Util.encodeHTMLString(Util.format(res, "forgotUserNames.msg.mailLogin", new Object[] {LUIMain.getLoginContext(null)})) %></p>
</body>
</html>
