/*
 * Writes a spreadsheet through Apache POI's common Workbook interface, and each subclass supplies
 * the concrete workbook format. createDocument must run first: it builds the workbook and one
 * CellStyle per Style constant, which it caches in an EnumMap. createSpreadsheet must run before
 * any write, because every write method targets the sheet it sets. Each write finds or creates its
 * cell, merging a column span when one is given, sets the value, then applies the cached style and
 * grows the row height. writeToResponse serializes the whole workbook at the end.
 */
package com.mitevik.lui.model.xls;

import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.EnumMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public abstract class ExcelSpreadsheetDocumentWriter extends SpreadsheetDocumentWriter {

    /**
     * Null until createDocument runs; each call of createDocument replaces it with a fresh
     * workbook.
     */
    private Workbook mWorkbook;
    /**
     * Null until createSpreadsheet runs; each call replaces it, so writes go to the sheet created
     * most recently.
     */
    private Sheet mActiveSheet;
    /**
     * Holds one shared CellStyle per Style constant, filled by createDocument, so the workbook's
     * style count stays at the number of constants instead of growing with every cell.
     */
    private EnumMap<Style, CellStyle> mCellStyles;

    protected ExcelSpreadsheetDocumentWriter(SpreadsheetDocumentType documentType, DownloadServlet.DownloadType downloadType) {
        this(documentType, downloadType, null, null, null);
    }

    protected ExcelSpreadsheetDocumentWriter(
            SpreadsheetDocumentType documentType, DownloadServlet.DownloadType downloadType,
            LUIResources res, TimeZone timeZone, ZonedDateTime instant) {

        super(documentType, downloadType, res, timeZone, instant);

        mCellStyles = new EnumMap<>(Style.class);
    }

    /**
     * createDocument calls this hook once per call and expects a new, empty workbook in the
     * subclass's format.
     */
    protected abstract Workbook createNewSpreadsheetDocument();

    @Override
    public void createDocument() {
        // The styles are built here rather than in the constructor because a CellStyle and its
        // Font must come from the workbook they are used in.
        mWorkbook = createNewSpreadsheetDocument();

        for (Style style: Style.values()) {
            Font font = mWorkbook.createFont();
            font.setFontName(style.mFontFamily);
            // POI takes the point size as a short.
            font.setFontHeightInPoints((short) style.mFontSize);
            font.setBold(isBold(style));

            CellStyle cellStyle = mWorkbook.createCellStyle();
            cellStyle.setFont(font);
            cellStyle.setAlignment(getAlignment(style));
            cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
            // Text styles resolve to the "TEXT" string, and numeric and date styles to their
            // number formats.
            cellStyle.setDataFormat(getOrCreateDataFormat(style));

            mCellStyles.put(style, cellStyle);
        }
    }

    @Override
    protected void createSpreadsheet(String name) {
        mActiveSheet = mWorkbook.createSheet(name);
    }

    @Override
    protected void setColumnWidth(int columnIndex, int columnWidthInChars) {
        // POI measures column width in 1/256 of a character, so 10 characters becomes 2560.
        mActiveSheet.setColumnWidth(columnIndex, 256 * columnWidthInChars);
    }

    /**
     * The value goes into the leftmost cell of the span; with colspan 3 at column 2, columns 2 to
     * 4 are merged.
     */
    @Override
    public void writeString(int rowIndex, int columnIndex, Style style, String value, int colspan) {
        Cell cell = getCell(rowIndex, columnIndex, colspan);
        cell.setCellValue(value);
        applyFormat(cell, Cell.CELL_TYPE_STRING, style);
    }

    /**
     * Only the instant of value is kept in the cell; its zone offset is dropped by the Date
     * conversion.
     */
    @Override
    public void writeTimestamp(int rowIndex, int columnIndex, Style style, ZonedDateTime value, int colspan) {
        Cell cell = getCell(rowIndex, columnIndex, colspan);
        cell.setCellValue(Date.from(value.toInstant()));
        applyFormat(cell, Cell.CELL_TYPE_NUMERIC, style);
    }

    @Override
    protected void writeDouble(int rowIndex, int columnIndex, Style style, double value) {
        Cell cell = getCell(rowIndex, columnIndex, 1);
        cell.setCellValue(value);
        applyFormat(cell, Cell.CELL_TYPE_NUMERIC, style);
    }

    /**
     * The input is in hundreds: 12.5 is stored as 0.125, which a "0.0%" format shows as 12.5%.
     */
    @Override
    public void writePercentage(int rowIndex, int columnIndex, Style style, double value) {
        Cell cell = getCell(rowIndex, columnIndex, 1);
        cell.setCellValue(value / 100.0);
        applyFormat(cell, Cell.CELL_TYPE_NUMERIC, style);
    }

    @Override
    public void writeLong(int rowIndex, int columnIndex, Style style, long value) {
        Cell cell = getCell(rowIndex, columnIndex, 1);
        cell.setCellValue(value);
        applyFormat(cell, Cell.CELL_TYPE_NUMERIC, style);
    }

    @Override
    public void writeInteger(int rowIndex, int columnIndex, Style style, int value) {
        Cell cell = getCell(rowIndex, columnIndex, 1);
        cell.setCellValue(value);
        applyFormat(cell, Cell.CELL_TYPE_NUMERIC, style);
    }

    /**
     * Writes every sheet of the workbook into the response body in the subclass's file format.
     */
    @Override
    public void writeToResponse(HttpServletResponse response) throws IOException {
        mWorkbook.write(response.getOutputStream());
    }

    /**
     * A colspan of 1 or less creates no merged region. For a wider span, every cell is created
     * first so the merged region has all its cells, and the region is a single row.
     */
    private Cell getCell(int rowIndex, int columnIndex, int colspan) {
        if (colspan > 1) {
            for (int i = columnIndex; i < columnIndex + colspan; ++i) {
                getOrCreateCell(rowIndex, i);
            }
            mActiveSheet.addMergedRegion(new CellRangeAddress(
                            rowIndex, rowIndex, columnIndex, columnIndex + colspan - 1));
        }
        return getOrCreateCell(rowIndex, columnIndex);
    }

    /**
     * Existing rows and cells are reused, so writing a cell leaves its neighbours intact.
     */
    private Cell getOrCreateCell(int rowIndex, int columnIndex) {
        Row row = mActiveSheet.getRow(rowIndex);
        if (row == null) {
            row = mActiveSheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    /**
     * Row height only ever grows, so the tallest style in a row wins: a 15pt row styled at 20pt
     * becomes 20pt, and a later 12pt cell leaves it at 20pt.
     */
    private void applyFormat(Cell cell, int cellType, Style style) {
        cell.setCellType(cellType);
        cell.setCellStyle(mCellStyles.get(style));
        float rowHeight = style.mHeightInPoints;
        if (cell.getRow().getHeightInPoints() < rowHeight) {
            cell.getRow().setHeightInPoints(rowHeight);
        }
    }

    /**
     * A built-in format is referenced by its index. Any other string is registered in the
     * workbook's format table, and POI's getFormat returns the existing index when the string is
     * already there.
     */
    private short getOrCreateDataFormat(Style style) {
        String formatString = getFormatString(style);
        int builtinFormat = BuiltinFormats.getBuiltinFormat(formatString);
        if (builtinFormat == -1) {
            DataFormat dataFormat = mWorkbook.createDataFormat();
            return dataFormat.getFormat(formatString);
        }
        return (short) builtinFormat;
    }

    /**
     * Any style without a case here, such as a label style, falls through to "TEXT".
     */
    private static String getFormatString(Style style) {
        switch (style) {
            case VALUE_DOUBLE_1:
                return "#,##0.0";
            case VALUE_DOUBLE_2:
                return "#,##0.00";
            case VALUE_INTEGER:
            case INFO_INTEGER:
                return "#,##0";
            case VALUE_PERCENTAGE:
                return "0.0%";
            case VALUE_TIMESTAMP:
            case INFO_TIMESTAMP:
                return "m/d/yy h:mm";
            default:
                return "TEXT";
        }
    }

    /**
     * Any font weight other than BOLD or NORMAL raises an Error, so a new weight needs a case
     * here.
     */
    private static boolean isBold(Style style) {
        switch (style.mFontWeight) {
            case BOLD:
                return true;
            case NORMAL:
                return false;
            default:
                throw new Error("Should never happen");
        }
    }

    /**
     * Only LEFT and RIGHT are mapped; any other alignment raises an Error.
     */
    private static HorizontalAlignment getAlignment(Style style) {
        switch (style.mTextAlign) {
            case LEFT:
                return HorizontalAlignment.LEFT;
            case RIGHT:
                return HorizontalAlignment.RIGHT;
            default:
                throw new Error("Should never happen");
        }
    }

}
