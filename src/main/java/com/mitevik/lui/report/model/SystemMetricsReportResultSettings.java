/*
 * Holds the system-metrics report settings for one HTTP session: the chosen metric type and the
 * set of hidden data-source DB names. The report period and aggregation are handled by the
 * SystemReportResultSettings superclass. get() builds the view data on the first call, fills it
 * from the user preferences and caches it in the session, so later calls return that same object.
 * readFromRegistry and storeInRegistry extend the superclass versions under getRegKey(), which
 * lets the preset subclass reuse them under a subkey.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.actions2.SystemMetricsReportResultSettingsViewData;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.util.TreeSet;
import java.util.function.Predicate;

import javax.servlet.http.HttpSession;

public class SystemMetricsReportResultSettings
    extends SystemReportResultSettings
{
    /**
     * Session attribute name derived from the simple class name, so it cannot collide with
     * settings classes that have other names.
     */
    public static final String VIEW_DATA_SESSION_KEY = SystemMetricsReportResultSettings.class.getSimpleName() + ".viewDataSessionKey";

    private SystemMetricsReportType mReportType;

    /**
     * Null or empty means no data source is hidden; storeInRegistry then deletes the stored entry
     * instead of writing an empty set.
     */
    private TreeSet<String> mDBNamesOfHiddenDataSources;

    private SystemMetricsReportResultSettings(HttpSession session) {
        this(PreferencesUser.getFromSession(session));
    }

    protected SystemMetricsReportResultSettings(PreferencesUser prefs) {
        super(prefs);
    }

    @NotNull
    public static SystemMetricsReportResultSettingsViewData get(HttpSession session) throws InternalServerException {
        // Whatever is stored under this key is cast to the view-data type; an object of another
        // type here would throw ClassCastException.
        SystemMetricsReportResultSettingsViewData viewData = (SystemMetricsReportResultSettingsViewData)session.getAttribute(VIEW_DATA_SESSION_KEY);
        if (viewData == null) {
            viewData = new SystemMetricsReportResultSettingsViewData(LUIMain.getBundle(session), new SystemMetricsReportResultSettings(session), session);

            // The registry read runs inside the scope returned by enter(); try-with-resources
            // closes it even when readFromRegistry throws.
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                viewData.readFromRegistry(session);
            }

            // Cached only after a successful read, so if the read throws, nothing is stored and
            // the next call builds the view data again.
            session.setAttribute(VIEW_DATA_SESSION_KEY, viewData);
        }
        return viewData;
    }

    /**
     * Populate these settings from the user preferences.
     */
    @Override
    public PreferencesUser readFromRegistry(HttpSession session) throws InternalServerException {
        // The superclass fills period, preset and aggregation first; its returned preferences
        // object is reused for the two extra entries.
        final PreferencesUser regEntries = super.readFromRegistry(session);

        // DISK_USAGE is passed to safeValueOf as the default for the stored chart-type string.
        mReportType = Util.safeValueOf(SystemMetricsReportType.class, (String)regEntries.get(getRegKey(), PreferencesUser.Entry.REPORT_CHART_TYPE), SystemMetricsReportType.DISK_USAGE);

        // Unchecked cast; the field stays null when nothing was stored, and the getter returns
        // that null.
        mDBNamesOfHiddenDataSources = (TreeSet<String>)regEntries.get(getRegKey(), PreferencesUser.Entry.HIDDEN_SYSTEM_METRICS_DATA_SOURCES);

        return regEntries;
    }

    /**
     * Store properties of this instance to the user preferences. Overwrites any previously stored properties.
     */
    @Override
    public void storeInRegistry() {
        super.storeInRegistry();

        // A null type leaves any previously stored chart type in place, whereas an empty
        // hidden-source set removes its entry.
        if (mReportType != null) {
            mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_CHART_TYPE, mReportType.toString());
        }
        if (mDBNamesOfHiddenDataSources == null || mDBNamesOfHiddenDataSources.isEmpty()) {
            mPreferencesUser.deleteEntry(getRegKey(), PreferencesUser.Entry.HIDDEN_SYSTEM_METRICS_DATA_SOURCES);
        } else {
            mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.HIDDEN_SYSTEM_METRICS_DATA_SOURCES, mDBNamesOfHiddenDataSources);
        }
    }

    @Override
    protected SystemReportResultSettings prepareEmptyUserPreset(int seqNo) {
        // Each preset is a preset-subclass instance sharing this preferences object; seqNo selects
        // its subkey.
        return new SystemMetricsReportResultSettingsUserPreset(mPreferencesUser, seqNo);
    }

    @Override
    public String getBundleKeyPrefix() {
        return "reports/systemMetrics";
    }

    @Override
    protected PreferencesUser.Key getRegKey() {
        return PreferencesUser.Key.REPORT__SETTINGS__SYSTEM_METRICS;
    }

    public SystemMetricsReportType getReportType() {
        return mReportType;
    }

    public void setReportType(SystemMetricsReportType reportType) {
        mReportType = reportType;
    }

    public TreeSet<String> getDBNamesOfHiddenDataSources() {
        return mDBNamesOfHiddenDataSources;
    }

    public void setDBNamesOfHiddenDataSources(TreeSet<String> dBNamesOfHiddenDataSources) {
        mDBNamesOfHiddenDataSources = dBNamesOfHiddenDataSources;
    }

    @Override
    public ReportResultPeriod.IntervalSize getIntervalSize() {
        return mAggregationType.mIntervalSize;
    }

    @Override
    public Predicate<ReportResultPeriod.IntervalSize> getIntervalSizePredicate() {
        // Keeps only interval sizes whose base unit count is 1; a size with a count of 2 is
        // filtered out.
        return unit -> unit.mBaseIntervalUnitCount == 1;
    }
}
