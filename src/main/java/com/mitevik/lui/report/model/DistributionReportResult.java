/*
 * Computes a distribution report: for each configured event data source, the number of tracked
 * events in each time interval of the report period, plus optional per-forward-level counts. The
 * constructor first fixes the period, either from a passed buffer or from the data sources, and
 * splits it into interval borders under a cap of 1000 intervals. It then either reuses the
 * buffered counts, when the buffer's borders equal the new ones, or runs one grouped SQL query
 * over the events table and hands each result row to every matching source through updateCounts.
 * The counts maps and mIntervalBorders are shared by all later steps. prepareResultsForDisplay
 * turns the counts into the result objects that the CSV, JSON and spreadsheet exports then read.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.SVGReportResultPeriod;
import com.mitevik.lib.io.LinebreakFilterOutputStream;
import org.json.JSONException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.it019.DistributionReportResultBuffer;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.servlet.UnableToWriteServletResponseException;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Per-interval event counts keyed by data source ID, together with the interval layout they are
 * indexed by. isAccumulated returns true, so prepareResultsForDisplay calls accumulate() on every
 * result object it fills.
 */
public class DistributionReportResult extends ReportCalculationResult  implements DistributionReportResultInfoProvider {
    /**
     * Each array is allocated with mIntervalCount slots and indexed by the interval number that
     * the query's interval expression returns. getTotal and both exports read the first
     * mIntervalBorders.size() entries.
     */
    private HashMap<String, double[]> mEventCounts; // map contains intervalCount doubles under the dataSourceID string.
    /**
     * Stays null until buffered viral values are restored or getViralReachCounts first needs it.
     * Each vector is indexed by forward level and grows on demand, so a level seen only once still
     * gets a full array of mIntervalCount slots.
     */
    private HashMap<String, Vector<double[]>> mViralReachCounts; // map contains for each dataSourceID an elemcount-length vector - one vector element for each forward level.
    /**
     * Passed to the display settings on refresh and to the SVG period, so the chart shows the same
     * interval granularity that the counts were built with.
     */
    private ReportResultPeriod.IntervalSize mIntervalSize; // smallest interval size which creates an intervalCount <= 1000.
    /**
     * One more than the count the result period computes, leaving a slot for the period start that
     * is put in front of the border list.
     */
    private int mIntervalCount;
    /**
     * Epoch-millisecond borders: element 0 is the period start, inserted by the constructor,
     * followed by the right borders from the result period. The same vector is compared with the
     * buffer to decide on reuse, feeds the SQL interval expression, and gives the row timestamps
     * in both exports.
     */
    private Vector<Long> mIntervalBorders;

