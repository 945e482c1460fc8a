<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.ViewMailJobVariantInfo,com.mitevik.lui.model.it019.*,com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType,com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings,com.mitevik.lui.report.model.SocialMediaSharingReportResult,com.mitevik.lui.report.model.it012.SocialMediaSharingReportChartType" %><%
	// the sharing report of the session's delivered job (its SHARING_REPORT tab, on its overview and in its
	// pane) where forward to a friend or sharing is possible (as for TrackingStatisticsReportDownloadMenu): per medium the
	// share icon clicks, the views through a share (forwards among them) and the subscribes (SocialMediaSharingReportResult),
	// each medium named as the result's charts name it
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	Integer ref = job == null ? null : ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job);
	if (job == null || job.getmState() != StateType.HANDLED_OK || !job.isForwardToFriendPossible(ref) && !job.isSharingPossible(ref)) {
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/socialSharingReport.msg.";
	SocialMediaSharingReportResult result = new SocialMediaSharingReportResult();
	result.refresh(job, ref, res);
%><h2 id="sharing"><%= Util.encodeHTMLString(result.getReportTitle()) %></h2>
<% if (!result.containsEvents()) { %><p><%= res.getString(p + "none") %></p>
<% } else { %><table border="1">
<%	for (Iterator<Integer> it = result.getAllMediaRefsFound(false); it.hasNext(); ) {
		int media = it.next();
		SocialMediaApplicationType type = media < 500 ? SocialMediaApplicationType.getByRef(media) : null;
		SocialMediaSharingApplicationSettings settings = media < 500 ? null : result.getSocialMediaSharingSettings().getSettingsBySharingApplicationRef(media);
		String name = type != null ? res.getString("explorer/jobDetails.option.type." + type) : settings != null ? settings.getDisplayName() : MessageFormat.format(res.getString(p + "appUnkownOrDeleted"), media);
		for (SocialMediaSharingReportChartType chart : new SocialMediaSharingReportChartType[] {SocialMediaSharingReportChartType.SHARE_ICON_CLICKS, SocialMediaSharingReportChartType.MESSAGE_VIEWS, SocialMediaSharingReportChartType.SUBSCRIBES}) { %>
<tr><td><%= Util.encodeHTMLString(MessageFormat.format(res.getString(p + (chart == SocialMediaSharingReportChartType.SHARE_ICON_CLICKS ? "sharesForApp" : chart == SocialMediaSharingReportChartType.MESSAGE_VIEWS ? "messageViewsViaApp" : "newSubscribersViaApp")), name)) %></td><td><%= result.getTotalCounts(chart).getCountForMedia(media) %></td></tr>
<%		}
	} %></table>
<% } %>
