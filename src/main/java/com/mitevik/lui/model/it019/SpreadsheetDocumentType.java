package com.mitevik.lui.model.it019;

import com.mitevik.lui.model.SpreadsheetDocumentReader;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.ods.SpreadsheetDocumentReaderODS;
import com.mitevik.lui.model.ods.SpreadsheetDocumentWriterODS;
import com.mitevik.lui.model.xls.SpreadsheetDocumentReaderXLS;
import com.mitevik.lui.model.xls.SpreadsheetDocumentReaderXLSX;
import com.mitevik.lui.model.xls.SpreadsheetDocumentWriterXLS;
import com.mitevik.lui.model.xls.SpreadsheetDocumentWriterXLSX;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * Carries information about the types of office documents handled in LUI
 * such as ODS and Excel spreadsheets.
 */
public enum SpreadsheetDocumentType
	{
	/* OpenOffice spreadsheet format. */
	ODS("ods", "app.spreadsheet.fileType.ods", "application/vnd.oasis.opendocument.spreadsheet"),

	/* Excel 97-2003 spreadsheet format. */
	XLS("xls", "app.spreadsheet.fileType.xls", "application/vnd.ms-excel"),

	/* Excel 2007 spreadsheet format. */
	XLSX("xlsx", "app.spreadsheet.fileType.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");


	/** The identifier of the document turned lowerCase. */
	public final String mFormatCode;

	/** As a document type may be used in the UI, we must store a resource key here. */
	public final String mDisplayTextKey;

	/** The HTTP content type that corresponds to this type of document. */
	public final String mContentType;



	/**
	 * Format code, resource key and content type are fixed per constant.
	 */
	private SpreadsheetDocumentType(String formatCode, String displayTextKey, String contentType)
		{
		mFormatCode = formatCode;
		mDisplayTextKey = displayTextKey;
		mContentType = contentType;

		}

	public String getDisplayTextKey()
		{
		return mDisplayTextKey;
		}

	public SpreadsheetDocumentReader<?, ?, ?, ?>  getReader()
		{
		// Each call returns a new reader. A constant added without its own case here fails at run
		// time with an Error.
		switch(this)
			{
			case ODS:
				return new SpreadsheetDocumentReaderODS();

			case XLS:
				return new SpreadsheetDocumentReaderXLS();

			case XLSX:
				return new SpreadsheetDocumentReaderXLSX();

			default:
				throw new Error("Should never happen.");
			}
		}

	public SpreadsheetDocumentWriter getWriter(DownloadServlet.DownloadType downloadType)
		{
		// Passes null resources, time zone and reference time to the full form.
		return getWriter(downloadType, null, null, null);
		}

	public SpreadsheetDocumentWriter getWriter(DownloadServlet.DownloadType downloadType,
			LUIResources luiResources,
			TimeZone timezone, ZonedDateTime refDT)
		{
		// Each call returns a new writer; a constant added without a case fails here as in
		// getReader().
		switch(this)
			{
			case ODS:
				return new SpreadsheetDocumentWriterODS(downloadType, luiResources,
						timezone, refDT);

			case XLS:
				return new SpreadsheetDocumentWriterXLS(downloadType, luiResources,
						timezone, refDT);
				
			case XLSX:
				return new SpreadsheetDocumentWriterXLSX(downloadType, luiResources,
						timezone, refDT);

			default:
				throw new Error("Should never happen.");
			}
		}
	
	/**
	 * Utility method that tries to guess the per LUI mandated spreadsheet
	 * document type by the given file name.
	 *
	 * @param fileName	Null not allowed.
	 * @return			Possible return values are {@link #ODS}, {@link #XLS} and {@link #XLSX}. Null is used
	 * 					as a return value for types that are not recognized as valid per
	 * 					LUI.
	 */
	public static SpreadsheetDocumentType getByFileName(String fileName)
		{
		// Checked only with assertions enabled; otherwise a null name fails with
		// NullPointerException at toLowerCase().
		assert fileName != null : "Filename may not be null";

		// Matching ignores case, so "Report.XLSX" yields XLSX. A name ending in ".xlsx" never ends
		// in ".xls", so checking ".xls" first cannot misclassify it.
		String fileNameLC = fileName.toLowerCase();
		if ( fileNameLC.endsWith(".ods"))
			return ODS;
		if ( fileNameLC.endsWith(".xls"))
			return XLS;

		if( fileNameLC.endsWith(".xlsx") )
			return XLSX;

		// Any other ending, e.g. ".csv" or no extension at all, yields null.
		return null;
		}

	}
