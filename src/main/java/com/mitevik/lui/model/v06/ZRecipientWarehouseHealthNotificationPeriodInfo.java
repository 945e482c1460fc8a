/*
 * Holds the short labels for the start and end of a period and builds one display label from them.
 */
package com.mitevik.lui.model.v06;

import java.io.Serializable;

public class ZRecipientWarehouseHealthNotificationPeriodInfo implements Serializable
{
    private static final long serialVersionUID = -5321956151623932718L;

    public final String mFromShortLabel;
    public final String mToShortLabel;

    public ZRecipientWarehouseHealthNotificationPeriodInfo(String fromShortLabel, String toShortLabel)
    {
        mFromShortLabel = fromShortLabel;
        mToShortLabel = toShortLabel;
    }

    public String getPeriodShortLabel()
    {
        // An empty start label yields only the end label.
        if (mFromShortLabel.isEmpty())
        {
            return mToShortLabel;
        }
        // Each part sits in a nowrap span, so a line can break only between the start part and the
        // end label.
        return "<span style=\"white-space:nowrap\">" + mFromShortLabel + " - </span>\n" +
            "<span style=\"white-space:nowrap\">" + mToShortLabel + "</span>";
    }
}
