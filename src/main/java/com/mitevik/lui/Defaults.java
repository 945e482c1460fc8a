package com.mitevik.lui;

import com.mitevik.lib.logging.TimePeriodFileHandler;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.AttachmentType;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontDefinitionWeb;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.NotificationSubscriptionType;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.TemplateGalleryType;
import com.mitevik.lui.model.v06.ZPDFFontSettings;
import com.mitevik.lui.recipients.model.it019.ListservListNameSuffixType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;
import com.mitevik.lui.report.model.it012.SystemReportOrderByType;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Defines common default values for LUI.
 */
public final class Defaults {
    /**
     * "NONE" means no encoding required.
     */
    public static final String ENC_NONE = "NONE";
    /**
     * Encoding to use if nothing is specified.
     */
    public static final String DOWNLOAD_ENCODING = ENC_NONE;
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ASCII = "ASCII";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_1 = "ISO-8859-1";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_2 = "ISO-8859-2";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_3 = "ISO-8859-3";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_4 = "ISO-8859-4";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_5 = "ISO-8859-5";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_7 = "ISO-8859-7";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_9 = "ISO-8859-9";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_ISO_8859_15 = "ISO-8859-15";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_CHINESE_GB_2312 = "GB2312";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_CHINESE_BIG5 = "BIG5";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_JAPANESE_ISO_2022_JP = "ISO-2022-JP";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_JAPANESE_X_EUC_JP = "X-EUC-JP";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_JAPANESE_X_SJIS = "X-SJIS";
    /**
     * Translation constant for Charset.
     */
    public static final String ENC_KOREAN = "EUC-KR";
    /**
     * Encoding for UTF-8.
     */
    public static final String ENC_UTF_8 = "UTF-8";
    /**
     * Encoding for UTF-16.
     */
    public static final String ENC_UTF_16 = "UTF-16";

    /**
     * Charset corresponding to encoding US-ASCII.
     */
    public static final String CHARSET_US_ASCII = "US-ASCII";
    /**
     * Whether all images of a HTML file are added as inline attachments.
     */
    public static final boolean ALL_IMAGES_INLINE = false;
    /**
     * Charset to use for content if nothing is specified.
     */
    public static final String CONTENT_CHARSET = CHARSET_US_ASCII;
    /**
     * Name of the ISO-Latin-1 character set.
     */
    public static final String CHARSET_ISO_1 = "ISO-8859-1";
    /**
     * Name of the ISO-Latin-2 character set.
     */
    public static final String CHARSET_ISO_2 = "ISO-8859-2";
    /**
     * Name of the ISO-Latin-3 character set.
     */
    public static final String CHARSET_ISO_3 = "ISO-8859-3";
    /**
     * Name of the ISO-Latin-4 character set.
     */
    public static final String CHARSET_ISO_4 = "ISO-8859-4";
    /**
     * Name of the ISO-8859-5 character set.
     */
    public static final String CHARSET_ISO_5 = "ISO-8859-5";
    /**
     * Name of the ISO-8859-6 character set.
     */
    public static final String CHARSET_ISO_6 = "ISO-8859-6";
    /**
     * Name of the ISO-8859-7 character set.
     */
    public static final String CHARSET_ISO_7 = "ISO-8859-7";
    /**
     * Name of the ISO-8859-8 character set.
     */
    public static final String CHARSET_ISO_8 = "ISO-8859-8";
    /**
     * Name of the ISO-8859-9 character set.
     */
    public static final String CHARSET_ISO_9 = "ISO-8859-9";
    /**
     * Name of the ISO-8859-15 character set.
     */
    public static final String CHARSET_ISO_15 = "ISO-8859-15";
    /**
     * Name of the Chinese character set.
     */
    public static final String CHARSET_CHINESE_GB_2312 = "GB2312";
    /**
     * Name of the Chinese character set.
     */
    public static final String CHARSET_CHINESE_BIG5 = "BIG5";
    /**
     * Name of the Japanese character set.
     */
    public static final String CHARSET_JAPANESE_ISO_2022_JP =
            ENC_JAPANESE_ISO_2022_JP;
    /**
     * Name of the Japanese character set.
     */
    public static final String CHARSET_JAPANESE_X_EUC_JP = ENC_JAPANESE_X_EUC_JP;
    /**
     * Name of the Japanese character set.
     */
    public static final String CHARSET_JAPANESE_X_SJIS = ENC_JAPANESE_X_SJIS;
    /**
     * Name of the Korean character set.
     */
    public static final String CHARSET_KOREAN_KSC_5601 = "KSC_5601";
    /**
     * Holds the same string as ENC_KOREAN, "EUC-KR". CHARSET_KOREAN_KSC_5601 above holds a
     * different name, so the two Korean charset constants cannot be swapped for each other.
     * Several other ENC_ and CHARSET_ constants also share their strings. The three Japanese
     * charsets are taken directly from their ENC_ constants, so changing one of those ENC_ values
     * changes the matching CHARSET_ value too. Each of these fields is a compile-time String
     * constant, and Java copies such constants into every class that reads them. A changed value
     * therefore reaches those classes only after they are compiled again.
     */
    public static final String CHARSET_KOREAN_EUC_KR = ENC_KOREAN;
    /**
     * Name of the UTF-8 character set.
     */
    public static final String CHARSET_UTF_8 = "UTF-8";
    /**
     * Automatic character set detection, without Unicode.
     */
    public static final String CHARSET_AUTO_NO_UNICODE = "AUTO-NO-UTF-8";
    /**
     * Automatic character set detection, with Unicode.
     */
    public static final String CHARSET_AUTO_YES_UNICODE = "AUTO-YES-UTF-8";
    /**
     * The default character set to use in mails.
     */
    public static final String MAIL_CHARSET = CHARSET_AUTO_YES_UNICODE;
    /**
     * Default host on which the registry hub resides.
     */
    public static final String REGISTRY_HUB_HOST = "localhost";
    /**
     * Default host on which the tracker for this instance resides.
     */
    public static final String TRACKER_HOST = "localhost";
    /**
     * Default port for RMI (Java remote method invocation).
     */
    public static final String RMI_PORT = String.valueOf(1099);
    /**
     * Default port for RMI (Java remote method invocation) for
     * the registry hub to run.
     *
     * @see #RMI_PORT
     */
    public static final String HUB_RMI_PORT = String.valueOf(1099);
    /**
     * Default port for RMI (Java remote method invocation) for
     * the tracker to run.
     *
     * @see #RMI_PORT
     */
    public static final String TRACKER_RMI_PORT = String.valueOf(1099);
    /**
     * Whether sending ISO-I mails is allowed.
     */
    public static final boolean ALLOW_ISO_I_MAILS = true;

