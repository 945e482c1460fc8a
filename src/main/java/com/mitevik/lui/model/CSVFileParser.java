package com.mitevik.lui.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.CompletionReportingInputStream;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Recipient list parser
 *
 */
public class CSVFileParser
implements ExceptionAwareIterator<ParsedRecipientRow>, AutoCloseable {

	private ReporterAwareLineReader mLineReader;

	private int mRowsProcessed;
	private int mMaxRows;

	private ParsedRecipientRow mResult;
	private CSVFile mCSVFile;

	private boolean mQuoteProcessed;
	private boolean mSeparatorProcessed;
	private boolean mHeaderSkipped;
	private int mExpectedColumnCount = -1;
	private char mQuoteEncounteredDuringProcessing = (char) 0;

	/**
	 * Opens the file's source for reading.
	 *
	 * @throws ExternalDataAccessException Source file cached, but can't be fetched again 
	 * @throws InternalServerException Unknown error occured while reading source file
	 */
	public CSVFileParser(
			CSVFile aCSVFile,
			int aMaxRows,
			CacheScope aCacheScope,
			String aAcRepProgressMessageSuffix,
			String aCompletionProgressMessageSuffix
	) throws ExternalDataAccessException, InternalServerException {

		// -1 means no row limit.
		assert aMaxRows >= -1 : "Max number of rows must be >= -1";

		mCSVFile = aCSVFile;

		// A petrified file keeps its stored quote and separator, so guessing is switched off for
		// both.
		if (aCSVFile.ismJustInTime()) {
			mQuoteProcessed = mCSVFile.ismPetrified();
			mSeparatorProcessed = mCSVFile.ismPetrified();

			//this is one-time object, so we should not close the scope here

			mLineReader = new ReporterAwareLineReader(
					mCSVFile.getReader(aCacheScope),
					aAcRepProgressMessageSuffix,
					aCompletionProgressMessageSuffix
			);
		}
		else {

			// Counting consumes the stream, so lines are counted on one stream and the reader
			// opens a fresh one from the same raw data. The count becomes the total for the
			// completion reporter.
			try {
				//count lines on a separate stream for progress reporting
				long lTotalLines;
				try (InputStream lContentStream = mCSVFile.getmRawData().getInputStream()) {
					lTotalLines = IOUtil.countLinesInStream(
							lContentStream,
							mCSVFile.getmEncoding()
					);
				}

				mLineReader = new ReporterAwareLineReader(
						mCSVFile.getmRawData(),
						mCSVFile.getmEncoding(),
						aAcRepProgressMessageSuffix,
						lTotalLines
				);

			} catch (UnsupportedEncodingException e) {
				// the file's encoding is expected to be supported
				throw new Error(e);
			} catch (IOException | ZXObjectStoreException e) {
				throw new InternalServerException(
						"Error reading uploaded file",
						e
				);
			}

		}

		mMaxRows = aMaxRows;
	}

	/**
	 * Initializes initial content parsing from imported file
	 * 
	 * @throws InternalServerException
	 */
	public CSVFileParser(
			CSVFile aCSVFile,
			PersistentLargeObject aCachedContent
	) throws InternalServerException {
		this.mCSVFile = aCSVFile;

		// Precondition: the file must carry spreadsheet document details.
		assert mCSVFile.getmSpreadsheetDocumentDetails() != null;

		try {
			long lTotalLines;
			try (InputStream lContentStream = aCachedContent.getInputStream()) {
				lTotalLines = IOUtil.countLinesInStream(
						lContentStream,
						mCSVFile.getmEncoding()
				);
			}

			mLineReader = new ReporterAwareLineReader(
					aCachedContent,
					mCSVFile.getmEncoding(),
					"progress.msg.parsingRecipients",
					lTotalLines
			);

		} catch (UnsupportedEncodingException e) {
			// the file's encoding is expected to be supported
			throw new Error(e);
		} catch (IOException | ZXObjectStoreException e) {
			throw new InternalServerException(
					"Error reading uploaded file",
					e
			);
		}

		// Preview limit of 10 data rows. When the file has a header row, that row is counted as
		// processed and returned as a row itself, so the limit becomes 11.
		mMaxRows = 10 + (this.mCSVFile.ismHeaderRowInFile() ? 1 : 0);
	}

	/**
	 * If max rows is set to be -1, all rows from the file's source will be parsed<br>
	 * <br>
	 * Constructor will attempt to open internal file's source.
	 *
	 * @param aCSVFile File to parse
	 * @param aMaxRows Maximum amount of rows to parse. If file contains less rows, it's ok
	 *
	 * @throws ExternalDataAccessException Source file cached, but can't be fetched again 
	 * @throws InternalServerException Unknown error occured while reading source file. You should consider
	 *         this error as a LUI internal error, but more details can be logged.
	 */
	public CSVFileParser(
			CSVFile aCSVFile,
			int aMaxRows
	) throws ExternalDataAccessException, InternalServerException {
		this(
				aCSVFile,
				aMaxRows,
				(CacheScope) null,
				"progress.msg.parsingRecipients",
				(String) null
		);
	}

	/**
	 * All rows from the file's source will be parsed<br>
	 * <br>
	 * When using this constructor, aUser is used as the cache scope
	 * 
	 * @throws ExternalDataAccessException Source file cached, but can't be fetched again 
	 * @throws InternalServerException Unknown error occured while reading source file. You should consider
	 *         this error as a LUI internal error, but more details can be logged.
	 */
	public CSVFileParser(
			CSVFile aCSVFile,
			User aUser,
			String aCompletionProgressMessageSuffix
	) throws ExternalDataAccessException, InternalServerException {
		// The user serves as the cache scope.
		this(
				aCSVFile,
				-1,
				aUser,
				"progress.msg.parsingRecipients",
				aCompletionProgressMessageSuffix
		);
	}

	/**
	 * Same as main, but max rows is set to be -1
	 *
	 * @throws ExternalDataAccessException Source file cached, but can't be fetched again 
	 * @throws InternalServerException Unknown error occured while reading source file. You should consider
	 *         this error as a LUI internal error, but more details can be logged.
	 */
	public CSVFileParser(
			CSVFile aCSVFile
	) throws ExternalDataAccessException, InternalServerException {
		this(
				aCSVFile,
				-1,
				(CacheScope) null,
				"progress.msg.parsingRecipients",
				(String) null
		);
	}

	/**
	 * All rows from the file's source will be parsed<br>
	 * <br>
	 * When using this constructor, the file's source is read within aCacheScope
	 * 
	 * @throws ExternalDataAccessException Source file cached, but can't be fetched again.
	 * @throws InternalServerException Unknown error occured while reading source file
	 */
	public CSVFileParser(
			CSVFile aCSVFile,
			CacheScope aCacheScope,
			String aAcRepProgressMessageSuffix,
			String aCompletionProgressMessageSuffix
	) throws ExternalDataAccessException, InternalServerException {
		this(
				aCSVFile,
				-1,
				aCacheScope,
				aAcRepProgressMessageSuffix,
				aCompletionProgressMessageSuffix
		);
	}

	/**
	 * Null on the just-in-time path when no completion message suffix was passed, e.g. via
	 * CSVFileParser(CSVFile, int). In that case the assertion fails if assertions are enabled.
	 */
	public ProgressReporter getmProgressReporter() {
		assert mLineReader.mProgressReporter != null;
		return mLineReader.mProgressReporter;
	}
	
	@Override
	public synchronized ParsedRecipientRow next() throws IteratorException {

		//if we have a result we already parsed, we can skip hasNext()
		//otherwise we must invoke hasNext() to parse the next row
		if (mResult == null && !hasNext()) {
			throw new NoSuchElementException();
		}

		ParsedRecipientRow lResult = mResult;
		// Clearing the cache makes the next hasNext() read a new line.
		mResult = null;											
		return lResult;

	}

	@Override
	public synchronized boolean hasNext() throws IteratorException {

		// A parsed row is cached in mResult, so repeated hasNext() calls consume no extra lines.
		if (mResult != null) {
			//fast result return (no exceptions can be here)
			return true;
		}
		else if (mLineReader == null) {
			//input stream was closed (not an exception)
			return false;
		}
		else if (mMaxRows > -1 && mRowsProcessed >= mMaxRows) {
			//we've reached a limit set on entry (not an exception)
			return false;
		}

		// skipping empty lines, attempting line parsing
		// attempting line skip for headers (if any)
		// trying to guess the separator during the parsing

		String lLine;

		do {
			try {
				lLine = mLineReader.readLine();
				// The reporter is null on the just-in-time path when no completion message suffix
				// was given.
				if (lLine == null) {
					// done iterating
					if (mLineReader.mProgressReporter != null) {
						mLineReader.mProgressReporter.setInternalComplete();
					}
					return false;
				}
				//cancel-aware checkpoint logic
				else if (mLineReader.mProgressReporter instanceof SimpleCompletionReporter) {
					//always within the try block
					((SimpleCompletionReporter) mLineReader.mProgressReporter).nextStepCancelAware();
				}
			}
			catch (CompletionReportingInputStream.IOCancelledException e) {
				LUIMain.sLogger.log("Upload of recipients file was cancelled by user request");
				return false;
			} catch (IOException | SimpleCompletionReporter.ProgressCancelledException e) {
				throw new IteratorException(e);
			}
		}
		while (isEmptyLine(lLine));

		// Counted before the header is handled, so the header line counts toward mMaxRows.
		mRowsProcessed++;

		//try guess a column separator
		if (mCSVFile.ismGuessable() && !mSeparatorProcessed) {
			mCSVFile.setmSeparator(guessSeparator(lLine));
			mSeparatorProcessed = true;
		}

		//try skip header row (if exists)
		if (!mHeaderSkipped && mCSVFile.ismHeaderRowInFile()) {
			mHeaderSkipped = true;
			// Without a row limit the header is dropped and the next non-empty line is parsed in
			// its place. The replacement line does not increase mRowsProcessed.
			if (mMaxRows == -1) {
				// trying to skip one more line preserving our header detection bit
				do {
					try {
						lLine = mLineReader.readLine();
						if (lLine == null) {
							if (mLineReader.mProgressReporter != null) {
								mLineReader.mProgressReporter.setInternalComplete();
							}
							return false;
						}
					} catch (IOException e) {
						throw new IteratorException(e);
					}
				}
				while (isEmptyLine(lLine));
			}
			else if (mCSVFile.ismGuessable()) {
				//with a row limit the header row is returned as a parsed row itself,
				//split with its own guessed quote
				try {
					// With a row limit and a guessable file, the header is returned using a quote
					// guessed from the header itself. mQuote is not set from it, so the data-row
					// quote is still guessed from the first data row. When the file is not
					// guessable, the header falls through and is parsed like a data row.
					char lGuessedQuote = guessQuote(lLine, mCSVFile.getmSeparator());
					Vector lLineFields;
					if (lGuessedQuote != (char) 0) {
						lLineFields = Util.splitQuoted(lLine, lGuessedQuote, mCSVFile.getmSeparator());
					}
					else {
						lLineFields = Util.splitSimple(lLine, mCSVFile.getmSeparator());
					}
					// A ParseException does not stop iteration; the row is returned with null
					// fields and flagged invalid.
					mResult = new ParsedRecipientRow(lLine,lLineFields, true);
				} catch (ParseException e) {
					mResult = new ParsedRecipientRow(lLine, null, false);
				}
				return true;
			}
		}

		//try to guess quote
		if (mCSVFile.ismGuessable() && !mQuoteProcessed) {
			mCSVFile.setmQuote(guessQuote(lLine, mCSVFile.getmSeparator()));
			mQuoteProcessed = true;
			mCSVFile.setmQuoted(mCSVFile.getmQuote() != 0);
		}

		Vector lLineFields;

		try {

			if (mCSVFile.ismGuessable()) {
				if (mCSVFile.ismQuoted()) {
					// quote was guessed from the first row
					lLineFields = Util.splitQuoted(lLine, mCSVFile.getmQuote(), mCSVFile.getmSeparator());
				}
				else if (mQuoteEncounteredDuringProcessing != (char) 0) {
					// quote was detected on an earlier row
					lLineFields = Util.splitQuotedSmart(lLine, mQuoteEncounteredDuringProcessing, mCSVFile.getmSeparator());
				}
				else {

					lLineFields = Util.splitSimple(lLine, mCSVFile.getmSeparator());

					// Check misrecognized quotes and fields mismatch
					if (mExpectedColumnCount == -1) {
						// first record
						mExpectedColumnCount = lLineFields.size();
					}
					else if (lLineFields.size() > mExpectedColumnCount) {

						Vector lOriginalFields = lLineFields;

						// trying to split a line involved with quotations
						// using as separator initially indicated by mCSVFile.getmSeparator(), but reading
						// the data considering it can be involved into quotations.
						// For first attempt we will consider double quotes as the quote.
						// For second attempt we will consider single quotes as the quote.

						lLineFields = Util.splitQuotedSmart(lLine, '"', mCSVFile.getmSeparator());
						if (lLineFields.size() == mExpectedColumnCount) {
							mQuoteEncounteredDuringProcessing = '"';
						}
						else {
							if (lLineFields.size() > mExpectedColumnCount) {
								lLineFields = Util.splitQuotedSmart(lLine, '\'', mCSVFile.getmSeparator());
								if (lLineFields.size() == mExpectedColumnCount) {
									mQuoteEncounteredDuringProcessing = '\'';
								}
								else {
									lLineFields = lOriginalFields;
								}
							}
							else {
								lLineFields = lOriginalFields;
							}
						}
					}
					else if (lLineFields.size() == mExpectedColumnCount) {
						for (int x = 0; x < lLineFields.size(); x++) {
							char lQuote = mQuoteEncounteredDuringProcessing == 0 ? '"' : mQuoteEncounteredDuringProcessing;
							String lCurent = (String) lLineFields.elementAt(x);
							String lUnescaped = unescapeNestedQuotes(
									lCurent,
									lQuote
							);
							if (!lUnescaped.equals(lCurent)) {
								//field was quoted with nested escaped quotes
								mQuoteEncounteredDuringProcessing = lQuote;
								lLineFields.set(x, lUnescaped);
							}
							else if (mQuoteEncounteredDuringProcessing == 0) {
								//no quote known yet, try single quotes as well
								lUnescaped = unescapeNestedQuotes(
										lCurent,
										'\''
								);
								if (!lUnescaped.equals(lCurent)) {
									mQuoteEncounteredDuringProcessing = '\'';
									lLineFields.set(x, lUnescaped);
								}
							}
						}
					}
				}

			}
			else {
				// Not guessable: the stored quote and separator are used as given, with no
				// column-count checks.
				if (mCSVFile.ismQuoted()) {
					lLineFields = Util.splitQuotedSmart(
							lLine,
							mCSVFile.getmQuote(),
							mCSVFile.getmSeparator()
					);
				}
				else {
					lLineFields = Util.splitSimple(lLine, mCSVFile.getmSeparator());
				}
			}

			mResult = new ParsedRecipientRow(lLine, lLineFields,true);
		} catch (ParseException e) {
			mResult = new ParsedRecipientRow(lLine, null,false);
		}

		return true;
	}

	/**
	 * Uses {@link com.mitevik.lib.util.Util#unescapeCSVQuote} using the specified aQuote
	 * char to unescape quotes.<br>
	 * Valid line means:
	 * <pre>
	 *     a) Line is surrounded with quotes (aQuote)
	 *     b) It's length is greater than 3
	 *     c) There is an even number of aQuote occurrences inside the string
	 * </pre>
	 * 
	 * @return aLine if line is invalid according to criteria, otherwise the unescaped content between the surrounding quotes
	 */
	private String unescapeNestedQuotes(
			String aLine,
			char aQuote
	) {
		// At least four characters are needed: two surrounding quotes plus an inner pair, e.g.
		// """" leaves "" with count 2. Unescaping happens only when the inner quote count is
		// positive and even, so "a"b" (count 1) comes back unchanged.
		if (aLine.length() <= 3) {
			return aLine;
		}
		StringBuilder lLineStrBuild = new StringBuilder(aLine);
		char lFirst = lLineStrBuild.charAt(0);
		if (
				lFirst == lLineStrBuild.charAt(lLineStrBuild.length() - 1) &&
				lFirst == aQuote
		) {
			// The second index is evaluated after the first deletion, so it points at the last
			// character of the shortened buffer.
			lLineStrBuild.deleteCharAt(0).deleteCharAt(lLineStrBuild.length() - 1);
			int lCount = 0;
			for (int i = 0; i < lLineStrBuild.length(); i++) {
				if (lLineStrBuild.charAt(i) == aQuote) {
					lCount++;
				}
			}
			if (lCount > 0 && (lCount % 2) == 0) {
				return Util.unescapeCSVQuote(lLineStrBuild.toString(), aQuote);
			}
		}
		return aLine;
	}

	private boolean isEmptyLine(String aLine) {
		for (int i = 0; i < aLine.length(); i++) {
			char lCh = aLine.charAt(i);
			// Characters up to 0x20 and Unicode whitespace count as blank. A line of only
			// separators such as ",,," is not empty.
			if (lCh > 0x20 && !Character.isWhitespace(lCh)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		try {
			// A second close() hits a null reader and the exception is swallowed. After close,
			// hasNext() returns false.
			mLineReader.close();
		} catch (Exception e) {
			//just ignore close exception
		}
		mLineReader = null;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Trims spaces from this line and attempts to remove leading and trailing aSeparator characters<br>
	 * <br>
	 * Then checks whether the remaining text starts and ends with the same quote
	 * 
	 * @return 0 if aLine is null, if aLine's trimmed() length is 0 or if no quotes are recognized<br>
	 *         Quote (any of ' or "), if quoted (both sides)
	 */
	public static char guessQuote(
			String aLine,
			char aSeparator
	) {
		if (aLine == null) {
			return 0;
		}
		aLine = aLine.trim();
		if (aLine.isEmpty()) {
			return 0;
		}

		// Leading and trailing separators are stripped so empty edge fields don't hide the quote.
		// Example with ',': ,"a","b", becomes "a","b" and '"' is returned. "a",b returns 0,
		// because only the first and last characters are compared.
		StringBuilder lStrBuild = new StringBuilder(aLine.trim());
		while (
				lStrBuild.length() > 0 &&
				lStrBuild.charAt(0) == aSeparator
		) {
			lStrBuild.deleteCharAt(0);
		}
		while (
				lStrBuild.length() > 0 &&
				lStrBuild.charAt(lStrBuild.length() - 1) == aSeparator
		) {
			lStrBuild.deleteCharAt(lStrBuild.length() - 1);
		}

		if (lStrBuild.length() == 0) {
			return 0;
		}

		// here the line string contains information for quote recognition
		char lGuessedQuote = lStrBuild.charAt(0);
		if (
				(lGuessedQuote != '"' && lGuessedQuote != '\'') ||
				lGuessedQuote != lStrBuild.charAt(lStrBuild.length() - 1)
		) {
			lGuessedQuote = 0;
		}

		return lGuessedQuote;
	}

	/**
	 * Retrieves separator from the line: the first comma, semicolon or tab
	 * that appears outside of a quoted section is returned.
	 * If no separator candidates are found in the string parameter, then '\0' (char 0) is returned.
	 * 
	 * @return Separator character or 0 if none are met
	 */
	public static char guessSeparator(
			String aLine
	) {
		if (aLine == null) {
			return 0;
		}
		int lCurrentIndex = 0;
		// Finds the earliest candidate and skips quoted sections. Example: "a,b";c finds '"' at 0
		// and its closing quote at 4, resumes at 5 and returns ';'.
		do {
			lCurrentIndex = findSmallestNonnegativeIndex(
					aLine.indexOf(',', lCurrentIndex),
					aLine.indexOf(';', lCurrentIndex),
					aLine.indexOf('\t', lCurrentIndex),
					aLine.indexOf('"', lCurrentIndex),
					aLine.indexOf('\'', lCurrentIndex)
			);

			if (lCurrentIndex > -1) {
				char lCandidate = aLine.charAt(lCurrentIndex);

				if (lCandidate == '"' || lCandidate == '\'') {
					// find closing quote
					int lOldIndex = lCurrentIndex;
					lCurrentIndex = aLine.indexOf(
							lCandidate,
							lCurrentIndex + 1
					);
					// An unclosed quote is stepped over by one character, so "a,b returns ','.
					if (lCurrentIndex == -1) {
						// unclosed quote, skip it
						lCurrentIndex = lOldIndex + 1;
					}
					else {
						lCurrentIndex++;
					}
				}
				else {
					// This seems to be a valid separator
					return lCandidate;
				}
			}
		}
		while (lCurrentIndex > -1 && lCurrentIndex < aLine.length());

		return 0;
	}

	/**
	 * @return minimum non-negative index among the arguments or -1
	 */
	private static int findSmallestNonnegativeIndex(int ... aIndexes) {
		// Example: (5, -1, 3) gives 3; all -1 gives -1.
		int result = -1;
		for (int i : aIndexes) {
			if (i > -1) {
				if (result == -1) {
					result = i;
				}
				else {
					result = Math.min(result, i);
				}
			}
		}
		return result;
	}

	/**
	 * Counts lines read so the activity reporter can show progress without a known total.
	 */
	private static class ReporterAwareLineReader {

		private final LineReader mLineReader;
		private ProgressReporter mProgressReporter;
		private long mLinesRead;

		private ReporterAwareLineReader(
				PersistentLargeObject aFileData,
				String aEncoding,
				String aAcRepProgressMessageSuffix,
				long aExpectedLinesCount
		) throws ZXObjectStoreException, UnsupportedEncodingException {
			// defaults to SimpleCompletionReporter
			mLineReader = new PlainTextLineReader(
					new InputStreamReader(
							aFileData.getInputStream(),
							aEncoding
					)
			);
			mProgressReporter = new SimpleCompletionReporter(
					aAcRepProgressMessageSuffix,
					aExpectedLinesCount,
					false,
					false
			);
		}

		private ReporterAwareLineReader(
				LineReader aLineReader,
				String aProgressReporterSessionKey,
				String aCompletionProgressMessageSuffix
		) {
			mLineReader = aLineReader;

			// defaults to ActivityReporter if completion message suffix is not null
			if (aCompletionProgressMessageSuffix != null) {
				mProgressReporter = new ActivityReporter(
						aProgressReporterSessionKey,
						aCompletionProgressMessageSuffix,
						false
				) {
					@Override
					public long getWorkUnits() {
						return mLinesRead;
					}
				};
			}
			else {
				mProgressReporter = null;
			}
		}

		public String readLine() throws IOException {
			// Counted before the read, so the final read that returns null is counted too.
			mLinesRead++;
			return mLineReader.readLine();
		}

		public void close() throws IOException {
			mLineReader.close();
		}
	}

}
