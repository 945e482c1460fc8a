<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.User,com.mitevik.lui.preferences.form.HiddenOptionsPreferencesForm" %><%
	// Hidden options (forward "hiddenOptionsPreferences" of the preferences menu): the form is read from the
	// registries at each display, kept in the session and posted to ChangePreferencesAction; the scope-wide
	// open rate options only where the form says they are visible
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	HiddenOptionsPreferencesForm f = new HiddenOptionsPreferencesForm();
	f.readFromRegistry(session);
	session.setAttribute(HiddenOptionsPreferencesForm.NAME, f);
	ApplicationPageHistory.setPageWithoutReturnURL(pageContext);
	ApplicationPageHistory.maintain(pageContext);
	String p = "userSettings/preferences/hiddenOptions.";
	List<Object[]> options = new ArrayList<Object[]>();
	options.add(new Object[] {"ignoreMailMergeOptionShown", f.isIgnoreMailMergeOptionShown()});
	options.add(new Object[] {"customBounceHandlingOptionShown", f.isCustomBounceHandlingOptionShown()});
	options.add(new Object[] {"advancedSubscriberListTypesShown", f.isAdvancedSubscriberListTypesShown()});
	options.add(new Object[] {"convertOrCloneListservListOptionShown", f.isConvertOrCloneListservListOptionShown()});
	options.add(new Object[] {"copyContentOptionShown", f.isCopyContentOptionShown()});
	options.add(new Object[] {"infoAboutImportableClassicListsShown", f.isInfoAboutImportableClassicListsShown()});
	if (f.isOpenRateMetricCheckboxVisible())
		options.add(new Object[] {"openRateMetricDisabled", f.isOpenRateMetricDisabled()});
	if (f.isOpenRateTrackingCheckboxVisible())
		options.add(new Object[] {"openRateTrackingDisabled", f.isOpenRateTrackingDisabled()});
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= HiddenOptionsPreferencesForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeHiddenOptionsPreferences.do">
<% for (Object[] o : options) { %>	<p><label><input type="checkbox" name="<%= o[0] %>" value="true"<%= (Boolean) o[1] ? " checked" : "" %>> <%= res.getString(p + "label." + o[0]) %></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
