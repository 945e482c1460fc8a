/*
 * Fills an xls chart template for one report result. It loads the template from the web context
 * and renames its first sheet. It writes a dated title into row 0 and an info line into row 1,
 * then hands row 3 onward to the subclass. The bundle, date format, workbook and sheet fields are
 * set during writeXlsToStream, and writeResultDataToWorkbook reads them, so they are valid only
 * from that call on.
 */
package com.mitevik.lui.model.xls;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.report.model.ReportCalculationResult;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Apache POI based delegate that allows to write a ReportCalculationResult to xls-formatted stream.
 *
 * In order to use this delegate one should create subclass that inherits this class while passing ReportCalculationResult that should be
 * written to xls-formatted stream.
 * After that user should call the write method and pass result stream to it. writeXlsToStream requires an HttpSession to
 * resolve the resource bundle and the time zone.
 *
 * NOTE: The current implementation is bound by xls template.
 */
public abstract class ReportCalculationChartXLS<T extends ReportCalculationResult> {
        protected T mReportResult;
        /**
         * Formatted into the title's "{0}" placeholder.
         */
        protected GregorianCalendar mExecutionDate;

        /**
         * This field and the three below it stay null until writeXlsToStream sets them.
         */
        protected ResourceBundle mBundle;
        protected SimpleDateFormat mDateFormat;

        protected HSSFWorkbook mWorkBook;
        protected HSSFSheet mRawDataWorkSheet;

        /**
         * The path is relative to the web application and is resolved through the servlet
         * context's getRealPath.
         */
        protected abstract String getTemplateFileName();
        protected abstract String getDateFormatKey();
        protected abstract String getDataSheetNameKey();
        protected abstract String getChartTitlePrefixKey();
        protected abstract String getChartInfoKey();

        /**
         * Receives 3, because rows 0 and 1 hold the title and info text and row 2 is left as the
         * template has it.
         */
        protected abstract void writeResultDataToWorkbook(int pStartRow) throws UnableToWriteXLSException;

        /**
         * Only IOException is wrapped into this exception; runtime failures, such as a missing
         * bundle key, propagate unchanged.
         */
        public static class UnableToWriteXLSException extends Exception {
            public UnableToWriteXLSException(String pMessage) {
                super(pMessage);
            }
            public UnableToWriteXLSException(Throwable pCause) {
                super(pCause);
            }
        }

        protected ReportCalculationChartXLS(T pReportExecutionResult, GregorianCalendar pExecutionDate) {
            mReportResult = pReportExecutionResult;
            mExecutionDate = pExecutionDate;
        }

        public void writeXlsToStream(OutputStream pOutputStream, HttpSession pCurrentSession)
                throws UnableToWriteXLSException {

            FileInputStream lInputStream = null;
            try {
                mBundle = LUIMain.getBundle(pCurrentSession);
                // The pattern comes from the bundle. The zone is taken from the report's start
                // calendar only when one exists, and otherwise SimpleDateFormat keeps the JVM
                // default zone.
                mDateFormat = new SimpleDateFormat(mBundle.getString(getDateFormatKey()));
                if (mReportResult.getFrom() != null) {
                    mDateFormat.setTimeZone(
                            TimeZoneUtil.getZoneForCalendar(mReportResult.getFrom(), pCurrentSession));
                }

                lInputStream = new FileInputStream(
                        LUIMain.getContext().getRealPath(getTemplateFileName()));

                // A missing template file throws FileNotFoundException, an IOException, which is
                // rethrown wrapped.
                mWorkBook = new HSSFWorkbook(lInputStream);

                mWorkBook.setSheetName(0, mBundle.getString(getDataSheetNameKey()));

                mRawDataWorkSheet = mWorkBook.getSheetAt(0);

                int lCurrentRow = 0;
                // The template must already contain rows 0 and 1 with a first cell each, because
                // the code neither creates them nor checks them for null.
                Row lHeaderRow = mRawDataWorkSheet.getRow(lCurrentRow);
                String lHeaderString = mBundle.getString(getChartTitlePrefixKey());
                // The placeholder is matched case-insensitively, so "{0}" becomes, for example,
                // the execution date in the bundle's pattern.
                lHeaderString = Util.replaceStringIgnoreCase(lHeaderString, "{0}", mDateFormat.format(mExecutionDate.getTime()));
                Cell lHeaderCell = lHeaderRow.getCell(0);
                lHeaderCell.setCellValue(lHeaderString);

                lCurrentRow += 1;
                Row lInfoRow = mRawDataWorkSheet.getRow(lCurrentRow);
                Cell lInfoCell = lInfoRow.getCell(0);
                lInfoCell.setCellValue(mBundle.getString(getChartInfoKey()));

                lCurrentRow += 2;

                writeResultDataToWorkbook(lCurrentRow);

                // Runs only after the subclass has filled the data, so the output holds both the
                // header and the results.
                mWorkBook.write(pOutputStream);
            } catch (IOException e) {
                throw new UnableToWriteXLSException(e);
            } finally {
                // lInputStream is still null if an exception was thrown before the template was
                // opened; this catch absorbs that case along with close failures.
                try {
                    lInputStream.close();
                } catch (Exception lClose) {
                    // do nothing
                }
            }
        }
}
