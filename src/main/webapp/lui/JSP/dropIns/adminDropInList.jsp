<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.AdminObjectListEntry,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.AdminDropInList" %><%
	// forward "dropInsAdmin" (go-to menu of an administrator): the drop-ins of all owners (AdminDropInList, which the
	// menu item put in the session), /dropIns/adminDropInList_*.action on the selection
	AdminDropInList list = (AdminDropInList) session.getAttribute(AdminDropInList.SESSION_KEY);
	if (list == null) {
		session.setAttribute(AdminDropInList.SESSION_KEY, list = new AdminDropInList());
	}
	String listAction = "/dropIns/adminDropInList";
	String p = "dropIns/adminList.";
%><%@ include file="../adminObjectListPage.jspf" %>
