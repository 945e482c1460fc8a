/*
 * Contract for the data behind a sum diagram: per-source event totals and job values, each series'
 * display name and colour by logical index, the scale maximum and a percentage flag.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;

import java.awt.Color;
import java.sql.SQLException;

public interface SumDiagramDataProvider
{
	double[] getSumEventResults();
	double[] getJobValueResults() throws InternalServerException, SQLException;

	String getEventDataSourceName(int logicalIndex);
	Color getEventDataSourceColor(int logicalIndex);
	String getJobValueDataSourceName(int logicalIndex);
	Color getJobValueDataSourceColor(int logicalIndex);
	
	double getMax();
	boolean isPercentageResults();
}
