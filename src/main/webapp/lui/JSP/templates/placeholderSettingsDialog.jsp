<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.templates.actions2.*" %><%!
	// A select of the options, the current value chosen
	private static String select(String pName, String pValue, Collection<HTMLSelectOption> pOptions) {
		StringBuilder sb = new StringBuilder("<select name=\"" + pName + "\">");
		for (HTMLSelectOption o : pOptions) {
			sb.append("<option value=\"").append(Util.encodeHTMLString(o.getKey())).append('"').append(o.getKey().equals(pValue) ? " selected" : "")
				.append('>').append(Util.encodeHTMLString(o.getDisplayText())).append("</option>");
		}
		return sb.append("</select>").toString();
	}
%><%
	// the settings of one placeholder of the template in the editor, which ManageTemplatePlaceholdersAction renders
	// into its AJAX answer (prepareForCreateAndInsert, prepareForEdit, prepareForCopy, save with errors); the form posts to
	// manageTemplatePlaceholders_save.action
	ResourceBundle res = LUIMain.getBundle(session);
	ManageTemplatePlaceholdersAction action = (ManageTemplatePlaceholdersAction) ActionContext.getContext().getActionInvocation().getAction();
	ManageTemplatePlaceholdersViewData data = action.getViewData();
	String p = "templates/placeholderSettingsDialog.label.";
	List<HTMLSelectOption> yesNo = List.of(new HTMLSelectOption("false", res.getString(p + "no")), new HTMLSelectOption("true", res.getString(p + "yes")));
	List<HTMLSelectOption> valueTypes = new ArrayList<>(data.getValueTypeOptionsSingle());
	valueTypes.addAll(data.getValueTypeOptionsMulti());
%><h2><%= res.getString(p + "title") %></h2>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><form id="<%= ManageTemplatePlaceholdersAction.PLACEHOLDER_SETTING_FORM_NAME %>" method="post" action="<%= request.getContextPath() %>/templates/manageTemplatePlaceholders_save.action">
	<p><label><%= res.getString(p + "id") %> <input type="text" name="placeholderID" value="<%= Util.encodeHTMLString(data.getPlaceholderID()) %>"></label><%= action.getFieldError("placeholderID") %></p>
	<p><label><%= res.getString(p + "displayName") %> <input type="text" name="displayName" value="<%= Util.encodeHTMLString(Objects.toString(data.getDisplayName(), "")) %>"></label><%= action.getFieldError("displayName") %></p>
	<p><label><%= res.getString(p + "inputRequired") %> <%= select("inputRequired", String.valueOf(data.isInputRequired()), yesNo) %></label></p>
	<p><label><%= res.getString(p + "valueType") %> <%= select("valueType", data.getValueType(), valueTypes) %></label></p>
	<p><label><%= res.getString(p + "previewAutoText") %> <%= select("previewAutoText", data.getPreviewAutoText(), data.getPreviewAutoTextOptions()) %></label></p>
	<p><label><%= res.getString(p + "previewUserDefinedText") %> <input type="text" name="previewUserDefinedText" value="<%= Util.encodeHTMLString(Objects.toString(data.getPreviewUserDefinedText(), "")) %>"></label><%= action.getFieldError("previewUserDefinedText") %></p>
	<p><label><%= res.getString(p + "previewAutoImage") %> <%= select("previewAutoImage", data.getPreviewAutoImage(), data.getPreviewAutoImageOptions()) %></label></p>
	<p><label><%= res.getString(p + "previewMultiCount") %> <%= select("previewMultiCount", String.valueOf(data.getPreviewMultiCount()), data.getPreviewMultiCountOptions()) %></label></p>
	<p><label><%= res.getString(p + "highlightingDisabled") %> <%= select("placeholderHighlightingDisabled", String.valueOf(data.isPlaceholderHighlightingDisabled()), yesNo) %></label></p>
	<p><input type="submit" value="<%= res.getString(p + "save") %>"> <button type="button" class="placeholderCancel"><%= res.getString(p + "cancel") %></button></p>
</form>
