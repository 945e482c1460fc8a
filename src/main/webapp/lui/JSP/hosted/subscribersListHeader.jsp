<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SubscribersFilterCreateType,com.mitevik.lui.hosted.model.SQLOrderBy,com.mitevik.lui.hosted.actions2.SubscribersFilterViewData,com.mitevik.lui.hosted.model.LUILeafThroughList.ZResultValueKey" %><%
	// the header row of subscribersList.jsp, also the result subscribersListHeaderBody of
	// subscribersList_showHeaderBody.action that the sort's AJAX answers carry: a column's name sorts the list by it first
	// (addFirstOrderBy; again: the other way round), a sorted column's direction turns it (toggleDescending)
	ResourceBundle res = LUIMain.getBundle(session);
	SubscribersFilterViewData vd = (SubscribersFilterViewData) session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
	String p = "hosted/subscribers.";
%><tr><% for (ZResultValueKey k : vd.getmLeafList().getResultValueKeys(res)) if (!k.mValueHidden && k.mName != null) {
	SQLOrderBy.ZOrderByClauseEntry o = vd.getOrderBy().getOrderByInfo(k);
	String key = Util.encodeHTMLString(Util.encodeStringForJavaScript(k.mUniqueKey)); %><th><% if (!k.mOrderBySupported) { %><%= Util.encodeHTMLString(k.mName) %><% } else { %><a href="#" onclick="return sortSubscribers('addFirstOrderBy', '<%= key %>')"><%= Util.encodeHTMLString(k.mName) %></a><% } %>
	<% if (o != null) { %><a href="#" onclick="return sortSubscribers('toggleDescending', '<%= key %>')"><%= res.getString(p + (o.isDescending() ? "descending" : "ascending")) %></a><% } %></th><% } %><th></th></tr>
