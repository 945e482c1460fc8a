<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.BounceRemovalSettingsForm" %><%
	// bounce removal settings of the user (BounceRemovalSettingsAction; the utility menu's bounce processing item)
	ResourceBundle res = LUIMain.getBundle(session);
	BounceRemovalSettingsForm form = (BounceRemovalSettingsForm) session.getAttribute(BounceRemovalSettingsForm.NAME);
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String p = "hosted/editBounceRemovalSettings.";
	String count = form.getmBouncesBeforeAction_Page() == null ? "" : form.getmBouncesBeforeAction_Page();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="errors.jspf" %>
<form name="bounceRemovalSettingsForm" method="post" action="<%= request.getContextPath() %>/hosted/editBounceRemovalSettings.do">
	<p><label><%= res.getString(p + "label.removeBounces") %> <select name="mRemoveBounces">
		<option value="true"<%= form.ismRemoveBounces() ? " selected" : "" %>><%= res.getString(p + "yes") %></option>
		<option value="false"<%= form.ismRemoveBounces() ? "" : " selected" %>><%= res.getString(p + "no") %></option></select></label></p>
	<p><label><%= res.getString(p + "label.bouncesBeforeAction") %> <input type="text" size="4" name="mBouncesBeforeAction_Page" value="<%= Util.encodeHTMLString(count) %>"></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
