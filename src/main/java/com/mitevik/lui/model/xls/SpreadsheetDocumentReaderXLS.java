/*
 * Reads binary Excel workbooks through Apache POI's HSSF model, fitting the generic hooks of
 * SpreadsheetDocumentReader to POI's Workbook, Sheet, Row and Cell types. loadDocument checks the
 * size and builds the workbook, and the sheet, row and cell accessors hand off to POI.
 * getDataRange finds which rows and columns hold any value, and getValueType picks how each cell
 * is read: booleans and strings directly, numerics as a date or as formatted text. Date detection
 * remembers its verdict per data-format string hash in two hash sets that persist across calls.
 */
package com.mitevik.lui.model.xls;

import com.mitevik.lib.util.Pair;
import com.mitevik.lui.model.SpreadsheetDocumentReader;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TreeSet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class SpreadsheetDocumentReaderXLS extends SpreadsheetDocumentReader<Workbook, Sheet, Row, Cell> {

    /**
     * 3600 KiB, that is 3,686,400 bytes; the check uses the size the caller passes in, not the
     * stream length.
     */
    private static final long MAX_FILE_SIZE = 3600L * 1024; // in bytes

    protected DataFormatter mDataFormatter = new DataFormatter();

    @Override
    public SpreadsheetDocumentType getType() {
        return SpreadsheetDocumentType.XLS;
    }

    @Override
    protected Workbook loadDocument(String fileName, long size, InputStream is)
            throws SpreadsheetTooBigException, IOException {

        if (size > MAX_FILE_SIZE) {
            throw new SpreadsheetTooBigException(fileName, MAX_FILE_SIZE);
        }

        // Errors and runtime exceptions thrown while parsing are wrapped so callers only have to
        // handle IOException for a bad file.
        try {
            return new HSSFWorkbook(is);
        } catch (Error | RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Sheet getSheetByName(Workbook document, String name) {
        return document.getSheet(name);
    }

    @Override
    public Sheet getSheetByIndex(Workbook document, int i) {
        return document.getSheetAt(i);
    }

    @Override
    public String getSheetName(Sheet sheet) {
        return sheet.getSheetName();
    }

    @Override
    public int getSheetCount(Workbook document) {
        return document.getNumberOfSheets();
    }

    @Override
    protected Pair<TreeSet<Integer>, TreeSet<Integer>> getDataRange(Workbook document, Sheet sheet) {
        TreeSet<Integer> rowIndexes = new TreeSet<Integer>();
        TreeSet<Integer> columnIndexes = new TreeSet<Integer>();
        // Row indexes run up to getLastRowNum inclusive; rows POI has no record for come back null
        // and are skipped.
        for (int i = 0; i <= sheet.getLastRowNum(); ++i) {
            Row row = getRow(sheet, i);
            if (row == null) {
                continue;
            }
            boolean rowHasData = false;
            // getLastCellNum is one past the last cell index, so the bound is exclusive; a cell
            // counts as data when getCellValue gives a non-empty result.
            for (int j = 0; j < row.getLastCellNum(); ++j) {
                if (!getCellValue(document, getCell(row, j)).isEmpty()) {
                    rowHasData = true;
                    columnIndexes.add(j);
                }
            }
            if (rowHasData) {
                rowIndexes.add(i);
            }
        }
        // Both sets are sorted, so the first and last elements give the bounds of the used area.
        return new Pair<TreeSet<Integer>, TreeSet<Integer>>(rowIndexes, columnIndexes);
    }

    @Override
    protected Row getRow(Sheet sheet, int rowIndex) {
        return sheet.getRow(rowIndex);
    }

    @Override
    protected Cell getCell(Row row, int columnIndex) {
        return row.getCell(columnIndex);
    }

    @Override
    protected ValueType getValueType(Workbook document, Cell cell) {
        if (cell == null) {
            return ValueType.EMPTY_OR_UNSUPPORTED;
        }
        switch (cell.getCellType()) {
            // A numeric cell whose format is not a full date is reported as STRING and later
            // rendered by the DataFormatter.
            case Cell.CELL_TYPE_NUMERIC:
                if (isFullDate(cell)) {
                    return ValueType.DATE;
                }
                return ValueType.STRING;
            case Cell.CELL_TYPE_BOOLEAN:
                return ValueType.BOOLEAN;
            case Cell.CELL_TYPE_STRING:
                return ValueType.STRING;
            // Formula, blank and error cells all land here.
            default:
                return ValueType.EMPTY_OR_UNSUPPORTED;
        }
    }

    @Override
    protected boolean getBooleanValue(Cell cell) {
        return cell.getBooleanCellValue();
    }

    @Override
    protected Date getDateValue(Cell cell) {
        return cell.getDateCellValue();
    }

    @Override
    protected String getStringValue(Cell cell) {
        if (mDataFormatter == null) {
            // Make formatter to handle numbers if it has been nullified
            mDataFormatter = new DataFormatter();
        }
        // formatCellValue renders the cell as its format displays it, so a number formatted "0.00"
        // holding 3 yields "3.00".
        return mDataFormatter.formatCellValue(cell);
    }

    private boolean isFullDate(Cell cell) {
        String dataFormatString = cell.getCellStyle().getDataFormatString();
        // The hash of the format string is the cache key, so cells sharing a style format are
        // classified only once.
        int cellFormatHash = dataFormatString.hashCode();
        if (mValidDateFormatHashs.contains(cellFormatHash)) {
            return true;
        }
        if (mInvalidDateFormatHashs.contains(cellFormatHash)) {
            return false;
        }
        if (!DateUtil.isCellDateFormatted(cell)) {
            // A non-date format is cached as invalid only when the number is also a valid Excel
            // date; otherwise false is returned without caching.
            if (DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
                mInvalidDateFormatHashs.add(cellFormatHash);
            }
            return false;
        }
        if (isFullDateFormat(dataFormatString)) {
            mValidDateFormatHashs.add(cellFormatHash);
            return true;
        }
        mInvalidDateFormatHashs.add(cellFormatHash);
        return false;
    }

    /**
     * Needs lowercase d, m and y, ignores any character right after a backslash, and rejects any
     * format with an unescaped h; "dd/mm/yyyy" passes, "mm/yy" lacks a day and "yyyy-mm-dd hh:mm"
     * fails on the h.
     */
    private static boolean isFullDateFormat(String dataFormat) {
        boolean containsYear = false;
        boolean containsMonth = false;
        boolean containsDay = false;
        char prevChar = '0';
        for (char c: dataFormat.toCharArray()) {
            if (prevChar != '\\') {
                switch (c) {
                    case 'd':
                        containsDay = true;
                        break;
                    case 'm':
                        containsMonth = true;
                        break;
                    case 'y':
                        containsYear = true;
                        break;
                    case 'h':
                        return false;
                }
            }
            prevChar = c;
        }
        return containsYear && containsMonth && containsDay;
    }
}
