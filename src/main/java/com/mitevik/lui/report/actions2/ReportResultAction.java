/*
 * Serves the report result pane's Ajax calls, each public action running its body through
 * executeAjax, which hands it a DataAjaxResult to fill. The wait actions prepare and run the
 * details result, or the sum result and then the distribution result, and write rendered JSP HTML
 * into the reply. The other actions change the session user's preferences or the sum result's data
 * source display settings and reply ok. The action bodies read fields that the setters fill, so
 * those values have to be set before the action runs.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.DetailsReportResult;
import com.mitevik.lui.report.model.DistributionReportResult;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.ResultDisplaySettings;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.v08.DetailsReportOrderBy;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Ajax endpoints for the report result pane. They load the details or the summary result and toggle
 * data source visibility. They also store column order, sort order, download format, active tab and pane
 * heights in the user's preferences.
 */
public class ReportResultAction extends ReportResultActionBase {

	public static final String REPORT_SUM_RESULT_JSON_STRING = "reportSumResult";

	/**
	 * Keys for values written into the Ajax reply; the shown code writes the two inner HTML keys,
	 * the no-data-sources flag and the recipient details error message.
	 */
	public static final String REPORT_DETAILS_RESULT_INNER_HTML = "reportDetailsResultInnerHTML";
	public static final String REPORT_SUMMARY_RESULT_INNER_HTML = "reportSummaryResultInnerHTML";
	public static final String NO_DATA_SOURCES_DEFINED = "noDataSourcesDefined";
	public static final String TRACKING_STATISTICS_TAB_ERROR_MESSAGE = "trackingStatisticsTabErrorMessage";
	public static final String RECIPIENT_DETAILS_TAB_ERROR_MESSAGE = "recipientDetailsTabErrorMessage";

	public static final String REPORT_DETAILS_RESULT_BUFFER_STATE = "reportDetailsResultBufferState";
	public static final String REPORT_SUM_RESULT_BUFFER_STATE = "reportSumResultBufferState";
	public static final String REPORT_DISTRIBUTION_RESULT_BUFFER_STATE = "reportDistributionResultBufferState";

	/**
	 * Kept as text: passed unchanged to the JSP as its reportID parameter, and parsed with
	 * Integer.parseInt before running a result, so a non-numeric value throws
	 * NumberFormatException there.
	 */
	private String mReportID;
	private int mActiveTab;
	private String mDownloadFormat;
	private String mTopPaneHeight;
	private String mBottomPaneHeight;
	/**
	 * Handed to prepareAndExecuteModelReportResult for each result type that the wait actions run.
	 */
	private String mDataSourcesDisplaySortOrder;
	/**
	 * Semicolon-separated column list; when non-null, editReportResultSettings updates the
	 * columns, otherwise it changes the sort order using mDetailsReportOrderByColumn and
	 * mFirstOrderByColumn.
	 */
	private String mDetailsReportColumns;
	private String mDetailsReportOrderByColumn;
	private boolean mFirstOrderByColumn;

	/**
	 * A details result writes its HTML, and a distribution result (computed after the sum) the HTML of
	 * the summary of both. For any other result type, aResult is left unchanged. The HTML comes from
	 * the JSP, rendered with the current reportID.
	 */
	private void writeReportResultToAjaxResult(
		final ReportResult aReportResult,
		final DataAjaxResult aResult
		) throws InternalServerException {

		// A sum result matches neither branch, so the summary HTML is written only once the
		// distribution result arrives.
		if (aReportResult instanceof DetailsReportResult) {
			aResult.writeString(
				REPORT_DETAILS_RESULT_INNER_HTML,
				NetUtil.getResultFromJSP(
					"/JSP/reports/include/viewDetails.jsp",
					new InternalJSPRequest.Parameters("reportID", this.mReportID),
					this.mRequest,
					LUIMain.getContext(),
					IconTag.SVGWriter.SPRITE
				)
			);
		}
		else if (aReportResult instanceof DistributionReportResult) {
			aResult.writeString(
				REPORT_SUMMARY_RESULT_INNER_HTML,
				NetUtil.getResultFromJSP(
					"/JSP/reports/include/viewSummary.jsp",
					new InternalJSPRequest.Parameters("reportID", this.mReportID),
					this.mRequest,
					LUIMain.getContext(),
					IconTag.SVGWriter.SPRITE
				)
			);
		}

	}