    /**
     * Builds the result in one pass: period, then intervals, then counts (reused or queried), then
     * display preparation and buffer bookkeeping. Missing data sources and too many intervals end
     * as a failed result, not as an exception. Any other error is recorded when a session exists
     * and is rethrown otherwise. The database connection is always undone and released in the
     * finally block.
     */
    public DistributionReportResult(ReportResultModelBase inBase, DistributionResultDisplaySettings inDisplaySettings, boolean inIncludeAllForwardLevels, DistributionReportResultBuffer inBuffer, HttpSession inSession,
                                    User inUser, TimeZone inTimeZone, Locale inLocale) throws SQLException, ListservConnection.NoListservDefinedException, InternalServerException {
        super(
                inBase.getReportTitle(),
                inDisplaySettings,
                inBase.isBounceAccessPossible(),
                inIncludeAllForwardLevels,
                inBase.getEventDataSources(),
                inUser
        );

        // determine period dates
        Connection connection = null;
        // The gatekeeper entry is held for the whole computation and is released when this try
        // block exits, normally or by exception.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
            // Starts as the passed buffer, so that a reused result is stored back on inBase. A
            // recalculation replaces it with a fresh buffer built from the new counts.
            DistributionReportResultBuffer buffer = inBuffer;
            PreferencesUser pref = mDisplaySettings.getPreferences();
            // With a buffer, both period endpoints come from its stored timestamps, converted into
            // the requested time zone, and no connection is needed yet.
            if (inBuffer != null) {
                mResultPeriod.mZonedFrom = CalendarUtil.createZonedDateTime(inBuffer.getFromTimestamp(), inTimeZone);
                mResultPeriod.mZonedTo = CalendarUtil.createZonedDateTime(inBuffer.getToTimestamp(), inTimeZone);
            } else {
                connection = LUIMain.getMainDBConnection();

                // Without sources no period can be derived from event data. The exception is
                // caught below and ends as a failed result.
                if (mReportEventDataSources == null || mReportEventDataSources.isEmpty()) {
                    throw new ReportResult.NoDataSourcesDefinedException();
                }
                try {
                    // An automatic period that finds no data is reported the same way as having no
                    // sources at all.
                    calculateFromAndToFromEventDataSources(mReportEventDataSources.iterator(), inTimeZone, connection, inBase.getPeriodSettings(), pref, inLocale);
                } catch (NoDataAvailableForAutomaticReportPeriodException e) {
                    throw new ReportResult.NoDataSourcesDefinedException();
                }
                assert (mResultPeriod.mZonedFrom != null);
            }
            try {
                // Picks the smallest interval size whose interval count stays within the cap of
                // 1000, the same limit quoted in the error message below.
                ReportResultPeriod.IntervalSize smallestIntervalSize =
                        mResultPeriod.calculateSmallestPossibleIntervalSize(
                                pref,
                                inLocale,
                                null,
                                1000);
                // The extra slot matches the period start prepended to the borders. For example, a
                // computed count of 24 gives every counts array 25 slots.
                mIntervalCount = mResultPeriod.calculateIntervalCount(smallestIntervalSize, pref, inLocale, 1000) + 1;
                mIntervalSize = smallestIntervalSize;
                mIntervalBorders = mResultPeriod.calculateRightIntervalBorders(pref, inLocale, mIntervalSize, 1000);
                // Putting the period start at index 0 makes the borders cover the whole period,
                // from its start to each right border. The interval expression and
                // getRightIntervalBorder(0) therefore both see the start itself.
                mIntervalBorders.add(0, mResultPeriod.mZonedFrom.toInstant().toEpochMilli());
            } catch (ReportResultPeriod.TooManyIntervalsException e) {
                LUIResources lRes = LUIMain.getBundle(inSession);
                // The limit shown to the user is formatted with the session's number formatter, so
                // it matches the user's locale.
                throw new ReportResult.ReportResultCreationException(lRes, "reports.err.tooManyIntervals", LUIMain.getNumberFormatter(inSession).format(1000L));
            }

            // ############################ construct event interval counts and viral reach interval counts ############################
            if (connection == null) {
                // The buffer path skipped the earlier lookup, so the connection is obtained here.
                // Both paths then prepare it, and the finally block undoes the preparation and
                // releases it.
                connection = LUIMain.getMainDBConnection();
            }
            // This preparation is undone in the finally block on the same connection object.
            LUIMain.getMainDBPlugin().prepareConnectionForSafeQueryOnEventsTable(connection);

            mEventCounts = new HashMap<>();
            // Reuse happens only when the buffered borders equal the ones just computed. A change
            // of period or interval size gives different borders and forces a full recalculation.
            if (inBuffer != null && Util.areObjectsEqual(inBuffer.getIntervalBorders(), mIntervalBorders)) {
                // ------------------------------ reuse buffered result ------------------------------
                if (inSession != null) {
                    LUIMain.sLogger.logSessionActivity(inSession, this, "Refreshing report result, using buffered result");
                }
                for (ReportEventDataSource lEventDataSource : mReportEventDataSources) {
                    // The buffer is looked up per current source ID, so it must hold an entry for
                    // every source in mReportEventDataSources.
                    DistributionReportResultBuffer.DistributionReportDataSourceResultBuffer lReportDataBuffer = inBuffer.getBuffer(lEventDataSource.getmID());
                    mEventCounts.put(lEventDataSource.getmID(), lReportDataBuffer.getResultsPerReportInterval());
                    // Viral reach values are restored only for sources that include all forward
                    // levels. The map is created lazily, so it stays null when no source supplies
                    // any.
                    if (lEventDataSource.ismIncludeAllForwardLevels()) {
                        Vector lViralReachCounts = lReportDataBuffer.getViralReachResultsPerReportInterval();
                        if (lViralReachCounts != null) {
                            if (mViralReachCounts == null) {
                                mViralReachCounts = new HashMap<>();
                            }
                            mViralReachCounts.put(lEventDataSource.getmID(), lViralReachCounts);
                        }
                    }
                }
            } else {
                // ------------------------------ recalculate result ------------------------------
                if (inSession != null) {
                    LUIMain.sLogger.logSessionActivity(inSession, this, "Refreshing report result, not using buffered result (this may take some time)");
                }
                if (!mReportEventDataSources.isEmpty()) {
                    // The loop decides whether every source can share one combined condition. That
                    // requires a single job with identical variants, one link location across all
                    // click and share sources, one forward-level setting and one device selection.
                    // The first difference found sets this to false and leaves the loop.
                    boolean lSameJobAndVariantSelected = true;
                    int lJobRef = -1;
                    int[] lVariantRefs = null;
                    TrackedLinkLocationType lLinkLocation = null;
                    boolean lLinkLocationInitialized = false;
                    Boolean lIncludeAllForwardLevels = null;
                    EventDeviceType lDevices = null;
                    for (ReportEventDataSource lCurrentSource : mReportEventDataSources) {
                        // Sources with null job refs skip the job check but still take part in the
                        // link location, forward level and device checks.
                        int[] lJobRefs = lCurrentSource.getSelectedJobRefs();
                        HashMap<Integer, int[]> lVariantRefsHash = lCurrentSource.getmSelectedVariants();

                        // determine whether only one job and only one or all variants of one job are selected
                        if (lJobRefs != null) {
                            if (lJobRefs.length > 1) {
                                // more than one job -> combinedQueryStatement is not possible
                                lSameJobAndVariantSelected = false;
                                break;
                            }
                            int lCurrentJobRef = lJobRefs[0];
                            // The variant array may be null. Arrays.equals treats two nulls as
                            // equal and a null versus a non-null array as different.
                            int[] lCurrentVariantRefs = lVariantRefsHash.get(lCurrentJobRef);
                            // -1 marks that no job has been remembered yet.
                            if (lJobRef == -1) {
                                // first job iteration: remember current job id and the corresponding variant ids
                                lJobRef = lCurrentJobRef;
                                lVariantRefs = lCurrentVariantRefs;
                            } else if (lCurrentJobRef != lJobRef || !Arrays.equals(lCurrentVariantRefs, lVariantRefs)) {
                                // not the same job or not the same variants -> combinedQueryStatement is not possible
                                lSameJobAndVariantSelected = false;
                                break;
                            }
                        }
                        // determine if the same link location is selected
                        if (lCurrentSource.ismUseClickEvents() || lCurrentSource.ismUseShareIconClickEvents()) {
                            // A separate flag is needed because null is itself a valid link
                            // location, meaning any body type in updateCounts, so null cannot mark
                            // the unset state.
                            if (!lLinkLocationInitialized) {
                                lLinkLocationInitialized = true;
                                lLinkLocation = lCurrentSource.getmLinkLocation();
                            } else if (lLinkLocation != lCurrentSource.getmLinkLocation()) {
                                lSameJobAndVariantSelected = false;
                                break;
                            }
                        }
                        // determine if all forward levels are included for all or no sources
                        if (lIncludeAllForwardLevels == null) {
                            // A null Boolean marks that no source has been seen yet. The first
                            // source's setting becomes the value the others are compared with.
                            lIncludeAllForwardLevels = lCurrentSource.ismIncludeAllForwardLevels();
                        } else if (lIncludeAllForwardLevels.booleanValue() != lCurrentSource.ismIncludeAllForwardLevels()) {
                            // not all sources have same setting -> same logic is not possible
                            lSameJobAndVariantSelected = false;
                            break;
                        }
                        // determine if the same devices are selected
                        if (lDevices == null) {
                            // The first source's device selection becomes the value that every
                            // later source must equal.
                            lDevices = lCurrentSource.getmDevicesToInclude();
                        } else if (lDevices != lCurrentSource.getmDevicesToInclude()) {
                            lSameJobAndVariantSelected = false;
                            break;
                        }
                    } // end for

                    // The text collected here becomes the parenthesised filter of the where
                    // clause. Whichever branch runs below fills it.
                    StringBuilder lCondition = new StringBuilder();

                    // Combined path: one variant condition taken from the first source is ANDed
                    // with an OR of the union of event types and refs over all sources. The SQL
                    // may therefore return rows that some sources do not want, and updateCounts
                    // removes those per source.
                    if (lSameJobAndVariantSelected) {
                        // collect conditions of different event sources using the same logic
                        ReportEventDataSource lFirstSource = mReportEventDataSources.elementAt(0);
                        // The first source's variant condition stands for all sources, because the
                        // loop above checked that they share job and variants. A null condition
                        // leaves the type conditions out entirely.
                        String lConditionStatement = lFirstSource == null ? null : lFirstSource.getVariantConditionsForMultipleVariants();
                        if (lConditionStatement != null) {
                            lCondition.append(lConditionStatement);
                            // This parenthesis is closed after the last event type clause, keeping
                            // the OR alternatives apart from the variant condition.
                            lCondition.append(" and (");

                            // determine involved event types
                            boolean lAnyForwardToFriendEventSelected = false;
                            // The "all" flags become true when a source selects a type with a null
                            // ref array, meaning every ref. After that, later sources' refs for
                            // that type are no longer collected, because the url_ref filter for it
                            // is dropped.
                            boolean lAnyUnsubscribeEventSelected = false;
                            boolean lAllOpenUpsSelected = false;
                            boolean lAllClicksSelected = false;
                            boolean lAllSharesSelected = false;
                            boolean lAllSubscribesSelected = false;
                            boolean lAllActionsSelected = false;
                            // The sets remove duplicate refs and keep them sorted. Sources with
                            // click refs {5,2} and {2,7} together contribute 2, 5 and 7 once each.
                            TreeSet<Integer> lOpenUpRefs = new TreeSet<>();
                            TreeSet<Integer> lClickRefs = new TreeSet<>();
                            TreeSet<Integer> lSocialSubscribeRefs = new TreeSet<>();
                            TreeSet<Integer> lSocialShareRefs = new TreeSet<>();
                            TreeSet<Integer> lActionRefs = new TreeSet<>();
                            for (ReportEventDataSource lCurrentEventDataSource : mReportEventDataSources) {
                                // initialize datastructure
                                mEventCounts.put(lCurrentEventDataSource.getmID(), new double[mIntervalCount]);

                                // determine which event types are useed
                                lAnyForwardToFriendEventSelected |= lCurrentEventDataSource.ismUseForwardToFriendEvents();
                                // Forward and unsubscribe events carry no ref selection, so the OR
                                // across sources is all that is needed.
                                lAnyUnsubscribeEventSelected |= lCurrentEventDataSource.ismUseUnsubscribeEvents();
                                if (lCurrentEventDataSource.ismUseOpenUpEvents() && !lAllOpenUpsSelected) {
                                    ZSocialMediaRefs[] lSelectedRefs = lCurrentEventDataSource.getmOpenUpMediaRefs();
                                    if (lSelectedRefs == null) {
                                        lAllOpenUpsSelected = true;
                                    } else {
                                        for (ZSocialMediaRefs lRef : lSelectedRefs) {
                                            // The refs of each selected media ref object are
                                            // merged into the shared set.
                                            lRef.addToCollection(lOpenUpRefs);
                                        }
                                    }
                                }
                                if (lCurrentEventDataSource.ismUseClickEvents() && !lAllClicksSelected) {
                                    int[] lSelectedRefs = lCurrentEventDataSource.getmURLRefs();
                                    if (lSelectedRefs == null) {
                                        lAllClicksSelected = true;
                                    } else {
                                        for (int ref : lSelectedRefs) {
                                            lClickRefs.add(ref);
                                        }
                                    }
                                }
                                if (lCurrentEventDataSource.ismUseShareIconClickEvents() && !lAllSharesSelected) {
                                    int[] lSelectedRefs = lCurrentEventDataSource.getmShareIconClickMediaRefs();
                                    if (lSelectedRefs == null) {
                                        lAllSharesSelected = true;
                                    } else {
                                        for (int ref : lSelectedRefs) {
                                            lSocialShareRefs.add(ref);
                                        }
                                    }
                                }
                                if (lCurrentEventDataSource.ismUseSubscribeEvents() && !lAllSubscribesSelected) {
                                    ZSocialMediaRefs[] lSelectedRefs = lCurrentEventDataSource.getmSubscribeMediaRefs();
                                    if (lSelectedRefs == null) {
                                        lAllSubscribesSelected = true;
                                    } else {
                                        for (ZSocialMediaRefs lRef : lSelectedRefs) {
                                            lRef.addToCollection(lSocialSubscribeRefs);
                                        }
                                    }
                                }

                                if (lCurrentEventDataSource.ismUseActionEvents() && !lAllActionsSelected) {
                                    int[] lActionIDS = lCurrentEventDataSource.getmActionIDs();
                                    if (lActionIDS == null) {
                                        lAllActionsSelected = true;
                                    } else {
                                        for (int actionId : lActionIDS) {
                                            lActionRefs.add(actionId);
                                        }
                                    }
                                }
                            }
                            // determine which conditions to set
                            boolean lNeedOr = false;
                            // Each block adds "event_type=X", optionally restricted by url_ref,
                            // and lNeedOr says whether " or " must come first. For example, all
                            // opens plus clicks {4,9} give "event_type=<open> or
                            // event_type=<click> and url_ref in (4,9)". Because AND binds tighter
                            // than OR, each ref list stays with its own event type.
                            if (lAllOpenUpsSelected || !lOpenUpRefs.isEmpty()) {
                                lCondition.append("event_type=").append(EventType.OPEN_UP.mCode);
                                if (!lAllOpenUpsSelected) {
                                    lCondition.append(" and url_ref in (").append(Util.collectionToSeparatedList(lOpenUpRefs, ",")).append(')');
                                }
                                lNeedOr = true;
                            }
                            if (lAllClicksSelected || !lClickRefs.isEmpty()) {
                                if (lNeedOr) {
                                    lCondition.append(" or ");
                                }
                                lCondition.append("event_type=").append(EventType.CLICK.mCode);
                                // The link location taken by the check loop from the first click
                                // or share source holds for all click and share sources, because
                                // the check loop above broke out whenever two of them differed.
                                // Body type 3 means HTML, and 1 or 2 means plain, matching the
                                // test in updateCounts.
                                TrackedLinkLocationType lLocation = lLinkLocation;
                                // Any other location value, including null, gives an empty clause,
                                // leaving click rows unrestricted by body type.
                                String lLinkLocationClause =
                                        (lLocation == TrackedLinkLocationType.HTML) ?
                                                " and e.body_type=3" :
                                                (lLocation == TrackedLinkLocationType.PLAIN) ?
                                                        " and (e.body_type=2 or e.body_type=1)" :
                                                        "";
                                lCondition.append(lLinkLocationClause);

                                if (!lAllClicksSelected) {
                                    lCondition.append(" and url_ref in (").append(Util.collectionToSeparatedList(lClickRefs, ",")).append(')');
                                }
                                lNeedOr = true;
                            }
                            // Action IDs are matched against the url_ref column, the same column
                            // updateCounts compares them with.
                            if (lAllActionsSelected || !lActionRefs.isEmpty()) {
                                if (lNeedOr) {
                                    lCondition.append(" or ");
                                }
                                lCondition.append("event_type=").append(EventType.ACTION.mCode);
                                if (!lAllActionsSelected) {
                                    lCondition.append(" and url_ref in (").append(Util.collectionToSeparatedList(lActionRefs, ",")).append(')');
                                }
                                lNeedOr = true;
                            }
                            if (lAnyForwardToFriendEventSelected) {
                                if (lNeedOr) {
                                    lCondition.append(" or ");
                                }
                                lCondition.append("event_type=").append(EventType.EMAIL_FORWARD.mCode);
                                lNeedOr = true;
                            }
                            if (lAllSharesSelected || !lSocialShareRefs.isEmpty()) {
                                if (lNeedOr) {
                                    lCondition.append(" or ");
                                }
                                lCondition.append("event_type=").append(EventType.SOCIAL_SHARE.mCode);
                                // Share rows take the same link location as clicks, which the
                                // check loop proved is shared by all click and share sources.
                                TrackedLinkLocationType lLocation = lLinkLocation;
                                String lLinkLocationClause =
                                        (lLocation == TrackedLinkLocationType.HTML) ?
                                                " and e.body_type=3" :
                                                (lLocation == TrackedLinkLocationType.PLAIN) ?
                                                        " and (e.body_type=2 or e.body_type=1)" :
                                                        "";
                                lCondition.append(lLinkLocationClause);

                                if (!lAllSharesSelected) {
                                    lCondition.append(" and url_ref in (").append(Util.collectionToSeparatedList(lSocialShareRefs, ",")).append(')');
                                }
                                lNeedOr = true;
                            }
                            // No body-type clause is added for subscribes here, although
                            // updateCounts still filters subscribe rows by link location.
                            if (lAllSubscribesSelected || !lSocialSubscribeRefs.isEmpty()) {
                                if (lNeedOr) {
                                    lCondition.append(" or ");
                                }
                                lCondition.append("event_type=").append(EventType.SOCIAL_SUBSCRIBE.mCode);
                                if (!lAllSubscribesSelected) {
                                    lCondition.append(" and url_ref in (").append(Util.collectionToSeparatedList(lSocialSubscribeRefs, ",")).append(')');
                                }
                                lNeedOr = true;
                            }
                            if (lAnyUnsubscribeEventSelected) {
                                if (lNeedOr) {
                                    lCondition.append(" or ");
                                }
                                lCondition.append("event_type=").append(EventType.UNSUBSCRIBE.mCode);
                            }
                            lCondition.append(')');

                            // The check loop ran over a non-empty list without breaking, so the
                            // first source set this value and unboxing it is fine. Only one set of
                            // recipient placeholders appears in the combined condition, and the
                            // binding loop stops after one set to match.
                            if (!lIncludeAllForwardLevels) {
                                // in-clause for unwanted events has only to be added when not all forward levels should be included
                                lCondition.append(" and forward_level is null and recipient_id not in (").append(
                                        IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL
                                ).append(')');
                            }
                        }
                        // The first source's device stands for all sources, since the check loop
                        // required equal device selections. IGNORE means no device restriction is
                        // added.
                        EventDeviceType lDevice = lFirstSource == null ? null : lFirstSource.getmDevicesToInclude();
                        if (lCondition != null && lDevice != null && lDevice != EventDeviceType.IGNORE) {
                            lCondition.append(" and ").append(EventsTable.Col.DEVICE_TYPE.name()).
                                    append('=').append(lDevice.mByteCode).append(' ');
                        }
                    } else {
                        // collect conditions of different event sources using ORs
                        for (ReportEventDataSource lCurrentEventDataSource : mReportEventDataSources) {
                            // initialize datastructure
                            mEventCounts.put(lCurrentEventDataSource.getmID(), new double[mIntervalCount]);
                            // Separate path: each source contributes a full conjunction of
                            // variant, device, types and forward-level parts, joined by " or ".
                            // Since AND binds tighter than OR, each source's parts stay grouped
                            // together.
                            appendNonTrivialConditionLogic(lCondition, lCurrentEventDataSource, lCurrentEventDataSource.getVariantConditionsForMultipleVariants());
                        }
                    }

                    // --------------------- execute combined query on all data sources ---------------------
                    if (mResultPeriod.mZonedFrom != null) {
                        // When no source wants forward levels, every row's level is treated as 0
                        // below. The level filter in the row loop then never skips a row and no
                        // viral arrays are built.
                        boolean lAtLeastOneSourceWithIncludeAllForwardLevels = false;
                        for (ReportEventDataSource lCurrentEventDataSource : mReportEventDataSources) {
                            if (lCurrentEventDataSource.ismIncludeAllForwardLevels()) {
                                lAtLeastOneSourceWithIncludeAllForwardLevels = true;
                                break;
                            }
                        }

                        // Builds an SQL expression over event_time that yields an interval number
                        // for the borders from index 0 to size-1. Its column value becomes
                        // lIntervalNr, the index into the counts arrays.
                        String lEventIntervalTree = ZReportPeriodIntervalTreeNode.buildIntervalTree(mIntervalBorders, 0, mIntervalBorders.size()-1, "event_time").toString();

                        // An empty condition skips the query. The counts arrays keep their zeros
                        // and a buffer is still created from them.
                        if (!lCondition.isEmpty()) {

                            // These indexes follow the select list: the count comes first, then
                            // the seven group-by columns in their order, then the interval
                            // expression. Reordering lGroupBy requires changing these indexes too.
                            int lTotalCountColumnIdx = 1;
                            int lJobRefColumnIdx = 2;
                            int lVariantRefColumnIdx = 3;
                            int lEventTypeColumnIdx = 4;
                            int lBodyTypeColumnIdx = 5;
                            int lURLRefColumnIdx = 6;
                            int lForwardLevelColumnIdx = 7;
                            int lDeviceTypeColumnIdx = 8;
                            int lIntervalRefColumnIdx = 9;
                            StringBuilder lGroupBy = new StringBuilder();
                            lGroupBy.append(EventsTable.Col.JOB_REF.name()).append(',');
                            lGroupBy.append(EventsTable.Col.CONTENT_VARIANT_REF.name()).append(',');
                            lGroupBy.append(EventsTable.Col.EVENT_TYPE.name()).append(',');
                            lGroupBy.append(EventsTable.Col.BODY_TYPE.name()).append(',');
                            lGroupBy.append(EventsTable.Col.URL_REF.name()).append(',');
                            lGroupBy.append(EventsTable.Col.FORWARD_LEVEL.name()).append(',');
                            lGroupBy.append(EventsTable.Col.DEVICE_TYPE.name());

                            // Counts events grouped by job, variant, event type, body type, url
                            // ref, forward level and device, and by interval when there is more
                            // than one border. The only time bound in the SQL is the upper limit
                            // at parameter 1.
                            try (PreparedStatement lStmt = connection.prepareStatement(
                                    "select count(job_ref), " +
                                            lGroupBy + ", " +
                                            lEventIntervalTree +
                                            " from " + EventsTable.name() + " e where " +
                                            "event_time < ? and (" + lCondition + ") group by " +
                                            lGroupBy + (mIntervalBorders.size() == 1 ? "" : ", " + lEventIntervalTree)
                            )) {
                                // JDBC parameters start at 1. The time bound comes first, then the
                                // recipient placeholders in the same source order in which the
                                // conditions were appended.
                                int lAnzahlParameter = 1;
                                // The upper bound is the period end plus 60000 ms, one minute. A
                                // period ending at 12:00:00.000 therefore includes events up to
                                // just before 12:01:00.000.
                                lStmt.setLong(lAnzahlParameter++, mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 60000L);
                                // In the separate path each source without all forward levels
                                // added one in-clause, so one full placeholder set is bound per
                                // such source. In the combined path only one set is bound.
                                for (ReportEventDataSource lCurrentEventDataSource : mReportEventDataSources) {
                                    if (!lCurrentEventDataSource.ismIncludeAllForwardLevels()) {
                                        for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_TOTAL.size(); i++) {
                                            lStmt.setString(lAnzahlParameter++, ReportResult.UNWANTED_RECIPIENT_IDS_FOR_TOTAL.elementAt(i));
                                        }
                                        // the combined condition contains the in-clause only once
                                        if (lSameJobAndVariantSelected) {
                                            break;
                                        }
                                    }
                                }

                                // The ResultSet comes from the statement opened in
                                // try-with-resources, and JDBC closes it together with that
                                // statement.
                                ResultSet lRs = lStmt.executeQuery();
                                while (lRs.next()) {
                                    int lCount = lRs.getInt(lTotalCountColumnIdx);
                                    int lEventJobRef = lRs.getInt(lJobRefColumnIdx);
                                    int lVariantRef = lRs.getInt(lVariantRefColumnIdx);
                                    EventType lEventType = EventType.fromCode(lRs.getByte(lEventTypeColumnIdx));
                                    int lBodyType = lRs.getInt(lBodyTypeColumnIdx);
                                    int lURLRef = lRs.getInt(lURLRefColumnIdx);
                                    // getInt returns 0 for SQL NULL, so rows without a forward
                                    // level count as level 0, the original recipients.
                                    int lForwardLevel = lAtLeastOneSourceWithIncludeAllForwardLevels ? lRs.getInt(lForwardLevelColumnIdx) : 0;
                                    EventDeviceType lDeviceType = EventDeviceType.fromCode(lRs.getByte(lDeviceTypeColumnIdx));
                                    int lIntervalNr = lRs.getInt(lIntervalRefColumnIdx);

                                    // A single row may be added to several sources. Rows above
                                    // level 0 go only to sources that include all levels, and the
                                    // device must match unless the source uses IGNORE.
                                    for (ReportEventDataSource lCurrentEventDataSource : mReportEventDataSources) {
                                        if (lForwardLevel != 0 && !lCurrentEventDataSource.ismIncludeAllForwardLevels()) {
                                            continue;
                                        }
                                        if (lCurrentEventDataSource.getmDevicesToInclude() != EventDeviceType.IGNORE && lDeviceType != lCurrentEventDataSource.getmDevicesToInclude()) {
                                            continue;
                                        }
                                        double[] lCounts = mEventCounts.get(lCurrentEventDataSource.getmID());
                                        HashMap<Integer, int[]> lVariantIDs = lCurrentEventDataSource.getmSelectedVariants();
                                        // A source with no selected variants gets a null iterator
                                        // and matches no row.
                                        Iterator<Map.Entry<Integer, int[]>> lVariantIDsIt = lVariantIDs == null ? null : lVariantIDs.entrySet().iterator();

                                        boolean lMatches = false;
                                        while (lVariantIDsIt != null && lVariantIDsIt.hasNext()) {
                                            // linear search for correct job id & variant
                                            Map.Entry<Integer, int[]> lNext = lVariantIDsIt.next();
                                            int lCurrentJobRef = lNext.getKey().intValue();
                                            if (lCurrentJobRef == lEventJobRef) {
                                                int[] lJobVariantRefs = lNext.getValue(); // can be null
                                                // A null variant array means every variant of that
                                                // job matches.
                                                if (lJobVariantRefs == null) {
                                                    lMatches = true;
                                                    updateCounts(lIntervalNr, lCount, lEventType, lBodyType, lURLRef, lCurrentEventDataSource, lCounts, lForwardLevel);
                                                } else {
                                                    for (int lCurrentVariantRef : lJobVariantRefs) {
                                                        if (lCurrentVariantRef == lVariantRef) {
                                                            lMatches = true;
                                                            updateCounts(lIntervalNr, lCount, lEventType, lBodyType, lURLRef, lCurrentEventDataSource, lCounts, lForwardLevel);
                                                        }
                                                    }
                                                }
                                                // Once this job has matched, the search over the
                                                // remaining jobs stops.
                                                if (lMatches) {
                                                    break;
                                                }
                                            }
                                        } // end while
                                    } // end for
                                } // end while
                            }
                        } // end if
                        // The fresh counts are kept together with the period and borders, so a
                        // later refresh with equal borders can take the reuse path above.
                        buffer = new DistributionReportResultBuffer(connection, inUser, mReportEventDataSources, mEventCounts, mViralReachCounts, mResultPeriod.mZonedFrom.toInstant().toEpochMilli(), mIntervalBorders, mResultPeriod.mZonedTo.toInstant().toEpochMilli(), getmExecutionDate());
                    } // end if
                } // end if
            } // end if-else

