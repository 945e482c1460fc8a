package com.mitevik.lui.report.model;

/**
 * Enumerates the possible types (view and download).
 */
public enum ReportResultPageType {

	/**
	 * +VIEW is a report result displayed in report tabs.
	 */
	VIEW,

	/**
	 * +DOWNLOAD is a downloadable report result.
	 */
	DOWNLOAD,
}
