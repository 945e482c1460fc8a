package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.ReportResultDataBuffer;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Defines the model for report results as they are for ReportAction as well as ReportResultsAction and 
 * DownloadReportResultAction.
 * Do not use this for anything else.
 *
 */
public interface ReportResultModelBase {

	public String getReportTitle();
	
	/**
	 * Checks if there is a bouncemail-part in the setup or if any account has the ability to gather bounces
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public boolean isBounceAccessPossible() throws SQLException, InternalServerException;
	
	/**
	 * The report's event data sources. ReportResult.writeRawEventsDownloadableResult takes such a
	 * vector and picks one entry by its ID.
	 */
	public Vector<ReportEventDataSource> getEventDataSources();
	
	/**
	 * The preset type of these settings decides whether ReportResult takes the period from the
	 * data sources, uses fixed dates, or starts it at a delivery time derived from the data
	 * sources.
	 */
	public UserReportPeriodSettings getPeriodSettings();
	
	/**
	 * Updates the current report result with a new one.
	 * @param resultDataBuffer is the new report result information, e.g. calculated on a different thread or for an
	 * updated version of the report
	 * @throws InternalServerException 
	 */
	public void setReportResultDataBuffer(final ReportResultDataBuffer<?> resultDataBuffer) throws InternalServerException;

	/**
	 * Discards the report result buffer for the given report type.
	 * @param reportType defines which report type's results to discard, e.g. DISTRIBUTION_BY_SENT
	 * @throws InternalServerException
	 */
	public void discardReportResultBuffer(final ReportType reportType) throws InternalServerException;
}
