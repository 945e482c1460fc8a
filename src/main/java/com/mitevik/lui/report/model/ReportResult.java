package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.servlet.UnableToWriteServletResponseException;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This is the basic report results model containing an execution date, a timestamp from and to, as well as has for each
 * data source a results object. If multiple result sections are displayed these results must be written by a 
 * specialized sub class of this class.
 */
public abstract class ReportResult implements LoggingAwareObject{
	/**
	 * +{@link #SESSION_KEY_REPORT} is the session key that must be used to store value objects of this class in the
	 * session.
	 * @deprecated To be removed
	 */
	@Deprecated
	public static final String SESSION_KEY_REPORT = ReportResult.class + "#Report"; //$NON-NLS-1$
	
	/**
	 * +{@link #UNWANTED_RECIPIENT_IDS_FOR_UNIQUE} is a {@link Vector} of recipient ID prefixes for recipients whose results must NOT be considered for unique
	 * tracking or reports. These are typically the DEF recipient and all those recipients for social media postings (PUB<media ref>).
	 */
	public static final Vector<String> UNWANTED_RECIPIENT_IDS_FOR_UNIQUE = new Vector<String>();

	/**
	 * +{@link #UNWANTED_RECIPIENT_IDS_FOR_TOTAL} is a {@link Vector} of recipient ID prefixes for recipients whose results must NOT be considered for total
	 * tracking or reports. These are typically the social media postings (PUB<media ref>).
	 */
	public static final Vector<String> UNWANTED_RECIPIENT_IDS_FOR_TOTAL = new Vector<String>();

	/**
	 * Placeholder lists for SQL IN clauses, with one '?' per entry of the matching vector, so the
	 * IDs can be bound as parameters in vector order. For example, with three media types TOTAL is
	 * "?,?,?" and UNIQUE is "?,?,?,?".
	 */
	public static final StringBuilder IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE = new StringBuilder();
	public static final StringBuilder IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL = new StringBuilder();
	
	static {
		// DEF goes only into the unique list, while the PUB ids go into both, so the unique list
		// is always one entry longer than the total list.
		UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.add("DEF"); //$NON-NLS-1$
		for(SocialMediaApplicationType smat : SocialMediaApplicationType.values()) {
			String id = "PUB" + smat.mRef; //$NON-NLS-1$
			UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.add(id);
			UNWANTED_RECIPIENT_IDS_FOR_TOTAL.add(id);
		}
		// Both placeholder strings are sized from the total list. The extra DEF placeholder for
		// the unique list is appended after the loop.
		for(int i=0; i<UNWANTED_RECIPIENT_IDS_FOR_TOTAL.size(); i++) {
			if(i > 0) {
				IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.append(',');
				IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL.append(',');
			}
			IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.append('?');
			IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL.append('?');
		}
		// Adds the placeholder for DEF so the unique string has exactly as many '?' as
		// UNWANTED_RECIPIENT_IDS_FOR_UNIQUE has entries. Any change to either vector must keep
		// this count in step.
		IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.append(",?"); //DEF //$NON-NLS-1$
	}

	/**
	 * Keeps the bundle key next to the resolved message, so callers can look it up again or merge
	 * mMergeString into it. The message is resolved at construction, and a missing key makes
	 * ResourceBundle.getString throw MissingResourceException instead.
	 */
	public static class ReportResultCreationException extends Exception {
		public final String mErrorKey;
		public final String mMergeString;
		
		public ReportResultCreationException(final ResourceBundle bundle, final String errorKey) {
			super(bundle.getString(errorKey));
			mErrorKey = errorKey;
			mMergeString = null;
		}
		public ReportResultCreationException(final ResourceBundle bundle, final String errorKey, final String mergeString) {
			super(bundle.getString(errorKey));
			mErrorKey = errorKey;
			mMergeString = mergeString;
		}
	}

	public static class NoDataSourcesDefinedException
		extends Exception {
	}

	/**
	 * +mReportTitle holds the report's title. This is what will be displayed for the report.
	 */
	private String mReportTitle;

