<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.targetGroups.action.ParametersPageBase,com.mitevik.lui.targetGroups.form.ParameterListForm,com.mitevik.lui.targetGroups.form.ParameterSettingsForm,com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm,com.mitevik.lui.targetGroups.model.UserParameterType,com.mitevik.lui.targetGroups.model.it019.UserParameter" %><%
	// the parameters of a target group over a list or a selection of the mailing list server (forward
	// "parameters" of their wizards; type: the folder of its navigate.do, form: the session name of its form), as
	// DBList/parameters.jsp shows them for a database query: each parameter marker of the condition or query with its
	// label and kind of input; a parameter is chosen (selectedAttribute), its label and description entered, its kind
	// changed (selectAttributeType). A posting to a list with topics has the one topics parameter (its label and description)
	String type = request.getParameter("type");
	Object o = session.getAttribute(String.valueOf(request.getParameter("form")));
	if (!(o instanceof TargetGroupWithParameterSettingsForm) || type == null || !type.matches("\\w+")) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	TargetGroupWithParameterSettingsForm f = (TargetGroupWithParameterSettingsForm) o;
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "targetGroups/parameters.";
	String action = response.encodeURL(request.getContextPath() + "/targetGroups/" + type + "/navigate.do");
	ParameterSettingsForm paramForm = f.getmParameterSettingsForm();
	boolean list = paramForm instanceof ParameterListForm;
	// the form's property of the parameter settings form (TargetGroupListservListForm: the topics form for a posting)
	String prefix = list ? "mParameterListForm" : "mTopicsParameterSettingsForm";
	UserParameter selected = paramForm.getmSelectedParameter();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/parameters.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/parameters.title") %></h1>
<%@ include file="errors.jspf" %>
<table>
<tr><th><%= res.getString(p + "label.name") %></th><th><%= res.getString(p + "label.label") %></th><th><%= res.getString(p + "label.type") %></th><th></th></tr>
<% for (Iterator<?> it = f.getmParameterSettings().getParameters(); it.hasNext(); ) {
	UserParameter param = (UserParameter) it.next(); %>
<tr><td><%= Util.encodeHTMLString(param.getmName()) %></td><td><%= Util.encodeHTMLString(Objects.toString(param.getmLabel(), "")) %></td>
	<td><%= res.getString(p + "type." + param.getType()) %></td>
	<td><% if (list) { %><a href="<%= action %>?<%= WizardAction.CURRENT_PAGE %>=parameters&amp;<%= ParametersPageBase.SELECT_ATTRIBUTE %>=<%= Util.encodeURLString(param.getmName()) %>"><%= res.getString(p + "link.edit") %></a><% } %></td></tr>
<% } %>
</table>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="parameters">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
<% if (selected != null) { %>
	<h2><%= Util.encodeHTMLString(selected.getmName()) %></h2>
	<p><label><%= res.getString(p + "label.label") %> <input type="text" name="<%= prefix %>.mSelectedParameter.mLabel" value="<%= Util.encodeHTMLString(Objects.toString(selected.getmLabel(), "")) %>"></label></p>
	<p><label><%= res.getString(p + "label.description") %> <input type="text" name="<%= prefix %>.mSelectedParameter.mDescription" value="<%= Util.encodeHTMLString(Objects.toString(selected.getmDescription(), "")) %>"></label></p>
<%	if (list) { %>
	<p><label><%= res.getString(p + "label.type") %> <select name="mParameterListForm.mSelectedParameterType_String">
<% for (UserParameterType t : new UserParameterType[] {UserParameterType.SINGLE_INPUT, UserParameterType.MULTI_INPUT}) { %>		<option value="<%= t %>"<%= t == selected.getType() ? " selected" : "" %>><%= res.getString(p + "type." + t) %></option>
<% } %>	</select></label> <input type="submit" name="<%= ParametersPageBase.SELECT_ATTRIBUTE_TYPE %>" value="<%= res.getString(p + "button.changeType") %>"></p>
<%	}
   } %>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= WizardAction.SAVE_AND_EXIT_BUTTON %>" value="<%= res.getString("targetGroups.button.saveAndExit") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
