/*
 * An empty, deprecated data source that readResolve creates when open-up events are on.
 */
package com.mitevik.lui.report.model.it012;

@Deprecated
public class ZDashboardJobComparisonOpenUpDataSource extends ZDashboardJobComparisonDataSourceBase {

	private static final long serialVersionUID = -6794163609272399715L;

}
