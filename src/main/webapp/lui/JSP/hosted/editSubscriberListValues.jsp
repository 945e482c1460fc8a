<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.EditSubscriberForm,com.mitevik.lui.hosted.form.SubscriberBaseForm,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition" %><%
	// edit a subscriber's values for the session's list (SelectSubscriberAction),
	// posted to EditSubscriberAction (/editSubscriberListValues.do)
	ResourceBundle res = LUIMain.getBundle(session);
	EditSubscriberForm sf = (EditSubscriberForm) session.getAttribute("editSubscriberListValuesForm");
	if (sf == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	int firstFieldIndex = 0;
	String p = "hosted/subscriber.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.edit") %></title></head>
<body>
<h1><%= res.getString(p + "title.edit") %></h1>
<%@ include file="errors.jspf" %>
<form name="editSubscriberListValuesForm" method="post" action="<%= request.getContextPath() %>/editSubscriberListValues.do">
<%@ include file="subscriberForm.jspf" %>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="editContainerValues" value="<%= res.getString(p + "button.editContainerValues") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
