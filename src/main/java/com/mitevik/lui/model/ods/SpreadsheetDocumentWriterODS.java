/*
 * Builds an OpenDocument spreadsheet in memory with the ODF toolkit and saves it to an HTTP
 * response. createDocument must run first: it creates the document, removes its default tables and
 * registers one table-cell style for each Style constant, named by that constant's toString.
 * createSpreadsheet then adds a table that becomes the active sheet, and every later write goes to
 * that sheet. Every write passes through getMergedCells, which raises the row height to fit the
 * style, applies the style name, span and alignment, and returns the cell for the value setter.
 * writeToResponse saves the whole document last.
 */
package com.mitevik.lui.model.ods;

import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.odftoolkit.odfdom.doc.OdfSpreadsheetDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableCell;
import org.odftoolkit.odfdom.doc.table.OdfTableRow;
import org.odftoolkit.odfdom.dom.attribute.office.OfficeValueTypeAttribute;
import org.odftoolkit.odfdom.dom.element.style.StyleTextPropertiesElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElementBase;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowElement;
import org.odftoolkit.odfdom.dom.style.OdfStyleFamily;
import org.odftoolkit.odfdom.dom.style.props.OdfTableRowProperties;
import org.odftoolkit.odfdom.incubator.doc.office.OdfOfficeStyles;
import org.odftoolkit.odfdom.incubator.doc.style.OdfStyle;
import org.odftoolkit.odfdom.type.Length;

public class SpreadsheetDocumentWriterODS extends SpreadsheetDocumentWriter {

    /**
     * SimpleDateFormat is not thread-safe, so writeTimestamp locks on this shared instance. No
     * time zone is set, so it formats in the JVM default zone.
     */
    private static final SimpleDateFormat OFFICE_DATE_VALUE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Set by createDocument, and mActiveSheet by createSpreadsheet. Later methods dereference them
     * without checks, so those calls must come first.
     */
    private OdfSpreadsheetDocument mDocument;
    private OdfTable mActiveSheet;

    public SpreadsheetDocumentWriterODS(final DownloadServlet.DownloadType type) {
        this(type, null, null, null);
    }

    public SpreadsheetDocumentWriterODS(final DownloadServlet.DownloadType type,
            final LUIResources resources, final TimeZone clientTimeZone, final ZonedDateTime serverZonedNow) {
        super(SpreadsheetDocumentType.ODS, type, resources, clientTimeZone, serverZonedNow);
    }

    @Override
    public void createDocument() {
        try {
            mDocument = OdfSpreadsheetDocument.newSpreadsheetDocument();
        }
        catch (final Exception e) {
            // Creating a blank document is not expected to fail, so any exception is turned into
            // an Error.
            throw new Error("Should never happen");
        }
        // Removing the template's tables leaves only the sheets added through createSpreadsheet.
        for (final OdfTable table : mDocument.getTableList()) {
            table.remove();
        }
        final OdfOfficeStyles styles = mDocument.getOrCreateDocumentStyles();
        // When styles is null, no definitions are registered, yet getMergedCells still assigns the
        // style names to cells.
        if (styles != null) {
            for (final Style style : Style.values()) {
                // The style is registered under the enum constant's toString, and getMergedCells
                // refers to it by that same name.
                final OdfStyle odfStyle = styles.newStyle(style.toString(), OdfStyleFamily.TableCell);
                odfStyle.setProperty(StyleTextPropertiesElement.FontFamily, style.mFontFamily);
                odfStyle.setProperty(StyleTextPropertiesElement.FontSize, style.mFontSize + "pt");
                odfStyle.setProperty(StyleTextPropertiesElement.FontWeight, getFontWeight(style));
            }
        }
    }

    @Override
    protected void createSpreadsheet(final String name) {
        mActiveSheet = OdfTable.newTable(mDocument);
        mActiveSheet.setTableName(name);
    }

    @Override
    protected void setColumnWidth(final int columnIndex, final int width) {
        // The toolkit receives double the given width; for example, 40 becomes 80.
        mActiveSheet.getColumnByIndex(columnIndex).setWidth(width * 2);
    }

    @Override
    public void writeString(final int rowIndex, final int columnIndex, final Style style, final String value,
                            final int colSpan) {
        getMergedCells(rowIndex, columnIndex, colSpan, style).setStringValue(value);
    }

