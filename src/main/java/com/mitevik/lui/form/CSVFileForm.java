/*
 * Binds CSV upload settings on a form to a CSV file that is reached through a CSVFileProvider on
 * every call, so the form keeps no copy of the encoding, quote, separator or raw data. Quote and
 * separator each appear twice: as a selection for the common characters and as a free-text string
 * for any other character. The free-text getters return "" whenever a selection covers the
 * character. The server and uploaded filename setters are exclusive: each writes the file's
 * filename and just-in-time flag and marks the form changed. initFileNames goes the other way,
 * deriving both names from the file.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CSVFile;

/**
 * This form contains the values of the various CSV file fields.
 * It delegates to another object (a CSVFileProvider) for loading these fields from
 * and storing these fields and to the underlying CSV file object.
 *
 */
public class CSVFileForm extends FileUploadForm {
	/**
	 * The default for the separator dropdown.
	 */
	public static final String DEFAULT_SEPARATOR_SELECTION = CSVFile.COMMA_STRING;
	/**
	 * Matches the value getmQuote_Selection returns for a double quote.
	 */
	public static final String DEFAULT_QUOTE_SELECTION = "&#34;";

	private final CSVFileProvider mCSVFileProvider;
	private String mServerFileName;
	private String mUploadedFileName;

	/**
	 * Set to true by the filename setters; only setChanged clears it.
	 */
	private boolean mChanged;

	public CSVFileForm(CSVFileProvider pCSVFileProvider) {
		mCSVFileProvider = pCSVFileProvider;
	}

    /**
     * Going through the setters means each name that was non-null also marks the form changed and
     * writes null into the file's filename.
     */
    public void reset() {
    	setmServerFileName(null);
    	setmUploadedFileName(null);
    }

	/**
	 * @return true if anything about the file (base properties) has changed.
	 */
	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean pChanged) {
		mChanged = pChanged;
	}

	@Override
	public String getmEncoding() {
		return mCSVFileProvider.getmCSVFile().getmEncoding();
	}

	@Override
	public void setmEncoding(String pEncoding) {
		mCSVFileProvider.getmCSVFile().setmEncoding(pEncoding);
	}

	/**
	 * Locks the new object before releasing the one held now, so when the same object is passed in
	 * again its reference is taken before the old one is given back. A ZXObjectStoreException is
	 * rethrown wrapped in an InternalServerException.
	 */
	public void setmPLOData(PersistentLargeObject pPLO) throws InternalServerException {
		try {
			if (pPLO != null) {
				pPLO.lockTransientRef();
			}
			if (mCSVFileProvider.getmCSVFile().getmRawData() != null) {
				mCSVFileProvider.getmCSVFile().getmRawData().releaseTransientRef(LUIMain.sLogger);
			}
			mCSVFileProvider.getmCSVFile().setmRawData(pPLO);
		}
		catch (ZXObjectStoreException e) {
			throw new InternalServerException("Error when trying to release PLO-reference to uploaded CSV file", e);
		}
	}

	public String getmQuote_String() {
		char quote = mCSVFileProvider.getmCSVFile().getmQuote();
		// Example: quote '|' yields "|", while '"', '\'' and 0 yield "", because the selection
		// dropdown already covers those.
		switch (quote) {
			case '\'': //intended
			case '"' : //intended
			case 0x00: return "";

			default:
				return String.valueOf(quote);
		}
	}

	public void setmQuote_String(String pQuote) {
		// A null or empty string stores 0 as the quote, and getmQuote_String later returns "" for
		// it. Otherwise only the first character is kept.
		if ((pQuote == null) || (pQuote.length() <= 0)) {
			mCSVFileProvider.getmCSVFile().setmQuote((char) 0x00);
		} else {
			mCSVFileProvider.getmCSVFile().setmQuote(pQuote.charAt(0));
		}
	}

	public String getmSeparator_String() {
		char quote = mCSVFileProvider.getmCSVFile().getmSeparator();
		switch (quote) {
			case '\t' : //intended fall through...
			case ',': //intended
			case ';': //intended
			case 0x00: return "";

			default:
				return String.valueOf(quote);
		}
	}

	public void setmSeparator_String(String pSeparator) {
		if ((pSeparator == null) || (pSeparator.length() <= 0)) {
			mCSVFileProvider.getmCSVFile().setmSeparator((char) 0x00);
		} else {
			mCSVFileProvider.getmCSVFile().setmSeparator(pSeparator.charAt(0));
		}
	}

	public String getmQuote_Selection() {
		char quote = mCSVFileProvider.getmCSVFile().getmQuote();
		if (quote == '"') {
			return "&#34;";
		} else if (quote == '\'') {
			return "'";
		} else {
			return "other";
		}
	}

	/**
	 * "other" and empty values leave the quote untouched, so in those cases the free-text setter
	 * decides the character.
	 */
	public void setmQuote_Selection(String pQuoteSelection) {
		if ("other".equals(pQuoteSelection)) {
			return;
		}
		if ((pQuoteSelection == null) || (pQuoteSelection.length() <= 0)) {
			return;
		}
		mCSVFileProvider.getmCSVFile().setmQuote(pQuoteSelection.charAt(0));
	}

	public String getmSeparator_Selection() {
		char quote = mCSVFileProvider.getmCSVFile().getmSeparator();
		if (quote== '\t') {
			return CSVFile.TAB_STRING;
		} else if (quote == ',') {
			return CSVFile.COMMA_STRING;
		} else if (quote == ';') {
			return CSVFile.SEMICOLON_STRING;
		} else {
			return "other";
		}
	}

	public void setmSeparator_Selection(String pSeparatorSelection) {
		if ("other".equals(pSeparatorSelection)) {
			return;
		}
		if ((pSeparatorSelection == null) || (pSeparatorSelection.length() <= 0)) {
			return;
		}
		// The selection is parsed as a decimal integer and cast to a char, so each separator
		// option value is a character code rather than the character itself.
		mCSVFileProvider.getmCSVFile().setmSeparator((char) Integer.parseInt(pSeparatorSelection));
	}

	public String getmServerFileName() {
		return mServerFileName;
	}

	/**
	 * A server file marks the CSV file as just-in-time. Setting the same name again changes
	 * nothing and does not mark the form changed.
	 */
	public void setmServerFileName(String pServerFileName) {
		if (!Util.areObjectsEqual(mServerFileName, pServerFileName)) {
			mServerFileName = pServerFileName;
			setChanged(true);
			mCSVFileProvider.getmCSVFile().setmFilename(pServerFileName);
			mCSVFileProvider.getmCSVFile().setmJustInTime(true);
		}
	}

	public String getmUploadedFileName() {
		return mUploadedFileName;
	}

	/**
	 * An uploaded file clears the just-in-time flag, the opposite of setmServerFileName.
	 */
	public void setmUploadedFileName(String pUploadedFileName) {
		if (!Util.areObjectsEqual(mUploadedFileName, pUploadedFileName)) {
			mUploadedFileName = pUploadedFileName;
			setChanged(true);
			mCSVFileProvider.getmCSVFile().setmFilename(pUploadedFileName);
			mCSVFileProvider.getmCSVFile().setmJustInTime(false);
		}
	}

	/**
	 * Writes the fields directly instead of through the setters, so neither the changed flag nor
	 * the CSV file is touched.
	 */
	public void initFileNames() {
		CSVFile file = mCSVFileProvider.getmCSVFile();
		String filename = file.getmFilename();
		if (file.isJustInTime()) {
			mServerFileName = filename;
			mUploadedFileName = null;
		} else {
			mServerFileName = null;
			mUploadedFileName = filename;
		}
	}
}
