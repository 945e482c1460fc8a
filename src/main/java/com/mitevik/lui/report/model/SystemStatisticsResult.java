/*
 * Holds one snapshot of system metrics for a time window and renders it as the subject and
 * plain-text body of a notification mail. Every numeric metric starts at the UNDEFINED sentinel
 * and is filled in through its setter. Any metric that no caller sets stays at -2 and is handed to
 * SystemMetricsReportType formatting unchanged. getNotificationMailContent combines the stored
 * fields with host, instance and database details read from LUIMain at call time, so its output
 * depends on that state, and a failed TRK instance query aborts it. Both mail methods print mTo,
 * and the body also prints mFrom, so the window should be set before either is called.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;

public class SystemStatisticsResult {
  /**
   * Start of the reporting window; printed as the first date of the period line in the mail body.
   */
  private ZonedDateTime mFrom;
  /**
   * End of the reporting window; it appears both in the mail subject and as the second date of the
   * period line.
   */
  private ZonedDateTime mTo;
  /**
   * The sentinels share the long range with real metrics, so real values are expected to be zero
   * or positive, and the three negatives are told apart only by their exact value.
   */
  public static final long ERROR = -1L;
  public static final long UNDEFINED = -2L;
  public static final long UNSUPPORTED = -3L;
  /**
   * A default of -2 equals UNDEFINED, so a metric that was never set is distinguished from a
   * measured zero.
   */
  private long mNewJobCount = -2L;
  private long mUnhandledJobCount = -2L;
  private long mHandledJobCount = -2L;
  private long mSentJobCount = -2L;
  private long mSentRecipientsCount = -2L;
  private long mReportsCount = -2L;
  private long mEventsCount = -2L;
  private long mListContainerCount = -2L;
  private long mHostedListCount = -2L;
  private long mMemberCount = -2L;
  /**
   * Used and free disk space are kept per component (LUI, TRK, HUB), and
   * getNotificationMailContent prints each pair on one line.
   */
  private long mUsedDiskSpaceLUI = -2L;
  private long mUsedDiskSpaceTRK = -2L;
  private long mUsedDiskSpaceHUB = -2L;
  private long mFreeDiskSpaceLUI = -2L;
  private long mFreeDiskSpaceTRK = -2L;
  private long mFreeDiskSpaceHUB = -2L;
  /**
   * Printed alone on the database line, with the same DISK_USAGE formatting as the disk space
   * pairs.
   */
  private long mSystemDatabaseSize = -2L;
  /**
   * Request counts are kept per component; LIST has a request count and a response time but no
   * disk space pair.
   */
  private long mRequestCountLUI = -2L;
  private long mRequestCountLIST = -2L;
  private long mRequestCountTRK = -2L;
  private long mRequestCountHUB = -2L;
  /**
   * Response times are doubles, so their UNDEFINED default is written as -2.0 rather than -2L, and
   * the mail renders them with RESPONSE_TIMES formatting.
   */
  private double mAverageResponseTimeLUI = -2.0D;
  private double mAverageResponseTimeLIST = -2.0D;
  private double mAverageResponseTimeTRK = -2.0D;
  private double mAverageResponseTimeHUB = -2.0D;
  /**
   * Rendered as the last line of the mail body with BACKUP_DURATION formatting.
   */
  private long mDurationOfLastBackup = -2L;

  public SystemStatisticsResult() {
  }

  public ZonedDateTime getmFrom() {
    return this.mFrom;
  }

  public void setmFrom(ZonedDateTime from) {
    this.mFrom = from;
  }

  public ZonedDateTime getmTo() {
    return this.mTo;
  }

  public void setmTo(ZonedDateTime mTo) {
    this.mTo = mTo;
  }

  public long getmNewJobCount() {
    return this.mNewJobCount;
  }

  /**
   * Setters store values without any range check, so callers can record ERROR or UNSUPPORTED here
   * as well as a real count.
   */
  public void setmNewJobCount(long mNewJobCount) {
    this.mNewJobCount = mNewJobCount;
  }

  public long getmUnhandledJobCount() {
    return this.mUnhandledJobCount;
  }

  public void setmUnhandledJobCount(long mUnhandledJobCount) {
    this.mUnhandledJobCount = mUnhandledJobCount;
  }

  public long getmHandledJobCount() {
    return this.mHandledJobCount;
  }

  public void setmHandledJobCount(long mHandledJobCount) {
    this.mHandledJobCount = mHandledJobCount;
  }

  public long getmSentJobCount() {
    return this.mSentJobCount;
  }

  public void setmSentJobCount(long mSentJobCount) {
    this.mSentJobCount = mSentJobCount;
  }

  public long getmSentRecipientsCount() {
    return this.mSentRecipientsCount;
  }

  public void setmSentRecipientsCount(long mSentRecipientsCount) {
    this.mSentRecipientsCount = mSentRecipientsCount;
  }

  public long getmReportsCount() {
    return this.mReportsCount;
  }

  public void setmReportsCount(long mReportsCount) {
    this.mReportsCount = mReportsCount;
  }

  public long getmEventsCount() {
    return this.mEventsCount;
  }

  public void setmEventsCount(long mEventsCount) {
    this.mEventsCount = mEventsCount;
  }

  public long getmListContainerCount() {
    return this.mListContainerCount;
  }

  public void setmListContainerCount(long mListContainerCount) {
    this.mListContainerCount = mListContainerCount;
  }

  public long getmHostedListCount() {
    return this.mHostedListCount;
  }

  public void setmHostedListCount(long mHostedListCount) {
    this.mHostedListCount = mHostedListCount;
  }

  public long getmMemberCount() {
    return this.mMemberCount;
  }

  public void setmMemberCount(long mMemberCount) {
    this.mMemberCount = mMemberCount;
  }

  public long getmUsedDiskSpaceLUI() {
    return this.mUsedDiskSpaceLUI;
  }

  public void setmUsedDiskSpaceLUI(long mUsedDiskSpaceLUI) {
    this.mUsedDiskSpaceLUI = mUsedDiskSpaceLUI;
  }

  public long getmUsedDiskSpaceTRK() {
    return this.mUsedDiskSpaceTRK;
  }

  public void setmUsedDiskSpaceTRK(long mUsedDiskSpaceTRK) {
    this.mUsedDiskSpaceTRK = mUsedDiskSpaceTRK;
  }

  public long getmUsedDiskSpaceHUB() {
    return this.mUsedDiskSpaceHUB;
  }

  public void setmUsedDiskSpaceHUB(long mUsedDiskSpaceHUB) {
    this.mUsedDiskSpaceHUB = mUsedDiskSpaceHUB;
  }

  public long getmFreeDiskSpaceLUI() {
    return this.mFreeDiskSpaceLUI;
  }

  public void setmFreeDiskSpaceLUI(long mFreeDiskSpaceLUI) {
    this.mFreeDiskSpaceLUI = mFreeDiskSpaceLUI;
  }

  public long getmFreeDiskSpaceTRK() {
    return this.mFreeDiskSpaceTRK;
  }

  public void setmFreeDiskSpaceTRK(long mFreeDiskSpaceTRK) {
    this.mFreeDiskSpaceTRK = mFreeDiskSpaceTRK;
  }

  public long getmFreeDiskSpaceHUB() {
    return this.mFreeDiskSpaceHUB;
  }

  public void setmFreeDiskSpaceHUB(long mFreeDiskSpaceHUB) {
    this.mFreeDiskSpaceHUB = mFreeDiskSpaceHUB;
  }

  public long getmSystemDatabaseSize() {
    return this.mSystemDatabaseSize;
  }

  public void setmSystemDatabaseSize(long mSystemDatabaseSize) {
    this.mSystemDatabaseSize = mSystemDatabaseSize;
  }

  public long getmRequestCountLUI() {
    return this.mRequestCountLUI;
  }

  public void setmRequestCountLUI(long mRequestCountLUI) {
    this.mRequestCountLUI = mRequestCountLUI;
  }

  public long getmRequestCountLIST() {
    return this.mRequestCountLIST;
  }

  public void setmRequestCountLIST(long mRequestCountLIST) {
    this.mRequestCountLIST = mRequestCountLIST;
  }

  public long getmRequestCountTRK() {
    return this.mRequestCountTRK;
  }

  public void setmRequestCountTRK(long mRequestCountTRK) {
    this.mRequestCountTRK = mRequestCountTRK;
  }

  public long getmRequestCountHUB() {
    return this.mRequestCountHUB;
  }

  public void setmRequestCountHUB(long mRequestCountHUB) {
    this.mRequestCountHUB = mRequestCountHUB;
  }

  public double getmAverageResponseTimeLUI() {
    return this.mAverageResponseTimeLUI;
  }

  public void setmAverageResponseTimeLUI(double mAverageResponseTimeLUI) {
    this.mAverageResponseTimeLUI = mAverageResponseTimeLUI;
  }

  public double getmAverageResponseTimeLIST() {
    return this.mAverageResponseTimeLIST;
  }

  public void setmAverageResponseTimeLIST(double mAverageResponseTimeLIST) {
    this.mAverageResponseTimeLIST = mAverageResponseTimeLIST;
  }

  public double getmAverageResponseTimeTRK() {
    return this.mAverageResponseTimeTRK;
  }

  public void setmAverageResponseTimeTRK(double mAverageResponseTimeTRK) {
    this.mAverageResponseTimeTRK = mAverageResponseTimeTRK;
  }

  public double getmAverageResponseTimeHUB() {
    return this.mAverageResponseTimeHUB;
  }

  public void setmAverageResponseTimeHUB(double mAverageResponseTimeHUB) {
    this.mAverageResponseTimeHUB = mAverageResponseTimeHUB;
  }

  public long getmDurationOfLastBackup() {
    return this.mDurationOfLastBackup;
  }

  public void setmDurationOfLastBackup(long mDurationOfLastBackup) {
    this.mDurationOfLastBackup = mDurationOfLastBackup;
  }

  /**
   * Builds a single-line subject joined by " - ". It holds the application name, the localized
   * metrics title filled with this host's name, a fixed build label in parentheses, and mTo
   * formatted with the user's date-time preferences.
   */
  public String getNotificationMailSubject(LUIResources resources, PreferencesUser userPreferences) {
    return resources.getString("app.title.appName") + " - " + Util.format(resources, "index.title.mail.systemMetrics", new Object[]{LUIMain.getHostName()}) + " (" + "11.0-19" + ") - " + DateUtil.getDateTimeString(this.mTo, userPreferences, resources);
  }

  public String getNotificationMailContent(LUIResources resources, PreferencesUser userPreferences) throws InternalServerException {
    // Lines are joined with CRLF, and an empty CRLF line separates each section; the final backup
    // line is left without a trailing line break.
    StringBuilder builder = new StringBuilder();
    String LUIHostName = LUIMain.getHostName();
    builder.append(Util.format(resources, "index.title.mail.systemMetrics", new Object[]{LUIHostName}));
    builder.append(" (");
    builder.append("11.0-19");
    builder.append(")\r\n\r\n");

    // Both values are fetched inside one try, so a ZXRemoteException is rethrown as
    // InternalServerException with the cause kept. The HUB host lookup passes localhost as its
    // default value.
    String HUBHostName;
    String TRKInstanceID;
    try {
      HUBHostName = LUIMain.sIniValues.getIniString(LUIIni.Entry.REGISTRY_HUB_HOST, "localhost");
      TRKInstanceID = LUIMain.getTrackerWrapper().getInstanceID();
    } catch (ZXRemoteException ex) {
      throw new InternalServerException("Unable to query TRK instance ID", ex);
    }

    builder.append(Util.format(resources, "index.msg.mail.luiComponent", new Object[]{LUIMain.getInstanceID(), LUIHostName}));
    builder.append("\r\n");
    // The TRK remote host is read here, outside the try, so only the earlier lookups are wrapped.
    builder.append(Util.format(resources, "index.msg.mail.trkComponent", new Object[]{TRKInstanceID, LUIMain.getTrackerWrapper().getRemoteHost()}));
    builder.append("\r\n");
    builder.append(Util.format(resources, "index.msg.mail.hubComponent", new Object[]{HUBHostName}));
    builder.append("\r\n");
    // The database type name and its connection parameters come from the main system database
    // plugin and are printed together on one line.
    SystemDatabasePlugin systemDatabasePlugin = LUIMain.getMainDBPlugin();
    String mainDatabaseTypeName = systemDatabasePlugin.getDisplayName();
    String mainDatabaseInfo = systemDatabasePlugin.getSystemConnectionParametersInfo();
    builder.append(Util.format(resources, "index.msg.mail.systemDatabase", new Object[]{mainDatabaseTypeName, mainDatabaseInfo}));
    builder.append("\r\n\r\n");
    // The period pattern is fetched as a raw string and then filled, unlike the earlier lines,
    // which pass the resource key to Util.format directly.
    builder.append(Util.format(resources.getString("index.msg.mail.period"), new Object[]{DateUtil.getDateTimeString(this.mFrom, userPreferences, resources), DateUtil.getDateTimeString(this.mTo, userPreferences, resources)}));
    builder.append("\r\n\r\n");
    builder.append(resources.getString("index.title.mail.diskUsage")).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.lui")).append(' ');
    // The disk usage pattern carries its own CRLF, so the three component lines below need no
    // extra line break, while the database line appends one itself.
    String diskUsagePattern = resources.getString("index.msg.mail.diskUsage") + "\r\n";
    // Numbers follow the user's number format preference when one is set; otherwise a
    // DecimalFormat for the default locale is used.
    String preferredFormat = (String) userPreferences.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__NUMBER);
    NumberFormat formatter;
    if (preferredFormat != null && !preferredFormat.isEmpty()) {
      // Characters 0-1 become the language and characters 3-4 the country, skipping index 2. For
      // example, a value of the form ll_CC yields Locale(ll, CC), and any non-empty value shorter
      // than five characters throws StringIndexOutOfBoundsException.
      formatter = NumberFormat.getNumberInstance(new Locale(preferredFormat.substring(0, 2), preferredFormat.substring(3, 5)));
    } else {
      formatter = new DecimalFormat();
    }

    // Each component line passes used space, then free space, into the two placeholders of the
    // disk usage pattern, and both are formatted the same way.
    builder.append(Util.format(diskUsagePattern, new Object[]{SystemMetricsReportType.DISK_USAGE.format(this.mUsedDiskSpaceLUI, formatter, resources), SystemMetricsReportType.DISK_USAGE.format(this.mFreeDiskSpaceLUI, formatter, resources)}));
    builder.append("  - ").append(resources.getString("index.label.mail.trk")).append(' ');
    builder.append(Util.format(diskUsagePattern, new Object[]{SystemMetricsReportType.DISK_USAGE.format(this.mUsedDiskSpaceTRK, formatter, resources), SystemMetricsReportType.DISK_USAGE.format(this.mFreeDiskSpaceTRK, formatter, resources)}));
    builder.append("  - ").append(resources.getString("index.label.mail.hub")).append(' ');
    builder.append(Util.format(diskUsagePattern, new Object[]{SystemMetricsReportType.DISK_USAGE.format(this.mUsedDiskSpaceHUB, formatter, resources), SystemMetricsReportType.DISK_USAGE.format(this.mFreeDiskSpaceHUB, formatter, resources)}));
    builder.append("  - ").append(resources.getString("index.label.mail.database")).append(' ');
    builder.append(SystemMetricsReportType.DISK_USAGE.format(this.mSystemDatabaseSize, formatter, resources)).append("\r\n");
    builder.append("\r\n");
    // Request counts follow the fixed order LUI, LIST, TRK, HUB, with one labelled line each; the
    // response time section below uses the same order.
    builder.append(resources.getString("index.title.mail.totalRequests")).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.lui")).append(' ');
    builder.append(SystemMetricsReportType.REQUEST_COUNTS.format(this.mRequestCountLUI, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.list")).append(' ');
    builder.append(SystemMetricsReportType.REQUEST_COUNTS.format(this.mRequestCountLIST, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.trk")).append(' ');
    builder.append(SystemMetricsReportType.REQUEST_COUNTS.format(this.mRequestCountTRK, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.hub")).append(' ');
    builder.append(SystemMetricsReportType.REQUEST_COUNTS.format(this.mRequestCountHUB, formatter, resources)).append("\r\n");
    builder.append("\r\n");
    builder.append(resources.getString("index.title.mail.averageResponseTime")).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.lui")).append(' ');
    builder.append(SystemMetricsReportType.RESPONSE_TIMES.format(this.mAverageResponseTimeLUI, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.list")).append(' ');
    builder.append(SystemMetricsReportType.RESPONSE_TIMES.format(this.mAverageResponseTimeLIST, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.trk")).append(' ');
    builder.append(SystemMetricsReportType.RESPONSE_TIMES.format(this.mAverageResponseTimeTRK, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.hub")).append(' ');
    builder.append(SystemMetricsReportType.RESPONSE_TIMES.format(this.mAverageResponseTimeHUB, formatter, resources)).append("\r\n");
    builder.append("\r\n");
    // In this section, the open, ongoing and completed job labels show mNewJobCount,
    // mUnhandledJobCount and mHandledJobCount respectively, so the labels and field names differ.
    builder.append(resources.getString("index.title.mail.itemsInSystem")).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.openJobs")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mNewJobCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.ongoingJobs")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mUnhandledJobCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.completedJobs")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mHandledJobCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.reports")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mReportsCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.events")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mEventsCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.containers")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mListContainerCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.lists")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mHostedListCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.hostedRecipients")).append(' ');
    builder.append(SystemMetricsReportType.ITEMS_IN_SYSTEM.format(this.mMemberCount, formatter, resources)).append("\r\n");
    builder.append("\r\n");
    // Sent jobs and sent recipients use DELIVERY_STATISTICS formatting, while the backup duration
    // uses its own type and ends the text.
    builder.append(resources.getString("index.title.mail.otherMetrics")).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.jobsSent")).append(' ');
    builder.append(SystemMetricsReportType.DELIVERY_STATISTICS.format(this.mSentJobCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.recipientsSent")).append(' ');
    builder.append(SystemMetricsReportType.DELIVERY_STATISTICS.format(this.mSentRecipientsCount, formatter, resources)).append("\r\n");
    builder.append("  - ").append(resources.getString("index.label.mail.durationOfLastBackup")).append(' ');
    builder.append(SystemMetricsReportType.BACKUP_DURATION.format(this.mDurationOfLastBackup, formatter, resources));
    return builder.toString();
  }
}
