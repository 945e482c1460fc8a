/*
 * An empty, deprecated data source that readResolve creates when open-up events are off.
 */
package com.mitevik.lui.report.model.it012;

@Deprecated
public class ZDashboardJobComparisonClickDataSource extends ZDashboardJobComparisonDataSourceBase {

	private static final long serialVersionUID = -8122492183026249887L;

}
