<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.AddSubscriberForm,com.mitevik.lui.hosted.form.SubscriberBaseForm,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition" %><%
	// second step of adding a subscriber: the values of the dataset's fields, posted to AddSubscriberAction
	// (/addMemberToList.do), which adds the subscriber to the list
	ResourceBundle res = LUIMain.getBundle(session);
	AddSubscriberForm sf = (AddSubscriberForm) session.getAttribute(AddSubscriberForm.NAME);
	if (sf == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	int firstFieldIndex = 1;
	String p = "hosted/subscriber.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.add") %></title></head>
<body>
<h1><%= res.getString(p + "title.add") %>: <%= Util.encodeHTMLString(sf.getmUserColumnValue_String(0) == null ? "" : sf.getmUserColumnValue_String(0)) %></h1>
<%@ include file="errors.jspf" %>
<form name="<%= AddSubscriberForm.NAME %>" method="post" action="<%= request.getContextPath() %>/addMemberToList.do">
<%@ include file="subscriberForm.jspf" %>
	<p><input type="submit" value="<%= res.getString(p + "button.add") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
