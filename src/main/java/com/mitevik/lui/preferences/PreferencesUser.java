package com.mitevik.lui.preferences;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXDuplicateKeyException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.CompactContentResetAction;
import com.mitevik.lui.form.DashboardSettingsForm;
import com.mitevik.lui.model.it019.HTMLContentTemplateLogoPlacement;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.TemplateGalleryType;
import com.mitevik.lui.preferences.form.PushServicePreferencesForm;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.model.DeliveryStatisticsReportResultSettings;
import com.mitevik.lui.report.model.TrackingStatisticsReportResultSettings;
import com.mitevik.lui.report.model.V10DeliveryStatisticsReportResultSettings;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Preferences of a LUI user.
 */
public class PreferencesUser
    extends PreferencesBase<PreferencesUser.Key,PreferencesUser.Entry>
  {
    // --------------------------------------------- private static constants --

    private static final int VERSION = 15; // deleted obsolete push subscription entries
    private static final String SESSION_KEY = PreferencesUser.class.toString();

    // ---------------------------------------------------- private variables --

    private final int mSeqNo; // sequence number of the user

    // ----------------------------------------------- construction & cleanup --

    /*
     * Constructor is private since instances are pooled in the cache.
     */
    private PreferencesUser(int seqNo)
      {
        super();
        mSeqNo = seqNo;
      }

    // ------------------------------------------------------- static methods --

    /**
     * Gets the {@link PreferencesUser} stored as attribute in the session.
     * 
     * @param session http session in which the object has been stored.
     * @return {@link PreferencesUser} for the given session.
     */
    public static PreferencesUser getFromSession(HttpSession session)
      {
        return (PreferencesUser)session.getAttribute(SESSION_KEY);
      }

    /**
     * Retrieves a user's preferences.
     * 
     * @param user user whose preferences are to be retrieved.
     * @return preferences of the user.
     */
    public static PreferencesUser getPreferences(@NotNull User user)
      {
        return getPreferences(user.getmRef().intValue());
      }

    /**
     * Retrieves a user's preferences and sets them as session attribute.
     * 
     * @param user user whose preferences are to be retrieved.
     * @param session session in which the preferences shall be stored.
     * @return preferences of the user.
     */
    public static PreferencesUser getPreferences(User user, HttpSession session)
      {
        PreferencesUser res = getPreferences(user);
        session.setAttribute(SESSION_KEY, res);
        return (res);
      }

    /**
     * Retrieves a user's preferences. If no preferences exist for the user,
     * default preferences will be created transparently.
     * 
     * @param seqNo sequence number of the user.
     * @return preferences of the user.
     */
    @NotNull
    public static PreferencesUser getPreferences(int seqNo)
      {
        PreferencesUser res = getFromCache(new PreferencesUser(seqNo), true);
        assert (res != null);
        return (res);
      }

    /**
     * Retrieves a user's preferences. If none have been created so far this
     * method returns null (instead of transparently creating preferences like
     * {@link #getPreferences(int)} does).
     * 
     * @param seqNo sequence number of the user.
     * @return preferences of the user, or null.
     */
    public static PreferencesUser getPreferencesIfExists(int seqNo)
      {
        return getFromCache(new PreferencesUser(seqNo), false);
      }

    public static void readFromImport(int userSeqNo, ObjectInputStream ios)
        throws InternalServerException
      {
        PreferencesUser res = getFromCache(new PreferencesUser(userSeqNo), true);
        assert (res != null);
        res.readFromImport(ios);
      }

    // --------------------------------------------------- protected methods --

    @Override
    protected int getVersion()
      {
        return (VERSION);
      }

    @Override
    protected String getDomain()
      {
        return (LUIReg.Key.USER_PREFERENCES.mFullKey);
      }

    @Override
    protected LUIReg.Key getStoreKey()
      {
        return (LUIReg.Key.USER_PREFERENCES);
      }

    @Override
    protected LUIReg.Entry getStoreEntry()
      {
        // the entry is made from the user's sequence number as an integer
        return (LUIReg.Entry.make(Integer.valueOf(mSeqNo)));
      }

    @Override
    protected Entry getDefaultEntry()
      {
        return (Entry.DEFAULT);
      }

    @Override
    public synchronized void storeIfOwnerIsAlive()
        throws InternalServerException
      {
        if (LUIMain.getUserCache().existsUser(mSeqNo))
            store();
      }

    // ------------------------------------------------------------- entries --

    public static class Key
        extends KeyBase
      {
        private static final HashMap<String,Key> STANDARD_KEYS =
            new HashMap<String,Key>();

        /** Dashboard-specific keys */
        public static final Key DASHBOARD = new Key("dashboard", true);
        public static final Key DASHBOARD__WELCOME_SECTIONS =
            DASHBOARD.standardSubkey("WelcomeSections");
        public static final Key DASHBOARD__HELP_SECTIONS__WHATS_NEW =
            DASHBOARD__WELCOME_SECTIONS.standardSubkey("WhatsNew");

        /** Stores the key for the component (of a certain type) last used by admin */
        public static final Key LAST_COMPONENT_USED_BY_ADMIN = new Key("LastCompForAdmin", true);

        /** Recently used custom colors */
        public static final Key RECENTLY_USED_CUSTOM_COLORS =
            new Key("RecentlyUsedCustomColors", true);

        /** Entry indicating whether the system showed an info about the advanced demographics to this user */
        public static final Key ADVANCED_DEMOGRAPHICS_REPORT_SHOWN =
            new Key("advancedDemographicsReportShown", true);

        /** Keys specific to general preference */
        public static final Key GENERAL = new Key("General", true);
        public static final Key GENERAL__FORMAT =
            GENERAL.standardSubkey("Format");
        public static final Key GENERAL__FORMAT__NUMBER =
            GENERAL__FORMAT.standardSubkey("Number");
        public static final Key GENERAL__FORMAT__DATE =
            GENERAL__FORMAT.standardSubkey("Date");
        public static final Key GENERAL__FORMAT__DATE__INPUT =
            GENERAL__FORMAT__DATE.standardSubkey("Input");
        public static final Key GENERAL__FORMAT__DATE__DISPLAY_MONTH_FIRST =
            GENERAL__FORMAT__DATE.standardSubkey("Display");
        public static final Key GENERAL__FORMAT__TIME =
            GENERAL__FORMAT.standardSubkey("Time");
        public static final Key GENERAL__FORMAT__TIME__INPUT =
            GENERAL__FORMAT__TIME.standardSubkey("Input");
        public static final Key GENERAL__FORMAT__TIME__DISPLAY =
            GENERAL__FORMAT__TIME.standardSubkey("Display");
        public static final Key GENERAL__FORMAT__TIME__ZONE =
            GENERAL__FORMAT__TIME.standardSubkey("Zone");
        public static final Key GENERAL__FORMAT__TIME__ZONE__GUESSED_BY_APP =
            GENERAL__FORMAT__TIME.standardSubkey("ZoneGuessedByApp");
        public static final Key GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY =
            GENERAL__FORMAT__TIME.standardSubkey("WeekStartsOnSunday");

        /** Keys specific to the general preferences display tab */
        public static final Key DISPLAY = new Key("Display", true);
        public static final Key DISPLAY__PDF_PAPER_SIZE =
            DISPLAY.standardSubkey("pdfPaperSize");
        public static final Key DISPLAY__SPREADSHEET_DOCUMENT_TYPE =
            DISPLAY.standardSubkey("spreadsheetDocumentType");
        public static final Key DISPLAY__SHOW_ID_PREFIX_IN_JOB_LISTS =
            DISPLAY.standardSubkey("ShowIDPrefixInJobLists");

        /** Page displayed by default after login. */
        public static final Key DISPLAY__STANDARD_START_PAGE = DISPLAY.standardSubkey("StandardStartPage");
        public static final Key DISPLAY__INTERFACE_TYPE = DISPLAY.standardSubkey("InterfaceType");
        public static final Key DISPLAY__SHOW_LOGO = DISPLAY.standardSubkey("ShowLogo");
        // TEMPLATE preferences
        public static final Key DISPLAY__SYSTEM_TEMPLATE_CATEGORY =  DISPLAY.standardSubkey("SystemTemplateCategory");
        public static final Key DISPLAY__DESIGN_TEMPLATE_FONT = DISPLAY.standardSubkey("DesignTemplateFont");
        public static final Key DISPLAY__EXPERT_TEMPLATE_LANGUAGE = DISPLAY.standardSubkey("ExpertTemplateLanguage");

        /** Stores which joblist is displayed by default for each type of joblist. */
        public static final Key DISPLAY__JOB_LIST_GROUP_BY_TYPE = DISPLAY.standardSubkey("JobListGroupByType");
        /** Stores the column by which each type of joblist is ordered by default. */
        public static final Key DISPLAY__JOB_LIST_ORDER_BY = DISPLAY.standardSubkey("JobListOrderBy");

        /** Keys specific to the hidden prefs that influence certain LUI behavior (e.g.: no popup if has been shown) */
        public static final Key HIDDEN = new Key("Hidden", true);
        public static final Key HIDDEN__IGNORE_MAIL_MERGE_OPTION_SHOWN =
            HIDDEN.standardSubkey("ignoreMailMergeOptionShown");
        public static final Key HIDDEN__CUSTOM_BOUNCE_HANDLING_OPTION_SHOWN =
            HIDDEN.standardSubkey("customBounceHandlingOptionShown");
        public static final Key HIDDEN__CONVERT_OR_CONE_LISTSERV_LIST_OPTION_SHOWN =
            HIDDEN.standardSubkey("convertOrCloneListservListOptionShown");
        public static final Key HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN =
            HIDDEN.standardSubkey("advancedSubscriberListTypesShown");
        public static final Key HIDDEN__COPY_CONTENT_OPTION_SHOWN =
            HIDDEN.standardSubkey("copyContentOptionShown");
        public static final Key HIDDEN__INFO_ABOUT_IMPORTABLE_CLASSIC_LISTS_HIDDEN =
            HIDDEN.standardSubkey("hideInfoAboutImportableClassicLists");

        /** Subkey for push service preferences */
        public static final Key PUSH_SERVICE = new Key("PushService", true);
        public static final Key PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES =
            PUSH_SERVICE.standardSubkey("CustomNotifyAddresses");
        public static final Key PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS =
            PUSH_SERVICE.standardSubkey("JobDeliveryNotifyRecipients");
        public static final Key PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS =
            PUSH_SERVICE.standardSubkey("JobStatisticsNotifyRecipients");
        public static final Key PUSH_SERVICE__STATISTICS_NOTIFICATION_AFTER_DELIVERY_WAIT_HOURS =
            PUSH_SERVICE.standardSubkey("StatisticsNotificationAfterDeliveryWaitHours");

        /** Email subscription for job delivery */
        public static final Key PUSH_SERVICE__JOB_DELIVERY_EMAIL_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("JobDeliveryEmailSubscription");
        /** Notification subscription for job delivery */
        public static final Key PUSH_SERVICE__JOB_DELIVERY_NOTIFICATION_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("JobDeliveryNotificationSubscription");

        /** Email subscription for job statistics */
        public static final Key PUSH_SERVICE__JOB_STATISTICS_EMAIL_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("JobStatisticsEmailSubscription");
        /** Notification subscription for job statistics */
        public static final Key PUSH_SERVICE__JOB_STATISTICS_NOTIFICATION_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("JobStatisticsNotificationSubscription");

        /** Email subscription for tracking statistics */
        public static final Key PUSH_SERVICE__TRACKING_STATISTICS_EMAIL_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("TrackingStatisticsEmailSubscription");
        /** Notification subscription for tracking statistics */
        public static final Key PUSH_SERVICE__TRACKING_STATISTICS_NOTIFICATION_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("TrackingStatisticsNotificationSubscription");

        /** Email subscription for DWH health */
        public static final Key PUSH_SERVICE__DWH_HEALTH_EMAIL_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("DWHHealthEmailSubscription");
        /** Notification subscription for DWH health */
        public static final Key PUSH_SERVICE__DWH_HEALTH_NOTIFICATION_SUBSCRIPTION =
            PUSH_SERVICE.standardSubkey("DWHHealthNotificationSubscription");

        /** Explorer frame settings */
        public static final Key EXPLORER_FRAME = new Key("ExplorerFrame", true);
        public static final Key EXPLORER_FRAME__NAVIGATION_PANE =
            EXPLORER_FRAME.standardSubkey("NavigationPane");

        public static final Key EXPLORER_FRAME__JOB_PANE =
            EXPLORER_FRAME.standardSubkey("JobPane");
        public static final Key EXPLORER_FRAME__JOB_PANE__TOP =
            EXPLORER_FRAME__JOB_PANE.standardSubkey("Top");
        public static final Key EXPLORER_FRAME__JOB_PANE__BOTTOM =
            EXPLORER_FRAME__JOB_PANE.standardSubkey("Bottom");

        public static final Key EXPLORER_FRAME__REPORT_PANE =
            EXPLORER_FRAME.standardSubkey("ReportPane");
        public static final Key EXPLORER_FRAME__REPORT_PANE__TOP =
            EXPLORER_FRAME__REPORT_PANE.standardSubkey("Top");
        public static final Key EXPLORER_FRAME__REPORT_PANE__BOTTOM =
            EXPLORER_FRAME__REPORT_PANE.standardSubkey("Bottom");

        public static final Key EXPLORER_FRAME__REPORT_OVERVIEW_PANE =
            EXPLORER_FRAME.standardSubkey("ReportOverviewPane");
        public static final Key EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS =
            EXPLORER_FRAME__REPORT_OVERVIEW_PANE.standardSubkey("TrackingStatistics");
        public static final Key EXPLORER_FRAME__REPORT_OVERVIEW_PANE_DELIVERY_STATISTICS =
            EXPLORER_FRAME__REPORT_OVERVIEW_PANE.standardSubkey("DeliveryStatistics");

        /** Entries of open user folders in explorer frame */
        public static final Key EXPLORER_OPEN_NODES =
            new Key("ExplorerOpenNodes", true);

        /**
         * Job specific keys.
         */
        public static final Key JOB = new Key("Job", true);
        public static final Key JOB__ID_PREFIX =
            JOB.standardSubkey("JobIDPrefix");
        public static final Key JOB__KEEP_TEST_DELIVERY_STATE =
            JOB.standardSubkey("KeepTestDeliveryState");
        public static final Key JOB__COLLABORATION =
            JOB.standardSubkey("Collaboration");
        public static final Key JOB__RECIPIENTS =
            JOB.standardSubkey("Recipients");
        public static final Key JOB__RECIPIENTS__TYPE =
            JOB__RECIPIENTS.standardSubkey("RecipientType");
        public static final Key JOB__CONTENT =
            JOB.standardSubkey("Content");
        public static final Key JOB__CONTENT__HTML_TEXT_ALTERNATIVE_RECOMMENDED =
            JOB__CONTENT.standardSubkey("HTMLTextAlternativeRecommended");
        public static final Key JOB__CONTENT__TEMPLATE_GALLERY_TYPE =
            JOB__CONTENT.standardSubkey("HTMLContentGalleryType");
        public static final Key JOB__CONTENT__ALL_IMAGES_INLINE =
            JOB__CONTENT.standardSubkey("AllImagesInline");
        public static final Key JOB__CONTENT__CHARSET =
            JOB__CONTENT.standardSubkey("Charset");
        public static final Key JOB__CONTENT__DROP_IN_OPENING_TAG =
            JOB__CONTENT.standardSubkey("DropInOpeningTag");
        public static final Key JOB__CONTENT__DROP_IN_CLOSING_TAG =
            JOB__CONTENT.standardSubkey("DropInClosingTag");

        public static final Key JOB__TRACKING =
            JOB.standardSubkey("Tracking");
        public static final Key JOB__TRACKING__ENABLED =
            JOB__TRACKING.standardSubkey("UseTracking");
        public static final Key JOB__TRACKING__AUTOMATIC =
            JOB__TRACKING.standardSubkey("AutomaticTracking");
        public static final Key JOB__TRACKING__TYPE =
            JOB__TRACKING.standardSubkey("TrackingType");
        public static final Key JOB__TEST_SENDING =
            JOB.standardSubkey("TestSending");
        public static final Key JOB__TEST_SENDING__TESTLINE =
            JOB__TEST_SENDING.standardSubkey("Testline");

        public static final Key JOB__SCHEDULE =
            JOB.standardSubkey("Schedule");
        public static final Key JOB__SCHEDULE__TYPE =
            JOB__SCHEDULE.standardSubkey("ScheduleType");
        public static final Key JOB__SCHEDULE__TIME_ZONE =
            JOB__SCHEDULE.standardSubkey("TimeZone");

        public static final Key JOB__VIEW =
            JOB.standardSubkey("View");

        /**
         * Keys specific to target group creation / update / etc.
         */
        public static final Key TARGET_GROUP = new Key("TargetGroup", true);
        public static final Key TARGET_GROUP__TYPE =
            TARGET_GROUP.standardSubkey("Type");

        /**
         * Report specific keys.
         */
        public static final Key REPORT = new Key("Report", true);
        public static final Key REPORT__ACTIVE_TAB =
            REPORT.standardSubkey("ActiveReportTab");
        public static final Key REPORT__AUTOMATIC_PERIOD =
            REPORT.standardSubkey("AutomaticPeriod");
        public static final Key REPORT__TIME_ZONE =
            REPORT.standardSubkey("TimeZone");
        public static final Key REPORT__DOWNLOAD_ENCODING =
            REPORT.standardSubkey("DownloadEncoding");
        public static final Key REPORT__COLLABORATION =
            REPORT.standardSubkey("Collaboration");
        public static final Key REPORT__SETTINGS =
            REPORT.standardSubkey("Settings");
        public static final Key REPORT__SETTINGS__DATASET_DEMOGRAPHICS =
            REPORT__SETTINGS.standardSubkey("datasetDemo");
        public static final Key REPORT__SETTINGS__LIST_DEMOGRAPHICS =
            REPORT__SETTINGS.standardSubkey("listDemo");
        public static final Key REPORT__SETTINGS__DATASET_STATS =
            REPORT__SETTINGS.standardSubkey("datasetStats");
        public static final Key REPORT__SETTINGS__LIST_STATS =
            REPORT__SETTINGS.standardSubkey("listStats");
        public static final Key REPORT__SETTINGS__SYSTEM_METRICS =
            REPORT__SETTINGS.standardSubkey("systemMetrics");

        /**
         * Hosted mailing specific keys.
         */
        public static final Key HOSTED = new Key("Hosted", true);
        public static final Key HOSTED__CONTAINER_COLLABORATION =
            HOSTED.standardSubkey("ListContainerCollaboration");
        /** Hosted customization language */
        public static final Key HOSTED__SUBSCRIBER_LANGUAGE =
            HOSTED.standardSubkey("CustomizationLanguage");

        /**
         * General keys for all editors with accordion panel.
         */
        public static final Key EDITOR = new Key("contentEditor", true);
        public static final Key EDITOR__ACCORDION_PANEL = EDITOR.standardSubkey("accordionPanel");

        /**
         * General keys for all editors with split pane.
         */
        public static final Key SPLIT_PANE = new Key("splitPane", true);
        public static final Key SPLIT_PANE__CUSTOMIZATION = SPLIT_PANE.standardSubkey("customization");
        public static final Key SPLIT_PANE__TEMPLATE_GALLERY = SPLIT_PANE.standardSubkey("templateGallery");

        /**
         * Keys for CKEditor related stored data
         */
        public static final Key CK_EDITOR = new Key("ckEditor", true);
        public static final Key CK_EDITOR__EMAIL = CK_EDITOR.standardSubkey("email");
        public static final Key CK_EDITOR__CUSTOMIZED_PAGE = CK_EDITOR.standardSubkey("customizedPage");

        /**
         * Keys for CodeMirror related stored data
         */
        public static final Key CODEMIRROR = new Key("codemirror", true);
        public static final Key CODEMIRROR__EMAIL_PLAIN = CODEMIRROR.standardSubkey("emailPlain");
        public static final Key CODEMIRROR__EMAIL_HTML = CODEMIRROR.standardSubkey("emailHTML");
        public static final Key CODEMIRROR__EMAIL_CLICKANDFILL = CODEMIRROR.standardSubkey("emailClickAndFill");
        public static final Key CODEMIRROR__LANDING_PAGE = CODEMIRROR.standardSubkey("landingPage");
        public static final Key CODEMIRROR__TEXT = CODEMIRROR.standardSubkey("text");
        public static final Key CODEMIRROR__SQL = CODEMIRROR.standardSubkey("sql");
        public static final Key CODEMIRROR__CUSTOMIZED_PAGE = CODEMIRROR.standardSubkey("customizedPage");
        public static final Key CODEMIRROR__TEMPLATE = CODEMIRROR.standardSubkey("editTemplate");
        public static final Key CODEMIRROR__FIELD_DESCRIPTION = CODEMIRROR.standardSubkey("fieldDescription");

        /**
         * Keys for the message page preview of the template editor.
         */
        public static final Key MESSAGE_PAGE_PREVIEW = new Key("messagePagePreview", true);
        public static final Key MESSAGE_PAGE_PREVIEW__ACCORDION_PANEL = MESSAGE_PAGE_PREVIEW.standardSubkey("accordionPanel");

        // --------------------------------------------------- construction --

        private Key(String key, boolean standard)
          {
            super(key);
            if (standard)
              {
                assert (!STANDARD_KEYS.containsKey(key));
                STANDARD_KEYS.put(key, this);
              }
          }

        // ------------------------------------------------------- methods --

        /** Creates a subkey using <code>subkey.toString()</code> as subkey */
        public Key subkey(Object subkey)
          {
            // note:
            // we cannot use standard subkey creation since subkeys are
            // determined dynamically
            return (new Key(mName + "" + subkey, false));
          }

        /** Creates a standard subkey using <code>subkey.toString()</code> as subkey */
        private Key standardSubkey(Object subkey)
          {
            return (new Key(mName + "" + subkey, true));
          }

        /** Returns the standard key with the given name */
        public static Key getByName(String name)
          {
            return (STANDARD_KEYS.get(name));
          }
      }

      public static class Entry
          extends EntryBase
        {
          // ----------------------------------------------------- constants --

          /**
           * The default entry, used for single value preferences.
           * <p>
           * Can be used as key for 'counters' which store the index of the item
           * subkey of the current complex object (f.ex. a target group within
           * a job creation wizard).
           */
          public static final Entry DEFAULT = new Entry("Default");

          /** The entry storing the user set sequence of the dashboard sections. */
          public static final Entry DASHBOARD_SECTIONS_SEQUENCE = new Entry("sections");

          /** Entry names for the content of the dashboard jobs overview panel */
          public static final Entry JOBS_DUE_NEXT_ON_DASHBOARD = new Entry("");
          /** Entry names for the content of the dashboard jobs overview panel */
          public static final Entry UPCOMING_JOBS_ON_DASHBOARD = new Entry("upcoming");
          /** Entry names for the content of the dashboard jobs overview panel */
          public static final Entry RECENT_DELIVERIES_ON_DASHBOARD = new Entry("deliveries");

          /** Reports preferences */
          public static final Entry REPORT_PERIOD_TYPE =
            new Entry("ReportPeriodType");

          public static final Entry REPORT_PAST_INTERVALS_SIZE =
            new Entry("ReportPastIntervalsSize");

          public static final Entry REPORT_PERIOD_FROM =
            new Entry("ReportPeriodFrom");
          public static final Entry REPORT_PERIOD_TO =
            new Entry("ReportPeriodTo");
          public static final Entry REPORT_PAST_INTERVALS =
            new Entry("ReportPastIntervals");
          public static final Entry REPORT_CHART_TYPE =
            new Entry("ReportChartType");
          public static final Entry HIDDEN_SYSTEM_METRICS_DATA_SOURCES = new Entry("HiddenSystemMetricsDataSources");

          /** Reports preferences --  Selected columns for new report*/
          public static final Entry SELECTED_REPORT_COLUMNS =
            new Entry("SelectedReportColumns");

          /** Reports preferences --  Selected columns for new single field report*/
          public static final Entry SELECTED_SINGLE_FIELD_REPORT_COLUMNS =
            new Entry("SelectedSingleFieldReportColumns");

          /** Reports preferences --  Reverse sort order  */
          public static final Entry REVERSE_REPORT_SORT_ORDER =
            new Entry("ReverseReportSortOrder");

          /** Report preferences -- Auto update default */
          public static final Entry AUTO_UPDATE_DEFAULT =
            new Entry("AutoUpdateDefault");

          /** Report preferences -- scope filter on the show summary for drill down */
          public static final Entry SCOPE_FILTER_KEY =
            new Entry("OwnerKeyForReport");

          /** Report preferences -- folder or dataset selected when creating the report */
          public static final Entry FOLDER_SEQNO_FOR_REPORT =
            new Entry("FolderSeqNoForReport");
          public static final Entry DATASET_SEQNO_FOR_REPORT =
            new Entry("DatasetSeqNoForReport");
          public static final Entry LIST_SEQNO_FOR_REPORT =
            new Entry("ListSeqNoForReport");
          public static final Entry CLASSIC_LIST_NAME_FOR_REPORT =
            new Entry("ClassicListNameForReport");
          public static final Entry FOLDER_FOR_REPORT_RECURSIVE =
            new Entry("FolderForReportRecursive");

          /** Report preferences -- last download format */
          public static final Entry DOWNLOAD_FORMAT =
            new Entry("DownloadFormat");

          public static final Entry JOB_REPORT_SETTINGS =
            new Entry("JobReportSettings");

          public static final Entry SUM_REPORT_MAIN_METRIC =
            new Entry("SumReportMainMetric");

          public static final Entry DETAILS_REPORT_SELECTED_COLUMNS =
            new Entry("DetailsReportSelectedColumns");

          public static final Entry DETAILS_REPORT_ORDER_BY =
            new Entry("DetailsReportOrderBy");

          /** Contains the SortOrder of the select DailyDeliveryStat report. False if ASC, true if DESC.*/
          @Deprecated
          public static final Entry DETAILS_REPORT_REVERSE_SORTING =
            new Entry("DetailsReportReverseSorting");

          public static final Entry REPORT_DISPLAY_SORT_ORDER =
            new Entry("ReportDisplaySortOrder");

          /** Entry name for the height of a content editor pane's */
          public static final Entry PANE_HEIGHT = new Entry("PaneHeight");

          /** save split pane position */
          public static final Entry VERTICAL_SEPARATOR_POS = new Entry("VerticalSeparatorPos");

          /** vertical scroll position of a component */
          public static final Entry VERTICAL_SCROLL_POS = new Entry("VerticalScrollPos");
          /** horizontal scroll position of a component */
          public static final Entry HORIZONTAL_SCROLL_POS = new Entry("HorizontalScrollPos");

          /** the visibility of form elements panel */
          public static final Entry FORM_ELEMENTS_TOOLBAR = new Entry("formElementsToolbar");
          /** the line wrapping of the code editor */
          public static final Entry LINE_WRAPPING = new Entry("lineWrapping");
          /** show line numbers or not in code editor */
          public static final Entry LINE_NUMBERS = new Entry("lineNumbers");

          /** the drop ins resolver - to mark parts of html content to be resolved by the drop ins engine on the server */
          @Deprecated
          public static final Entry RESOLVE_DROP_INS = new Entry("");

          /** highlight tracked links */
          public static final Entry HIGHLIGHT_TRACKED_LINKS = new Entry("TrackedLinks");
          /** click rate relative to */
          public static final Entry CLICKS_RELATIVE_TO = new Entry("RelativeTo");

          /** entry for checked widgets */
          public static final Entry WIDGETS = new Entry("widgets");
          /** entry for widget hierarchy */
          public static final Entry WIDGET_HIERARCHY = new Entry("widgetHierarchy");
          /** template color entry */
          public static final Entry TEMPLATE_COLORS = new Entry("templateColors");
          /** template border entry */
          public static final Entry TEMPLATE_BORDER = new Entry("templateBorder");
          /** base font entry */
          public static final Entry BASE_FONT = new Entry("baseFont");
          /** template placeholder entry */
          public static final Entry TEMPLATE_PLACEHOLDERS = new Entry("templatePlaceholders");
          /** custom value entry */
          public static final Entry CUSTOM_VALUES = new Entry("customValues");
          /** block padding entry */
          public static final Entry BLOCK_PADDING = new Entry("blockPadding");

          /** merge field entry */
          public static final Entry MERGE_FIELDS = new Entry("mergeFields");
          /** unsubscribe url entry */
          public static final Entry UNSUBSCRIBE_URL_REF = new Entry("unsubscribeURLRef");
          /** attachments entry */
          public static final Entry MAIL_ATTACHMENTS = new Entry("attachments");
          /** hosted attachments entry */
          public static final Entry HOSTED_ATTACHMENTS = new Entry("hostedAttachments");
          /** landing pages entry */
          public static final Entry LANDING_PAGES = new Entry("landingPages");
          /** social media entry */
          public static final Entry SOCIAL_MEDIA = new Entry("socialMedia");

          /** content options entry */
          public static final Entry CONTENT_OPTIONS = new Entry("contentOptions");
          /** drop ins entry */
          public static final Entry DROP_INS = new Entry("");
          /** logo options entry */
          public static final Entry LOGO_OPTION = new Entry("logoOption");
          /** automatic plain text entry */
          public static final Entry AUTOMATIC_PLAIN_TEXT = new Entry("automaticPlainText");
          /** preview options entry */
          public static final Entry PREVIEW_OPTIONS = new Entry("previewOptions");

          /** selected template language */
          public static final Entry TEMPLATE_LANGUAGE = new Entry("templateLanguage");
          public static final Entry VIEW_OPTIONS = new Entry("viewOptions");

          /** Which tab in the right place of a preview is displayed by default */
          public static final Entry TAB_SHOWN = new Entry("TabShown");

          // Report preset
          /** Report preset type */
          public static final Entry REPORT_PRESET_TYPE =
            new Entry("PresetType");
          /** Report preset delivery report order by totals */
          public static final Entry REPORT_DELIVERY_REPORT_ORDER_BY_TOTALS =
            new Entry("DeliveryReportTotalsShown");
          /** Report preset aggregation type */
          public static final Entry REPORT_AGGREGATION_TYPE =
            new Entry("AggregationType");
          /** Report order by */
          public static final Entry ORDER_BY_COLUMN =
            new Entry("OrderByColumn");
          public static final Entry ORDER_ASCENDING =
            new Entry("OrderAscending");

          // --------------------------------------------------- construction --

          private Entry(String key)
            {
              super(key);
            }

          // ------------------------------------------------------- methods --

          /** Creates an entry having the given <code>objects</code>'s <code>String</code>rep as name. */
          public static Entry make(Object object)
            {
              return (new Entry(object.toString()));
            }
        }

      /**
       * Subclass of {@link Key} containing keys that no longer exist but whose
       * stored data may still need to be converted or deleted during version
       * conversion.
       */
      @Deprecated
      public static class DeprecatedKey
        extends Key
    {

      /**
       * Creates a non-standard key with the given name.
       * @param name deprecated key name
       */
      private DeprecatedKey(String name)
        {
          super(name, false);
        }

      public static final DeprecatedKey JOB__NOTIFY_ADDRESSES =
        new DeprecatedKey("");

      public static final DeprecatedKey JOB__CONTENT__HTML_RESET_TYPE = new DeprecatedKey("");

      public static final DeprecatedKey DISPLAY__STATIONERY_LAYOUT =
          new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__DESIGN_STATIONERY =
          new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__STATIONERY_CATEGORY = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__DESIGN_TEMPLATE_CATEGORY =
          new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__STATIONERY_COLORS = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__STATIONERY_FONTS = new DeprecatedKey("");

      public static final DeprecatedKey DISPLAY__DESIGN_TEMPLATE = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__EXPERT_TEMPLATE = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__BASIC_TEMPLATE = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__BASIC_TEMPLATE_COLOR_SCHEME = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__BASIC_TEMPLATE_FONT = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__BASIC_TEMPLATE_PADDING = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__LOGO_PLACEMENT = new DeprecatedKey("");
      public static final DeprecatedKey DISPLAY__COMPACT_START_PAGE = new DeprecatedKey("");

      // schedule preferences refined
      public static final DeprecatedKey JOB__SCHEDULE__SEND_IMMEDIATELY = new DeprecatedKey("");
      public static final DeprecatedKey JOB__SCHEDULE__SEND_TRIGGERED = new DeprecatedKey("");

      public static final DeprecatedKey JOB_FRAME = new DeprecatedKey("JobFrame");
      public static final DeprecatedKey NEW_JOB_LIST_FILTER =
        new DeprecatedKey("NewJobListFilter");
      public static final DeprecatedKey NEW_JOB_LIST_RECURSIVE =
        new DeprecatedKey("NewJobListRecursive");
      public static final DeprecatedKey UNHANDLED_JOB_LIST_FILTER =
        new DeprecatedKey("UnhandledJobListFilter");
      public static final DeprecatedKey UNHANDLED_JOB_LIST_RECURSIVE =
        new DeprecatedKey("UnhandledJobListRecursive");
      public static final DeprecatedKey HANDLED_JOB_LIST_FILTER =
        new DeprecatedKey("HandledJobListFilter");
      public static final DeprecatedKey HANDLED_JOB_LIST_RECURSIVE =
        new DeprecatedKey("HandledJobListRecursive");

      public static final DeprecatedKey REPORT__SETTINGS__DELIVERY_STATS =
          new DeprecatedKey("");

      public static final DeprecatedKey FORWARD_TO_FRIEND = new DeprecatedKey("ForwardToFriend");
      public static final DeprecatedKey COMPACT_HINTS = new DeprecatedKey("Hints");

      public static final DeprecatedKey PUSH_SERVICE__JOB_DELIVERY_PUSH_SUBSCRIPTION = new DeprecatedKey("");
      public static final DeprecatedKey PUSH_SERVICE__JOB_STATISTICS_PUSH_SUBSCRIPTION = new DeprecatedKey("");
      public static final DeprecatedKey COMPANION_APP__JOBS_LIST_SELECTION = new DeprecatedKey("");

      }

    // ---------------------------------------- overridden protected methods --


    @SuppressWarnings("deprecation")
    @Override
    protected void convertToCurrentVersion(int fromVersion)
        throws InternalServerException
      {
        if (fromVersion == 0)
          {
            convertVersion0To1();
            fromVersion = 1;
          }

        if (fromVersion == 1)
          {
            convertVersion1To2();
            fromVersion = 2;
          }

        if (fromVersion == 2)
          {
            convertVersion2To3();
            fromVersion = 3;
          }

        if (fromVersion == 3)
          {
            convertVersion3To4();
            fromVersion = 4;
          }

        if (fromVersion == 4)
          {
            convertVersion4To5();
            fromVersion = 5;
          }

        if (fromVersion == 5)
          {
            convertVersion5To6();
            fromVersion = 6;
          }

        if (fromVersion == 6)
          {
            convertVersion6To7();
            fromVersion = 7;
          }

        if (fromVersion == 7)
          {
            convertVersion7To8();
            fromVersion = 8;
          }

        if (fromVersion == 8)
          {
            convertVersion8To9();
            fromVersion = 9;
          }

        if (fromVersion == 9)
          {
            convertVersion9To10();
            fromVersion = 10;
          }

        if (fromVersion == 10)
          {
            convertVersion10To11();
            fromVersion = 11;
          }

        if (fromVersion == 11)
          {
            convertVersion11To12();
            fromVersion = 12;
          }

        if (fromVersion == 12)
          {
            convertVersion12To13();
            fromVersion = 13;
          }

        if (fromVersion == 13)
          {
            convertVersion13To14();
            fromVersion = 14;
          }

        if (fromVersion == 14)
          {
            convertVersion14To15();
            fromVersion = 15;
          }

        assert (fromVersion == getVersion());
      }

    @SuppressWarnings("deprecation")
    private void convertVersion0To1()
      {
        LUIMain.sLogger.log("Converting preferences registry from 0 to 1");

        // reset job recipient type (i.e. delete obsolete entry)
        String key =
            LUIReg.Key.USER_PREFERENCES.mFullKey + "" +
                Key.JOB__RECIPIENTS__TYPE + "";
        mPrefReg.removeHashKey(key);

        // move the value stored under this hash key to the default entry
        String deleteKey =
            LUIReg.Key.USER_PREFERENCES.mFullKey + "";
        Serializable o = mPrefReg.getByHashKey(deleteKey);
        if (o != null)
          {
            mPrefReg.removeHashKey(deleteKey);
            mPrefReg.putByHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey +
                "" + Entry.DEFAULT, o);
          }

        // UserRightType and BaseType values are stored as Strings from now on,
        // including those nested in hashtables.

        // stack of nested hashtables still to be processed
        Vector<Hashtable> stack = new Vector<Hashtable>();

        // iterate through the entries of the user preferences and check their type
        for (String hashKey : mPrefReg.getHashKeySet())
          {
            o = mPrefReg.getByHashKey(hashKey);
            if (o instanceof UserRightType)
              {
                mPrefReg.putByHashKey(hashKey, ((UserRightType)o).mValue);
              }
            else if (o instanceof BaseType)
              {
                // convert the BaseType into a String
                mPrefReg.putByHashKey(hashKey, o.toString());
              }
            else if (o instanceof Hashtable)
              {
                stack.add((Hashtable)o);
              }
          }

        // proceed stack
        while (!stack.isEmpty())
          {
            // work on the first hashtable of the stack
            Hashtable table = stack.remove(0);
            for (String entryKey : (Set<String>)table.keySet())
              {
                o = (Serializable)table.get(entryKey);
                if (o instanceof UserRightType)
                  {
                    table.put(entryKey, ((UserRightType)o).mValue);
                  }
                else if (o instanceof BaseType)
                  {
                    table.put(entryKey, o.toString());
                  }
                else if (o instanceof Hashtable)
                  {
                    stack.add((Hashtable)o);
                  }
              }
          }
      }

    /**
     * Removes an obsolete hash key from the preferences registry.
     */
    private void convertVersion1To2()
      {
        LUIMain.sLogger.log("Converting preferences registry from 1 to 2");

        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "");
      }

    private void convertVersion2To3()
      {
        LUIMain.sLogger.log("Converting preferences registry from 2 to 3 - job category");

        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "");
      }

    private void convertVersion3To4()
      {
        LUIMain.sLogger.log("Converting preferences registry from 3 to 4 - stationeries etc.");

        // logo placement
        CompactContentResetAction.LogoPlacement oldPlacementPref =
            (CompactContentResetAction.LogoPlacement)get(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT);
        if (oldPlacementPref != null)
          {
            switch(oldPlacementPref)
              {
                case CENTER_ABOVE:
                  put(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT, HTMLContentTemplateLogoPlacement.CENTER_ABOVE);
                  break;
                case LEFT_ABOVE:
                  put(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT, HTMLContentTemplateLogoPlacement.LEFT_ABOVE);
                  break;
                case LEFT_INTEGRATED:
                  put(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT, HTMLContentTemplateLogoPlacement.LEFT_INTEGRATED);
                  break;
                case NONE:
                  put(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT, HTMLContentTemplateLogoPlacement.NONE);
                  break;
                case RIGHT_ABOVE:
                  put(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT, HTMLContentTemplateLogoPlacement.RIGHT_ABOVE);
                  break;
                case RIGHT_INTEGRATED:
                  put(DeprecatedKey.DISPLAY__LOGO_PLACEMENT, Entry.DEFAULT, HTMLContentTemplateLogoPlacement.RIGHT_INTEGRATED);
                  break;
              }
          }

        // Setting template gallery type
        CompactContentResetAction.ResetType oldResetTypePref =
            (CompactContentResetAction.ResetType)get(DeprecatedKey.JOB__CONTENT__HTML_RESET_TYPE, Entry.DEFAULT);
        if (oldResetTypePref != null)
          {
            switch (oldResetTypePref)
              {
                case COPY:
                  put(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Entry.DEFAULT, TemplateGalleryType.COPY);
                  break;
                case EMPTY:
                  put(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Entry.DEFAULT, TemplateGalleryType.EMPTY);
                  break;
                case STATIONERY:
                  put(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Entry.DEFAULT, TemplateGalleryType.DESIGN_TEMPLATE);
                  break;
                case TEMPLATE:
                  put(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Entry.DEFAULT, TemplateGalleryType.EXPERT_TEMPLATE);
                  break;
                case UPLOAD:
                  put(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Entry.DEFAULT, TemplateGalleryType.UPLOAD);
                  break;
              }
            deleteDefaultEntry(DeprecatedKey.JOB__CONTENT__HTML_RESET_TYPE);
          }

        // removes stationery preferences
        deleteDefaultEntry(DeprecatedKey.DISPLAY__STATIONERY_LAYOUT);
        deleteDefaultEntry(DeprecatedKey.DISPLAY__DESIGN_STATIONERY);

        Integer oldStationeryCategoryPref = (Integer)get(DeprecatedKey.DISPLAY__STATIONERY_CATEGORY, Entry.DEFAULT);
        if (oldStationeryCategoryPref != null)
          {
            put(DeprecatedKey.DISPLAY__DESIGN_TEMPLATE_CATEGORY, Entry.DEFAULT, oldStationeryCategoryPref);
            deleteDefaultEntry(DeprecatedKey.DISPLAY__STATIONERY_CATEGORY);
          }

        String stationeryColorsPref = (String)get(DeprecatedKey.DISPLAY__STATIONERY_COLORS, Entry.DEFAULT);
        if (stationeryColorsPref != null)
          {
            put(DeprecatedKey.DISPLAY__BASIC_TEMPLATE_COLOR_SCHEME, Entry.DEFAULT, stationeryColorsPref);
            deleteDefaultEntry(DeprecatedKey.DISPLAY__STATIONERY_COLORS);
          }

        String stationeryFontsPref = (String)get(DeprecatedKey.DISPLAY__STATIONERY_FONTS, Entry.DEFAULT);
        if (stationeryFontsPref != null)
          {
            put(DeprecatedKey.DISPLAY__BASIC_TEMPLATE_FONT, Entry.DEFAULT, stationeryFontsPref);
            put(Key.DISPLAY__DESIGN_TEMPLATE_FONT, Entry.DEFAULT, stationeryFontsPref);
            deleteDefaultEntry(DeprecatedKey.DISPLAY__STATIONERY_FONTS);
          }
      }

    private void convertVersion4To5()
      {
        LUIMain.sLogger.log("Converting preferences registry from 4 to 5");
        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "");
      }

    @SuppressWarnings("deprecation")
    private void convertVersion5To6()
      {
        LUIMain.sLogger.log("Converting preferences registry from 5 to 6");
        
        deleteKey(DeprecatedKey.JOB_FRAME);
        
        // JobSchedule refinements
        Boolean oldSendImmediately = (Boolean)get(DeprecatedKey.JOB__SCHEDULE__SEND_IMMEDIATELY, Entry.DEFAULT);
        Boolean oldSendTriggerd = (Boolean)get(DeprecatedKey.JOB__SCHEDULE__SEND_TRIGGERED, Entry.DEFAULT);
        if (oldSendImmediately != null || oldSendTriggerd != null)
          {
            if (Boolean.TRUE.equals(oldSendImmediately))
              {
                put(Key.JOB__SCHEDULE__TYPE, Entry.DEFAULT, ScheduleType.IMMEDIATELY);
              }
            else if (Boolean.TRUE.equals(oldSendTriggerd))
              {
                put(Key.JOB__SCHEDULE__TYPE, Entry.DEFAULT, ScheduleType.TRIGGERED);
              }
            else
              {
                put(Key.JOB__SCHEDULE__TYPE, Entry.DEFAULT, ScheduleType.TIMED);
              }
            
            if (oldSendImmediately != null)
              {
                deleteDefaultEntry(DeprecatedKey.JOB__SCHEDULE__SEND_IMMEDIATELY);
              }
            if (oldSendTriggerd != null)
              {
                deleteDefaultEntry(DeprecatedKey.JOB__SCHEDULE__SEND_TRIGGERED);
              }
          }

        // template preference rearrangement
        deleteDefaultEntry(DeprecatedKey.DISPLAY__DESIGN_TEMPLATE);
        deleteDefaultEntry(DeprecatedKey.DISPLAY__EXPERT_TEMPLATE);
        deleteDefaultEntry(DeprecatedKey.DISPLAY__BASIC_TEMPLATE);
        
        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "" + Entry.DEFAULT);
      
        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "" + Entry.DEFAULT);
        
        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "" + Entry.DEFAULT);

        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "" + Entry.DEFAULT);
        
        mPrefReg.removeHashKey(LUIReg.Key.USER_PREFERENCES.mFullKey + "" + Entry.DEFAULT);
      }

    private void convertVersion6To7()
      throws InternalServerException
      {
        LUIMain.sLogger.log("Converting preferences registry from 6 to 7");
        
        try
          {
            // all obsolete 
            mPrefReg.delete(LUIReg.Key.USER_PREFERENCES.mFullKey, "CreateJobAdvancedOptions");
            mPrefReg.delete(LUIReg.Key.USER_PREFERENCES.mFullKey, "MultiJob");
            mPrefReg.delete(LUIReg.Key.USER_PREFERENCES.mFullKey, "");
            mPrefReg.delete(LUIReg.Key.USER_PREFERENCES.mFullKey, "");

            // migrate codemirror stuff from old panel to new one
            for (String subkey : (Vector<String>)(Vector)mPrefReg.getSubkeys("codemirror", null))
              {
                mPrefReg.renameKey("codemirror", subkey, 
                           LUIReg.Key.USER_PREFERENCES.mFullKey, Key.CODEMIRROR.subkey(subkey).mName);
              }
    
            // ---
            // migrate email ckEditor stuff from old panel to new one
            for (String subkey : (Vector<String>)(Vector)mPrefReg.getSubkeys("ckEditor", null))
              {
                mPrefReg.renameKey("ckEditor", subkey, 
                           LUIReg.Key.USER_PREFERENCES.mFullKey, Key.CK_EDITOR.subkey(subkey).mName);
              }
    
            // ---
            // migrate content editor and split pane stuff
            for (String subkey : (Vector<String>)(Vector)mPrefReg.getSubkeys("contentEditor", null))
              {
                mPrefReg.renameKey("contentEditor", subkey, 
                           LUIReg.Key.USER_PREFERENCES.mFullKey, Key.EDITOR.subkey(subkey).mName);
              }
            
            for (String subkey : (Vector<String>)(Vector)mPrefReg.getSubkeys("splitPane", null))
              {
                mPrefReg.renameKey("splitPane", subkey, 
                           LUIReg.Key.USER_PREFERENCES.mFullKey, Key.SPLIT_PANE.subkey(subkey).mName);
              }
    
            // ---
            // re-store the matching hash keys under their rewritten names
            Vector<String> deleteKeys = new Vector<String>();
            for (String hashKey : mPrefReg.getHashKeySet())
              {
                if (hashKey.startsWith(""))
                  {
                    deleteKeys.add(hashKey);
                    continue;
                  }
              }
            for (String key: deleteKeys)
              {
                Serializable o = mPrefReg.getByHashKey(key);
                mPrefReg.removeHashKey(key);
                mPrefReg.putByHashKey(key.replace(String.valueOf('\u0006') + "", String.valueOf('\u0006')), o);
              }
    
            // ---
            // migrate statistics --> report and demographics stuff
            mPrefReg.renameKey(LUIReg.Key.USER_PREFERENCES.mFullKey, "Reports", Key.REPORT.mName);
            mPrefReg.renameKey(LUIReg.Key.USER_PREFERENCES.mFullKey, "statisticsSettings", Key.REPORT__SETTINGS.mName);
            mPrefReg.renameKey(LUIReg.Key.USER_PREFERENCES.mFullKey, Key.REPORT__SETTINGS.mName + "", Key.REPORT__SETTINGS__DATASET_DEMOGRAPHICS.mName);
            mPrefReg.renameKey(LUIReg.Key.USER_PREFERENCES.mFullKey, Key.REPORT__SETTINGS.mName + "", Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS.mName);
            mPrefReg.renameKey(LUIReg.Key.USER_PREFERENCES.mFullKey, Key.REPORT__SETTINGS.mName + "", Key.REPORT__SETTINGS__DATASET_STATS.mName);
            mPrefReg.renameKey(LUIReg.Key.USER_PREFERENCES.mFullKey, Key.REPORT__SETTINGS.mName + "", Key.REPORT__SETTINGS__LIST_STATS.mName);
          } catch (ZXDuplicateKeyException | ZXObjectStoreException e)
          {
            throw new InternalServerException("Unable to convert registry data", e);
          }
      }

    @SuppressWarnings("deprecation")
    private void convertVersion7To8()
      {
        LUIMain.sLogger.log("Converting preferences registry from 7 to 8");
        
        // remove obsolete user preferences

        deleteKey(DeprecatedKey.DISPLAY__COMPACT_START_PAGE);
        deleteKey(Key.DISPLAY__STANDARD_START_PAGE);

        deleteKey(DeprecatedKey.NEW_JOB_LIST_FILTER);
        deleteKey(DeprecatedKey.NEW_JOB_LIST_RECURSIVE);

        deleteKey(DeprecatedKey.UNHANDLED_JOB_LIST_FILTER);
        deleteKey(DeprecatedKey.UNHANDLED_JOB_LIST_RECURSIVE);
        
        deleteKey(DeprecatedKey.HANDLED_JOB_LIST_FILTER);
        deleteKey(DeprecatedKey.HANDLED_JOB_LIST_RECURSIVE);
        
        deleteKey(DeprecatedKey.DISPLAY__DESIGN_TEMPLATE_CATEGORY);
      }

    
    private void convertVersion8To9()
      {
        LUIMain.sLogger.log("Converting preferences registry from 8 to 9");

        @SuppressWarnings("deprecation")
        String previousAddresses =
          (String)get(DeprecatedKey.JOB__NOTIFY_ADDRESSES, Entry.DEFAULT);

        if (previousAddresses != null)
          {
            TreeSet<String> addresses = Util.separatedListToTreeSet(previousAddresses, "\r\n");
            if (addresses != null)
              {
                User user = LUIMain.getUserCache().getUser(mSeqNo);
                //NotifyRecipient list
                Vector<NotifyRecipient> notifyRecipients = new Vector<NotifyRecipient>();
                //String addresses which were not combined to a user
                TreeSet<String> customAddressesList = new TreeSet<String>();
                // user accounts found for the given email address, if any
                Collection<UserAccount> userAccounts = null;
                for (String address : addresses)
                  {
                    userAccounts = null;
                    try
                      {
                        userAccounts =
                          PushServicePreferencesForm.getUsersInGroupWithContactAddress(user,address);
                      }
                    catch (ZXObjectStoreException e)
                      {
                        // NOOP, handled below
                      }
                    catch (ZXRemoteException e)
                      {
                        // NOOP, handled below
                      }

                    // if it is a custom address, add it to the custom addresses list
                    if (userAccounts == null || userAccounts.isEmpty())
                      {
                        notifyRecipients.add(new NotifyRecipient(address));
                        customAddressesList.add(address);
                        continue;
                      }

                    // user account found

                    // add the user with this address to the notify recipients list
                    for (UserAccount nextUserAccount : userAccounts)
                      {
                        notifyRecipients.add(new NotifyRecipient(nextUserAccount));
                      }

                  }

                // store the user's notify recipients using the default preferences entry
                putDefaultEntry(Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS, notifyRecipients);
                // store the user's remaining notify recipients into the custom notify addresses prefs entry
                PushServicePreferencesForm.setCustomNotifyAddresses(this,customAddressesList);
              }

            // remove the now deprecated user-preference
            deleteDefaultEntry(DeprecatedKey.JOB__NOTIFY_ADDRESSES);
          }
      }

    private void convertVersion9To10()
      {
        // convert the stored template gallery type to the current enumeration
        com.mitevik.lui.model.it019.TemplateGalleryType currentType = (com.mitevik.lui.model.it019.TemplateGalleryType)getDefaultEntry(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE);
        if (currentType == com.mitevik.lui.model.it019.TemplateGalleryType.BASIC_TEMPLATE)
          {
            // no basic template anymore
            putDefaultEntry(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Defaults.CONTENT_GALLERY_TYPE);
          }
        else if (currentType != null)
          {
            // set correct enum value
            putDefaultEntry(Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, com.mitevik.lui.model.v06.TemplateGalleryType.valueOf(currentType.name()));
          }
        // else default entry does not exist, so no conversion needed
        
        // remove obsolete properties
        deleteDefaultEntry(DeprecatedKey.DISPLAY__BASIC_TEMPLATE_COLOR_SCHEME);
        deleteDefaultEntry(DeprecatedKey.DISPLAY__BASIC_TEMPLATE_FONT);
        deleteDefaultEntry(DeprecatedKey.DISPLAY__BASIC_TEMPLATE_PADDING);
        deleteDefaultEntry(DeprecatedKey.DISPLAY__LOGO_PLACEMENT);
      }

    private void convertVersion10To11()
      {
        new V10DeliveryStatisticsReportResultSettings().convertToV11Registry(this);
      }
    
    private void convertVersion11To12()
      {
        @SuppressWarnings("unchecked")
        Vector<String> columns = (Vector<String>)get(Key.REPORT, Entry.DETAILS_REPORT_SELECTED_COLUMNS);
        while (columns != null && columns.remove("{COUNT}") == true)
          /*NOOP*/;
      }

    @SuppressWarnings("deprecation")
    private void convertVersion12To13()
      {
      (new DeliveryStatisticsReportResultSettings(null /* user has not been loaded */)).convertOldRegistryToV12Registry(this);
      (new TrackingStatisticsReportResultSettings(null /* user has not been loaded */)).convertOldRegistryToV12Registry(this);

      String recipientType = (String)getDefaultEntry(Key.JOB__RECIPIENTS__TYPE);
      if ("copyFromOther".equals(recipientType))
        {
        putDefaultEntry(Key.JOB__RECIPIENTS__TYPE, RecipientsType.SIMPLE_HOSTED.toString());
        }
      
      deleteKey(DeprecatedKey.FORWARD_TO_FRIEND);
      deleteKey(DeprecatedKey.COMPACT_HINTS);
      deleteKey(DeprecatedKey.DISPLAY__COMPACT_START_PAGE);

      deleteEntry(Key.EDITOR__ACCORDION_PANEL, Entry.make("userDropIns"));
      deleteEntry(Key.EDITOR__ACCORDION_PANEL, Entry.make("systemDropIns"));
      }

    private void convertVersion13To14()
    {
      @SuppressWarnings("unchecked")
      Vector<String> dashboard = (Vector<String>)get(Key.DASHBOARD, Entry.DASHBOARD_SECTIONS_SEQUENCE);

      if (dashboard != null && dashboard.size() < DashboardSettingsForm.USER_DEFAULT_SECTIONS.size())
        {
        // add any default sections that are not there yet
        for (DashboardSettingsForm.Section section : DashboardSettingsForm.USER_DEFAULT_SECTIONS)
          {
          String sectionName = section.toString();

          if (!dashboard.contains(sectionName))
            dashboard.add(sectionName);
          }
        // store the completed sequence
        put(Key.DASHBOARD, Entry.DASHBOARD_SECTIONS_SEQUENCE, dashboard);
        }
    }

    @SuppressWarnings("deprecation")
    private void convertVersion14To15()
      {
        deleteKey(DeprecatedKey.PUSH_SERVICE__JOB_DELIVERY_PUSH_SUBSCRIPTION);
        deleteKey(DeprecatedKey.PUSH_SERVICE__JOB_STATISTICS_PUSH_SUBSCRIPTION);
        deleteKey(DeprecatedKey.COMPANION_APP__JOBS_LIST_SELECTION);
      }

    // --------------------------------------------------- public methods --

    /**
     * Removes the given collaborator from the three collaboration-related collections
     * of the given user's preferences.
     *
     * @param user            the user whose collaborations shall be changed
     * @param collaborator    the user who should be removed from all the collaborations
     * @throws InternalServerException if the user preferences cannot be stored
     */
    public static void deleteUserFromAllCollaborationsInPreferences(int user, int collaborator)
    throws InternalServerException
      {
        //get user preferences
        synchronized (CACHE)
          {
            PreferencesUser pref = getPreferences(user);
            synchronized (pref)
              {
                //remove it from all collaborations
                Hashtable htable =
                  (Hashtable)pref.getDefaultEntry(Key.JOB__COLLABORATION);
                if (htable != null)
                  {
                    htable.remove(Integer.valueOf(collaborator));
                    pref.putDefaultEntry(Key.JOB__COLLABORATION, htable);
                  }
                htable =
                  (Hashtable)pref.getDefaultEntry(Key.REPORT__COLLABORATION);
                if (htable != null)
                  {
                    htable.remove(Integer.valueOf(collaborator));
                    pref.putDefaultEntry(Key.REPORT__COLLABORATION, htable);
                  }
                htable =
                  (Hashtable)pref.getDefaultEntry(Key.HOSTED__CONTAINER_COLLABORATION);
                if (htable != null)
                  {
                    htable.remove(Integer.valueOf(collaborator));
                    pref.putDefaultEntry(Key.HOSTED__CONTAINER_COLLABORATION, htable);
                  }
                try
                  {
                    LUIMain.getRegistry().put(LUIReg.Key.USER_PREFERENCES,
                                              LUIReg.Entry.make(Integer.valueOf(user)), pref.mPrefReg);
                  }
                catch (ZXObjectStoreException e)
                  {
                    throw new InternalServerException(e);
                  }
              }
          }
      }
  }
