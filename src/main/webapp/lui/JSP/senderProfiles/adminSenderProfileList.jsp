<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.AdminObjectListEntry,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.AdminSenderProfileList" %><%
	// forward "senderProfilesAdmin" (go-to menu of an administrator): the sender profiles of all owners
	// (AdminSenderProfileList, which the menu item put in the session), /senderProfiles/adminSenderProfileList_*.action on the selection
	AdminSenderProfileList list = (AdminSenderProfileList) session.getAttribute(AdminSenderProfileList.SESSION_KEY);
	if (list == null) {
		session.setAttribute(AdminSenderProfileList.SESSION_KEY, list = new AdminSenderProfileList());
	}
	String listAction = "/senderProfiles/adminSenderProfileList";
	String p = "senderProfiles/adminList.";
%><%@ include file="../adminObjectListPage.jspf" %>
