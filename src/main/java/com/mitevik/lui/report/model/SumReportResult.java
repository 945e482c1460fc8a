/*
 * Computes and presents a sum report: for each event data source, a total event count, an active
 * recipient count and a count of unbounced recipients, held in three maps keyed by data source id.
 * The first constructor fills those maps either from a supplied SumReportResultBuffer or by
 * running count queries against the events table. It then stores the figures in a new buffer
 * attached to the report, or discards the report's sum buffer when no period exists.
 * prepareResultsForDisplay chooses one map by metric and builds the sorted per-source results,
 * which the CSV zip download, the spreadsheet export and the JSON serialization read back together
 * with the maps.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import org.json.JSONException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SumReportResultBuffer;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.SingleValueDataSourceResults;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class holds results of a Sum Report.
 */
public class SumReportResult extends ReportCalculationResult implements SumReportResultInfoProvider {

  /**
   * True if unique tracking is supported for all event data sources
   */
  private boolean mUniqueCountSupportedForAllDataSources;

  /**
   * Total recipients count for each event data source (maps data source id to total count of non-bounced recipients).
   */
  private HashMap<String, Double> mTotalRecipientsCountsPerDataSource;

  /**
   * Active recipients count for each event data source (maps data source id to active count)
   */
  private HashMap<String, Double> mActiveRecipientsCountsPerDataSource;

  /**
   * Total event count for each event data source (maps data source id to total count)
   */
  private HashMap<String, Double> mTotalEventsCountsPerDataSource;


  /**
   * This flag is useful for the UI: it is <code>true</code> when the Engagement Rates Tab
   * with its detailed reporting of subscribers is available. It is currently
   * true if all the following statements are true:
   *
   * <ul>
   * <li>recipients are defined by a method which works for Hosted Object reporting (currently: jobs)
   * <li>the job has personal tracking
   * </ul>
   */
  private boolean mSubscriberDetailsForRateAvailable;


