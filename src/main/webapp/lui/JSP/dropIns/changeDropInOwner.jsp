<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.hub.adminui.GroupInfoBase,com.mitevik.hub.adminui.UserAccount,com.mitevik.lui.LUIMain,com.mitevik.lui.form.CachedElementAdminBaseForm,com.mitevik.lui.model.AdminDropInList" %><%
	// result "redirectToChangeOwnerPage" of adminDropInList_showOwnerChangePage.action: the new owner of the selected
	// drop-ins, posted to ChangeDropInOwnerAction (/changeDropInOwner.do, session form changeDropInOwnerForm)
	CachedElementAdminBaseForm form = (CachedElementAdminBaseForm) session.getAttribute(AdminDropInList.FORM_NAME);
	AdminDropInList list = (AdminDropInList) session.getAttribute(AdminDropInList.SESSION_KEY);
	int count = list == null ? 0 : list.getSelectedObjectCount();
	String changeAction = "/changeDropInOwner.do";
	String p = "dropIns/changeOwner.";
%><%@ include file="../changeOwnerPage.jspf" %>
