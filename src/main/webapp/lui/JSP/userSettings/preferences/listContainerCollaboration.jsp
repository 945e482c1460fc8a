<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.lui.hosted.form.ContainerTeamCollaboration,com.mitevik.lui.preferences.form.ContainerCollaborationPreferencesForm" %><%
	// the default team collaboration of new datasets (forward "listContainerTeamCollaborationPreferences" of
	// the preferences menu and of ChangeContainerCollaborationPreferencesAction): the rights of the group's members, read from
	// the user's preferences when the page opens, posted to /changeDefaultContainerCollaboration.do
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ContainerCollaborationPreferencesForm pf = (ContainerCollaborationPreferencesForm) session.getAttribute(ContainerCollaborationPreferencesForm.NAME);
	if (pf == null) {
		pf = new ContainerCollaborationPreferencesForm();
		pf.readFromRegistry(session);
		pf.initContainerCollaborationInfo(user);
		session.setAttribute(ContainerCollaborationPreferencesForm.NAME, pf);
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ContainerTeamCollaboration form = pf.getmCollaboration();
	String action = request.getContextPath() + "/changeDefaultContainerCollaboration.do";
	String nameProperty = "mCollaboration.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/collaboration.defaults") %></title></head>
<body>
<h1><%= res.getString("hosted/collaboration.defaults") %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<%@ include file="../../hosted/collaboration.jspf" %>
</body>
</html>
