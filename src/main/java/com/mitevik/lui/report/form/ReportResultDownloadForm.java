/*
 * Holds the settings for one report download request: the output format (PDF by default), the
 * download type (REPORT_RESULT by default), a session key string and a chart image with its data
 * and size. The setters take request strings and turn them into enum values. Both
 * setDownloadType_String and setSystemMetricsReportDownloadFormat_String write the download type,
 * so whichever of them runs last decides it.
 */
package com.mitevik.lui.report.form;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.servlet.DownloadServlet;

import org.apache.struts.action.ActionForm;

public class ReportResultDownloadForm extends ActionForm {

	public static final String REPORT_DOWNLOAD_FORM_NAME = "reportResultDownloadForm";

	/**
	 * The field is final and created with the form, so nested setters reached through
	 * getClickRateVisualization always have an instance to write into.
	 */
	private final ChartImage mClickRateVisualization = new ChartImage();

	/**
	 * Holds chart image data as a string plus its width and height; both sizes stay 0 until set.
	 */
	public static class ChartImage {

		private String mChartImageData;

		private int mChartImageWidth;

		private int mChartImageHeight;

		public void setChartImageData(String pChartImageData) {
			mChartImageData = pChartImageData;
		}

		public String getChartImageData() {
			return mChartImageData;
		}

		public int getChartImageWidth() {
			return mChartImageWidth;
		}

		public void setChartImageWidth(int pChartImageWidth) {
			mChartImageWidth = pChartImageWidth;
		}

		public int getChartImageHeight() {
			return mChartImageHeight;
		}

		public void setChartImageHeight(int pChartImageHeight) {
			mChartImageHeight = pChartImageHeight;
		}
	}

	private ReportDownloadFormat mDownloadFormat = ReportDownloadFormat.PDF;

	private DownloadServlet.DownloadType mDownloadType = DownloadServlet.DownloadType.REPORT_RESULT;

	private String mAdminReportResultSessionKey;

	public String getDownloadFormat() {
		return mDownloadFormat.toString();
	}

	/**
	 * The string goes straight to ReportDownloadFormat.valueOf, with none of the null fallback
	 * that setDownloadType_String uses.
	 */
	public void setDownloadFormat(String pDownloadFormat) {
		mDownloadFormat = ReportDownloadFormat.valueOf(pDownloadFormat);
	}

	public DownloadServlet.DownloadType getDownloadType() {
		return mDownloadType;
	}

	/**
	 * A value the lookup cannot resolve returns null, which leaves the current type in place, so a
	 * bad string keeps REPORT_RESULT or the earlier choice.
	 */
	public void setDownloadType_String(String pDownloadType) {
		DownloadServlet.DownloadType downloadType =
			Util.safeValueOf(DownloadServlet.DownloadType.class, pDownloadType);
		if (downloadType != null) {
			mDownloadType = downloadType;
		}
	}

	public String getAdminReportResultSessionKey() {
		return mAdminReportResultSessionKey;
	}

	public void setAdminReportResultSessionKey(String pAdminReportResultSessionKey) {
		mAdminReportResultSessionKey = pAdminReportResultSessionKey;
	}

	public void setSystemMetricsReportDownloadFormat_String(String pDownloadFormat) {
		// Choosing a system metrics format also forces the type to SYSTEM_METRICS_ALL, replacing
		// any type set before.
		mDownloadType = DownloadServlet.DownloadType.SYSTEM_METRICS_ALL;
		mDownloadFormat = ReportDownloadFormat.valueOf(pDownloadFormat);
	}

	public ChartImage getClickRateVisualization() {
		return mClickRateVisualization;
	}
}
