/*
 * Holds the settings and data reference for one delimited text or spreadsheet source of recipient
 * rows. The data is either uploaded content in a PersistentLargeObject or, in just-in-time mode, a
 * server file named by mFilename that must match a registry list of allowed path prefixes. Each
 * setm setter refuses changes once the bean is petrified and marks it changed, and all but the
 * upload date setter also flag the cached preview as outdated. createPreview runs a CSVFileParser
 * over the data to build a header row plus sample rows, while validateJustInTimeFile and getReader
 * open the server file. The static lockAndRelease methods move transient or persistent locks from
 * the old bean's data object to the new one when a bean is replaced.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.LineReader;
import com.mitevik.lui.model.PlainTextLineReader;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;

public class CSVFile extends PetrifiableModelBean
	implements ChangeAware, RecipientsSource
{

	/**
	 * Number of data rows in a preview; the parser limit adds one more when the first line is a
	 * header.
	 */
	public static final int PREVIEW_MAX_SIZE = 10;
	public static final char NULL_CHARACTER = 0x00;
	/**
	 * NULL_CHARACTER as quote or separator marks the value as not chosen; isQuoteCorrect and
	 * isSeparatorConsistentWithQuote reject it as a quote only when guessing is off and quoting is
	 * on.
	 */
	public static final char DEFAULT_QUOTE = NULL_CHARACTER;
	private char mQuote = DEFAULT_QUOTE;
	public static final char DEFAULT_SEPARATOR = NULL_CHARACTER;
	private char mSeparator = DEFAULT_SEPARATOR;
	public static final String DEFAULT_ENCODING = "ISO-8859-1";
	private String mEncoding = DEFAULT_ENCODING;
	public static final boolean DEFAULT_QUOTED = false;
	private boolean mQuoted = DEFAULT_QUOTED;
	/**
	 * When mGuessable is true, isQuoteCorrect and isSeparatorConsistentWithQuote return true
	 * whatever the quote and separator are.
	 */
	public static final boolean DEFAULT_GUESSABLE = true;
	private boolean mGuessable = DEFAULT_GUESSABLE;
	public static final boolean DEFAULT_HEADER_IN_FILE = true;
	/**
	 * Drives createPreview: when true the first usable row becomes the upper-cased, de-duplicated
	 * header and longer data rows are cut to its width.
	 */
	protected boolean mHeaderRowInFile = DEFAULT_HEADER_IN_FILE;
	public static final boolean DEFAULT_JUST_IN_TIME = false;
	public static final String OTHER = "other";
	public static final String TAB_STRING = String.valueOf(9);
	public static final String COMMA_STRING = String.valueOf(44);
	public static final String SEMICOLON_STRING = String.valueOf(59);
	public static final String DOUBLE_QUOTES_STRING = "&#34;";
	// Serialization class version:
	static final long serialVersionUID = -8211259162156209496L;

	/**
	 * Answers whether aFile may be read as a server file: after both are normalized, it must
	 * start, as a plain string, with one of the allowed prefixes. Example with prefix "/data/in/":
	 * "/data/in/a.csv" passes, "/data/in/../x.csv" normalizes to "/data/x.csv" and fails, and
	 * "/data/input.csv" fails because normalizePath keeps the prefix's trailing separator.
	 */
	public static boolean isAllowedServerFileName(CacheScope aCacheScope, String aFile, JustInTimeDataUsage aDataUsage)
	{
		assert aCacheScope != null : "User may not be null here.";
		assert aFile != null : "File may not be null here.";
		TreeSet<String> aSetOfPrefixes = getAllowedFilesPrefixes(aCacheScope, aDataUsage);
		// A missing prefix list or a list holding only "*" disables server files, so no path is
		// allowed.
		if (!isJustInTimeAllowed(aSetOfPrefixes)) return false;
		try
		{
			// A path the platform cannot parse is refused rather than compared raw.
			aFile = normalizePath(aFile);
		}
		catch (InvalidPathException aInvalidPathException)
		{
			return false;
		}
		// Both the file and each prefix are lower-cased in the Windows case, so the startsWith
		// test compares like with like.
		boolean aFullCompare = !System.getProperty("os.name").contains("Windows");
		if (! aFullCompare)
		{
			// Only on Windows, deal with file names case-insensitively.
			aFile = aFile.toLowerCase();
		}
		for (String aPrefix : aSetOfPrefixes)
		{
			try
			{
				// An unparsable prefix is kept as written instead of being dropped, so it can
				// still match by raw string.
				aPrefix = normalizePath(aPrefix);
			}
			catch (InvalidPathException ignore)
			{
			}
			if (! aFullCompare)
			{
				// Only on Windows, deal with file names case-insensitively.
				aPrefix = aPrefix.toLowerCase();
			}
			// Any match returns true at once, so the set's sorted order does not change the
			// answer.
			if (aFile.startsWith(aPrefix)) return true;
		}
		return false;
	}


	/**
	 * Resolves . and .. segments with java.nio, then restores a trailing slash or platform
	 * separator that normalize strips, so "/a/b/" stays "/a/b/" rather than "/a/b". An empty
	 * result is left empty.
	 */
	private static String normalizePath(String aPath)
	{
		String aNormalized = Paths.get(aPath).normalize().toString();
		if ((aPath.endsWith("/") || aPath.endsWith(File.separator)) && !aNormalized.isEmpty() && !aNormalized.endsWith(File.separator))
		{
			aNormalized += File.separator;
		}
		return aNormalized;
	}


	/**
	 * Public form of the check for a user: true when a prefix list exists and is not the single
	 * entry "*".
	 */
	public static boolean isJustInTimeAllowed(User aUser, JustInTimeDataUsage aDataUsage)
	{
		return isJustInTimeAllowed(getAllowedFilesPrefixes(aUser, aDataUsage));
	}


	private static boolean isJustInTimeAllowed(TreeSet<String> aSetOfPrefixes)
	{
		// Example: {"*"} gives false, {"*", "/data/"} gives true, an empty set gives true since
		// its size is 0, and null gives false.
		return aSetOfPrefixes != null && (aSetOfPrefixes.size() != 1 || !"*".equals(aSetOfPrefixes.first()));
	}


	/**
	 * Reads the prefix set from the hub registry for the caller's scope, choosing the
	 * hosted-import entry for HOSTED_DATA_IMPORTER and the recipients entry for any other usage,
	 * null included. It falls back to the application-wide key and may still return null.
	 */
	private static TreeSet<String> getAllowedFilesPrefixes(CacheScope aCacheScope, JustInTimeDataUsage aDataUsage)
	{
		HUBRegLocal aHUBRegistry = LUIMain.getHubRegistry();
		HUBReg.Key aRegKey = LUIMain.getHubRegKey(aCacheScope);
		HUBReg.Entry aRegEntry = (aDataUsage == JustInTimeDataUsage.HOSTED_DATA_IMPORTER)?
			HUBReg.Entry.HOSTED_IMPORT_ALLOWED_FILES_PREFIXES :
			HUBReg.Entry.RECIPIENTS_ALLOWED_FILES_PREFIXES;
		//noinspection unchecked
		TreeSet<String> aSetOfPrefixes = (TreeSet<String>) aHUBRegistry.get(aRegKey, aRegEntry);
		if (aSetOfPrefixes == null)
		{
			// Try the application-wide list instead.
			//noinspection unchecked
			aSetOfPrefixes = (TreeSet<String>) aHUBRegistry.get(HUBReg.Key.APPLICATION, aRegEntry);
		}
		return aSetOfPrefixes;
	}


	/**
	 * In just-in-time mode this is the server path to read; otherwise it names the uploaded file
	 * in messages and logs.
	 */
	private String mFilename;
	/**
	 * Uploaded content; it must be null in just-in-time mode, as the asserts in
	 * validateJustInTimeFile and getReader require. Locks on it are moved by the static
	 * lockAndRelease methods.
	 */
	private PersistentLargeObject mRawData;
	private Date mUploadDate;
	/**
	 * Constructors leave this false; setters set it true and only setChanged clears it.
	 */
	private boolean mChanged;
	// Set whenever a change makes the current preview stale.
	private transient boolean mPreviewOutdated;
	/**
	 * When true, data is read from the server file mFilename rather than mRawData, and isComplete
	 * then needs only a non-empty filename.
	 */
	private boolean mJustInTime;
	private JustInTimeDataUsage mJustInTimeDataUsage;
	/**
	 * When set, reading uses its type's sheet reader on mSheetName; when null, the file is read as
	 * plain text in mEncoding.
	 */
	private ZSpreadsheetDocumentDetails mSpreadsheetDocumentDetails;

	public CSVFile()
	{
		super();
	}

	/**
	 * The copy shares the same PersistentLargeObject reference but clones the spreadsheet details,
	 * so the lockAndRelease methods see one data object and change no lock between the two beans.
	 */
	public CSVFile(CSVFile orig) {
		this(orig.getmRawData(), orig.getmFilename(), orig.getmSpreadsheetDocumentDetails() == null ? null : orig.getmSpreadsheetDocumentDetails().clone(), orig.getmUploadDate(), orig.getmEncoding(), orig.getmSeparator(), orig.getmQuote(), orig.ismGuessable(), orig.ismQuoted(), orig.ismHeaderRowInFile(), orig.isJustInTime(), orig.mJustInTimeDataUsage);
	}

	public CSVFile(String aFilename, String aEncoding)
	{
		this(null, aFilename, null, aEncoding);
	}

	/**
	 * Uses the default parsing settings, with no spreadsheet details and just-in-time off.
	 */
	public CSVFile(PersistentLargeObject aPersistentLargeObject, String aFilename, Date aUploadDate, String aEncoding)
	{
		this(aPersistentLargeObject, aFilename, null, aUploadDate, aEncoding, DEFAULT_SEPARATOR, DEFAULT_QUOTE, DEFAULT_GUESSABLE, DEFAULT_QUOTED, DEFAULT_HEADER_IN_FILE, DEFAULT_JUST_IN_TIME, null);
	}

	/**
	 * Builds a replacement bean that keeps the parsing settings and data usage of aCurrentCSVFile,
	 * which must be non-null. With null data it switches to just-in-time mode and drops the upload
	 * date.
	 */
	public CSVFile(PersistentLargeObject aPersistentLargeObject, String aFilename, Date aUploadDate, String aEncoding, CSVFile aCurrentCSVFile)
	{
		this(aPersistentLargeObject, aFilename, null, (aPersistentLargeObject != null? aUploadDate : null), aEncoding, aCurrentCSVFile.getmSeparator(), aCurrentCSVFile.getmQuote(), aCurrentCSVFile.ismGuessable(), aCurrentCSVFile.ismQuoted(), aCurrentCSVFile.ismHeaderRowInFile(), aPersistentLargeObject == null, aCurrentCSVFile.getmJustInTimeDataUsage());
		// Needed because constructors assign fields directly and so skip the setters that would
		// flag the preview.
		invalidatePreview();
	}


	public CSVFile(PersistentLargeObject aRawData, String aFilename, Date aUploadDate, String aEncoding, char aSeparator, char aQuote, boolean aGuessable, boolean aQuoted, boolean aHeaderRowInFile, boolean aJustInTime, JustInTimeDataUsage aJustInTimeDataUsage)
	{
		this(aRawData, aFilename, null, aUploadDate, aEncoding, aSeparator, aQuote, aGuessable, aQuoted, aHeaderRowInFile, aJustInTime, aJustInTimeDataUsage);
	}

	/**
	 * Assigns every field directly, with no petrification check or change tracking, so a new bean
	 * starts unchanged.
	 */
	public CSVFile(PersistentLargeObject aRawData, String aFilename, ZSpreadsheetDocumentDetails aSpreadsheetDocumentDetails, Date aUploadDate, String aEncoding, char aSeparator, char aQuote, boolean aGuessable, boolean aQuoted, boolean aHeaderRowInFile, boolean aJustInTime, JustInTimeDataUsage aJustInTimeDataUsage)
	{
		this.mRawData = aRawData;
		this.mFilename = aFilename;
		this.mSpreadsheetDocumentDetails = aSpreadsheetDocumentDetails;
		this.mUploadDate = aUploadDate;
		this.mEncoding = aEncoding;
		this.mSeparator = aSeparator;
		this.mQuote = aQuote;
		this.mGuessable = aGuessable;
		this.mQuoted = aQuoted;
		this.mHeaderRowInFile = aHeaderRowInFile;
		this.mJustInTime = aJustInTime;
		this.mJustInTimeDataUsage = aJustInTimeDataUsage;
	}

	/**
	 * Goes through the setters, so it throws PetrificationException on a petrified bean and always
	 * marks a change, since the upload date setter marks one even when the date is already null.
	 */
	public void reset()
	{
		setmRawData(null);
		setmFilename(null);
		setmSpreadsheetDocumentDetails(null);
		setmUploadDate(null);
		setmEncoding(DEFAULT_ENCODING);
		setmGuessable(DEFAULT_GUESSABLE);
		setmQuote(DEFAULT_QUOTE);
		setmQuoted(DEFAULT_QUOTED);
		setmSeparator(DEFAULT_SEPARATOR);
		setmHeaderRowInFile(DEFAULT_HEADER_IN_FILE);
		setmJustInTime(DEFAULT_JUST_IN_TIME);
		setmJustInTimeDataUsage(null);
	}

	@Override
	public boolean isComplete(CacheScope aCacheScope)
	{
		// Example: a just-in-time bean with filename "" is incomplete, while an uploaded bean is
		// complete as soon as mRawData is set, whatever the filename. The scope argument is not
		// used.
		return isJustInTime()? mFilename != null && !mFilename.isEmpty() : mRawData != null;
	}

	@Override
	public boolean isHostedObjectSource()
	{
		return false;
	}

	@Override
	public boolean isJustInTime()
	{
		return ismJustInTime();
	}

	public boolean ismJustInTime()
	{
		return mJustInTime;
	}

	/**
	 * The setters below share one pattern: fail when petrified, then, only on a real change,
	 * update the field, mark the bean changed and outdate the preview.
	 */
	public void setmJustInTime(boolean aJustInTime)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mJustInTime != aJustInTime)
		{
			mJustInTime = aJustInTime;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	public JustInTimeDataUsage getmJustInTimeDataUsage()
	{
		return mJustInTimeDataUsage;
	}

	public void setmJustInTimeDataUsage(JustInTimeDataUsage aJustInTimeDataUsage)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mJustInTimeDataUsage != aJustInTimeDataUsage)
		{
			mJustInTimeDataUsage = aJustInTimeDataUsage;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	public boolean isChanged()
	{
		return mChanged;
	}

	@Override
	public void setChanged(boolean aChanged)
	{
		this.mChanged = aChanged;
	}

	/**
	 * Appends a log message to aBuilder.
	 *
	 * @param aBuilder    Required builder to append message to.
	 * @param aCacheScope Cache scope of the caller.
	 * @return Current builder, modified with a log message.
	 */
	@Override
	public StringBuilder appendLogMessagePart(@NotNull final StringBuilder aBuilder, @NotNull final CacheScope aCacheScope)
	{
		// A null filename prints as "csvFile(null)".
		aBuilder.append("csvFile(").append(mFilename).append(')');
		return aBuilder;
	}
	
	public boolean isPreviewUpToDate()
	{
		return ! mPreviewOutdated;
	}

	public void invalidatePreview()
	{
		// Nothing here clears the flag; createPreview does so when it returns rows.
		mPreviewOutdated = true;
	}

	public String getmFilename()
	{
		return mFilename;
	}

	public void setmFilename(String aFilename)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// Null-safe comparison, so setting null over null changes nothing.
		if (! Util.areObjectsEqual(mFilename, aFilename))
		{
			setChanged(true);
			mFilename = aFilename;
			mPreviewOutdated = true;
		}
	}

	public ZSpreadsheetDocumentDetails getmSpreadsheetDocumentDetails()
	{
		return mSpreadsheetDocumentDetails;
	}
	public void setmSpreadsheetDocumentDetails(ZSpreadsheetDocumentDetails aSpreadsheetDocumentDetails)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (! Util.areObjectsEqual(mSpreadsheetDocumentDetails, aSpreadsheetDocumentDetails))
		{
			setChanged(true);
			mSpreadsheetDocumentDetails = aSpreadsheetDocumentDetails;
			mPreviewOutdated = true;
		}
	}

	public PersistentLargeObject getmRawData()
	{
		return mRawData;
	}

	public void setmRawData(PersistentLargeObject aRawData)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// Compared by identity.
		if (this.mRawData != aRawData)
		{
			this.mRawData = aRawData;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	/**
	 * Cleans up all data considered as confidential for data protection purposes (current scope: file content only).
	 */
	public void cleanupForDataProtection()
	{
		// Because the setter is used, cleanup throws on a petrified bean; restoring the flag keeps
		// isPreviewUpToDate answering as it did before the content was dropped.
		final boolean aMaintainPreviewOutdatedFlag = mPreviewOutdated;
		setmRawData(null);
		// mPreviewOutdated can change as a side-effect of setting mRawData to null while it has a value of false.
		mPreviewOutdated = aMaintainPreviewOutdatedFlag;
	}

	public Date getmUploadDate()
	{
		return mUploadDate;
	}

	/**
	 * Unlike the other setters, this one marks a change on every call, even with the same date,
	 * and leaves the preview flag alone.
	 */
	public void setmUploadDate(Date aUploadDate)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		setChanged(true);
		mUploadDate = aUploadDate;
	}

	public long getSize()
	{
		// -1 means no uploaded data, as in just-in-time mode.
		if (mRawData == null) return -1;
		return mRawData.getSize();
	}

	public String getmEncoding()
	{
		return mEncoding;
	}

	public void setmEncoding(String aEncoding)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// When the current encoding is null, any call counts as a change, including one that sets
		// null again.
		if (mEncoding == null || ! mEncoding.equals(aEncoding))
		{
			mEncoding = aEncoding;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	public boolean ismHeaderRowInFile()
	{
		return mHeaderRowInFile;
	}

	public void setmHeaderRowInFile(boolean aHeaderRowInFile)
	{
		setHeaderRowInFile(aHeaderRowInFile, true);
	}

	/**
	 * With aInvalidatePreviewIfChanged false, a subclass can flip the header flag and mark a
	 * change while the current preview stays marked up to date.
	 */
	protected void setHeaderRowInFile(boolean aHeaderRowInFile, boolean aInvalidatePreviewIfChanged)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mHeaderRowInFile != aHeaderRowInFile)
		{
			mHeaderRowInFile = aHeaderRowInFile;
			setChanged(true);
			if (aInvalidatePreviewIfChanged)
			{
				mPreviewOutdated = true;
			}
		}
	}

	public boolean ismGuessable()
	{
		return mGuessable;
	}

	public void setmGuessable(boolean aGuessable)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mGuessable != aGuessable)
		{
			mGuessable = aGuessable;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	public char getmSeparator()
	{
		return mSeparator;
	}

	public void setmSeparator(char aSeparator)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mSeparator != aSeparator)
		{
			mSeparator = aSeparator;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	public boolean ismQuoted()
	{
		return mQuoted;
	}

	public void setmQuoted(boolean aQuoted)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mQuoted != aQuoted)
		{
			mQuoted = aQuoted;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	public char getmQuote()
	{
		return mQuote;
	}

	public void setmQuote(char aQuote)
	{
		// Will throw exception if model objects can be persisted and are petrified:
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (mQuote != aQuote)
		{
			mQuote = aQuote;
			setChanged(true);
			mPreviewOutdated = true;
		}
	}

	/**
	 * Parses the header and up to {@link #PREVIEW_MAX_SIZE} data lines of the file into a preview.
	 */
	public Vector<VectorBean<String>> createPreview()
		throws ExternalDataAccessException, InternalServerException
	{
		// Example: with a header the parser gets 11, the header plus ten data rows; without one it
		// gets 10.
		return createPreview(new CSVFileParser(this, PREVIEW_MAX_SIZE + (mHeaderRowInFile? 1 : 0)));
	}

	/**
	 * As per {@linkplain #createPreview()} however adds a progress wrapper and configures display messages
	 */
	public Vector<VectorBean<String>> createPreview(CacheScope aCacheScope)
		throws ExternalDataAccessException, InternalServerException
	{
		return createPreview(new CSVFileParser(this, PREVIEW_MAX_SIZE + (mHeaderRowInFile ? 1 : 0), aCacheScope, "progress.msg.parsingRecipients", null));
	}

	/**
	 * As per {@linkplain #createPreview()} however specifies the data source
	 */
	public Vector<VectorBean<String>> createPreview(PersistentLargeObject aAlternateData)
		throws ExternalDataAccessException, InternalServerException
	{
		// Passes no row count, unlike the other two overloads.
		return createPreview(new CSVFileParser(this, aAlternateData));
	}

	/**
	 * Shared body of the overloads. It reads rows until the parser is exhausted, skipping null,
	 * badly split and empty rows. The first kept row sets the reference width. With a header in
	 * the file, that row becomes the header and later rows are cut to its width; otherwise a
	 * FIELD1..FIELDn header is generated for the widest row and inserted first. Returns null when
	 * no row was kept.
	 */
	private Vector<VectorBean<String>> createPreview(CSVFileParser aCSVFileParser)
		throws InvalidContentException
	{
		Vector<VectorBean<String>> aPreview = null;
		// try-with-resources closes the parser on every exit, including the wrapped iterator
		// failure.
		try (CSVFileParser aParser = aCSVFileParser)
		{
			int aPreviousNumberOfElements = -1;
			int aNumberOfElementsBackup = -1;
			int aPreviewedRowCnt = 0;
			while (aCSVFileParser.hasNext())
			{
				ParsedRecipientRow aParsedRow = aCSVFileParser.next();
				if (aParsedRow == null) continue;
				if (! aParsedRow.mSplittedCorrectly || aParsedRow.mSplittedRow.isEmpty()) continue;
				int aNumberOfElements = aParsedRow.mSplittedRow.size();
				//noinspection Convert2Diamond
				VectorBean<String> aRow = new VectorBean<String>(aNumberOfElements);
				for (int i = 0; i < aNumberOfElements; i++)
				{
					String aColumnValue = aParsedRow.mSplittedRow.elementAt(i);
					// Only the first kept row is treated as the header, because aPreviewedRowCnt
					// becomes 1 after it.
					if (mHeaderRowInFile && aPreviewedRowCnt == 0)
					{
						// Upper-case header names and rename duplicates.
						int aCnt = i;
						String aElement = aColumnValue.toUpperCase();
						// A header equal to an earlier one is renamed FIELD followed by its index
						// plus one, counting up until unused: headers "id,ID" give "ID,FIELD2".
						while (aRow.contains(aElement))
						{
							aElement = "FIELD" + (++aCnt);
						}
						aColumnValue = aElement;
					}
					aRow.setElements(i, aColumnValue);
				}
				// Example: two empty header names first become an empty string and FIELD2, since
				// the second duplicates the first; this pass then turns the remaining empty one
				// into FIELD1.
				if (mHeaderRowInFile && aPreviewedRowCnt == 0)
				{
					// Give empty header elements a generated 1-based name.
					for (int i = 0; i < aRow.size(); i++)
					{
						String aElement = aRow.elementAt(i);
						if (aElement == null || aElement.trim().isEmpty())
						{
							int aCnt = i + 1;
							String aGeneratedHeaderName = "FIELD" + aCnt;
							while (aRow.contains(aGeneratedHeaderName))
							{
								aGeneratedHeaderName = "FIELD" + (++aCnt);
							}
							aRow.setElements(i, aGeneratedHeaderName);
						}
					}
				}
				aPreviewedRowCnt = 1;
				// The width of the first kept row is recorded once and never updated.
				if (aNumberOfElementsBackup == -1)
				{
					aNumberOfElementsBackup = aNumberOfElements;
					aPreviousNumberOfElements = aNumberOfElementsBackup;
				}
				if (mHeaderRowInFile)
				{
					// Example: a header of 3 names and a data row of 5 values loses the last two
					// values; shorter rows are left short.
					int aOverflow = aRow.size() - aNumberOfElementsBackup;
					if (aOverflow > 0)
					{
						aRow.subList(aNumberOfElementsBackup, aRow.size()).clear();
					}
				}
				else
				{
					// Without a header the widest row decides the generated header: rows of 2 and
					// 3 values give FIELD1, FIELD2, FIELD3.
					aPreviousNumberOfElements = Math.max(aPreviousNumberOfElements, aNumberOfElements);
				}
				if (aPreview == null)
				{
					//noinspection Convert2Diamond
					aPreview = new Vector<VectorBean<String>>();
				}
				aPreview.addElement(aRow);
			}
			// Runs only when at least one row was kept, so an empty source yields null rather than
			// a lone header.
			if (aPreview != null && ! mHeaderRowInFile)
			{
				VectorBean<String> aRow = new VectorBean<String>();			// NOSONAR
				for (int i = 0; i < aPreviousNumberOfElements; i++)
				{
					int aCnt = i + 1;
					aRow.addElement("FIELD" + aCnt);
				}
				aPreview.add(0, aRow);
			}
		}
		catch (ExceptionAwareIterator.IteratorException aIteratorException)
		{
			// Parser iteration failures surface as InvalidContentException carrying the filename.
			throw new InvalidContentException(mFilename, aIteratorException);
		}
		// WARNING: if still null, must remember not to cache the preview.
		mPreviewOutdated = (aPreview == null);
		return aPreview;
	}

	/**
	 * Checks that the server file name is supplied, allowed and readable.
	 */
	public void validateJustInTimeFile(final CacheScope aCacheScope)
		throws ExternalDataAccessException
	{
		// Checks run in a fixed order, each with its own exception: missing or empty name, name
		// outside the allowed prefixes, then a file that cannot be opened or read.
		assert mEncoding != null : "Encoding may not be null here.";
		assert mRawData == null : "Must be just in time recipients.";
		if (mFilename == null || mFilename.isEmpty())
		{
			throw new ServerFileNameNotSuppliedException();
		}
		if (! isAllowedServerFileName(aCacheScope, mFilename, mJustInTimeDataUsage))
		{
			throw new AccessDeniedException(mFilename);
		}
		try
		{
			// Readability is tested by opening the file and closing it at once; nothing is read.
			if (mSpreadsheetDocumentDetails == null)
			{
				InputStreamReader aServerFileReader = null;
				try
				{
					aServerFileReader = new InputStreamReader(StrutsUtil.getInputStreamUTF8BOMAware(mFilename, mEncoding), mEncoding);
				}
				catch (FileNotFoundException aFileNotFoundException)
				{
					// Only a missing file maps here; other IOExceptions reach the outer catch and
					// become FileNotReadableException.
					throw new ServerFileNotFoundException(mFilename);
				}
				finally
				{
					if (aServerFileReader != null)
					{
						try
						{
							aServerFileReader.close();
						}
						catch (Exception ignore)
						{
						}
					}
				}
			}
			else
			{
				// For spreadsheets the sheet reader is requested only to prove that the file and
				// sheet open; its result is discarded.
				mSpreadsheetDocumentDetails.mType.getReader().getSheetReader(mFilename, mSpreadsheetDocumentDetails.mSheetName);
			}
		}
		catch (IOException aIOException)
		{
			throw new FileNotReadableException(mFilename, aIOException);
		}
	}

	/**
	 * Opens a line reader on the allowed server file.
	 */
	public LineReader getReader(final CacheScope aCacheScope)		// NOSONAR
		throws ExternalDataAccessException
	{
		// validateJustInTimeFile reports a missing name with its own exception; here a null name
		// is only asserted inside isAllowedServerFileName.
		assert mEncoding != null : "Encoding may not be null here.";
		assert mRawData == null : "Must be just in time recipients.";
		// The prefix check is repeated here, so a name changed after validation is still checked.
		if (! isAllowedServerFileName(aCacheScope, mFilename, mJustInTimeDataUsage))
		{
			throw new AccessDeniedException(mFilename);
		}
		if (mSpreadsheetDocumentDetails != null)
		{
			// Spreadsheet sources return the sheet reader directly; the encoding applies only to
			// plain text.
			return mSpreadsheetDocumentDetails.mType.getReader().getSheetReader(mFilename, mSpreadsheetDocumentDetails.mSheetName);
		}
		try
		{
			// The returned reader is not closed here, so the caller must close it.
			return new PlainTextLineReader(new InputStreamReader(StrutsUtil.getInputStreamUTF8BOMAware(mFilename, mEncoding), mEncoding));
		}
		catch (UnsupportedEncodingException aUnsupportedEncodingException)
		{
			// The two specific IOException subclasses must be caught before the IOException
			// clause; an unsupported encoding becomes an Error rather than a checked exception.
			throw new Error(aUnsupportedEncodingException);
		}
		catch (FileNotFoundException aFileNotFoundException)
		{
			throw new ServerFileNotFoundException(mFilename);
		}
		catch (IOException aIOException)
		{
			throw new FileNotReadableException(mFilename, aIOException);
		}
	}

	public boolean isSeparatorConsistentWithQuote()
	{
		// Example with guessing off and quoting on: quote '"' with separator ';' passes, quote ','
		// with separator ',' fails, and an unset quote fails.
		return  mGuessable || ! mQuoted || (mQuote != mSeparator && mQuote != NULL_CHARACTER);
	}
	
	
	public boolean isQuoteCorrect()
	{
		// Same test without the separator comparison; true whenever guessing is on or quoting is
		// off.
		return  mGuessable || ! mQuoted || mQuote != NULL_CHARACTER;
	}

	/**
	 * Each exception passes a message, a short key string and, for all but this one, the file name
	 * to ExternalDataAccessException.
	 */
	public static class ServerFileNameNotSuppliedException
		extends ExternalDataAccessException
	{
		public ServerFileNameNotSuppliedException()
		{
			super("Server file name not supplied", "fileNameNotSupplied");
		}
	}
	
	
	public static class ServerFileNotFoundException
		extends ExternalDataAccessException
	{
		public ServerFileNotFoundException(final String aFileName)
		{
			super("Server file '" + aFileName + "' not found", "serverFileNotFound", aFileName);
		}
	}


	public static class UploadFileNotFoundException
		extends ExternalDataAccessException
	{
		public UploadFileNotFoundException(final String aFileName)
		{
			super("Upload file '" + aFileName + "' not found", "uploadFileNotFound", aFileName);
		}
	}

	public static class AccessDeniedException
		extends ExternalDataAccessException
	{
		public AccessDeniedException(final String aFileName)
		{
			super("Access denied to file '" + aFileName + "'", "accessDenied", aFileName);
		}
	}

	/**
	 * Passes the same message text and key string as FileNotReadableException; only the wrapped
	 * cause type differs.
	 */
	public static class InvalidContentException extends ExternalDataAccessException
	{
		public InvalidContentException(String aFileName, ExceptionAwareIterator.IteratorException aIteratorException)
		{
			super(aIteratorException, "Error reading file '" + aFileName + "'", "fileNotReadable", aFileName);
		}
	}

	public static class FileNotReadableException
		extends ExternalDataAccessException
	{
		public FileNotReadableException(final String aFileName, final IOException aIOException)
		{
			super(aIOException, "Error reading file '" + aFileName + "'", "fileNotReadable", aFileName);
		}
	}

	/**
	 * Makes the new {@linkplain CSVFile} take a transient lock on its {@linkplain PersistentLargeObject} and releases the
	 * transient lock of the old one. If both refer to the same object, nothing is done.
	 *
	 * @return the new object - possibly null.
	 * @throws ZXObjectStoreException if locking or releasing fails.
	 */
	public static CSVFile lockAndReleaseTransientRefs(@Nullable CSVFile aOldCSVFile, @Nullable CSVFile anNewCSVFile)
		throws ZXObjectStoreException
	{
		// Compared by identity: when both beans use one data object, or both have none, no lock
		// changes.
		PersistentLargeObject aNewPersistentLargeObject = anNewCSVFile != null? anNewCSVFile.getmRawData() : null;
		PersistentLargeObject anOldPersistentLargeObject = aOldCSVFile != null? aOldCSVFile.getmRawData() : null;
		if (aNewPersistentLargeObject != anOldPersistentLargeObject)
		{
			if (aNewPersistentLargeObject != null)
			{
				// The new object is locked before the old one is released, so a failed lock throws
				// and leaves the old lock in place.
				aNewPersistentLargeObject.lockTransientRef();
			}
			if (anOldPersistentLargeObject != null)
			{
				anOldPersistentLargeObject.releaseTransientRef(LUIMain.sLogger);
			}
		}
		return anNewCSVFile;
	}


	/**
	 * Petrifies the new {@linkplain CSVFile}, makes it take a persistent lock on its {@linkplain PersistentLargeObject}
	 * and releases the persistent lock of the old one. If both refer to the same object, no lock is changed.
	 *
	 * @return newCSVFile - possibly null.
	 * @throws ZXObjectStoreException if locking or releasing fails.
	 */
	public static CSVFile lockAndReleasePersistentRefs(@Nullable CSVFile oldCSVFile, @Nullable CSVFile newCSVFile)
		throws ZXObjectStoreException
	{
		if (newCSVFile != null)
		{
			// Petrifying first means every setm setter on newCSVFile throws PetrificationException
			// from here on, even if the lock step fails afterward.
			newCSVFile.petrify();
		}
		PersistentLargeObject aNewPersistentLargeObject = newCSVFile != null? newCSVFile.getmRawData() : null;
		PersistentLargeObject anOldPersistentLargeObject = oldCSVFile != null? oldCSVFile.getmRawData() : null;
		if (aNewPersistentLargeObject != anOldPersistentLargeObject)
		{
			if (aNewPersistentLargeObject != null)
			{
				aNewPersistentLargeObject.lockPersistentRef();
			}
			if (anOldPersistentLargeObject != null)
			{
				// Release reports through the application logger.
				anOldPersistentLargeObject.releasePersistentRef(LUIMain.sLogger);
			}
		}
		return newCSVFile;
	}

}