	public String editReportResultSettings() {
		return executeAjax((aResult) -> {

			// The cast needs the session's details result for the current area; the assert only
			// runs with assertions enabled, and the result supplies the available columns below.
			DetailsReportResult lDetailsReportResult =
				(DetailsReportResult) ReportResult.getResultForCurrentArea(this.mSession, ReportType.DETAILS);
			assert lDetailsReportResult != null;

			PreferencesUser lUserPreferences = PreferencesUser.getFromSession(this.mSession);
			Vector lCurrentDetailsReportColumns = ReportPreferencesForm.getClonedPreferredDetailsReportColumns(lUserPreferences);

			if (this.mDetailsReportColumns != null) {

				// set details report columns order or which columns to display

				Vector lReportColumns = Util.tokensToVector(new StringTokenizer(this.mDetailsReportColumns, ";"));
				// Parsed a second time because lReportColumns is consumed by remove(0) below,
				// while this copy keeps the full submitted list for the filter step.
				Vector lOldReportColumns = Util.tokensToVector(new StringTokenizer(this.mDetailsReportColumns, ";"));

				// if (null) => defaults

				if (lCurrentDetailsReportColumns == null) {
					ReportPreferencesForm.setPreferredDetailsReportColumns(lUserPreferences, lReportColumns);
				}
				else {
					// Marks each stored position whose column appears in the submitted list; those
					// slots are kept but refilled in submitted order. Example: stored [A,B,C,D]
					// and submitted C;A;E give [true,false,true,false].
					boolean[] lMoved = new boolean[lCurrentDetailsReportColumns.size()];
					for (int lI = 0; lI < lCurrentDetailsReportColumns.size(); ++lI) {
						String lColumn = (String) lCurrentDetailsReportColumns.get(lI);
						lMoved[lI] = lReportColumns.indexOf(lColumn) != -1;
					}

					// replace with moved columns

					for (int lI = 0; lI < lMoved.length; ++lI) {
						if (lMoved[lI]) {
							// Each marked slot takes the next submitted column from the front, so
							// the example becomes [C,B,A,D] with [E] left over, which the next
							// step appends to give [C,B,A,D,E].
							lCurrentDetailsReportColumns.set(lI, (String) lReportColumns.remove(0));
						}
					}

					// append others (added)

					lCurrentDetailsReportColumns.addAll(lReportColumns);

					// filter unwanted

					Iterator lI18N = lDetailsReportResult.getAllAvailableReportColumns().iterator();
					// Removes every available column that was not submitted, so the example ends
					// as [C,A,E]; stored columns outside the available set are kept.
					// remove(Object) drops only the first match.
					while (lI18N.hasNext()) {
						String lColumn = (String) lI18N.next();
						if (!lOldReportColumns.contains(lColumn)) {
							lCurrentDetailsReportColumns.remove(lColumn);
						}
					}

					// The list came from a clone, so the preferences change only through this
					// call.
					ReportPreferencesForm.setPreferredDetailsReportColumns(lUserPreferences, lCurrentDetailsReportColumns);

				}


			}
			else {

				// set details report order or by column or reverse sort order for the column

				DetailsReportOrderBy.getFromPreferences(lUserPreferences).setOrToggleOrderByForColumn(this.mDetailsReportOrderByColumn, this.mFirstOrderByColumn, this.mSession);

			}

		});
	}

	/**
	 * Runs only the details result and writes its HTML under the details key.
	 */
	public String waitForReportDetailsResultToComplete() {
		return waitForReportResultsToComplete(ReportType.DETAILS);
	}

	/**
	 * The summary (tab 1): the sum result, then the distribution result, answered like the details.
	 */
	public String waitForReportSummaryResultToComplete() {
		return waitForReportResultsToComplete(ReportType.SUM, ReportType.DISTRIBUTION);
	}

	private String waitForReportResultsToComplete(final ReportType... aReportTypes) {
		return executeAjax((aResult) -> {

			try {
				// Types run in the given order, and each result's HTML is written right after it
				// runs; an exception from any type ends the loop, so later types are not run while
				// HTML already written stays in the reply.
				for (ReportType lReportType : aReportTypes) {
					ReportResult lReportResult = ExplorerReportResultsManager.prepareAndExecuteModelReportResult(
						this.mSession,
						Integer.parseInt(this.mReportID),
						this.mDataSourceID,
						lReportType,
						this.mDataSourcesDisplaySortOrder,
						null
					);

					writeReportResultToAjaxResult(lReportResult, aResult);
				}
			}
			catch (ReportResult.NoDataSourcesDefinedException ex) {
				// A report with no data sources answers with this flag instead of HTML.
				aResult.writeBoolean(NO_DATA_SOURCES_DEFINED, true);
			}
			catch (ReportResult.ReportResultCreationException ex) {
				// The exception's error key is looked up in the action's bundle and sent under the
				// recipient details key for both the details and the summary calls.
				aResult.writeString(RECIPIENT_DETAILS_TAB_ERROR_MESSAGE, this.mBundle.getString(ex.mErrorKey));
			}


		});
	}

