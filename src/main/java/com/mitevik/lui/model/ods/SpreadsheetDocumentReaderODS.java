/*
 * Reads OpenDocument spreadsheets through the ODF toolkit for the shared SpreadsheetDocumentReader
 * base. loadDocument size-checks and parses the stream, and the sheet accessors look tables up by
 * name or position. getDataRange walks rows and cells to find which ones hold non-empty values.
 * getValueType sorts each cell into boolean, date, string or empty, and the typed getters read the
 * matching value. A date cell counts as a date only when isFullDateFormat, via getNumberDateStyle,
 * finds a day-month-year style with no time parts; those verdicts are remembered in two hash sets
 * keyed by the style's hashCode, so each distinct style is inspected once.
 */
package com.mitevik.lui.model.ods;

import com.mitevik.lib.util.Pair;
import com.mitevik.lui.model.SpreadsheetDocumentReader;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.odftoolkit.odfdom.doc.OdfSpreadsheetDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableCell;
import org.odftoolkit.odfdom.doc.table.OdfTableRow;
import org.odftoolkit.odfdom.dom.OdfDocumentNamespace;
import org.odftoolkit.odfdom.dom.attribute.office.OfficeValueTypeAttribute;
import org.odftoolkit.odfdom.dom.element.number.NumberAmPmElement;
import org.odftoolkit.odfdom.dom.element.number.NumberDayElement;
import org.odftoolkit.odfdom.dom.element.number.NumberHoursElement;
import org.odftoolkit.odfdom.dom.element.number.NumberMinutesElement;
import org.odftoolkit.odfdom.dom.element.number.NumberMonthElement;
import org.odftoolkit.odfdom.dom.element.number.NumberSecondsElement;
import org.odftoolkit.odfdom.dom.element.number.NumberYearElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElementBase;
import org.odftoolkit.odfdom.dom.style.OdfStyleFamily;
import org.odftoolkit.odfdom.incubator.doc.number.OdfNumberDateStyle;
import org.odftoolkit.odfdom.incubator.doc.office.OdfOfficeAutomaticStyles;
import org.odftoolkit.odfdom.incubator.doc.style.OdfStyle;
import org.odftoolkit.odfdom.pkg.OdfName;
import org.w3c.dom.Node;

public class SpreadsheetDocumentReaderODS extends SpreadsheetDocumentReader<OdfSpreadsheetDocument, OdfTable, OdfTableRow, OdfTableCell> {

    public static final int MAX_ROWS = 65536;
    private static final long MAX_FILE_SIZE = 215040L;

    public static final int MAX_COLS = 256;

    @Override
    public SpreadsheetDocumentType getType() {
        return SpreadsheetDocumentType.ODS;
    }

