<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.hub.adminui.GroupInfoBase,com.mitevik.hub.adminui.UserAccount,com.mitevik.lui.LUIMain,com.mitevik.lui.form.CachedElementAdminBaseForm,com.mitevik.lui.model.AdminSenderProfileList" %><%
	// result "redirectToChangeOwnerPage" of adminSenderProfileList_showOwnerChangePage.action: the new owner of the selected
	// sender profiles, posted to ChangeProfileOwnerAction (/changeProfileOwner.do, session form changeProfileOwnerForm)
	CachedElementAdminBaseForm form = (CachedElementAdminBaseForm) session.getAttribute(AdminSenderProfileList.FORM_NAME);
	AdminSenderProfileList list = (AdminSenderProfileList) session.getAttribute(AdminSenderProfileList.SESSION_KEY);
	int count = list == null ? 0 : list.getSelectedObjectCount();
	String changeAction = "/changeProfileOwner.do";
	String p = "senderProfiles/changeOwner.";
%><%@ include file="../changeOwnerPage.jspf" %>
