/*
 * Lists report download formats, each with a lowercase code. fromFormatCode maps a code back to
 * its constant and falls back to PDF for unknown or null codes.
 */
package com.mitevik.lui.report.model.it012;

public enum ReportDownloadFormat
{
    PDF("pdf"),
    CSV("csv"),
    XLS("xls"),
    RAW("raw");

    public String mFormatCode;

    private ReportDownloadFormat(final String formatCode)
    {
        mFormatCode = formatCode;
    }

    public static ReportDownloadFormat fromFormatCode(final String formatCode)
    {
        for (ReportDownloadFormat rdf : values())
        {
            if (rdf.mFormatCode.equals(formatCode))
            {
                return rdf;
            }
        }

        return PDF;
    }
}
