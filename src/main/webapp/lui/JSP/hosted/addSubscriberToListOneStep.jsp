<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.AddSubscriberForm,com.mitevik.lui.hosted.form.SubscriberBaseForm,com.mitevik.lui.hosted.model.ExposedHRLUserValues,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition,com.mitevik.lui.hosted.model.it030.HostedListBase" %><%
	// add a subscriber to the session's list in one step (HostedListEditMenu's "Add subscriber" where the
	// dataset supports it): the address and the values together, posted to AddSubscriberAction (/addMemberToListOneStep.do)
	ResourceBundle res = LUIMain.getBundle(session);
	HostedListBase list = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
	if (list == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	AddSubscriberForm sf = (AddSubscriberForm) session.getAttribute(AddSubscriberForm.NAME);
	if (sf == null || request.getAttribute("javax.servlet.forward.request_uri") == null) {
		sf = new AddSubscriberForm(list, new ExposedHRLUserValues());
		session.setAttribute(AddSubscriberForm.NAME, sf);
	}
	int firstFieldIndex = 0;
	String p = "hosted/subscriber.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.add") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "title.addTo"), Util.encodeHTMLString(list.getDisplayName())) %></h1>
<%@ include file="errors.jspf" %>
<form name="<%= AddSubscriberForm.NAME %>" method="post" action="<%= request.getContextPath() %>/addMemberToListOneStep.do">
<%@ include file="subscriberForm.jspf" %>
	<p><input type="submit" value="<%= res.getString(p + "button.add") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