	public String changePreferredDownloadFormat() {
		return executeAjax((aResult) -> {
		    // Stores the format code, not the enum name; the name is resolved through
		    // Util.safeValueOf with PDF passed as the fallback value.
		    PreferencesUser.getFromSession(this.mSession).put(
		    	PreferencesUser.Key.REPORT,
		    	PreferencesUser.Entry.DOWNLOAD_FORMAT,
		    	Util.safeValueOf(ReportDownloadFormat.class, this.mDownloadFormat, ReportDownloadFormat.PDF).mFormatCode
		    );

		    aResult.writeOk();
		});
	}

	public String applyShowHideDataSource() {
		return executeAjax((aResult) -> {
		    Report lReport = Report.getReportForCurrentArea(this.mSession);
	    	assert lReport != null;
		    // Both results are taken from the session's results manager and cast, then
		    // dereferenced below, so the sum and distribution results must already be in the
		    // manager for this report.
		    ExplorerReportResultsManager lResultsManager = (ExplorerReportResultsManager) LUIMain.getFromSessionSafely(this.mSession, ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);

		    int lReportID = lReport.getReportID();
		    DistributionReportResult lDistributionResult = (DistributionReportResult) lResultsManager.getResultForReport(lReportID, ReportType.DISTRIBUTION);
		    SumReportResult lSumResult = (SumReportResult) lResultsManager.getResultForReport(lReportID, ReportType.SUM);
		    // Only the sum result's display settings change; the data source id and the show/hide
		    // flag come from the base class fields.
		    ResultDisplaySettings lDisplaySettings = lSumResult.getmDisplaySettings();

		    if (this.mShowHide) {
			    lDisplaySettings.showDataSource(this.mDataSourceID);
		    }
		    else {
			    lDisplaySettings.hideDataSource(this.mDataSourceID);
		    }

            // Both results are re-prepared for display inside the gatekeeper, distribution first;
            // try-with-resources closes it even if preparing throws.
            try (final Gatekeeper lGK = LUIMain.GATEKEEPER.enter();) {
    		    lDistributionResult.prepareResultsForDisplay();
    		    lSumResult.prepareResultsForDisplay();
		    }

		    aResult.writeOk();

	    });
	}

	public String setActiveReportTabInPreferences() {
		return executeAjax((aResult) -> {
			// Stored as the default entry under the active tab key, as the int received.
			PreferencesUser.getFromSession(this.mSession).putDefaultEntry(PreferencesUser.Key.REPORT__ACTIVE_TAB, this.mActiveTab);
			aResult.writeOk();
		});
	}

	public String changeReportResultSplitSeparatorPosition() {
		return executeAjax((aResult) -> {
			PreferencesUser lPreferences = PreferencesUser.getFromSession(this.mSession);
			// Both heights are stored as the strings received, with no parsing or range check.
			lPreferences.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_PANE__TOP, PreferencesUser.Entry.PANE_HEIGHT, this.mTopPaneHeight);
			lPreferences.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_PANE__BOTTOM, PreferencesUser.Entry.PANE_HEIGHT, this.mBottomPaneHeight);

		    aResult.writeOk();
		});
	}

	public void setReportID(String aReportID) {
		this.mReportID = aReportID;
	}

	public void setActiveTab(int pActiveTab) {
		this.mActiveTab = pActiveTab;
	}

	public void setDownloadFormat(String aDownloadFormat) {
		this.mDownloadFormat = aDownloadFormat;
	}

	public void setTopPaneHeight(String aTopPaneHeight) {
		this.mTopPaneHeight = aTopPaneHeight;
	}

	public void setBottomPaneHeight(String aBottomPaneHeight) {
		this.mBottomPaneHeight = aBottomPaneHeight;
	}

	public void setDataSourcesDisplaySortOrder(String aDataSourcesDisplaySortOrder) {
		this.mDataSourcesDisplaySortOrder = aDataSourcesDisplaySortOrder;
	}

	public void setDetailsReportColumns(String aDetailsReportColumns) {
		this.mDetailsReportColumns = aDetailsReportColumns;
	}

	public void setDetailsReportOrderByColumn(String aDetailsReportOrderByColumn) {
		this.mDetailsReportOrderByColumn = aDetailsReportOrderByColumn;
	}

	/**
	 * Read only by the sort-order branch of editReportResultSettings, together with
	 * mDetailsReportOrderByColumn.
	 */
	public void setFirstOrderByColumn(boolean aFirstOrderByColumn) {
		this.mFirstOrderByColumn = aFirstOrderByColumn;
	}

}
