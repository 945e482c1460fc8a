package com.mitevik.lui.report.model;

import org.json.JSONException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.UpdateBounceInfoAction;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ResultCalculationType;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * This class represents the stats of every data source for a report for a given time period.
 * Different reports can collect different informations and therefore these results can vary between
 * the different subclasses of this class.
 * 
 */
public abstract class ReportCalculationResult extends ReportResult implements
  SpreadsheetExportableReportResult, ReportCalculationResultInfoProvider {

  /** if the results should be displayed in percent */
  protected boolean mPercentageResults;

  /** if bounce information is available */
  protected boolean mBounceAccessPossible;

  /** the events with stats collected by this report result */
  protected Vector<ReportEventDataSource> mReportEventDataSources;

  /**
   * Produces a new ReportResult.
   *
   * @param pReportTitle
   *          The report title. null for no title.
   * @param pDisplaySettings
   *          The settings used to display the results.
   * @param pBounceAccessPossible
   *          If bounce info is available for the mails sent in the selected time period.
   * @param pUpdateBounces
   *          If <code>true</code> and bounce info is available, the bounce info will get updated
   *          for all jobs compared when the constructor is called.
   * @param pReportEventDataSources
   *          The events with stats collected by this report result.
   * @param pUser
   *          The user viewing the results
   * @throws SQLException
   *           Thrown if values cannot be read from the database
   * @throws NoListservDefinedException
   *           Thrown if bounce info should be updated and no Listserv is defined
   * @throws InternalServerException
   *           Thrown if bounce info should be updated and a problem occurs during the update
   *           (details can be found in the exception)
   */
  protected ReportCalculationResult(String pReportTitle, ResultDisplaySettings pDisplaySettings,
    boolean pBounceAccessPossible, boolean pUpdateBounces,
    Vector<ReportEventDataSource> pReportEventDataSources, User pUser) throws SQLException,
    ListservConnection.NoListservDefinedException, InternalServerException {
    // Throws NullPointerException below if pReportEventDataSources is null; the list is kept by
    // reference, not copied.
    super(pReportTitle, pDisplaySettings);
    mReportEventDataSources = pReportEventDataSources;

    // Keyed by data source ID, so when two data sources share an ID the later one replaces the
    // display info of the earlier.
    mEventDataSources = new HashMap<>();
    for (int i = 0; i < mReportEventDataSources.size(); ++i) {
      ReportEventDataSource rds = mReportEventDataSources.elementAt(i);
      mEventDataSources.put(rds.getmID(),
        new ZDataSourceDisplayInfo(rds.getmName(), rds.getmColor()));
    }

    mBounceAccessPossible = pBounceAccessPossible;

    // Runs inside the constructor, so any SQL, Listserv or bounce exception aborts creation of the
    // result.
    if (mBounceAccessPossible && pUpdateBounces) {
      // ensure that the bounce counts are available
      updateBouncesForAllJobs(pUser);
    }
  }

  /**
   * Cloning constructor
   *
   * @param pReportResult
   *          The report result to clone
   */
  protected ReportCalculationResult(ReportCalculationResult pReportResult) {
    super(pReportResult);

    mPercentageResults = pReportResult.mPercentageResults;
    mBounceAccessPossible = pReportResult.mBounceAccessPossible;

    if (pReportResult.mReportEventDataSources != null) {
      // Vector.clone is shallow: the list is new, but both results share the same
      // ReportEventDataSource objects.
      mReportEventDataSources = (Vector) pReportResult.mReportEventDataSources.clone();
    }
  }

  // overridden to ensure that the results are only calculated when necessary
  @Override
  public TreeSet<ReportDataSourceResults> getEventDataSourceResults() {
    // Preparation is lazy and repeated only when the settings are outdated, so callers always see
    // the current sort order and hidden flags.
    if (mDisplaySettings.isOutdated()) {
      // only update if the display settings have changed since the last preparation
      prepareResultsForDisplay();
    }

    return super.getEventDataSourceResults();
  }

  /**
   * Enters the values that depend on the display settings, like sort order or flag for hidden data
   * sources, in the results that are used to display the results.
   *
   */
  public abstract void prepareResultsForDisplay();

  /**
   * Updates the bounce count for all jobs which are compared in this result. Jobs which cannot be
   * loaded are only logged.
   *
   * @throws SQLException
   *           thrown if the job information cannot be found in the database
   * @throws InternalServerException
   *           thrown if problem is detected while updating bounce information
   */
  private void updateBouncesForAllJobs(User pUser) throws SQLException, InternalServerException,
    ListservConnection.NoListservDefinedException {
    // A TreeSet drops job IDs reported by several data sources, so each job is updated once, in
    // sorted ID order.
    TreeSet<String> jobIDs = new TreeSet<String>();
    for (ReportEventDataSource eds : mReportEventDataSources) {
      jobIDs.addAll(eds.getJobsWithBounceInfoAvailable());
    }

    String realJobID;

    for (String jobID : jobIDs) {
      // For "A-B-42" the lookup ID is "42"; an ID without '-' is used unchanged.
      int i = jobID.lastIndexOf('-');
      if (i > -1) {
        // the real job ID is the part after the last '-'
        realJobID = jobID.substring(i + 1);
      }
      else {
        realJobID = jobID;
      }
      MailJob job = LUIMain.getJobCache().getJob(realJobID);

      // The TEST prefix is checked on the full ID, not on the part used for the cache lookup.
      if (!jobID.startsWith("TEST")) {
        // standard Listserv bounce info extraction
        if (job != null) {
          // Only ActionException is swallowed here; SQL and Listserv errors still propagate.
          try {
            // there is a bounce module available that can be used to read information on bounces,
            // so update the bounces for all relevant jobs
            UpdateBounceInfoAction.updateBounceInfo(job, pUser, null);
          }
          catch (ActionException e) {
            // do nothing. it is not essential that the bounce info is upToDate, and if necessary,
            // the user can use the bounceCollection mechanisms to try to retrieve the results lost.
          }
        }
        else {
          // A job missing from the cache is only logged and the loop continues with the next ID.
          LUIMain.sLogger.log("Could not load job " + jobID + " to update bounce count.");
        }
      }
      else {
        // TEST jobs are counted directly by the bounce processor
        if (job != null) {
          try {
            // Listserv I/O and parse failures end the whole update; a job with no bounces is
            // skipped.
            BounceProcessor.getProcessor(pUser).countBounces(job, null);
          }
          catch (ListservConnection.ListservIOException e) {
            throw new InternalServerException(
              "Severe error when trying to update bounce information", e);
          }
          catch (BounceProcessor.NoBouncesFoundException e) {
            // do nothing. it is not essential that the bounce info is upToDate, and if necessary,
            // the user can use the bounceCollection mechanisms to try to retrieve the results lost.
          }
          catch (BounceProcessor.UnableToParseBounceDataException e) {
            throw new InternalServerException("Unable to parse bounce data", e);
          }
        }
        else {
          LUIMain.sLogger.log("Could not load job " + jobID + " to update bounce count.");
        }

      }
    }

  }

  /**
   * Gets the value which corresponds to 1 percent for an entry with the value of the given
   * statistic for the given data source. This is used to calculate and display the percentage
   * results of values. either total number of sent mails for the data source or the total number of
   * unbounced mails for the data source, depending on the set calculation mode.
   *
   * @param pCalculationType
   *          The type of calculation used for the result percentage
   * @param pDataSource
   *          The data source for which the base should be retrieved
   * @return Gets the value which corresponds to 1 per cent for an entry with the value of the given
   *         statistic for the given data source, or 0 if the base amount is not positive.
   * @throws SQLException
   *           Thrown if the data cannot be retrieved from the database
   * @throws InternalServerException
   *           Thrown if the base amount cannot be retrieved
   */
  protected double getPercentageBase(ResultCalculationType pCalculationType,
    ReportDataSource pDataSource) throws SQLException, InternalServerException {
    double result;

    // Every calculation type other than PERCENTAGE_OF_SENT uses the unbounced count.
    if (pCalculationType == ResultCalculationType.PERCENTAGE_OF_SENT) {
      result = pDataSource.getTotalAmountOfSentMails();
    }
    else {
      result = pDataSource.getTotalAmountOfUnbouncedMails();
    }

    // Returns a multiplier rather than the base, e.g. 400 sent mails give 0.25, so a value of 30
    // shows as 7.5 %. A base of zero or less yields 0, so no division by zero occurs and
    // percentages show as 0.
    if (result > 0) {
      result = 100.0 / result;
    }
    else {
      result = 0.0;
    }

    return result;
  }

  @Override
  public boolean isPercentageResults() {
    return mPercentageResults;
  }

  @Override
  public boolean isUserWithEditRightViewingReport(HttpSession pSession) {
    Report report = Report.getReportForCurrentArea(pSession);
    User user = (User) pSession.getAttribute(User.SESSION_KEY);

    // Requires a logged-in user, a report ID of 0 or above and the EDIT_REPORT right; anything
    // else gives false.
    return (user != null && report.getReportID() > -1 && user.hasRightForReport(
      report.getReportID(), UserRightType.EDIT_REPORT));
  }

  @Override
  public DataSourceSortOrder getDisplaySortOrder(PreferencesUser pUser) {
    return ReportPreferencesForm.getDisplaySortOrder(pUser);
  }

  /**
   * Gets whether bounce info about the compared mails is available.
   *
   * @return whether bounce info about the compared mails is available.
   */
  public boolean ismBounceAccessPossible() {
    return mBounceAccessPossible;
  }

  /**
   * Checks whether the event data source list and time period of this result is the same as the one
   * of the given report.
   *
   * @param pReport
   *          The report to compare
   * @return Whether the event data source list and time period of this result is the same as the
   *         one of the given report.
   */
  public boolean hasSameDataSourcesAndTimePeriod(Report pReport) {
    // The data source lists are compared first; the period must then match at both the start and
    // the end.
    if (!Util.areObjectsEqual(mReportEventDataSources, pReport.getmEventDataSources())) {
      return false;
    }
    else {
      return Util.areObjectsEqual(pReport.getPeriodSettings().getReportResultPeriod().mZonedFrom,
        mResultPeriod.mZonedFrom)
        && Util.areObjectsEqual(pReport.getPeriodSettings().getReportResultPeriod().mZonedTo,
          mResultPeriod.mZonedTo);
    }
  }

  public ReportEventDataSource getEventDataSource(int pIndex) {
    // An index at or beyond the size gives null instead of an exception.
    if (pIndex < mReportEventDataSources.size()) {
      return mReportEventDataSources.get(pIndex);
    }
    return null;
  }

  public String toJSONString(HttpSession pSession) throws JSONException {
    return toJSON(pSession, null).toString();
  }

  public String toJSONString(HttpSession pSession, String pDataSourceID) throws JSONException {
    return toJSON(pSession, pDataSourceID).toString();
  }

  /**
   * Creates a JSON object containing the data source results which are requested to be exported.
   *
   * @param pSession
   *          The session to get all necessary information from
   * @param pDataSourceID
   *          If the results should only be prepared for a single (the selected) data source, this
   *          should be it's ID. null if all the data source results available should be prepared.
   * @return the generated JSON Object
   * @throws JSONException
   *           thrown if the data cannot be exported to JSON
   */
  protected abstract ReportCalculationResultJSONObject toJSON(HttpSession pSession,
    String pDataSourceID) throws JSONException;

  /**
   * Gets all the data source results that should be included in the export
   *
   * @param pDataSourceID
   *          If the result should only be prepared for a single (the selected) data source, this
   *          should be it's ID. null if all the visible data source results should be prepared.
   * @return all the results to be exported
   */
  protected Vector<ReportDataSourceResults> getResultsToExport(String pDataSourceID) {
    Vector<ReportDataSourceResults> results = new Vector<ReportDataSourceResults>();
    // Going through the overridden getter makes sure the display settings are applied before
    // exporting.
    TreeSet<ReportDataSourceResults> allResults = getEventDataSourceResults();

    if (allResults != null) {
      for (ReportDataSourceResults report : allResults) {
        // A requested ID is returned even if that data source is hidden; an unknown ID or no
        // results give an empty vector.
        if (pDataSourceID != null && pDataSourceID.equals(report.getDataSourceID())) {
          // we only need one data source, and we've found it
          results.add(report);
          break;
        }
        else if (pDataSourceID == null && mDisplaySettings.isDataSourceVisible(report
          .getDataSourceID())) {
          // the data source is not hidden and we want all the visible results
          results.add(report);
        }
      }
    }
    return results;
  }

  @Override
  public String getReportTitle(ResourceBundle pResourceBundle) {
    // The bundle is not used; the stored title is returned as is.
    return getmReportTitle();
  }

  @Override
  public String getReportTitleForInfoSheet(ResourceBundle pResourceBundle) {
    return getmReportTitle();
  }

  @Override
  public void createInfoSpreadsheet(SpreadsheetDocumentWriter pSpreadsheetWriter,
    HttpSession pSession) {
    // The selected data source row goes directly after the rows written by the writer; no row is
    // added if the ID matches no data source.
    int nextInfoRow = pSpreadsheetWriter.createInfoSpreadsheet(this);

    // add details on the selected data source (if one has been selected)
    String dsID = pSpreadsheetWriter.getDataSourceId();
    if (dsID != null) {
      for (ReportEventDataSource rds : mReportEventDataSources) {
        if (dsID.equals(rds.getmID())) {
          pSpreadsheetWriter.writeInfoRow(nextInfoRow,
            "reports/infoSpreadsheet.xls.label.selectedDataSource", rds.getmName());
          break;
        }
      }
    }
  }

  @Override
  public ZonedDateTime getExecutedAt(TimeZone pExecutionTimezone) {
    // The execution date is expressed in the zone of the period start; the passed time zone is not
    // consulted.
    return CalendarUtil.createZonedDateTime(getmExecutionDate(),
      TimeZone.getTimeZone(getPeriodFrom().getZone().getId()));
  }

  @Override
  public ZonedDateTime getPeriodFrom() {
    return getFrom();
  }

  @Override
  public ZonedDateTime getPeriodTo() {
    return getTo();
  }

}
