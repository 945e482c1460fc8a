<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.DateUtil,com.mitevik.lui.hosted.model.it030.HostedDataImportLaunchHistory,com.mitevik.lui.hosted.model.it030.HostedDataImportLaunchDetails,com.mitevik.lui.hosted.model.it030.HostedListBase,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.SubscriberImportDetailCounter,com.mitevik.lui.hosted.model.it030.SubscriberImportDetailType,com.mitevik.lui.hosted.model.SubscriberImportPLOContainer,com.mitevik.lui.hosted.model.SubscriberUploadResults" %><%
	// the launch history of an importer (forward "hostedDataImporterLaunchHistory" of HostedDataImporterAction,
	// VIEW_HISTORY and CUT_HISTORY_HERE; seqNo: the importer): each launch with its result and the import's counts, and the
	// removal of a launch and the older ones; the rows not processed by this session's latest launch of the importer (kept in the
	// session by UploadedSubscribersSplitter) are offered on that launch's row (DownloadServlet SUBSCRIBER_IMPORT_FAILURES)
	ResourceBundle res = LUIMain.getBundle(session);
	HostedDataImportLaunchHistory history = (HostedDataImportLaunchHistory) session.getAttribute(HostedDataImportLaunchHistory.VIEW_HISTORY_CLONE_SESSION_KEY);
	String seqNo = request.getParameter("seqNo");
	if (history == null || seqNo == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/hosted/upload/importers.jsp");
		return;
	}
	String p = "hosted/launchHistory.";
	String action = request.getContextPath() + "/hostedList/hostedDataImporter.do?seqNo=" + Util.encodeURLString(seqNo);
	String suffix = SubscriberUploadResults.getImportTargetTypeKeySuffix(session.getAttribute(HostedListBase.SESSION_KEY) != null);
	SubscriberImportPLOContainer plos = (SubscriberImportPLOContainer) session.getAttribute(SubscriberImportPLOContainer.SESSION_KEY + seqNo);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="../errors.jspf" %>
<% if (history.isEmpty()) { %><p><%= res.getString(p + "none") %></p>
<% } else { %><table>
<tr><th><%= res.getString(p + "launched") %></th><th><%= res.getString(p + "completed") %></th><th><%= res.getString(p + "result") %></th><th><%= res.getString(p + "counts") %></th><th></th></tr>
<% for (Iterator<Long> it = history.getLaunchTimes(); it.hasNext(); ) { long time = it.next(); HostedDataImportLaunchDetails d = history.getLaunchDetails(time); %>
<tr><td><%= DateUtil.getDateTimeString(time, session) %></td>
	<td><%= d == null || d.getmCompletionTimestamp() <= 0 ? "" : DateUtil.getDateTimeString(d.getmCompletionTimestamp(), session) %></td>
	<td><%= d == null ? "" : res.getString(d.hasSucceeded() ? p + "succeeded" : p + "failed") %><%= d != null && d.getmLaunchErrorKey() != null && res.containsKey(d.getmLaunchErrorKey()) ? ": " + MessageFormat.format(res.getString(d.getmLaunchErrorKey()), (Object[]) d.getmLaunchErrorMergeValues()) : "" %><%= d != null && d.getmInternalError() != null ? ": " + Util.encodeHTMLString(d.getmInternalError()) : "" %></td>
	<td><% EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> counters = d == null ? null : d.getmDetailCounters();
		for (SubscriberImportDetailType t : SubscriberImportDetailType.values()) { SubscriberImportDetailCounter c = counters == null ? null : counters.get(t); if (c == null) continue; %><%= res.getString(SubscriberUploadResults.getDetailsLabelKey(t, suffix)) %>: <%= c.getCount() %><br><% } %>
<%	if (plos != null && time <= plos.getmImportStartTimestamp()) { SubscriberImportDetailCounter c = counters == null ? null : counters.get(SubscriberImportDetailType.NOT_PROCESSED); plos = null;
		if (c != null && c.getCount() > 0) { %><a href="<%= request.getContextPath() %>/download/<%= Util.encodeURLString(res.getString("hosted/upload/importerLaunchHistory.download.notProcessed")) %>.zip?type=SUBSCRIBER_IMPORT_FAILURES&amp;importerSeqNo=<%= Util.encodeURLString(seqNo) %>&amp;encoding=<%= Util.encodeURLString(((ListContainer) session.getAttribute(ListContainer.SESSION_KEY)).getmCharset()) %>"><%= res.getString(p + "downloadNotProcessed") %></a><% } } %></td>
	<td><a href="<%= action %>&amp;UserAction=CUT_HISTORY_HERE&amp;launchTime=<%= time %>"><%= res.getString(p + "cut") %></a></td></tr>
<% } %></table>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/hosted/upload/importers.jsp"><%= res.getString(p + "back") %></a></p>
</body>
</html>
