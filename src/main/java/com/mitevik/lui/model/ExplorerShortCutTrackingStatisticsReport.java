/*
 * Holds a report shortcut made of an optional period, kept as two epoch-millisecond bounds, and an
 * optional aggregation type. It is built either from a JSON object or from zoned date-times. It
 * writes the same fields back to JSON under matching keys. It also turns them into a forward whose
 * query string carries the set fields, using the same key names as the JSON.
 */
package com.mitevik.lui.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.time.ZonedDateTime;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

public class ExplorerShortCutTrackingStatisticsReport
        extends ExplorerShortCut {

    private Long mPeriodFromMillis;
    private Long mPeriodToMillis;
    private ReportResultPeriod.AggregationType mAggregationType;

    public ExplorerShortCutTrackingStatisticsReport(JSONObject jObj)
            throws JSONException {

        // The bounds are read only when both keys are present, so a period with only one bound
        // leaves both fields null.
        if (jObj.has("trackingStatsFrom") && jObj.has("trackingStatsTo")) {
            mPeriodFromMillis = jObj.getLong("trackingStatsFrom");
            mPeriodToMillis = jObj.getLong("trackingStatsTo");
        }

        if (jObj.has("trackingStatsAggregationType")) {
            // JOB_DETAILS is passed as the fallback argument alongside the stored aggregation
            // name.
            mAggregationType = Util.safeValueOf(
                    ReportResultPeriod.AggregationType.class,
                    jObj.getString("trackingStatsAggregationType"),
                    ReportResultPeriod.AggregationType.JOB_DETAILS);
        }
    }

    public ExplorerShortCutTrackingStatisticsReport(ZonedDateTime from, ZonedDateTime to,
            ReportResultPeriod.AggregationType aggregationType) {
        super();

        // Only the instant is kept, so the zone is dropped; a null bound stays null.
        mPeriodFromMillis = (from == null ? null : Long.valueOf(from.toInstant().toEpochMilli()));
        mPeriodToMillis = (to == null ? null : Long.valueOf(to.toInstant().toEpochMilli()));
        mAggregationType = aggregationType;
    }

    @Override
    public void toJSON(JSONObject jObj) throws JSONException {

        // The type key is always written; the period keys are written only as a pair, and the
        // aggregation key only when it is set.
        jObj.put("type", Type.TRACKING_STATISTICS_REPORT.toString());

        if (mPeriodFromMillis != null && mPeriodToMillis != null) {
            jObj.put("trackingStatsFrom", mPeriodFromMillis);
            jObj.put("trackingStatsTo", mPeriodToMillis);
        }

        if (mAggregationType != null) {
            jObj.put("trackingStatsAggregationType", mAggregationType.toString());
        }
    }

    @Override
    public ApplicationArea getApplicationArea() {
        return ApplicationArea.REPORT;
    }

    @Override
    public ActionForward createActionForward(HttpSession session) {

        StringBuilder sb = new StringBuilder();
        // With from 1000, to 2000 and JOB_DETAILS, the query becomes
        // trackingStatsFrom=1000&trackingStatsTo=2000&trackingStatsAggregationType=JOB_DETAILS.
        if (mPeriodFromMillis != null && mPeriodToMillis != null) {
            sb.append("trackingStatsFrom").append('=').append(mPeriodFromMillis.longValue());
            sb.append('&').append("trackingStatsTo").append('=').append(mPeriodToMillis.longValue());
        }
        if (mAggregationType != null) {
            // The '&' is added only when period parameters already precede it, so the query never
            // starts with a separator.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append("trackingStatsAggregationType").append('=').append(mAggregationType.toString());

        }

        // An empty builder means no parameters, so the path is returned without a trailing '?'.
        if (sb.length() > 0) {
            return new ActionForward("/explorerNavigation_showTrackingStatisticsReport.action?" + sb);
        } else {
            return new ActionForward("/explorerNavigation_showTrackingStatisticsReport.action");
        }
    }
}
