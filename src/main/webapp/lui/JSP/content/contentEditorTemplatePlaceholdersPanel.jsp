<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.form.HTMLContentForm,com.mitevik.lui.templates.actions2.TemplateUsageType,com.mitevik.lui.templates.model.TemplatePlaceholdersList,com.mitevik.lui.templates.model.it028.*,com.mitevik.lib.util.Util" %><%
	// the template placeholders panel of the content editor, included by the content page where the session's content
	// form comes from a template, and rendered anew (contentOnly) when a placeholder's values change: the placeholders of the
	// template (TemplatePlaceholdersList, kept in the session for that refresh), filled or not, each with a link to the page that
	// fills it (/templatePlaceholderValues_prepareForEditPlaceholderValue.action); a group of repeated placeholders is filled together;
	// a single text field shows its value
	ResourceBundle res = LUIMain.getBundle(session);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	String p = "content/placeholders.";
	if (form == null || form.getmSelectedTemplate() == null || form.getmSelectedTemplate().getmTemplateSource() == null) {
		session.removeAttribute(TemplatePlaceholdersList.SESSION_KEY);
		return;
	}
	TemplateUsageType type = form instanceof HTMLContentForm ? TemplateUsageType.EDIT_HTML_CONTENT : TemplateUsageType.EDIT_PLAIN_CONTENT;
	TemplatePlaceholdersList list = new TemplatePlaceholdersList(session, type);
	session.setAttribute(TemplatePlaceholdersList.SESSION_KEY, list);
	if (list.getPlaceholdersList().isEmpty()) {
		return;
	}
	TemplateSource source = form.getmSelectedTemplate().getmTemplateSource();
	TemplatePlaceholderValues values = form.getmPlaceholderValues();
	String edit = request.getContextPath() + "/templatePlaceholderValues_prepareForEditPlaceholderValue.action?prepareType=" + type + "&multiValueIndex=0&placeholderName=";
%><div id="templatePlaceholdersPanelContent"><p><%= res.getString(p + "label") %></p>
<ul>
<% for (TemplatePlaceholdersList.PlaceholderInfoBase info : list.getPlaceholdersList()) {
	TemplatePlaceholder placeholder = source.getPlaceholder(info.getID());
	TemplatePlaceholderValue value = values == null || info.isMulti() || placeholder == null || !placeholder.isTypeText() ? null
		: values.get(new TemplatePlaceholderValueKey(placeholder.getmID(), placeholder.getmValueType())); %>
	<li><a href="<%= edit + Util.encodeURLString(info.getID()) %>"><%= Util.encodeHTMLString(info.getPlaceholderName()) %></a>
		<%= info.isRequired() ? res.getString(p + "required") : "" %>
		<%= res.getString(p + (info.isComplete() ? "complete" : "incomplete")) %><%= info.isMulti() ? ", " + MessageFormat.format(res.getString(p + "values"), Math.max(info.getValueCount(), 0)) : "" %><%
		if (value != null && value.getmTextValue() != null) { %><br><%= Util.encodeHTMLString(value.getmTextValue()) %><% } %></li>
<% } %>
</ul></div>