            // Display results are built only when there is a session. Without one, the caller
            // receives the raw counts.
            if (inSession != null) {
                prepareResultsForDisplay();
            }
            // Marked complete before the buffer is stored on or discarded from inBase.
            this.markCompleteAndSuccessfull();

            if (buffer != null) {
                // store the computed or reused result buffer
                inBase.setReportResultDataBuffer(buffer);
            } else {
                // no result buffer available
                inBase.discardReportResultBuffer(ReportType.DISTRIBUTION);
            }
        } catch (ReportResult.ReportResultCreationException | ReportResult.NoDataSourcesDefinedException e) {
            // These expected failures are recorded on the result instead of reaching the caller.
            this.markCompleteAndFailed("Error determining distribution report results", e);
        } catch (Throwable e) {
            // Unexpected errors are recorded only when there is a session. Otherwise they are
            // rethrown, and the finally block still releases the connection.
            if (inSession != null) {
                this.markCompleteAndFailed("Error determining distribution report results", e);
            } else {
                throw e;
            }
        } finally {
            // The connection is null when the failure happened before it was obtained. Undo and
            // release each have their own try, so a failing undo still lets the release run.
            if (connection != null) {
                try {
                    LUIMain.getMainDBPlugin().undoPrepareConnectionForSafeQueryOnEventsTable(connection);
                } catch (Exception e) {
                    // Fehler duerfen gefressen werden
                }
                try {
                    LUIMain.releaseMainDBConnection(connection);
                } catch (Exception e) {
                    // Fehler duerfen gefressen werden
                }
            }
        }
    }

    /**
     * Repeats in Java the per-source filters that the combined SQL may have widened. The source
     * must use the row's event type, its link location must fit the body type (3 counts as HTML,
     * any other value as plain), and the row's ref must be among its selected refs, where null
     * means all. A row is added at most once per call, because the first matching ref returns.
     */
    private void updateCounts(
            int inIntervalNr,
            int inCount,
            EventType inEventType,
            int inBodyType,
            int inURLRef,
            ReportEventDataSource inCurrentEventDataSource,
            double[] inCounts,
            int inForwardLevel
    ) {
        // Fetched up front. It is null for sources that do not include all forward levels, and
        // then only the main counts are increased.
        double[] lViralReachCounts = getViralReachCounts(inCurrentEventDataSource, inForwardLevel);
        if (inEventType == EventType.OPEN_UP) {
            if (inCurrentEventDataSource.ismUseOpenUpEvents()) {
                ZSocialMediaRefs[] lSelectedRefs = inCurrentEventDataSource.getmOpenUpMediaRefs();
                if (lSelectedRefs != null) {
                    for (ZSocialMediaRefs lRef : lSelectedRefs) {
                        if (lRef.containsRef(inURLRef)) {
                            updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                            return;
                        }
                    }
                } else {
                    updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                }
            }
        } else if (inEventType == EventType.CLICK) {
            // A null link location accepts any body type. PLAIN accepts everything except 3, so a
            // PLAIN source counts a row with body type 1 and skips one with body type 3.
            if (inCurrentEventDataSource.ismUseClickEvents()
                    && (inCurrentEventDataSource.getmLinkLocation() == null
                    || (inCurrentEventDataSource.getmLinkLocation() == TrackedLinkLocationType.HTML && inBodyType == 3)
                    || (inCurrentEventDataSource.getmLinkLocation() == TrackedLinkLocationType.PLAIN && inBodyType != 3))) {
                int[] lSelectedRefs = inCurrentEventDataSource.getmURLRefs();
                if (lSelectedRefs != null) {
                    for (int lCurrentIndex : lSelectedRefs) {
                        if (lCurrentIndex == inURLRef) {
                            updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                            return;
                        }
                    }
                } else {
                    updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                }
            }
        }else if (inEventType == EventType.ACTION) {
            if (inCurrentEventDataSource.ismUseActionEvents()) {
                int[] lSelectedRefs = inCurrentEventDataSource.getmActionIDs();
                if (lSelectedRefs != null) {
                    for (int lCurrentIndex : lSelectedRefs) {
                        if (lCurrentIndex == inURLRef) {
                            updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                            return;
                        }
                    }
                } else {
                    updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                }
            }
        } else if (inEventType == EventType.EMAIL_FORWARD) {
            if (inCurrentEventDataSource.ismUseForwardToFriendEvents()) {
                updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
            }
        } else if (inEventType == EventType.SOCIAL_SHARE) {
            if (inCurrentEventDataSource.ismUseShareIconClickEvents()
                    && (inCurrentEventDataSource.getmLinkLocation() == null
                    || (inCurrentEventDataSource.getmLinkLocation() == TrackedLinkLocationType.HTML && inBodyType == 3)
                    || (inCurrentEventDataSource.getmLinkLocation() == TrackedLinkLocationType.PLAIN && inBodyType != 3))) {
                int[] lSelectedRefs = inCurrentEventDataSource.getmShareIconClickMediaRefs();
                if (lSelectedRefs != null) {
                    for (int lCurrentIndex : lSelectedRefs) {
                        if (lCurrentIndex == inURLRef) {
                            updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                            return;
                        }
                    }
                } else {
                    updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                }
            }
        } else if (inEventType == EventType.SOCIAL_SUBSCRIBE) {
            // Subscribe rows are filtered by link location in the same way as clicks and shares.
            if (inCurrentEventDataSource.ismUseSubscribeEvents()
                    && (inCurrentEventDataSource.getmLinkLocation() == null
                    || (inCurrentEventDataSource.getmLinkLocation() == TrackedLinkLocationType.HTML && inBodyType == 3)
                    || (inCurrentEventDataSource.getmLinkLocation() == TrackedLinkLocationType.PLAIN && inBodyType != 3))) {
                ZSocialMediaRefs[] lSelectedRefs = inCurrentEventDataSource.getmSubscribeMediaRefs();
                if (lSelectedRefs != null) {
                    for (ZSocialMediaRefs lRef : lSelectedRefs) {
                        if (lRef.containsRef(inURLRef)) {
                            updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                            return;
                        }
                    }
                } else {
                    updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
                }
            }
        } else if (inEventType == EventType.UNSUBSCRIBE) {
            if (inCurrentEventDataSource.ismUseUnsubscribeEvents()) {
                updateCountsForDatasource(inIntervalNr, inCount, inCounts, lViralReachCounts);
            }
        }
    }

    /**
     * Appends one source's alternative for the separate path: its variant condition, an optional
     * device equality, a parenthesised OR of its event types with their ref filters, and, when it
     * excludes forward levels, the forward-level and recipient exclusion. Every recipient
     * in-clause added here needs one set of placeholders bound in source order by the constructor.
     */
    private void appendNonTrivialConditionLogic(StringBuilder inCondition, ReportEventDataSource inEventDataSource, String inVariantCondition) {
        // " or " is placed only between sources. Two sources give, for example, "A and (...) or B
        // and device_type=2 and (...)".
        if (!inCondition.isEmpty()) {
            inCondition.append(" or ");
        }
        inCondition.append(inVariantCondition);
        EventDeviceType lDevice = inEventDataSource.getmDevicesToInclude();
        if (lDevice != EventDeviceType.IGNORE) {
            inCondition.append(" and ").append(EventsTable.Col.DEVICE_TYPE.name()).
                    append('=').append(lDevice.mByteCode);
        }
        // The type list is parenthesised so that its internal ORs cannot split the AND with the
        // variant and device parts.
        inCondition.append(" and (");
        boolean lNeedOr = false;
        // add specification which event types are wanted
        if (inEventDataSource.ismUseOpenUpEvents()) {
            inCondition.append("event_type=").append(EventType.OPEN_UP.mCode);
            ZSocialMediaRefs[] lSelectedRefs = inEventDataSource.getmOpenUpMediaRefs();
            if (lSelectedRefs != null) {
                // Unlike the combined path, the in-list here is built from this source's refs
                // alone through convertRefsToString.
                inCondition.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(lSelectedRefs)).append(')');
            }
            lNeedOr = true;
        }
        if (inEventDataSource.ismUseClickEvents()) {
            if (lNeedOr) {
                inCondition.append(" or ");
            }
            inCondition.append("event_type=").append(EventType.CLICK.mCode);
            // The body-type restriction for this source's own link location comes from the shared
            // helper, with an empty prefix.
            inCondition.append(getQueryFragmentFromLinkLocation(inEventDataSource.getmLinkLocation(), ""));
            int[] lSelectedRefs = inEventDataSource.getmURLRefs();
            if (lSelectedRefs != null) {
                inCondition.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(lSelectedRefs)).append(')');
            }
            lNeedOr = true;
        }
        if (inEventDataSource.ismUseActionEvents()) {
            if (lNeedOr) {
                inCondition.append(" or ");
            }
            inCondition.append("event_type=").append(EventType.ACTION.mCode);
            int[] lSelectedRefs = inEventDataSource.getmActionIDs();
            if (lSelectedRefs != null) {
                inCondition.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(lSelectedRefs)).append(')');
            }
            lNeedOr = true;
        }
        if (inEventDataSource.ismUseForwardToFriendEvents()) {
            if (lNeedOr) {
                inCondition.append(" or ");
            }
            inCondition.append("event_type=").append(EventType.EMAIL_FORWARD.mCode);
            lNeedOr = true;
        }
        if (inEventDataSource.ismUseShareIconClickEvents()) {
            if (lNeedOr) {
                inCondition.append(" or ");
            }
            inCondition.append("event_type=").append(EventType.SOCIAL_SHARE.mCode);
            inCondition.append(getQueryFragmentFromLinkLocation(inEventDataSource.getmLinkLocation(), ""));
            int[] lSelectedRefs = inEventDataSource.getmShareIconClickMediaRefs();
            if (lSelectedRefs != null) {
                inCondition.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(lSelectedRefs)).append(')');
            }
            lNeedOr = true;
        }
        if (inEventDataSource.ismUseSubscribeEvents()) {
            if (lNeedOr) {
                inCondition.append(" or ");
            }
            inCondition.append("event_type=").append(EventType.SOCIAL_SUBSCRIBE.mCode);
            ZSocialMediaRefs[] lSelectedRefs = inEventDataSource.getmSubscribeMediaRefs();
            if (lSelectedRefs != null) {
                inCondition.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(lSelectedRefs)).append(')');
            }
            lNeedOr = true;
        }
        if (inEventDataSource.ismUseUnsubscribeEvents()) {
            if (lNeedOr) {
                inCondition.append(" or ");
            }
            inCondition.append("event_type=").append(EventType.UNSUBSCRIBE.mCode);
        }
        inCondition.append(')');

        // Forward-level rows and unwanted recipients are excluded in SQL only for sources that do
        // not include all levels.
        if (!inEventDataSource.ismIncludeAllForwardLevels()) {
            inCondition.append(" and forward_level is null and recipient_id not in (").append(
                    IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL
            ).append(')');
        }
    }

    /**
     * Returns the per-interval array for the given forward level of a source and creates the map,
     * the vector and every missing level array up to that level. A vector of size 1 asked for
     * level 3 gains arrays for levels 1, 2 and 3 and returns the one for level 3. Sources without
     * all forward levels get null.
     */
    private double[] getViralReachCounts(ReportEventDataSource inCurrentEventDataSource, int inForwardLevel) {
        if (!inCurrentEventDataSource.ismIncludeAllForwardLevels()) {
            return null;
        }
        Vector<double[]> lViralReachCounts = null;
        // When the map is created here it is known to be empty, so the lookup is skipped.
        if (mViralReachCounts == null) {
            mViralReachCounts = new HashMap<>();
        } else {
            lViralReachCounts = mViralReachCounts.get(inCurrentEventDataSource.getmID());
        }
        if (lViralReachCounts == null) {
            lViralReachCounts = new Vector<>();
            mViralReachCounts.put(inCurrentEventDataSource.getmID(), lViralReachCounts);
        }
        // make sure that an array exists for each level
        for (int i = lViralReachCounts.size(); i <= inForwardLevel; i++) {
            lViralReachCounts.add(new double[mIntervalCount]);
        }
        return lViralReachCounts.elementAt(inForwardLevel);
    }

    /**
     * Sums the first mIntervalBorders.size() entries of the source's counts. An ID not among the
     * current sources returns 0.
     */
    public int getTotal(String inDataSourceID) {
        for (ReportEventDataSource lCurrent : mReportEventDataSources) {
            if (inDataSourceID.equals(lCurrent.getmID())) {
                int lResult = 0;
                double[] lCounts = mEventCounts.get(inDataSourceID);
                for (int i = 0; i < mIntervalBorders.size(); i++) {
                    // Compound assignment narrows the double sum to int at each step. Counts 1.0,
                    // 2.0 and 3.0 give 6.
                    lResult += lCounts[i];
                }
                return lResult;
            }
        }
        return 0;
    }

    /**
     * Adds the count at the interval index to the main array and, when given, to the level array
     * as well. The index must be below mIntervalCount, or the array access throws.
     */
    public void updateCountsForDatasource(int inIntervalNr, double inCount, double[] inCounts, double[] inViralReachCounts) {
        inCounts[inIntervalNr] += inCount;
        if (inViralReachCounts != null) {
            inViralReachCounts[inIntervalNr] += inCount;
        }
    }

    // copy constructor
    public DistributionReportResult(DistributionReportResult inDistributionReportResult) {
        // Deep-copies the counts arrays and viral vectors, so a clone's counts can change without
        // touching the original. Null arrays in the source map are not carried over. The borders
        // go into a new Vector of the same Long values, and the interval size is shared.
        super(inDistributionReportResult);
        if (inDistributionReportResult.mEventCounts != null) {
            this.mEventCounts = new HashMap<>();
            for (String lDataSourceID : inDistributionReportResult.mEventCounts.keySet()) {
                double[] lList = inDistributionReportResult.mEventCounts.get(lDataSourceID);
                if (lList != null) {
                    double[] lListCopy = new double[lList.length];
                    System.arraycopy(lList, 0, lListCopy, 0, lList.length);
                    this.mEventCounts.put(lDataSourceID, lListCopy);
                }
            }
        }
        if (inDistributionReportResult.mViralReachCounts != null) {
            this.mViralReachCounts = new HashMap<>();
            for (String lDataSourceID : inDistributionReportResult.mViralReachCounts.keySet()) {
                Vector<double[]> lViralReachVector = inDistributionReportResult.mViralReachCounts.get(lDataSourceID);
                if (lViralReachVector != null) {
                    Vector<double[]> lViralReachVectorCopy = new Vector<>();
                    for (double[] lList : lViralReachVector) {
                        double[] lListCopy = new double[lList.length];
                        System.arraycopy(lList, 0, lListCopy, 0, lList.length);
                        lViralReachVectorCopy.add(lListCopy);
                    }
                    this.mViralReachCounts.put(lDataSourceID, lViralReachVectorCopy);
                }
            }
        }
        this.mIntervalSize     = inDistributionReportResult.mIntervalSize;
        this.mIntervalCount    = inDistributionReportResult.mIntervalCount;
        this.mIntervalBorders  = inDistributionReportResult.mIntervalBorders == null ? null : new Vector<>(inDistributionReportResult.mIntervalBorders);
    }

    @Override
    public DistributionReportResult clone() {
        // Cloning goes through the copy constructor, not Object.clone, so the counts are
        // deep-copied.
        return new DistributionReportResult(this);
    }

    @Override
    public boolean isAccumulated() {
        // Returning true makes prepareResultsForDisplay call accumulate() on each result, and the
        // flag is passed to the sort comparators.
        return true;
    }

    /**
     * Refreshes the display settings, ranks sources by total count, suppresses all but the 20
     * largest, and then updates the existing result objects or creates new ones. When the results
     * already existed, they are re-sorted into a new set at the end.
     */
    @Override
    public void prepareResultsForDisplay() {
        mDisplaySettings.refresh(mResultPeriod, mIntervalSize);
        boolean lExists = mEventDataSourceResults != null;
        // Ties on the sum are broken by data source ID. Without that, the TreeSet would treat two
        // sources with equal totals as duplicates and drop one of them.
        TreeSet<Pair<String, Double>> lValuesForSorting = new TreeSet<>((p1, p2) -> {
            int lResult = p1.mSecond.compareTo(p2.mSecond);
            if (lResult == 0) {
                lResult = p1.mFirst.compareTo(p2.mFirst);
            }
            return lResult;
        });
        for (String lDataSourceID : mEventCounts.keySet()) {
            double[] lList = mEventCounts.get(lDataSourceID);
            double lSum = 0.0;
            if (lList != null) {
                for (double lCurrent : lList) {
                    lSum += lCurrent;
                }
            }
            // Sources with a zero total never enter the ranking, so they are always suppressed.
            if (lSum != 0.0) {
                lValuesForSorting.add(new Pair<>(lDataSourceID, Double.valueOf(lSum)));
            }
        }
        TreeSet<String> lTop20 = new TreeSet<>();
        Iterator<Pair<String, Double>> lDescendingIterator = lValuesForSorting.descendingIterator();
        // Walks from the largest total downwards. With 25 non-zero sources, the 20 largest stay
        // unsuppressed and the 5 smallest are suppressed.
        while (lDescendingIterator.hasNext() && lTop20.size() < 20) {
            Pair<String, Double> lNext = lDescendingIterator.next();
            lTop20.add(lNext.mFirst);
        }

        // Incremented only when a new result is created, so each new result gets its position in
        // the source list.
        int lIndex = 0;
        for (int i = 0; i < mReportEventDataSources.size(); i++) {
            ReportEventDataSource lEventDataSource = mReportEventDataSources.elementAt(i);
            String lDataSourceID = lEventDataSource.getmID();
            Vector<double[]> lViralReachIntervalValues =
                    (lEventDataSource.ismIncludeAllForwardLevels() && mViralReachCounts != null) ?
                            mViralReachCounts.get(lDataSourceID) :
                            null;
            double[] lValues = mEventCounts.get(lDataSourceID);
            boolean lVisible = mDisplaySettings.isDataSourceVisible(lDataSourceID);
            // Existing results are updated in place: their values are replaced and accumulated
            // again, and their hidden, suppressed and viral values are reset.
            if (lExists) {
                for (ReportDataSourceResults lReportDataSourceResults : mEventDataSourceResults) {
                    if (Util.areObjectsEqual(lDataSourceID, lReportDataSourceResults.getDataSourceID())) {
                        ReportResult.IntervalValuesDataSourceResults lExistingResults = (ReportResult.IntervalValuesDataSourceResults) lReportDataSourceResults;
                        if (isAccumulated()) {
                            lExistingResults.setValues(lValues);
                            lExistingResults.accumulate();
                        }
                        lExistingResults.setHidden(!lVisible);
                        lExistingResults.setSuppressed(!lTop20.contains(lDataSourceID));
                        lExistingResults.setViralReachIntervalValues(lViralReachIntervalValues);
                        break;
                    }
                }
            } else {
                if (mEventDataSourceResults == null) {
                    // The comparator reads the current display sort order each time it compares,
                    // so the order depends on the settings at insertion time.
                    mEventDataSourceResults = new TreeSet<>(
                            (p, p1) -> p.compare(mDisplaySettings.getDisplaySortOrder(), isAccumulated(), p1)
                    );
                }
                ReportResult.IntervalValuesDataSourceResults lResult = new ReportResult.IntervalValuesDataSourceResults(
                        lIndex++, lDataSourceID, lEventDataSource.getmName(),
                        lEventDataSource.getmColor(), lVisible, !lTop20.contains(lDataSourceID),
                        lValues,
                        lViralReachIntervalValues
                );
                if (isAccumulated()) {
                    lResult.accumulate();
                }

                mEventDataSourceResults.add(lResult);
            }
        }
        // A TreeSet does not reorder elements whose sort keys have changed since insertion.
        // Copying them into a new set applies the current values and sort order.
        if (lExists) {
            TreeSet<ReportDataSourceResults> lCopy = new TreeSet<>(
                    (p, p1) -> p.compare(mDisplaySettings.getDisplaySortOrder(), isAccumulated(), p1)
            );
            lCopy.addAll(mEventDataSourceResults);
            mEventDataSourceResults = lCopy;
        }
    }

    @Override
    public void writeDownloadableResult(ZipOutputStream inOutputStream, HttpServletRequest inRequest, boolean inFinishStream) throws IOException, ListservConnection.NoListservDefinedException, UnableToWriteServletResponseException {
        // A null data source ID means every data source is exported.
        writeDownloadableResult(inOutputStream, inRequest, inFinishStream, null);
    }

    /**
     * @param inDataSourceID if non-null, then export only this one data source; if null, then export all.
     */
    public void writeDownloadableResult(ZipOutputStream inOutputStream, HttpServletRequest inRequest, boolean inFinishStream, String inDataSourceID) throws IOException {
        // The locale stored for the login session selects the bundle used for labels and entry
        // names.
        Locale lLocale = LoginAction.getLocale(inRequest.getSession());
        ResourceBundle lRBundle = LUIMain.getBundle(lLocale);
        writeDownloadableResult(inOutputStream, inRequest, lRBundle, lLocale, inFinishStream, inDataSourceID);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DISTRIBUTION;
    }

    @Override
    public boolean hasEventDataSources() {
        return mEventCounts != null && !mEventCounts.isEmpty();
    }

    /**
     * Writes a CSV entry, only when counts exist, and always a readme entry into the zip. The CSV
     * has a header row with the "to" label and the visible source names, then one row per border
     * with its timestamp and the raw per-interval counts. While writing the rows it records which
     * daylight-time states occur, for the readme's time zone note.
     */
    private void writeDownloadableResult(ZipOutputStream inOutputStream, HttpServletRequest inRequest, ResourceBundle inRBundle, Locale inLocale, boolean inFinishStream, String inDataSourceID) throws IOException {
        HttpSession lSession = inRequest.getSession();
        // At most one decimal digit with the default half-even rounding: 12.0 is written as "12"
        // and 2.25 as "2.2".
        DecimalFormat lNumberFormat = new DecimalFormat("#.#");
        SimpleDateFormat lTimestampFormat = new SimpleDateFormat(inRBundle.getString("reports.msg.downloadDateFormat"));
        // Timestamps are shown in the time zone of the report period, not the server's.
        lTimestampFormat.setTimeZone(TimeZoneUtil.getZoneForID(mResultPeriod.mZonedFrom.getZone().getId(), inRequest.getSession()));

        // Labels and data source names that will go into the CSV are gathered and passed to
        // findCharset. Its result is used as the CSV encoding and is named in the readme.
        StringBuilder lCharsetBasis = new StringBuilder();
        lCharsetBasis.append(inRBundle.getString("reports/reportDistribution.label.downloadFrom"));
        lCharsetBasis.append(inRBundle.getString("reports/reportDistribution.label.downloadTo"));
        if (mEventDataSourceResults != null) {
            for (ReportDataSourceResults lDataSource : mEventDataSourceResults) {
                if (inDataSourceID != null && !inDataSourceID.equals(lDataSource.getDataSourceID())) {
                    continue;
                }
                lCharsetBasis.append(lDataSource.getName());
            }
        }
        String lCharset = LUIMain.findCharset(lCharsetBasis.toString(), true);

        // lInDaylightTime becomes true once any row timestamp falls in daylight time.
        // lBeginsInDaylightTime becomes true once any row does not. Both being true means the rows
        // cover both states.
        boolean lInDaylightTime = false;
        boolean lBeginsInDaylightTime = false;
        TimeZone lTimeZone = TimeZone.getTimeZone(mResultPeriod.mZonedFrom.getZone().getId());

        if (!mEventCounts.isEmpty()) {
            // only if there is data!
            inOutputStream.putNextEntry(new ZipEntry(inRBundle.getString("reports/reportDistribution.msg.downloadInnerFilename")));
            // The writer is flushed but not closed, so the zip stream stays open for the following
            // entries. Line breaks are converted to the client's convention.
            PrintWriter lWriter = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(inOutputStream, ServletUtil.determineClientLinebreak(inRequest)), lCharset));
            lWriter.print("\"");
            lWriter.print(inRBundle.getString("reports/reportDistribution.label.downloadTo"));
            lWriter.print("\"");
            if (mEventDataSourceResults != null) {
                // The header uses the same ID and visibility filters as the data rows, so the
                // columns line up.
                for (ReportDataSourceResults lDataSource : mEventDataSourceResults) {
                    if (inDataSourceID != null && !inDataSourceID.equals(lDataSource.getDataSourceID())) {
                        continue;
                    }
                    if (mDisplaySettings.isDataSourceVisible(lDataSource.getDataSourceID())) {
                        lWriter.print(",\"");
                        lWriter.print(lDataSource.getName());
                        lWriter.print("\"");
                    }
                }
            }
            lWriter.println();

            // One row per border. Row 0 is the period start, and later rows use the right borders.
            for (int i = 0; i < mIntervalBorders.size(); i++) {
                Date lDate = Date.from(CalendarUtil.createZonedDateTime(getRightIntervalBorder(i), mResultPeriod.mZonedFrom).toInstant());
                if (!lInDaylightTime) {
                    lInDaylightTime = lTimeZone.inDaylightTime(lDate);
                }
                if (!lBeginsInDaylightTime) {
                    lBeginsInDaylightTime = !lTimeZone.inDaylightTime(lDate);
                }
                lWriter.print("\"");
                lWriter.print(lTimestampFormat.format(lDate));
                lWriter.print("\"");
                for (ReportDataSourceResults lDataSource : getEventDataSourceResults()) {
                    if (inDataSourceID != null && !inDataSourceID.equals(lDataSource.getDataSourceID())) {
                        continue;
                    }
                    if (mDisplaySettings.isDataSourceVisible(lDataSource.getDataSourceID())) {
                        double[] lList = mEventCounts.get(lDataSource.getDataSourceID());
                        lWriter.print(",\"");
                        // These are the raw per-interval counts from mEventCounts, not the
                        // accumulated values used for display.
                        lWriter.print(lNumberFormat.format(lList[i]));
                        lWriter.print("\"");
                    }
                }
                lWriter.println();
            }
            lWriter.flush();
            inOutputStream.closeEntry();
        }

        // The readme entry is written even when there is no data.
        inOutputStream.putNextEntry(new ZipEntry(inRBundle.getString("reports/reportDistribution.msg.downloadReadmeFilename")));
        // The readme encoding comes from the bundle and is independent of the charset chosen for
        // the CSV.
        PrintWriter lWriter = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(inOutputStream, ServletUtil.determineClientLinebreak(inRequest)), inRBundle.getString("reports/reportDistribution.msg.downloadReadmeEncoding")));
        lWriter.print(inRBundle.getString("reports/reportDistribution.title.report"));
        lWriter.print(" ");
        lWriter.println(getmReportTitle());
        lWriter.print(inRBundle.getString("reports/reportDistribution.label.executed"));
        lWriter.print(" ");
        lWriter.println(lTimestampFormat.format(new Date(getmExecutionDate())));
        lWriter.print(inRBundle.getString("reports/reportDistribution.title.reportType"));
        lWriter.print(": ");
        lWriter.println(inRBundle.getString("reports/reportDistribution.msg.typeText"));
        if (mResultPeriod.mZonedFrom != null && mResultPeriod.mZonedTo != null) {
            lWriter.print(inRBundle.getString("reports/reportDistribution.title.timePeriod"));
            lWriter.print(": ");
            lWriter.print(inRBundle.getString("reports/reportDistribution.label.periodFrom"));
            lWriter.print(" ");
            lWriter.print(lTimestampFormat.format(Date.from(mResultPeriod.mZonedFrom.toInstant())));
            lWriter.print(" - ");
            lWriter.print(inRBundle.getString("reports/reportDistribution.label.periodTo"));
            lWriter.print(" ");
            lWriter.println(lTimestampFormat.format(Date.from(mResultPeriod.mZonedTo.toInstant())));
        }
        if (mResultPeriod.mZonedFrom != null) {
            lWriter.println(inRBundle.getString("reports/reportDistribution.msg.downloadTimezoneInfo"));

            lWriter.print(inRBundle.getString("reports/reportDistribution.label.executed") + " ");
            writeTimeZoneInfoForDate(lTimeZone, lSession, inRBundle, lWriter);
            lWriter.print(inRBundle.getString("reports/reportDistribution.label.periodFromAndTo") + " ");
            // Without daylight time, or with no row in it, the standard zone name is written. If
            // every row is in daylight time, the daylight name is written. A period that mixes
            // both states gets both names and a warning.
            if (!lTimeZone.useDaylightTime() || !lInDaylightTime) {
                lWriter.println(lTimeZone.getDisplayName(false, TimeZone.LONG, inLocale));
            } else {
                if (!lBeginsInDaylightTime) {
                    lWriter.println(lTimeZone.getDisplayName(true, TimeZone.LONG, inLocale));
                } else {
                    lWriter.println();
                    lWriter.print(lTimeZone.getDisplayName(false, TimeZone.LONG, inLocale));
                    lWriter.println(" " + inRBundle.getString("reports/reportDistribution.label.downloadAnd"));
                    lWriter.println(lTimeZone.getDisplayName(true, TimeZone.LONG, inLocale));
                    lWriter.println(inRBundle.getString("reports/reportDistribution.msg.downloadDaylightTimeWarning"));
                }
            }
        }
        lWriter.print(inRBundle.getString("reports/reportDistribution.label.downloadEncoding"));
        lWriter.print(" ");
        lWriter.println(lCharset);
        lWriter.println(inRBundle.getString("reports/reportDistribution.msg.downloadCSVProperties"));
        lWriter.flush();

        inOutputStream.closeEntry();
        // The stream is finished only when the caller asks, so callers can still add their own
        // entries.
        if (inFinishStream) {
            inOutputStream.finish();
        }
    }

    public int getmIntervalCount() {
        return mIntervalCount;
    }

    public ReportResultPeriod.IntervalSize getIntervalSize() {
        return mIntervalSize;
    }

    @Override
    public ReportCalculationResultJSONObject toJSON(HttpSession inSession, String inCSVDownloadLink) throws JSONException {
        LUIResources lBundle = LUIMain.getBundle(inSession);
        PreferencesUser lPref = PreferencesUser.getFromSession(inSession);

        return new DistributionReportResultResultJSONObject(
                lPref, lBundle, inCSVDownloadLink,
                getEventDataSourceResults(),
                getFrom(), getTo(),
                isPercentageResults(),
                mDisplaySettings::isDataSourceVisible,
                isAccumulated()
        );
    }

    @Override
    public long getRightIntervalBorder(int inIntervalIdx) {
        // Index 0 is the period start. An index outside the vector makes Vector.get throw.
        return mIntervalBorders.get(inIntervalIdx);
    }

    public SVGReportResultPeriod getSVGReportResultPeriod(
            LUIResources inBundle,
            Locale inLocale,
            PreferencesUser inPref
    ) {
        return new SVGReportResultPeriod(
                getIntervalSize(),
                inBundle,
                getPeriodFrom(),
                getPeriodTo(),
                inLocale,
                inPref
        );
    }

    @Override
    public String getRightIntervalBorderTimeStamp(int inIntervalIdx) {
        // Relies on the display settings being the distribution settings the main constructor
        // received.
        return ((DistributionResultDisplaySettings) mDisplaySettings).getIntervalBorderTimeStamp(inIntervalIdx);
    }

    @Override
    public int getCountOfHiddenDataSources() {
        return mDisplaySettings.getCountOfHiddenDataSources();
    }

    @Override
    public boolean isDataSourceVisible(String inDataSourceID) {
        return mDisplaySettings.isDataSourceVisible(inDataSourceID);
    }

    @Override
    public void createDataSpreadsheet(SpreadsheetDocumentWriter inWriter, HttpSession inSession, LUIResources inRBundle) throws SpreadsheetDocumentWriter.CellIndexOutOfBoundsException {
        if (!mEventCounts.isEmpty()) {
            Vector<ReportDataSourceResults> lResultsToExport = getResultsToExport(inWriter.getDataSourceId());
            int lTableRow = inWriter.createDataSpreadsheet(
                    this,
                    "reports/reportDistribution.xls.msg.sheetNameDistributionReport",
                    "reports/reportDistribution.xls.msg.reportTypeDistributionReport",
                    1 + lResultsToExport.size()
            );
            inWriter.writeHeaderKey(lTableRow, 0, "reports/reportDistribution.xls.msg.headerToDate", 20);
            for (int i = 0; i < lResultsToExport.size(); i++) {
                inWriter.writeHeaderValue(lTableRow, i + 1, lResultsToExport.get(i).getName(), 20);
            }
            for (int i = 0; i < mIntervalBorders.size(); i++) {
                // The pre-increment puts the first data row directly below the header row returned
                // by the writer.
                inWriter.writeTimestampValue(++lTableRow, 0, CalendarUtil.createZonedDateTime(getRightIntervalBorder(i), mResultPeriod.mZonedFrom), 1);
                for (int j = 0; j < lResultsToExport.size(); j++) {
                    inWriter.writeNumberValue(lTableRow, j + 1, (int) mEventCounts.get(lResultsToExport.get(j).getDataSourceID())[i]);
                }
            }
        }
    }

}
