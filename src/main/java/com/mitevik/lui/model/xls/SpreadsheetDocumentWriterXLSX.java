/*
 * Binds the generic Excel writer to the xlsx format, and createDocument gets a new XSSFWorkbook on
 * each call.
 */
package com.mitevik.lui.model.xls;

import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SpreadsheetDocumentWriterXLSX extends ExcelSpreadsheetDocumentWriter {

    /**
     * Passes null for the resources, time zone and instant.
     */
    public SpreadsheetDocumentWriterXLSX(DownloadServlet.DownloadType downloadType) {
        this(downloadType, null, null, null);
    }

    public SpreadsheetDocumentWriterXLSX(DownloadServlet.DownloadType downloadType, LUIResources res,
            TimeZone timeZone, ZonedDateTime instant) {

        super(SpreadsheetDocumentType.XLSX, downloadType, res, timeZone, instant);
    }

    /**
     * Returns a new, empty workbook, which the parent then fills with styles and sheets.
     */
    @Override
    public XSSFWorkbook createNewSpreadsheetDocument() {
        return new XSSFWorkbook();
    }

}
