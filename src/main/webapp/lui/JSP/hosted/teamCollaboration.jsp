<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.ContainerCollaborationForm,com.mitevik.lui.hosted.model.it030.ListContainer" %><%
	// the team collaboration of the session's dataset (forward "teamCollaboration" of SelectListContainerAction,
	// DatasetEditMenu's "Team collaboration"): the rights of the group's members in the session's ContainerCollaborationForm,
	// posted to ContainerCollaborationAction (/hostedList/containerCollaboration.do; "multi" sets the rights of all at once)
	ResourceBundle res = LUIMain.getBundle(session);
	ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
	ContainerCollaborationForm form = (ContainerCollaborationForm) session.getAttribute(ContainerCollaborationForm.NAME);
	if (container == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String action = request.getContextPath() + "/hostedList/containerCollaboration.do";
	String nameProperty = "";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/collaboration.title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString("hosted/collaboration.title.of"), Util.encodeHTMLString(container.getmName())) %></h1>
<%@ include file="errors.jspf" %>
<%@ include file="collaboration.jspf" %>
</body>
</html>
