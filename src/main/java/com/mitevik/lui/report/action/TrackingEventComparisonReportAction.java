package com.mitevik.lui.report.action;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.report.model.TrackingEventComparisonReportResult;

import javax.servlet.http.HttpSession;

public class TrackingEventComparisonReportAction extends LUIStruts2ActionBase
{
	/**
	 * CDATA Ajax section that contains the bar information for the comparison
	 * chart.
	 */
	public static final String CDATA_EVENT_COMPARISON_DETAILS = "CDATA_EVENT_COMPARISON_DETAILS";
	
	/**
	 * Renders a comparison chart for the selected jobs of the {@link JobList}
	 * stored in the {@link HttpSession}.
	 * @return The result of the Ajax operation.
	 */
	public String refresh()
	{
		return executeAjax(aResult ->
		{
			TrackingEventComparisonReportResult lcComparisonReportResult = 
				(TrackingEventComparisonReportResult) mSession.getAttribute(TrackingEventComparisonReportResult.SESSION_KEY);
			// The comparison result is created once per session and refreshed on every call.
			if (lcComparisonReportResult == null)
			{
				lcComparisonReportResult = new TrackingEventComparisonReportResult(mCurrentUser);
				mSession.setAttribute(TrackingEventComparisonReportResult.SESSION_KEY, lcComparisonReportResult);
			}
			
			JobList lcJobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
			lcComparisonReportResult.refresh(mSession, lcJobList.getSelectedJobs());
			
			aResult.writeCData(CDATA_EVENT_COMPARISON_DETAILS, NetUtil.getResultFromJSP(
							"/JSP/explorer/jobs/eventComparisonStatistics.jsp", null, mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE));
		});
	}
	
	public static String getShowDetailsScript(int aIndex, JobOverviewReportAction.ZJobTrackingData aJobTrackingData, HttpSession aSession)
	{
		// The title is encoded for a script string inside an HTML attribute before it goes into its single-quoted script argument.
		return "showEventRateDetailsBox(" + aIndex + ",'" + aJobTrackingData.getJobID() + 
						"','" + Util.encodeStringForJavaScriptInHTMLAttribute(aJobTrackingData.getTitle()) + "','" +
						DateUtil.getDateTimeString(aJobTrackingData.getSendTimeStamp(), aSession) + "');";
	}
	
	public static class EventRateBar
	{
		public final double mRateAsPercentageOfMax;
		public final String mRemainingHeight;
		public final String mEventRateHeight;

		public EventRateBar(double aValue, double aMaximum)
		{
			// Example: a value of 30 with a maximum of 120 gives 25.0. A zero maximum gives
			// Infinity or NaN, and NaN fails the test below.
			mRateAsPercentageOfMax = 100.0 * aValue / aMaximum;

			// Only one of the two attributes is set: the gap above a bar of at most half height,
			// or else the bar itself. For 25.0 the gap is height="75.0%". For 90 of 120 the bar
			// gets height="75.0%".
			if (mRateAsPercentageOfMax <= 50.0)
			{
				mRemainingHeight = " height=\"" + (100.0 - mRateAsPercentageOfMax) + "%\"";
				mEventRateHeight = "";
			}
			else
			{
				mRemainingHeight = "";
				mEventRateHeight = " height=\"" + mRateAsPercentageOfMax + "%\"";
			}
		}
	}
}
