<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.NumberFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,org.apache.struts.util.ResponseUtils" %><%
	// the bottom pane of the system metrics, which SystemMetricsReportResultAction renders after a refresh
	// (and systemMetrics.jsp includes): per metric of the chosen report type its value over the period
	ResourceBundle res = LUIMain.getBundle(session);
	SystemMetricsReportResult result = (SystemMetricsReportResult) session.getAttribute(SystemMetricsReportResult.SESSION_KEY);
	if (result == null) {
		return;
	}
	SystemMetricsReportType type = SystemMetricsReportResultSettings.get(session).getPeriodSettings().getReportType();
	NumberFormat numberFormat = LUIMain.getNumberFormatter(session);
	// getAggregate gives a figure in the unit of the report type's largest value; format scales the stored value
	double factor = type.getScaleForInterval(result.getMaxIntervalResult(type, false)).mConversionFactor;
%>
<h2><%= res.getString("reports.systemMetrics.type." + type) %></h2>
<%	if (result.isResultEmpty(type)) { %>
<p><%= res.getString("reports.systemMetrics.empty") %></p>
<%	} else { %>
<table>
<%		for (SystemMetricsDataSource source : result.getDataSources(type)) { %>
<tr><td><%= ResponseUtils.filter(res.getString(source.mValueDescriptionResourceKey)) %></td><td><%= ResponseUtils.filter(type.format(result.getAggregate(type, source, false) * factor, numberFormat, res)) %></td></tr>
<%		} %>
</table>
<%	} %>
