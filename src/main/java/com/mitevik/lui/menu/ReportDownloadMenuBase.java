package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.report.model.it012.ReportType;

import java.util.EnumSet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The base of the implementations of a pulldown menu offering possible report download types.
 */
public abstract class ReportDownloadMenuBase extends PulldownMenu
{
	/**
	 * These names are both the item IDs returned by getID() and the suffixes of the label resource
	 * keys. Renaming one changes the item ID and the resource key looked up.
	 */
	public static final String DOWNLOAD_PDF = "downloadPDF";
	public static final String DOWNLOAD_XLS = "downloadXLS";
	public static final String DOWNLOAD_CSV = "downloadCSV";
	public static final String DOWNLOAD_RAW = "downloadRaw";

	/**
	 * If this value is non-null the menu actions use the JavaScript object of this name to initiate the download of a
	 * report.
	 */
	protected String mReportResultJavaScriptVariableName;
	/** Menu items are only shown if the corresponding download type is supported according to this set. */
	protected EnumSet<ReportDownloadFormat> mSupportedDownloadFormats;
	/** Specifies whether a report executed in the browser currently is ready to be downloaded. */
	protected boolean mIsResultReady;


	/** Returns whether the results of the report of the current area have completed their execution. */
	public static boolean isResultExecutionCompleted(@NotNull HttpSession inSession)
	{
		// Get data of user session
		Report reportForInfo = Report.getReportForCurrentArea(inSession);
		ExplorerReportResultsManager results = ((ExplorerReportResultsManager)
				inSession.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY));
		PreferencesUser preferences = PreferencesUser.getFromSession(inSession);

		// Determined whether the report execution is completed
		boolean isCompleted = false;

		// If the current report, the session's results manager or the user preferences are absent,
		// the result counts as not completed.
		if (reportForInfo != null && results != null && preferences != null)
		{
			// The active tab defaults to 1 when the preference is unset. 1 means the SUM tab, and
			// every other value is handled as the DETAILS tab.
			if (preferences.getDefaultEntry(PreferencesUser.Key.REPORT__ACTIVE_TAB, 1) == 1)
			{
				// SUM tab
				ReportResult result4Sum = results.getResultForReport(reportForInfo.getReportID(), ReportType.SUM);
				ReportResult result4Distribution = results.getResultForReport(reportForInfo.getReportID(), ReportType.DISTRIBUTION);
				// The SUM tab depends on two results, so it is complete only when both the SUM and
				// the DISTRIBUTION result exist and have finished.
				isCompleted = (result4Sum != null && result4Distribution != null && result4Sum.isExecutionCompleted()
							   && result4Distribution.isExecutionCompleted());
			}
			else
			{
				// DETAILS tab
				ReportResult result4Details = results.getResultForReport(reportForInfo.getReportID(), ReportType.DETAILS);
				isCompleted = (result4Details != null && result4Details.isExecutionCompleted());
			}
		}