  /**
   * Creates a Sum Report calculation result with data from the provided report model.
   * This either calculates the sums using the passed SumReportResultBuffer
   * or - if null is passed - by at some effort querying the database and then buffering the results
   * in a new SumReportResultBuffer which is finally attached to the passed report model.
   * 
   * @param aReport the report to calculate results from
   * @param aDisplaySettings the display settings for the calculation results
   * @param aUser the current user
   * @param aAllowMultipleRecipientsForAutomaticMode passed on to the super class
   * @param aBuffer this is used instead of what is calculated here from the database
   * @param aSession the current session; <code>null</code> is acceptable but not recommended
   */
  public SumReportResult(ReportResultModel aReport,
                         ResultDisplaySettings aDisplaySettings,
                         User aUser,
                         boolean aAllowMultipleRecipientsForAutomaticMode,
                         SumReportResultBuffer aBuffer,
                         HttpSession aSession)
      throws SQLException,
             ListservConnection.NoListservDefinedException,
             InternalServerException,
             ReportResult.NoDataSourcesDefinedException
  {
    // The superclass receives the title, display settings, bounce access flag and event data
    // sources; it provides mReportEventDataSources and mResultPeriod, which the rest of this
    // constructor reads and fills.
    super(aReport.getReportTitle(),
          aDisplaySettings,
          aReport.isBounceAccessPossible(),
          aAllowMultipleRecipientsForAutomaticMode,
          aReport.getEventDataSources(),
          aUser);

    // Only a QuickReport carries a job, so for any other report type job and recipients stay null
    // and the subscriber-details flag below ends up false.
    MailJob job = null;
    if (aReport instanceof QuickReport) {
      job = ((QuickReport)aReport).getJob();
    }
    // The cast to Recipients is applied only when a job exists; without a job, recipients is left
    // null.
    Recipients recipients = job == null ? null : (Recipients) job.getmRecipients();

    // All database work runs inside the gatekeeper scope, and the connection is closed before the
    // gate is left because the inner resource block ends first.
    try (Gatekeeper gate = LUIMain.GATEKEEPER.enter()) {
      try (Connection dbCon = LUIMain.getMainDBConnection()) {
        // subscriber details are only available for hosted object sources with personal tracking
        mSubscriberDetailsForRateAvailable = job != null && recipients.getmSource().isHostedObjectSource() && job.getTrackingType() == TrackingType.PERSONAL;

        // A session, when present, decides the zone in preference to the user object; the chosen
        // zone is used both for converting buffered timestamps and for calculating the period.
        TimeZone preferredTimeZone   = null;
        if (aSession == null) {
          preferredTimeZone = TimeZoneUtil.getPreferredTimeZone(aUser);
        }
        else {
          preferredTimeZone = TimeZoneUtil.getPreferredTimeZone(aSession);
        }

        // These user preferences are needed only when the period has to be derived from the data
        // sources below.
        PreferencesUser user = PreferencesUser.getPreferences(aUser);



        // Set from and to fields in result period
        if (aBuffer != null) {
          // Buffered epoch-millisecond bounds are turned back into zoned times in the preferred
          // zone, so a buffered result is shown in the viewer's zone rather than the zone it was
          // computed in.
          mResultPeriod.mZonedFrom = ZonedDateTime.ofInstant(Instant.ofEpochMilli(aBuffer.getFromTimestamp()), ZoneId.of(preferredTimeZone.getID()));
          mResultPeriod.mZonedTo = ZonedDateTime.ofInstant(Instant.ofEpochMilli(aBuffer.getToTimestamp()), ZoneId.of(preferredTimeZone.getID()));
        }

        // Runs when no buffer was given, or when the period is still unset after reading the
        // buffer; the period is then derived from the event data sources and the report's period
        // settings.
        if (mResultPeriod.mZonedFrom == null || mResultPeriod.mZonedTo == null) {
          // calculate them from the event data sources
          if (mReportEventDataSources == null || mReportEventDataSources.isEmpty()) {
            // Without data sources there is nothing from which to derive a period, so construction
            // stops here; the finally block still marks the result complete.
            throw new ReportResult.NoDataSourcesDefinedException();
          }
          try {
            // Expected to set mResultPeriod.mZonedFrom and mZonedTo; if it leaves them null, the
            // query loop below skips every source and all counts stay at zero.
            calculateFromAndToFromEventDataSources(mReportEventDataSources.iterator(),
                                                   preferredTimeZone,
                                                   dbCon,
                                                   aReport.getPeriodSettings(),
                                                   user,
                                                   LoginAction.getLocale(aSession));
          }
          catch (NoDataAvailableForAutomaticReportPeriodException ex) {
            // A missing-data condition for an automatic period is reported to callers as the same
            // exception used for an empty data source list.
            throw new ReportResult.NoDataSourcesDefinedException();
          }
        }


        // initialize total event count and recipient count hashes
        mActiveRecipientsCountsPerDataSource  = new HashMap<>();
        mTotalRecipientsCountsPerDataSource   = new HashMap<>();
        mTotalEventsCountsPerDataSource       = new HashMap<>();
        // Every source id is seeded with 0 in all three maps, so the getters,
        // prepareResultsForDisplay and the exports find an entry for each source even when a query
        // is skipped or unique counting is off.
        for (ReportEventDataSource reds : mReportEventDataSources) {
          mActiveRecipientsCountsPerDataSource.put(reds.getmID(), 0D);
          mTotalRecipientsCountsPerDataSource.put(reds.getmID(), 0D);
          mTotalEventsCountsPerDataSource.put(reds.getmID(), 0D);
        }


        // actually calculate total event count and recipient count
        if (aBuffer != null) {
          // Logging happens only when a session exists, because the activity log is keyed by
          // session.
          if (aSession != null) LUIMain.sLogger.logSessionActivity(aSession, this, "Refreshing report result, using buffered result");
          // The unique-count flag comes from the buffer rather than the report, so a refreshed
          // result matches the figures that were stored.
          mUniqueCountSupportedForAllDataSources = aBuffer.isUniqueSumPossible();
          for (ReportEventDataSource reds : mReportEventDataSources) {
            // Assumes the buffer holds an entry for every current data source id; the three counts
            // are copied over the zero seeds.
            SumReportResultBuffer.SumReportDataSourceResultBuffer buf = aBuffer.getBuffer(reds.getmID());
            mTotalEventsCountsPerDataSource.put(reds.getmID(), buf.getTotalEventsCount());
            mTotalRecipientsCountsPerDataSource.put(reds.getmID(), buf.getTotalRecipientsCount());
            mActiveRecipientsCountsPerDataSource.put(reds.getmID(), buf.getActiveRecipientsCount());
          }
        }
        else {
          if (aSession != null) LUIMain.sLogger.logSessionActivity(aSession, this, "Refreshing report result, not using buffered result (this may take some time)");
          // The plugin supplies the database-specific COUNT DISTINCT expression used for the
          // active recipient query.
          SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
          // This flag decides whether active recipient counts are queried; when false, they remain
          // at the seeded 0.
          mUniqueCountSupportedForAllDataSources = aReport.isUniqueTrackingSupportedForAllDataSources();
          for (ReportEventDataSource reds : mReportEventDataSources) {
            // Without a start time there is no time window to bind, so the source keeps its zero
            // counts and no buffer is created later.
            if (mResultPeriod.mZonedFrom == null) {
              continue;
            }
            // Counting across all forward levels is only expected when unique counting is off,
            // since the active recipient query always restricts to forward_level is null.
            assert !reds.ismIncludeAllForwardLevels() || !mUniqueCountSupportedForAllDataSources;


            // EVENT TIMES
            long searchExpressionFrom = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
            // The upper bound is compared with a strict less-than, so one minute is added; for
            // example, a period ending at 1,000,000 ms is searched up to 1,060,000 ms exclusive.
            long searchExpressionTo = mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 1000L * 60;   // add a minute to the upper event_time limit


            // The link location fragment is appended directly after the click and share-icon
            // conditions in both SQL builders below.
            String linkLocationQueryFragment = getQueryFragmentFromLinkLocation(reds.getmLinkLocation(), "");


            // calculate the total recipient count
            mTotalRecipientsCountsPerDataSource.put(reds.getmID(), (double) reds.getTotalAmountOfUnbouncedMails());


            // retrieve the variant query fragment for multiple variants, if necessary
            String variantsQueryFragment = reds.getVariantConditionsForMultipleVariants();


            // Active recipients are counted only when every source supports unique tracking;
            // otherwise the seeded zero is what the getters and the exports show.
            if (mUniqueCountSupportedForAllDataSources) {
              // The list order must match the order in which getActiveRecipientsCountSQL emits its
              // event_type placeholders (open-up, click, action, forward, share, unsubscribe),
              // because the codes are bound by position. Subscribe events are not part of this
              // count.
              Vector<EventType> enabledEventsForActiveRecipientCalculation = new Vector<>();
              if (reds.ismUseOpenUpEvents()) {
                enabledEventsForActiveRecipientCalculation.add(EventType.OPEN_UP);
              }
              if (reds.ismUseClickEvents()) {
                enabledEventsForActiveRecipientCalculation.add(EventType.CLICK);
              }
              if (reds.ismUseActionEvents()) {
                enabledEventsForActiveRecipientCalculation.add(EventType.ACTION);
              }
              if (reds.ismUseForwardToFriendEvents()) {
                enabledEventsForActiveRecipientCalculation.add(EventType.EMAIL_FORWARD);
              }
              if (reds.ismUseShareIconClickEvents()) {
                enabledEventsForActiveRecipientCalculation.add(EventType.SOCIAL_SHARE);
              }
              if (reds.ismUseUnsubscribeEvents()) {
                enabledEventsForActiveRecipientCalculation.add(EventType.UNSUBSCRIBE);
              }
              double count = 0D;
              // The distinct-count expression covers recipient_id, job_ref and
              // content_variant_ref, with flags as given to the plugin.
              try (PreparedStatement pstmt = dbCon.prepareStatement(getActiveRecipientsCountSQL(reds,
                                                                                                linkLocationQueryFragment,
                                                                                                plugin.getCountDistinctString(new String[]{"recipient_id", "job_ref", "content_variant_ref"},
                                                                                                                              new boolean[]{true, false, false}
                                                                                                ),
                                                                                                variantsQueryFragment))) {
                // Parameters 1 and 2 are the event_time lower and upper bounds, the first two
                // placeholders in the statement.
                pstmt.setLong(1, searchExpressionFrom);
                pstmt.setLong(2, searchExpressionTo);
                // Binding continues from index 3 with the unwanted recipient ids, then the event
                // codes. If the id list held two entries and three event types were enabled, the
                // ids would take indexes 3 and 4 and the codes 5 to 7.
                int idx = 3;
                // One string is bound per list entry, so the IN-clause question marks built into
                // the SQL must have exactly as many placeholders as this list has entries.
                for (String unwantedRecipientID : UNWANTED_RECIPIENT_IDS_FOR_UNIQUE) {
                  pstmt.setString(idx++, unwantedRecipientID);
                }
                // Each enabled event type fills one event_type=? placeholder in the same order in
                // which the SQL builder appended them.
                for (EventType eventType : enabledEventsForActiveRecipientCalculation) {
                  pstmt.setByte(idx++, eventType.mCode);
                }
                ResultSet rs = pstmt.executeQuery();
                // A COUNT query returns exactly one row, so the value is read from the first
                // column of that row.
                rs.next();
                int countInt = rs.getInt(1);
                count = count + countInt;
              } // free DB stuff
              mActiveRecipientsCountsPerDataSource.put(reds.getmID(), count);
            }


            // This list differs from the active recipient list by also including subscribe events;
            // its order mirrors the placeholders emitted by getTotalCountSQL.
            Vector<EventType> enabledEventsForTotalEventCalculation = new Vector<>();
            if (reds.ismUseOpenUpEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.OPEN_UP);
            }
            if (reds.ismUseClickEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.CLICK);
            }
            if (reds.ismUseActionEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.ACTION);
            }
            if (reds.ismUseForwardToFriendEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.EMAIL_FORWARD);
            }
            if (reds.ismUseShareIconClickEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.SOCIAL_SHARE);
            }
            if (reds.ismUseSubscribeEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.SOCIAL_SUBSCRIBE);
            }
            if (reds.ismUseUnsubscribeEvents()) {
              enabledEventsForTotalEventCalculation.add(EventType.UNSUBSCRIBE);
            }

            // The count is kept as a double because all three maps store Double values; the query
            // result itself is read as an int.
            double count = 0;
            try (PreparedStatement pstmt = dbCon.prepareStatement(getTotalCountSQL(reds,
                                                                                   linkLocationQueryFragment,
                                                                                   variantsQueryFragment))) {
              pstmt.setLong(1, searchExpressionFrom);
              pstmt.setLong(2, searchExpressionTo);
              int idx = 3;
              // The unwanted recipient ids are bound only when getTotalCountSQL added the matching
              // NOT IN clause, that is when all forward levels are not included. Otherwise the
              // event codes start directly at index 3.
              if (!reds.ismIncludeAllForwardLevels()) {
                for (String unwantedRecipientID : UNWANTED_RECIPIENT_IDS_FOR_TOTAL) {
                  pstmt.setString(idx++, unwantedRecipientID);
                }
              }
              for (EventType eventType : enabledEventsForTotalEventCalculation) {
                pstmt.setByte(idx++, eventType.mCode);
              }
              // The ResultSet is not in the try header; it is released when its statement closes
              // at the end of the block.
              ResultSet rs = pstmt.executeQuery();
              rs.next();
              int countInt = rs.getInt(1);
              count = count + countInt;
            } // free DB resources
            // Overwrites the zero seed with this source's total event count.
            mTotalEventsCountsPerDataSource.put(reds.getmID(), count);
          }
        }
        // prepare the results so that they can be displayed
        prepareResultsForDisplay();

        // if we do have dates, but no existing buffer, create a SumReportResultBuffer with the data we just calculated
        if (aBuffer == null && mResultPeriod.mZonedFrom != null) {
          // The freshly computed counts and period bounds, stored as epoch milliseconds, together
          // with the execution date, are packed into a new buffer so that a later refresh can skip
          // the queries.
          aBuffer = new SumReportResultBuffer(dbCon,
                                              mReportEventDataSources,
                                              mUniqueCountSupportedForAllDataSources,
                                              mTotalEventsCountsPerDataSource,
                                              mActiveRecipientsCountsPerDataSource,
                                              mTotalRecipientsCountsPerDataSource,
                                              mResultPeriod.mZonedFrom.toInstant().toEpochMilli(),
                                              mResultPeriod.mZonedTo.toInstant().toEpochMilli(),
                                              getmExecutionDate());
        }

        // A buffer that was passed in is reattached as well, so the report always holds the buffer
        // matching this result.
        if (aBuffer != null) {
          // attach the buffer (which has been newly created or used) as the reports buffer (SumReportResultBuffer)
          aReport.setReportResultDataBuffer(aBuffer);
        }
        else {
          // This is reached only when no buffer was supplied and no period start exists; any stale
          // sum buffer is then removed from the report.
          aReport.discardReportResultBuffer(ReportType.SUM);
        }
      }
    }
    finally {
      // Runs even when an exception leaves the constructor, so the result is always flagged as
      // complete.
      markCompleteAndSuccessfull();
    }
  }


  /**
   * Builds the total event count statement. The placeholder order is: two event_time bounds, then
   * the unwanted recipient ids (only when forward levels are restricted), then one event_type
   * placeholder per enabled type in the order open-up, click, action, forward, share, subscribe,
   * unsubscribe.
   */
  @NotNull
  private String getTotalCountSQL(ReportEventDataSource reds, String linkLocationQueryFragment, String variantsQueryFragment) {
    StringBuilder statementStringBuilder = new StringBuilder();
    // The variants fragment is inserted as ready-made SQL with no parameters bound for it here.
    statementStringBuilder.append("select count(").append("job_ref").append(")").append(" from ").append(EventsTable.name()).append(" where event_time>=? and event_time<?").append(" and ").append(variantsQueryFragment);
    // When all forward levels are included, both the forward_level filter and the recipient
    // exclusion are left out, which is why the caller binds the recipient ids only in the other
    // case.
    if (!reds.ismIncludeAllForwardLevels()) {
      statementStringBuilder.append(" and forward_level is null")
                            .append(" and ").append("recipient_id").append(" not in (").append(IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL).append(')');
    }
    // The device filter is written as a literal byte code rather than a placeholder, so it does
    // not shift the parameter indexes. IGNORE adds no filter.
    EventDeviceType devicesToInclude = reds.getmDevicesToInclude();
    if (devicesToInclude != EventDeviceType.IGNORE) {
      statementStringBuilder.append(" and ").append(EventsTable.Col.DEVICE_TYPE.name()).append('=').append(devicesToInclude.mByteCode);
    }
    // Starting with the always-false 1=0 lets every enabled type be added as a plain " or "
    // clause. If no type is enabled, the condition stays false and the count is 0.
    statementStringBuilder.append(" and (1=0");
    if (reds.ismUseOpenUpEvents()) {
      statementStringBuilder.append(" or ").append("event_type").append("=?");
      // Open-up events are limited to the given media refs only when all forward levels are
      // included; otherwise xxxRefs is null and no url_ref filter is added. Because AND binds
      // tighter than OR, each url_ref filter applies only to its own event type.
      ZSocialMediaRefs[] xxxRefs = reds.ismIncludeAllForwardLevels() ? reds.getmOpenUpMediaRefs() : null;
            if (xxxRefs != null && xxxRefs.length != 0) {
        statementStringBuilder.append(" and ").append("url_ref").append(" in (")
                              .append(ReportDataSource.convertRefsToString(xxxRefs)).append(')');
      }
    }
    // Adds the click, action, forward and share-icon clauses shared with the active recipient
    // query, keeping their placeholder order identical in both statements.
    appendEventTypeLogic(reds, linkLocationQueryFragment, statementStringBuilder);
    // Subscribe clauses appear only in the total count, matching the subscribe event that only the
    // total event list binds.
    if (reds.ismUseSubscribeEvents()) {
      statementStringBuilder.append(" or ").append("event_type").append("=?");
      ZSocialMediaRefs[] xxxRefs = reds.getmSubscribeMediaRefs();
      if (xxxRefs != null && xxxRefs.length != 0) {
        statementStringBuilder.append(" and ").append("url_ref").append(" in (")
                              .append(ReportDataSource.convertRefsToString(xxxRefs)).append(')');
      }
    }
    if (reds.ismUseUnsubscribeEvents()) {
      statementStringBuilder.append(" or ").append("event_type").append("=?");
    }
    // Closes the parenthesis opened with 1=0, so the OR chain stays grouped and does not escape
    // the preceding AND filters.
    statementStringBuilder.append(')');
    return statementStringBuilder.toString();
  }

  /**
   * Builds the active recipient statement. The placeholder order is: two event_time bounds, the
   * unwanted recipient ids (always present here), then the event types open-up, click, action,
   * forward, share, unsubscribe.
   */
  @NotNull
  private String getActiveRecipientsCountSQL(ReportEventDataSource reds, String linkLocationQueryFragment, String countDistinctColumns, String variantsQueryFragment) {
    StringBuilder statementStringBuilder = new StringBuilder();
    statementStringBuilder.append("select ");
    statementStringBuilder.append(countDistinctColumns);
    statementStringBuilder.append(" from ");
    statementStringBuilder.append(EventsTable.name());
    statementStringBuilder.append(" where event_time>=? and event_time<?");
    statementStringBuilder.append(" and ");
    statementStringBuilder.append(variantsQueryFragment);
    statementStringBuilder.append(" and ");
    statementStringBuilder.append("recipient_id");
    statementStringBuilder.append(" not in (");
    statementStringBuilder.append(IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE);
    statementStringBuilder.append(')');
    // Unlike the total count, this statement always excludes forwarded events and always excludes
    // the unwanted recipient ids.
    statementStringBuilder.append(" and forward_level is null");
    EventDeviceType devicesToInclude = reds.getmDevicesToInclude();
    if (devicesToInclude != EventDeviceType.IGNORE) {
      statementStringBuilder.append(" and ").append(EventsTable.Col.DEVICE_TYPE.name()).append('=').append(devicesToInclude.mByteCode);
    }
    statementStringBuilder.append(" and (1=0");
    if (reds.ismUseOpenUpEvents()) {
      // An open-up counts toward active recipients only when its url_ref equals the e-mail
      // application ref; the media refs used by the total count are ignored here.
      statementStringBuilder.append(" or ").
          append("event_type").append("=? and ").
          append("url_ref").append("=").append(SocialMediaApplicationType.EMAIL.mRef);
    }
    // The shared clauses are placed between open-up and unsubscribe, the same position they take
    // in the total count statement.
    appendEventTypeLogic(reds, linkLocationQueryFragment, statementStringBuilder);
    if (reds.ismUseUnsubscribeEvents()) {
      statementStringBuilder.append(" or ").
          append("event_type").append("=?");
    }
    statementStringBuilder.append(')');
    return statementStringBuilder.toString();
  }

  /**
   * Appends the click, action, forward and share-icon OR clauses, each with one event_type
   * placeholder. Callers must bind the event codes in exactly this order.
   */
  private void appendEventTypeLogic(ReportEventDataSource reds, String linkLocationQueryFragment, StringBuilder aStringBuilder) {
    // The link location fragment is appended right after the click placeholder, so it narrows only
    // the click clause. A null or empty url ref array means all clicked links count.
    if (reds.ismUseClickEvents()) {
      aStringBuilder.append(" or ").append("event_type").append("=?");
      aStringBuilder.append(linkLocationQueryFragment);
      // The refs are written inline as text through convertRefsToString, so they add no
      // placeholders.
      int[] mURLRefs = reds.getmURLRefs();
            if (mURLRefs != null && mURLRefs.length != 0) {
        aStringBuilder.append(" and ").append("url_ref").append(" in (").append(ReportDataSource.convertRefsToString(mURLRefs)).append(')');
      }
    }
    if (reds.ismUseActionEvents()) {
      aStringBuilder.append(" or ").append("event_type").append("=?");
      int[] mActionIDs = reds.getmActionIDs();
            // Action events are narrowed by action ids, which are compared against the same
            // url_ref column.
            if (mActionIDs != null && mActionIDs.length != 0) {
        aStringBuilder.append(" and ").append("url_ref").append(" in (").append(ReportDataSource.convertRefsToString(mActionIDs)).append(')');
      }
    }
    if (reds.ismUseForwardToFriendEvents()) {
      aStringBuilder.append(" or ").append("event_type").append("=?");
    }
    // Share-icon clicks are also narrowed by the link location fragment, in the same way as
    // ordinary clicks.
    if (reds.ismUseShareIconClickEvents()) {
      aStringBuilder.append(" or ").append("event_type").append("=?");
      aStringBuilder.append(linkLocationQueryFragment);
      int[] xxxRefs = reds.getmShareIconClickMediaRefs();
            if (xxxRefs != null && xxxRefs.length != 0) {
        aStringBuilder.append(" and ").append("url_ref").append(" in (").append(ReportDataSource.convertRefsToString(xxxRefs)).append(')');
      }
    }
  }



  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------


  /**
   * Returns true if the details about subscribers for engagement rate calculations are available
   * In this case these details should be shown behind an "Engagement Rates" tab
   * @return as described
   */
  @Override
  public boolean isSubscriberDetailsForRateAvailable() {
    return mSubscriberDetailsForRateAvailable;
  }


  /**
   * Returns true if unique counts are supported. This can be used to display the unique counts or not.
   * @return as described
   */
  @Override
  public boolean isUniqueCountSupportedForAllDataSources() {
    return mUniqueCountSupportedForAllDataSources;
  }

  /**
   * This calculates and returns the preferred main metric of this result:
   * If unique counts are supported for all data sources, this will be the
   * user's preferred metric; if unique counts are not supported for all data sources, this
   * will always be TrackingReportsMainMetric.TOTAL_EVENTS_COUNT
   * @param aUser current user (PreferencesUser)
   * @return as described
   */
  @Override
  public TrackingReportsMainMetric getPreferredMainMetric(PreferencesUser aUser) {
    // When unique counts are unavailable, the user's preference is ignored, because active
    // recipient figures would only be the seeded zeros.
    if (isUniqueCountSupportedForAllDataSources()) {
      return ReportPreferencesForm.getPreferredTrackingReportsMainMetric(aUser);
    }
    else {
      return TrackingReportsMainMetric.TOTAL_EVENTS_COUNT;
    }
  }


  /**
   * Returns the total event count for the provided data source.
   * @param aDataSourceID id of an event data source
   * @return count for the provided data source
   */
  @Override
  public int getTotalEventsCount(String aDataSourceID) {
    Double count = mTotalEventsCountsPerDataSource.get(aDataSourceID);
    // An unknown id gives 0. The stored double is truncated toward zero by intValue, which leaves
    // whole-number counts unchanged.
    return count == null ? 0 : count.intValue();
  }


  /**
   * Returns the total recipient count for the provided data source.
   * @param aDataSourceID id of an event data source
   * @return total recipient count for the provided data source
   */
  @Override
  public int getTotalRecipientsCount(String aDataSourceID) {
    Double count = mTotalRecipientsCountsPerDataSource.get(aDataSourceID);
    return count == null ? 0 : count.intValue();
  }


  /**
   * Gets the stored active recipients count for the provided data source.
   * 
   * @param aDataSourceID id of an event data source
   * @return active recipients count for the provided data source
   */
  @Override
  public int getActiveRecipientsCount(String aDataSourceID) {
    // Like the other getters, an id that is not in the map yields 0 rather than an exception.
    Double rate = mActiveRecipientsCountsPerDataSource.get(aDataSourceID);
    return rate == null ? 0 : rate.intValue();
  }


  /**
   * Calculates the active recipients rate for the provided data source.
   * 
   * @param aDataSourceID id of an event data source
   * @return active recipients rate for the provided data source in %
   */
  @Override
  public double getActiveRecipientsPercentage(String aDataSourceID) {
    Double totalRecipientsCount = mTotalRecipientsCountsPerDataSource.get(aDataSourceID);
    // A zero or missing total returns 0; without this check, 0 active out of 0 total would give
    // NaN and any positive count would give infinity.
    if (totalRecipientsCount == null || totalRecipientsCount == 0) {
      return 0D;
    }
    else {
      Double activeRecipientsCount = mActiveRecipientsCountsPerDataSource.get(aDataSourceID);
      if (activeRecipientsCount == null) {
        activeRecipientsCount = 0D;
      }
      // The result is a percentage, not a fraction: 25 active out of 200 total gives 100 × 25 /
      // 200 = 12.5.
      return (100D * activeRecipientsCount) / totalRecipientsCount;
    }
  }

  /**
   * Prepares the result data structures in this object so that they can be shown in the GUI.
   * (Does not refresh buffers; assumes that all up-to-date information is available already).
   */
  @Override
  public void prepareResultsForDisplay() {
    // refresh the display settings
    mDisplaySettings.refresh(null, null);


    // Selects which map feeds the displayed values and whether they are shown as percentages.
    // Without unique counting, the total event count is forced whatever the display settings ask
    // for.
    HashMap<String, Double> countsToShow = null;
    if (!mUniqueCountSupportedForAllDataSources) {
      mPercentageResults = false;
      // force to show total events count
      countsToShow = mTotalEventsCountsPerDataSource;
    }
    else {
      // use the choosen metric
      TrackingReportsMainMetric metric = ((SumResultDisplaySettings) mDisplaySettings).getMainMetric();
      // The metric comes from the display settings, which are refreshed just above, so a changed
      // setting takes effect on the next call.
      switch (metric) {
        case TOTAL_EVENTS_COUNT:
          mPercentageResults = false;
          countsToShow = mTotalEventsCountsPerDataSource;
          break;

        case ACTIVE_RECIPIENTS_COUNT:
          mPercentageResults = false;
          countsToShow = mActiveRecipientsCountsPerDataSource;
          break;

        case ACTIVE_RECIPIENTS_PERCENTAGE:
          mPercentageResults = true;
          // The percentage map is built from the active-count keys; since the constructor seeds
          // all three maps with the same ids, every source receives a value.
          countsToShow = new HashMap<>();
          for (String dataSourceId : mActiveRecipientsCountsPerDataSource.keySet()) {
            countsToShow.put(dataSourceId, getActiveRecipientsPercentage(dataSourceId));
          }
          break;

        default:
          // A metric value not handled above stops preparation with an Error rather than showing
          // an empty result.
          throw new Error("Unknown calculation type");
      };
    }


    // store data in mEventDataSourceResults, sorted by the display sort order
    mEventDataSourceResults = new TreeSet<>((o1, o2) -> o1.compare(mDisplaySettings.getDisplaySortOrder(), isAccumulated(), o2));

    // The sorted set is rebuilt on each call. Each source's position i in the data source vector
    // is passed along with its id, name, colour, visibility and chosen value, and the comparator's
    // sort order and accumulation flag then decide where it appears. A TreeSet keeps only one of
    // any elements its comparator treats as equal.
    for (int i = 0; i < mReportEventDataSources.size(); i++) {
      ReportEventDataSource reds = mReportEventDataSources.elementAt(i);
      // The value comes from countsToShow, which is either one of the constructor's maps or the
      // percentage map, each holding every source id.
      SingleValueDataSourceResults result = new SingleValueDataSourceResults(i,
          reds.getmID(),
          reds.getmName(),
          reds.getmColor(),
          mDisplaySettings.isDataSourceVisible(reds.getmID()),
          countsToShow.get(reds.getmID()));
      mEventDataSourceResults.add(result);
    }
  }


  /**
   * Creates a SumReportResult from another one, copying relevant content
   * @param anOther to create a copy from
   */
  public SumReportResult(SumReportResult anOther) {
    // The superclass copy constructor copies the shared report state, including the data sources,
    // period and display results.
    super(anOther);

    this.mUniqueCountSupportedForAllDataSources = anOther.mUniqueCountSupportedForAllDataSources;
    this.mSubscriberDetailsForRateAvailable = anOther.mSubscriberDetailsForRateAvailable;

    if (anOther.mTotalEventsCountsPerDataSource != null) {
      // HashMap.clone gives a new map holding the same Double objects; since Double is immutable,
      // the copy's counts can be replaced without affecting the original. A null map stays null in
      // the copy.
      this.mTotalEventsCountsPerDataSource = (HashMap) anOther.mTotalEventsCountsPerDataSource.clone();
    }
    if (anOther.mTotalRecipientsCountsPerDataSource != null) {
      this.mTotalRecipientsCountsPerDataSource = (HashMap) anOther.mTotalRecipientsCountsPerDataSource.clone();
    }
    if (anOther.mActiveRecipientsCountsPerDataSource != null) {
      this.mActiveRecipientsCountsPerDataSource = (HashMap) anOther.mActiveRecipientsCountsPerDataSource.clone();
    }
    // A copy is complete as soon as it is built, because no queries are run for it.
    markCompleteAndSuccessfull();
  }



  /**
   * Creates a copy of this object and it copies relevant content
   * @return new object which is a copy of this one.
   */
  @Override
  public SumReportResult clone() {
    return new SumReportResult(this);
  }


  /**
   * Returns true if there as any event data source selected. This can be used to find out if reporting data is available in a report
   * @return as described
   */
  @Override
  public boolean hasEventDataSources() {
    return mReportEventDataSources != null && !mReportEventDataSources.isEmpty();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void writeDownloadableResult(ZipOutputStream aZipOutputStream, HttpServletRequest aRequest, boolean aFinalize) throws IOException {
    // Delegates with no data source filter, so every visible source is written.
    writeDownloadableResult(aZipOutputStream, aRequest, aFinalize, null);
  }

  /**
   * Writes a reports' data to the given zip output stream
   * @param aZipOutputStream         the zip output stream
   * @param aRequest                 the request
   * @param aFinalize                finalize zip stream
   * @param aFilteredDataSourceID    id of an event data source or <code>null</code>
   * @throws IOException if an unexpected error occurs
   */
  public void writeDownloadableResult(ZipOutputStream aZipOutputStream, HttpServletRequest aRequest, boolean aFinalize, String aFilteredDataSourceID) throws IOException {
    // The bundle chosen by the session locale supplies every label, file name and format used in
    // the zip entries.
    Locale locale = LoginAction.getLocale(aRequest.getSession());
    ResourceBundle bundle = LUIMain.getBundle(locale);
    // Use Locale.US to display the timezone name in English if the default bundle is in use
    Locale displayLocale = bundle == LUIMain.getDefaultBundle() ? Locale.US : locale;
    // The execution date is shown in the zone of the period start; without a period start it stays
    // null and its zone line in the readme is not written.
    ZonedDateTime executionDate = mResultPeriod.mZonedFrom == null ? null : CalendarUtil.createZonedDateTime(getmExecutionDate(), TimeZone.getTimeZone(mResultPeriod.mZonedFrom.getZone().getId()));

    boolean uniqueCountsSupported = isUniqueCountSupportedForAllDataSources();
    PreferencesUser user = PreferencesUser.getFromSession(aRequest.getSession());
    // This applies the same rule as getPreferredMainMetric, but reads the preferences from the
    // request session.
    TrackingReportsMainMetric preferredMainMetric = uniqueCountsSupported ? ReportPreferencesForm.getPreferredTrackingReportsMainMetric(user) : TrackingReportsMainMetric.TOTAL_EVENTS_COUNT;



    ZipEntry zipFileEntry = null;
    // Collects the header labels and all source names, so that the charset chosen for the CSV can
    // represent every string written to it.
    StringBuilder stringBuilderHelperToDetermineTheEncoding = new StringBuilder();
    stringBuilderHelperToDetermineTheEncoding.append(bundle.getString("reports/reportSum.label.dataSource"));
    switch (preferredMainMetric) {
      case TOTAL_EVENTS_COUNT:
        zipFileEntry = new ZipEntry(bundle.getString("reports/reportSum.msg.downloadInnerFilenameTotalEvents"));
        stringBuilderHelperToDetermineTheEncoding.append(bundle.getString("reports/reportSum.label.sumTotal"));
        break;
      case ACTIVE_RECIPIENTS_COUNT:
        zipFileEntry = new ZipEntry(bundle.getString("reports/reportSum.msg.downloadInnerFilenameActiveRecipientsCount"));
        stringBuilderHelperToDetermineTheEncoding.append(bundle.getString("reports/reportSum.label.activeRecipientsCount"));
        break;
      case ACTIVE_RECIPIENTS_PERCENTAGE:
        zipFileEntry = new ZipEntry(bundle.getString("reports/reportSum.msg.downloadInnerFilenameActiveRecipientsPercentage"));
        stringBuilderHelperToDetermineTheEncoding.append(bundle.getString("reports/reportSum.label.activeRecipientsPercentage"));
        break;
    }

    // The CSV entry is opened even when no rows follow; if the active map is empty, it stays empty
    // and the next putNextEntry closes it.
    aZipOutputStream.putNextEntry(zipFileEntry);


    // determine correct encoding to use, based on the surrogate string content
    if (mEventDataSourceResults != null) {
      for (ReportDataSourceResults eventDataSourceResult : mEventDataSourceResults) {
        stringBuilderHelperToDetermineTheEncoding.append(eventDataSourceResult.getName());
      }
    }
    // The charset is decided from the collected text before the writer is created, because the
    // OutputStreamWriter needs its encoding at construction.
    String encoding = LUIMain.findCharset(stringBuilderHelperToDetermineTheEncoding.toString(), true);



    // The active map is seeded for every data source, so it is empty only when the report has
    // none.
    if (!mActiveRecipientsCountsPerDataSource.isEmpty()) {
      // Line breaks are rewritten to the style detected for the client, and text is encoded in the
      // charset found above.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(aZipOutputStream, ServletUtil.determineClientLinebreak(aRequest)), encoding));
      pw.print("\"");
      pw.print(bundle.getString("reports/reportSum.label.dataSource"));
      pw.print("\",\"");
      // The header columns follow the metric: the preferred figure comes first, and the remaining
      // figures follow in the same order as the row values written below.
      switch (preferredMainMetric) {
        case TOTAL_EVENTS_COUNT:
          pw.print(bundle.getString("reports/reportSum.label.sumTotal"));
          if (uniqueCountsSupported) {
            pw.print("\",\"");
            pw.print(bundle.getString("reports/reportSum.label.activeRecipientsCount"));
            pw.print("\",\"");
            pw.print(bundle.getString("reports/reportSum.label.activeRecipientsPercentage"));
          }
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.totalRecipientsCount"));
          break;
        case ACTIVE_RECIPIENTS_COUNT:
          pw.print(bundle.getString("reports/reportSum.label.activeRecipientsCount"));
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.activeRecipientsPercentage"));
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.totalRecipientsCount"));
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.sumTotal"));
          break;
        case ACTIVE_RECIPIENTS_PERCENTAGE:
          pw.print(bundle.getString("reports/reportSum.label.activeRecipientsPercentage"));
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.totalRecipientsCount"));
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.activeRecipientsCount"));
          pw.print("\",\"");
          pw.print(bundle.getString("reports/reportSum.label.sumTotal"));
          break;
      }
      pw.println("\"");

      if (mEventDataSourceResults == null) {
        // do nothing if this is null
      }
      else {
        for (ReportDataSourceResults eventDataSourceResult : mEventDataSourceResults) {
          // With a filter id set, only the matching source is written; a null filter lets every
          // source through.
          if (aFilteredDataSourceID != null && !aFilteredDataSourceID.equals(eventDataSourceResult.getDataSourceID())) {
            // skip this one
            continue;
          }
          // Sources hidden in the display settings are left out of the download as they are on
          // screen.
          if (!mDisplaySettings.isDataSourceVisible(eventDataSourceResult.getDataSourceID())) {
            // skip this one
            continue;
          }
          pw.print("\"");
          pw.print(eventDataSourceResult.getName());
          pw.print("\",\"");

          // The column order must match the header branch above. Percentages are printed as raw
          // doubles followed by " %", for example "12.5 %".
          if (preferredMainMetric == TrackingReportsMainMetric.ACTIVE_RECIPIENTS_PERCENTAGE) {
            pw.print(getActiveRecipientsPercentage(eventDataSourceResult.getDataSourceID()));
            pw.print(" %");
            pw.print("\",\"");
            pw.print(getTotalRecipientsCount(eventDataSourceResult.getDataSourceID()));
            pw.print("\",\"");
            pw.print(getActiveRecipientsCount(eventDataSourceResult.getDataSourceID()));
            pw.print("\",\"");
            pw.print(getTotalEventsCount(eventDataSourceResult.getDataSourceID()));
          }
          else if (preferredMainMetric == TrackingReportsMainMetric.ACTIVE_RECIPIENTS_COUNT) {
            pw.print(getActiveRecipientsCount(eventDataSourceResult.getDataSourceID()));
            pw.print("\",\"");
            pw.print(getActiveRecipientsPercentage(eventDataSourceResult.getDataSourceID()));
            pw.print(" %");
            pw.print("\",\"");
            pw.print(getTotalRecipientsCount(eventDataSourceResult.getDataSourceID()));
            pw.print("\",\"");
            pw.print(getTotalEventsCount(eventDataSourceResult.getDataSourceID()));
          }
          else {
            // In the total-events layout, the first figure is the value already stored in the
            // display result, truncated to an int, rather than a fresh map lookup.
            pw.print((int) ((SingleValueDataSourceResults) eventDataSourceResult).mValue);
            if (uniqueCountsSupported) {
              pw.print("\",\"");
              pw.print(getActiveRecipientsCount(eventDataSourceResult.getDataSourceID()));
              pw.print("\",\"");
              pw.print(getActiveRecipientsPercentage(eventDataSourceResult.getDataSourceID()));
              pw.print(" %");
            }
            pw.print("\",\"");
            pw.print(getTotalRecipientsCount(eventDataSourceResult.getDataSourceID()));
          }
          pw.println("\"");
        }
      }
      // The writer is flushed but not closed, because the zip stream must stay open for closeEntry
      // and the readme entry that follows.
      pw.flush();
      aZipOutputStream.closeEntry();
    }


    // The readme file name also depends on the metric, so it pairs with the CSV entry written
    // above.
    switch (preferredMainMetric) {
      case TOTAL_EVENTS_COUNT:
        zipFileEntry = new ZipEntry(bundle.getString("reports/reportSum.msg.downloadReadmeFilenameTotalEvents"));
        break;
      case ACTIVE_RECIPIENTS_COUNT:
        zipFileEntry = new ZipEntry(bundle.getString("reports/reportSum.msg.downloadReadmeFilenameActiveRecipientsCount"));
        break;
      case ACTIVE_RECIPIENTS_PERCENTAGE:
        zipFileEntry = new ZipEntry(bundle.getString("reports/reportSum.msg.downloadReadmeFilenameActiveRecipientsPercentage"));
        break;
    }

    aZipOutputStream.putNextEntry(zipFileEntry);
    // The readme uses its own encoding from the bundle instead of the charset detected for the
    // CSV.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(aZipOutputStream, ServletUtil.determineClientLinebreak(aRequest)), bundle.getString("reports/reportSum.msg.downloadReadmeEncoding")));
    pw.print(bundle.getString("reports/reportSum.title.report"));
    pw.print(" ");
    pw.println(getmReportTitle());
    // The date pattern comes from the bundle. When no period start exists, the formatter keeps the
    // JVM default time zone.
    SimpleDateFormat fm = new SimpleDateFormat(bundle.getString("reports.msg.downloadDateFormat"));
    // Execution and period times are formatted in the zone of the period start, resolved through
    // the session.
    if (mResultPeriod.mZonedFrom != null) {
      fm.setTimeZone(TimeZoneUtil.getZoneForID(mResultPeriod.mZonedFrom.getZone().getId(), aRequest.getSession()));
    }
    pw.print(bundle.getString("reports/reportSum.label.executed"));
    pw.print(" ");
    pw.println(fm.format(new Date(getmExecutionDate())));
    pw.print(bundle.getString("reports/reportSum.title.reportType"));
    pw.print(": ");
    pw.println(bundle.getString("reports/reportSum.msg.type"));
    // The period line is written only when both bounds exist; otherwise the readme lists no time
    // period.
    if (mResultPeriod.mZonedFrom != null && mResultPeriod.mZonedTo != null) {
      pw.print(bundle.getString("reports/reportSum.title.timePeriod"));
      pw.print(": ");
      pw.print(bundle.getString("reports/reportSum.label.periodFrom"));
      pw.print(" ");
      pw.print(fm.format(Date.from(mResultPeriod.mZonedFrom.toInstant())));
      pw.print(" - ");
      pw.print(bundle.getString("reports/reportSum.label.periodTo"));
      pw.print(" ");
      pw.println(fm.format(Date.from(mResultPeriod.mZonedTo.toInstant())));
    }
    // The zone names are printed in English when the default bundle is in use, and in the session
    // locale otherwise.
    if (mResultPeriod.mZonedFrom != null && mResultPeriod.mZonedTo != null) {
      pw.println(bundle.getString("reports/reportSum.msg.downloadTimezoneInfo"));
      pw.print(bundle.getString("reports/reportSum.label.executed") + " ");
      pw.println(CalendarUtil.getTimezoneDisplayName(executionDate, TimeZone.LONG, displayLocale));
      pw.print(bundle.getString("reports/reportSum.label.periodFrom") + " ");
      pw.println(CalendarUtil.getTimezoneDisplayName(mResultPeriod.mZonedFrom, TimeZone.LONG, displayLocale));
      pw.print(bundle.getString("reports/reportSum.label.periodTo") + " ");
      pw.println(CalendarUtil.getTimezoneDisplayName(mResultPeriod.mZonedTo, TimeZone.LONG, displayLocale));
    }
    pw.print(bundle.getString("reports/reportSum.label.downloadEncoding"));
    pw.print(" ");
    pw.println(encoding);
    pw.println(bundle.getString("reports/reportSum.msg.downloadCSVProperties"));
    pw.flush();
    aZipOutputStream.closeEntry();
    // finish writes the zip's closing directory without closing the underlying stream. Callers
    // that add more entries pass false.
    if (aFinalize) {
      aZipOutputStream.finish();
    }
  }

  /**
   * @return ReportType.SUM
   */
  @Override
  public ReportType getReportType() {
    return ReportType.SUM;
  }

  /**
   * Returns the live map rather than a copy, so changes made through it alter this result's
   * counts.
   */
  public HashMap<String, Double> getActiveRecipientsCountsPerDataSource() {
    return mActiveRecipientsCountsPerDataSource;
  }


  // -----------------------------------------------------------------------------------------
  // delegation to mDisplaySettings
  // -----------------------------------------------------------------------------------------

  /** See description in ResultDisplaySettings */
  @Override
  public int getCountOfHiddenDataSources() {
    return mDisplaySettings.getCountOfHiddenDataSources();
  }

  /** See description in ResultDisplaySettings */
  @Override
  public boolean isDataSourceVisible(String aDataSourceID) {
    return mDisplaySettings.isDataSourceVisible(aDataSourceID);
  }

  /**
   * Returns a JSON serialization of this report result
   * @param aSession - the current user session
   * @param aFilteredDataSourceID - optional filtered data source ID
   * @return JSONObject representing this report result
   * @throws JSONException on error
   */
  @Override
  public ReportCalculationResultJSONObject toJSON(HttpSession aSession, String aFilteredDataSourceID) throws JSONException {
    LUIResources bundle = LUIMain.getBundle(aSession);
    PreferencesUser preferences = PreferencesUser.getFromSession(aSession);
    // Visibility is passed as a method reference, so the JSON object consults the current display
    // settings while it builds its output.
    return new SumReportResultJSONObject(preferences, bundle, aFilteredDataSourceID, getEventDataSourceResults(), getFrom(), getTo(), isPercentageResults(),
    mDisplaySettings::isDataSourceVisible,
    LUIMain.getNumberFormatter(aSession));
  }

  /**
   * Writes one sheet whose layout depends on the preferred metric, following the same rule as the
   * CSV download. Nothing is written when the result has no data sources.
   */
  @Override
  public void createDataSpreadsheet(SpreadsheetDocumentWriter aWriter, HttpSession aSession, LUIResources aBundle) throws SpreadsheetDocumentWriter.CellIndexOutOfBoundsException {
    // An empty active map means there are no data sources, so no sheet is created.
    if (mActiveRecipientsCountsPerDataSource.isEmpty()) {
      return; // do nothing
    }

    // Results are narrowed to the data source id that the writer carries.
    Vector<ReportDataSourceResults> results = getResultsToExport(aWriter.getDataSourceId());
    // Falls back to total events when unique counts are not supported, as in
    // getPreferredMainMetric.
    TrackingReportsMainMetric preferredMainMetric = mUniqueCountSupportedForAllDataSources ? ReportPreferencesForm.getPreferredTrackingReportsMainMetric(PreferencesUser.getFromSession(aSession)) : TrackingReportsMainMetric.TOTAL_EVENTS_COUNT;
    int rowIndex  = -1;
    int cellIndex = -1;
    switch (preferredMainMetric) {
      case TOTAL_EVENTS_COUNT:
        // The column count passed to the writer must match the header cells written below: 5
        // (name, total, active, rate, recipients) or 3 (name, total, recipients).
        int startColumns = isUniqueCountSupportedForAllDataSources() ? 5 : 3;
        rowIndex = aWriter.createDataSpreadsheet(this,
                                                 "reports/reportSum.xls.msg.sheetNameTotalEvents",
                                                 "reports/reportSum.xls.msg.reportTypeTotalEventsCount",
                                                 startColumns);

          // createDataSpreadsheet returns the header row index, and cells are counted from -1 so
          // that the first pre-increment writes column 0. The name column gets width 60 and the
          // number columns 20.
          cellIndex = -1;
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerDataSource", 60);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerTotalEventsCount", 20);
          if (isUniqueCountSupportedForAllDataSources()) {
            aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerActiveRecipientsCount", 20);
            aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerActiveRecipientsRate", 20);
          }
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerTotalRecipientsCount", 20);

        // Each result takes the row below the previous one, and its cells follow the header order.
        for (ReportDataSourceResults result : results) {
            rowIndex++;
            cellIndex = -1;
            aWriter.writeStringValue(rowIndex, ++cellIndex, result.getName());
            // As in the CSV, the total-events column uses the stored display value, truncated to
            // an int.
            aWriter.writeNumberValue(rowIndex, ++cellIndex, (int)((SingleValueDataSourceResults)result).mValue);
            if (isUniqueCountSupportedForAllDataSources()) {
              aWriter.writeNumberValue(rowIndex, ++cellIndex, getActiveRecipientsCount(result.getDataSourceID()));
              aWriter.writePercentageValue(rowIndex, ++cellIndex, getActiveRecipientsPercentage(result.getDataSourceID()));
            }
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getTotalRecipientsCount(result.getDataSourceID()));
          }
        break;

      case ACTIVE_RECIPIENTS_COUNT:
        // The active-count layout always has five columns, because this metric is chosen only when
        // unique counts are supported.
        rowIndex = aWriter.createDataSpreadsheet(this,
                                                 "reports/reportSum.xls.msg.sheetNameActiveRecipients",
                                                 "reports/reportSum.xls.msg.reportTypeActiveRecipientsCount",
                                                 5);
          cellIndex = -1;
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerDataSource", 60);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerActiveRecipientsCount", 20);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerActiveRecipientsRate", 20);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerTotalRecipientsCount", 20);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerTotalEventsCount", 20);
        for (ReportDataSourceResults result : results) {
            rowIndex++;
            cellIndex = -1;
            aWriter.writeStringValue(rowIndex, ++cellIndex, result.getName());
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getActiveRecipientsCount(result.getDataSourceID()));
            aWriter.writePercentageValue(rowIndex, ++cellIndex, getActiveRecipientsPercentage(result.getDataSourceID()));
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getTotalRecipientsCount(result.getDataSourceID()));
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getTotalEventsCount(result.getDataSourceID()));
          }
        break;

      case ACTIVE_RECIPIENTS_PERCENTAGE:
        // This uses the same sheet name as the active-count layout but a different report-type
        // key, and puts the rate in the first value column.
        rowIndex = aWriter.createDataSpreadsheet(this,
                                                 "reports/reportSum.xls.msg.sheetNameActiveRecipients",
                                                 "reports/reportSum.xls.msg.reportTypeActiveRecipientsRate",
                                                 5);
          cellIndex = -1;
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerDataSource", 60);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerActiveRecipientsRate", 20);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerTotalRecipientsCount", 20);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerActiveRecipientsCount", 20);
          aWriter.writeHeaderKey(rowIndex, ++cellIndex, "reports/reportSum.xls.msg.headerTotalEventsCount", 20);
        for (ReportDataSourceResults result : results) {
            rowIndex++;
            cellIndex = -1;
            aWriter.writeStringValue(rowIndex, ++cellIndex, result.getName());
            aWriter.writePercentageValue(rowIndex, ++cellIndex, getActiveRecipientsPercentage(result.getDataSourceID()));
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getTotalRecipientsCount(result.getDataSourceID()));
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getActiveRecipientsCount(result.getDataSourceID()));
            aWriter.writeNumberValue(rowIndex, ++cellIndex, getTotalEventsCount(result.getDataSourceID()));
          }
        break;
    }
  }
}
