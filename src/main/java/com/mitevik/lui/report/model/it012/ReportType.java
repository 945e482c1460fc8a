/*
 * A closed set of report types for overview results, each a singleton BaseType built from a string
 * value. The private constructor keeps the set fixed, and getTypeByName resolves a stored name
 * back to its constant through BaseType's lookup by class.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.BaseType;

/**
 * Report types for "overview results" mode
 */
public class ReportType extends BaseType {
	static final long serialVersionUID = 4913473919645177630L;

	public final static ReportType OVERVIEW_REPORT_DISTRIBUTION = new ReportType("overviewReportDistribution");

	public final static ReportType DISTRIBUTION = new ReportType("distribution");

	public final static ReportType SUM = new ReportType("sum");

	public final static ReportType DETAILS = new ReportType("details");

	public final static ReportType RAW = new ReportType("raw");

	private ReportType(String fieldValue) {
		super(fieldValue);
	}

	public static ReportType getTypeByName(String name) {
		return (ReportType)getTypeByName(ReportType.class, name);
	}
}