    /**
     * If true, the owner gets to choose the character encodings.
     */
    public static final boolean ALLOW_CHARSET_CHOICE = true;
    /**
     * Number of hours a confirmation request is valid.
     */
    public static final long CONFIRM_EXIPRATION = 48;
    /**
     * Actual number of hours a confirmation request for external profile
     * changes is valid.
     *
     * This is 48 hours longer than #CONFIRM_EXIPRATION.
     */
    public static final long EXTERNAL_PROFILE_EDIT_CONFIRM_EXIPRATION =
            CONFIRM_EXIPRATION + 48;
    /**
     * Number of hours between two cleanup operations for expired confirmation
     * requests.
     */
    public static final long EXPIRED_CONFIRM_CLEANUP_INTERVAL = 1;
    /**
     * Number of hours we wait between notification mail delivery retries.
     */
    public static final long NOTIFICATION_MAIL_DELIVERY_RETRY_INTERVAL = 1;
    /**
     * Number of hours to wake up the thread to remove bounces.
     */
    public static final long BOUNCE_REMOVE_WAKEUP_INTERVAL = 1;
    /**
     * Number of hours to wake up the thread to remove entries for
     * unsubscribed recipients.
     */
    public static final long UNSUBSCRIBED_CLEANUP_INTERVAL = 10;
    /**
     * Interval after which to update recipients after changes
     * on their email or when wireless attributes were changed.
     */
    public static final long UPDATE_AFTER_EMAIL_AND_WA_CHANGES_INTERVAL = 5;
    /**
     * Number of recipients to deliver to in one chunk.
     */
    public static final int DISTRIBUTE_CHUNK_SIZE = 100000;
    /**
     * Minimum number of recipients to deliver to in one chunk.
     */
    public static final int MINIMUM_DISTRIBUTE_CHUNK_SIZE = 10000;
    /**
     * The number of seconds an operation is allowed to take at least.
     */
    public static final int DISTRIBUTE_BASE_TIMEOUT = 30;
    /**
     * If true, adds the job ID to all messages of a delivery.
     */
    public static final boolean ADD_JOB_ID_TO_ALL_MESSAGES = false;
    /**
     * Whether an admin may log in as someone else.
     */
    public static final boolean ADMIN_IMPOSTOR_LOGIN_ENABLED = false;