    @SuppressWarnings({"NestedSwitchStatement", "TypeMayBeWeakened"})
    @Override
    public void writeTimestamp(final int rowIndex, final int columnIndex, final Style style, final ZonedDateTime timestamp, final int colSpan) {
        final TableTableCellElementBase element = getMergedCells(rowIndex, columnIndex, colSpan, style).getOdfElement();
        // Marks the cell as a date. The ZonedDateTime's own zone is dropped: toInstant yields an
        // instant, and the shared formatter renders it without an offset in the JVM default zone.
        element.setOfficeValueTypeAttribute(OfficeValueTypeAttribute.Value.DATE.toString());
        final String dateValue;
        synchronized (OFFICE_DATE_VALUE_FORMAT) {
            dateValue = OFFICE_DATE_VALUE_FORMAT.format(Date.from(timestamp.toInstant()));
        }
        element.setOfficeDateValueAttribute(dateValue);
    }

    @Override
    protected void writeDouble(final int rowIndex, final int columnIndex, final Style style, final double value) {

        getCell(rowIndex, columnIndex, style).setDoubleValue(value);
    }

    @Override
    public void writePercentage(final int rowIndex, final int columnIndex, final Style style, final double value) {
        // Callers pass whole-number percentages; 25 is stored as 0.25, which displays as 25%.
        getCell(rowIndex, columnIndex, style).setPercentageValue(value / 100d);
    }

    @Override
    public void writeLong(final int rowIndex, final int columnIndex, final Style style, final long value) {
        // The long is stored as a double, so magnitudes above 2^53 lose precision.
        getCell(rowIndex, columnIndex, style).setDoubleValue((double) value);
    }

    @Override
    public void writeInteger(final int rowIndex, final int columnIndex, final Style style, final int value) {
        getCell(rowIndex, columnIndex, style).setDoubleValue((double) value);
    }

    @Override
    public void writeToResponse(final HttpServletResponse response) throws IOException {
        try {
            mDocument.save(response.getOutputStream());
        }
        catch (final Exception e) {
            // Any toolkit failure is wrapped so that callers see only the declared IOException.
            throw new IOException("Error saving spreadsheet document", e);
        }
    }

    private OdfTableCell getCell(final int rowIndex, final int columnIndex, final Style style) {
        // A single cell is handled as a merge with a span of 1.
        return getMergedCells(rowIndex, columnIndex, 1, style);
    }

    private OdfTableCell getMergedCells(final int rowIndex, final int columnIndex, final int colSpan,
            final Style style) {
        final OdfTableRow row = mActiveSheet.getRowByIndex(rowIndex);
        final TableTableRowElement rowElement = row.getOdfElement();
        final String height = rowElement.getProperty(OdfTableRowProperties.RowHeight);
        // Row height only grows: it is raised when unset or smaller than the style's height. A row
        // holding cells styled at 12pt and 20pt therefore ends at 20pt, whatever order they are
        // written in.
        if (height == null || Length.parseInt(height, Length.Unit.POINT) < style.mHeightInPoints) {
            rowElement.setProperty(OdfTableRowProperties.RowHeight, style.mHeightInPoints + Length.Unit.POINT.abbr());
        }

        final OdfTableCell cell = row.getCellByIndex(columnIndex);
        final TableTableCellElement cellElement = (TableTableCellElement) cell.getOdfElement();
        cellElement.setStyleName(style.toString());
        // The span is set on every write, so a later write with span 1 resets a wider span on the
        // same cell.
        cellElement.setTableNumberColumnsSpannedAttribute(colSpan);

        final String horizontalAlignment = getHorizontalAlignment(style);
        cell.setHorizontalAlignment(horizontalAlignment);
        // Vertical alignment is fixed at bottom for every style.
        cell.setVerticalAlignment("bottom");
        return cell;
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    private static String getFontWeight(final Style style) {
        // Maps the style's weight to the ODF text property value; any constant other than NORMAL
        // or BOLD throws an Error.
        switch (style.mFontWeight) {
            case NORMAL:
                return "normal";
            case BOLD:
                return "bold";
            default:
                throw new Error("Should never happen");
        }
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    private static String getHorizontalAlignment(final Style style) {
        // Only LEFT and RIGHT map to an alignment; any other value throws an Error as soon as a
        // cell with that style is written.
        switch (style.mTextAlign) {
            case LEFT:
                return "left";
            case RIGHT:
                return "right";
            default:
                throw new Error("Should never happen");
        }
    }
}
