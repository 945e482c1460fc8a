/*
 * Ways to order report data sources: by value, descending or ascending, or by data-source index.
 */
package com.mitevik.lui.report.model;

public enum DataSourceSortOrder
{
	VALUE_DESCENDING,
	VALUE_ASCENDING,
	DATA_SOURCE_INDEX
}
