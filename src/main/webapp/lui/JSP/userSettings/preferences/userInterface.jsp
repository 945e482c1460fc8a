<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.DateUtil,com.mitevik.lui.action.LoginAction,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.TouchUtil,com.mitevik.lui.model.it019.SpreadsheetDocumentType,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.pdf.PaperSize,com.mitevik.lui.preferences.form.UserInterfacePreferencesForm" %><%
	// Display and format preferences (forward "userInterfacePreferences"): the form is read from the user's
	// registry at each display, kept in the session and posted to ChangePreferencesAction
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	UserInterfacePreferencesForm f = new UserInterfacePreferencesForm();
	f.readFromRegistry(session);
	session.setAttribute(UserInterfacePreferencesForm.NAME, f);
	ApplicationPageHistory.setPageWithoutReturnURL(pageContext);
	ApplicationPageHistory.maintain(pageContext);
	String p = "userSettings/preferences/userInterface.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (Iterator<?> it = errors.get(); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } %>
<form name="<%= UserInterfacePreferencesForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeUserInterfacePreferences.do">
	<p><label><%= res.getString(p + "label.interfaceType") %> <select name="mInterfaceType_String">
<% for (TouchUtil.InterfaceType t : TouchUtil.InterfaceType.values()) { %>		<option<%= t.toString().equals(f.getmInterfaceType_String()) ? " selected" : "" %>><%= t %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.startPage") %> <select name="mStartPage">
<% for (LoginAction.StartPage s : LoginAction.StartPage.values()) { %>		<option<%= s.toString().equals(f.getmStartPage()) ? " selected" : "" %>><%= s %></option>
<% } %>	</select></label></p>
	<p><label><input type="checkbox" name="mShowIDPrefixInJobLists" value="true"<%= f.ismShowIDPrefixInJobLists() ? " checked" : "" %>> <%= res.getString(p + "label.showIDPrefixInJobLists") %></label></p>
	<p><label><%= res.getString(p + "label.dateDisplayMonthFirst") %> <select name="mDateDisplayFormatMonthFirst">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(f.getmDateDisplayFormatMonthFirst()) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.dateInputFormat") %> <input type="text" name="mDateInputFormat" value="<%= f.getmDateInputFormat() %>"></label></p>
	<p><label><%= res.getString(p + "label.timeDisplayFormat") %> <select name="mTimeDisplayFormat">
<%	// the stored format is the separator, then true for AM/PM (DateUtil.getHoursFormat); each shows a time as DateUtil writes it
	Set<String> timeFormats = new LinkedHashSet<>(Arrays.asList(":false", ":true", ".false", ".true"));
	if (f.getmTimeDisplayFormat() != null && f.getmTimeDisplayFormat().length() > 1) timeFormats.add(f.getmTimeDisplayFormat());
	for (String v : timeFormats) { %>		<option value="<%= Util.encodeHTMLString(v) %>"<%= v.equals(f.getmTimeDisplayFormat()) ? " selected" : "" %>><%= Util.encodeHTMLString(DateUtil.getTimeString(java.time.ZonedDateTime.of(2000, 1, 1, 13, 45, 0, 0, java.time.ZoneOffset.UTC), Boolean.parseBoolean(v.substring(1)), v.substring(0, 1))) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.timeInputFormat") %> <input type="text" name="mTimeInputFormat" value="<%= f.getmTimeInputFormat() %>"></label></p>
	<p><label><%= res.getString(p + "label.timeZone") %> <input type="text" name="mTimeZoneID" value="<%= f.getmTimeZoneID() != null ? f.getmTimeZoneID() : "" %>"></label></p>
	<p><label><%= res.getString(p + "label.sundayFirstDayOfWeek") %> <select name="mSundayFirstDayOfWeek">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismSundayFirstDayOfWeek())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.numberFormat") %> <select name="mNumberFormat">
<% for (String[] o : new String[][] {{"", "option.numberDefault"}, {"en-US", "msg.numberCommaDot"}, {"de-DE", "msg.numberDotComma"}, {"de-CH", "msg.numberApostropheDot"}, {"be-RU", "msg.numberSpaceComma"}}) { %>		<option value="<%= o[0] %>"<%= o[0].equals(f.getmNumberFormat()) ? " selected" : "" %>><%= res.getString(p + o[1]) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.paperSize") %> <select name="mDefaultPaperSize_String">
<% for (PaperSize s : PaperSize.values()) { %>		<option value="<%= s %>"<%= s.toString().equals(f.getmDefaultPaperSize_String()) ? " selected" : "" %>><%= s.getDisplayText(res) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.spreadsheetType") %> <select name="mDefaultSpreadsheetDocumentType_String">
<% for (SpreadsheetDocumentType s : SpreadsheetDocumentType.values()) { %>		<option value="<%= s %>"<%= s.toString().equals(f.getmDefaultSpreadsheetDocumentType_String()) ? " selected" : "" %>><%= res.getString(s.getDisplayTextKey()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