    @Override
    protected OdfSpreadsheetDocument loadDocument(final String file, final long fileSize, final InputStream inputStream) throws SpreadsheetTooBigException, IOException {
        // The size limit is checked before any parsing, so an oversized file is rejected with
        // SpreadsheetTooBigException without being read.
        if (fileSize > MAX_FILE_SIZE) {
            throw new SpreadsheetTooBigException(file, MAX_FILE_SIZE);
        }

        try {
            return OdfSpreadsheetDocument.loadDocument(inputStream);
        }
        catch (final Error | Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public OdfTable getSheetByName(final OdfSpreadsheetDocument document, final String name) {
        // Matching ignores case and returns the first table whose name matches; null means no
        // sheet has that name.
        for (final OdfTable sheet : document.getTableList()) {
            if (name.equalsIgnoreCase(sheet.getTableName())) {
                return sheet;
            }
        }
        return null;
    }

    @Override
    public OdfTable getSheetByIndex(final OdfSpreadsheetDocument document, final int index) {
        // An index outside 0 to getSheetCount() - 1 makes List.get throw
        // IndexOutOfBoundsException.
        return document.getTableList().get(index);
    }

    @Override
    public String getSheetName(final OdfTable sheet) {
        return sheet.getTableName();
    }

    @Override
    public int getSheetCount(final OdfSpreadsheetDocument document) {
        return document.getTableList().size();
    }

    @Override
    protected Pair<TreeSet<Integer>, TreeSet<Integer>> getDataRange(final OdfSpreadsheetDocument document, final OdfTable sheet) {
        // Both sets are TreeSets, so callers get the data rows and columns in ascending order
        // without duplicates.
        final TreeSet<Integer> rows = new TreeSet<>();
        final TreeSet<Integer> cols = new TreeSet<>();

        final int rowCount = sheet.getRowCount();
        final int colCount = sheet.getColumnCount();
        int rowIndex = 0;
        while (rowIndex < rowCount) {
            final OdfTableRow row = getRow(sheet, rowIndex);
            // Rows are stepped by their repeat count so a run of identical rows is visited once;
            // for example, a row at index 3 repeated 10 times moves the index straight to 13.
            rowIndex += (row == null) ? 1 : row.getOdfElement().getTableNumberRowsRepeatedAttribute();
            if (row == null) {
                continue;
            }
            boolean rowHasData = false;
            int colIndex = 0;
            while (colIndex < colCount) {
                final OdfTableCell cell = getCell(row, colIndex);
                // Columns are skipped the same way using the columns-repeated count, so a repeated
                // cell contributes only its first column index to cols.
                colIndex += (cell == null) ? 1 : cell.getOdfElement().getTableNumberColumnsRepeatedAttribute();
                if (cell == null) {
                    continue;
                }
                final String cellValue = getCellValue(document, cell);
                // A column is recorded whenever any row holds a non-empty value in it, so cols is
                // the union over all data rows.
                if (!cellValue.isEmpty()) {
                    rowHasData = true;
                    cols.add(cell.getColumnIndex());
                }
            }
            if (rowHasData) {
                rows.add(row.getRowIndex());
            }
        }
        return new Pair<>(rows, cols);
    }

    @Override
    protected OdfTableRow getRow(final OdfTable sheet, final int rowIndex) {
        return sheet.getRowByIndex(rowIndex);
    }

    @Override
    protected OdfTableCell getCell(final OdfTableRow row, final int colIndex) {
        return row.getCellByIndex(colIndex);
    }

    @SuppressWarnings("NestedSwitchStatement")
    @Override
    protected ValueType getValueType(final OdfSpreadsheetDocument document, final OdfTableCell cell) {
        if (cell == null) {
            return ValueType.EMPTY_OR_UNSUPPORTED;
        }
        final String s = cell.getValueType();
        if (s == null) {
            return ValueType.EMPTY_OR_UNSUPPORTED;
        }
        // Boolean stays boolean, and date becomes DATE only for full day-month-year formats.
        // Float, currency, percentage, string and time all become STRING, which getStringValue
        // returns as the cell's display text. Void and anything else is EMPTY_OR_UNSUPPORTED.
        switch (OfficeValueTypeAttribute.Value.enumValueOf(s)) {
            case BOOLEAN:
                return ValueType.BOOLEAN;
            case DATE:
                return isFullDateFormat(document, cell) ? ValueType.DATE : ValueType.STRING;
            case FLOAT:
            case CURRENCY:
            case PERCENTAGE:
            case STRING:
            case TIME:
                return ValueType.STRING;
            default: case VOID:
        }
        return ValueType.EMPTY_OR_UNSUPPORTED;
    }

    @Override
    protected boolean getBooleanValue(final OdfTableCell cell) {
        return cell.getBooleanValue();
    }

    @Override
    protected Date getDateValue(final OdfTableCell cell) {
        // The toolkit gives a Calendar; getTime converts it to the Date this method returns.
        return cell.getDateValue().getTime();
    }

    @Override
    protected String getStringValue(final OdfTableCell cell) {
        return cell.getDisplayText();
    }

    private boolean isFullDateFormat(final OdfSpreadsheetDocument document, final OdfTableCell cell) {
        final OdfNumberDateStyle style = getNumberDateStyle(document, cell);
        if (style == null) {
            return false;
        }
        final int hash = style.hashCode();
        // Verdicts are cached per style hashCode in the valid and invalid sets, so later cells
        // sharing a style skip the child scan below.
        if (mValidDateFormatHashs.contains(hash)) {
            return true;
        }
        if (mInvalidDateFormatHashs.contains(hash)) {
            return false;
        }

        boolean hasDay = false;
        boolean hasMonth = false;
        boolean hasYear = false;
        // Only the style's direct child elements are scanned, each one checked for being a date
        // part or a time part.
        Node node = style.getFirstChild();
        while (node != null) {
            if (node instanceof NumberDayElement) {
                hasDay = true;
            }
            else if (node instanceof NumberMonthElement) {
                hasMonth = true;
            }
            else if (node instanceof NumberYearElement) {
                hasYear = true;
            }
            else if (node instanceof NumberHoursElement || node instanceof NumberMinutesElement ||
                    node instanceof NumberSecondsElement || node instanceof NumberAmPmElement) {
                // Any hour, minute, second or AM/PM part makes this a date-time or time format,
                // which is rejected at once so the cell is read as a string instead.
                mInvalidDateFormatHashs.add(hash);
                return false;
            }
            node = node.getNextSibling();
        }
        // All three of day, month and year must be present; a style with only month and year, for
        // example, is cached as invalid.
        if (!hasDay || !hasMonth || !hasYear) {
            mInvalidDateFormatHashs.add(hash);
            return false;
        }

        mValidDateFormatHashs.add(hash);
        return true;
    }

    /**
     * The style name is taken from the cell, then the row's default cell style, then the column's
     * default cell style, and the first non-empty name wins; with none, there is no date style.
     */
    private OdfNumberDateStyle getNumberDateStyle(final OdfSpreadsheetDocument document, final OdfTableCell cell) {
        // The cell's date style is resolved in several steps

        final TableTableCellElementBase element = cell.getOdfElement();
        // 1. check cell style
        String styleName = element.getStyleName();
        if (styleName == null || styleName.isEmpty()) {
            // 2. check row style
            styleName = cell.getTableRow().getOdfElement().getTableDefaultCellStyleNameAttribute();
        }
        if (styleName == null || styleName.isEmpty()) {
            // 3. check column style
            styleName = cell.getTableColumn().getOdfElement().getTableDefaultCellStyleNameAttribute();
        }
        if (styleName == null || styleName.isEmpty()) {
            return null;
        }

        // 4. got style name, get style by its name
        final OdfOfficeAutomaticStyles autoStyles = element.getAutomaticStyles();
        // The name is looked up among automatic styles first, then the document's common
        // table-cell styles, then the element's own document style.
        OdfStyle style = autoStyles.getStyle(styleName, element.getStyleFamily());
        if (style == null) {
            style = document.getDocumentStyles().getStyle(styleName,
                    OdfStyleFamily.TableCell);
        }
        if (style == null) {
            style = element.getDocumentStyle();
        }
        // When no style is found, a new automatic table-cell style is created and assigned to the
        // cell, so this lookup can modify the loaded document.
        if (style == null) {
            final OdfStyle newStyle = autoStyles.newStyle(OdfStyleFamily.TableCell);
            element.setStyleName(newStyle.getStyleNameAttribute());
            newStyle.addStyleUser(element);
            style = newStyle;
        }

        // 5. got style, get date style name
        final String rowDateStyleName = style.getOdfAttributeValue(OdfName.newName(
                OdfDocumentNamespace.STYLE, "data-style-name"));

        // 6. got date style name, get date style
        OdfNumberDateStyle dateStyle = autoStyles.getDateStyle(rowDateStyleName);
        // The date style is sought in the automatic styles before the document styles; null here
        // makes isFullDateFormat treat the cell as a string.
        if (dateStyle == null) {
            dateStyle = document.getDocumentStyles().getDateStyle(rowDateStyleName);
        }
        return dateStyle;
    }
}
