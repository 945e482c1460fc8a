/*
 * Fixed set of three report icon kinds: disabled, edit and create.
 */
package com.mitevik.lui.report.model;

public enum ReportIconType {
  DISABLED, EDIT_REPORT, CREATE_REPORT;
}
