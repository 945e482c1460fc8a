<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.RenameHostedListservListForm" %><%
	// forward "renameHostedListservList" of the explorer: a hosted list of the mailing list server whose name
	// another list there has meanwhile (or whose name is only tentative) gets a new name first
	// (/hostedList/renameHostedListservList.do)
	RenameHostedListservListForm form = (RenameHostedListservListForm) session.getAttribute(RenameHostedListservListForm.NAME);
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/listservList/renameHostedListservList.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="../errors.jspf" %>
<p><%= res.getString(p + "msg.conflict") %></p>
<form method="post" action="<%= request.getContextPath() %>/hostedList/renameHostedListservList.do">
	<p><label><%= res.getString(p + "label.name") %> <input type="text" name="mName" value="<%= Util.encodeHTMLString(Objects.toString(form.getmName(), "")) %>"></label><%= Util.encodeHTMLString(Objects.toString(form.getmListnameSuffix(), "")) %></p>
	<p><input type="submit" value="<%= res.getString(p + "button.rename") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("hosted/wizard.button.cancel") %>"></p>
</form>
</body>
</html>
