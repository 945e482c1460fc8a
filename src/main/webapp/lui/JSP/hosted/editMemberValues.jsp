<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.EditSubscriberForm,com.mitevik.lui.hosted.form.SubscriberBaseForm,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition" %><%
	// a member's values from the dataset's list subscriptions page (memberListSubscriptions_*): forward
	// "editMemberValuesForList" of SelectSubscriberAction (the member's values for a list, /editSubscriberListValues.do) and
	// "editMemberContainerValues" (its dataset values, /editSubscriberContainerValues.do; editMemberValuesForContainer). Both post
	// with manageMemberListSubscriptions, so EditSubscriberAction returns to the list subscriptions
	ResourceBundle res = LUIMain.getBundle(session);
	boolean forContainer = request.getAttribute("editMemberValuesForContainer") != null;
	String formName = forContainer ? "editSubscriberContainerValuesForm" : "editSubscriberListValuesForm";
	EditSubscriberForm sf = (EditSubscriberForm) session.getAttribute(formName);
	if (sf == null) {
		response.sendRedirect(request.getContextPath() + "/hosted/listContainer/memberListSubscriptions_showInput.action");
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
<form name="<%= formName %>" method="post" action="<%= request.getContextPath() + (forContainer ? "/editSubscriberContainerValues.do" : "/editSubscriberListValues.do") %>?manageMemberListSubscriptions=true">
<%@ include file="subscriberForm.jspf" %>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
<% if (!forContainer) { %>		<input type="submit" name="editContainerValues" value="<%= res.getString(p + "button.editContainerValues") %>">
<% } %>		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
