/*
 * A stored preset of system-metrics settings, read and written under a numbered subkey of the
 * system-metrics key so that several presets sit beside the live settings; a preset refuses to
 * create further presets.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.preferences.PreferencesUser;

public class SystemMetricsReportResultSettingsUserPreset
    extends SystemMetricsReportResultSettings
{
    private final int mPresetSeqNo;

    public SystemMetricsReportResultSettingsUserPreset(PreferencesUser prefs, int presetSeqNo) {
        super(prefs);
        mPresetSeqNo = presetSeqNo;
    }

    @Override
    public JobStatisticsReportResultSettings prepareEmptyUserPreset(int seqNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected PreferencesUser.Key getRegKey() {
        return PreferencesUser.Key.REPORT__SETTINGS__SYSTEM_METRICS.subkey(mPresetSeqNo);
    }
}
