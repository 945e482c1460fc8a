<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.CustomDesignLogoAction,com.mitevik.lui.actions2.CustomDesignLogoViewData,com.mitevik.lui.actions2.CustomDesignUtil,com.mitevik.lui.model.it019.User" %><%
	// Logo of the corporate identity (CustomDesignLogoAction, result "input"): a logo from a local file or from a URL is
	// held in the session until it is saved; delete removes the stored logo; save, delete and cancel return to the
	// corporate identity
	CustomDesignLogoAction action = (CustomDesignLogoAction) ActionContext.getContext().getActionInvocation().getAction();
	CustomDesignLogoViewData data = action.getModel();
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "customDesign/customLogo.";
	boolean pending = session.getAttribute(CustomDesignLogoAction.LOGO_SESSION_KEY) != null;
	CustomDesignLogoViewData.UploadType file = CustomDesignLogoViewData.UploadType.UPLOAD_LOCAL_FILE;
	CustomDesignLogoViewData.UploadType url = CustomDesignLogoViewData.UploadType.LOAD_FROM_URL;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(p + (pending ? "msg.pendingLogo" : CustomDesignUtil.isCustomLogoDefined(user) ? "msg.logoDefined" : "msg.noLogo")) %></p>
<h2><%= res.getString(file.mTitleKey) %></h2>
<form method="post" enctype="multipart/form-data" action="<%= ctx %>/customDesignLogo_<%= file.mSubmitMethod %>.action">
	<p><%= res.getString(file.mIntroKey) %> <input type="file" name="<%= file.mInputName %>">
	<input type="submit" value="<%= res.getString(file.mSubmitKey) %>"></p>
</form>
<h2><%= res.getString(url.mTitleKey) %></h2>
<form method="post" action="<%= ctx %>/customDesignLogo_<%= url.mSubmitMethod %>.action">
	<p><%= res.getString(url.mIntroKey) %> <input type="text" name="<%= url.mInputName %>" size="60" value="<%= Util.encodeHTMLString(data.getLogoURL() != null ? data.getLogoURL() : "") %>">
	<input type="submit" value="<%= res.getString(url.mSubmitKey) %>"></p>
</form>
<p><% if (pending) { %><a href="<%= ctx %>/customDesignLogo_save.action"><%= res.getString(p + "button.save") %></a> | <% } %>
<% if (CustomDesignUtil.isCustomLogoDefined(user)) { %><a href="<%= ctx %>/customDesignLogo_delete.action"><%= res.getString(p + "button.delete") %></a> | <% } %>
<a href="<%= ctx %>/customDesignLogo_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</body>
</html>