    /**
     * This specifies the largest free space limit for limited PLOs.
     */
    public static final int MAX_FREE_SPACE_FOR_LIMITED_PLOS = 25;
    /**
     * Path of our SSL configuration file.
     */
    public static final String SSL_INI_FILE_NAME = "../commands/ssl.ini";
    /**
     * Path of our ini file.
     */
    public static final String INI_FILE_NAME = "lui.ini";
    /**
     * The ID prefix that marks a job to be a test job.
     */
    public static final String TEST_ID_PREFIX = "TEST";
    /**
     * Name of the folder to backup files to.
     *
     * Must be given without path (i.e. only the name of the folder)
     */
    public static final String BACKUP_FOLDER = "backup";
    /**
     * Maximum number of connections that may be queued.
     */
    public static final int MAX_BUFFERED_CONNECTIONS = 100;
    /**
     * What to print for output.
     */
    public static final Level LOG_LEVEL = Level.FINE;
    /**
     * The name by which our remote registry proxy is available over RMI.
     */
    public static final String HUB_REGISTRY_PROXY_EXPORT_NAME =
            "LUIRegistryProxyForHUB";

    /**
     * The folder to archive job files into.
     *
     * Must not have a path.
     */
    public static final String JOB_ARCHIVE_FOLDER = "archive";
    /**
     * Whether the send queue is initially disabled, preventing any delivery
     * from taking place.
     */
    public static final boolean SEND_QUEUE_DISABLED = false;
    /**
     * Whether to allow account recovery.
     */
    public static final boolean ACCOUNT_RECOVERY = true;
    /**
     * Whether a user needs to log out before logging in again,
     * or whether his/her previous session ID is expired automatically.
     */
    public static final boolean DISALLOW_MULTIPLE_LOGINS = false;
    /**
     * Determines whether the UI should run in lock mode.
     */
    public static final boolean UI_LOCK = false;

    /**
     * The default time period file handling rate for the diagnostic log
     * writer.
     */
    public static final TimePeriodFileHandler.TimePeriod DEFAULT_TIME_PERIOD =
            TimePeriodFileHandler.TimePeriod.WEEKLY;
    /**
     * The time of day the system statistics will be updated at.
     * This is in hours:minutes (24 Hr. format).
     */
    public static final String SYSTEM_STATISTICS_UPDATE_TIME = "12:00";
    /**
     * Whether a mail is sent about the system statistics update.
     */
    public static final boolean SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED = false;
    /**
     * The LISTSERV host.
     *
     * An empty string denotes the standard host.
     */
    public static final String LISTSERV_HOST = "";
    /**
     * The LISTSERV host for bounce processing.
     *
     * An empty string denotes the standard host.
     */
    public static final String BOUNCE_HOST = "";
    /**
     * The external address of the LISTSERV host.
     */
    public static final String EXTERNAL_LISTSERV_HOST = "";

