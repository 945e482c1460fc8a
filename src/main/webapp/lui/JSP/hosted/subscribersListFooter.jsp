<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain" %><%
	// the result subscribersListFooterBody of subscribersList_showFooter.action, which refreshFooter's answer
	// carries beside the count of rows not shown; subscribersList.jsp puts the count in place of {0}
%><%= Util.encodeHTMLString(LUIMain.getBundle(session).getString("hosted/subscribers.notShown")) %>
