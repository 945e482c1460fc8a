/*
 * Builds the content of a recipient-warehouse health notification covering the 90 days up to a
 * planned execution time, formatted in the owner's time zone and date preferences. The constructor
 * fixes the date labels, the column titles and the report periods, then collects one
 * HostedObjectSubscribeMetrics for every hosted list of every list container the owner has. It
 * sets the severity to ALERT when any collected count has unexpected growth. The remaining
 * overrides supply titles, message keys and JSP paths from the stored labels and severity.
 * readResolve turns instances serialized with only the legacy period border labels into the
 * current period list.
 */
package com.mitevik.lui.model.v06;

import org.json.JSONException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.ExplorerShortCutRecipientWarehouse;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.ObjectStreamException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class NotifyMessageContentRecipientWarehouseHealth
        extends NotifyMessageContentData {

    /**
     * Holds one column's header label, link title and a function that turns a metrics row into a
     * view-details URL, passed to the rendering page through a request attribute.
     */
    public static class ZListColumn {
        public final String mHeaderLabel;

        public final String mViewDetailsLinkTitle;

        public final FunctionXA<HostedObjectSubscribeMetrics, String> mViewDetailsURLSupplier;

        public ZListColumn(String pHeaderLabel, String pViewDetailsLinkTitle, FunctionXA<HostedObjectSubscribeMetrics, String> pViewDetailsURLSupplier) {
            mHeaderLabel = pHeaderLabel;
            mViewDetailsLinkTitle = pViewDetailsLinkTitle;
            mViewDetailsURLSupplier = pViewDetailsURLSupplier;
        }

        /**
         * A single attribute key per request, so a later addToRequest on the same request replaces
         * the earlier column.
         */
        private static final String REQUEST_KEY = ZListColumn.class.getSimpleName() + ".requestKey";

        public static void addToRequest(String pHeaderLabel, String pViewDetailsLinkTitle, FunctionXA<HostedObjectSubscribeMetrics, String> pViewDetailsURLSupplier, HttpServletRequest pRequest) {
            pRequest.setAttribute(REQUEST_KEY, new ZListColumn(pHeaderLabel, pViewDetailsLinkTitle, pViewDetailsURLSupplier));
        }

        /**
         * Returns null when no column was added to this request, because getAttribute yields null
         * for an unknown name.
         */
        public static ZListColumn getFromRequest(HttpServletRequest pRequest) {
            return (ZListColumn) pRequest.getAttribute(REQUEST_KEY);
        }
    }

    private static final long serialVersionUID = -3680142651755967540L;
    /**
     * subscribe metrics for each hosted list.<br/>
     */
    private Vector<HostedObjectSubscribeMetrics> mSubscribeMetrics;
    /**
     * label list for each column.<br/>
     */
    private final Vector<String> mColumnTitleLabels;
    /**
     * begin and end label for each report period.<br/>
     */
    private Vector<ZRecipientWarehouseHealthNotificationPeriodInfo> mReportPeriods;
    /** Labels for each period border. */
    @Deprecated
    private Vector<String> mPeriodBorderLabels;
    /** Label for begin date. */
    private String mFromLabel;
    /** Label for end date. */
    private String mToLabel;

    /**
     * pPlannedExecutionTimeStamp is in epoch milliseconds and serves as the end of every period.
     */
    public NotifyMessageContentRecipientWarehouseHealth(User pOwner, long pPlannedExecutionTimeStamp)
            throws InternalServerException, NotificationOwnerDeletedException {
        super(null, pOwner);

        PreferencesUser lPreferences = PreferencesUser.getPreferences(pOwner);
        TimeZone lTimeZone = TimeZoneUtil.getPreferredTimeZone(pOwner);
        LUIResources lResources = LUIMain.getDefaultBundle();
        Boolean lMonthFirst = DateUtil.isMonthFirst(lPreferences, lResources);

        final ListContainerCache lListContainerCache = LUIMain.getListContainerCache();
        mSubscribeMetrics = new Vector<>();

        // The execution instant is viewed in the owner's preferred zone so that day labels and the
        // 90-day step follow that zone's calendar.
        ZonedDateTime lCalendar = CalendarUtil.createZonedDateTime(pPlannedExecutionTimeStamp, lTimeZone);
        mToLabel = DateUtil.getDateString(lCalendar, lPreferences, lResources);
        // The 90-day begin is taken by calendar days in the owner's zone, while the 30-day and
        // 7-day begins below are fixed millisecond offsets.
        ZonedDateTime lBeginDate = lCalendar.minusDays(90);
        long lBeginTimeStamp = lBeginDate.toInstant().toEpochMilli();
        mFromLabel = DateUtil.getDateString(lBeginDate, lPreferences, lResources);

        EnumMap<HostedObjectSubscribeMetrics.BackPeriodType, Long> lPeriodBegins = new EnumMap<>(HostedObjectSubscribeMetrics.BackPeriodType.class);
        lPeriodBegins.put(HostedObjectSubscribeMetrics.BackPeriodType.NINETY_DAYS_AGO, lBeginTimeStamp);
        // 30 * 24 * 3600_000L = 2,592,000,000 ms; the L suffix keeps the product in long
        // arithmetic.
        lPeriodBegins.put(HostedObjectSubscribeMetrics.BackPeriodType.THIRTY_DAYS_AGO, pPlannedExecutionTimeStamp - 30 * 24 * 3600_000L);
        lPeriodBegins.put(HostedObjectSubscribeMetrics.BackPeriodType.SEVEN_DAYS_AGO, pPlannedExecutionTimeStamp - 7 * 24 * 3600_000L);

        mColumnTitleLabels = new Vector<>();
        mColumnTitleLabels.add(lResources.getString("reports/recipientWarehouseHealthNotifyMessageBody.msg.sizeNow"));
        mColumnTitleLabels.add(lResources.getString("reports/recipientWarehouseHealthNotifyMessageBody.msg.sevenDayGrowth"));
        mColumnTitleLabels.add(lResources.getString("reports/recipientWarehouseHealthNotifyMessageBody.msg.thirtyDayGrowth"));
        mColumnTitleLabels.add(lResources.getString("reports/recipientWarehouseHealthNotifyMessageBody.msg.ninetyDayGrowth"));

        mReportPeriods = new Vector<>();
        // The first period carries only an end label, the execution day, and goes with the
        // size-now column.
        mReportPeriods.add(new ZRecipientWarehouseHealthNotificationPeriodInfo("",
                DateUtil.getDateStringDayOnly(lCalendar, lMonthFirst, lResources)));
        // Growth periods end on the day before execution, so their end label is one day earlier
        // than the first period's.
        lCalendar = lCalendar.minusDays(1);
        // Adds one period per BackPeriodType in the enum's declaration order, using that type's
        // begin from lPeriodBegins, so every value needs an entry there.
        for (HostedObjectSubscribeMetrics.BackPeriodType lPeriodType : HostedObjectSubscribeMetrics.BackPeriodType.values()) {
            String lStartDateLabel = DateUtil.getDateStringDayOnly(CalendarUtil.createZonedDateTime(lPeriodBegins.get(lPeriodType), lTimeZone), lMonthFirst, lResources);
            String lEndDateLabel = DateUtil.getDateStringDayOnly(lCalendar, lMonthFirst, lResources);
            mReportPeriods.add(new ZRecipientWarehouseHealthNotificationPeriodInfo(lStartDateLabel, lEndDateLabel));
        }

        try {
            // Walks the owner's containers in the order the cache gives, so the metrics rows keep
            // that order.
            Iterator<String> lListSequenceNos = lListContainerCache.getEntrySeqNosOrdered(pOwner);
            while (lListSequenceNos.hasNext()) {
                ListContainer lListContainer = lListContainerCache.getEntry(pOwner, lListSequenceNos.next());
                if (lListContainer == null) {
                    // A listed sequence number may have no list behind it; skip it.
                    continue;
                }
                Iterator<HostedListBase> lLists = lListContainer.getHostedLists();
                while (lLists.hasNext()) {
                    HostedListBase lHostedList = lLists.next();
                    // Each metrics object gets the same execution time and period begins, so all
                    // rows are measured over identical periods.
                    mSubscribeMetrics.add(new HostedObjectSubscribeMetrics(lHostedList, pPlannedExecutionTimeStamp, lPeriodBegins));
                }
            }
        }
        catch (SQLException ex) {
            throw new InternalServerException("Unable to determine subscriber warehouse health report", ex);
        }

        // Must run after mSubscribeMetrics is filled, since the check scans it; with no hosted
        // lists the result is MESSAGE.
        mSeverity = existsUnexpectedStatisticsRow()
                ? NotifySeverity.ALERT
                : NotifySeverity.MESSAGE;
    }

    /**
     * Runs after deserialization; only objects lacking mReportPeriods are converted, and the
     * method returns this, so the object itself is kept.
     */
    private Object readResolve()
            throws ObjectStreamException {
        if (mReportPeriods == null) {
            final String S_BEGIN_DATE_STYLE = "<span style=\"white-space:nowrap\">";
            final String S_BORDER_DATE_STYLE = "<br/><span style=\"white-space:nowrap\">";
            mReportPeriods = new Vector<>();
            for (String pPeriodStr : mPeriodBorderLabels) {
                // A label with " - " is read as "<span style="white-space:nowrap">X -
                // </span>\n<br/><span style="white-space:nowrap">Y</span>", which gives begin X
                // and end Y; any other label becomes an end-only period.
                if (pPeriodStr.contains(" - ")) {
                    int lEndFrom = pPeriodStr.indexOf(" - </span>\n", S_BEGIN_DATE_STYLE.length() + 1);
                    int lBeginTo = pPeriodStr.indexOf(S_BORDER_DATE_STYLE, lEndFrom + 1) + S_BORDER_DATE_STYLE.length();
                    int lEndTo = pPeriodStr.indexOf("</span>", lBeginTo + 1);
                    mReportPeriods.add(new ZRecipientWarehouseHealthNotificationPeriodInfo(
                                    pPeriodStr.substring(S_BEGIN_DATE_STYLE.length(), lEndFrom),
                                    pPeriodStr.substring(lBeginTo, lEndTo)));
                }
                else {
                    mReportPeriods.add(new ZRecipientWarehouseHealthNotificationPeriodInfo("", pPeriodStr));
                }
            }
            // Clearing the legacy labels once converted leaves only mReportPeriods in use.
            mPeriodBorderLabels = null;
        }
        return this;
    }

    /**
     * Returns on the first count flagged as unexpected growth in any metrics row, and returns
     * false when there are no rows.
     */
    public boolean existsUnexpectedStatisticsRow() {
        for (int i = 0; i < mSubscribeMetrics.size(); i++) {
            for (ZHostedObjectSizeChangeInfo lCount : mSubscribeMetrics.elementAt(i).getCounts()) {
                if (lCount.mGrowthUnexpected) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getFromLabel() {
        return mFromLabel;
    }

    public String getToLabel() {
        return mToLabel;
    }

    public Vector<ZRecipientWarehouseHealthNotificationPeriodInfo> getReportPeriods() {
        return mReportPeriods;
    }

    public Vector<String> getColumnTitleLabels() {
        return mColumnTitleLabels;
    }

    public Vector<HostedObjectSubscribeMetrics> getSubscribeMetrics() {
        return mSubscribeMetrics;
    }

    @Override
    public String getNotificationTitle(ResourceBundle pBundle) {
        return Util.format(pBundle, "reports/recipientWarehouseHealthNotifyMessageBody.title.notificationPeriod", new Object[]{getFromLabel(), getToLabel()});
    }

    @Override
    public String getNotifyMessageDisplayJSPPath() {
        return "/JSP/reports/recipientWarehouseHealthNotifyMessageBody.jsp";
    }

    @Override
    public String getHTMLMailBodyJSP() {
        return "/JSP/reports/recipientWarehouseHealthEmailContentBody.jsp";
    }

    @Override
    public String getPlainTextJSP() {
        return "/JSP/reports/recipientWarehouseHealthEmailContentBodyPlain.jsp";
    }

    @Override
    public String getPushNotificationTitleText(ResourceBundle pBundle) {
        // This notification provides no push text, so both push methods throw and callers must not
        // ask for them.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPushNotificationBodyText(ResourceBundle pBundle, String pContent) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public String getViewDetailsURL() {
        return "/explorerNavigation_showDatasets.action";
    }

    @Override
    public boolean isReferencedObjectDeleted() {
        return false;
    }

    @Override
    @NotNull
    public String getNotifyEmailTitle(@NotNull ResourceBundle pBundle) {
        return MessageFormat.format(pBundle.getString("reports/recipientWarehouseHealthEmailContentBody.title.notification"), mFromLabel, mToLabel);
    }

    @Override
    @NotNull
    public String getNotifyEmailMessage(boolean pHTMLVersion, @NotNull ResourceBundle pBundle) {
        // The body key follows the severity set in the constructor: the unexpected-growth text for
        // ALERT, the expected-growth text otherwise.
        return pBundle.getString(getNotifySeverity() == NotifySeverity.ALERT
                ? "reports/recipientWarehouseHealthEmailContentBody.msg.unexpectedGrowthRates"
                : "reports/recipientWarehouseHealthEmailContentBody.msg.expectedGrowthRates");
    }

    @Override
    @NotNull
    public String getNotifyEmailViewInMaestroKey(boolean pHTMLVersion) {
        return pHTMLVersion
                ? "reports/recipientWarehouseHealthEmailContentBody.msg.viewInMaestroHTML"
                : "reports/recipientWarehouseHealthEmailContentBody.msg.viewInMaestroPlain";
    }

    @Override
    @NotNull
    public String getNotifyEmailViewInMaestroURL(@NotNull User pUser)
            throws JSONException {
        return getNotifyEmailViewInMaestroURL(new ExplorerShortCutRecipientWarehouse(), pUser);
    }

    @Override
    @NotNull
    public String getNotifyEMailExecutedAt(boolean pHTMLVersion, @NotNull ResourceBundle pBundle) {
        // The HTML variant shows only the end date, while plain text shows the whole range, for
        // example "X - Y".
        return pHTMLVersion
                ? mToLabel
                : mFromLabel + " - " + mToLabel;
    }
}