    /**
     * The pool letter for LISTSERV.
     */
    public static final String LISTSERV_POOL_LETTER = "";
    /**
     * The pool letter to use for the "send test email" job test action.
     */
    public static final String LISTSERV_POOL_LETTER_TEST_SEND = "";
    /**
     * Where to contact LISTSERV.
     */
    public static final String LISTSERV_TCPGUI_PORT = "2306";
    /**
     * Where to contact LISTSERV for bounce processing.
     */
    public static final String BOUNCE_TCPGUI_PORT = "2306";
    /**
     * The LISTSERV account to use to access the LISTSERV host.
     */
    public static final String LISTSERV_CLIENT_ACCOUNT = "";
    /**
     * The LISTSERV account to use to access the LISTSERV host for
     * bounce processing.
     */
    public static final String BOUNCE_CLIENT_ACCOUNT = "";
    /**
     * The LISTSERV password to use to access the LISTSERV host.
     *
     * @see #LISTSERV_CLIENT_ACCOUNT
     */
    public static final String LISTSERV_CLIENT_PASSWORD = "";
    /**
     * The LISTSERV password to use to access the LISTSERV host for
     * bounce processing.
     *
     * @see #BOUNCE_CLIENT_ACCOUNT
     */
    public static final String BOUNCE_CLIENT_PASSWORD = "";
    /**
     * The LISTSERV postmaster account.
     */
    public static final String LISTSERV_POSTMASTER_ACCOUNT = "";
    /**
     * The LISTSERV postmaster password.
     */
    public static final String LISTSERV_POSTMASTER_PASSWORD = "";
    /**
     * The external address of the bounce host.
     */
    public static final String EXTERNAL_BOUNCE_HOST = "";
    /**
     * The maximum size of a message.
     *
     * Must be a withUnit string (e.g. "10M" or "0.2G").
     */
    public static final String MAX_MESSAGE_SIZE = "";
    /**
     * Maximum size of a single file that may be uploaded to the backend.
     *
     * Must be a withUnit string (e.g. "150M" or "0.2G").
     */
    public static final String MAX_UPLOAD_SIZE = "50M";
    /**
     * The sum of all sizes of attachments a job can maximally have.
     */
    public static final String MAX_ATTACHMENT_SIZE = "";
    /**
     * The number of attachments a job can maximally have.
     *
     * No unit.
     */
    public static final String MAX_NUMBER_OF_ATTACHMENTS = "";
    /**
     * The type of suffix of hosted LISTSERV list names.
     */
    public static final ListservListNameSuffixType HOSTED_LISTSERV_LIST_SUFFIX_TYPE =
            ListservListNameSuffixType.NONE;
    /**
     * Whether to remove or just report bounce addresses.
     */
    public static final boolean REMOVE_BOUNCES = false;
    /**
     * The number of bounces after which an address is reported or removed,
     * depending on whether we have to remove bounces.
     */
    public static final int BOUNCES_BEFORE_ACTION = 3;
    /**
     * The minimum number of hours between two bounces from one address for
     * both to be counted.
     */
    public static final long MIN_HOURS_BETWEEN_TWO_BOUNCES = 12;
    /**
     * The maximum number of days to wait for a bounce.
     */
    public static final int MAX_DAYS_TO_WAIT_FOR_BOUNCE = 14;
    /**
     * The file path prefixes for local files that may be uploaded as drop-ins.
     *
     * @see #DROP_IN_ALLOWED_URLS_PREFIXES
     */
    public static final String DROP_IN_ALLOWED_FILES_PREFIXES = "";
    /**
     * The URL prefixes of remote files that may be uploaded as drop-ins.
     *
     * @see #DROP_IN_ALLOWED_FILES_PREFIXES
     */
    public static final String DROP_IN_ALLOWED_URLS_PREFIXES = "";
    /**
     * The file path prefixes for local files that may be uploaded as recipients files.
     *
     * @see #DROP_IN_ALLOWED_URLS_PREFIXES
     */
    public static final String RECIPIENTS_UPLOAD_ALLOWED_FILES_PREFIXES = "";
    /**
     * Whether the OPEN RATE metric can be shown or used for calculation.
     */
    public static final boolean OPEN_RATE_METRIC_ALLOWED = true;
    /**
     * Whether we can do (and provide the UI for) open rate tracking for
     * a user.
     */
    public static final boolean OPEN_RATE_TRACKING_ALLOWED = true;

