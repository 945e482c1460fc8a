<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.*" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 tracking restrictions of a user, a group or the application default (forward "lui19TrackingRestrictions", or
	// the user and group menus): the tracking preset or the single tracking types, open rates and action tracking;
	// posts to SetTrackingRestrictionsAction
	TrackingRestrictionsSettingsForm f = (TrackingRestrictionsSettingsForm) session.getAttribute(TrackingRestrictionsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionTrackingRestrictionsForm tr = f.getmTrackingRestrictions();
	SectionOpenRateMetricRestrictionsForm or = f.getmOpenRateMetricRestrictions();
	SectionActionTrackingRestrictionsForm at = f.getmActionTrackingRestrictions();
	SettingsSectionBaseForm.FormState state = tr.getCurrentFormState();
	boolean app = state == SettingsSectionBaseForm.FormState.APPLICATION;
	Object[][] types = {{"mPersonalTrackingAllowed", tr.getmPersonalTrackingAllowed()}, {"mAnonymousTrackingAllowed", tr.getmAnonymousTrackingAllowed()},
		{"mUniqueTrackingAllowed", tr.getmUniqueTrackingAllowed()}, {"mBlindTrackingAllowed", tr.getmBlindTrackingAllowed()}};
	String[][] openRates = {{"mOpenRateMetricOption_String", or.getmOpenRateMetricOption_String()}, {"mOpenRateTrackingOption_String", or.getmOpenRateTrackingOption_String()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "trackingRestrictions.title") %></title></head>
<body>
<h1><%= t(res, "trackingRestrictions.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19TrackingRestrictionsSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetTrackingRestrictions.do">
<%= returnField(state) %>
	<p><label><%= t(res, "trackingRestrictions.label.preset") %> <select name="mTrackingRestrictions.mPreset_String">
<% for (SectionTrackingRestrictionsForm.PresetType p : SectionTrackingRestrictionsForm.PresetType.values()) { if (app && p == SectionTrackingRestrictionsForm.PresetType.INHERIT) continue; %>		<option value="<%= p %>"<%= p.toString().equals(tr.getmPreset_String()) ? " selected" : "" %>><%= t(res, "trackingRestrictions.preset." + p) %></option>
<% } %>	</select></label></p>
	<p><%= t(res, "trackingRestrictions.label.individual") %></p>
<% for (Object[] type : types) { %>	<p><label><input type="checkbox" name="mTrackingRestrictions.<%= type[0] %>" value="true"<%= checked((Boolean) type[1]) %>> <%= t(res, "trackingRestrictions.label." + type[0]) %></label><input type="hidden" name="mTrackingRestrictions.<%= type[0] %>" value="false"></p>
<% } %>
<% for (String[] option : openRates) { %>	<p><%= t(res, "trackingRestrictions.label." + option[0]) %>
<% for (SectionOpenRateMetricRestrictionsForm.RadioOption o : SectionOpenRateMetricRestrictionsForm.RadioOption.values()) { if (app && o == SectionOpenRateMetricRestrictionsForm.RadioOption.INHERITED) continue; %>		<label><input type="radio" name="mOpenRateMetricRestrictions.<%= option[0] %>" value="<%= o %>"<%= checked(o.toString().equals(option[1])) %>> <%= t(res, "trackingRestrictions.option." + o) %></label>
<% } %>	</p>
<% } %>	<p><%= t(res, "trackingRestrictions.label.mActionTrackingEnabled") %>
<% for (int o : new int[] {SectionActionTrackingRestrictionsForm.INHERIT, SectionActionTrackingRestrictionsForm.ENABLED, SectionActionTrackingRestrictionsForm.DISABLED}) { if (app && o == SectionActionTrackingRestrictionsForm.INHERIT) continue; %>		<label><input type="radio" name="mActionTrackingRestrictions.mActionTrackingEnabled" value="<%= o %>"<%= checked(o == at.getmActionTrackingEnabled()) %>> <%= t(res, "trackingRestrictions.action." + o) %></label>
<% } %>	</p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
