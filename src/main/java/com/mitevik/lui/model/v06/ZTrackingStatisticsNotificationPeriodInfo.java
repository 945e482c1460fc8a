/*
 * Holds long and short labels for the start and end of a period and builds a short label, either
 * as HTML or as plain text.
 */
package com.mitevik.lui.model.v06;

import java.io.Serializable;

public class ZTrackingStatisticsNotificationPeriodInfo implements Serializable
{
    private static final long serialVersionUID = -8610799719432411649L;

    public final String mFromLabel;
    public final String mFromLabelShort;
    public final String mToLabel;
    public final String mToLabelShort;

    ZTrackingStatisticsNotificationPeriodInfo(String fromLabel, String fromLabelShort,
        String toLabel, String toLabelShort)
    {
        mFromLabel = fromLabel;
        mFromLabelShort = fromLabelShort;
        mToLabel = toLabel;
        mToLabelShort = toLabelShort;
    }

    public String getPeriodShortLabel(boolean supportHtmlSpaces)
    {
        // An empty short start label yields only the short end label, whatever supportHtmlSpaces
        // is.
        if (mFromLabelShort.isEmpty())
        {
            return mToLabelShort;
        }
        if (supportHtmlSpaces)
        {
            // Nowrap spans keep "start - " together and the end label together, with no newline
            // between them.
            return "<span style=\"white-space:nowrap\">" + mFromLabelShort + " - </span>"
                + "<span style=\"white-space:nowrap\">" + mToLabelShort + "</span>";
        }
        // Plain form, for example "Jan - Mar".
        return mFromLabelShort + " - " + mToLabelShort;

    }
}