    /**
     * Determines whether action element tracking is enabled by default.
     *
     * @see #OPEN_RATE_TRACKING_ALLOWED
     */
    public static final boolean ACTION_TRACKING_ENABLED = true;
    /**
     * The type of job ID prefix.
     */
    public static final JobIDPrefixType
            JOB_ID_PREFIX_TYPE = JobIDPrefixType.FREE;
    /**
     * The list of possible job ID prefixes.
     */
    public static final TreeSet<String> JOB_ID_PREFIX =
            new TreeSet<String>();
    /**
     * Whether the user who creates jobs owns them.
     */
    public static final boolean USER_OWNS_CREATED_JOBS = true;
    /**
     * The refNo of the designated job owner.
     *
     * @see #USER_OWNS_CREATED_JOBS
     */
    public static final Integer DESIGNATED_JOB_OWNER_REF_NO = -1;
    /**
     * The user rights a created user gets by default to work with the system.
     */
    public static final UserRightType STANDARD_USER_RIGHTS =
            new UserRightType(UserRightType.CREATE.mValue
            | UserRightType.PROFILES.mValue
            | UserRightType.CREATE_REPORT.mValue
            | UserRightType.DROP_INS.mValue
            | UserRightType.CONTENT_TEMPLATES.mValue
            | UserRightType.ADMIN_TARGETGROUPS.mValue
            | UserRightType.ADMIN_DATASETS.mValue
            | UserRightType.EDIT_SUPPRESSION_LIST_DATA.mValue
            | UserRightType.EDIT_SCOPE_WIDE_SETTINGS.mValue);
    /**
     * Whether A/B split jobs can be created.
     */
    public static final boolean CREATE_AB_SPLIT_JOBS_ALLOWED = true;
    /**
     * Whether triggered delivery is allowed.
     */
    public static final boolean TRIGGERED_DELIVERY_ALLOWED = true;
    /**
     * If set, users will get advanced scheduling options in the job UI.
     */
    public static final boolean ADVANCED_SCHEDULING_ALLOWED = true;
    /**
     * Whether new auto-repeat-jobs can be created.
     */
    public static final boolean CREATE_AUTO_REPEAT_JOBS_ALLOWED = true;
    /**
     * Whether new templates can be created.
     */
    public static final boolean CREATE_TEMPLATES_ALLOWED = true;
    /**
     * Whether new target groups can be created.
     */
    public static final boolean CREATE_TARGET_GROUPS_ALLOWED = true;
    /**
     * Whether new drop-ins can be created.
     */
    public static final boolean CREATE_DROP_INS_ALLOWED = true;
    /**
     * Whether the unsubscribe URL drop-in is optional (set to true)
     * or mandatory (set to false).
     */
    public static final boolean UNSUBSCRIBE_URL_DROP_IN_OPTIONAL = false;
    /**
     * Whether new reports can be created, in line with the other CREATE_..._ALLOWED switches
     * around it.
     */
    public static final boolean CREATE_REPORTS_ALLOWED = true;
    /**
     * Whether new subscriber lists can be created.
     */
    public static final boolean CREATE_OF_SUBSCRIBER_LISTS_ALLOWED = true;
    /**
     * Whether new multi list datasets can be created.
     */
    public static final boolean CREATE_MULTI_LIST_DATASETS_ALLOWED = true;
    /**
     * Whether subscriber lists can be switched to advanced.
     */
    public static final boolean SWITCH_SUBSCRIBER_LISTS_TO_ADVANCED_ALLOWED = false;
    /**
     * Whether to sign for DKIM by default.
     */
    public static final boolean SIGN_FOR_DKIM_BY_DEFAULT = false;
    /**
     * Which attachment types users are allowed to use by default.
     */
    public static final AttachmentType.Restriction ATTACHMENT_TYPE_RESTRICTION =
            AttachmentType.Restriction.ANY_ATTACHMENT_TYPE;
    /**
     * Definition for the default web font.
     */
    public static final FontDefinitionWeb DEFAULT_FONT = new FontDefinitionWeb(
            "Montserrat",
            "'Segoe UI'" + ",'Helvetica'",
            FontDefinition.Fallback.SANS_SERIF,
            "https://fonts.googleapis.com/css?family="
                + "Montserrat" + "&display=swap");
    /**
     * Information about all fonts offered in LUI UI elements.
     * Entries must be given in alphabetical order.
     */
    public static final FontList FONTS_DEFINITION = new FontList(
            Arrays.asList(
                new FontDefinition(
                    "Arial",
                    "'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF
                )
                ,new FontDefinition(
                    "Calibri",
                    "'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF
                )
                ,new FontDefinition(
                    "Courier New",
                    "'Courier'",
                    FontDefinition.Fallback.MONOSPACE
                )
                ,new FontDefinitionWeb(
                    "Merriweather",
                    "'Times New Roman'" + ",'Times'",
                    FontDefinition.Fallback.SERIF,
                    "https://fonts.googleapis.com/css?family="
                        + "Merriweather" + "&display=swap"
                )
                ,DEFAULT_FONT
                ,new FontDefinitionWeb(
                    "Open Sans",
                    "'Segoe UI'" + ",'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF,
                    "https://fonts.googleapis.com/css?family="
                        + "Open+Sans" + "&display=swap"
                )
                ,new FontDefinitionWeb(
                    "PT Serif",
                    "'Times New Roman'" + ",'Times'",
                    FontDefinition.Fallback.SERIF,
                    "https://fonts.googleapis.com/css?family="
                        + "PT+Serif" + "&display=swap"
                )
                ,new FontDefinitionWeb(
                    "Raleway",
                    "'Segoe UI'" + ",'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF,
                    "https://fonts.googleapis.com/css?family="
                        + "Raleway" + "&display=swap"
                )
                ,new FontDefinitionWeb(
                    "Roboto",
                    "'Segoe UI'" + ",'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF,
                    "https://fonts.googleapis.com/css?family="
                        + "Roboto" + "&display=swap"
                )
                ,new FontDefinitionWeb(
                    "Roboto Slab",
                    "'Segoe UI'" + ",'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF,
                    "https://fonts.googleapis.com/css?family="
                        + "Roboto+Slab" + "&display=swap"
                )
                ,new FontDefinition(
                    "Segoe UI",
                    "'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF
                )
                ,new FontDefinition(
                    "Tahoma",
                    "'Geneva'",
                    FontDefinition.Fallback.SANS_SERIF
                )
                ,new FontDefinition(
                    "Times New Roman",
                    "'Times'",
                    FontDefinition.Fallback.SERIF
                )
                ,new FontDefinition(
                    "Verdana",
                    "'Helvetica'",
                    FontDefinition.Fallback.SANS_SERIF
                )
            ));
    /**
     * Whether the user may decide about DKIM signing.
     */
    public static final boolean USER_MAY_DECIDE_ABOUT_DKIM_SIGNING = false;
    /**
     * The name of the application to use for forwarding mails.
     */
    public static final String FORWARD_TO_FRIEND_APPLICATION_NAME = "Email";
    /**
     * Whether forward to a friend is enabled.
     */
    public static final boolean FORWARD_TO_FRIEND_ENABLED = false;
    /**
     * Whether social media sharing is enabled.
     */
    public static final boolean SOCIAL_MEDIA_SHARING_APPLICATION_ENABLED = false;
    /**
     * Whether the job ID prefix should be shown in job lists.
     */
    public static final boolean SHOW_ID_PREFIX_IN_JOB_LISTS = false;
    /**
     * Default value for system updates.
     */
    public static final boolean SYSTEM_UPDATES_DEFAULTS = false;
    /**
     * The default ID prefix.
     */
    public static final String ID_PREFIX = "";
    /**
     * The recipients type recommended for job recipients.
     */
    public static final RecipientsType RECIPIENT_TYPE =
            RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS.iterator().next();
    /**
     * The gallery shown to users when they create a new template.
     */
    public static final TemplateGalleryType CONTENT_GALLERY_TYPE =
            TemplateGalleryType.DESIGN_TEMPLATE;
    /**
     * Whether a text alternative for HTML content is recommended.
     */
    public static final boolean HTML_TEXT_ALTERNATIVE_RECOMMENDED = true;
    /**
     * The opening drop-in tag.
     */
    public static final String DROP_IN_OPENING_TAG = "{{";
    /**
     * The closing drop-in tag
     *
     * @see #DROP_IN_OPENING_TAG
     */
    public static final String DROP_IN_CLOSING_TAG = "}}";
    /**
     * The test line.
     *
     * By default, no testline is present.
     */
    public static final String TESTLINE = "";
    /**
     * Whether we are allowed to keep current test delivery state on
     * job modification pages in LUI.
     */
    public static final boolean KEEP_TEST_DELIVERY_STATE = false;
    /**
     * The default job scheduling behavior.
     */
    public static final ScheduleType SCHEDULE_TYPE = ScheduleType.IMMEDIATELY;
    /**
     * The default time zone.
     */
    public static final String TIME_ZONE = "LUI-UserZone";
    /**
     * The default is automatic selection of periods.
     */
    public static final boolean AUTOMATIC_PERIOD = true;
    /**
     * Defines the font embedding type used in PDF files produced by LUI.
     */
    public static final ZPDFFontSettings.FontType PDF_FONT_EMBEDDING =
            ZPDFFontSettings.FontType.DEFAULT_FONT;
    /**
     * How many jobs due next to show in the start page.
     */
    public static final int JOBS_DUE_NEXT_COUNT = 3;
    /**
     * How many upcoming jobs to show in the start page.
     */
    public static final int UPCOMING_JOBS_COUNT = 3;
    /**
     * How many recent deliveries to show in the start page.
     */
    public static final int RECENT_DELIVERIES_COUNT = 3;
    /**
     * How many elements to show at maximum for a multi-select box.
     */
    public static final int MULTI_SELECT_INPUT_MAX_SIZE = 6;
    /**
     * The default language for user templates.
     */
    public static final String USER_TEMPLATE_LANGUAGE = "en";
    /**
     * The open rate to expect, in percent.
     */
    public static final double EXPECTED_OPEN_RATE =
            12d;
    /**
     * The bounce rate to expect, in percent.
     */
    public static final double EXPECTED_BOUNCE_RATE =
            4d;
    /**
     * The click rate to expect, in percent.
     */
    public static final double EXPECTED_CLICK_RATE =
            1d;
    /**
     * The seven day active recipient list growth rate to expect.
     */
    public static final double EXPECTED_RWH_HEALTH_SEVEN_DAY_GROWTH_RATE =
            -1d;
    /**
     * The 30 day active recipient list growth rate to expect.
     */
    public static final double EXPECTED_RWH_HEALTH_THIRTY_DAY_GROWTH_RATE =
            -2d;
    /**
     * The 90 day active recipient list growth rate to expect.
     */
    public static final double EXPECTED_RWH_HEALTH_NINETY_DAY_GROWTH_RATE =
            -6d;
    /**
     * Whether health indicators shall consider administrative additions
     * and deletions.
     */
    public static final boolean RWH_HEALTH_CONSIDER_ADMIN_ADDS_DELETES =
            false;
    /**
     * Whether to show a tracking statistics tab.
     */
    public static final boolean TRACKING_STATISTICS_TAB_SHOWN =
            true;
    /**
     * The number of days for which a LISTSERV list import can be undone.
     */
    public static final int UNDO_LISTSERV_LIST_IMPORT_ABILITY_DAYS =
            4;
    /**
     * The aggregation type that will be shown in reports.
     */
    public static final ReportResultPeriod.AggregationType SYSTEM_REPORT_AGGREGATION_TYPE =
            ReportResultPeriod.AggregationType.WEEK;
    /**
     * The time period settings that will be shown for reports.
     */
    public static final ReportResultPeriodSettings.PresetType SYSTEM_REPORT_PRESET_TYPE =
            ReportResultPeriodSettings.PresetType.THIS_YEAR_PLUS2;
    /**
     * The time period settings that will be shown for reports.
     */
    public static final UserReportPeriodSettings.UserReportPresetType USER_REPORT_PRESET_TYPE =
            UserReportPeriodSettings.UserReportPresetType.ALL_EVENTS;
    /**
     * The order by column to be used in data set job statistic lists.
     */
    public static final SystemReportOrderByType JOB_STATISTICS_ORDER_BY_COLUMN =
            SystemReportOrderByType.OPENED;
    /**
     * Whether to order jobs ascending or descending.
     */
    public static final boolean JOB_STATISTICS_ORDER_BY_ASCENDING =
            false;
    /**
     * The default subscription for notifications about email deliveries.
     */
    public static final NotificationSubscriptionType DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION =
            NotificationSubscriptionType.IMMEDIATELY_ALL;
    /**
     * The default subscription for immediate notifications.
     *
     * @see #DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION
     */
    public static final NotificationSubscriptionType DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION =
            NotificationSubscriptionType.IMMEDIATELY_ALL;
    /**
     * The default subscription for regular-interval notifications.
     *
     * @see #DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION
     */
    public static final NotificationSubscriptionType DEFAULT_REGULAR_INTERVAL_NOTIFICATION_SUBSCRIPTION =
            NotificationSubscriptionType.NOTHING;
    /**
     * The number of hours to wait after a delivery before the statistics
     * notification.
     */
    public static final int STATISTICS_NOTIFICATION_AFTER_DELIVERY_WAIT_HOURS =
            48;
    /**
     * Base URL for the remote version query.
     */
    public static final String REMOTE_VERSION_QUERY_BASE_URL = "https://versions.example";
    /**
     * Path for the remote version query.
     *
     * @see #REMOTE_VERSION_QUERY_BASE_URL
     */
    public static final String REMOTE_VERSION_QUERY_ACTION = "/lui/getVersionInfo_perform.action";

    private Defaults() {
    }

}
