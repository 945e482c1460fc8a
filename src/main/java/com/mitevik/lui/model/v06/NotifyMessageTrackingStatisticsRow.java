/*
 * Holds one tracking metric's rates per relative period, plus a per-period difference and
 * unexpected flag, for a statistics report. createTrackingStatisticsMap builds one row per Metric
 * from a TrackingStatisticsReportResult and seeds period 0 with the total rate average. Callers
 * then add other periods with setValue, and only afterwards call setDifference or setUnexpected,
 * which need an existing entry for the index. clone gives a row whose period entries can be
 * changed without touching the source, and readObject turns rows serialized with the older label
 * fields into a Metric.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lui.report.model.JobStatisticsReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class NotifyMessageTrackingStatisticsRow
        implements Serializable, Petrifiable
{
    /**
     * Each constant ties the report column used to fetch its rate to a label key, a chart color
     * and whether high values are bad; only UNSUBSCRIBED sets that flag.
     */
    public enum Metric {
        OPENED(JobStatisticsReportResultSettings.ReportColumn.OPENED, "explorer/reports/jobStatisticsReportPane.msg.opened", UIColors.Report.Chart.OPENED.mColor, false),
        CLICKED(JobStatisticsReportResultSettings.ReportColumn.CLICKED, "explorer/reports/jobStatisticsReportPane.msg.clicked", UIColors.Report.Chart.CLICKED.mColor, false),
        UNSUBSCRIBED(JobStatisticsReportResultSettings.ReportColumn.UNSUBSCRIBED, "explorer/reports/jobStatisticsReportPane.msg.unsubscribed", UIColors.Report.Chart.UNSUBSCRIBED.mColor, true);

        public final JobStatisticsReportResultSettings.ReportColumn mReportColumn;
        public final String mLabelKey;
        public final Color mColor;
        public final boolean mHighValuesBad;

        Metric(@NotNull JobStatisticsReportResultSettings.ReportColumn pReportColumn,
                @NotNull String pLabelKey,
                @NotNull Color pColor,
                boolean pHighValuesBad) {
            mReportColumn = pReportColumn;
            mLabelKey = pLabelKey;
            mColor = pColor;
            mHighValuesBad = pHighValuesBad;
        }
    }

    /**
     * The value is fixed at construction, while the difference and unexpected flag can change; the
     * difference stays null until it is set.
     */
    public static class ZStatisticsValueInfo extends PetrifiableModelBean {
        private static final long serialVersionUID = -4962850276244346500L;

        public final double mValue;
        private Double mDifference;
        private boolean mUnexpected;

        /**
         * Copies all three fields; sharing the Double reference is harmless because Double is
         * immutable.
         */
        public ZStatisticsValueInfo(ZStatisticsValueInfo pRHS) {
            mValue = pRHS.mValue;
            mDifference = pRHS.mDifference;
            mUnexpected = pRHS.mUnexpected;
        }

        /**
         * New entries start with a null difference and an unexpected flag of false.
         */
        private ZStatisticsValueInfo(double pValue) {
            mValue = pValue;
        }

        public Double getDifference() {
            return mDifference;
        }

        public void setDifference(Double pDifference) {
            mDifference = pDifference;
        }

        public boolean isUnexpected() {
            return mUnexpected;
        }

        public void setUnexpected(boolean pUnexpected) {
            mUnexpected = pUnexpected;
        }
    }

    private static final long serialVersionUID = -5706423819103231261L;
    public Metric mMetric;
    private boolean mPetrified;

    /** Statistics per relative period index; index 0 holds the current statistics. */
    private HashMap<Integer, ZStatisticsValueInfo> mStatisticsForAllPastPeriods;

    /**
     * readObject reads these four fields from older serialized rows, derives mMetric from the
     * label, then clears them.
     */
    @Deprecated
    private String mDataSourceLabel;
    @Deprecated
    private String mDataSourceAdditionalInformation;
    @Deprecated
    private Color mColor;
    @Deprecated
    private boolean mHighValuesBad;


    public NotifyMessageTrackingStatisticsRow(
            @NotNull Metric pMetric) {
        mMetric = pMetric;
        mStatisticsForAllPastPeriods = new HashMap<>();
    }

    /**
     * Throws NoValueFoundException when the report has no average for the metric's column, which
     * createTrackingStatisticsMap uses to leave that metric out.
     */
    private NotifyMessageTrackingStatisticsRow(
            @NotNull Metric pMetric,
            @NotNull TrackingStatisticsReportResult pRateReportResult)
            throws JobStatisticsReportResult.NoValueFoundException {
        mMetric = pMetric;
        mStatisticsForAllPastPeriods = new HashMap<>();
        mStatisticsForAllPastPeriods.put(0, new ZStatisticsValueInfo(pRateReportResult.getTotalRateAverage(pMetric.mReportColumn)));
    }

    /**
     * Each ZStatisticsValueInfo is copied, so the copy does not share them with the
     * source. setDifference and setUnexpected on one row do not change the other.
     */
    private NotifyMessageTrackingStatisticsRow(
            @NotNull NotifyMessageTrackingStatisticsRow pRHS)
    {
        mMetric = pRHS.mMetric;
        mStatisticsForAllPastPeriods = new HashMap<>();
        for (Map.Entry<Integer, ZStatisticsValueInfo> lEntry : pRHS.mStatisticsForAllPastPeriods.entrySet()) {
            mStatisticsForAllPastPeriods.put(lEntry.getKey(), new ZStatisticsValueInfo(lEntry.getValue()));
        }
    }

    private void readObject(ObjectInputStream pIn)
            throws IOException, ClassNotFoundException {
        pIn.defaultReadObject();
        // Only rows carrying a legacy label are converted. For example, the label "Clicked" yields
        // CLICKED, while an unrecognised label leaves mMetric null, so code reading mMetric must
        // allow null for such rows.
        if (mDataSourceLabel != null) {
            // Conversion of legacy metrics
            switch (mDataSourceLabel) {
                case "Opened":
                    mMetric = Metric.OPENED;
                    break;
                case "Unsubscribed":
                    mMetric = Metric.UNSUBSCRIBED;
                    break;
                case "Clicked":
                    mMetric = Metric.CLICKED;
                    break;
                default:
                    mMetric = null;
            }
            mDataSourceLabel = null;
            mDataSourceAdditionalInformation = null;
            mColor = null;
            mHighValuesBad = false;
        }
    }

    @Override
    public NotifyMessageTrackingStatisticsRow clone() {
        return new NotifyMessageTrackingStatisticsRow(this);
    }

    /**
     * Returns null when no entry exists for the index, such as a past period never set.
     */
    @Nullable
    public Double getValue(int pRelativePeriodIndex) {
        ZStatisticsValueInfo lInfo = mStatisticsForAllPastPeriods.get(pRelativePeriodIndex);
        return lInfo == null ? null : lInfo.mValue;
    }

    /**
     * Replaces any existing entry, so a difference or unexpected flag already stored for that
     * index is lost; set values before differences and flags.
     */
    public void setValue(int pRelativePeriodIndex, double pValue) {
        mStatisticsForAllPastPeriods.put(pRelativePeriodIndex, new ZStatisticsValueInfo(pValue));
    }

    /**
     * True if any period, the current one at index 0 included, is flagged.
     */
    public boolean isUnexpectedValue() {
        for (ZStatisticsValueInfo lInfo : mStatisticsForAllPastPeriods.values()) {
            if (lInfo.isUnexpected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null either when the index has no entry or when its difference was never set.
     */
    @Nullable
    public Double getDifference(int pPreviousPeriodRelativeIndex) {
        ZStatisticsValueInfo lInfo = mStatisticsForAllPastPeriods.get(pPreviousPeriodRelativeIndex);
        return lInfo == null
                ? null
                : lInfo.getDifference();
    }

    /**
     * An entry must already exist for the index; otherwise get returns null and this call throws
     * NullPointerException.
     */
    public void setDifference(int pPreviousPeriodRelativeIndex, double pDifference) {
        mStatisticsForAllPastPeriods.get(pPreviousPeriodRelativeIndex).setDifference(pDifference);
    }

    /**
     * A missing entry yields false rather than an error.
     */
    public boolean isUnexpected(int pPreviousPeriodRelativeIndex)
            throws JobStatisticsReportResult.NoValueFoundException {
        ZStatisticsValueInfo lInfo = mStatisticsForAllPastPeriods.get(pPreviousPeriodRelativeIndex);
        return lInfo != null && lInfo.isUnexpected();
    }

    /**
     * Like setDifference, this needs an existing entry for the index, or it throws
     * NullPointerException.
     */
    public void setUnexpected(int pPreviousPeriodRelativeIndex, boolean pUnexpected) {
        mStatisticsForAllPastPeriods.get(pPreviousPeriodRelativeIndex).setUnexpected(pUnexpected);
    }


    public boolean ismPetrified() {
        return mPetrified;
    }

    /**
     * Sets the flag that ismPetrified reports; nothing in this class clears it again.
     */
    public void petrify() {
        mPetrified = true;
    }

    /**
     * Tries every Metric in declaration order. A metric whose value is missing from the report is
     * simply absent, so for example a report lacking the unsubscribe rate gives a map with only
     * OPENED and CLICKED, and callers must check for missing keys.
     */
    public static EnumMap<Metric, NotifyMessageTrackingStatisticsRow> createTrackingStatisticsMap(
            @NotNull TrackingStatisticsReportResult pTrackingStatisticsReportResult) {
        EnumMap<Metric, NotifyMessageTrackingStatisticsRow> lResult = new EnumMap<>(Metric.class);
        for (Metric lMetric : Metric.values()) {
            try {
                lResult.put(lMetric, new NotifyMessageTrackingStatisticsRow(lMetric, pTrackingStatisticsReportResult));
            }
            catch (JobStatisticsReportResult.NoValueFoundException ex) {
                // Metrics without a value are left out of the map
            }
        }
        return lResult;
    }
}