	/**
	 * +mExecutionDate holds the report results execution date.
	 */
	private final long mExecutionDate;

	/**
	 * +mResultPeriod holds the period (from and to) whose events are considered for this report.
	 */
	protected ReportResultPeriod mResultPeriod = new ReportResultPeriod();

	/**
	 * +mDisplaySettings holds the user's cross report result settings for displaying results.
	 */
	protected ResultDisplaySettings mDisplaySettings;

	/**
	 * +mEventDataSources holds a <code>HashMap</code> object whose keys represent the IDs of data sources shown on this page
	 * and whose values represent their display info (name and color). <br>
	 * Can be null initially.
	 */
	protected HashMap<String, ZDataSourceDisplayInfo> mEventDataSources;


	/**
	 * +mEventDataSourceResults holds a <code>TreeSet</code> object whose values represent instances of the class
	 * <code>{@link ReportDataSourceResults}</code>
	 */
	protected TreeSet<ReportDataSourceResults> mEventDataSourceResults;

	/**
	 * +mExecutionCompleted has the value <code>true</code> if the execution of this thread has been completed either
	 * successfully or with errors. This flag is initially false.
	 */
	private boolean mExecutionCompleted;

	/**
	 * +mExecutionErrorLogMessage contains a description of the errors happening while getting the report
	 * results.
	 */
	private String mExecutionErrorLogMessage;

	/**
	 * +mExecutionError contains a reference to the error occured while getting the report results.
	 */
	private Throwable mExecutionError;

	/**
	 * Constructor, creates a new object instance with the given report title. The data source results, from and to are
	 * constructed and processed later.
	 * @param displaySettings is the display settings object controlling how to display the returned report results
	 */
	protected ReportResult(final String reportTitle, final ResultDisplaySettings displaySettings) {
		mReportTitle = reportTitle;
		mDisplaySettings = displaySettings;
		// The execution date is the moment of construction, not of completion. Copies keep the
		// prototype's date.
		mExecutionDate = System.currentTimeMillis();
	}

	/**
	 * Copy constructor.
	 * @param prototype
	 *            is the object to clone values from.
	 */
	protected ReportResult(ReportResult prototype) {
		// Title and display settings are shared by reference. The period and each data source
		// result are copied, so the copy can be changed (e.g. accumulated) without touching the
		// prototype. mEventDataSources is not copied and stays null in the copy.
		mReportTitle = prototype.mReportTitle;
		mDisplaySettings = prototype.mDisplaySettings;
		mExecutionDate = prototype.mExecutionDate;
		if(prototype.mResultPeriod !=  null) {
			mResultPeriod = new ReportResultPeriod(prototype.mResultPeriod);
		}
		if(prototype.mEventDataSourceResults != null) {
			// A fresh TreeSet sorts the clones again by their compareTo.
			mEventDataSourceResults = new TreeSet<ReportDataSourceResults>();
			ReportDataSourceResults toBeCloned;
			for(Iterator<ReportDataSourceResults> iter = prototype.mEventDataSourceResults.iterator(); iter.hasNext();) {
				toBeCloned = iter.next();
				mEventDataSourceResults.add(toBeCloned.clone());
			}
		}
	}

	public ResultDisplaySettings getmDisplaySettings() {
		return mDisplaySettings;
	}


