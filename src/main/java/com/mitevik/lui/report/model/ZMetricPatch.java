/*
 * Immutable view data for one metric box in a report. It stores the texts, the icon, the
 * JavaScript function names for subscriber drill-down links, and a subscriber-details flag. The
 * box's CSS class and background colour string are worked out once in the constructor.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

public class ZMetricPatch
{
    public final PatchType mPatchType;
    public final String mIconName ;
    public final String mTitleText;
    public final String mFormattedMainValue;
    public final String mFormattedSecondaryValue;

    public final String mDetailRow1Text;
    public final String mDetailRow2Text;
    public final String mMetricPatchBoxClass;
    public final String mMetricPatchBackgroundColor;
    public final String mShowSubscriberDetailsMainFunctionName;
    public final String mShowSubscriberDetailsLink1FunctionName;
    public final String mShowSubscriberDetailsLink2FunctionName;
    public final boolean mSubscriberDetailsAvailable;
    /**
     * The parameter order differs from the field order: each detail row text comes just before its
     * link function name, and highlighted comes before subscriberDetailsAvailable. Swapping two
     * adjacent Strings or the two booleans still compiles.
     */
    public ZMetricPatch(PatchType patchType, String iconName, String titleText,
        String formattedMainValue, String formattedSecondaryValue, UIColors.UIColorOpaque backgroundColor,
        String showSubscribersMainFunctionName, String detailRow1Text, String showSubscribersLink1FunctionName,
        String detailRow2Text, 
        String showSubscribersLink2FunctionName,  
        boolean highlighted, 
        boolean subscriberDetailsAvailable)
    {
        super();
        this.mPatchType = patchType;
        this.mIconName = iconName;
        this.mTitleText = titleText;
        this.mFormattedMainValue = formattedMainValue;
        this.mFormattedSecondaryValue = formattedSecondaryValue;
        this.mDetailRow1Text = detailRow1Text;
        this.mDetailRow2Text = detailRow2Text;
        this.mShowSubscriberDetailsMainFunctionName = showSubscribersMainFunctionName;
        this.mShowSubscriberDetailsLink1FunctionName = showSubscribersLink1FunctionName;
        this.mShowSubscriberDetailsLink2FunctionName = showSubscribersLink2FunctionName;
        // Both base classes are always present; for example, highlighted=true gives
        // "statisticsValuePatchLarge metricPatchBox textmarkerCellOutline".
        this.mMetricPatchBoxClass = "statisticsValuePatchLarge metricPatchBox" + (highlighted ? " textmarkerCellOutline" : "");
        // Only the HTML colour string is kept, so backgroundColor must be non-null or this line
        // throws NullPointerException.
        this.mMetricPatchBackgroundColor = backgroundColor.mHTMLColor;
        this.mSubscriberDetailsAvailable = subscriberDetailsAvailable;
    }
}
