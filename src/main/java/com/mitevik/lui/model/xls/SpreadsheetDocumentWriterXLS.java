/*
 * Binds the generic Excel writer to the xls binary format, and createDocument gets a new
 * HSSFWorkbook on each call.
 */
package com.mitevik.lui.model.xls;

import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SpreadsheetDocumentWriterXLS extends ExcelSpreadsheetDocumentWriter {

    /**
     * Passes null for the resources, time zone and instant.
     */
    public SpreadsheetDocumentWriterXLS(DownloadServlet.DownloadType downloadType) {
        this(downloadType, null, null, null);
    }

    public SpreadsheetDocumentWriterXLS(DownloadServlet.DownloadType downloadType, LUIResources res,
            TimeZone timeZone, ZonedDateTime instant) {

        super(SpreadsheetDocumentType.XLS, downloadType, res, timeZone, instant);
    }

    /**
     * Returns a new, empty workbook, which the parent then fills with styles and sheets.
     */
    @Override
    public HSSFWorkbook createNewSpreadsheetDocument() {
        return new HSSFWorkbook();
    }

}
