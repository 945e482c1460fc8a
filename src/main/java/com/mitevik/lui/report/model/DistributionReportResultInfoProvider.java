/*
 * Report result info that also gives, by interval index, the right border as epoch millis and as a
 * formatted timestamp.
 */
package com.mitevik.lui.report.model;

public interface DistributionReportResultInfoProvider extends ReportCalculationResultInfoProvider {
	long getRightIntervalBorder(int pIndex);
	String getRightIntervalBorderTimeStamp(int pIndex);
}
