package com.mitevik.lui.model;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.report.model.SystemMetricsScale;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.servlet.UnableToWriteServletResponseException;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Writes spreadsheet reports to HttpServletResponse.
 */
public abstract class SpreadsheetDocumentWriter {
    public enum Style {
        TITLE("Arial", 14, FontWeight.BOLD, TextAlign.LEFT),
        HEADER("Arial", 11, FontWeight.BOLD, TextAlign.LEFT),
        LABEL("Arial", 11, FontWeight.NORMAL, TextAlign.RIGHT),
        TEXT("Arial", 11, FontWeight.NORMAL, TextAlign.LEFT),
        VALUE_DOUBLE_1("Arial", 11, FontWeight.NORMAL, TextAlign.RIGHT), // 1 decimal place
        VALUE_DOUBLE_2("Arial", 11, FontWeight.NORMAL, TextAlign.RIGHT), // 2 decimal places
        VALUE_INTEGER("Arial", 11, FontWeight.NORMAL, TextAlign.RIGHT),
        VALUE_TIMESTAMP("Arial", 11, FontWeight.NORMAL, TextAlign.RIGHT),
        VALUE_PERCENTAGE("Arial", 11, FontWeight.NORMAL, TextAlign.RIGHT),
        INFO_INTEGER("Arial", 11, FontWeight.NORMAL, TextAlign.LEFT), // left aligned for the info sheet
        INFO_TIMESTAMP("Arial", 11, FontWeight.NORMAL, TextAlign.LEFT), // left aligned for the info sheet
        INFO_COMMENT("Arial", 9, FontWeight.NORMAL, TextAlign.LEFT);

        public final String mFontFamily;
        public final int mFontSize;
        public final FontWeight mFontWeight;
        public final int mHeightInPoints;
        public final TextAlign mTextAlign;

        Style(String pFontFamily, int pFontSize, FontWeight pFontWeight, TextAlign pTextAlign) {
            mFontFamily = pFontFamily;
            mFontSize = pFontSize;
            mFontWeight = pFontWeight;
            // Row height is always the font size plus 4 points. For example, TITLE gives 14 + 4 =
            // 18 and INFO_COMMENT gives 9 + 4 = 13.
            mHeightInPoints = pFontSize + 4;
            mTextAlign = pTextAlign;
        }
    }

    public enum FontWeight {
        NORMAL,
        BOLD
    }

    public enum TextAlign {
        LEFT,
        RIGHT
    }

    public static class CellIndexOutOfBoundsException extends Exception {
    }

    private final DownloadServlet.DownloadType mDownloadType;
    private final SpreadsheetDocumentType mDocumentType;
    private Vector<SpreadsheetExportableReportResult> mResults = new Vector<>();
    private String mDataSourceId;

    private LUIResources mBundle;
    private Locale mLocale;
    private TimeZone mSessionTimeZone;
    private ZonedDateTime mExecutedAt;

    /**
     * mBundle, mSessionTimeZone and mExecutedAt stay null until
     * writeToResponse(HttpServletRequest, HttpServletResponse) sets them. Methods using the bundle
     * or time zone must not run before that.
     */
    protected SpreadsheetDocumentWriter(SpreadsheetDocumentType pDocumentType, DownloadServlet.DownloadType pDownloadType) {
        this(pDocumentType, pDownloadType, null, null, null);
    }

    /**
     * mLocale is never set here. Only writeToResponse(HttpServletRequest, HttpServletResponse)
     * assigns it, so writeTimeZoneValue and the timestamp info rows depend on that call.
     */
    protected SpreadsheetDocumentWriter(SpreadsheetDocumentType pDocumentType, DownloadServlet.DownloadType pDownloadType, LUIResources pBundle, TimeZone pSessionTimeZone, ZonedDateTime pExecutedAt) {
        mDocumentType = pDocumentType;
        mDownloadType = pDownloadType;
        mBundle = pBundle;
        mSessionTimeZone = pSessionTimeZone;
        mExecutedAt = pExecutedAt;
    }

    /**
     * Adds a report result to be exported as document.
     */
    public void registerResult(SpreadsheetExportableReportResult pResult) {
        mResults.add(pResult);
    }

