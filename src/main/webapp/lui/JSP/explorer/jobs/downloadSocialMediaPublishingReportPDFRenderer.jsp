<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Pair,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.TrackedElementsInfo,com.mitevik.lui.model.ViewMailJobVariantInfo,com.mitevik.lui.model.it019.*,com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType,com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings,com.mitevik.lui.report.model.MediaPublishingReportResult,com.mitevik.trk.store.EventType" %><%
	// the publishing report of the session's delivered job (the PUBLISHING_REPORT tab of its pane, and the
	// page that DownloadServlet turns into its PDF, SOCIAL_MEDIA_PUBLISHING_REPORT): per publishing medium (the mail, the
	// public view-in-browser addresses) the direct views and subscribes and the shares, views and subscribes through a share
	// (MediaPublishingReportResult, whose columns depend on the subscribes and shares that are possible)
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/publishingReport.label.";
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
%><html>
<head><title><%= res.getString("explorer/jobs/jobDetailsPane.tab.publishingReport") %></title></head>
<body>
<% if (job == null || job.getmState() != StateType.HANDLED_OK) { %><p><%= res.getString("reports/viewDetails.msg.noResult") %></p>
<% } else {
	TrackedElementsInfo tracked = new TrackedElementsInfo(job, ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job));
	MediaPublishingReportResult result = new MediaPublishingReportResult(tracked);
	result.refresh(job);
	Vector<Pair<Integer, Vector<MediaPublishingReportResult.CountAccessor>>> counts = result.getCounts();
	boolean subscribes = tracked.isPossible(EventType.SOCIAL_SUBSCRIBE, true);
	List<String> columns = new ArrayList<>(List.of("directViews"));
	if (subscribes) {
		columns.add("directSubscribes");
	}
	if (tracked.isPossible(EventType.SOCIAL_SHARE, true)) {
		columns.addAll(subscribes ? List.of("shares", "sharingViews", "sharingSubscribes") : List.of("shares", "sharingViews"));
	} %><h1><%= MessageFormat.format(res.getString("explorer/jobs/jobSummary.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle())) %></h1>
<%	if (counts == null) { %><p><%= res.getString("reports/publishingReport.msg.notSupported") %></p>
<%	} else { %><table border="1">
<tr><th><%= res.getString(p + "medium") %></th><% for (String column : columns) { %><th><%= res.getString(p + column) %></th><% } %></tr>
<%		for (Pair<Integer, Vector<MediaPublishingReportResult.CountAccessor>> medium : counts) {
			SocialMediaApplicationType type = SocialMediaApplicationType.getByRef(medium.mFirst);
			SocialMediaSharingApplicationSettings settings = type != null ? null : LUIMain.getSocialMediaSettingsCache().getEntry(job.getmOwner()).getSettingsByPublishMediaRef(medium.mFirst); %>
<tr><td><%= type != null ? res.getString("explorer/jobDetails.option.type." + type) : settings != null ? settings.getHTMLSafeDisplayName() : String.valueOf(medium.mFirst) %></td><% for (MediaPublishingReportResult.CountAccessor count : medium.mSecond) { %><td><%= Math.max(0, count.getTotalCount()) %></td><% } %></tr>
<%		} %></table>
<%	}
} %></body>
</html>
