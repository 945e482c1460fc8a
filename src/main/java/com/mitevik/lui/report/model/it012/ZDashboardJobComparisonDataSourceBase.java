/*
 * An empty, deprecated serializable base shared by the three job comparison data source types.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

@Deprecated
public abstract class ZDashboardJobComparisonDataSourceBase implements Serializable {

	private static final long serialVersionUID = 7123467211901706962L;

}
