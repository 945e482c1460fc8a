/*
 * Checked exception type that declares no fields, constructors or methods of its own.
 */
package com.mitevik.lui.report.model;

public class NoDataAvailableForAutomaticReportPeriodException extends Exception {
}
