<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.CustomDesignContactFieldsAction,com.mitevik.lui.actions2.CustomDesignContactFieldsViewData" %><%
	// Contact fields of the corporate identity (CustomDesignContactFieldsAction, result "input"): name, address, phone,
	// e-mail, website and legal text, which the contact drop-ins show; save and cancel return to the corporate identity
	CustomDesignContactFieldsAction action = (CustomDesignContactFieldsAction) ActionContext.getContext().getActionInvocation().getAction();
	CustomDesignContactFieldsViewData data = action.getModel();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "customDesign/editContactFields.";
	Map<String, List<String>> fieldErrors = action.getFieldErrors();
	String[][] fields = {{"name", data.getName()}, {"address", data.getAddress()}, {"phone", data.getPhone()},
		{"email", data.getEmail()}, {"websiteURL", data.getWebsiteURL()}, {"legal", data.getLegal()}};
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= ctx %>/customDesignContactFields_save.action">
<% for (String[] f : fields) { boolean area = f[0].equals("address") || f[0].equals("legal"); %>	<p><label><%= res.getString(p + "label." + f[0]) %><br>
<% if (area) { %>		<textarea name="<%= f[0] %>" rows="4" cols="60"><%= Util.encodeHTMLString(f[1]) %></textarea><% } else { %>		<input type="text" name="<%= f[0] %>" size="60" value="<%= Util.encodeHTMLString(f[1]) %>"><% } %></label>
<% if (fieldErrors.containsKey(f[0])) { %>		<span class="error"><%= fieldErrors.get(f[0]).get(0) %></span><% } %></p>
<% } %>	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<a href="<%= ctx %>/customDesignContactFields_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
