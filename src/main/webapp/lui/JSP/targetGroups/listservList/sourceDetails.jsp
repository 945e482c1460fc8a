<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.recipients.model.it019.ListContributionType,com.mitevik.lui.recipients.model.it019.ListservListSettings,com.mitevik.lui.targetGroups.form.TargetGroupListservListForm,com.mitevik.lui.targetGroups.model.it019.ParameterList" %><%
	// source details page of the target group wizard over a list of the mailing list server (forward
	// "sourceDetails"): for a distribution, which subscribers (their delivery options), the condition they must meet and the
	// markers of the parameters in it; for a posting to a list with topics, the topics
	TargetGroupListservListForm f = (TargetGroupListservListForm) session.getAttribute(TargetGroupListservListForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/listservList/sourceDetails.";
	ListservListSettings list = f.getmListservList();
	List<String> options = list.getmListservListOptions() == null ? List.of() : Arrays.asList(list.getmListservListOptions());
	String[] topics = f.getmListservListInfo() == null ? null : f.getmListservListInfo().getmTopics();
	List<String> selectedTopics = list.getmSelectedTopics() == null ? List.of() : Arrays.asList(list.getmSelectedTopics());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/sourceDetails.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/sourceDetails.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= response.encodeURL(request.getContextPath() + "/targetGroups/listservList/navigate.do") %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="sourceDetails">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><%= java.text.MessageFormat.format(res.getString(p + "msg.list"), Util.encodeHTMLString(list.getmListservListName())) %></p>
<% if (list.getmListContributionType() == ListContributionType.DISTRIBUTE) { ParameterList params = (ParameterList) f.getmParameterSettings(); %>
	<p><%= res.getString(p + "label.options") %>
<% for (String option : new String[] {ListservListSettings.OPTION_MAIL, ListservListSettings.OPTION_DIGEST, ListservListSettings.OPTION_INDEX, ListservListSettings.OPTION_NOMAIL}) { %>
		<label><input type="checkbox" name="mListservList.mListservListOptions" value="<%= option %>"<%= options.contains(option) ? " checked" : "" %>> <%= res.getString(p + "option." + option) %></label>
<% } %></p>
	<p><label><%= res.getString(p + "label.condition") %><br><textarea name="mListservList.mListservListConditions" rows="3" cols="80"><%= Util.encodeHTMLString(Objects.toString(list.getmListservListConditions(), "")) %></textarea></label></p>
	<p><label><%= res.getString("targetGroups/listservList/sourceDetails.label.placeholders") %> <input type="text" name="mParameterSettings.mPlaceholderOpeningTag" size="4" value="<%= Util.encodeHTMLString(params.getmPlaceholderOpeningTag()) %>"></label>
		<input type="text" name="mParameterSettings.mPlaceholderClosingTag" size="4" value="<%= Util.encodeHTMLString(params.getmPlaceholderClosingTag()) %>"></p>
<% } else if (topics != null && topics.length > 0) { %>
	<p><%= res.getString(p + "label.topics") %>
<% for (String type : new String[] {"allTopic", "noTopics", "specifiedTopics"}) { %>
		<label><input type="radio" name="mListservListTopicsType_String" value="<%= type %>"<%= type.equals(f.getmListservListTopicsType_String()) ? " checked" : "" %>> <%= res.getString(p + "label." + type) %></label>
<% } %></p>
	<p><% for (String topic : topics) { %>
		<label><input type="checkbox" name="mListservList.mSelectedTopics" value="<%= Util.encodeHTMLString(topic) %>"<%= selectedTopics.contains(topic) ? " checked" : "" %>> <%= Util.encodeHTMLString(topic) %></label>
<% } %></p>
<% } %>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