		return isCompleted;
	}

	/**
	 * Creates a menu instance that initializes sub menus for each of the possible download formats; for each sub menu
	 * the download indicator will be visible, if the corresponding format is included in mSupportedDownloadFormats.
	 * The labels of the sub menus are derived from the given resources key prefix. If the field
	 * 'mReportResultJavaScriptVariableName' is non-null the PDF item calls a JavaScript method of this object. If it is
	 * null the report download gets initiated by submitting the form with ID 'downloadTrackingStatisticsReportForm'.
	 */
	protected ReportDownloadMenuBase(@NotNull String inLabel, @NotNull String inIcon, @NotNull String inPrefix,
									 @NotNull String inLuiResourcesKeyPrefix, boolean inIconRequiredOrWishedForThis)
	{
		super(inLabel, inIcon, inPrefix, inIconRequiredOrWishedForThis);
		String menuID = getID();

		// A PDF file download item
		addItem(new MenuItem(inLuiResourcesKeyPrefix + DOWNLOAD_PDF, "", PulldownMenuItemBase.URLType.HREF, null, null, null,
							 "svg:menu.downloadPDF", menuID)
		{
			@Override
			public synchronized String getID()
			{
				return DOWNLOAD_PDF;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				// mSupportedDownloadFormats must be set before display. The visibility computed
				// below replaces whatever the base set rather than being combined with it.
				super.prepareForDisplay(inPageContext);

				// Adjust the menu state
				mVisible = mSupportedDownloadFormats.contains(ReportDownloadFormat.PDF);
				// A supported format stays visible but disabled until mIsResultReady is set. No
				// click handler is assigned while the item is disabled.
				mEnabled = (mVisible && mIsResultReady);

				if (mEnabled)
				{
					// Link to execution of onClick's JavaScript
					if (mReportResultJavaScriptVariableName != null)
					{
						// The trailing "return false;" stops the HREF link from navigating, so
						// only the JavaScript download runs. The format is inserted as its string
						// form between single quotes.
						mOnClick = mReportResultJavaScriptVariableName + ".downloadReport('" + ReportDownloadFormat.PDF + "'); return false;";
					}
					else
					{
						// Without a result object, the format is written into the form's
						// downloadFormat field and then the form is submitted. The page must
						// contain a form with the ID 'downloadTrackingStatisticsReportForm'.
						mOnClick = "document.getElementById('downloadTrackingStatisticsReportForm').downloadFormat.value='" + ReportDownloadFormat.PDF +
								"'; document.getElementById('downloadTrackingStatisticsReportForm').submit(); return false;";
					}
				}
			}
		});

		// An Excel file download item
		addItem(new MenuItem(inLuiResourcesKeyPrefix + DOWNLOAD_XLS, "", PulldownMenuItemBase.URLType.HREF, null, null, null,
							 "svg:menu.downloadXLS", menuID)
		{
			@Override
			public synchronized String getID()
			{
				return DOWNLOAD_XLS;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				// Adjust the menu state
				mVisible = mSupportedDownloadFormats.contains(ReportDownloadFormat.XLS);
				mEnabled = (mVisible && mIsResultReady);

				if (mEnabled)
				{
					// Link to execution of onClick's JavaScript
					mOnClick = mReportResultJavaScriptVariableName + ".downloadReport('" + ReportDownloadFormat.XLS + "'); return false;";
				}
			}
		});

		// A CSV file download item
		addItem(new MenuItem(inLuiResourcesKeyPrefix + DOWNLOAD_CSV, "", PulldownMenuItemBase.URLType.HREF, null, null, null,
							 "svg:menu.downloadCSV", menuID)
		{
			@Override
			public synchronized String getID()
			{
				return DOWNLOAD_CSV;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				// Adjust the menu state
				mVisible = mSupportedDownloadFormats.contains(ReportDownloadFormat.CSV);
				mEnabled = (mVisible && mIsResultReady);

				if (mEnabled)
				{
					// Link to execution of onClick's JavaScript
					mOnClick = mReportResultJavaScriptVariableName + ".downloadReport('" + ReportDownloadFormat.CSV + "'); return false;";
				}
			}
		});

		// A raw format file download item
		addItem(new MenuItem(inLuiResourcesKeyPrefix + DOWNLOAD_RAW, "", PulldownMenuItemBase.URLType.HREF, null, null, null,
							 "svg:menu.downloadRaw", menuID)
		{
			@Override
			public synchronized String getID()
			{
				return DOWNLOAD_RAW;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				// Adjust the menu state
				mVisible = mSupportedDownloadFormats.contains(ReportDownloadFormat.RAW);
				mEnabled = (mVisible && mIsResultReady);

				if (mEnabled)
				{
					// Link to execution of onClick's JavaScript
					mOnClick = mReportResultJavaScriptVariableName + ".downloadReport('" + ReportDownloadFormat.RAW + "'); return false;";
				}
			}
		});
	}
}
