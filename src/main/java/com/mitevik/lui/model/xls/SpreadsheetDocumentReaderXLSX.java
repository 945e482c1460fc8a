/*
 * Reads xlsx workbooks, inheriting all the sheet, cell and date-typing logic from the xls reader
 * and changing only the size limit and the workbook class.
 */
package com.mitevik.lui.model.xls;

import com.mitevik.lui.model.it019.SpreadsheetDocumentType;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SpreadsheetDocumentReaderXLSX extends SpreadsheetDocumentReaderXLS {

    /**
     * 700 KiB, that is 716,800 bytes; it has its own constant because the parent's is private.
     */
    private static final long MAX_FILE_SIZE = 700L * 1024; // in bytes

    @Override
    public SpreadsheetDocumentType getType() {
        return SpreadsheetDocumentType.XLSX;
    }

    /**
     * Applies the same checks and error wrapping as the parent, but parses with XSSF.
     */
    @Override
    protected Workbook loadDocument(String fileName, long size, InputStream is)
            throws SpreadsheetTooBigException, IOException {

        if (size > MAX_FILE_SIZE) {
            throw new SpreadsheetTooBigException(fileName, MAX_FILE_SIZE);
        }

        try {
            return new XSSFWorkbook(is);
        } catch (Error | RuntimeException e) {
            throw new IOException(e);
        }
    }

}
