package com.mitevik.lui.report.model;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.report.model.it012.ReportType;

/**
 * Defines the model for report results for ReportResultsAction and DownloadReportResultAction.
 * Do not use this for anything else
 *
 */
public interface ReportResultModel extends LoggingAwareObject, ReportResultModelBase {
	
	/**
	 * Tests if there is a first time report page (the overview page) and thus, unique tracking would be counted across
	 * all data sources (given the data source's recipient Ids unique flag).
	 * For all action using this model, this method's test is the same as a "is this report a P-1-M report?".
	 * @return true if the report being created is a P-1-M or the Overview page  
	 * @throws InternalServerException 
	 */
	public boolean isUniqueTrackingSupportedForAllDataSources() throws InternalServerException;

	/**
	 * Discards the report result buffer for the given report type if it is outdated.
	 * @param reportType defines which report type's results to discard, e.g. DISTRIBUTION_BY_SENT
	 * @throws InternalServerException
	 */
	public void discardReportResultBufferIfOutdated(final ReportType reportType) throws InternalServerException;
}
