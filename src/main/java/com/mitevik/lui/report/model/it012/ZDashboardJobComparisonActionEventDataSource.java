/*
 * An empty, deprecated subclass of the job comparison data source base that carries no state.
 */
package com.mitevik.lui.report.model.it012;

@Deprecated
public class ZDashboardJobComparisonActionEventDataSource extends ZDashboardJobComparisonDataSourceBase {

	private static final long serialVersionUID = -165947105401566512L;

}