    public String getDataSourceId() {
        return mDataSourceId;
    }

    public void setDataSourceId(String pDataSourceId) {
        mDataSourceId = pDataSourceId;
    }

    /**
     * Writes out the document to the passed HttpServletResponse.
     */
    public void writeToResponse(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, UnableToWriteServletResponseException {
        HttpSession session = pRequest.getSession();
        mBundle = LUIMain.getBundle(session);
        mLocale = LoginAction.getLocale(session);
        // With the default bundle, the session locale is ignored in favour of US.
        if (mBundle == LUIMain.getDefaultBundle()) {
            mLocale = Locale.US; // use default for date formatting
        }

        mSessionTimeZone = TimeZoneUtil.getPreferredTimeZone(session);

        // the "executed at" time of the document is taken from the first report result
        mExecutedAt = mResults.firstElement().getExecutedAt(TimeZoneUtil.getPreferredTimeZone(session));

        // The order is fixed: createDocument() first, then one data sheet per result in
        // registration order, and last a single info sheet built from the first result only.
        try {
            createDocument();
            for (SpreadsheetExportableReportResult result : mResults) {
                result.createDataSpreadsheet(this, session, mBundle);
            }
            mResults.firstElement().createInfoSpreadsheet(this, session);
        } catch (CellIndexOutOfBoundsException e) {
            // Too many cells and invalid usage are only redirected, while an internal server error
            // is also logged and notified.
            redirectToErrorPageIfPossible(e, pRequest, pResponse, "reports/infoSpreadsheet.xls.err.tooManyCells", false);
            return;
        } catch (InvalidUsageException e) {
            redirectToErrorPageIfPossible(e, pRequest, pResponse, "app.err.invalidUsage", false);
            return;
        } catch (InternalServerException e) {
            redirectToErrorPageIfPossible(e, pRequest, pResponse, "app.err.internalServerError", true);
            return;
        }

        // Headers are set only after every sheet has been built, so a failure above can still
        // redirect on an uncommitted response.
        String downloadFileName = mDownloadType.getDownloadFileName(mBundle, mDocumentType);
        pResponse.setHeader("content-type", mDocumentType.mContentType);
        pResponse.setHeader("content-encoding", "binary");
        pResponse.setHeader("Content-Disposition", "attachment; filename=" + downloadFileName);

        writeToResponse(pResponse);
    }

    /**
     * Redirects to an error page based on messageKey. Throws UnableToWriteServletResponseException if the passed HttpServletResponse is already committed.
     */
    private void redirectToErrorPageIfPossible(Exception e, HttpServletRequest pRequest, HttpServletResponse pResponse, String messageKey, boolean logException) throws IOException, UnableToWriteServletResponseException {
        // A committed response can no longer be redirected, so the failure is rethrown wrapped
        // instead.
        if (pResponse.isCommitted()) {
            throw new UnableToWriteServletResponseException("Error creating downloaded spreadsheet", e);
        }

        if (logException) {
            HttpSession session = pRequest.getSession();
            LUIMain.sLogger.logAndNotify(
                    ExceptionAwareAction.getLoggingAwareObject(session),
                    "Error creating downloaded spreadsheet: " + Util.getStackTrace(e),
                    (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
        }

        pResponse.sendRedirect(getErrorPageUrl(pRequest, messageKey));
    }

    /**
     * Creates a data spreadsheet according to the default layout.
     * Writes metadata (report title, result creation timestamp) to a header section, then moves the rowNumber pointer to the next row.
     * This way, caller only needs to populate the rows.
     *
     * @return the index of the row to be processed next.
     */
    public int createDataSpreadsheet(SpreadsheetExportableReportResult pResult, String sheetNameKey, String reportDescriptionKey, int columnCount) throws CellIndexOutOfBoundsException {
        return createDataSpreadsheet(pResult.getReportTitle(mBundle), sheetNameKey, reportDescriptionKey, columnCount);
    }

    /**
     * More than 255 columns throws before any sheet is created. The check runs before the minimum
     * of 5 is applied.
     */
    public int createDataSpreadsheet(String reportTitle, String sheetNameKey, String reportDescriptionKey, int columnCount) throws CellIndexOutOfBoundsException {
        if (columnCount > 255) {
            throw new CellIndexOutOfBoundsException();
        }

        // we must create at least 5 columns, as the report intro occupies that many cells and should not be truncated
        columnCount = Math.max(5, columnCount);

        // For example, columnCount 3 is raised to 5, so lastColumnIndex is 4.
        final int lastColumnIndex = columnCount - 1;

        createSpreadsheet(mBundle.getString(sheetNameKey));
        for (int i = 0; i <= lastColumnIndex; ++i) {
            setColumnWidth(i, 20);
        }

        // write report intro
        int rowNumber = 0;

        // report title
        writeString(rowNumber, 0, Style.TITLE, reportTitle, 5);
        writeEmptyCells(rowNumber++, 5, lastColumnIndex);

        // report description
        writeString(rowNumber, 0, Style.TEXT, mBundle.getString(reportDescriptionKey), 3);

        // "executed at" info
        writeString(rowNumber, 3, Style.LABEL, mBundle.getString("reports/infoSpreadsheet.xls.label.executedAt").toLowerCase(), 1);
        writeTimestamp(rowNumber, 4, Style.INFO_TIMESTAMP, mExecutedAt, 1);
        writeEmptyCells(rowNumber++, 5, lastColumnIndex);

        // empty row
        writeEmptyCells(rowNumber++, 0, lastColumnIndex);

        // This is always 3, the first row free for data.
        return rowNumber;
    }

    /**
     * Creates the info spreadsheet containing key-value pairs explaining the report parameters (e.g. date period and filters in use).
     *
     * @return the index of the row to be processed next.
     */
    public int createInfoSpreadsheet(SpreadsheetExportableReportResult pResult) {
        // Row layout: title, blank, executed-at, blank, then two period rows and a blank only when
        // both bounds are non-null. Without a period it returns 4. With a period and no time
        // change it returns 7. With an n-line warning it returns 8 + n.
        final ZonedDateTime periodFrom = pResult.getPeriodFrom();
        final ZonedDateTime periodTo = pResult.getPeriodTo();

        createSpreadsheet(mBundle.getString("reports/infoSpreadsheet.xls.msg.infoSheetName"));
        setColumnWidth(0, 30);
        setColumnWidth(1, 30);
        setColumnWidth(2, 100);

        int rowNumber = 0;

        // write report intro
        writeString(rowNumber++, 0, Style.TITLE, pResult.getReportTitleForInfoSheet(mBundle), 3);
        writeEmptyCells(rowNumber++, 0, 2);

        // "executed at" info
        writeInfoRow(rowNumber++, "reports/infoSpreadsheet.xls.label.executedAt", mExecutedAt);
        writeEmptyCells(rowNumber++, 0, 2);

        // "period" - only if time-varying
        if (periodFrom != null && periodTo != null) {
            writeInfoRow(rowNumber++, "reports/infoSpreadsheet.xls.label.periodFrom", periodFrom);
            writeInfoRow(rowNumber++, "reports/infoSpreadsheet.xls.label.periodTo", periodTo);

            // daylight time warning - only if date range contains daylight time change
            if (DateUtil.containsTimeChange(periodFrom, periodTo)) {
                writeEmptyCells(rowNumber++, 0, 2);
                // The warning is split on CR and LF. StringTokenizer skips empty tokens, so blank
                // lines in the message produce no rows.
                StringTokenizer tk = new StringTokenizer(mBundle.getString("reports/infoSpreadsheet.xls.msg.daylightTimeWarning"), "\r\n");
                while (tk.hasMoreElements()) {
                    writeString(rowNumber++, 0, Style.INFO_COMMENT, tk.nextToken(), 3);
                }
            }
            writeEmptyCells(rowNumber++, 0, 2);
        }

        return rowNumber;
    }

    // abstract implementation methods for subclasses

    /** To be called at the beginning of document creation. */
    public abstract void createDocument();

    /** Creates a new spreadsheet as a child of the main document. */
    protected abstract void createSpreadsheet(String name);

    /** Sets the width of column columnIndex. */
    protected abstract void setColumnWidth(int columnIndex, int width);

    /**
     * Writes value to the cell with indices [rowIndex, columnIndex], using Style.
     * If span &gt; 1, writes empty cells to [rowIndex, columnIndex + 1] to [rowIndex, columnIndex + span - 1].
     */
    protected abstract void writeString(int rowIndex, int columnIndex, Style style, String value, int span);

    /**
     * Writes value to the cell with indices [rowIndex, columnIndex], using Style.
     */
    protected abstract void writeDouble(int rowIndex, int columnIndex, Style style, double value);

    /**
     * Writes value to the cell with indices [rowIndex, columnIndex], using Style.
     */
    protected abstract void writeLong(int rowIndex, int columnIndex, Style style, long value);

    /**
     * Writes value to the cell with indices [rowIndex, columnIndex], using Style.
     */
    protected abstract void writeInteger(int rowIndex, int columnIndex, Style style, int value);

    /**
     * Writes value as a percentage to the cell with indices [rowIndex, columnIndex], using Style.
     *
     * @param rowIndex    the index of the row to write to.
     * @param columnIndex the index of the column to write to.
     * @param value       the value to be written out.
     */
    protected abstract void writePercentage(int rowIndex, int columnIndex, Style style, double value);

    /**
     * Writes pCal to the cell with indices [rowIndex, columnIndex], using style.
     * If span &gt; 1, writes empty cells to [rowIndex, columnIndex + 1] to [rowIndex, columnIndex + span - 1].
     */
    protected abstract void writeTimestamp(int rowIndex, int columnIndex, Style style, ZonedDateTime pCal, int span);

    /**
     * Called at the end of document creation, to flush the content to out.
     */
    public abstract void writeToResponse(HttpServletResponse pResponse) throws IOException;

    // implemented methods

    /** Writes value to the cell with indices [rowIndex, columnIndex], using HeaderStyle, and sets the column width */
    public void writeHeaderValue(int rowIndex, int columnIndex, String value, int columnCount) {
        // Each header cell spans exactly one column.
        writeString(rowIndex, columnIndex, Style.HEADER, value, 1);

        // columnCount is passed straight through as the width of this column.
        setColumnWidth(columnIndex, columnCount);
    }

    /** Writes value to the cell with indices [rowIndex, columnIndex], using HeaderStyle */
    public void writeHeaderKey(int rowIndex, int columnIndex, String key, int columnCount) {
        writeHeaderValue(rowIndex, columnIndex, mBundle.getString(key), columnCount);
    }

    /** Writes value to the cell with indices [rowIndex, columnIndex], using TextStyle */
    public void writeStringValue(int rowIndex, int columnIndex, String value) {
        writeString(rowIndex, columnIndex, Style.TEXT, value, 1);
    }

    /** Writes value to the cell with indices [rowIndex, columnIndex], using IntegerStyle */
    public void writeNumberValue(int rowIndex, int columnIndex, int value) {
        writeInteger(rowIndex, columnIndex, Style.VALUE_INTEGER, value);
    }

    /** Writes value to the cell with indices [rowIndex, columnIndex], using IntegerStyle */
    public void writeNumberValue(int rowIndex, int columnIndex, long value) {
        writeLong(rowIndex, columnIndex, Style.VALUE_INTEGER, value);
    }

    /** Writes value to the cell with indices [rowIndex, columnIndex], using DoubleStyle (1 decimal place if decimalPlaces &lt; 2, 2 otherwise) */
    public void writeNumberValue(int rowIndex, int columnIndex, double value, int decimalPlaces) {
        // A decimalPlaces of 1 or less, including zero and negatives, selects VALUE_DOUBLE_1; 2 or
        // more selects VALUE_DOUBLE_2.
        writeDouble(rowIndex, columnIndex, decimalPlaces < 2 ? Style.VALUE_DOUBLE_1 : Style.VALUE_DOUBLE_2, value);
    }

    public void writePercentageValue(int rowIndex, int columnIndex, double value) {
        writePercentage(rowIndex, columnIndex, Style.VALUE_PERCENTAGE, value);
    }

    public void writeTimestampValue(int rowIndex, int columnIndex, ZonedDateTime cal, int columnSpan) {
        writeTimestamp(rowIndex, columnIndex, Style.VALUE_TIMESTAMP, cal, columnSpan);
    }

    public void writeTimeZoneValue(int rowIndex, int columnIndex, ZonedDateTime cal) {
        // This passes 0 to getTimezoneDisplayName, whereas writeInfoRow(int, String,
        // ZonedDateTime) passes 1. mLocale must already be set.
        writeStringValue(rowIndex, columnIndex, CalendarUtil.getTimezoneDisplayName(cal, 0, mLocale));
    }

    /**
     * Writes out a header for the info sheet, spanning 3 cells. No key-value columns.
     *
     * @param rowNumber     the number of the row
     * @param messageKey    identifies the message written out as the header text
     */
    public void writeInfoHeaderRow(int rowNumber, String messageKey) {
        writeString(rowNumber, 0, Style.HEADER, mBundle.getString(messageKey), 3);
    }

    /**
     * Writes out 3 cells for info row. All values are obtained from message bundle.
     * First column contains the label.
     * Second column contains value for information.
     * Third column contains some comment or additional information about column's value.
     *
     * @param rowNumber     the number of the row to write to
     * @param labelKey      identifies a message that will be written out in the 1st column of the row; if null, the cell is left empty
     * @param messageKey    identifies a message that will be written out in the 2nd column of the row
     * @param commentKey    identifies a message that will be written out in the 3rd column of the row
     */
    public void writeInfoRow(int rowNumber, String labelKey, String messageKey, String commentKey) {
        // A null labelKey leaves column 0 empty; messageKey and commentKey are always looked up in
        // the bundle.
        writeString(rowNumber, 0, Style.TEXT, labelKey == null ? "" : mBundle.getString(labelKey), 1);
        writeString(rowNumber, 1, Style.TEXT, mBundle.getString(messageKey), 1);
        writeString(rowNumber, 2, Style.INFO_COMMENT, mBundle.getString(commentKey), 1);
    }

    /**
     * Writes out 3 cells for info row. First column is key, obtained from message bundle.
     * Second column contains value for information, which is not message bundle identifier.
     * Third column is empty.
     *
     * @param rowNumber   the number of the row to write to.
     * @param labelKey    identifies a message that will be written out in the 1st column of the row.
     * @param message     to write in the 2nd column of the row.
     */
    public void writeInfoRow(int rowNumber, String labelKey, String message) {
        writeInfoRow(rowNumber, labelKey, message, 1);
    }

    /**
     * Writes out 3 cells for info row. First column is key, obtained from message bundle.
     * Second column contains value for information, which is not message bundle identifier.
     * Third column is empty.
     *
     * @param rowNumber   the number of the row to write to.
     * @param labelKey    identifies a message that will be written out in the 1st column of the row.
     * @param message     to write in the 2nd column of the row.
     */
    public void writeInfoRow(int rowNumber, String labelKey, String message, int messageSpan) {
        // Column 2 is always written, as an empty INFO_COMMENT cell.
        writeString(rowNumber, 0, Style.TEXT, labelKey == null ? "" : mBundle.getString(labelKey), 1);
        writeString(rowNumber, 1, Style.TEXT, message, messageSpan);
        writeString(rowNumber, 2, Style.INFO_COMMENT, "", 1);
    }

    /**
     * Writes out 3 cells for info row. First column is key, obtained from message bundle.
     * Second column contains the localized interval size.
     * Third column is empty.
     *
     * @param rowNumber     the number of the row to write to
     * @param labelKey      identifies a message that will be written out in the 1st column of the row
     * @param intervalSize  the size of the interval: must be one of the IntervalSize.XXX values from ReportResultPeriod
     */
    public void writeInfoRow(int rowNumber, String labelKey, ReportResultPeriod.IntervalSize intervalSize) {
        // The key suffix is intervalSize.toString(), so the bundle needs one entry per
        // IntervalSize value.
        final String messageKey = "reports/infoSpreadsheet.xls.msg.intervalSize." + intervalSize.toString();
        writeInfoRow(rowNumber, labelKey, mBundle.getString(messageKey));
    }

    /**
     * Writes out 3 cells for info row. First column is key, obtained from message bundle.
     * Second column contains value for information.
     * Third column is empty.
     *
     * @param rowNumber     the number of the row to write to
     * @param labelKey      identifies a message that will be written out in the 1st column of the row
     * @param scopeFilter   value will be written out based on it
     */
    public void writeInfoRow(int rowNumber, String labelKey, ZCacheScopeFilterSettings scopeFilter) {
        writeInfoRow(rowNumber, labelKey, SubscriberStatisticsReportResult.getAdminScopeFilterForDisplay(mBundle, scopeFilter));
    }

    /**
     * Writes out 3 cells for info row. First column is key, obtained from message bundle.
     * Second column contains value for information.
     * Third column is empty.
     *
     * @param rowNumber     the number of the row to write to
     * @param labelKey      identifies a message that will be written out in the 1st column of the row
     * @param value         to write in the 2nd column of the row - this is a number style
     */
    public void writeInfoRow(int rowNumber, String labelKey, int value) {
        // Unlike the String overloads, labelKey is looked up without a null check.
        writeString(rowNumber, 0, Style.TEXT, mBundle.getString(labelKey), 1);
        writeInteger(rowNumber, 1, Style.INFO_INTEGER, value);
        writeString(rowNumber, 2, Style.INFO_COMMENT, "", 1);
    }

    /**
     * Writes out 3 cells for info row. First column is key, obtained from message bundle.
     * Second column contains the timestamp.
     * Third column contains the time zone name.
     *
     * @param rowNumber     the number of the row to write to
     * @param labelKey      identifies a message that will be written out in the 1st column of the row
     * @param cal           value will be written out based on it
     */
    public void writeInfoRow(int rowNumber, String labelKey, ZonedDateTime cal) {
        // The time zone name goes to column 2, beside the timestamp in column 1.
        final String timeZoneStr = CalendarUtil.getTimezoneDisplayName(cal, 1, mLocale);
        writeString(rowNumber, 0, Style.TEXT, mBundle.getString(labelKey), 1);
        writeTimestamp(rowNumber, 1, Style.INFO_TIMESTAMP, cal, 1);
        writeString(rowNumber, 2, Style.INFO_COMMENT, timeZoneStr, 1);
    }

    public ZonedDateTime createCalendar(long pUnixTimestampInMillis) {
        // Uses mSessionTimeZone, which is null until writeToResponse(HttpServletRequest,
        // HttpServletResponse) has run.
        return CalendarUtil.createZonedDateTime(pUnixTimestampInMillis, mSessionTimeZone);
    }

    /**
     * Use only for system metrics values that feature units. Returns a string in the format "&lt;metric_name&gt; [&lt;scaled_unit_name&gt;]" for use as columnHeader text.
     * The scaled unit name will vary according to pScale.mUnitKey.
     */
    public String getValueAndScale(String valueKey, SystemMetricsScale pScale) {
        // For example, with a unit key this gives "Name [unit]", and with a null unit key just
        // "Name".
        return mBundle.getString(valueKey) + (pScale.mUnitKey == null ? "" : " [" + mBundle.getString(pScale.mUnitKey) + "]");
    }

    private void writeEmptyCells(int rowIndex, int fromColumnIndex, int toColumnIndex) {
        // Both bounds are inclusive. A fromColumnIndex greater than toColumnIndex writes nothing.
        for (int i = fromColumnIndex; i <= toColumnIndex; ++i) {
            writeString(rowIndex, i, Style.TEXT, "", 1);
        }
    }

    private static String getErrorPageUrl(HttpServletRequest pRequest, String pMessageKey) {
        // The session id travels as a ;jsessionid path parameter, so the error page reaches the
        // same session even without a session cookie.
        return pRequest.getContextPath() + "/JSP/errorJSP.jsp;jsessionid=" + pRequest.getSession().getId() + "?errorMessageKey=" + pMessageKey;
    }
}
