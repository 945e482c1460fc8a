<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.v06.NotificationSubscriptionType,com.mitevik.lui.preferences.form.PushServicePreferencesForm" %><%
	// forward "pushServiceGeneral" (notifications menu, Settings): the user's notification settings (by mail and in
	// the user interface, for job deliveries, job statistics, tracking statistics and warehouse health; thresholds; further
	// addresses); read from the registry at each display, kept in the session, posted to ChangePreferencesAction
	// (/userSettings/pushService/general.do, which the form's checks are bound to)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	PushServicePreferencesForm f = (PushServicePreferencesForm) session.getAttribute(PushServicePreferencesForm.NAME);
	if (errors == null || f == null) {
		f = new PushServicePreferencesForm();
		f.readFromRegistry(session);
		session.setAttribute(PushServicePreferencesForm.NAME, f);
	}
	ApplicationPageHistory.setPageWithoutReturnURL(pageContext);
	ApplicationPageHistory.maintain(pageContext);
	String p = "userSettings/pushService/general.";
	String[][] subscriptions = {{"jobDeliveryEmail", f.getJobDeliveryEmailSubscriptionType_String()}, {"jobDeliveryNotification", f.getJobDeliveryNotificationSubscriptionType_String()},
		{"jobStatisticsEmail", f.getJobStatisticsEmailSubscriptionType_String()}, {"jobStatisticsNotification", f.getJobStatisticsNotificationSubscriptionType_String()},
		{"trackingStatisticsReportEmail", f.getTrackingStatisticsReportEmailSubscriptionType_String()}, {"trackingStatisticsReportNotification", f.getTrackingStatisticsReportNotificationSubscriptionType_String()},
		{"recipientWarehouseHealthEmail", f.getRecipientWarehouseHealthEmailSubscriptionType_String()}, {"recipientWarehouseHealthNotification", f.getRecipientWarehouseHealthNotificationSubscriptionType_String()}};
	String[][] thresholds = {{"defaultThresholdOpenRate_Page", f.getDefaultThresholdOpenRate_Page()}, {"defaultThresholdBounceRate_Page", f.getDefaultThresholdBounceRate_Page()},
		{"defaultThresholdClickRate_Page", f.getDefaultThresholdClickRate_Page()}, {"defaultDWHHealthSevenDayGrowthRate_Page", f.getDefaultDWHHealthSevenDayGrowthRate_Page()},
		{"defaultDWHHealthThirtyDayGrowthRate_Page", f.getDefaultDWHHealthThirtyDayGrowthRate_Page()}, {"defaultDWHHealthNinetyDayGrowthRate_Page", f.getDefaultDWHHealthNinetyDayGrowthRate_Page()}};
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/userSettings/pushService/general.do">
	<input type="hidden" name="defaultDeliveryNotifyRecipients.selected" value="<%= Util.encodeHTMLString(Objects.toString(f.getDefaultDeliveryNotifyRecipients().getSelected(), "")) %>">
	<input type="hidden" name="defaultStatisticsNotifyRecipients.selected" value="<%= Util.encodeHTMLString(Objects.toString(f.getDefaultStatisticsNotifyRecipients().getSelected(), "")) %>">
<% for (String[] s : subscriptions) { %>	<p><label><%= res.getString(p + "label." + s[0]) %> <select name="<%= s[0] %>SubscriptionType_String">
<% for (NotificationSubscriptionType t : NotificationSubscriptionType.values()) { %>		<option value="<%= t %>"<%= t.toString().equals(s[1]) ? " selected" : "" %>><%= res.getString(p + "option." + t) %></option>
<% } %>	</select></label></p>
<% } %>	<p><label><%= res.getString(p + "label.waitHours") %> <input type="text" name="statisticsNotificationAfterDeliveryWaitHours" value="<%= f.getStatisticsNotificationAfterDeliveryWaitHours() %>"></label></p>
<% for (String[] t : thresholds) { %>	<p><label><%= res.getString(p + "label." + t[0]) %> <input type="text" name="<%= t[0] %>" value="<%= Util.encodeHTMLString(Objects.toString(t[1], "")) %>"></label></p>
<% } %>	<p><label><input type="checkbox" name="defaultDWHHealthAdminAddsDeletesConsidered" value="true"<%= f.isDefaultDWHHealthAdminAddsDeletesConsidered() ? " checked" : "" %>> <%= res.getString(p + "label.adminAddsDeletesConsidered") %></label></p>
	<p><label><%= res.getString(p + "label.customNotifyAddresses") %><br><textarea name="customNotifyAddresses" rows="3" cols="60"><%= Util.encodeHTMLString(Objects.toString(f.getCustomNotifyAddresses(), "")) %></textarea></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>"> <input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
