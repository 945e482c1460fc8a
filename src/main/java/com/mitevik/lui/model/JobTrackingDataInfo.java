/*
 * Describes one sent mail job's delivery and tracking statistics, and turns them into HTML
 * fragments and report tiles. The getters supply counts, rates and capability flags. The static
 * helpers turn a value and a detail function name into onclick JavaScript or a link. getPatches
 * reads the getters once per tile and, using the given resources and number formats, emits a
 * delivered tile and, depending on capability flags, opened, clicked and unsubscribed tiles.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.UIColors;
import org.json.JSONException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyMessageContentData;
import com.mitevik.lui.report.model.PatchType;
import com.mitevik.lui.report.model.ZMetricPatch;
import com.mitevik.lui.res.LUIResources;

import java.text.NumberFormat;
import java.util.Vector;

public interface JobTrackingDataInfo {
    public String getJobID();

    public String getTitle();

    public long getSendTimeStamp();

    public long getRecipientsCount();

    public long getEventCount();

    public long getUnbouncedCount();

    public double getUnBounceRate();

    public boolean isBounceRateUnexpected();

    public boolean isTrackingPossible();

    public boolean isUniqueCountingPossible();

    public boolean isHosted();

    public boolean isSubscriberDetailsForRateAvailable();

    public boolean isClassicListservListDelivery();

    public boolean isSubscriberDetailsForBouncesAvailable();

    public boolean isSubscriberDetailsForRecipientsAvailable();

    public long getOpenUpCount();

    public double getPercentageOfClicksVsUnbounced();

    public double getPercentageOfClicksVsTotal();

    public double getPercentageOfOpensVsUnbounced();

    public double getPercentageOfOpensVsTotal();

    public long getUnopenedCount();

    public double getPercentageOfUnOpensVsTotal();

    public boolean isAutoBounceHandling();

    public boolean isOpenUpEventsPossible();

    public boolean isClickTypeEventsPossible();

    public long getBounceCount();

    public double getBounceRate();

    public boolean isUnsubscribeCountingPossible();

    public boolean isOpenRateUnexpected();

    public double getOpenRate();

    public double getPercentageOfMobileOpensVsOpened();

    public double getPercentageOfMobileClicksVsClicks();

    public double getPercentageOfMobileUnSubscribesVsUnSubscribes();

    public boolean isClickRateUnexpected();

    public double getClickRate();

    public long getClickCount();

    public double getPercentageOfClicksVsOpened();

    public double getUnsubscribeRate();

    public long getUnsubscribeCount();

    /**
     * Returns JavaScript that calls jobStatisticsOverviewReport.<fnName>(jobID, true), with jobID
     * passed through Util.encodeURLString. It does so only when value, fnName and jobID are
     * non-null and the details button is visible. Otherwise it returns the empty string, so the
     * caller can always set it as an onclick attribute.
     */
    @NotNull
    static String getDetailsOnClick(
        @Nullable final String value,
        final boolean detailsButtonVisible,
        @Nullable final String fnName,
        @Nullable final String jobID
    ) {
        String onClick = "";
        if (value != null && detailsButtonVisible && fnName != null && jobID != null) {
            onClick = "return jobStatisticsOverviewReport." + fnName + "('" + Util.encodeURLString(jobID) + "', true)";
        }
        return onClick;
    }

    /**
     * A null value becomes the HTML non-breaking-space entity, so the table cell still renders
     * instead of collapsing.
     */
    @NotNull
    static String getDisplayText(@Nullable final String value) {
        return value == null ? "&nbsp;" : value;
    }

    /**
     * Wraps value in an anchor whose URL is built from a details-list shortcut (listID, fnName)
     * for the given user. If value, user, fnName or listID is null, or the button is hidden, it
     * falls back to the plain display text.
     */
    @NotNull
    static String getDisplayText(
        @Nullable final String value,
        final boolean detailsButtonVisible,
        @Nullable final String fnName,
        @Nullable final String listID,
        @Nullable final User user
    ) throws JSONException {
        if (value == null || !detailsButtonVisible || user == null || fnName == null || listID == null) {
            return getDisplayText(value);
        }

        return "<a href=\"" +
            NotifyMessageContentData.getNotifyEmailViewInMaestroURL(
                new ExplorerShortCutTrackingMetricDetailsList(listID, fnName),
                user
            )
            + "\">" + value + "</a>";
    }

    /**
     * Builds the report tiles in a fixed order: delivered, then opened, clicked and unsubscribed.
     * Only the delivered tile is always present; each later tile depends on its own capability
     * checks, so the vector holds one to four entries.
     */
    default Vector<ZMetricPatch> getPatches(
        final LUIResources ylr,
        final NumberFormat nf,
        final NumberFormat emailSendReportPercentNumberFormat,
        final boolean emailTrackingEnabled
    ) {
        // Mobile shares are only offered for jobs whose send time DataConverter places after
        // mobile reporting support began; older jobs have no mobile figures to show.
        final boolean timestampMobileReportingSupportEnabled = DataConverter.isTimestampAfterUpgradeToMobileReportingSupport(this.getSendTimeStamp());

        final Vector<ZMetricPatch> patches = new Vector<ZMetricPatch>();

        // With automatic bounce handling, delivered means recipients minus bounces. For example,
        // 1000 recipients and 30 bounces shows 970. The two secondary lines show the total and the
        // bounces with their rate, and the tile is flagged when the bounce rate is unexpected.
        if (this.isAutoBounceHandling()) {
            patches.add(
                new ZMetricPatch(
                    PatchType.DELIVERED,
                    "dashboard.statistics.emailDelivered",
                    ylr.getString("reports/reportResult.title.delivered"),
                    nf.format(this.getRecipientsCount() - this.getBounceCount()),
                    null,
                    UIColors.Report.Background.DELIVERED_RECIPIENTS,
                    "showSubscribersWithoutBounce",
                    Util.format(
                        ylr,
                        "reports/reportResult.msg.totalRecipients",
                        new Object[] {"<span class=\"fakeLinkInner\">", "</span>", nf.format(this.getRecipientsCount())}
                    ),
                    "showSubscribersWhoWereRecipient",
                    Util.format(
                        ylr,
                        "reports/reportResult.msg.minusBounces",
                        new Object[] {"<span class=\"fakeLinkInner\">", "</span>", nf.format(this.getBounceCount()), emailSendReportPercentNumberFormat.format(this.getBounceRate())}
                    ),
                    "showSubscribersWhoBounced",
                    this.isBounceRateUnexpected(),
                    this.isSubscriberDetailsForRecipientsAvailable()
                )
            );
        } else {
            // Without automatic bounce handling there is no bounce breakdown. The tile shows only
            // the recipient count, has no secondary lines and is never flagged.
            patches.add(
                new ZMetricPatch(
                    PatchType.DELIVERED,
                    "dashboard.statistics.emailDelivered",
                    ylr.getString("reports/reportResult.msg.totalCount"),
                    nf.format(this.getRecipientsCount()),
                    null,
                    UIColors.Report.Background.TOTAL_RECIPIENTS,
                    "showSubscribersWhoWereRecipient",
                    null,
                    null,
                    null,
                    null,
                    false,
                    this.isSubscriberDetailsForRecipientsAvailable()
                )
            );
        }

        // The opened tile needs tracking switched on by the caller, tracking possible for this job
        // and unique counting possible.
        if (emailTrackingEnabled && this.isTrackingPossible() && this.isUniqueCountingPossible()) {
            String openedPrimaryMessage = null;
            String openedCountText = null;
            String openedMobileValue = null;
            String openedMobileFieldName = null;
            String openedLinkValue = null;
            String openedLinkFieldName = null;

            if (this.isUniqueCountingPossible()) {
                // The headline is the open percentage against unbounced recipients, with the raw
                // open count as the smaller text. For example, a getter result of 42.5 becomes
                // "42.5%" in the percent format.
                openedPrimaryMessage = emailSendReportPercentNumberFormat.format(this.getPercentageOfOpensVsUnbounced()) + "%";
                openedCountText = nf.format(this.getOpenUpCount());
                // Picks the secondary lines. With mobile support and click events, it shows both
                // the mobile share of opens and the click-to-open share. With mobile support only,
                // it shows the mobile share. With click events only, it shows the click-to-open
                // share. With neither, the tile has just the headline.
                if (timestampMobileReportingSupportEnabled && this.isClickTypeEventsPossible()) {
                    openedMobileValue = Util.format(
                        ylr,
                        "reports/reportResult.msg.mobileOfThis",
                        new Object[] {
                            "<span class=\"fakeLinkInner\">",
                            "</span>",
                            emailSendReportPercentNumberFormat.format(this.getPercentageOfMobileOpensVsOpened()) + "%"
                        }
                    );
                    // Classic LISTSERV list deliveries use their own detail functions, so every
                    // function name here has a classic variant.
                    openedMobileFieldName =
                        this.isClassicListservListDelivery() ? "showClassicListSubscribersWhoOpenedOnMobile" : "showSubscribersWhoOpenedOnMobile";

                    openedLinkValue =
                        Util.format(
                            ylr,
                            "reports/reportResult.msg.andClicks",
                            new Object[] {
                                "<span class=\"fakeLinkInner\">",
                                "</span>",
                                emailSendReportPercentNumberFormat.format(this.getPercentageOfClicksVsOpened()) + "%"
                            }
                        );
                    openedLinkFieldName =
                        this.isClassicListservListDelivery() ? "showClassicListSubscribersWhoClickedAnyLink" : "showSubscribersWhoClickedAnyLink";
                } else if (timestampMobileReportingSupportEnabled) {
                    openedMobileValue = Util.format(
                        ylr,
                        "reports/reportResult.msg.mobileOfThis",
                        new Object[] {
                            "<span class=\"fakeLinkInner\">",
                            "</span>",
                            emailSendReportPercentNumberFormat.format(this.getPercentageOfMobileOpensVsOpened()) + "%"
                        }
                    );
                    openedMobileFieldName =
                        this.isClassicListservListDelivery() ? "showClassicListSubscribersWhoOpenedOnMobile" : "showSubscribersWhoOpenedOnMobile";
                } else if (this.isClickTypeEventsPossible()) {
                    // Without mobile support, the click-to-open share takes the first secondary
                    // slot, the one otherwise used for the mobile line, so it appears directly
                    // under the headline.
                    openedMobileValue = Util.format(
                        ylr,
                        "reports/reportResult.msg.clicksOfThis",
                        new Object[] {
                            "<span class=\"fakeLinkInner\">",
                            "</span>",
                            emailSendReportPercentNumberFormat.format(this.getPercentageOfClicksVsOpened()) + "%"
                        }
                    );
                    openedMobileFieldName =
                        this.isClassicListservListDelivery() ? "showClassicListSubscribersWhoClickedAnyLink" : "showSubscribersWhoClickedAnyLink";
                }
            } else {
                openedPrimaryMessage = nf.format(this.getOpenUpCount());
            }
            patches.add(
                new ZMetricPatch(
                    PatchType.OPENED,
                    "dashboard.statistics.emailView",
                    ylr.getString("reports/reportResult.title.opened"),
                    openedPrimaryMessage,
                    openedCountText,
                    UIColors.Report.Background.OPENED,
                    this.isClassicListservListDelivery() ? "showClassicListSubscribersWhoOpened" : "showSubscribersWhoOpened",
                    openedMobileValue,
                    openedMobileFieldName,
                    openedLinkValue,
                    openedLinkFieldName,
                    this.isOpenRateUnexpected(),
                    this.isSubscriberDetailsForRateAvailable()
                )
            );
        }

        // The clicked tile depends on click events and unique counting only, not on the caller's
        // tracking switch. Its mobile line appears only for jobs after mobile reporting support.
        if (this.isClickTypeEventsPossible() && this.isUniqueCountingPossible()) {
            String clickedPrimaryMessage = null;
            String clickedCountText = null;
            String clickedMobileValue =
                timestampMobileReportingSupportEnabled
                    ? Util.format(
                        ylr,
                        "reports/reportResult.msg.mobileOfThis",
                        new Object[] {
                            "<span class=\"fakeLinkInner\">",
                            "</span>",
                            emailSendReportPercentNumberFormat.format(this.getPercentageOfMobileClicksVsClicks()) + "%"
                        }
                    )
                    : null;
            String clickedMobileFieldName = null;
            if (this.isUniqueCountingPossible()) {
                // The headline is the click rate as a percentage, and the count text is the raw
                // click count.
                clickedPrimaryMessage = emailSendReportPercentNumberFormat.format(this.getClickRate()) + "%";
                clickedCountText = nf.format(this.getClickCount());
                clickedMobileFieldName =
                    this.isClassicListservListDelivery()
                        ? "showClassicListSubscribersWhoClickedAnyLinkOnMobile"
                        : "showSubscribersWhoClickedAnyLinkOnMobile";
            } else {
                clickedPrimaryMessage = nf.format(this.getClickCount());
            }
            patches.add(
                new ZMetricPatch(
                    PatchType.CLICKED,
                    "dashboard.statistics.emailClick",
                    ylr.getString("reports/reportResult.title.clicked"),
                    clickedPrimaryMessage,
                    clickedCountText,
                    UIColors.Report.Background.CLICKED,
                    this.isClassicListservListDelivery() ? "showClassicListSubscribersWhoClickedAnyLink" : "showSubscribersWhoClickedAnyLink",
                    clickedMobileValue,
                    clickedMobileFieldName,
                    null,
                    null,
                    this.isClickRateUnexpected(),
                    this.isSubscriberDetailsForRateAvailable()
                )
            );
        }

        // The mobile line needs both mobile support and tracking. Empty strings replace the span
        // tags, so the text is not styled as a clickable link.
        if (this.isUnsubscribeCountingPossible()) {
            final String unsubscribedMobileText =
                timestampMobileReportingSupportEnabled && this.isTrackingPossible()
                    ? Util.format(
                        ylr,
                        "reports/reportResult.msg.mobileOfThis",
                        new Object[] {"", "", emailSendReportPercentNumberFormat.format(this.getPercentageOfMobileUnSubscribesVsUnSubscribes()) + "%"}
                    )
                    : null;

            // The unsubscribed tile has no detail functions and passes false for both flags, so it
            // is never marked unexpected and never offers subscriber details.
            patches.add(
                new ZMetricPatch(
                    PatchType.UNSUBSCRIBED,
                    "dashboard.statistics.unSubscribe",
                    ylr.getString("reports/reportResult.title.unsubscribed"),
                    emailSendReportPercentNumberFormat.format(this.getUnsubscribeRate()) + "%",
                    nf.format(this.getUnsubscribeCount()),
                    UIColors.Report.Background.UNSUBSCRIBED,
                    null,
                    unsubscribedMobileText,
                    null,
                    null,
                    null,
                    false,
                    false
                )
            );
        }

        // The caller receives the tiles in insertion order, which is the display order.
        return patches;
    }
}