	/**
	 * Requires mEventDataSources to be set. getEventDataSourceCount counts results instead and
	 * returns 0 when there are none.
	 */
	public int getDataSourceCount() {
		return mEventDataSources.size();
	}

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder logMessageBuffer) {
		logMessageBuffer.append("Report Result for \""); //$NON-NLS-1$
		if(mReportTitle != null) {
			logMessageBuffer.append('\'');
			logMessageBuffer.append(mReportTitle);
			logMessageBuffer.append('\'');
		}
		else {
			logMessageBuffer.append("<untitled>"); //$NON-NLS-1$
		}
		logMessageBuffer.append("\" ("); //$NON-NLS-1$
		logMessageBuffer.append(getClass().getSimpleName());
		logMessageBuffer.append(')');

		return logMessageBuffer;
	}

	/**
	 * Waits for the completion of the execution of this thread (either successfully or with errors).
	 */
	public synchronized void waitForCompletion() {
		// The flag is read while holding the monitor the mark methods notify on, so a completion
		// between the check and wait() cannot be missed. An interrupt ends the wait and keeps
		// the thread's interrupt status, so the result may still be incomplete on return.
		while(!mExecutionCompleted) {
			try {
				wait();
			}
			catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Marks the execution of this thread as complete sucessfully.
	 */
	public synchronized void markCompleteAndSuccessfull() {
		mExecutionCompleted = true;
		notifyAll();
	}

	/**
	 * Marks the execution of this thread as complete with errors.
	 * @param logMessage describes the error.
	 * @param error contains the error causing the execution to fail.
	 */
	public synchronized void markCompleteAndFailed(String logMessage, Throwable error) {
		// Message and error must both be non-null, otherwise getAndResetExecutionErrorDetails
		// reports nothing.
		mExecutionCompleted = true;
		mExecutionErrorLogMessage = logMessage;
		mExecutionError = error;
		notifyAll();
	}

	/**
	 * Returns true if and only if the calculation of the report result is already done (either successfull or failed)
	 * @return true if and only if the calculation of the report result is already done
	 */
	public synchronized boolean isExecutionCompleted() {
		return mExecutionCompleted;
	}

	/**
	 * Returns the errors happening while getting the report results (as a pair of <code>String</code> and <code>Throwable</code>)
	 * and resets the error states in this result data object or <code>null</code> if no errors (anymore) available.
	 * @return the errors happening while getting the report results or <code>null</code> if no errors (anymore) available.
	 */
	public synchronized Pair<String, Throwable> getAndResetExecutionErrorDetails() {
		// One-shot: the first call hands out the error and clears it. Later calls return null
		// while mExecutionCompleted stays true.
		if(mExecutionErrorLogMessage == null || mExecutionError == null) return null;
		Pair<String, Throwable> toReturn = new Pair<String, Throwable>(mExecutionErrorLogMessage, mExecutionError);
		mExecutionError = null;
		mExecutionErrorLogMessage = null;
		
		return toReturn;
	}
	
	/**
	 * Update the report result's title	to the new value given.
	 * @param newTitle is the title to set (replacing the old one, if any)
	 */
	public void updateReportTitle(final String newTitle) {
		mReportTitle = newTitle;
	}

	/**
	 * Update the data source name for the data source with the ID given.
	 * @param dataSourceID identifies the data source to be renamed
	 * @param newName is the new name for the data source
	 */
	public void updateDataSourceName(final String dataSourceID, final String newName) {
		ReportDataSourceResults dataSourceResults = getEventDataSourceResults(dataSourceID);
		if(dataSourceResults != null) {
			dataSourceResults.setName(newName);
		}
		if(mEventDataSources != null) {
			// Display info is immutable, so the entry is replaced. An ID without an entry is not
			// added.
			ZDataSourceDisplayInfo dataSourceDisplayInfo = mEventDataSources.get(dataSourceID);
			if(dataSourceDisplayInfo != null) {
				mEventDataSources.put(dataSourceID, new ZDataSourceDisplayInfo(newName, dataSourceDisplayInfo.mColor));
			}
		}
	}

	/**
	 * Update the data source color for the data source with the ID given.
	 * @param dataSourceID identifies the data source whose color is to be changed	
	 * @param newColor is the new color for the data source
	 */
	public void updateDataSourceColor(final String dataSourceID, final Color newColor) {
		ReportDataSourceResults dataSourceResults = getEventDataSourceResults(dataSourceID);
		if(dataSourceResults != null) {
			dataSourceResults.setColor(newColor);
		}
		if(mEventDataSources != null) {
			// Same replace-but-never-add rule as for the name, keeping the old name.
			ZDataSourceDisplayInfo dataSourceDisplayInfo = mEventDataSources.get(dataSourceID);
			if(dataSourceDisplayInfo != null) {
				mEventDataSources.put(dataSourceID, new ZDataSourceDisplayInfo(dataSourceDisplayInfo.mName, newColor));
			}
		}
	}
	
	/**
	 * +getDataSourceResultsIterator() returns an <code>Iterator</code> object whose values represent instances of the
	 * class {@link ReportDataSourceResults} whereby the iterator is sorted by <code>
	 * {@link ReportDataSourceResults#compareTo(Object)}
	 * </code>
	 * @return <code>Iterator</code> whose values represent instances of the class 
	 * {@link ReportDataSourceResults} whereby the iterator is sorted by
	 * <code>{@link ReportDataSourceResults#compareTo(Object)}
	 * </code>
	 */
	public Iterator<ReportDataSourceResults> getDataSourceResultsIterator() {
		// Wrapped read-only so callers cannot remove entries from the sorted set. Returns null,
		// not an empty iterator, when no results exist yet.
		return mEventDataSourceResults == null ? null : new ReadOnlyIterator(mEventDataSourceResults.iterator());
	}

	protected TreeSet<ReportDataSourceResults> getEventDataSourceResults()
	{
		// Returns the live set, not a copy, so changes affect this result.
		return mEventDataSourceResults;
	}
	
	/**
	 * +getDataSourceDisplayInfo() returns the {@link ZDataSourceDisplayInfo} of the data source with the ID given.
	 * @return the display info of the data source or <code>null</code> if none found
	 */
	public ZDataSourceDisplayInfo getDataSourceDisplayInfo(String dataSourceID) {
		// Requires mEventDataSources to be set.
		return mEventDataSources.get(dataSourceID);
	}


	/**
	 * +getEventDataSourceResults() gets the event data source result with the index given.
	 * @param eventDataSourceIndex is used to match on <code>{@link ReportDataSourceResults#getDataSourceIndex()}</code>
	 * @return gets the event data source result or <code>null</code> if none found
	 */
	public ReportDataSourceResults getEventDataSourceResults(int eventDataSourceIndex) {
		if(mEventDataSourceResults != null) {
			// Linear scan returning the first match. Returns null when the results are not built
			// yet.
			for(ReportDataSourceResults eventDataSourceResults : mEventDataSourceResults) {
				if(eventDataSourceResults.getDataSourceIndex() == eventDataSourceIndex) {
					return eventDataSourceResults;
				}
			}
		}
		return null;
	}

	/**
	 * +getEventDataSourceResults() gets the event data source result with the ID given.
	 * @param eventDataSourceID is used to match on <code>{@link ReportDataSourceResults#getDataSourceID()}</code>
	 * @return gets the event data source result or <code>null</code> if none found
	 */
	public ReportDataSourceResults getEventDataSourceResults(String eventDataSourceID) {
		if(mEventDataSourceResults != null) {
			for(ReportDataSourceResults eventDataSourceResults : mEventDataSourceResults) {
				if(Util.areObjectsEqual(eventDataSourceResults.getDataSourceID(), eventDataSourceID)) {
					return eventDataSourceResults;
				}
			}
		}
		return null;
	}

	public abstract ReportResult clone();

	
	public abstract boolean hasEventDataSources();

	/**
	 * Write a task or result zip file comprised of the attributes to be displayed for each event.
	 * @param zipOutputStream is the zip stream to write the file to
	 * @param request is the http request for getting the session or other environment
	 * @param asDownload defines if this shall be treated as a real file download. If false, it will show inline in the
	 * shown page.
	 * @throws IOException
	 * @throws ListservConnection.NoListservDefinedException
	 * @throws UnableToWriteServletResponseException 
	 * @throws InternalServerException 
	 * @throws ZXObjectStoreException 
	 */
	public abstract void writeDownloadableResult(final ZipOutputStream zipOutputStream,
			final HttpServletRequest request, final boolean asDownload) throws IOException, ListservConnection.NoListservDefinedException, UnableToWriteServletResponseException, InternalServerException, ZXObjectStoreException;

	protected void writeTimeZoneInfoForDate(TimeZone timeZoneIfDate, HttpSession session, ResourceBundle resources, PrintWriter baseWriter) {
		// timeZoneIfDate must not be null.
		baseWriter.println(TimeZoneUtil.getTimeZoneInfo(timeZoneIfDate.getID(), session, resources));
	}

	public abstract ReportType getReportType();


	public String getmReportTitle() {
		return mReportTitle;
	}


	public long getmExecutionDate() {
		return mExecutionDate;
	}

	public long getFromMillis() {
		// -1 marks an unset bound. mResultPeriod itself must not be null.
		return mResultPeriod.mZonedFrom == null ? -1 : mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
	}
	
	public long getToMillis() {
		return mResultPeriod.mZonedTo == null ? -1 : mResultPeriod.mZonedTo.toInstant().toEpochMilli();
	}

	public ZonedDateTime getFrom() {
		return mResultPeriod.mZonedFrom;
	}

	public ZonedDateTime getTo() {
		return mResultPeriod.mZonedTo;
	}

	public int getEventDataSourceCount() {
		return mEventDataSourceResults == null ? 0 : mEventDataSourceResults.size();
	}

	/** 
	 * Sets the result period depending on the period settings' preset type, possibly calculated on the event data
	 * sources (minimum and maximum).
	 * @param eventDataSources is the list of event data sources taken into account
	 * @param timeZone used for interpreting dates with times
	 * @param mainDBConnection is a connection to the main DB to be used for determining the dates/times
	 * @param periodSettings adds a start date to be used if and only if the pre-defined preset type allows this
	 * @param prefs are the user's preferences for specifying time zones
	 * @param locale is the user's locale
	 * @throws SQLException
	 * @throws NoDataAvailableForAutomaticReportPeriodException 
	 */
	protected void calculateFromAndToFromEventDataSources(
			final Iterator<ReportEventDataSource> eventDataSources,
			final TimeZone timeZone,
			final Connection mainDBConnection, 
			final UserReportPeriodSettings periodSettings,
			final PreferencesUser prefs,
			final Locale locale)
	throws SQLException, NoDataAvailableForAutomaticReportPeriodException {

		// The preset type decides where the period comes from. ALL_EVENTS spans the data sources'
		// events. FIXED_FROM_TO takes the user's fixed period without querying the database. Any
		// other preset takes its start from the data sources and lets the period settings derive
		// the end. On an exception, mResultPeriod keeps its previous value.
		if(periodSettings.getPresetType() == UserReportPeriodSettings.UserReportPresetType.ALL_EVENTS) {
			mResultPeriod = ReportResultPeriod.getPeriodFromAndToBasedOnEventDataSources(
					eventDataSources, timeZone, mainDBConnection);
		}
		else if(periodSettings.getPresetType() == UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO) {
			mResultPeriod = periodSettings.getReportResultPeriod();
		}
		else {

			mResultPeriod = periodSettings.getFromAndToStartingWithDeliveryTime(ReportResultPeriod.getPeriodFromBasedOnEventDataSources(
					eventDataSources, timeZone, mainDBConnection), prefs, locale);
		}
	}

	/**
	 * Writes a download file containing all individual recipient info for this report, ie. all events for recipients included in the
	 * report.
	 * @param zipOutputSteam zip stream to send the data to
	 * @param request needed to get the session
	 * @param dataSources contains the data sources that can be included
	 * @param dataSourceID must be null for OR-ing all data source event IDs. If not null, this defines the only data
	 * source whose events are written to the download CSV file.  
	 * @throws IOException if there are problems writing the result
	 * @throws NoListservDefinedException
	 */
	public void writeRawEventsDownloadableResult(final ZipOutputStream zipOutputSteam, final HttpServletRequest request,
			final Vector<ReportEventDataSource> dataSources, final String dataSourceID)
	throws IOException, ListservConnection.NoListservDefinedException {
		ZonedDateTime from = mResultPeriod.mZonedFrom;
		ZonedDateTime to = mResultPeriod.mZonedTo;

		ReportEventDataSource selectedDataSource = null;
		// An ID that matches no data source leaves selectedDataSource null, which is the same as
		// passing null to include all data sources.
		if(dataSourceID != null) {
			for(ReportEventDataSource eventDataSource : dataSources) {
				if(dataSourceID.equals(eventDataSource.getmID())) {
					selectedDataSource = eventDataSource;
					break;
				}
			}
		}
		
		ExConnection con = null;
		// Fetched before the try so the catch block can log against the session.
		HttpSession session = request.getSession();
		try {
			con = LUIMain.getMainDBConnection();
			// Must be undone before the connection is released, which the finally block does in
			// that order.
			LUIMain.getMainDBPlugin().prepareConnectionForSafeQueryOnEventsTable(con);
			// The time zone is taken from the period start, so mZonedFrom must be set.
			DownloadRawReportResult downloadRawReportResult = new DownloadRawReportResult(
					selectedDataSource, 
					mDisplaySettings, 
					TimeZone.getTimeZone(mResultPeriod.mZonedFrom.getZone().getId()), 
					null, 
					getmReportTitle(), 
					new UserReportPeriodSettings(from, to),
					LoginAction.getLocale(session));
			downloadRawReportResult.writeDownloadableResult(zipOutputSteam, request, true);

		}
		catch(SQLException | InternalServerException | ZXObjectStoreException e) {
			LUIMain.sLogger.logAndNotify(
					ExceptionAwareAction.getLoggingAwareObject(session),
					"Could not create downloadable distribution report: "
					+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			// Failures are logged and rethrown as IOException, so callers see only that and
			// NoListservDefinedException.
			throw new IOException("Could not create report", e); //$NON-NLS-1$
		}
		finally {
			// Cleanup errors are swallowed so they cannot replace an exception already thrown.
			// Both steps also run when getting the connection failed and con is null.
			try {
				LUIMain.getMainDBPlugin().undoPrepareConnectionForSafeQueryOnEventsTable(con);
			} catch(Exception ex) {
			}
			try {
				LUIMain.releaseMainDBConnection(con);
			} catch(Exception ex) {
			}
		}
	}


	/**
	 * Helper class holding the data source name and display color in the HTML version of the color.
	 */
	public static class ZDataSourceDisplayInfo
	{
		/**
		 * Immutable, so updates replace the whole instance.
		 */
		public final String mName;
		public final Color mColor;
		
		public ZDataSourceDisplayInfo(final String name, final Color color) {
			mName = name;
			mColor = color;
		}

		public String getColorString() {
			return GUIUtil.getHTMLColor(mColor);
		}
	}
	
	/**
	 * Dummy method to be overriden
	 */
	public boolean isAccumulated() {
		// Defaults to not accumulated. Subclasses override it.
		return false;
	}
	
	/**
	 * Per-interval values of one data source, plus optional viral-reach rows. All arrays are
	 * copied on construction and cloning, so accumulating one instance never changes another.
	 */
	public static class IntervalValuesDataSourceResults
	extends ReportDataSourceResults {
		public double[] mIntervalValues;
		/**
		 * contains a vector of each tag for each entry contains a x-sized array whose index represents the level of
		 * 'viralness'
		 */
		public Vector<double[]> mViralReachIntervalValues;

		protected IntervalValuesDataSourceResults(int dataSourceIndex, String dataSourceID, String name, Color color, boolean visible, boolean isSuppressed, 
				double[] intervalValues, Vector<double[]> viralReachIntervalValues) {
			// The super constructor takes the ID before the index, the reverse of this
			// constructor's parameter order.
			super(dataSourceID, dataSourceIndex, name, color, visible);
			setValues(intervalValues);
			setViralReachIntervalValues(viralReachIntervalValues);
			setSuppressed(isSuppressed);
		}

		/**
		 * Helper constructor, just clones the other object
		 * @param prototype is the prototype object to be cloned
		 */
		protected IntervalValuesDataSourceResults(IntervalValuesDataSourceResults prototype) {
			super(prototype);
			setValues(prototype.mIntervalValues);
			setViralReachIntervalValues(prototype.mViralReachIntervalValues);
		}

		public ReportDataSourceResults clone() {
			return new IntervalValuesDataSourceResults(this);
		}

		public int compare(DataSourceSortOrder sortOrder, boolean puttingProspectsAtBottom, ReportDataSourceResults other) {
			// other must also be an IntervalValuesDataSourceResults, otherwise the cast throws
			// ClassCastException.
			IntervalValuesDataSourceResults otherResults = (IntervalValuesDataSourceResults)other;
			if (sortOrder == DataSourceSortOrder.DATA_SOURCE_INDEX) {
				return compareByIndex(other);
			}
			else {
				double value1 = 0, value2 = 0;
				// Ranks by the sum of all intervals, or, when putting prospects at the bottom, by
				// the last interval only. In that mode both values stay 0 unless both arrays are
				// non-empty. For example, {1,2,3} vs {4,1} gives sums 6 vs 5 and last values 3 vs
				// 1.
				if(!puttingProspectsAtBottom) {
					if(mIntervalValues != null) {
						for(double v : mIntervalValues) {
							value1+=v;
						}
					}
					if(otherResults.mIntervalValues != null) {
						for(double v : otherResults.mIntervalValues) {
							value2+=v;
						}
					}
				}
				else {
					if(mIntervalValues != null && mIntervalValues.length > 0 && otherResults.mIntervalValues != null && otherResults.mIntervalValues.length > 0) {
						value1 = mIntervalValues[mIntervalValues.length - 1];
						value2 = otherResults.mIntervalValues[otherResults.mIntervalValues.length - 1];
					}
				}
				// Ties fall back to the index, so sources with equal values still get a fixed
				// order and a TreeSet does not drop them as equal, as long as their indexes
				// differ. Any order other than ascending sorts descending.
				if (sortOrder == DataSourceSortOrder.VALUE_ASCENDING) {
					if (value1 < value2) {
						return -1;
					}
					else if (value1 > value2) {
						return 1;
					}
					else {
						return compareByIndex(otherResults);
					}
				}
				else {
					if (value1 < value2) {
						return 1;
					}
					else if (value1 > value2) {
						return -1;
					}
					else {
						return compareByIndex(otherResults);
					}
				}
			}
		}

		protected void setValues(double[] origIntervalValues) {
			if(origIntervalValues == null) {
				mIntervalValues = null;
			}
			else {
				// Copied so later accumulation leaves the caller's array untouched. Null stays
				// null.
				mIntervalValues = new double[origIntervalValues.length];
				System.arraycopy(origIntervalValues, 0, mIntervalValues, 0, origIntervalValues.length);
			}
		}
		
		protected void setViralReachIntervalValues(Vector<double[]> origViralReachIntervalValues) {
			if(origViralReachIntervalValues == null) {
				mViralReachIntervalValues = null;
			}
			else {
				mViralReachIntervalValues = new Vector<double[]>();
				for(double[] ds : origViralReachIntervalValues) {
					// Each row is copied, not just the vector, so accumulate() leaves the source
					// rows untouched. A null row is not allowed.
					double[] copy = new double[ds.length];
					System.arraycopy(ds, 0, copy, 0, ds.length);
					mViralReachIntervalValues.add(copy);
				}
			}
		}

		/**
		 * Turns per-interval values into running totals in place, e.g. {2,3,5} becomes {2,5,10}.
		 * It is not idempotent: a second call gives {2,7,17}.
		 */
		protected void accumulate() {
			if(mIntervalValues != null) {
				for(int i=1; i<mIntervalValues.length; i++) {
					mIntervalValues[i] += mIntervalValues[i-1];
				}
			}
			if(mViralReachIntervalValues != null) {
				for(double[] vr : mViralReachIntervalValues) {
					for(int i=1; i<vr.length; i++) {
						vr[i] += vr[i-1];
					}
				}
			}
		}

	}
	
	/**
	 * Gets the report result for the current application area.
	 * @param session
	 * @return the result or null if not found
	 */
	public static ReportResult getResultForCurrentArea(HttpSession session) {
		// With no report type, the JOB and DASHBOARD areas always yield null.
		return getResultForCurrentArea(session, null);
	}

	/**
	 * Gets the report result object for the given report type.
	 * @param session
	 * @param reportType defines the requested report.  
	 * @return the result or null if not found, e.g. if the user jumps between application areas in the middle of a processing 
	 */
	public static ReportResult getResultForCurrentArea(HttpSession session, ReportType reportType) {
		// Checked before the application area. Requires both the mail job and the distribution
		// results manager in the session.
		if(reportType == ReportType.OVERVIEW_REPORT_DISTRIBUTION) {
			MailJob thisMailJob = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
			MailJobTrackingEventDistributionReportResultsManager eventDistributionReportResultsManager = 
					(MailJobTrackingEventDistributionReportResultsManager)session.getAttribute(
							MailJobTrackingEventDistributionReportResultsManager.REPORT_RESULTS_SESSION_KEY);
			int selectedContentVariantRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(session, thisMailJob);
			return eventDistributionReportResultsManager.getReportResult(thisMailJob.getmID(), selectedContentVariantRef);
		}
		ApplicationArea currentArea = ApplicationArea.get(session);
		if(currentArea == ApplicationArea.REPORT) {
			Report thisReport = (Report)session.getAttribute(Report.SESSION_KEY_REPORT);
			ExplorerReportResultsManager reportResultsManager = 
					(ExplorerReportResultsManager)session.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
			// Null when no report is selected. Otherwise the results manager must be in the
			// session.
			return thisReport == null ? null : reportResultsManager.getResultForReport(thisReport.getReportID(), reportType);
		}
		else if(currentArea == ApplicationArea.JOB_REPORT) {
			Report thisReport = (Report)session.getAttribute(Report.SESSION_KEY_JOB_REPORT);
			ExplorerReportResultsManager reportResultsManager = 
					(ExplorerReportResultsManager)session.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
			return thisReport == null ? null : reportResultsManager.getResultForReport(thisReport.getReportID(), reportType);
		}
		else if(currentArea == ApplicationArea.JOB || currentArea == ApplicationArea.DASHBOARD) {
			ExplorerJobReportResultsManager jobEventsResultManager = (ExplorerJobReportResultsManager)session.getAttribute(
					ExplorerJobReportResultsManager.REPORT_RESULTS_SESSION_KEY);
			MailJob selectedJob = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
			// Only DISTRIBUTION and SUM are served here. Other types fall through to null.
			if(jobEventsResultManager == null || selectedJob == null) return null;
			int selectedContentVariantRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(session, selectedJob);
			if(reportType == ReportType.DISTRIBUTION) {
				return jobEventsResultManager.getDistributionReportResult(selectedJob.getmID(), selectedContentVariantRef);
			}
			else if(reportType == ReportType.SUM) {
				return jobEventsResultManager.getSumReportResult(selectedJob.getmID(), selectedContentVariantRef);
			}
		}
		return null;
	}
	
	protected String getQueryFragmentFromLinkLocation(TrackedLinkLocationType trackedLinkLocationType, String dbEventsPrefix) {
		// The fragment starts with " and " so it is appended to an existing WHERE clause.
		// dbEventsPrefix goes directly before the column name, e.g. "e." gives " and
		// e.body_type=3". Any other location type, including null, adds no filter.
		if(trackedLinkLocationType == TrackedLinkLocationType.HTML) {
			return " and " + dbEventsPrefix + "body_type=3"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if(trackedLinkLocationType == TrackedLinkLocationType.PLAIN) {
			return " and (" + dbEventsPrefix + "body_type=2 or " + dbEventsPrefix + "body_type=1)"; //$NON-NLS-1$
		}
		else {
			return ""; //$NON-NLS-1$
		}
	}
}
