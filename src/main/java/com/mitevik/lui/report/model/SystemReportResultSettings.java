package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Predicate;

import javax.servlet.http.HttpSession;

public abstract class SystemReportResultSettings
    extends ReportResultPeriodSettings
{
    private static final long serialVersionUID = -1519857017478080976L;

    protected PreferencesUser mPreferencesUser;

    transient protected boolean mSaveAsPresetRecommended;

    protected SystemReportResultSettings(PreferencesUser prefs) {
        mPreferencesUser = prefs;
    }

    abstract public ReportResultPeriod.IntervalSize getIntervalSize();
    abstract public Predicate<ReportResultPeriod.IntervalSize> getIntervalSizePredicate();

    abstract protected SystemReportResultSettings prepareEmptyUserPreset(int seqNo);
    abstract public String getBundleKeyPrefix();
    abstract protected PreferencesUser.Key getRegKey();

    private int getNewUserPresetSeqNo() {
        int largestSeqNoUsed = 0;
        for (String key: getPresetSeqNos()) {
            int seqNo = Integer.parseInt(key.substring(key.lastIndexOf('\u0006') + 1));
            if (seqNo > largestSeqNoUsed) {
                largestSeqNoUsed = seqNo;
            }
        }
        return largestSeqNoUsed + 1;
    }

    private Vector<String> getPresetSeqNos() {
        return mPreferencesUser.getSubKeys(getRegKey().mName);
    }

    /**
     * Assigns the current properties to a preset
     * 
     * @param session
     * @throws InternalServerException
     */
    public synchronized void saveAsUserPreset(HttpSession session)
        throws InternalServerException
    {
        final SystemReportResultSettings userPreset = prepareEmptyUserPreset(getNewUserPresetSeqNo());
        userPreset.readFrom(this, mPreferencesUser, LoginAction.getLocale(session));
        userPreset.storeInRegistry();
        mSaveAsPresetRecommended = false;
    }

    public synchronized void loadFromUserPreset(HttpSession session, int presetSeqNo)
        throws InternalServerException, InvalidUsageException
    {
        final SystemReportResultSettings userPreset = prepareEmptyUserPreset(presetSeqNo);
        userPreset.readFromRegistry(session);
        readFrom(userPreset, mPreferencesUser, LoginAction.getLocale(session));

        loadScopeFilter(session, (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY));

        applyPreset();
        mSaveAsPresetRecommended = false;
    }

    protected void loadScopeFilter(HttpSession session, User user)
        throws InvalidUsageException
    {
    }

    public synchronized void deleteUserPreset(int presetSeqNo) {
        SystemReportResultSettings userPreset = prepareEmptyUserPreset(presetSeqNo);
        mPreferencesUser.deleteKey(userPreset.getRegKey());
    }

    public synchronized Iterator<Map.Entry<Integer, SystemReportResultSettings>> getUserPresets(HttpSession session)
        throws InternalServerException
    {
        final TreeMap<Integer, SystemReportResultSettings> result = new TreeMap<>();

        for (String s: getPresetSeqNos()) {
            int seqNo = Integer.parseInt(s.substring(s.lastIndexOf('\u0006') + 1));
            SystemReportResultSettings preset = prepareEmptyUserPreset(seqNo);
            preset.readFromRegistry(session);
            result.put(seqNo, preset);
        }
        return result.descendingMap().entrySet().iterator();
    }

    public String getUserPresetTitle(ResourceBundle bundle, User user, HttpSession session)
        throws InternalServerException
    {
        final StringBuilder result = new StringBuilder();

        final String normalStart = "<span style='white-space:nowrap'>";
        final String normalEnd = "</span>";

        appendOwnerScopeInfoToTitle(bundle, user, result, normalStart, normalEnd);

        appendWarehouseObjectInfoToTitle(bundle, user, result, normalStart, normalEnd);

        appendJobFolderInfoToTitle(bundle, user, result, normalStart, normalEnd);

        if (mPresetType != null) {
            result.append(normalStart)
                .append(ReportResultPeriodSettings.getSystemPreset(mPresetType).getTitle(bundle))
                .append(normalEnd)
                .append(" / ");
        } else {
            result.append(normalStart);
            result.append(DateUtil.getDateString(mReportResultPeriod.mZonedFrom, session));
            result.append(" - ");
            result.append(DateUtil.getDateString(mReportResultPeriod.mZonedTo, session));
            result.append(normalEnd);
            result.append(" / ");
        }

        result.append(normalStart)
            .append(bundle.getString(mAggregationType.mTypeSelectorKey))
            .append(normalEnd);
        return result.toString();
    }

    protected void appendWarehouseObjectInfoToTitle(ResourceBundle bundle, User user, final StringBuilder result, final String normalStart,
        final String normalEnd)
        throws InternalServerException
    {
    }

    protected void appendJobFolderInfoToTitle(ResourceBundle bundle, User user, final StringBuilder result, final String normalStart,
        final String normalEnd)
        throws InternalServerException
    {
    }

    protected void appendOwnerScopeInfoToTitle(ResourceBundle bundle, User user, final StringBuilder result, final String normalStart, final String normalEnd) {
    }

    public PreferencesUser readFromRegistry(HttpSession session)
        throws InternalServerException
    {
        final PreferencesUser regEntries = PreferencesUser.getFromSession(session);

        ReportPeriodType reportPeriodType = Util.safeValueOf(ReportPeriodType.class, (String)regEntries.get(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TYPE));
        if (reportPeriodType == ReportPeriodType.FIXED) {
            mPresetType = null;
        } else {
            mPresetType = regEntries.get(getRegKey(), PreferencesUser.Entry.REPORT_PRESET_TYPE, Defaults.SYSTEM_REPORT_PRESET_TYPE);
            final ReportResultPeriodSettings presetPeriod = ReportResultPeriodSettings.getSystemPreset(mPresetType);
            reportPeriodType = presetPeriod.getReportPeriodType();

            setPastIntervalsSize(presetPeriod.getPastIntervalsSize());
            setPastIntervals(presetPeriod.getPastIntervals());
        }
        setReportPeriodType(reportPeriodType);

        ReportResultPeriod reportResultPeriod = null;
        final ZoneId zoneId = ZoneId.of(TimeZoneUtil.getTimeZone(mPreferencesUser).getID());

        switch (reportPeriodType) {
            case AUTOMATIC:
                reportResultPeriod = new ReportResultPeriod(null, null);
                break;
            case FIXED:
                final ZonedDateTime from = ZonedDateTime.ofInstant(Instant.ofEpochMilli(regEntries.get(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_FROM, System.currentTimeMillis())), zoneId);
                final ZonedDateTime to = ZonedDateTime.ofInstant(Instant.ofEpochMilli(regEntries.get(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TO, System.currentTimeMillis())), zoneId);
                reportResultPeriod = new ReportResultPeriod(from, to);
                break;
            case IMMEDIATE_PAST:
            case PAST_PERIOD:
                reportResultPeriod = new ReportResultPeriod(getPastIntervalsSize(), getPastIntervals(), regEntries, LoginAction.getLocale(session), getReportPeriodType() == ReportPeriodType.IMMEDIATE_PAST);
                break;
        }

        mReportResultPeriod = reportResultPeriod;
        mAggregationType = regEntries.get(getRegKey(), PreferencesUser.Entry.REPORT_AGGREGATION_TYPE, Defaults.SYSTEM_REPORT_AGGREGATION_TYPE);
        return regEntries;
    }

    public void storeInRegistry() {
        mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TYPE, getReportPeriodType().toString());
        if (getPastIntervalsSize() == null) {
            mPreferencesUser.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS_SIZE);
        } else {
            mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS_SIZE, getPastIntervalsSize().toString());
        }
        mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_PAST_INTERVALS, getPastIntervals());
        final ReportResultPeriod rp = getReportResultPeriod();
        if (rp == null || rp.mZonedFrom == null || rp.mZonedTo == null) {
            mPreferencesUser.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_FROM);
            mPreferencesUser.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TO);
        } else {
            mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_FROM, rp.mZonedFrom.toInstant().toEpochMilli());
            mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_PERIOD_TO, rp.mZonedTo.toInstant().toEpochMilli());
        }
        mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_AGGREGATION_TYPE, mAggregationType);
        if (mPresetType == null) {
            mPreferencesUser.deleteEntry(getRegKey(), PreferencesUser.Entry.REPORT_PRESET_TYPE);
        } else {
            mPreferencesUser.put(getRegKey(), PreferencesUser.Entry.REPORT_PRESET_TYPE, mPresetType);
        }
    }

    public PreferencesUser getPreferences() {
        return mPreferencesUser;
    }

    @Override
    public void setAggregationType(@NotNull ReportResultPeriod.AggregationType aggregationType) {
        if (mAggregationType != aggregationType) {
            super.setAggregationType(aggregationType);
            mSaveAsPresetRecommended = true;
        }
    }

    @Override
    public void setPresetType(PresetType presetType) {
        if (mPresetType != presetType) {
            super.setPresetType(presetType);
            mSaveAsPresetRecommended = true;
        }
    }

    public boolean isSaveAsPresetRecommended() {
        return mSaveAsPresetRecommended;
    }

    public void setSaveAsPresetRecommended(boolean saveAsPresetRecommended) {
        mSaveAsPresetRecommended = saveAsPresetRecommended;
    }
}
