package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.res.LUIResources;

import java.time.ZonedDateTime;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

/**
 * The interface implemented by all report result classes that can be exported as spreadsheets.
 */
public interface SpreadsheetExportableReportResult {
    /**
     * Creates a spreadsheet containing the data of the report result.
     */
    void createDataSpreadsheet(SpreadsheetDocumentWriter pDocumentWriter, HttpSession pSession, LUIResources pBundle) throws SpreadsheetDocumentWriter.CellIndexOutOfBoundsException, InvalidUsageException, InternalServerException;

    /**
     * Creates a spreadsheet describing the parameters of the report result.
     */
    void createInfoSpreadsheet(SpreadsheetDocumentWriter pDocumentWriter, HttpSession pSession) throws InvalidUsageException;

    /**
     * Returns the title of the report.
     */
    String getReportTitle(ResourceBundle pBundle);

    /**
     * Returns the title of the report that will be shown on the "info" sheet, that describes the filters for the data in this report.
     * This may differ from the result of {@link #getReportTitle(java.util.ResourceBundle)}.
     */
    String getReportTitleForInfoSheet(ResourceBundle pBundle);

    /**
     * Returns the time the report result was obtained.
     */
    ZonedDateTime getExecutedAt(TimeZone pSessionTimeZone);

    /**
     * Returns the date of the first date in whose period the data was gathered for this report result.
     * Returns null for reports that are not time-sensitive.
     */
    ZonedDateTime getPeriodFrom();

    /**
     * Returns the date of the last date in whose period the data was gathered for this report result.
     * Returns null for reports that are not time-sensitive.
     */
    ZonedDateTime getPeriodTo();
}
