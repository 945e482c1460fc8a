<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.AddContainerMemberForm,com.mitevik.lui.hosted.form.SubscriberBaseForm,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition,com.mitevik.lui.hosted.model.it030.ListContainer" %><%
	// add a member to the session's dataset (DatasetEditMenu's "Add subscriber"): the values of the dataset's
	// fields, posted to AddMemberToContainerAction (/addMemberToContainer.do). Opened from a menu it starts with a new form.
	ResourceBundle res = LUIMain.getBundle(session);
	ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
	if (container == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	AddContainerMemberForm sf = (AddContainerMemberForm) session.getAttribute(AddContainerMemberForm.NAME);
	if (sf == null || request.getAttribute("javax.servlet.forward.request_uri") == null) {
		sf = new AddContainerMemberForm(container.getmUserColumns(), container.getmUserColumnsTimeStamp());
		session.setAttribute(AddContainerMemberForm.NAME, sf);
	}
	int firstFieldIndex = 0;
	String p = "hosted/subscriber.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/addMember.title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString("hosted/addMember.title.to"), Util.encodeHTMLString(container.getmName())) %></h1>
<%@ include file="errors.jspf" %>
<form name="<%= AddContainerMemberForm.NAME %>" method="post" action="<%= request.getContextPath() %>/addMemberToContainer.do">
<%@ include file="subscriberForm.jspf" %>
	<p><input type="submit" value="<%= res.getString(p + "button.add") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
