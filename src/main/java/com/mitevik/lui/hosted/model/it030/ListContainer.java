/*
 * Models a group of hosted lists that share one subscriber table, and manages that table's rows
 * together with the member area layouts, the welcome mail job and the collaboration settings.
 * Member changes take a ConnectionGetter over the caller's connection. They write the row and its
 * multi-value mappings, adjust the confirmed or unconfirmed counters and pass the change on to
 * each list holding the subscriber. Most write paths assert checkIfDatabaseWriteAllowed: the
 * container write lock, or a read lock plus mDatabaseWriteLock. Unconfirmed candidates keep '.'
 * plus their seqNo in the address column, while their real address waits in the pending double
 * opt-in table.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.ReflectionUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.BiConsumerXA;
import com.mitevik.lui.HUBRegistryProxy;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.actions2.EditWebsitePlaceholderViewData;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.actions2.PublicWebsiteSettingsViewDataBase;
import com.mitevik.lui.dataConversion.ToV31Converter;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.developmentUtil.DevelopmentUtil;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferHTML;
import com.mitevik.lui.hosted.actions2.DeployCustomizedLayoutViewData;
import com.mitevik.lui.hosted.form.ContainerCollaborationForm;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.ChangedHostedObjectModelData;
import com.mitevik.lui.hosted.model.ChangedListContainerModelData;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedDataImportersCache;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedObjectMailData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListContainerMailData;
import com.mitevik.lui.hosted.model.ListContainerMemberModifyDetails;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholder;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholderValues;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.QueuableDoubleOptinConfirmationMailDelivery;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscriberValuesModifier;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.TableConverter;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSysMergeInfo;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.ListContainerNodeContent;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedProfileField;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverCustomValuesOnly;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.CleanupTask;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.it019.TriggerableSubscriberDownload;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a cached container whose hosted lists share one subscriber table; the methods here
 * confirm and delete members and update the container and list counters.
 * <p>
 * Container for lists
 * <p>
 * container class encompassing multiple datasets
 * <p>
 * Contains a group of lists.
 * Every such a 'list container' has its own custom list database table.
 * <p>
 * Container of hosted lists that owns the member area layout, the team collaboration and separate
 * draft and production default layout versions. Page block resolvers are caches that are rebuilt
 * from the layout version.
 */
public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry,
        CustomizableObjectWithProfileFields {

    private static final long serialVersionUID = 1016234310269350592L;

    /**
     * Index of the part before the body in the legacy mSubscriberPagesTemplate array.
     * initAfterLoad reads element 0 as the header and element 1 as the footer when it turns that
     * array into a container template.
     */
    public static final int SUBSCRIBER_PAGES_TEMPLATE_HEADER = 0;
    public static final int SUBSCRIBER_PAGES_TEMPLATE_FOOTER = 1;

    /**
     * initAfterLoad checks for a table with this prefix followed by the container seqNo to set
     * mTableCreated. For example, seqNo 42 gives LUI_LCSUBS42.
     */
    public static final String SUBSCRIBER_TABLE_PREFIX = "LUI_LCSUBS";

    public static final String SUBSCRIBER_INDEX_PREFIX = "LUI_LC";

    /**
     * verifyAndSyncListservPassword copies a password that LISTSERV accepted into the local digest
     * only when it has at least this many characters. A shorter valid password still logs in but
     * leaves the stored digest unchanged.
     */
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Session key for the currently worked with list container.
     */
    public static final String SESSION_KEY = ListContainer.class.toString();

    /**
     * Position of the address among the user values. addMember and the candidate methods read
     * origUserValues[0] as the address and write it back there in their finally blocks.
     */
    public static final int EMAIL_COL_INDEX = 0;

    /**
     * Offsets of the system columns, counted from the first system column, which follows all user
     * columns. The systemCols arrays in addMember, addOrUpdateCandidate, updateMember and
     * changeMemberPasswordDigest fill slots 0 to 7 in this order. The column name getters add
     * these offsets to getColumnIndexInTable(FIRST_SYSTEM_COL).
     */
    public static final int SYS_SEQ_NO_INDEX = 0;

    /**
     * Holds the upper-cased address of a confirmed member. Candidates hold '.' plus their seqNo
     * here instead, which is what getConfirmedSubscribersWhereSQL and
     * getUnconfirmedSubscribersWhereSQL compare against.
     */
    public static final int SYS_UEMAIL_INDEX = 1;

    public static final int SYS_PASSWORD_INDEX = 2;

    /**
     * addMember and addOrUpdateCandidate store the security token in this slot.
     * verifySystemPassword compares a plain string against it, and
     * addExistingMemberOrCandidateToList reads it back at position sizeOfAll + 3 of an ALL value
     * array to reuse it.
     */
    public static final int SYS_SYSPASSWORD_INDEX = 3;

    public static final int SYS_SUBSTIME_INDEX = 4;

    /**
     * Stored from the change source's isManualChange flag. updateMember writes nothing when the
     * stored value reads as the string "true" and the change source does not allow overwriting
     * manual changes.
     */
    public static final int SYS_CHANGED_MANUALLY_INDEX = 5;

    /**
     * addMember stores the change source's upload ID here, and addOrUpdateCandidate writes -1 for
     * rows created by subscribers. updateUploadIdForMember changes only this column.
     */
    public static final int SYS_UPLOAD_ID_INDEX = 6;

    /**
     * Holds the name of a SubscriptionChangeSource constant, such as ADMIN_ADD or SUBSCRIBER_ADD.
     * determineRowToDelete and the modify details parse it back into the enum.
     */
    public static final int SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX = 7;

    /**
     * initJoinTree builds each lookup table alias from the selection list table name, this same
     * suffix and the column index. For example, column 3 joined to table T gets the alias T_C3.
     */
    public static final String LOOKUP_TABLE_ALIAS_SUFFIX = "_C";

    /**
     * Computed once when the class loads. Every member that addMember inserts starts with this
     * same digest of one random password until changeMemberPassword or changeMemberPasswordDigest
     * replaces it.
     */
    private static final String INITIAL_DUMMY_SUBSCRIBER_PASSWORD =
            PasswordUtil.digestPassword(HostedUtil.createRandomPassword());

    /**
     * Name of the required first column created by createDefaultEmailColumn. The login and
     * subscribe address display details fall back to the first single user column.
     */
    public static final String EMAIL_COLUMN_NAME = "EMAIL";

    /**
     * Name of the optional column created by createDefaultNameColumn. createDefault places it at
     * index 1, which matches the name column index it records.
     */
    public static final String NAME_COLUMN_NAME = "NAME";

    /**
     * EnumSet.range follows the declaration order of PageKey, so every constant declared from
     * SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST through MESSAGE_PAGE_SINGLE_LIST counts as a single
     * list page. Reordering that enum changes this set.
     */
    private static final EnumSet<PageKey> SINGLE_LIST_ACCESS_PAGES = EnumSet.range(
        PageKey.SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST, PageKey.MESSAGE_PAGE_SINGLE_LIST);

    /**
     * All other page keys, deprecated ones included. Callers filter the set with
     * Util.nonDeprecatedConstants or remove further keys from a clone.
     */
    private static final EnumSet<PageKey> MEMBERSHIP_AREA_ACCESS_PAGES =
            EnumSet.complementOf(SINGLE_LIST_ACCESS_PAGES);

    /**
     * The four mail types a single list site uses. getCustomizableNotificationMails hands out a
     * clone, so callers cannot change this shared set.
     */
    private static final EnumSet<ListContainerNotificationMailType> SINGLE_LIST_NOTIFICATION_MAILS =
            EnumSet.of(
                ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD_SINGLE_LIST,
                ListContainerNotificationMailType.CONFIRM_SUBSCRIPTION_SINGLE_LIST,
                ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE_SINGLE_LIST,
                ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST);

    /**
     * Every other mail type, with deprecated constants removed. getCustomizableNotificationMails
     * clones it before removing the one type that its layout version does not use.
     */
    private static final EnumSet<ListContainerNotificationMailType> MEMBERSHIP_AREA_NOTIFICATION_MAILS =
            Util.nonDeprecatedConstants(EnumSet.complementOf(SINGLE_LIST_NOTIFICATION_MAILS));


    /**
     * Sender address for notification mails. sendWelcomeEmail updates the welcome job's sender
     * only when this is not null.
     */
    private volatile String mAdministrationMailFromAddress;


    // @purpose:    Stores the from name that will be used for list administration mails.
    private volatile String mAdministrationMailFromName;


    /**
     * Charset of the subscriber table data, passed to every charset-safe read and write.
     * createDefault sets UTF-8 and switchToUnicode forces it. A differing charset in a
     * ChangedListContainerModelData counts as a custom table change.
     */
    private volatile String mCharset;

    /**
     * Only createDefault sets this. The copy constructor leaves it false, so a copy of a default
     * group is not itself the default group.
     */
    private volatile boolean mDefaultListGroup;

    /**
     * Transient, so it is not serialized. The copy constructor, createListContainer, createDefault
     * and initAfterLoad each build a fresh cache bound to this instance.
     */
    private transient volatile HostedListCache mHostedListCache;


    // @purpose:    Holds the indexes of the name columns
    private volatile int[] mNameColumnIndexes;


    // @purpose:    Page block content resolver for the lists in this container in production mode.
    private transient volatile PageBlockContentResolverBase mProductionPageBlockContentResolver;


    // @purpose:    Page block content resolver for the lists in this container in draft (test) mode.
    private transient volatile PageBlockContentResolverBase mDraftPageBlockContentResolver;


    // @purpose:    null will be used as default in the beginning, later the default tree
    //              will be created explicitly or assigned from a previous list container
    private volatile TreeViewTree mTree;


    // @purpose:    Stores the locale to be used for the list's pages.
    private volatile Locale mMemberAreaLocale;


    // @purpose:    null will be used as default in the beginning
    private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;


    // @purpose:    Stores the collaboration settings for this list container
    private volatile ListContainerCollaboration mCollaboration;

    /**
     * Legacy two-part page template. initAfterLoad converts it into the container template of
     * mMemberAreaCustomization and then clears it. createFromOld fills it by reflection from the
     * older class.
     */
    @Deprecated
    private String[] mSubscriberPagesTemplate;

    /**
     * Legacy password attributes. initPasswordControlDisplayDetails turns them, together with the
     * two legacy labels, into display details and then sets all three fields to null.
     */
    @Deprecated
    private volatile String mPasswordControlDefaultAttributes;

    // @purpose:    The control's display details for the password field of the subscription form.
    private ZCustomizableControlDisplayDetails mSubscribePasswordControlDisplayDetails;

    // @purpose:    The control's display details for the password confirmation field of the
    //              subscription form.
    private ZCustomizableControlDisplayDetails mPasswordConfirmationControlDisplayDetails;

    // @purpose:    The control's display details for the login form's address field.
    private ZCustomizableControlDisplayDetails mLoginAddressControlDisplayDetails;

    // @purpose:    The control's display details for the login form's password field.
    private ZCustomizableControlDisplayDetails mLoginPasswordControlDisplayDetails;

    // @purpose:    Flag specifying a system-defined password should be used for the list.
    private volatile boolean mPasswordDefinedBySystem;
    /**
     * A change to this in applyPublicWebsiteSettingsAndStore makes the member area and list
     * layouts adapt to QUICK_LOGIN_ALLOWANCE_CHANGED.
     */
    private volatile boolean mQuickLoginAllowed;
    /**
     * WA interface link flag. Copies start unlinked. verifyPassword checks passwords against
     * LISTSERV only when this is set and an interface link is defined for the owner.
     */
    private volatile boolean mWAInterfaceLink;


    // @purpose:    if TRUE, the mail limit will be enabled for the list
    private volatile boolean mMailLimitEnabled;


    // @purpose:    the max. count of emails to be sent by the users of the list
    //              in the period specified by #mMailLimitDayCount
    private volatile int mMailLimitMaximum;


    // @purpose:    the period (in days) in which the user should try to send
    //              mailLimitMaximum-maximum number of mails
    private volatile int mMailLimitDayCount;


    /**
     * Most code only tests MULTIPLE against any other mode. addHostedList switches a non-MULTIPLE
     * container to MULTIPLE once it holds a second list. readObject derives the mode from
     * mSingleListMode when the field is missing.
     */
    private volatile MembershipAreaMode mMembershipAreaMode;


    // @purpose:    Stores the default layout version of this container.
    private volatile DefaultLayoutVersion mDraftDefaultLayoutVersion;

    /**
     * Layout version of the production layer. A null value reads as V1 through
     * getProductionLayoutVersion, and convertProductionToCurrentDefaultLayoutVersion sets it to
     * CURRENT.
     */
    private volatile DefaultLayoutVersion mProductionDefaultLayoutVersion;

    /**
     * Monitor that serializes deployLayout calls on this container, so their welcome mail job
     * handling does not interleave. It is transient, so readObject and the copy constructor create
     * a new one.
     */
    private transient Object mDeploySync = new Object();


    // @purpose:    Holds the ID of the job for the mail with the welcome mail content as it is
    //              active in the production layer.
    private volatile String mWelcomeMailJobID;


    /**
     * Second lock that lets a holder of the container read lock write subscriber rows, as
     * checkIfDatabaseWriteAllowed accepts. It is transient and rebuilt in initAfterLoad and in the
     * copy constructor.
     */
    private transient volatile DatabaseWriteLock mDatabaseWriteLock =
            new DatabaseWriteLock();


    /**
     * Static and shared by all containers, so subscriber seqNos are unique across every container
     * table in the process. adjustNextSubscriberSeqNo raises it above the largest stored value and
     * never lowers it.
     */
    private static long sNextSubscriberSeqNo;

    /**
     * Guards sNextSubscriberSeqNo for both getNextSubscriberSeqNo and adjustNextSubscriberSeqNo.
     */
    private static final Object NEXT_SUBSCRIBER_SEQ_NO_SYNC = new Object();

    /**
     * Legacy flag, read only by readObject and by convertMembershipAreaModeDuringToV47Conversion
     * to choose the membership area mode.
     */
    @Deprecated private volatile boolean mSingleListMode;
    /**
     * Legacy label that initPasswordControlDisplayDetails moves into
     * mSubscribePasswordControlDisplayDetails before clearing it.
     */
    @Deprecated private volatile String mPasswordControlLabel;
    @Deprecated private volatile String mPasswordConfirmationControlLabel;
  
  
  /**
   * Lock classes that must not already be held when this container is locked. The static block at
   * the end fills the set, and detectPossibleDeadlock checks held locks against it.
   */
  public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES; 


    /**
     * Used by createListContainer, createDefault and createFromOld. It starts in SINGLE mode with
     * both layers on V2 and leaves the table wrapper and list cache to the caller.
     */
    private ListContainer() {
        // @lockarea READ not-necessary (new object)
        mMembershipAreaMode = MembershipAreaMode.SINGLE;

        mDraftDefaultLayoutVersion = DefaultLayoutVersion.V2;
        mProductionDefaultLayoutVersion = DefaultLayoutVersion.V2;
    }


    /**
     * Builds the copy that copy() stores as a new container. It clones the tree, customization,
     * collaboration and display details, but starts with a fresh list cache, no resolvers, a new
     * table wrapper and new sync objects. The copy is unlinked from WA and closed for subscribers.
     */
    private ListContainer(@NotNull ListContainer source) throws InternalServerException {
        super(source);

        // @lockarea READ not-necessary (new object not committed by other threads)
        mAdministrationMailFromAddress = source.mAdministrationMailFromAddress;

        // @lockarea READ not-necessary (new object not committed by other threads)
        mAdministrationMailFromName = source.mAdministrationMailFromName;

        // @lockarea READ not-necessary (new object not committed by other threads)
        mCharset = source.mCharset;

        // @lockarea READ not-necessary (new object not committed by other threads)
        mHostedListCache = new HostedListCache(this);

        // @lockarea READ not-necessary (new object not committed by other threads)
        mProductionPageBlockContentResolver = null;

        // @lockarea READ not-necessary (new object not committed by other threads)
        mDraftPageBlockContentResolver = null;

        // Deep copy, so node changes made in copy() do not touch the source tree. A null tree
        // stays null.
        mTree = (source.mTree != null ? new TreeViewTree(source.mTree) : null);

        mMemberAreaLocale = source.mMemberAreaLocale;

        mMemberAreaCustomization = null;
        mWelcomeMailJobID = null;

        // An empty job ID, unlike null, records that production welcome content exists but has no
        // job yet. copy() replaces it with the ID of the job it creates, or leaves it empty if
        // creation fails.
        if (null != source.mMemberAreaCustomization) {
            mMemberAreaCustomization = new MemberAreaLayoutCustomization(this, source.mMemberAreaCustomization);
            if (mMemberAreaCustomization.getWelcomeMailProductionContent() != null) {
                mWelcomeMailJobID =  "";
            }
        }

        ListContainerCollaboration collaboration = null;
        if (null != source.mCollaboration) {
            collaboration = (ListContainerCollaboration) source.mCollaboration.clone();
            collaboration.setmModificationTimestamp(System.currentTimeMillis());
        }

        mCollaboration = collaboration;

        mSubscribePasswordControlDisplayDetails =
            source.mSubscribePasswordControlDisplayDetails != null
            ? source.mSubscribePasswordControlDisplayDetails.clone()
            : null;

        mPasswordConfirmationControlDisplayDetails =
            source.mPasswordConfirmationControlDisplayDetails != null
            ? source.mPasswordConfirmationControlDisplayDetails.clone()
            : null;

        mLoginAddressControlDisplayDetails =
            source.mLoginAddressControlDisplayDetails != null
                ? source.mLoginAddressControlDisplayDetails.clone()
                : null;

        mLoginPasswordControlDisplayDetails =
            source.mLoginPasswordControlDisplayDetails != null
            ? source.mLoginPasswordControlDisplayDetails.clone()
            : null;

        mPasswordDefinedBySystem = source.mPasswordDefinedBySystem;
        mQuickLoginAllowed = source.mQuickLoginAllowed;
        // A copy never inherits the WA link, whatever the source had.
        mWAInterfaceLink = false;

        mMailLimitEnabled = source.mMailLimitEnabled;

        mMailLimitMaximum = source.mMailLimitMaximum;

        mMailLimitDayCount = source.mMailLimitDayCount;

        // @lockarea READ not necessary (new object)
        mMembershipAreaMode = source.mMembershipAreaMode;

        mDraftDefaultLayoutVersion = source.mDraftDefaultLayoutVersion;

        mProductionDefaultLayoutVersion = source.mProductionDefaultLayoutVersion;

        // Each instance needs its own transient sync objects. The new table wrapper gets its seqNo
        // and columns only when store() calls initWrapper.
        mDeploySync = new Object();

        mDatabaseWriteLock = new DatabaseWriteLock();

        mTableWrapper = new ListContainerTableWrapper();
        // The copy starts closed for subscribers, whatever the source's setting.
        mOpenForSubscribers = false;
    }


    /**
     * Also freezes the collaboration. updateCollaboration installs a new petrified instance rather
     * than editing the current one.
     */
    @Override
    public void petrify() {
        super.petrify();

        if (mCollaboration != null) {
            mCollaboration.petrify();
        }
    }


    /**
     * Copies the given list container (if listSeqNo is null) or the given list as a new list container.
     * @param listSeqNo may be null -> the entire container is copied, otherwise only the given list is copied.
     * @return The newly created list container copy.
     */
    public static ListContainer copy(
        @NotNull String seqNo,
        @Nullable String listSeqNo,
        @NotNull User user,
        @NotNull ResourceBundle root
    ) throws
        HostedListActionBase.ListContainerHasBeenDeletedException,
        HostedListActionBase.ListContainerNowClosedForAdminException,
        HostedListActionBase.ListHasBeenDeletedException,
        HostedListActionBase.ListNowClosedForAdminException,
        HostedListActionBase.ListNowInvalidException,
        InternalServerException {

        // The cache lookup runs before any lock is held, so verifyExists below repeats the
        // existence and completeness check once the locks are held.
        ListContainerCache cache = LUIMain.getListContainerCache();
        ListContainer listContainer = cache.getEntry(user, seqNo);
        if (listContainer == null) {
            throw new HostedListActionBase.ListContainerHasBeenDeletedException(null);
        }

        // Copying a single list requires a source in group mode, as the assertion states. The copy
        // becomes a standalone list in SINGLE mode.
        HostedListBase hostedList = null;
        if (listSeqNo != null) {
            hostedList = listContainer.getHostedList(listSeqNo);
            if (hostedList == null) {
                throw new HostedListActionBase.ListHasBeenDeletedException(null);
            }

            assert listContainer.getMembershipAreaMode() != MembershipAreaMode.SINGLE;
        }

        final ListContainer newListContainer;
        final HostedObjectBase reportTarget;
        final String welcomeJobId;
        final NotificationMailContent welcomeMailContent;

        // Locks are taken in the order gatekeeper, multi-container lock of the user's scope, then
        // source container write lock. The write lock keeps the source from changing while its
        // tree and lists are copied.
        try (
            Gatekeeper g = LUIMain.GATEKEEPER.enter();
            Sync.Lock listContainerCacheLock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user);
            Sync.Lock srcContainerLock = Sync.getWriteLock(listContainer)
        ) {

            HostedListActionBase.verifyExists(
                listContainer,
                CompletionVerification.YES,
                hostedList != null
                    ? ConversionVerification.LIST_ONLY
                    : ConversionVerification.NONE,
                user
            );


            // Chooses the object that the log messages and the later welcome job report refer to:
            // the copied list, the first list of a standalone source, or the source group itself.
            HostedObjectBase reportSource;
            String logLabelTarget;
            String logLabelSource;
            if (hostedList != null) {
                //
                // copying a subordinate list: target is a standalone list
                //
                reportSource = hostedList;
                logLabelTarget = "standalone list";
                logLabelSource = "group list";
            } else {
                if (listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
                    //
                    // copying a standalone list: target is still a standalone list
                    //
                    reportSource = listContainer.getHostedLists().next();
                    logLabelTarget = "standalone list";
                    logLabelSource = "standalone list";
                } else {
                    //
                    // copying a list group: target is a list group
                    //
                    reportSource = listContainer;
                    logLabelTarget = "list group";
                    logLabelSource = "list group";
                }
            }


            LUIMain.sLogger.log(reportSource, user, "Starting to copy " + logLabelSource + " as new " + logLabelTarget);


            newListContainer = new ListContainer(listContainer);
            // The new container is write-locked before store and addEntryToCache make it visible.
            // When a single list is copied, that list is also read-locked.
            try (
                Sync.Lock newContainerLock = Sync.getWriteLock(newListContainer);
                Sync.Lock srcListLock = Sync.getReadLock(hostedList)
            ) {
                if (hostedList != null) {
                    HostedListActionBase.verifyExists(hostedList, CompletionVerification.YES, ConversionVerification.NONE);
                    newListContainer.mMembershipAreaMode = MembershipAreaMode.SINGLE;
                    // The copied list's own columns are appended to whatever columns the copy
                    // constructor carried over, so the standalone copy holds both sets.
                    newListContainer.mUserColumns.addAll((UserColumns) hostedList.getmUserColumns().clone());
                }

                // Defaults are checked against the production layout version, and multi-value
                // mapping tables are set up before the first store.
                newListContainer.mUserColumns.validateDefaultAttributes(newListContainer.getmDefaultLayoutVersion());
                newListContainer.mUserColumns.initMultiValueColumnMappingTables();

                // determine name of copy
                String name = hostedList != null ? hostedList.getmName() : listContainer.getmName();
                String copyNamePattern = name;
                int index = 1;
                // The plain name is tried first. If it is taken, the first-copy format is filled
                // with the name and 1, then the subsequent-copy format with 2, 3 and so on, until
                // findSeqNoOfEntry finds no container with that name in the scope.
                String nameFormat = root.getString("app.msg.copyOfForFirstCopy");

                while (
                    LUIMain.getListContainerCache().findSeqNoOfEntry(user, copyNamePattern, null) != null
                ) {
                    copyNamePattern = Util.format(nameFormat, new Object[]{name, index});
                    if (index == 1) {
                        nameFormat = root.getString("app.msg.copyOfForSubsequentCopies");
                    }
                    ++index;
                }

                newListContainer.mName = copyNamePattern;

                //
                // copy list structure into new list container
                //
                if (hostedList != null) {

                    // create new structure
                    TreeViewTree srcTree = listContainer.getmTree();
                    // The list's subtree is copied under a fresh root, so the standalone copy
                    // keeps only that list's folders and segments.
                    String listNodeSeqNo = srcTree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(hostedList));
                    TreeViewNode listNode = srcTree.getNode(listNodeSeqNo);
                    newListContainer.initTree();
                    TreeViewTree destTree = newListContainer.getmTree();
                    listNode.createCopyRecursive(destTree.getmRootSeqNo(), destTree);

                } // otherwise the tree copied by the constructor is kept

                // Petrified before the first store. That store assigns the seqNo and owner and
                // increases the scope counter, and the cache entry makes the container findable
                // before its lists are created.
                newListContainer.petrify();

                // add structure
                newListContainer.store(user);

                // register to cache
                cache.addEntryToCache(newListContainer, user);

                //
                // create related lists, copy data
                //
                HashMap<String, String> listSeqNoMap = new HashMap<>();
                Iterator<HostedListBase> listIterator = hostedList != null ? new OneElementIterator<>(hostedList) : listContainer.getHostedLists();
                boolean singleListCopy = hostedList != null;
                while (listIterator.hasNext()) {
                    HostedListBase srcList = listIterator.next();
                    // Each source list is read-locked only while copyToNewContainer copies it and
                    // its data.
                    try (Sync.Lock srcListReadLock = Sync.getReadLock(srcList)) {
                        HostedListBase dstList = srcList.copyToNewContainer(newListContainer, singleListCopy, user, root);
                        listSeqNoMap.put(srcList.getmSeqNo(), dstList.getmSeqNo());
                    }
                }

                //
                // update data
                //

                TreeViewTree newTree = newListContainer.getmTree();
                // The copied tree nodes still refer to source lists, and each node type rewrites
                // its references through listSeqNoMap. Segment nodes whose segment no longer
                // exists in the source list are only collected here and removed after the loop, so
                // the tree is not changed while it is iterated.
                Iterator<String> nodeIterator = newTree.getNodeSeqNos();
                Vector<String> seqNosToDelete = new Vector<>();
                while (nodeIterator.hasNext()) {
                    String nodeSeqNo = nodeIterator.next();
                    TreeViewNodeContent nodeContent = newTree.getNode(nodeSeqNo).getmContent();

                    if (nodeContent instanceof HostedObjectWarehouseTreeNodeContentBase) {
                        ((HostedObjectWarehouseTreeNodeContentBase)nodeContent).updateAfterContainerCopy(
                            newListContainer, listSeqNoMap
                        );

                    } else if (nodeContent instanceof SubscribersListSegmentFolderNodeContent) {
                        ((SubscribersListSegmentFolderNodeContent)nodeContent).updateAfterContainerCopy(
                            newListContainer, listSeqNoMap
                        );

                    } else if (nodeContent instanceof SubscribersListSegmentTreeNodeContent) {
                        SubscribersListSegmentTreeNodeContent segmentContent =
                            (SubscribersListSegmentTreeNodeContent)nodeContent;

                        if (listContainer.getHostedList(segmentContent.getListSeqNo())
                                .getSubscriberListSegment(segmentContent.getSegmentSeqNo()) == null) {
                            // segment does not exist in the source list; remove its node after copy
                            seqNosToDelete.add(nodeSeqNo);
                        }

                        segmentContent.updateAfterContainerCopy(newListContainer, listSeqNoMap);
                    }
                }

                // cleanup up references after copy
                for (String nodeSeqNo : seqNosToDelete) {
                    try {
                        newTree.removeSubtreeKeepReferencedObjects(nodeSeqNo);
                    } catch (TreeViewTree.NodeNotFoundException ex) {
                        /* node already removed */
                    }
                }

                // The second store persists the rewritten node references and the pruned tree.
                newListContainer.store(user);

                if (reportSource instanceof ListContainer) {
                    reportTarget = newListContainer;
                } else {
                    reportTarget = newListContainer.getHostedLists().next();
                }

                String logMsgSuffix = logLabelTarget + " '" + reportTarget.getmName() + "' (" + reportTarget.getmSeqNo() + ")";
                LUIMain.sLogger.log(reportSource, user, "Copying " + logLabelSource + " completed, new " + logMsgSuffix + " created successfully.");

                // Importers are copied only when the result is a group, so a standalone copy gets
                // none.
                if (newListContainer.getMembershipAreaMode() != MembershipAreaMode.SINGLE) {
                    // copy importers
                    Iterator<HostedDataImporter> importers = listContainer.getImporters();
                    if (importers.hasNext()) {
                        LUIMain.sLogger.log(reportSource, user, "Starting to copy importers to " + logMsgSuffix + ".");
                        String newListContainerSeqNo = newListContainer.getmSeqNo();
                        while (importers.hasNext()) {
                            new HostedDataImporter(importers.next()).store(newListContainerSeqNo, null, user);
                        }
                        LUIMain.sLogger.log(reportSource, user, "Copying importers to " + logMsgSuffix + " completed successfully.");
                    }
                }


                // gather welcome mail data
                welcomeMailContent = newListContainer.mMemberAreaCustomization != null
                    ? newListContainer.mMemberAreaCustomization.getWelcomeMailProductionContent()
                    : null;

                welcomeJobId = welcomeMailContent != null
                    ? listContainer.getWelcomeMailJobId()
                    : null;
            }
        }

        //
        // copy welcome mail (outside the lock)
        //
        if (welcomeMailContent != null) {
            // Runs on the task thread with its own gatekeeper entry. The new job goes into the
            // folder of the source job when that job can still be loaded, otherwise into the root
            // folder.
            TaskPerformerThread.addTaskForImmediateExecution(() -> {
                try (
                    Gatekeeper g = LUIMain.GATEKEEPER.enter()
                ) {
                    LUIMain.sLogger.log(
                        reportTarget,
                        user,
                        "Starting to create welcome mail job after copy."
                    );

                    String welcomeMailFolderID = null;
                    if (welcomeJobId != null && !welcomeJobId.isEmpty()) {
                        try {
                            MailJob oldJob = LUIMain.getJobCache().getJob(welcomeJobId);
                            if (oldJob != null) {
                                welcomeMailFolderID = oldJob.getmFolderSeqNo();
                            }
                        } catch (InternalServerException ex) {
                            LUIMain.sLogger.logAndNotify(
                                reportTarget,
                                user,
                                "Unable to determine folder for welcome mail job after copy, root folder will be used: " + Util.getStackTrace(ex)
                            );
                        }
                    }

                    // If creation fails, job stays null and an empty ID is stored, so the copy
                    // records that content exists but has no job.
                    MailJob job = null;

                    try {
                        job = LUIMain.getJobCache().createWelcomeMailJob(
                            newListContainer,
                            welcomeMailContent,
                            welcomeMailFolderID,
                            user,
                            root
                        );
                    } catch (InternalServerException ex) {
                        LUIMain.sLogger.logAndNotify(
                            reportTarget,
                            user,
                            "Unable to create welcome mail job after copy: " + Util.getStackTrace(ex)
                        );
                    }

                    // The container write lock is held only to set the ID and store, not during
                    // job creation.
                    try (Sync.Lock writeLock = Sync.getWriteLock(newListContainer)) {
                        newListContainer.mWelcomeMailJobID = job == null ? "" : job.getmID();
                        newListContainer.store(user);
                    } catch (InternalServerException ex) {
                        LUIMain.sLogger.logAndNotify(
                            reportTarget,
                            user,
                            "Unable to store welcome job id after copy: " + Util.getStackTrace(ex)
                        );
                    }

                    LUIMain.sLogger.log(reportTarget, user, "Welcome mail job created successfully.");
                } catch (Throwable ex) {
                    try {
                        LUIMain.sLogger.logAndNotify(
                                reportTarget,
                                user,
                                "Unable to create welcome mail job after copy: " + Util.getStackTrace(ex)
                        );
                    } catch (Throwable ex2) { /* bang again: enough trying */ }
                }
                // Returning -1, as in sendWelcomeEmail, means the task is not run again.
                return -1L;
            });
        }

        // The copy is returned before the welcome mail task has run, so its job ID may still be
        // empty.
        return newListContainer;
    }


    /**
     * Converts an instance of the older it019 class. It copies the shared fields, reads the
     * private legacy template by reflection, migrates the password attributes and runs
     * initAfterLoad, which turns that template into a customization. Any failure there is wrapped
     * in an Error.
     */
    public static Object createFromOld(com.mitevik.lui.hosted.model.it019.ListContainer oldListContainer) {
        ListContainer result = new ListContainer();
        HostedObjectBase.initFromOld(result, oldListContainer);

        result.mAdministrationMailFromAddress = oldListContainer.getmAdministrationMailFromAddress();
        result.mCharset = oldListContainer.getmCharset();
        result.mTree = oldListContainer.getmTree();
        result.mMemberAreaLocale = oldListContainer.getmMemberAreaLocale();
        result.mMemberAreaCustomization = MemberAreaLayoutCustomization.createFromOld(
            oldListContainer.getmMemberAreaCustomization()
        );
        result.mCollaboration = oldListContainer.getmCollaboration();

        try {
            result.mSubscriberPagesTemplate = (String[]) ReflectionUtil.getPrivateField(
                oldListContainer, "mSubscriberPagesTemplate"
            );
        } catch (Exception ex) {
            throw new Error(ex);
        }

        result.mPasswordControlDefaultAttributes = oldListContainer.getmPasswordControlDefaultAttributes();

        result.initPasswordControlDisplayDetails();
        result.mPasswordDefinedBySystem = oldListContainer.ismPasswordDefinedBySystem();
        result.mQuickLoginAllowed = oldListContainer.ismQuickLoginAllowed();

        result.mWAInterfaceLink = oldListContainer.isLinkedToWA();

        try {
            result.initAfterLoad();
        } catch (Exception ex) {
            throw new Error(ex);
        }

        return result;
    }


    /**
     * Builds an empty group in MULTIPLE mode with a table wrapper, a list cache and a tree whose
     * root refers to the container. It has no seqNo until store is called.
     */
    public static ListContainer createListContainer() {
        ListContainer listContainer = new ListContainer();
        listContainer.mMembershipAreaMode = MembershipAreaMode.MULTIPLE;
        listContainer.mTableWrapper = new ListContainerTableWrapper();

        listContainer.mHostedListCache = new HostedListCache(listContainer);
        listContainer.initTree();

        return listContainer;
    }

    /**
     * Required string column named EMAIL, with its display name taken from the bundle.
     * createDefault adds it first, so it becomes user column 0.
     */
    public static UserColumnDefinition createDefaultEmailColumn(ResourceBundle root) {
        return new UserColumnDefinition(
                ListContainer.EMAIL_COLUMN_NAME,
                root.getString("hosted/listContainer.msg.defaultEMailColDisplayName"),
                UserColumnDataType.STRING,
                UserColumnInputType.REQUIRED);
    }

    public static UserColumnDefinition createDefaultNameColumn(ResourceBundle root) {
        return new UserColumnDefinition(
                ListContainer.NAME_COLUMN_NAME,
                root.getString("hosted/listContainer.msg.defaultNameColDisplayName"),
                UserColumnDataType.STRING,
                UserColumnInputType.OPTIONAL);
    }


    /**
     * Lock target wrapping a ReentrantReadWriteLock. getDatabaseWriteLock takes its write side.
     * Its detectPossibleDeadlock performs no checks.
     */
    private static class DatabaseWriteLock implements Sync.ReadWriteTarget {

        private final ReentrantReadWriteLock mWriteLock = new ReentrantReadWriteLock();

        public ReentrantReadWriteLock getAccessLock() {
            return mWriteLock;
        }


        public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjectList, boolean b) {

        }
    }

	/**
	 * Builds the default group of a scope, named after the organization or, when that is null,
	 * after the group or single user. It gets EMAIL and NAME columns, UTF-8 and MULTIPLE mode, and
	 * is not stored here.
	 */
	public static ListContainer createDefault(CacheScope cs, ResourceBundle rb) throws InternalServerException {
		ListContainer container = new ListContainer();
		
		container.mDefaultListGroup = true;
		
		String ownerName = cs.getOrganizationName();
		
		if (ownerName == null) {
			ownerName = cs.isGroupScope() ? cs.getGroupNameOfGroupScope() : cs.getUserNameOfSingleUserScope();
		}
		
		container.mName = Util.format(rb, "hosted/listContainer.msg.defaultNameForScope", new Object[] {ownerName});
		container.mPublicDescription = Util.format(rb, "hosted/listContainer.msg.defaultPublicDescription", new Object[] {ownerName});
		
		container.mCharset = "UTF-8";
		
		container.mMembershipAreaMode = MembershipAreaMode.MULTIPLE;
		
		container.mTableWrapper = new ListContainerTableWrapper();
		container.mHostedListCache = new HostedListCache(container);
		
		// Each column is added through the edit buffer and applied on its own. EMAIL therefore
		// ends at index 0 and NAME at index 1, matching mNameColumnIndexes {1}.
		UserColumns uc = new UserColumns();
		uc.addElementForEdit(createDefaultEmailColumn(rb));
		uc.applyEditBuffer();
		uc.addElementForEdit(createDefaultNameColumn(rb));
		uc.applyEditBuffer();
		
		container.mUserColumns = uc;
		container.mNameColumnIndexes = new int[] { 1 };
		container.initTree();		

		return container;
	}
	
	public boolean isDefaultListGroup() {
		return mDefaultListGroup;
	}
	
	/**
	 * Number of containers registered for the scope. store increases this counter on first store,
	 * and delete and moveToNewScope decrease it.
	 */
	public static int getCount(CacheScope cs) throws InternalServerException {
		return HostedUtil.getCount(cs, LUIReg.Entry.LIST_CONTAINER_COUNT);
	}

	/**
	 * Hands out subscriber seqNos from the shared static counter. The post-increment inside the
	 * monitor makes each call return a distinct value, e.g. two calls starting at 121 return 121
	 * and 122.
	 */
	private static long getNextSubscriberSeqNo() {
		long result;
		synchronized (NEXT_SUBSCRIBER_SEQ_NO_SYNC) {
			result = sNextSubscriberSeqNo++;
		}
		return result;
	}
	
	/**
	 * Builds mail merge headers. The first single user column becomes the EMAIL header, the others
	 * standard merge fields, and any additional names follow as additional merge fields. For
	 * example, columns EMAIL and NAME plus an extra CITY give three headers in that order.
	 */
	public static ListHeaders determineHeaders(ListContainer container, PetrifiableVector<String> additionalFieldNames) {
		Vector hf		= new Vector();

		UserColumns 		uc	= container.getmUserColumns();

		for (int i = 0; i < uc.sizeOfSingle(); ++i) {
			String columnName = uc.getFromSingle(i).getmName();
			
			hf.addElement(new Headers.HeaderField(i == 0 ? HeaderFieldType.EMAIL : HeaderFieldType.STANDARD_MERGE_FIELD, columnName, columnName));
		}//for 
		
		if (additionalFieldNames != null) {
			for (String name : additionalFieldNames) {
				hf.add(new Headers.HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, name, name));
			}
		}
		
		return new ListHeaders(hf, "", "", HeaderUsageType.MAILMERGE, null);
	}

	/**
	 * Raises the shared counter to one past the largest seqNo in this container's table and never
	 * lowers it. Counter 50 with stored maximum 120 gives 121, while counter 200 stays 200. On an
	 * empty table getLong reads SQL NULL as 0, so the counter becomes at least 1.
	 */
	public void adjustNextSubscriberSeqNo(Connection con) throws InternalServerException, ZXObjectStoreException {
		try (Sync.Lock lcc = Sync.getWriteLock(this)) {
			if (DBUtil.checkTableExists(mTableWrapper.getTableName(), con)) {
				try (Statement st = con.createStatement()) {
					ResultSet rs = st.executeQuery("select max(" + getSeqNoColumnName() + ") from " + mTableWrapper.getTableName());
					
					if (rs.next()) {
						long maxSeqNo = rs.getLong(1);

						synchronized (ListContainer.NEXT_SUBSCRIBER_SEQ_NO_SYNC) {
							ListContainer.sNextSubscriberSeqNo = Math.max(ListContainer.sNextSubscriberSeqNo, maxSeqNo + 1);
						}//synchronized
					}//if
				}
			}//if
		}
		catch (SQLException e) {
			throw new InternalServerException("Error when trying to read maximum seq-no for imported ListContainer", e);
		}//catch
	}
	
	/**
	 * Runs the base edit check for a list in a new container or a standalone list. An object that
	 * became non-editable, for example because a subscriber joined meanwhile, is reported as a
	 * form error that forwards to the explorer.
	 */
	public void verifySettingsForSingleListDataset(HostedListForm lf, User uc, ActionMapping mapping) throws InternalServerException, HostedObjectIsBeingBackedUpException, ActionException {
		assert lf.isListInNewContainerOrStandaloneList();
		
		try {
			verifyChangesAllowedForBeanToModel(lf, mSeqNo, uc, null);
		}//try
		catch (HostedUtil.ZXHostedObjectNotEditable e) {
			throw new ActionException(
				"hosted/editListContainer.err", 
				new ActionError("hosted.err.subscriberJoinedWhileEditingList"),
				mapping.findForward("explorer")
			);
		}//catch
	}
		
	/**
	 * Copies the container settings from the form of a first list. With derived columns enabled,
	 * the column set is cloned, the consent field removed and the result installed as the
	 * container's columns. A LISTSERV list form upper-cases the name, so 'news' becomes 'NEWS'.
	 */
	public void transferSettingsForFirstListInDataset(HostedListForm lf, boolean derivedEnabled, boolean isList) throws InternalServerException {
		assert lf.isListInNewContainerOrStandaloneList();
		
		beanToModelStrict(lf.getContainerSettings());

		if (derivedEnabled) {
			//copy userColumns one to one
			UserColumns	uc 	= (isList ? lf.getmContainerUserColumns() : lf.getmUserColumns());
			UserColumns uc2 = (UserColumns) uc.clone() ;
			UserColumns.removeConsentField(uc2, null);
			
			setmUserColumns(uc2); 
		}

		String name = lf.getmName();
		
		setmName(lf instanceof HostedListservListForm ? name.toUpperCase() : name);
		setmPublicDescription(lf.getmPublicDescription());
	}

	/**
	 * Maps column kinds to positions in the in-memory value arrays. User columns start at 0, and
	 * system columns start after all user columns (sizeOfAll), with seqNo first and the address
	 * second. For example, 5 user columns put seqNo at 5 and the address at 6. Other kinds throw
	 * an Error.
	 */
	@Override
	public int getColumnIndex(ColumnDescriptionType col) {
		if (col == ColumnDescriptionType.FIRST_LIST_USER_COL) {
			return 0;
		}
		if (col == ColumnDescriptionType.FIRST_SYSTEM_COL) {
			return mUserColumns.sizeOfAll();
		}
		if (col == ColumnDescriptionType.SEQ_NO_COL) {
			return 0 + mUserColumns.sizeOfAll();
		}
		if (col == ColumnDescriptionType.UEMAIL_COL) {
			return 1 + mUserColumns.sizeOfAll();
		}
		
		throw new Error();
	}
	
    /**
     * Returns a copy, so callers cannot change the stored array. A null array stays null.
     */
    public int[] getmNameColumnIndexes() {
    	int[] nci = mNameColumnIndexes;

    	if (nci == null) {
    		return null;
    	}
    	else {
    		int[] eci = new int[nci.length];
    		System.arraycopy(nci, 0, eci, 0, nci.length);

    		return eci;
    	}//if
    }

    /**
     * Stores a copy under the write lock, so later changes to the caller's array have no effect.
     */
    protected void setmNameColumnIndexes(int[] nameColumnIndexes) {
		try (Sync.Lock lc = Sync.getWriteLock(this)) {
    		if (nameColumnIndexes == null) {
    			mNameColumnIndexes = null;
    		}
    		else {
    			int[] eci = new int[nameColumnIndexes.length];
    			System.arraycopy(nameColumnIndexes, 0, eci, 0, nameColumnIndexes.length);

    			mNameColumnIndexes = eci;
    		}//if
    	}
    }
    
	/**
	 * Same mapping as getColumnIndex, but counted against the single columns the database table
	 * was actually built with. Multi-value columns live in separate mapping tables written by
	 * insertSubscriberMultiValues. The result can differ from getColumnIndex when mUserColumns
	 * differs from those table columns.
	 */
	@Override
	public int getColumnIndexInTable(ColumnDescriptionType col) {
		if (col == ColumnDescriptionType.FIRST_LIST_USER_COL) {
			return 0;
		}
		if (col == ColumnDescriptionType.FIRST_SYSTEM_COL) {
			return ((ListContainerTableWrapper) mTableWrapper).mActualDatabaseUserColumns.sizeOfSingle();
		}
		if (col == ColumnDescriptionType.SEQ_NO_COL) {
			return 0 + ((ListContainerTableWrapper) mTableWrapper).mActualDatabaseUserColumns.sizeOfSingle();
		}
		if (col == ColumnDescriptionType.UEMAIL_COL) {
			return 1 + ((ListContainerTableWrapper) mTableWrapper).mActualDatabaseUserColumns.sizeOfSingle();
		}
		
		throw new Error();
	}
	
	/**
	 * JDBC columns are 1-based, so this is the table index plus one. Table index 3 becomes result
	 * set column 4.
	 */
	@Override
	public int getColumnIndexInResultSet(ColumnDescriptionType col) {
		return getColumnIndexInTable(col) + 1;
	}

	public void renameTo(String newName) {
		setmName(newName);
	}
	
    public TreeViewTree getmTree() {
		return mTree;
	}

	/**
	 * Replaces the tree with a new one whose root node refers to this container. Any existing
	 * nodes are dropped.
	 */
	public void initTree() {
		mTree = new TreeViewTree();
		mTree.createRoot(new ListContainerWarehouseTreeNodeContent(this));
	}
	
	/**
	 * Builds a left-deep chain of joins from the subscriber table, aliased cont, to the table of
	 * each single-value suggestion list column whose selection list is set. For example, columns 2
	 * and 4 with tables A and B join cont to A as A_C2 on cont.COL = A_C2.SEQ_NO, then that join
	 * to B as B_C4. With no such column the join tree becomes null.
	 */
	@Override
	protected void initJoinTree() throws InternalServerException {
		TableJoinTree joinTree = null;
		
		for (int i = 0; i < mUserColumns.sizeOfSingle(); ++i) {
			UserColumnDefinition uc = mUserColumns.getFromSingle(i);
			
			if (uc.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
				String listTableName	= null;
				SelectionListSource slss = uc.getmSelectionListSource();
				// Null and '-1' both mean that no selection list was chosen, so such columns get
				// no join.
				if (slss != null && ((slss.getmSelectionListSeqNo() != null) && (!"-1".equals(slss.getmSelectionListSeqNo())))) {
					DBSelectionList dmodSuggestionList = LUIMain.getSelectionListCache().getEntry(getmOwner(), slss.getmSelectionListSeqNo());
					assert dmodSuggestionList != null;
					listTableName = dmodSuggestionList.getmTable().getName();
				}//if
					
				if (listTableName != null) {
					String subscriberListJoinPrefix = listTableName + "_C" + i;
				
					if (joinTree == null) {
						joinTree = new TableJoinTree(
							mTableWrapper.getmDatabaseTable().getName()+ " cont",
							listTableName + " " + subscriberListJoinPrefix,
							new String[] {"cont." + uc.getmName()},
							new String[] {subscriberListJoinPrefix + ".SEQ_NO"},
							false
						);
					}
					else {
						joinTree = new TableJoinTree(
							joinTree, 
							listTableName + " " + subscriberListJoinPrefix,
							new String[] {"cont." + uc.getmName()},
							new String[] {subscriberListJoinPrefix + ".SEQ_NO"},
							false
						);
					}//if
				}//if
			}//if
		}//for
		
		setmJoinTree(joinTree);
	}
		
	/**
	 * A container is complete when it has columns, every selection-list column has a chosen list
	 * and every derived column has a complete rule. isMemberModifyToBeAborted with
	 * CompletionVerification.YES stops member changes on incomplete containers.
	 */
	@Override
	public boolean isCompletelyDefined() {
		// check that all columns are completely defined
		
		UserColumns uc = mUserColumns;
		
		if (uc == null) {
			return false;
		}
		
		for (int i = 0; i < uc.sizeOfAll(); ++i) {
			UserColumnDefinition udef = uc.getFromAll(i);
			
			if (udef.getmType().isSelectionListBased()) {
				SelectionListSource slss = udef.getmSelectionListSource();
				
				if (slss == null || slss.getmSelectionListSeqNo() == null || "-1".equals(slss.getmSelectionListSeqNo())) {
					return false;
				}//if
			}
			else if (udef.isDerivedColumn()) {
				if (!udef.getmDerivationRule().isComplete()) {
					return false;
				}//if
			}//if
		}//for
		
		return true;
	}
	
	/**
	 * Requires a lock on this. Returns true if the container or any of its lists is closed for
	 * conversion, checking the container first and returning at the first hit.
	 */
	public boolean noAccessBecauseOfConversionOfContainerOrList() throws InternalServerException {
		assert Sync.hasLock(this);
		if (ismClosedForConversion()) {
			return true;
		}//if
		
		Iterator<HostedListBase> i = getHostedLists();
		
		while (i.hasNext()) {
			if (i.next().ismClosedForConversion()) {
				return true;
			}//if
		}//while
		
		return false;
	}

	/**
	 * Validates and stores one custom placeholder value. It checks the key, then resolves the
	 * value against the container with the new value in place, then against every list, whose own
	 * values take precedence. Cyclic references become form errors. Only when all checks pass is
	 * the value put and stored, and the method then returns null.
	 */
	@Override
	public ActionErrors applyCustomValueEdit(HttpServletRequest hsr, EditWebsitePlaceholderViewData wpdvd) throws InternalServerException {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
	    	try (Sync.Lock lcc = Sync.getWriteLock(getListContainer())) {
    	    	try (Sync.Lock lc = Sync.getWriteLock(this)) {
	
					ActionErrors errors = new ActionErrors();
					wpdvd.validatePlaceholderKey(errors, getmCustomPlaceholderKeys());
	
					final String placeholderKey = wpdvd.getPlaceholderKey();
					final String customValue = wpdvd.getCustomValue();
	
					if (errors.empty()) {
						final ListContainer listContainer = this;
						try {
							// The anonymous provider answers the edited key with the new value and
							// every other key from the container. References to the key being
							// edited are therefore checked with the value not yet saved.
							new PageBlockContentResolverCustomValuesOnly().validateCustomPlaceholderValue(errors, customValue, this, new CustomizationInfoProviderForValidation(listContainer) {
								@Override
							    public String getCustomPlaceholderValue(String key) {
									if (key.equalsIgnoreCase(placeholderKey)) {
										return wpdvd.getCustomValue();
									}
									else {
										return listContainer.getCustomPlaceholderValue(key);
									}
								}
							}, null, hsr, null);
						}
						catch (InvalidRecursiveReplacementException e) {
							errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValue", e.mPlaceholder));
						}
					}
	
					// Each list resolves with its own value first and the container's second, so a
					// list value that refers to the edited key is checked too.
					if (errors.empty()) {
						//make sure all custom values can be resolved with the new custom values
						Iterator<HostedListBase> it = getHostedLists();
						while (it.hasNext()) {
							final HostedListBase list = it.next();
							try {
								new PageBlockContentResolverCustomValuesOnly().validateCustomPlaceholderValue(errors, customValue, getListContainer(), new CustomizationInfoProviderForValidation(list) {
									@Override
									public String getCustomPlaceholderValue(String key) {
										if (key.equalsIgnoreCase(placeholderKey)) {
											return wpdvd.getCustomValue();
										}
										else {
											String value = list.getCustomPlaceholderValue(key);
											if (value != null) {
												return value;
											}
											else {
												return list.getListContainer().getCustomPlaceholderValue(key);
											}
										}
									}
								}, null, hsr, null);									
							}
							catch (InvalidRecursiveReplacementException e) {
								errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValueForList", list.getmName(), "customValue key=\"" + wpdvd.getPlaceholderKey() + "\"", Util.encodeHTMLString(customValue)));
							}
						}
					}
	
					if (!errors.empty()) {
						return errors;
					}
	
					if (mCustomPlaceholderValues == null) {
						mCustomPlaceholderValues = new HashMap<String, String>();
					}
					
					mCustomPlaceholderValues.put(wpdvd.getPlaceholderKey(), wpdvd.getCustomValue());
	
					store();
	    		}
	    	}
		}
		
		return null;
	}

  /**
   * Record of a pending double opt-in: the confirmation ID, the candidate's seqNo and real
   * address, plus data carried along for forwarding and profile edits. getMemberInfo and
   * addOrUpdateCandidate treat a subscriber seqNo of -1 here as no pending entry.
   */
  public static class ZConfirmationInfo
  {
    public final String mConfirmationID;
    public final long mSubscriberSeqNo;
    public final String mEMailAddress;

    public final String mForwardToFriendConversionData;
    public final String mUserValuesOfExternalProfileFieldChange;
    
    public ZConfirmationInfo(String pConfirmationID,
                             long pSubscriberSeqNo,
                             String pEMailAddress,
                             String pForwardToFriendConversionData,
                             String pUserValuesOfExternalProfileFieldChange )
    {
      mConfirmationID = pConfirmationID;
      mSubscriberSeqNo = pSubscriberSeqNo;
      mEMailAddress = pEMailAddress;
      mForwardToFriendConversionData = pForwardToFriendConversionData;
      mUserValuesOfExternalProfileFieldChange = pUserValuesOfExternalProfileFieldChange;      
    }
  }
  
    public static class HostedListNameAlreadyExistsInThisContainerException
        extends Exception
    {
    }

    /**
     * Thrown by getListForSingleListMode when the container has no list.
     */
    public static class RequiredListForSingleListModeNotFoundException
        extends Exception
    {
    }
    
    /**
     * Applies the public website form under the write lock: visibility flags, sender, locale,
     * password options, layout adaptation, resolver reset and store. The WA link change is written
     * to LISTSERV only after the lock is released. result is never assigned, so null is returned.
     */
    public ActionErrors applyPublicWebsiteSettingsAndStore(HttpServletRequest pRequest,
                                                           PublicWebsiteSettingsViewDataBase pProjectForm)
        throws InternalServerException
    {
        HttpSession session = pRequest.getSession();
        
      User lUser = (User) session.getAttribute(User.SESSION_KEY);

      ActionErrors result = null;
      
      Boolean lMakeThisInterfaceLinked = null;

      try (Sync.Lock l = Sync.getWriteLock(this))
      {
        mPublicDescription = pProjectForm.getPublicDescription();
        mOpenForSubscribers = pProjectForm.isOpenForSubscribers();
        mRestrictedToSubscribedUsers = pProjectForm.isRestrictedToSubscribedUsers();
        mClosedForMaintenance = pProjectForm.isClosedForMaintenance();
        // In a SINGLE container the only list carries the site settings too, so the form is
        // applied to it as well.
        if (mMembershipAreaMode == MembershipAreaMode.SINGLE)
        {
          try
          {
            getListForSingleListMode().applyPublicWebsiteSettingsAndStore(pProjectForm, this, lUser);
          }
          catch (RequiredListForSingleListModeNotFoundException e)
          {
            throw new InternalServerException("Inner list not found", e);
          }
        }
        
        mAdministrationMailFromAddress = pProjectForm.getAdministrationMailFromAddress();
        mAdministrationMailFromName = pProjectForm.getAdministrationMailFromName();

        Locale lNewLocale =
            pProjectForm.getMemberAreaLocale();

        PreferencesUser lPrefs = PreferencesUser.getFromSession(session);
        
        // Locales are compared by reference. Choosing the default locale stores null and deletes
        // the user's default preference, while any other locale is stored and kept as that
        // preference. Either way, the prepopulated lookup entries of every column are refreshed
        // for the new locale.
        if (lNewLocale != mMemberAreaLocale)
        {
          if (lNewLocale == HostedUtil.sDefaultLocale)
          {
            mMemberAreaLocale = null;
            lPrefs.deleteDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);
          }
          else
          {
            mMemberAreaLocale = lNewLocale;
            lPrefs.putDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE, lNewLocale);
          }
          
          UserColumns columns = getmUserColumns();
          int lImax = columns.sizeOfAll();
          for (int i = 0; i < lImax; i++)
          {
            columns.getFromAll(i).refreshPrePopulatedLookupTableEntries(lNewLocale,
                lUser);
          }
        }

        // These flags record which structure changes happened, so layouts are adapted only to
        // those.
        boolean lJoinPasswordInputChanged = false;
        boolean lQuickLoginAllowanceChanged = false;
        if (pProjectForm.isPasswordDefinedBySystem() != mPasswordDefinedBySystem)
        {
          lJoinPasswordInputChanged = true;
          mPasswordDefinedBySystem = pProjectForm.isPasswordDefinedBySystem();
        }
        if (pProjectForm.isQuickLoginAllowed() != mQuickLoginAllowed)
        {
          lQuickLoginAllowanceChanged = true;
          mQuickLoginAllowed = pProjectForm.isQuickLoginAllowed();
        }
        
        // Both versions are read once. true gives the draft version and false the production
        // version.
        DefaultLayoutVersion lNewDefaultLayout = getDefaultLayoutVersion(true);
        DefaultLayoutVersion lOldDefaultLayout = getDefaultLayoutVersion(false);
        
        if (lJoinPasswordInputChanged || lQuickLoginAllowanceChanged)
        {
          Vector<HostedObjectChangeType> lChangeTypes = new Vector<>();
          if (lJoinPasswordInputChanged)
          {
            lChangeTypes.add(HostedObjectChangeType.JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED);
          }
          if (lQuickLoginAllowanceChanged)
          {
            lChangeTypes.add(HostedObjectChangeType.QUICK_LOGIN_ALLOWANCE_CHANGED);
          }

          // Counts the layouts prepared for the change: the container's own pages first, then each
          // list's pages. A list whose layout changed is stored right away. For example, 2
          // container pages plus 1 list page give a logged count of 3.
          int lContainerChanges = 0;
          int lTemplateChanges = 0;
          if (mMemberAreaCustomization != null)
          {
            lContainerChanges =
                mMemberAreaCustomization.preparePagesToAdaptStructureChanges(lChangeTypes, lNewDefaultLayout, lOldDefaultLayout);
            lTemplateChanges = mMemberAreaCustomization.prepareTemplatesToAdaptStructureChanges(lChangeTypes);
            // requires re-check of all required input fields, which is a subset of the user input
            mMemberAreaCustomization.setErrorGroupIsDirtyToUnknown(
                SubscriberInputErrorGroup.EDIT_SUBSCRIBER_PROFILE_VALUES);
          }

          int lImax = lContainerChanges;
          Iterator it = getHostedLists();
          while (it.hasNext())
          {
            HostedListBase lList = (HostedListBase) it.next();

            HostedListLayoutCustomization lListCustomization = lList.getmListPagesLayout();
            if (lListCustomization != null)
            {
              lContainerChanges = lListCustomization.preparePagesToAdaptStructureChanges(lChangeTypes, lNewDefaultLayout, lOldDefaultLayout);
              if (lContainerChanges > 0)
              {
                lImax += lContainerChanges;
                lList.store(lUser, getSeqNo(), mUserColumns);
              }
            }
          }

          if (lImax > 0 || lTemplateChanges > 0)
          {
            if (lImax > 0)
            {
              LUIMain.sLogger.logSessionActivity(session, this,
                  "List container changed, prepared " + lImax + " member area and/or list page layouts to adapt to changes");
            }
            if (lTemplateChanges > 0)
            {
              LUIMain.sLogger.logSessionActivity(session, this,
                  "List container changed, prepared " + lTemplateChanges + " templates to adapt to changes");
            }
          }
        }

        // Cached page block content of both layers is reset, so pages render again from the new
        // settings.
        if (mDraftPageBlockContentResolver != null)
        {
          mDraftPageBlockContentResolver.resetContent();
        }
        if (mProductionPageBlockContentResolver != null)
        {
          mProductionPageBlockContentResolver.resetContent();
        }
        store(lUser);
        
        // The link flag changes only for users holding the WA link right whose owner has an
        // interface link defined. The container is then stored a second time with the new flag.
        if (isInterfaceLinkPossible(lUser))
        {
          lMakeThisInterfaceLinked = pProjectForm.isLinkedToWA();
          prepareForNewLinkedToWAState(lMakeThisInterfaceLinked);
          setLinkedToWA(lMakeThisInterfaceLinked);
          store(lUser);
        }
      }
      
      // LISTSERV is contacted outside the write lock. Connection and privilege failures are logged
      // to the session backlog and do not fail the request, while a store failure is rethrown.
      if (lMakeThisInterfaceLinked != null)
      {
        try
        {
          ListContainerCache.setContainerLinkedToWa(this, lMakeThisInterfaceLinked, false);
          LUIMain.sLogger.logSessionActivity(session, this,
              "Container linked to WA interface: " + lMakeThisInterfaceLinked);
        }
        catch (ZXObjectStoreException e)
        {
          throw new InternalServerException("Unable to change linked to WA state", e);
        }
        catch (ListservConnection.ListservIOException | ListservConnection.ListservPasswordException e2)
        {
          LUIMain.sLogger.logAndNotify(this,
              "Could not store WA link setting because LISTSERV could not be contacted:\r\n" + Util.getStackTrace(e2),
              (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
        }
        catch (ListservConnection.MissingPostmasterPrivilegeException e2)
        {
          LUIMain.sLogger.logAndNotify(this,
              "Could not store WA link setting because POSTMASTER privilege was missing:\r\n" + Util.getStackTrace(e2),
              (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
        }
      }
      
      return result;
    }


    /**
     * Requires both the user right for WA interface links and a defined interface link.
     */
    private boolean isInterfaceLinkPossible(User pUser)
    {
      return pUser.hasUserRight(UserRightType.ADMIN_WA_INTERFACE_LINKS) &&
          WAAccessManager.isInterfaceLinkDefined(pUser);
    }
    
    /**
     * Applies an edit form to the container under the write lock. After the edit checks, the table
     * is prepared for conversion or the columns for a strict transfer, and the settings are
     * copied. The display details are read from the form, the container is stored and the
     * selection list references are registered again.
     */
    public void beanToModel(HostedObjectBaseForm pForm,
		User pUser,
		final boolean convertTable)
        throws com.mitevik.lib.struts.ActionFormModelBase.ModelExternallyModifiedException,
            HostedObjectBase.HostedObjectIsBeingBackedUpException,
            InternalServerException,
            HostedUtil.ZXHostedObjectNotEditable,
            ActionUserInputException
    {
      try (Sync.Lock l = Sync.getWriteLock(this))
      {
        // A form older than the model's modification time is rejected, and its timestamp is
        // advanced to the model's.
        if (pForm.getmModificationTimestamp() < getmModificationTimestamp())
        {
          pForm.setmModificationTimestamp(getmModificationTimestamp());
          throw new ActionFormModelBase.ModelExternallyModifiedException("hosted/listContainerInfo.err.externallyModified");
        }

        verifyChangesAllowedForBeanToModel(pForm, null, pUser, null);

        // as soon as one classic LISTSERV list exists, defaults for mandatory columns are required
        Iterator<HostedListBase> listsTouched = getHostedLists();
        while (listsTouched.hasNext())
        {
          HostedListBase lHostedList = listsTouched.next();
          if (lHostedList instanceof HostedListservList)
          {
            pForm.setDefaultsForMandatoryColumnsRequired(true);
            if (!pForm.areAllRequiredUserColumnDefaultsDefined())
            {
              ActionError lError = new ActionError("hosted/listContainer.err.defaultsForMandatoryColumnsNowRequired");
              throw new ActionUserInputException("hosted/editListContainer.err", lError);
            }
            break;
          }
        }

        // convertTable selects the preparation used before a table conversion. Otherwise the
        // columns are prepared for a strict transfer.
        if (convertTable)
        {
          prepareFormForFollowingTableConversion(pForm);
        }
        else
        {
          pForm.prepareUserColumnsForBeanToModelStrict();
        }

        mModificationTimestamp = System.currentTimeMillis();

        // The old column set is kept so that registerColumnRefs receives both the new and the old
        // columns.
        UserColumns oldColumns = mUserColumns;
        super.beanToModelStrict(pForm);

        if (pForm instanceof ListContainerForm)
        {
          ListContainerForm f = (ListContainerForm) pForm;
          super.beanToModelStrict(f.getContainerSettings());
        }

        readProfileFieldDisplayDetailsFrom(pForm);

        store(pUser);

        LUIMain.getSelectionListCache().registerColumnRefs(
            mName,
            mSeqNo,
            null,
            null,
            mUserColumns,
            oldColumns,
            pUser);
      }
    }
    
    /**
     * Looks up the list through getHostedList with the entered value. When a list is found, the
     * new name is checked against all lists except that one before rename. When none is found,
     * nothing is renamed and null is returned.
     */
    public HostedListBase renameHostedList(String pEnteredOldName,
                                           String pNewName,
                                           CacheScope pCacheScope,
                                           boolean pConfirmed)
            throws HostedListNameAlreadyExistsInThisContainerException,
            ZXConflictingListFoundException,
            InternalServerException,
            ZXUnableToRenameWhileSubscribersExistException,
            ZXRenameOfRevertableHLLRequiresConfirmationException,
            ListservListHeaderParser.ZXIncompatibleListHeaderException
    {
      try (Sync.Lock l = Sync.getWriteLock(this))
      {
        HostedListBase lList = getHostedList(pEnteredOldName);
        if (lList != null)
        {
          validateHostedListName(pNewName, lList);
          lList.rename(pNewName,
              pCacheScope,
              pConfirmed);
        }
        return lList;
      }
    }

  /**
   * Java serialization does not call constructors on deserialized objects, so fields that are
   * transient or were added later are set up explicitly here.
   */
  private void readObject(ObjectInputStream pIS)
      throws IOException, ClassNotFoundException
  {
    pIS.defaultReadObject();

    // Both resolvers are created here, each choosing V1 or V2 from the deserialized layout
    // versions, because transient fields come back null.
    getPageBlockContentResolver(CustomizationVersion.EDIT);
    getPageBlockContentResolver(CustomizationVersion.PRODUCTION);
    
    try
    {
      // A container read without this field gets LEGACY_SINGLE or MULTIPLE from the old flag.
      if (mMembershipAreaMode == null)
      {
        mMembershipAreaMode = mSingleListMode ? MembershipAreaMode.LEGACY_SINGLE : MembershipAreaMode.MULTIPLE;
      }
      initPasswordControlDisplayDetails();
      initAfterLoad();
    }
    catch( InternalServerException e )
    {
      throw new IOException( "Unable to read object: "+Util.getStackTrace( e ) );
    }
    mDeploySync = new Object();
  }
  
  
  /**
   * Migrates the legacy password labels into display details that share the legacy default
   * attributes, then clears all three legacy fields, so later calls do nothing. Nothing happens
   * while the attributes are null, even if labels exist.
   */
  private void initPasswordControlDisplayDetails()
  {
    if (mPasswordControlDefaultAttributes != null)
    {
      if (mPasswordControlLabel != null)
      {
        mSubscribePasswordControlDisplayDetails =
            new ZCustomizableControlDisplayDetails(mPasswordControlLabel,
                null,
                mPasswordControlDefaultAttributes);
      }
      if (mPasswordConfirmationControlLabel != null)
      {
        mPasswordConfirmationControlDisplayDetails =
            new ZCustomizableControlDisplayDetails(mPasswordConfirmationControlLabel,
                null,
                mPasswordControlDefaultAttributes);
      }
      mPasswordControlDefaultAttributes = mPasswordControlLabel = mPasswordConfirmationControlLabel = null;
    }
  }
  
  /**
   * Rebuilds state after loading. It creates a new database write lock, converts any legacy
   * two-part template, and rebuilds the table wrapper and the table-exists flag from the database.
   * It then rebuilds the list cache, the customization's container link and the tree node flags,
   * and finishes with the base class init.
   */
  @Override
  public void initAfterLoad() throws InternalServerException {
        try {

            mDatabaseWriteLock = new DatabaseWriteLock();

            if (mSubscriberPagesTemplate != null)
            {
              if (mMemberAreaCustomization == null)
              {
                mMemberAreaCustomization = new MemberAreaLayoutCustomization(this);
              }
              
                // Any '{{maestro:' inside the old parts gets a space inserted, so it is no longer
                // read as a placeholder. The two parts are joined around a single body
                // placeholder, so header 'A{{maestro:x}}' becomes 'A{ {maestro:x}}' followed by
                // '{{maestro:body}}'.
                StringBuilder lBeforeBody = new StringBuilder(mSubscriberPagesTemplate[ 0 ]);
                Util.replaceStringBuilder(lBeforeBody, "{{maestro:", "{ {maestro:");
                Util.replaceStringBuilder(lBeforeBody, "{{/maestro:", "{ {/maestro:");

                StringBuilder lAfterBody = new StringBuilder(mSubscriberPagesTemplate[ 1 ]);
                Util.replaceStringBuilder(lAfterBody, "{{maestro:", "{ {maestro:");
                Util.replaceStringBuilder(lAfterBody, "{{/maestro:", "{ {/maestro:");
                
                mMemberAreaCustomization.setTemplate(
                    new PageLayout(lBeforeBody + "{{maestro:body}}" + lAfterBody, null),
                    CustomizationStyles.DEFAULT_BASE_FONT,
                    CustomizationStyles.DEFAULT_WEB_FONTS,
                    CustomizationStyles.getDefaultColors());
              
              // The converted template is copied to production at once, the legacy array cleared
              // and the container stored, so the conversion happens only once.
              mMemberAreaCustomization.copyTemplateEditToProd(TemplateKey.CONTAINER_TEMPLATE);
                
              mSubscriberPagesTemplate = null;
                
              store(getmOwner());
            }

            mTableWrapper = new ListContainerTableWrapper();
            mTableWrapper.initWrapper( mSeqNo, mUserColumns );
            try( Connection lConn = LUIMain.getMainDBConnection() )
            {
              // mTableCreated is set from whether the table exists in the database, not from the
              // serialized value.
              mTableCreated = DBUtil.checkTableExists( "LUI_LCSUBS" + mSeqNo, lConn );
            }

            mHostedListCache = new HostedListCache( this );

            if (mMemberAreaCustomization != null)
            {
              mMemberAreaCustomization.initAfterContainerLoad(this);
            }

            doAfterLoadForTreeNodes();

            super.initAfterLoad();

        } catch (SQLException e) {
            throw new InternalServerException("Error during ListContainer init", e);
        }
    }

    /**
     * Refreshes the flags on every list node: single list mode, whether the list is a classic
     * LISTSERV list, and whether reverting to its imported original is possible.
     * switchToMultiListMode calls this to clear the single list flag.
     */
    private void doAfterLoadForTreeNodes()
        throws InternalServerException
    {
      Iterator it = mTree.getNodeSeqNos();
      while (it.hasNext())
      {
        String lNodeSeqNo = (String) it.next();

        try
        {
          Object lNodeContent = mTree.getNodeContent(lNodeSeqNo);
          if (lNodeContent instanceof HostedListWarehouseTreeNodeContent)
          {
            HostedListWarehouseTreeNodeContent lHostedListTreeNodeContent = (HostedListWarehouseTreeNodeContent) lNodeContent;
            lHostedListTreeNodeContent.setDatasetSingleListMode(mMembershipAreaMode == MembershipAreaMode.SINGLE);

            HostedListBase lListBase = getHostedList(lHostedListTreeNodeContent.getListSeqNo());
            if (lListBase instanceof HostedListservList)
            {
              HostedListservList lListservList = (HostedListservList) lListBase;
              lHostedListTreeNodeContent.setClassicLISTSERVList(true);
              lHostedListTreeNodeContent.setRevertToOriginalImportedClassicListservListPossible(lListservList.isRevertToOriginalImportedClassicListservListPossible());
            }
          }
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
          continue;
        }
      }
    }
    
    /**
     * Converts the tree only while its root still holds the old it019 node content.
     */
    public void convertModelTreeFromOld()
    throws InternalServerException, TreeViewTree.NodeNotFoundException
    {
      try( Sync.Lock l = Sync.getWriteLock( this ) )
      {
        if (mTree.getRootNodeContent() instanceof ListContainerNodeContent)
        {
          // tree is in old format
          ToV31Converter.convertListsTreeToNewVersion(this);
        }
      }
    }  

    /**
     * Builds the join tree lazily on first use once the table exists. While the table is missing,
     * the result stays null.
     */
    @Override
    public TableJoinTree getmJoinTree()
      throws InternalServerException
    {
      try( Sync.Lock l = Sync.getReadLock( this ) )
      {
        TableJoinTree lJoinTree = super.getmJoinTree();
        if( lJoinTree == null && mTableCreated )
        {
          initJoinTree();
          lJoinTree = super.getmJoinTree();
        }
        return lJoinTree;
      }
    }

    /**
     * Result of an address lookup: the seqNo, or -1 when nothing was found, and whether the row is
     * confirmed. mSeqNo is not final because addOrUpdateCandidate writes the new seqNo back into
     * the caller's instance.
     */
    public static class ZMemberInfo
    {
      private long mSeqNo;
      public final boolean mConfirmed;
      
      public ZMemberInfo(long pSeqNo)
      {
        this(pSeqNo, false);
      }
      
      public ZMemberInfo(long pSeqNo, boolean pConfirmed)
      {
        mSeqNo = pSeqNo;
        mConfirmed = pConfirmed;
      }
      
      /**
       * Returns the sequence number of the corresponding member or -1 if no member was found by the specified criterion.
       */
      public long getSeqNo()
      {
        return mSeqNo;
      }
    }
    
    /**
     * Returns the member info for the given e-mail address; its sequence number is -1 if no member was found.
     */
    @NotNull
    public ZMemberInfo getMemberInfo(String pEMail, Connection pConn) throws SQLException, InternalServerException
    {
      return getMemberInfo(pEMail, pConn, false);
    }
    
    /**
     * Returns the member info for the given e-mail address; its sequence number is -1 if no member was found.
     */
    @NotNull
    public ZMemberInfo getMemberInfo(String pEMail, Connection pConn, boolean pConfirmedSubscribersOnly)
        throws SQLException, InternalServerException
    {
      // With no table there can be no member, so -1 is returned without a query.
      if (mTableCreated)
      {
        try (ConnectionGetter lConnGet = new ConnectionGetter(pConn))
        {
          try (PreparedStatement lStmt = lConnGet.mConn.prepareStatement("select " + getSeqNoColumnName() + " from " +
              mTableWrapper.getmDatabaseTable().getName() + " where " +
              getUEMailColumnName() + "=?"))
          {
            setStringCharsetSafe(lStmt, 1, pEMail.toUpperCase());
            ResultSet rs = lStmt.executeQuery();
            if (rs.next())
            {
              // A row found by address is a confirmed member, since candidate rows hold '.' plus
              // their seqNo instead of an address.
              return new ZMemberInfo(rs.getLong(1), true);
            }
  
            // Otherwise the pending double opt-in table is searched by address. Its seqNo, which
            // is -1 when there is no entry, is returned as unconfirmed.
            if( !pConfirmedSubscribersOnly )
            {
              // if member not found, look for a pending confirmation
              ZConfirmationInfo lPendingConfirmation =
                  PendingDoubleOptinConfirmationsTableTask.getInstance().getConfirmationEntryForEMail(pEMail,
                      getmSeqNo(),
                      lConnGet.mConn);
  
              return new ZMemberInfo(lPendingConfirmation.mSubscriberSeqNo, false);
            }
          }
        }
      }
      return new ZMemberInfo(-1);
    }

	/**
	 * Reads one row by seqNo under the read lock, returning null when none exists. USER_SINGLE
	 * gives the single user values, USER_ALL adds multi-value columns loaded through the
	 * connection, and SYSTEM gives the system columns as strings. ALL returns user values followed
	 * by system values, so 4 user and 8 system columns give 12 entries, with system slot 2 at
	 * index 6.
	 */
	public Object[] 
	getSubscriberValues(
		long subscriberSeqNo,
		SubscriberValuesType typeOfValuesToGet,
		Connection connection)
		throws SQLException, InternalServerException {

		assert mTableCreated : "Table has not been created yet";

		try (final Sync.Lock readLock = Sync.getReadLock(this)) {

			try (final ConnectionGetter connectionGetter = new ConnectionGetter(connection)) {

				try (final PreparedStatement statement =
					connectionGetter.mConn.prepareStatement(
						this.mTableWrapper.getmDatabaseTable().getTableDefinition().getSelectSQL() +
						" where " + this.getSeqNoColumnName() + "=?")
					) {

					statement.setLong(1, subscriberSeqNo);

					final ResultSet result = statement.executeQuery();

					if (result.next() == false) {
						//empty set
						return null;
					}

					Object[] newUserValues = null;
					String[] newSystemValues = null;
					if (typeOfValuesToGet == SubscriberValuesType.USER_SINGLE) {

						newUserValues =
							HostedUtil.getUserValuesFromResultSet(
								result,
								this.getmOwner(),
								this.mUserColumns,
								1,
								this.getmCharset()
							);

						return newUserValues;
					}
					else if (typeOfValuesToGet == SubscriberValuesType.USER_ALL) {

						newUserValues =
							HostedUtil
								.getUserColumnAllInternalValues(
									subscriberSeqNo,
									result,
									this.mUserColumns,
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL),
									this.getmCharset(),
									this.getmOwner(),
									connectionGetter.mConn
								);

						return newUserValues;
					}
					else if (typeOfValuesToGet == SubscriberValuesType.SYSTEM) {

						//values from system cols
						newSystemValues =
							HostedUtil
								.getSystemValuesFromResultSetAsStrings(
									result,
									this.mTableWrapper.getSystemColumns(),
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL),
									this.getmCharset()
								);

						return newSystemValues;
					}
					else {
						//all

						//values from user cols
						newUserValues =
							HostedUtil
								.getUserColumnAllInternalValues(
									subscriberSeqNo,
									result,
									this.mUserColumns,
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL),
									this.getmCharset(),
									this.getmOwner(),
									connectionGetter.mConn
								);

						//values from system cols
						newSystemValues =
							HostedUtil
								.getSystemValuesFromResultSetAsStrings(
									result,
									this.mTableWrapper.getSystemColumns(),
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL),
									this.getmCharset()
								);

						//combine to final object array
						final Object[] combineValues = new Object[newUserValues.length + newSystemValues.length];
						System.arraycopy(newUserValues, 0, combineValues, 0, newUserValues.length);
						System.arraycopy(newSystemValues, 0, combineValues, newUserValues.length, newSystemValues.length);

						return combineValues;
					}
				}
			}
		}
	}

	/**
	 * Returns the password digest from system slot 2 (SYS_PASSWORD_INDEX), or null when the
	 * subscriber does not exist.
	 */
	public String getSubscriberPasswordDigest(long subscriberSeqNo, Connection connection)
		throws SQLException, InternalServerException {

		try (final Sync.Lock readLock = Sync.getReadLock(this)) {

			final Object[] systemValues = this.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.SYSTEM, connection);
			if (systemValues == null) {
				return null;
			}

			//password digest system column
			return (String)systemValues[2];
		}
	}

	/**
	 * Inserts a confirmed member. It rejects suppressed addresses, creates the table on first use
	 * and rejects an address already known from the caller's lookup. It then writes the row with a
	 * new seqNo, the upper-cased address and the shared initial digest, adds the multi-value
	 * mappings, increments the confirmed count, commits, and logs the add and the consent.
	 */
	@NotNull
	public ZMemberInfo
	addMember(
		final Object[] origUserValues,
		@NotNull ZMemberInfo info,
		final String token,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final Connection currentConnection,
		final long subscribeTime
	) throws
		HostedUtil.ZXAddressAlreadyInContainer,
			HostedUtil.ZXAddressAlreadyPendingForConfirmation,
			ZXObjectStoreException,
			SQLException,
			InternalServerException,
			HostedUtil.ZXAddressOnSuppressionListException
	{

		assert checkIfDatabaseWriteAllowed(this);
		boolean tableCreated = false;

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final String emailAddress = (String)origUserValues[0];

			if (LUIMain.getSuppressionListCache().getListForScope(this.getmOwner()).isAddressSuppressed(emailAddress, connectionGetter.mConn)) {
				throw new HostedUtil.ZXAddressOnSuppressionListException(emailAddress);
			}

			// The table is created before the duplicate check. If anything fails later, the catch
			// rolls back and drops the new table again.
			if (this.mTableCreated == false) {
				this.createTable(connectionGetter.mConn);
				tableCreated = true;
			}

			// info comes from an earlier getMemberInfo. A confirmed seqNo means the address is
			// already a member, and an unconfirmed one means a candidate is pending for it.
			if (info.getSeqNo() > -1) {
				if (info.mConfirmed) {
					throw new HostedUtil.ZXAddressAlreadyInContainer(emailAddress, info.getSeqNo());
				}
				else {
					throw new HostedUtil.ZXAddressAlreadyPendingForConfirmation(emailAddress, info.getSeqNo());
				}
			}

			final long subscriberSeqNo = getNextSubscriberSeqNo();

			//set system values
			final Object[] systemCols = new Object[this.mTableWrapper.getSystemColumns().length];
			systemCols[0] = subscriberSeqNo;
			systemCols[1] = emailAddress.toUpperCase();
			systemCols[2] = INITIAL_DUMMY_SUBSCRIBER_PASSWORD;
			systemCols[3] = token;
			systemCols[4] = subscribeTime;
			systemCols[5] = changeSourceDetails.mChangeSource.isManualChange();
			systemCols[6] = changeSourceDetails.mChangeSource.getUploadID();
			// The change source column records ADMIN_ADD here. changeSourceDetails only sets the
			// manual flag and the upload ID.
			systemCols[7] = SubscriptionChangeSource.ADMIN_ADD.toString();

			this.mTableWrapper.insertSubscriberTableRow(
				this.getmCharset(),
				this.mUserColumns,
				origUserValues,
				0,
				systemCols,
				connectionGetter.mConn
			);

			this.insertSubscriberMultiValues(subscriberSeqNo, origUserValues, 0, connectionGetter.mConn);

			//adjust number of recipients
			this.adjustConfirmedSubscriberCount(connectionGetter.mConn, 1);
			connectionGetter.commit();

			LUIMain.sChangeLogger.log(ZSubscriptionChangeSourceDetails.ADMIN_ADD, this.mSeqNo, emailAddress);
			LUIMain.sChangeLogger.logConsent(changeSourceDetails, this, emailAddress, origUserValues);

			return
				new ZMemberInfo(
					subscriberSeqNo,
					true
				);
		}
		catch (SQLException | InternalServerException se) {
			//container table must not exist after failed create
			if (tableCreated) {
				currentConnection.rollback();
				try {
					// A failure while dropping is ignored, so the original exception is the one
					// rethrown.
					this.dropTable(false);
				} catch (SQLException ex) {
					//ignore
				}
			}
			//...and re-throw
			throw se;
		}
	} //addMember

	/**
	 * Adds a member if needed and subscribes it to the list under one commit. A member already in
	 * the list is rejected. A new member's subscribe time comes from exposedUserValues when given,
	 * otherwise from the clock. The same fresh token goes to the new row and the list
	 * subscription.
	 */
	public long
	addMemberAndAddToList(
		final HostedListBase hostedList,
		final Object[] origUserValues,
		@NotNull ZMemberInfo info,
		final ExposedUserValues exposedUserValues,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2,
		final Connection currentConnection
	) throws
		HostedUtil.ZXAlreadySubscribedToList,
		HostedUtil.ZXAddressAlreadyInContainer,
		HostedUtil.ZXAddressAlreadyPendingForConfirmation,
		HostedListBase.ZXCreateHostedListException,
		ZXObjectStoreException,
		SQLException,
		InternalServerException,
		HostedUtil.ZXAddressOnSuppressionListException
	{
		assert this.getHostedList(hostedList.getmSeqNo()) == hostedList;
		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			// Copies only the first sizeOfAll values for the container row. For example, 3
			// container columns followed by 2 list columns in origUserValues give a 3-element
			// array, while the full array still goes to the list.
			final Object[] userValues = new Object[this.mUserColumns.sizeOfAll()];
			System.arraycopy(origUserValues, 0, userValues, 0, userValues.length);

			final String securityToken = HostedUtil.createRandomToken();

			final String emailAddress = (String)origUserValues[0];

			//add in list container, if it is not already contained
			if (
				info.getSeqNo() > -1
				&&
				hostedList.isSubscribed(info.getSeqNo(), connectionGetter.mConn)
			) {
				throw new HostedUtil.ZXAlreadySubscribedToList(emailAddress, info.getSeqNo(), hostedList.getmSeqNo());
			}

			//not yet in container: add it first
			if (info.getSeqNo() == -1) {
				info =
					this.addMember(
						userValues,
						info,
						securityToken,
						changeSourceDetails,
						connectionGetter.mConn,
						exposedUserValues == null ? System.currentTimeMillis() : exposedUserValues.getSubscribeTime()
					);
			}

			//add to hosted list
			this.addSubscriberToList(
				hostedList,
				info,
				origUserValues,
				this.mUserColumns.sizeOfAll(),
				exposedUserValues,
				securityToken,
				true,
				changeSourceDetails,
				changeSourceDetails2,
				connectionGetter.mConn
			);

			connectionGetter.commit();

			return info.getSeqNo();

		}
	} //addMemberAndAddToList

		/**
		 * Creates or refreshes an unconfirmed candidate and sends its confirmation mail. The row
		 * stores '.' plus the seqNo as its address, e.g. '.57', while the real address stays in
		 * the pending confirmation table. An existing entry for the address gets its row updated
		 * and its queued mail sent again. Otherwise a row is inserted, the unconfirmed count
		 * incremented and a new confirmation created.
		 */
		public ZConfirmationInfo
		addOrUpdateCandidate(
			final Object[] origUserValues,
			final ZMemberInfo info,
			final String password,
			String securityToken,
			final int hostedListSeqNo,
			final String forwardToFriendConversionData,
			final Connection currentConnection
		) throws
			HostedUtil.ZXAddressAlreadyInContainer,
			ZXObjectStoreException,
			SQLException,
			InternalServerException,
			HostedUtil.ZXAddressOnSuppressionListException,
			ListRecipients.InvalidZeroRecipientsException
		{

		assert checkIfDatabaseWriteAllowed(this);

		boolean tableCreated = false;
		String emailAddress = (String)origUserValues[0];
		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			if (LUIMain.getSuppressionListCache().getListForScope(this.getmOwner()).isAddressSuppressed(emailAddress, connectionGetter.mConn)) {
				throw new HostedUtil.ZXAddressOnSuppressionListException(emailAddress);
			}


			if (this.mTableCreated == false) {
				this.createTable(connectionGetter.mConn);
				tableCreated = true;
			}

			// info must carry -1. An existing pending entry is found below from the address rather
			// than from info.
			if (info.getSeqNo() > -1) {
				throw new HostedUtil.ZXAddressAlreadyInContainer(emailAddress, info.getSeqNo());
			}

			// Slot 0 is cleared while the lookup runs and set to the dummy address before each
			// write. The finally block restores the caller's address on every exit.
			origUserValues[0] = null;

			final ZConfirmationInfo existingConfirmation =
				PendingDoubleOptinConfirmationsTableTask.getInstance().getConfirmationEntryForEMail(
					emailAddress,
					this.getmSeqNo(),
					connectionGetter.mConn
				);

			String confirmationID = existingConfirmation.mConfirmationID;
			final long subscriberSeqNo;
			QueuableDoubleOptinConfirmationMailDelivery confirmationMailDelivery;
			if (existingConfirmation.mSubscriberSeqNo == -1) {

				//create entry in hosted object / list container
				subscriberSeqNo = getNextSubscriberSeqNo();
				origUserValues[0] = "." + subscriberSeqNo;

				//set system values
				final Object[] newSystemValues = new Object[this.mTableWrapper.getSystemColumns().length];
				newSystemValues[0] = subscriberSeqNo;
				newSystemValues[1] = "." + String.valueOf(subscriberSeqNo);	  //use seqNo as dummy
				newSystemValues[2] = PasswordUtil.digestPassword(password);
				newSystemValues[3] = securityToken;
				newSystemValues[4] = System.currentTimeMillis();
				newSystemValues[5] = true;
				// Rows that subscribers create have no upload and always count as manual changes.
				newSystemValues[6] = -1;
				newSystemValues[7] = SubscriptionChangeSource.SUBSCRIBER_ADD.toString();

				this.mTableWrapper.insertSubscriberTableRow(
					this.getmCharset(),
					this.mUserColumns,
					origUserValues,
					0,
					newSystemValues,
					connectionGetter.mConn
				);

				this.insertSubscriberMultiValues(subscriberSeqNo, origUserValues, 0, connectionGetter.mConn);

				//adjust number of recipients
				this.adjustUnconfirmedSubscriberCount(connectionGetter.mConn, 1);

				//create confirmation mail
				confirmationMailDelivery =
					new QueuableDoubleOptinConfirmationMailDelivery(
						connectionGetter.mConn,
						this.getmOwner(),
						this,
						subscriberSeqNo,
						emailAddress,
						false,
						forwardToFriendConversionData,
						hostedListSeqNo
					);
				confirmationID = confirmationMailDelivery.getConfirmationID();

			} //if (existingConfirmation.mSubscriberSeqNo == -1)
			else {

				//update existing entry
				subscriberSeqNo = existingConfirmation.mSubscriberSeqNo;

				origUserValues[0] = "." + subscriberSeqNo;

				//update system values
				final Object[] newSystemValues = new Object[this.mTableWrapper.getSystemColumns().length];
				// Null.NULL marks system columns that updateSubscriberTableRow leaves unchanged,
				// so only the password digest, the time and the manual flag are rewritten.
				newSystemValues[0] = Null.NULL;
				newSystemValues[1] = Null.NULL;
				newSystemValues[2] = PasswordUtil.digestPassword(password);
				newSystemValues[3] = Null.NULL;
				newSystemValues[4] = System.currentTimeMillis();
				newSystemValues[5] = true;
				newSystemValues[6] = Null.NULL;
				newSystemValues[7] = Null.NULL;

				this.mTableWrapper.updateSubscriberTableRow(
					this.getmCharset(),
					this.mUserColumns,
					origUserValues,
					0,
					newSystemValues,
					this.getSeqNoColumnName(),
					subscriberSeqNo,
					connectionGetter.mConn
				);

				this.updateSubscriberMultiValues(subscriberSeqNo, origUserValues, 0, connectionGetter.mConn);

				//get pending confirmation mail
				confirmationMailDelivery =
					PendingDoubleOptinConfirmationsTableTask.getInstance().getEntryForId(
						confirmationID,
						connectionGetter.mConn
					);
			}

			// Inside an assert, so it runs only with assertions enabled. During fake sample data
			// generation the delivery becomes null. Comparing with a new Object is always true, so
			// the assertion itself never fails.
			assert (confirmationMailDelivery = DevelopmentUtil.isFakeSampleDataGenerationActive() ? null : confirmationMailDelivery) != new Object();

			// The mail is sent at once, or added to the pool on error, before the commit.
			NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(
				confirmationMailDelivery,
				connectionGetter.mConn
			);

			connectionGetter.commit();

			info.mSeqNo = subscriberSeqNo;

			return
				new ZConfirmationInfo(
					confirmationID,
					subscriberSeqNo,
					emailAddress,
					forwardToFriendConversionData,
					null
				);

		} catch (SQLException | InternalServerException | ListRecipients.InvalidZeroRecipientsException se) {
				//container table must not exist after failed create
				if (tableCreated) {
					// A table created by this call is dropped again on failure. An error while
					// dropping is ignored so that the original exception is rethrown.
					try {
						this.dropTable(false);
					} catch (SQLException ex) {
						//ignore
					}
				}

				throw se;

		} finally {
			origUserValues[0] = emailAddress;
		}
	} // addOrUpdateCandidate

	/**
	 * Creates or refreshes the candidate, then adds it to the list unconfirmed and records the
	 * list under the confirmation ID. For LISTSERV lists the default options are recorded too. A
	 * candidate already in the list is rejected.
	 */
	public ZConfirmationInfo
	addOrUpdateCandidateAndAddToList(
		final HostedListBase hostedList,
		final Object[] origUserValues,
		final ZMemberInfo info,
		final ExposedUserValues exposedUserValues,
		final String password,
		final String forwardToFriendConversionData,
		final Connection currentConnection,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2
	) throws
		HostedUtil.ZXAddressAlreadyInContainer,
		HostedUtil.ZXAlreadySubscribedToList,
		HostedListBase.ZXCreateHostedListException,
		ZXObjectStoreException,
		SQLException,
		InternalServerException,
		HostedUtil.ZXAddressOnSuppressionListException,
		ListRecipients.InvalidZeroRecipientsException {

		assert checkIfDatabaseWriteAllowed(this);
		assert this.getHostedList(hostedList.getmSeqNo()) == hostedList;

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final Object[] userValues = new Object[this.mUserColumns.sizeOfAll()];
			System.arraycopy(origUserValues, 0, userValues, 0, userValues.length);

			final String securityToken = HostedUtil.createRandomToken();

			//add in list container, if it is not already contained
			final ZConfirmationInfo confirmationInfo =
				this.addOrUpdateCandidate(
					userValues,
					info,
					password,
					securityToken,
					Integer.parseInt(hostedList.getmSeqNo()),
					forwardToFriendConversionData,
					connectionGetter.mConn
				);

			//check, if the newly created recipient or the existing one is in the hosted list already
			if (hostedList.isSubscribed(confirmationInfo.mSubscriberSeqNo, connectionGetter.mConn)) {
				throw new HostedUtil.ZXAlreadySubscribedToList(
					confirmationInfo.mEMailAddress,
					confirmationInfo.mSubscriberSeqNo,
					hostedList.getmSeqNo()
				);
			}

			//add to hosted list
			try {
				// The list row gets the same dummy '.seqNo' address as the container row. The
				// finally block puts the real address back even on failure.
				origUserValues[0] = "." + confirmationInfo.mSubscriberSeqNo;
				this.addSubscriberToList(
					hostedList,
					info,
					origUserValues,
					this.mUserColumns.sizeOfAll(),
					exposedUserValues,
					securityToken,
					false,	//addOrUpdateCandidate has done confirmation mail delivery
					changeSourceDetails,
					changeSourceDetails2,
					connectionGetter.mConn
				);

				//add confirmation entry for the subscribed list
				String newLetterOptions = null;
				if (hostedList instanceof HostedListservList) {
					newLetterOptions = ((HostedListservList)hostedList).getDefaultOptionsSetting(exposedUserValues);
				}

				PendingDoubleOptinConfirmationsTableTask.addConfirmationInfoForSubscribedList(
					confirmationInfo.mConfirmationID,
					Integer.parseInt(hostedList.getmSeqNo()),
					connectionGetter.mConn,
					newLetterOptions
				);
			}
			finally {
				// !!! restore origUserValues[0] because it might be a dummy
				origUserValues[0] = confirmationInfo.mEMailAddress;
			}

			connectionGetter.commit();

			return confirmationInfo;
		}
	} //addOrUpdateCandidateAndAddToList

	/**
	 * Subscribes a known member or candidate, identified by seqNo, to one more list. A missing
	 * seqNo is reported as not in the container, or as changed when the address now has another
	 * seqNo. A candidate's new list joins its confirmation entry and stays unconfirmed, while a
	 * member is added confirmed. An address that differs from the stored one, ignoring case, goes
	 * to difCallback.
	 */
	public void
	addExistingMemberOrCandidateToList(
		final HostedListBase hostedList,
		final ZMemberInfo info,
		final Object[] a_origUserValues,
		final ExposedUserValues exposedUserValues,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2,
		final Connection currentConnection,
		final BiConsumerXA<String, String> difCallback
	) throws
		HostedUtil.ZXSubscriberSeqNoChanged,
		HostedUtil.ZXSeqNoNotInContainer,
		HostedUtil.ZXAlreadySubscribedToList,
		HostedListBase.ZXCreateHostedListException,
		SQLException,
		InternalServerException,
		ZXObjectStoreException
	{
		assert this.mTableCreated : "Table has not been created yet";
		assert this.getHostedList(hostedList.getmSeqNo()) == hostedList;
		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final String emailAddressProvidedByUser = (String)a_origUserValues[0];

			// get possible existing record
			final Object[] userValuesOfSubscriber = this.getSubscriberValues(info.getSeqNo(), SubscriberValuesType.ALL, connectionGetter.mConn);
			if (userValuesOfSubscriber == null) {

				final ZMemberInfo memberInfo = this.getMemberInfo(emailAddressProvidedByUser, connectionGetter.mConn);

				if (memberInfo.getSeqNo() == -1) {
					//seqNo does not exist
					throw new HostedUtil.ZXSeqNoNotInContainer(info.getSeqNo());
				} else {
					//address exists with a different seqNo
					throw new HostedUtil.ZXSubscriberSeqNoChanged(emailAddressProvidedByUser, memberInfo.getSeqNo());
				}

			} else {
				/**
				 * Register subscriber with email or .<seqno> if candidate
				 */

				// already subscribed to the list?
				if (hostedList.isSubscribed(info.getSeqNo(), connectionGetter.mConn)) {
					throw new HostedUtil.ZXAlreadySubscribedToList(emailAddressProvidedByUser, info.getSeqNo(), hostedList.getmSeqNo());
				}

				// is it a candidate?
				final String recipientEmailAddress = (String)userValuesOfSubscriber[0];
				final boolean asConfirmed;
				if (recipientEmailAddress.charAt(0) == '.') {

					String newLetterOptions = null;
					if (hostedList instanceof HostedListservList) {
						newLetterOptions = ((HostedListservList)hostedList).getDefaultOptionsSetting(exposedUserValues);
					}

					//it is a candidate:
					final ZConfirmationInfo confirmationInfo = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(
						info.getSeqNo(),
						this.mSeqNo,
						connectionGetter.mConn
					);

					//differing address?
					if (!emailAddressProvidedByUser.equalsIgnoreCase(confirmationInfo.mEMailAddress) && difCallback != null) {
						difCallback.accept(emailAddressProvidedByUser, confirmationInfo.mEMailAddress);
					}

					// add confirmation entry for the subscribed list
					PendingDoubleOptinConfirmationsTableTask.addConfirmationInfoForSubscribedList(confirmationInfo.mConfirmationID,
						Integer.parseInt(hostedList.getmSeqNo()),
						connectionGetter.mConn,
						newLetterOptions
					);

					asConfirmed = false;
				} else {
					//differing address?
					if (!emailAddressProvidedByUser.equalsIgnoreCase(recipientEmailAddress) && difCallback != null) {
						difCallback.accept(emailAddressProvidedByUser, recipientEmailAddress);
					}

					// it is a subscriber:
					asConfirmed = true;
				}

				// merge
				final Object[] userValuesOfAll = new Object[a_origUserValues.length];
				int destPosition = this.mUserColumns.sizeOfAll();
				System.arraycopy(userValuesOfSubscriber, 0, userValuesOfAll, 0, destPosition);
				System.arraycopy(a_origUserValues, destPosition, userValuesOfAll, destPosition, a_origUserValues.length - destPosition);

				// add
				this.addSubscriberToList(
					hostedList,
					info,
					userValuesOfAll,
					destPosition,
					exposedUserValues,
					(String)userValuesOfSubscriber[destPosition + 3], // reuse token
					asConfirmed,
					changeSourceDetails,
					changeSourceDetails2,
					connectionGetter.mConn
				);
			}

			connectionGetter.commit();
		}
	} //addExistingMemberOrCandidateToList

	/**
	 * Add subscriber to list
	 * @param hostedList
	 * @param info
	 * @param fullRecord
	 * @param destPosition
	 * @param exposedUserValues
	 * @param securityToken
	 * @param asConfirmed
	 * @param changeSourceDetails
	 * @param changeSourceDetails2
	 * @param connection
	 * @throws ZXCreateHostedListException
	 * @throws SQLException
	 * @throws InternalServerException
	 * @throws ZXObjectStoreException
	 */
	private void
	addSubscriberToList(
		final HostedListBase hostedList,
		final ZMemberInfo info,
		final Object[] fullRecord,
		final int destPosition,
		final ExposedUserValues exposedUserValues,
		final String securityToken,
		final boolean asConfirmed,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2,
		final Connection connection
	) throws
		HostedListBase.ZXCreateHostedListException,
		SQLException,
		InternalServerException,
		ZXObjectStoreException {

		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter connectionGetter = new ConnectionGetter(connection)) {

			// The list writes its own row, using the container seqNo and charset passed along.
			hostedList.addSubscriberToList(
				info.getSeqNo(),
				fullRecord,
				destPosition,
				exposedUserValues,
				securityToken,
				asConfirmed,
				changeSourceDetails,
				connectionGetter.mConn,
				this.mSeqNo,
				this.mCharset,
				changeSourceDetails2
			);

			connectionGetter.commit();
		}
	} //addSubscriberToList

	/**
	 * Updates the member with the given seqNo
	 * @param subscriberSeqNo
	 * @param updateValues
	 * @param changeSourceDetails
	 * @param isKeepingExistingCandidate
	 * @param connection
	 * @throws ZXSeqNoNotInContainer
	 * @throws ZXObjectStoreException
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public ZUpdateResult
	updateMember(
		final long subscriberSeqNo,
		final Object[] updateValues,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final boolean isKeepingExistingCandidate,
		final Connection connection)
		throws
			HostedUtil.ZXSeqNoNotInContainer,
			ZXObjectStoreException,
			SQLException,
			InternalServerException,
			HostedUtil.ZXAddressOnSuppressionListException,
			HostedUtil.ZXAddressAlreadyInContainer {

		// Wraps the seqNo in an unconfirmed ZMemberInfo. isKeepingExistingCandidate becomes
		// pIgnoreUnknownUser of the full overload.
		return
			this.updateMember(
				new ZMemberInfo(subscriberSeqNo),
				updateValues,
				changeSourceDetails,
				isKeepingExistingCandidate,
				connection
			);
	} // updateMember

	/**
	 * mWasAlreadyConfirmed tells whether the row was confirmed before the call. mWasUpdated is
	 * false when updateMember skipped the write, or when updateSubscriber saw no
	 * notification-relevant change.
	 */
	public static class ZUpdateResult {
		public final boolean mWasAlreadyConfirmed;
		public final boolean mWasUpdated;

		public ZUpdateResult(final boolean a_wasAlreadyConfirmed, final boolean a_wasUpdated) {
			this.mWasAlreadyConfirmed = a_wasAlreadyConfirmed;
			this.mWasUpdated = a_wasUpdated;
		}
	}

    /**
     * Rewrites a member's container row and passes the new values to every list the member is
     * subscribed to. It fails when the seqNo is gone, or when the supplied address belongs to
     * another member or is suppressed. The caller's slot 0 is restored in finally.
     */
    public ZUpdateResult updateMember(ZMemberInfo member, Object[] pInsertOrUpdateUserAttribs, ZProfileChangeSourceDetails changeDetails, boolean pIgnoreUnknownUser, Connection conn) throws HostedUtil.ZXSeqNoNotInContainer, ZXObjectStoreException, SQLException, InternalServerException, HostedUtil.ZXAddressOnSuppressionListException, HostedUtil.ZXAddressAlreadyInContainer {
        assert (this.mTableCreated) : "Table has not been created yet";
        assert (ListContainer.checkIfDatabaseWriteAllowed(this));
        String memberOriginalAddress = (String)pInsertOrUpdateUserAttribs[0];
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            Object[] memberOldVals = this.getSubscriberValues(member.getSeqNo(), SubscriberValuesType.USER_ALL, cg.mConn);
            if (memberOldVals == null) {
                throw new HostedUtil.ZXSeqNoNotInContainer(member.getSeqNo());
            }
            ZMemberInfo memberInfo = this.getMemberInfo(memberOriginalAddress, cg.mConn);
            if (memberInfo.getSeqNo() != -1 && memberInfo.getSeqNo() != member.getSeqNo()) {
                throw new HostedUtil.ZXAddressAlreadyInContainer(memberOriginalAddress, memberInfo.getSeqNo());
            }
            if (LUIMain.getSuppressionListCache().getListForScope(this.getmOwner()).isAddressSuppressed(memberOriginalAddress, cg.mConn)) {
                throw new HostedUtil.ZXAddressOnSuppressionListException(memberOriginalAddress);
            }
            boolean isReleaseConfirmed = ".9999999999999999999".compareTo((String)memberOldVals[0]) < 0;
            // For a candidate with pIgnoreUnknownUser true, the dummy address is written back, so
            // it stays a candidate. With false the supplied address is written, which is how
            // confirmCandidateOrAddressChange confirms a candidate.
            if (!(isReleaseConfirmed || !pIgnoreUnknownUser)) {
                pInsertOrUpdateUserAttribs[0] = "." + member.getSeqNo();
            }
            // When system slot 5 reads "true" and the source may not overwrite manual changes,
            // nothing is written and mWasUpdated is false.
            if (!changeDetails.mChangeSource.allowsOverwriteOfManualChanges() && "true".equals(this.getSubscriberValues(member.getSeqNo(), SubscriberValuesType.SYSTEM, cg.mConn)[5])) {
                return new ZUpdateResult(isReleaseConfirmed, false);
            }
            Object[] systemColumnValues = new Object[this.mTableWrapper.getSystemColumns().length];
            systemColumnValues[0] = Null.NULL;
            // The address column gets slot 0 upper-cased, which is the real address or the dummy.
            systemColumnValues[1] = ((String)pInsertOrUpdateUserAttribs[0]).toUpperCase();
            systemColumnValues[2] = Null.NULL;
            systemColumnValues[3] = Null.NULL;
            systemColumnValues[4] = Null.NULL;
            // The manual flag and the upload ID change only when the change source asks for it.
            // All other system columns stay as stored.
            systemColumnValues[5] = changeDetails.mChangeSource.requireManualChangeFlagUpdate() ? changeDetails.mChangeSource.isManualChange() : Null.NULL;
            systemColumnValues[6] = changeDetails.mChangeSource.requireUploadIDUpdate() ? changeDetails.mChangeSource.getUploadID() : Null.NULL;
            systemColumnValues[7] = Null.NULL;
            this.mTableWrapper.updateSubscriberTableRow(this.getmCharset(), this.mUserColumns, pInsertOrUpdateUserAttribs, 0, systemColumnValues, this.getSeqNoColumnName(), member.getSeqNo(), cg.mConn);
            this.updateSubscriberMultiValues(member.getSeqNo(), pInsertOrUpdateUserAttribs, 0, cg.mConn);
            // Each list holding the subscriber gets the new values under its own read lock. An
            // unconfirmed LISTSERV subscription also passes the options stored with its pending
            // confirmation.
            Iterator<HostedListBase> allLists = this.getHostedLists();
            while (allLists.hasNext()) {
                HostedListBase list = allLists.next();
                try (Sync.Lock l = Sync.getReadLock(list);){
                    ExposedHLLUserValuesForSubscriber listSpecificValue;
                    if (!list.isSubscribed(member.getSeqNo(), cg.mConn)) continue;
                    listSpecificValue = null;
                    if (!isReleaseConfirmed && list instanceof HostedListservList) {
                        ListservListSubscriberOptions pendingOptions = new ListservListSubscriberOptions(PendingDoubleOptinConfirmationsTableTask.getPendingOptionsValueForLISTSERVListSubscriber(member.getSeqNo(), this.mSeqNo, list.getmSeqNo(), cg.mConn));
                        listSpecificValue = new ExposedHLLUserValuesForSubscriber(pendingOptions);
                    }
                    list.checkIfUpdateableAndUpdateSubscriberInList(member.getSeqNo(), memberOriginalAddress, pInsertOrUpdateUserAttribs, -1, listSpecificValue, false, ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE, this.mUserColumns, this.getmOwner(), this.mCharset, cg.mConn);
                }
            }
            cg.commit();
            LUIMain.sChangeLogger.logConsent(changeDetails, this, memberOriginalAddress, pInsertOrUpdateUserAttribs);
            return new ZUpdateResult(isReleaseConfirmed, true);
        }
        finally {
            pInsertOrUpdateUserAttribs[0] = memberOriginalAddress;
        }
    }

    /**
     * Applies the modifier to the members the iterator yields. Nothing happens when
     * determineModifyDetails returns null, for example when there is no table or the container is
     * incomplete. Iterator errors become InternalServerException.
     */
    public void modifyColumnValueForFilteredMembers(HostedRecipientsIterator rowsToModify, SubscriberValuesModifier modifier, SubscriberModifyDetails.WriteableProgressReporter progressReporter, Connection conn) throws SQLException, InternalServerException, ZXObjectStoreException, ProfileStructureChangedByOtherUserException {
        assert (this.mTableCreated) : "Table has not been created yet";
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            ListContainerMemberModifyDetails rowsToModify2 = this.determineModifyDetails(rowsToModify);
            if (rowsToModify2 == null) {
                return;
            }
            this.modifyAccordingToModifyDetails(modifier, progressReporter, cg, rowsToModify2);
        }
        catch (ExceptionAwareIterator.IteratorException iEx) {
            throw new InternalServerException("Error updating members", iEx);
        }
    }

    /**
     * Applies the modifier to explicitly selected members. When the database plugin needs an extra
     * connection for streaming reads, the selection is read through such a prepared connection and
     * released afterwards. The updates go through the caller's connection.
     */
    public void modifyColumnValueForSelectedMembers(SubscribersOrMembersListSelectionState listSelection, SubscriberValuesModifier modifier, SubscriberModifyDetails.WriteableProgressReporter progressReporter, Connection conn) throws SQLException, InternalServerException, ZXObjectStoreException, ProfileStructureChangedByOtherUserException {
        assert (this.mTableCreated) : "Table has not been created yet";
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            ListContainerMemberModifyDetails rowsToModify;
            Connection streamingConn = null;
            try {
                SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
                if (dbPlugin.isExtraConnectionRequiredForStreamingAccess()) {
                    streamingConn = LUIMain.getMainDBConnection();
                    dbPlugin.prepareConnectionForStreamingAccess(streamingConn);
                } else {
                    streamingConn = cg.mConn;
                }
                rowsToModify = this.determineModifyDetails(listSelection, streamingConn);
            }
            finally {
                // Only an extra connection is released, never the caller's. Errors while releasing
                // are ignored.
                if (streamingConn != cg.mConn) {
                    try {
                        LUIMain.releaseMainDBConnection(streamingConn);
                    }
                    catch (Exception ex) {
                    }
                }
            }
            if (rowsToModify == null) {
                return;
            }
            try (ListContainerMemberModifyDetails details = rowsToModify) {
                this.modifyAccordingToModifyDetails(modifier, progressReporter, cg, details);
            }
        }
        catch (ExceptionAwareIterator.IteratorException iEx) {
            throw new InternalServerException("Error updating members", iEx);
        }
    }

    /**
     * Processes rows in batches of at most 1000, each holding the container read lock and the
     * database write lock. A batch fails if another user changed the profile structure and may
     * stop early when isMemberModifyToBeAborted is true. Each row is read, copied, modified,
     * merged and written with updateMember as an admin manual change. Every batch commits in
     * finally, then the thread yields.
     */
    private void modifyAccordingToModifyDetails(SubscriberValuesModifier modifier, SubscriberModifyDetails.WriteableProgressReporter progressReporter, ConnectionGetter cg, ListContainerMemberModifyDetails rowsToModify) throws ZXObjectStoreException, ExceptionAwareIterator.IteratorException, InternalServerException, SQLException, ProfileStructureChangedByOtherUserException {
        int iCounter;
        LUIMain.sLogger.log(this, "Updating " + rowsToModify.getmTotalRows() + " members in dataset");
        SubscriberModifyDetails.RowsToModifyIterator members = rowsToModify.iterator();
        iCounter = 0;
        // Rows are processed in batches of up to 1000, committing and releasing the locks after each batch
        memberLoop:
        while (members.hasNext()) {
            try (Sync.Lock l1 = Sync.getReadLock(this);
                 Sync.Lock l2 = this.getDatabaseWriteLock();){
                if (rowsToModify.isProfileStructureChanged(this, null)) {
                    throw new ProfileStructureChangedByOtherUserException();
                }
                try {
                    for (int i = 0; i < 1000 && members.hasNext(); ++i) {
                        if (this.isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE)) {
                            LUIMain.sLogger.log(this, "Aborting member update after " + iCounter + " members have been updated");
                            break memberLoop;
                        }
                        if (progressReporter != null) {
                            progressReporter.setProgress(members.getProgress());
                        }
                        ListContainerMemberModifyDetails.ZRowToModify rowToModify = (ListContainerMemberModifyDetails.ZRowToModify)members.next();
                        Object[] memberOldValues = this.getSubscriberValues(rowToModify.mSubscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
                        if (memberOldValues != null) {
                            Object[] memberNewValues = new Object[this.getUserColumnCount()];
                            System.arraycopy(memberOldValues, 0, memberNewValues, 0, memberOldValues.length);
                            modifier.modifyValues(memberNewValues, cg.mConn);
                            modifier.mergeAndCalculateContainerUserValues(this, rowToModify.mSubscriberSeqNo, memberOldValues, memberNewValues);
                            try {
                                this.updateMember(rowToModify.mSubscriberSeqNo, memberNewValues, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, false, cg.mConn);
                            }
                            catch (HostedUtil.ZXSeqNoNotInContainer | HostedUtil.ZXAddressOnSuppressionListException ex) {
                                // Rows deleted meanwhile or now on the suppression list are logged
                                // and skipped, and the batch goes on.
                                LUIMain.sLogger.log(this, "Unable to update member record for subscriber address " + memberOldValues[0] + ": was deleted or is now on suppression list");
                            }
                            catch (HostedUtil.ZXAddressAlreadyInContainer ex) {
                                throw new Error("Not supposed to happen");
                            }
                        }
                        ++iCounter;
                        // A progress line is logged every 10000 rows, so after rows 10000, 20000
                        // and so on.
                        if (iCounter % 10000 != 0) continue;
                        LUIMain.sLogger.log(this, "Processed " + iCounter + " records during bulk modification, more to process. Please be patient...");
                    }
                }
                finally {
                    cg.mConn.commit();
                    if (progressReporter != null) {
                        progressReporter.setProgress(members.getProgress());
                    }
                }
            }
            Thread.yield();
        }
        LUIMain.sLogger.log(this, "Processed " + iCounter + " records during bulk modification, done.");
        if (progressReporter != null) {
            progressReporter.setComplete();
        }
        // Final commit after the loop. A batch stopped midway has already committed what it wrote.
        cg.mConn.commit();
    }

    /**
     * Starts an address change by sending a confirmation to the new address. The row itself is
     * only changed when the change is confirmed. The method returns early when the new address
     * equals the current one, ignoring case, and fails when the address belongs to another member.
     */
    public void changeMemberEMailAddress(long subscriberSeqNo, String newEMailAddress, Connection conn, int forwardUserID) throws HostedUtil.ZXSeqNoNotInContainer, HostedUtil.ZXAddressAlreadyInContainer, SQLException, InternalServerException, ListRecipients.InvalidZeroRecipientsException {
        String enteredUserID;
        boolean isSubscriberConfirmed;
        assert (ListContainer.checkIfDatabaseWriteAllowed(this));
        assert (this.mTableCreated) : "Table has not been created yet";
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            Object[] memberOldValues = this.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_SINGLE, cg.mConn);
            if (memberOldValues == null) {
                throw new HostedUtil.ZXSeqNoNotInContainer(subscriberSeqNo);
            }
            ZMemberInfo memberInfo = this.getMemberInfo(newEMailAddress, cg.mConn);
            if (memberInfo.getSeqNo() != -1 && memberInfo.getSeqNo() != subscriberSeqNo) {
                throw new HostedUtil.ZXAddressAlreadyInContainer(newEMailAddress, memberInfo.getSeqNo());
            }
            enteredUserID = newEMailAddress;
            if (enteredUserID.equalsIgnoreCase((String)memberOldValues[0])) {
                return;
            }
            // Same bound as in updateMember: only a real upper-cased address sorts above it.
            isSubscriberConfirmed = ".9999999999999999999".compareTo((String)memberOldValues[0]) < 0;
            ZConfirmationInfo pendingConfirmation = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(subscriberSeqNo, this.mSeqNo, cg.mConn);
            QueuableDoubleOptinConfirmationMailDelivery confirmationMessage;
            // For a candidate, the pending entry is replaced. The list detail entries are re-keyed
            // through changeConfirmationIDOfListDetailsEntries around the delete and end up under
            // the new confirmation's ID, and the forwarding data is kept. With a system-defined
            // password, a new random one is set.
            if (!isSubscriberConfirmed) {
                String oldPendingConfirmationID = PendingDoubleOptinConfirmationsTableTask.getInstance().changeConfirmationIDOfListDetailsEntries(pendingConfirmation.mConfirmationID, null, cg.mConn);
                PendingDoubleOptinConfirmationsTableTask.getInstance().deleteEntryForSubscriber(subscriberSeqNo, this.mSeqNo, cg.mConn);
                String subscriberFormulatedConversionData = pendingConfirmation.mForwardToFriendConversionData;
                confirmationMessage = new QueuableDoubleOptinConfirmationMailDelivery(cg.mConn, this.getmOwner(), this, subscriberSeqNo, enteredUserID, this.mPasswordDefinedBySystem, subscriberFormulatedConversionData, forwardUserID);
                PendingDoubleOptinConfirmationsTableTask.getInstance().changeConfirmationIDOfListDetailsEntries(oldPendingConfirmationID, confirmationMessage.getConfirmationID(), cg.mConn);
                if (this.mPasswordDefinedBySystem) {
                    this.changeMemberPassword(subscriberSeqNo, HostedUtil.createRandomPassword(), cg.mConn);
                }
            } else if (enteredUserID.equals(pendingConfirmation.mEMailAddress)) {
                confirmationMessage = PendingDoubleOptinConfirmationsTableTask.getInstance().getEntryForId(pendingConfirmation.mConfirmationID, cg.mConn);
            } else {
                if (pendingConfirmation.mEMailAddress != null) {
                    PendingDoubleOptinConfirmationsTableTask.getInstance().deleteEntryForSubscriber(subscriberSeqNo, this.mSeqNo, cg.mConn);
                }
                confirmationMessage = new QueuableDoubleOptinConfirmationMailDelivery(cg.mConn, this.getmOwner(), this, subscriberSeqNo, enteredUserID, this.mPasswordDefinedBySystem, null, forwardUserID);
            }
            // The mail is sent at once or added to the pool on error before the commit.
            NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(confirmationMessage, cg.mConn);
            cg.commit();
        }
    }

    public ZUpdateResult updateSubscriber(HostedListBase list, long pSubscriberSeqNo, Object[] pInsertOrUpdateValues, ExposedUserValues pInsertOrUpdateListSpecificAttribs, ZProfileChangeSourceDetails changeDetails, Connection conn, BiConsumerXA<String, String> onNewMatchingMailaddressLearnt) throws HostedUtil.ZXNotSubscribedToList, HostedUtil.ZXSeqNoNotInContainer, ZXObjectStoreException, SQLException, InternalServerException, HostedUtil.ZXSubscriberSeqNoChanged {
        return this.updateSubscriber(list, new ZMemberInfo(pSubscriberSeqNo), pInsertOrUpdateValues, pInsertOrUpdateListSpecificAttribs, changeDetails, conn, onNewMatchingMailaddressLearnt);
    }

    /**
     * Updates one list's subscription of a member or candidate. A missing seqNo is reported as not
     * in the container, or as a changed seqNo when the address exists elsewhere. An entered
     * address that differs from the stored or pending one goes to the callback. Returns whether
     * the row was confirmed and whether notification-relevant changes occurred.
     */
    public ZUpdateResult updateSubscriber(HostedListBase list, ZMemberInfo member, Object[] pInsertOrUpdateValues, ExposedUserValues pInsertOrUpdateListSpecificAttribs, ZProfileChangeSourceDetails changeDetails, Connection conn, BiConsumerXA<String, String> onNewMatchingMailaddressLearnt) throws HostedUtil.ZXNotSubscribedToList, HostedUtil.ZXSeqNoNotInContainer, ZXObjectStoreException, SQLException, InternalServerException, HostedUtil.ZXSubscriberSeqNoChanged {
        assert (this.mTableCreated) : "Table has not been created yet";
        assert (this.getHostedList(list.getmSeqNo()) == list);
        assert (ListContainer.checkIfDatabaseWriteAllowed(this));
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            boolean wasAlreadyConfirmed;
            boolean notificationRelevantChangesOccured;
            String enteredUserID = (String)pInsertOrUpdateValues[0];
            Object[] memberOldVals = this.getSubscriberValues(member.getSeqNo(), SubscriberValuesType.USER_ALL, cg.mConn);
            if (memberOldVals == null) {
                ZMemberInfo existingMemberInfo = this.getMemberInfo(enteredUserID, cg.mConn);
                if (existingMemberInfo.getSeqNo() == -1) {
                    throw new HostedUtil.ZXSeqNoNotInContainer(member.getSeqNo());
                }
                throw new HostedUtil.ZXSubscriberSeqNoChanged(enteredUserID, existingMemberInfo.getSeqNo());
            }
            wasAlreadyConfirmed = true;
            if (((String)memberOldVals[0]).charAt(0) == '.') {
                ZConfirmationInfo pendingConfirmation = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(member.getSeqNo(), this.mSeqNo, cg.mConn);
                if (!(enteredUserID.equalsIgnoreCase(pendingConfirmation.mEMailAddress) || onNewMatchingMailaddressLearnt == null)) {
                    onNewMatchingMailaddressLearnt.accept(enteredUserID, pendingConfirmation.mEMailAddress);
                }
                wasAlreadyConfirmed = false;
            } else if (!(enteredUserID.equalsIgnoreCase((String)memberOldVals[0]) || onNewMatchingMailaddressLearnt == null)) {
                onNewMatchingMailaddressLearnt.accept(enteredUserID, (String)memberOldVals[0]);
            }
            if (!list.isSubscribed(member.getSeqNo(), cg.mConn)) {
                throw new HostedUtil.ZXNotSubscribedToList(enteredUserID, member.getSeqNo(), list.getmSeqNo());
            }
            // Overwrites the front of the caller's array in place. With 3 container columns, slots
            // 0 to 2 now hold stored values and only slot 3 onward keeps the caller's list values.
            System.arraycopy(memberOldVals, 0, pInsertOrUpdateValues, 0, memberOldVals.length);
            notificationRelevantChangesOccured = list.checkIfUpdateableAndUpdateSubscriberInList(member.getSeqNo(), enteredUserID, pInsertOrUpdateValues, this.mUserColumns.sizeOfAll(), pInsertOrUpdateListSpecificAttribs, false, changeDetails, this.mUserColumns, this.getmOwner(), this.mCharset, cg.mConn);
            cg.commit();
            return new ZUpdateResult(wasAlreadyConfirmed, notificationRelevantChangesOccured);
        }
    }

   /**
    * mWasAlreadyConfirmed is true when the confirmation only changed the address of a confirmed
    * member.
    */
   public static class ZConfirmationResult
   {
      public final boolean      mWasAlreadyConfirmed;

      private ZConfirmationResult(boolean wasAlreadyConfirmed)
      {
         mWasAlreadyConfirmed = wasAlreadyConfirmed;
      }
   }

   /**
    * Confirms a candidate subscriber or a pending e-mail address change.
    */
   public ZConfirmationResult confirmCandidateOrAddressChange(
      long pSubscriberSeqNo, String pConfirmedEMail, String pDropInUrl,
      String pConfirmationKey, String pUserAgent, String pIPAddress,
      Connection pConn) throws HostedUtil.ZXSeqNoNotInContainer, InternalServerException,
      HostedUtil.ZXAddressOnSuppressionListException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      try(ConnectionGetter cg = new ConnectionGetter(pConn))
      {
         // See if it's an e-mail address change first
         Object[] vals = getSubscriberValues(pSubscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
         // A seqNo with no row means the candidate or member was deleted in the meantime.
         if (vals == null)
            throw new HostedUtil.ZXSeqNoNotInContainer(pSubscriberSeqNo);
         String oldUEMail = (String)vals[0];
         // The confirmed address goes into slot 0 and updateMember writes it with
         // pIgnoreUnknownUser false. A candidate's dummy address is thereby replaced and the row
         // becomes confirmed, while a confirmed member gets the new address.
         vals[0] = pConfirmedEMail;

         // Update the subscriber
         boolean theSubscriberWasPreviouslyConfirmed;

         try
         {
            // Change the address
            theSubscriberWasPreviouslyConfirmed =
               updateMember(
                  pSubscriberSeqNo, vals,
                  ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE, false, cg.mConn).mWasAlreadyConfirmed;
         }
         catch (HostedUtil.ZXAddressOnSuppressionListException esuppr)
         {
            // Can't update the subscriber because the e-mail address is present in the suppression list;
            // delete the pending confirmation record anyway and commit that.
            PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(pConfirmationKey, cg.mConn);
            cg.commit();

            // Re-throw
            throw esuppr;
         }
         catch (HostedUtil.ZXAddressAlreadyInContainer eExcept)
         {
            // The address belonging to another member at this point is treated as an internal
            // error.
            throw new InternalServerException("Error confirming subscriber", eExcept);
         }

         // Logging and notification
         if (theSubscriberWasPreviouslyConfirmed)
         {
            // Record change
            LUIMain.sChangeLogger.logAddressChange(
               new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADDRESS_CHANGE,
                   pUserAgent, pIPAddress), mSeqNo,
                  oldUEMail, pConfirmedEMail);

            // Safe to delete the confirmation entry now
            PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(pConfirmationKey, cg.mConn);
            cg.commit();

            // Enough, no more actions needed
            return new ZConfirmationResult(true);
         }

         // Log (including consents and values)
         LUIMain.sChangeLogger.log(
            new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD, pUserAgent, pIPAddress),
               mSeqNo, pConfirmedEMail);
         LUIMain.sChangeLogger.logConsent(
            new ZProfileChangeSourceDetails(pUserAgent, pIPAddress), this, pConfirmedEMail, vals);
         //---------------------

         // Adjust confirmed/unconfirmed counts before committing
         adjustUnconfirmedSubscriberCount(cg.mConn, -1);
         adjustConfirmedSubscriberCount(cg.mConn, +1);

         // Adjust confirmed/unconfirmed params for list
         Iterator<HostedListBase> lists = getHostedLists();
         Vector<HostedListBase> subscribedLists = new Vector<HostedListBase>();

         while(lists.hasNext())
         {
            HostedListBase hl = lists.next();

            // Each list holding a row for the subscriber moves one count from unconfirmed to
            // confirmed. A candidate in two lists thus changes four list counters besides the two
            // container counters.
            if (hl.subscriberRowExists(pSubscriberSeqNo, cg.mConn))
            {
               // Adjust list statistics
               hl.adjustConfirmedSubscriberCount(cg.mConn, +1);
               hl.adjustUnconfirmedSubscriberCount(cg.mConn, -1);

               // Log
               LUIMain.sChangeLogger.log(
                  new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD, pUserAgent, pIPAddress), mSeqNo,
                     hl.getmSeqNo(), pConfirmedEMail);
               LUIMain.sChangeLogger.logConsent(
                  new ZProfileChangeSourceDetails(pUserAgent, pIPAddress), hl, pConfirmedEMail,
                     () -> hl.getSubscriberValues(pSubscriberSeqNo, SubscriberValuesType.USER_ALL, mUserColumns, mCharset, getmOwner(), cg.mConn),
                     () -> 0
               );
               //------------------

               subscribedLists.add(hl);
            }
         }

         // Delete the requested confirmation entry
         PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(pConfirmationKey, cg.mConn);
         //----------

         SysDropInSubscribeURL.registerSubscribeEventAsync(pDropInUrl, pUserAgent, pIPAddress);

         // Now we can commit
         cg.commit();

         // v1 only - send some mails
         if (getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1)
         {
            // Under V1 production layout, each recipient list and then the container send their
            // welcome mails only after the commit, so a mail failure cannot undo the confirmation.
            for(HostedListBase hl : subscribedLists)
               if (hl instanceof HostedRecipientList)
                  ((HostedRecipientList)hl).sendLegacyV1LayoutWelcomeMail(pConfirmedEMail);
            sendLegacyV1LayoutWelcomeMail(pConfirmedEMail);
         }
         //----------

         return new ZConfirmationResult(false);
      }
      // Catch...
      catch(SQLException | ZXObjectStoreException eSQL)
      {
         throw new InternalServerException("Unable to confirm candidate or address change", eSQL);
      }

   }


   /**
    * Erases all the members in the db for this container and its Lists.
    * Must hold at least read lock on this.
    */
   public void deleteAllMembers(
      @NotNull
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      // Prepare change details and do main part

      ListContainerMemberModifyDetails lcmmd = null;

      // cg stays open for the deletion itself. A streaming connection, when the plugin needs one,
      // is used only to read the rows to delete and is released before any row is deleted.
      try(ConnectionGetter cg = new ConnectionGetter(pConn))   // Get connection for later activities
      {
         // Get connection for deleting
         Connection cUse = null;

         try
         {
            SystemDatabasePlugin sdbp = LUIMain.getMainDBPlugin();

            if (sdbp.isExtraConnectionRequiredForStreamingAccess())
            {
               cUse = LUIMain.getMainDBConnection();
               sdbp.prepareConnectionForStreamingAccess(cUse);
            }
            else
               cUse = cg.mConn;

            // Get details
            try(Sync.Lock lockv = Sync.getReadLock(this))
            {
               // Selects every subscriber through getTotalSubscribersWhereSQL. Null details mean
               // there is no table or modification is not allowed, and the method returns without
               // deleting.
               lcmmd = determineModifyDetails(getTotalSubscribersWhereSQL(), cUse);

               if (lcmmd == null)
                  return;
            }
            //-----------------
         }
         // Finally...
         finally
         {
            if (cUse != cg.mConn)
               try { LUIMain.releaseMainDBConnection(cUse); } catch (Exception eIgnore) {}
         }
         // End connection for deleting

         // Perform the actual deletion

         try(Sync.Lock lockv = Sync.getReadLock(this))
         {
            // Do deletion
            deleteMemberSet(lcmmd, pWriteableProgressReporter, cg.mConn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);

            // Now cleanup
            try(Sync.Lock lockWrite = getDatabaseWriteLock())
            {
               // Cleanup runs under the database write lock and drops the table when no list and
               // no subscriber remain. Otherwise every list cleans up after the deletions.
               cleanupAfterDelete(cg.mConn);
               cg.mConn.commit();
            }
         }
         //--------------------
      }
      finally
      {
         // The details are closed in finally, even after a failed deletion, and errors on close
         // are ignored.
         if (lcmmd != null)
            try { lcmmd.close(); } catch (Exception eIgnore) {}
      }
   }

   /**
    * Ereases all the members in the db for this container and its Lists iff they
    * fullfill the filter condition.
    * Must hold at least read lock on this.
    *
    * @return The count of deleted members.
    */
   public long deleteFilteredMembers(
      String pWhereSubscriberTable, // containing "cont." - we go for all columns
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      // Prepare change details and do main part

      ListContainerMemberModifyDetails lcmmd = null;

      try(ConnectionGetter cg = new ConnectionGetter(pConn))   // Get connection for later activities
      {
         // Get connection for deleting
         Connection cUse = null;

         try
         {
            SystemDatabasePlugin sdbp = LUIMain.getMainDBPlugin();

            if (sdbp.isExtraConnectionRequiredForStreamingAccess())
            {
               cUse = LUIMain.getMainDBConnection();
               sdbp.prepareConnectionForStreamingAccess(cUse);
            }
            else
               cUse = cg.mConn;

            // Get details
            lcmmd = determineModifyDetails(pWhereSubscriberTable, cUse);

            // determineModifyDetails took the read lock itself. A null result returns 0 without
            // deleting. The where clause has to use the cont alias, since getSubscriberAccessSQL
            // names the table cont.
            if (lcmmd == null)
               return 0;
            //-----------------
         }
         // Finally...
         finally
         {
            if (cUse != cg.mConn)
               try { LUIMain.releaseMainDBConnection(cUse); } catch (Exception eIgnore) {}
         }
         // End connection for deleting

         // Perform the actual deletion

         try(Sync.Lock lockv = Sync.getReadLock(this))
         {
            // Do deletion
            long cDel = deleteMemberSet(lcmmd, pWriteableProgressReporter, cg.mConn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);

            // Now cleanup
            try(Sync.Lock lockWrite = getDatabaseWriteLock())
            {
               cleanupAfterDelete(cg.mConn);
               cg.mConn.commit();
            }

            // The count comes from deleteMemberSet, which stops early on an abort, so it can be
            // smaller than the number of rows selected.
            return cDel;
         }
         //--------------------
      }
      finally
      {
         if (lcmmd != null)
            try { lcmmd.close(); } catch (Exception eIgnore) {}
      }
   }

   /**
    * Ereases all the members obtained from the iterator in the db for this container and its Lists.
    * Must hold at least read lock on this.
    */
   public void deleteFilteredMembers(
      HostedRecipientsIterator pIterator,
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      // Prepare change details and do main part

      ListContainerMemberModifyDetails lcmmd = null;

      try(ConnectionGetter cg = new ConnectionGetter(pConn))   // Get connection for later activities
      {
         // Get details
         lcmmd = determineModifyDetails(pIterator);

         // Process

         if (lcmmd != null)
         {
            // The iterator supplies the rows directly, so no streaming connection is needed to
            // read them.
            try(Sync.Lock lockv = Sync.getReadLock(this))
            {
               // Do deletion
               deleteMemberSet(lcmmd, pWriteableProgressReporter, cg.mConn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);

               // Now cleanup
               try(Sync.Lock lockWrite = getDatabaseWriteLock())
               {
                  cleanupAfterDelete(cg.mConn);
                  cg.mConn.commit();
               }
            }
         }
         //--------------------
      }
      finally
      {
         if (lcmmd != null)
            try { lcmmd.close(); } catch (Exception eIgnore) {}
      }
   }


   /**
    * Erases a single, selected, member from the database
    * for this container and its lists.
    * Returns the count of deleted records.
    * Must hold at least read lock on this.
    *
    * @return Count of deleted members.
    */
   public long deleteSingleMember(long pSeqNo, ZSubscriptionChangeSourceDetails pZSubscriptionChangeSourceDetails)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      long      cDeleted;

      // Uses its own main connection. The member deletion is committed first, then cleanup runs
      // under the database write lock and is committed separately. A row that is already gone
      // gives 0.
      try(Connection conn = LUIMain.getMainDBConnection())
      {
         // Ask for currents
         ListContainerMemberModifyDetails.ZRowToModify z = determineRowToDelete(pSeqNo, conn);

         // If we are already deleted, return 0
         if (z == null)
            return 0;
         //--------

         // Delete
         cDeleted = deleteMember(z, conn, pZSubscriptionChangeSourceDetails);
         conn.commit();
         //---------

         // Now cleanup
         try(Sync.Lock lockWrite = getDatabaseWriteLock())
         {
            cleanupAfterDelete(conn);
            conn.commit();
         }
      }

      return cDeleted;
   }

   /**
    * Erases a single, selected, member from the database for this container and its lists.
    * Returns the count of deleted records.
    * Must hold at least read lock on this.
    * This method does NOT perform a *complete* cleanup of the containing database after a delete. For the
    * that, which you will want to do eventually, call ListContainer:cleanupAfterDelete().
    *
    * @return The count of deleted members.
    */
   public long deleteSingleMemberWithoutCleanup(
      long pSeqNo, Connection pConn, ZSubscriptionChangeSourceDetails pDeletionDetails)
   throws InternalServerException, SQLException, ZXObjectStoreException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      SubscribersOrMembersListSelectionState smlss = new SubscribersOrMembersListSelectionState();
      // A one-element selection reuses the selection-based modify details. deleteMemberSet commits
      // after its batch, so only the cleanup is left to the caller.
      smlss.setSubscriberSelected(pSeqNo);

      try(
         ListContainerMemberModifyDetails lmmd =
            determineModifyDetails(smlss, pConn))
      {
         if (lmmd == null)
            return 0; // Container is gone

         // Now, perform the actual deletion
         return deleteMemberSet(lmmd, null, pConn, pDeletionDetails);
      }
   }

   /**
    * Verifies that a certain subscriber is subscribed to any list
    * inside this container.
    */
   public boolean isSubscribedToAnyList(long pSubscriberSeqNo, Connection pConn)
         throws InternalServerException, SQLException
   {
      assert Sync.hasLock(this);

      // Stops at the first list that reports the subscriber, looking only at the lists without
      // name duplicates.
      Iterator i = mHostedListCache.getListsIgnoreNameDuplicates();

      while (i.hasNext())
         if (((HostedListBase)i.next()).isSubscribed(pSubscriberSeqNo, pConn))
            return true;

      return false;
   }


   /**
    * Returns true if there is at least one list
    * inside this container that has a consent field.
    */
   public boolean hasListWithConsentField() throws InternalServerException
   {
      try(Sync.Lock lockRead = Sync.getReadLock(this))
      {
         Iterator<HostedListBase> i = mHostedListCache.getListsIgnoreNameDuplicates();

         while(i.hasNext())
            if (i.next().hasConsentField())
               return true;
      }

      return false;
   }


   /**
    * Determines a single record in the DB to be deleted.
    * If the record to delete disappeared in the meantime (like someone is doing some deletions)
    * null is returned.
    * Must hold at least read lock on this.
    *
    */
   public ListContainerMemberModifyDetails.ZRowToModify determineRowToDelete(
      long pSelectedMemberSeqNo, Connection pConn)
   throws InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      // First check - if the table doesn't exist, nobody can be subscribed,
      // hence we don't need to start.
      // Second check - if the modify details are not available
      if (!ismTableCreated() ||
         isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
         return null;

      // Query the single record by its seqNo

      String colset = "cont."+getSeqNoColumnName()+", cont."+getUEMailColumnName()
         +", cont."+getSubscribeTimeColumnName()+", cont."+getSubscriptionChangeSourceColumnName();
      // The seqNo is a long, so the concatenated condition contains only digits. For example, 57
      // gives cont.<seqNo column>=57.
      String where = "cont."+getSeqNoColumnName()+"="+pSelectedMemberSeqNo;

      // Execute
      try(Statement smt = pConn.createStatement())
      {
         ResultSet rdel = smt.executeQuery(getSubscriberAccessSQL(colset, where));

         if (rdel.next())
         {
            String changeSourceStr = rdel.getString(4);
            SubscriptionChangeSource cs =
               Util.safeValueOf(SubscriptionChangeSource.class, changeSourceStr);

            // The row holds the seqNo, the address decoded with the container charset, the
            // subscribe time and the change source, in the order of the selected columns.
            return
               new ListContainerMemberModifyDetails.ZRowToModify(
                  rdel.getLong(1), DBUtil.getStringCharsetSafe(rdel, 2, getmCharset()), rdel.getLong(3), cs);
         }
      }
      catch(SQLException eExcept)
      {
         throw new InternalServerException("Unable to determine row for deletion", eExcept);
      }

      // Fall through
      return null;
   }

   /**
    * Returns the ListContainerMemberModifyDetails for the container as a whole,
    * if the modifying operation is allowed. If not allowed, null is returned.
    * Must hold at least *readlock* on this.
    */
   public ListContainerMemberModifyDetails determineModifyDetails(String pWhereClause, Connection pConn)
   throws InternalServerException
   {
      try(Sync.Lock lockv = Sync.getReadLock(this))
      {
         // First check - if the table doesn't exist, nobody can be subscribed,
         // hence we don't need to start.
         // Second check - if the modify details are not available
         if (!ismTableCreated() ||
            isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE))
            return null;

         // Build the SQL set query string for the members to modify

         String colset = "cont."+getSeqNoColumnName()+",cont."+getUEMailColumnName()+",cont."+getSubscribeTimeColumnName()
            +",cont."+getSubscriptionChangeSourceColumnName();
         // These four columns are what each ZRowToModify needs. The condition may also refer to
         // joined lookup tables when getSubscriberAccessSQL builds a join.
         String sqlGetSet = getSubscriberAccessSQL(colset, pWhereClause);

         return
            new ListContainerMemberModifyDetails(pConn, sqlGetSet, mCharset, mUserColumns, null);
      }
   }

   /**
    * Returns the ListContainerMemberModifyDetails for the container as a whole,
    * if the modifying operation is allowed. If not allowed, null is returned.
    * Must hold at least *readlock* on this.
    */
   protected ListContainerMemberModifyDetails determineModifyDetails(
      HostedRecipientsIterator pIterator)
   throws InternalServerException
   {
      try(Sync.Lock lockv = Sync.getReadLock(this))
      {
         // First check - if the table doesn't exist, nobody can be subscribed,
         // hence we don't need to start.
         // Second check - if the modify details are not available
         if (!ismTableCreated() ||
            isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE))
            return null;

         // Go
         return
            new ListContainerMemberModifyDetails(pIterator, mUserColumns, null);
         //----
      }
   }

   /**
    * Returns the ListContainerMemberModifyDetails for the container as a whole,
    * if the modifying operation is allowed. If not allowed, null is returned.
    * Must hold at least *readlock* on this.
    */
   public ListContainerMemberModifyDetails determineModifyDetails(
      SubscribersOrMembersListSelectionState pSubscribersListSelectionState, Connection pConn)
   throws InternalServerException
   {
      try(Sync.Lock lockv = Sync.getReadLock(this))
      {
         // First check - if the table doesn't exist, nobody can be subscribed,
         // hence we don't need to start.
         // Second check - if the modify details are not available
         if (!ismTableCreated() ||
            isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE))
            return null;

         // Build the SQL set query string for the selected members

         // Get string of selected members
         StringBuilder sbMemberNr = new StringBuilder("cont."+getSeqNoColumnName());
         // Builds 'cont.<seqNo column> in (…)' from the selected seqNos, so 3, 8 and 12 give 'in
         // (3,8,12)'. The query goes straight to the table, without lookup joins.
         sbMemberNr.append(" in (");
         sbMemberNr.append(Util.collectionToSeparatedList(pSubscribersListSelectionState.getSelectedSubscriberSeqNos(false), ","));
         sbMemberNr.append(')');

         // Go
         String sqlGetSet = "select cont."+getSeqNoColumnName()+",cont."+getUEMailColumnName()+",cont."+getSubscribeTimeColumnName()
            +",cont."+getSubscriptionChangeSourceColumnName()+" from "+mTableWrapper.getmDatabaseTable().getName()+" cont where "+sbMemberNr+"";

         return
            new ListContainerMemberModifyDetails(pConn, sqlGetSet, mCharset, mUserColumns, null);
      }
   }


   /**
    * Deletes all rows in the ZListContainerMemberModifyDetails. Abandons the deletion if at some point
    * an abandon condition occurs.
    * Must hold at least read lock on this.
    * @return Count of deleted members.
    */
   public long deleteMemberSet(ListContainerMemberModifyDetails pListContainerMemberModifyDetails,
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn, ZSubscriptionChangeSourceDetails pDeletionDetails)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      long      cDeleted = 0;

      // Prepare delete statements for the duration of the deletion
      try(HostedObjectBase.ZStatementsForDelete sd = prepareDeleteStatements(pConn))
      {
         try
         {
            // A start line is logged only when more than one row is to be deleted.
            if (pListContainerMemberModifyDetails.getmTotalRows() > 1)
               LUIMain.sLogger.log(this, "Deleting "+pListContainerMemberModifyDetails.getmTotalRows()+" current members from dataset");

            // Do the loop
            SubscriberModifyDetails.RowsToModifyIterator rti = pListContainerMemberModifyDetails.iterator();
            // cDeleted counts actual deletions, because deleteMember returns 0 for rows already
            // gone or when it aborts, while cDeletedStati counts rows visited.
            int      cDeletedStati = 0;

            // Each outer pass takes both locks, deletes up to 1000 rows, commits in finally and
            // yields, so other threads can lock the container between batches. For example, 2500
            // rows take passes of 1000, 1000 and 500.
            deleteLoop:
            while(rti.hasNext())
            {
               // Redo once for each microscopic period
               try(Sync.Lock lockv = Sync.getReadLock(this); Sync.Lock lockWrite = getDatabaseWriteLock())
               {
                  // Get the object
                  try
                  {
                     // Process 1000 all at once
                     for(int i = 0; rti.hasNext() && (i < 1000); ) // Part 2 of for loop in loop body
                     {
                        // See if we are still not to be modified
                        if (isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
                        {
                           LUIMain.sLogger.log(this, "Aborting member deletion after "+cDeleted+" members have been deleted");
                           break deleteLoop;
                        }

                        // Delete single row
                        cDeleted +=
                           deleteMember((ListContainerMemberModifyDetails.ZRowToModify)rti.next(), pConn, pDeletionDetails, sd);

                        // Set progress as we go
                        if (pWriteableProgressReporter != null)
                           pWriteableProgressReporter.setProgress(rti.getProgress());
                        //----

                        // Display a status that things are *NOT* stuck every 10,000 records
                        cDeletedStati++;
                        // A progress line is logged every 10000 rows visited.
                        if ((cDeletedStati % 10000) == 0)
                           LUIMain.sLogger.log(this, "Processed "+cDeletedStati+" records during bulk delete, more to process. Please be patient...");
                        //-------------------------

                        // Go to next record
                        i++;
                     }
                  }
                  finally
                  {
                     // Commit all the deletion stuff at regular intervals
                     pConn.commit();

                     // Report progress in a finally block so it gets executed at the end even if an abort was requested
                     if (pWriteableProgressReporter != null)
                        pWriteableProgressReporter.setProgress(rti.getProgress());
                     //----
                  }
               }

               // Some other treads can kick in here
               Thread.yield();
               //---------------
            }

            // Log
            if (cDeletedStati > 1)
               LUIMain.sLogger.log(this, "Processed "+cDeletedStati+" records during bulk deletion, done.");
            //------

            // Set complete
            if (pWriteableProgressReporter != null)
               pWriteableProgressReporter.setComplete();
            //----
         }
         catch (ExceptionAwareIterator.IteratorException eExcept)
         {
            throw new InternalServerException("Error deleting members", eExcept);
         }

      }

      // Finish
      return cDeleted;
   }

   /**
    * Deletes the row as indicated by the TRowToModify. Returns the count of deleted records.
    * Must hold at least read lock on this.
    *
    * @return Count of deleted members.
    */
   public long deleteMember(ListContainerMemberModifyDetails.ZRowToModify pRowToModify, Connection pConn, ZSubscriptionChangeSourceDetails pDeletionDetails)
   throws SQLException, InternalServerException
   {
      // Prepares delete statements for this single row. Bulk deletion prepares them once and
      // passes them to the four-argument form instead.
      try(HostedObjectBase.ZStatementsForDelete sd = prepareDeleteStatements(pConn))
      {
         return deleteMember(pRowToModify, pConn, pDeletionDetails, sd);
      }
   }

   /**
    * Deletes the row as indicated by the TRowToModify. Returns the count of deleted records.
    * Must hold at least read lock on this.
    *
    * @return Count of deleted members.
    */
   public long deleteMember(ListContainerMemberModifyDetails.ZRowToModify pRowToModify, Connection pConn,
      ZSubscriptionChangeSourceDetails pDeletionDetails, HostedObjectBase.ZStatementsForDelete pZStatementsForDelete)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      int      iSeqNo = Integer.parseInt(mSeqNo);

      // See if we are still not to be modified
      if (isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
         return 0;
      //----

      //
      // Delete ourself from all pending DOI confirmations we might have
      PendingDoubleOptinConfirmationsTableTask.getInstance().deleteEntryForSubscriber(
         pRowToModify.mSubscriberSeqNo, mSeqNo, pConn);
      //

      // Remove the subscriber from all lists
      deleteSingleSubscriberFromAllLists(pRowToModify, pConn, pDeletionDetails);

      //
      // The actual delete
      HostedObjectBase.ZStatementsForDelete.DeleteResult dr = pZStatementsForDelete.performDelete(pRowToModify);
      //---------

      // If we didn't delete anything, get out
      if (dr == HostedObjectBase.ZStatementsForDelete.DeleteResult.WAS_ALREADY_DELETED)
         return 0;
      //----

      // Adjust unconfirmed/confirmed counters
      if (dr == HostedObjectBase.ZStatementsForDelete.DeleteResult.DELETED_CONFIRMED)
      {
         // Subscribe stats record, before adjusting the confirmed counter
         pZStatementsForDelete.insertSubscribeTimeStatsRecord(iSeqNo, pRowToModify, pDeletionDetails.mChangeSource, false);
         // A confirmed deletion records a subscribe-time statistics entry, decrements the
         // confirmed count and is logged. An unconfirmed one only decrements the unconfirmed
         // count. Either way the member's multi-value mappings are then dropped.
         adjustConfirmedSubscriberCount(pConn, -1);

         // Log
         LUIMain.sChangeLogger.log(
            pDeletionDetails, mSeqNo,
               pRowToModify.mUEMail);
      }
      else
         adjustUnconfirmedSubscriberCount(pConn, -1);

      // Delete multi-value mappings
      deleteMultiValueMappingsForSubscriber(pRowToModify.mSubscriberSeqNo, pConn);

      // Finally done
      return 1;
   }


   /**
    * Verifies that the hosted list or its container may not be modified
    * any longer. Reasons for this are: the found object were not complete,
    * access is blocked by a conversion, the object doesn't exist any longer
    * in the cache or the system is about to shut down.
    * The parameters govern under which circumstances to return true.
    */
   public boolean isMemberModifyToBeAborted(
         CompletionVerification pVerifyCompleteness, ConversionVerification pVerifyConversion)
      throws InternalServerException
   {
      // True when completeness is required and missing, or when a conversion blocks the container
      // or any list (NONE) or this object (LIST_ONLY). It is also true when the cache marks this
      // container deleted, and during shutdown.
      assert Sync.hasLock(this);

      // Determine
      if (
         (pVerifyCompleteness == CompletionVerification.YES && !isCompletelyDefined()) ||
         (pVerifyConversion == ConversionVerification.NONE && noAccessBecauseOfConversionOfContainerOrList()) ||
         (pVerifyConversion == ConversionVerification.LIST_ONLY && noAccessBecauseOfConversion()))
         return true;

      // Return bits and pieces
      return
         LUIMain.getListContainerCache().isEntryDeleted(null, this)
      || LUIMain.sShutdownInProgress;
   }


   /**
    * Cleans up the database and drops the table iff there are no lists
    * and the subscriber count is 0; otherwise cleans up all lists.
    */
   public void cleanupAfterDelete(Connection pConn)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      // Now drop the actual table and cleanup information in the DB
      // if it is empty, drop the table
      if (mTableCreated &&
         mHostedListCache.getListCount() == 0 &&
         getTotalSubscriberCount(pConn) == 0)
         dropTableAndCleanupDatabase(pConn, false);
      else
         cleanupAllListsAfterSubscriberDelete(pConn);
   }

   /**
    * Will cleanup the lists created in the DB
    */
   public void cleanupAllListsAfterSubscriberDelete(Connection pConn)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      Iterator listsIgnoreDup = getHostedLists();
      // Each list cleans up its own tables after subscriber rows were removed.
      while(listsIgnoreDup.hasNext())
         ((HostedListBase)listsIgnoreDup.next()).cleanupAfterSubscriberDelete(pConn);
   }

   /**
    * Drops the container table before the new columns take effect, then applies them. Created
    * LISTSERV list tables are dropped and recreated, since they hold the container's columns too.
    */
   public void prepareForSubsequentImportWithNewColumns(UserColumns pNewUserColumns) throws InternalServerException
   {
      // Drop the table *before* applying the new columns
      try
      {
         if (mTableCreated)
            dropTableAndCleanupDatabase(DummyConnection.GET_INTERNAL_CONNECTION, false);

         // Apply the new columns
         convertObjectNewUserColumns(pNewUserColumns);

         // The table of a list of the list server holds the dataset's columns too
         // (ListservListTableWrapper), so it is made anew with the new ones
         Iterator<HostedListBase> lists = getHostedLists();
         while (lists.hasNext())
         {
            HostedListBase list = lists.next();
            if (list instanceof HostedListservList && list.ismTableCreated())
            {
               list.dropTable(true);
               list.createTable(DummyConnection.GET_INTERNAL_CONNECTION);
            }
         }
      }
      catch(SQLException eExcept)
      {
         throw new InternalServerException("Error when applying new columns", eExcept);
      }
   }


	/**
	 * Thrown by changeMemberAndListservPassword when LISTSERV reports an error while setting the
	 * password.
	 */
	public static class UnableToChangeListservPasswordException extends Exception {
	}

	private void deleteSingleSubscriberFromAllLists(ListContainerMemberModifyDetails.ZRowToModify rowToModify, Connection connection, ZSubscriptionChangeSourceDetails sourceDetails) throws SQLException, InternalServerException {
		deleteSingleSubscriberFromListSet(rowToModify, getHostedLists(), connection, sourceDetails);
	}

	/**
	 * Removes the subscriber from each list in the iterator through one ConnectionGetter. The
	 * lists have to belong to this container, as the assertion checks.
	 */
	private void deleteSingleSubscriberFromListSet(ListContainerMemberModifyDetails.ZRowToModify rowToModify, Iterator<HostedListBase> lists, Connection connection, ZSubscriptionChangeSourceDetails sourceDetails) throws SQLException, InternalServerException {
		assert mTableCreated : "Table has not been created yet";
		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter cg = new ConnectionGetter(connection)) {
			while (lists.hasNext()) {
				HostedListBase list = lists.next();
				assert getHostedList(list.getmSeqNo()) == list;
				list.deleteSubscriber(rowToModify.mSubscriberSeqNo, cg.mConn, this, sourceDetails);
			}
			cg.commit();
		}
	}

	/**
	 * Only the digest of the password is stored.
	 */
	public void changeMemberPassword(long subscriberSeqNo, String password, Connection connection) throws HostedUtil.ZXSeqNoNotInContainer, SQLException, InternalServerException {
		changeMemberPasswordDigest(subscriberSeqNo, PasswordUtil.digestPassword(password), connection);
	}

	/**
	 * For a WA-linked container, the password is first set in LISTSERV for the real address, which
	 * comes from the pending confirmation for a candidate. An error there throws before the local
	 * digest changes.
	 */
	public void changeMemberAndListservPassword(long subscriberSeqNo, String password, Connection connection) throws HostedUtil.ZXSeqNoNotInContainer, SQLException, InternalServerException, UnableToChangeListservPasswordException {
		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter cg = new ConnectionGetter(connection)) {
			if (isLinkedToWA()) {
				Object[] subscriberValues = getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
				if (subscriberValues == null) {
					throw new HostedUtil.ZXSeqNoNotInContainer(subscriberSeqNo);
				}

				ListservConnection listservConnection = ScopeLevelListservConnector.getConnector(getmOwner()).getmListAdminConnection();

				String emailAddress = (String) subscriberValues[0];
				if (emailAddress.charAt(0) == '.') {
					// Address of a pending double opt-in subscriber is kept in the confirmations table
					emailAddress = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(subscriberSeqNo, mSeqNo, cg.mConn).mEMailAddress;
				}

				if (listservConnection.setListservPasswordForAddress(emailAddress, password, false) == ListservConnection.SetListservPasswordResult.ERROR) {
					throw new UnableToChangeListservPasswordException();
				}
			}

			changeMemberPasswordDigest(subscriberSeqNo, PasswordUtil.digestPassword(password), cg.mConn);
			cg.commit();
		}
	}

	/**
	 * Writes the digest into system slot 2 and leaves every other system column unchanged through
	 * Null.NULL. The user values are written back exactly as they were read.
	 */
	public void changeMemberPasswordDigest(long subscriberSeqNo, String passwordDigest, Connection connection) throws HostedUtil.ZXSeqNoNotInContainer, SQLException, InternalServerException {
		assert checkIfDatabaseWriteAllowed(this);
		assert mTableCreated : "Table has not been created yet";

		try (ConnectionGetter cg = new ConnectionGetter(connection)) {
			Object[] subscriberValues = getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
			if (subscriberValues == null) {
				throw new HostedUtil.ZXSeqNoNotInContainer(subscriberSeqNo);
			}

			// Only the password digest system column gets a value
			Object[] systemValues = new Object[mTableWrapper.getSystemColumns().length];
			systemValues[0] = Null.NULL;
			systemValues[1] = Null.NULL;
			systemValues[2] = passwordDigest;
			systemValues[3] = Null.NULL;
			systemValues[4] = Null.NULL;
			systemValues[5] = Null.NULL;
			systemValues[6] = Null.NULL;
			systemValues[7] = Null.NULL;

			mTableWrapper.updateSubscriberTableRow(getmCharset(), mUserColumns, subscriberValues, 0, systemValues, getSeqNoColumnName(), subscriberSeqNo, cg.mConn);
			cg.commit();
		}
	}
	
	/**
	 * Under V2 no templates are customizable, so null is returned. V1 returns all non-deprecated
	 * list templates except the two container templates, keeping either the one-step or the two
	 * step subscribe templates according to checkIfContainerRequiresTwoSteps.
	 */
	public EnumSet<TemplateKey> getCustomizableListPageTemplates() {
		if (this.getDraftLayoutVersion() == DefaultLayoutVersion.V2) {
			// New layout does not use templates, return null
			return null;
		}

		EnumSet<TemplateKey> templates = Util.nonDeprecatedConstants(
			EnumSet.complementOf(
				EnumSet.of(TemplateKey.SINGLE_LIST_CONTAINER_TEMPLATE, TemplateKey.CONTAINER_TEMPLATE)
			)
		);

		if (HostedUtil.checkIfContainerRequiresTwoSteps(this)) {
			templates.remove(TemplateKey.LIST_SUBSCRIBE_TEMPLATE);
		}
		else {
			templates.remove(TemplateKey.LIST_SUBSCRIBE_STEP1_TEMPLATE);
			templates.remove(TemplateKey.LIST_SUBSCRIBE_STEP2_TEMPLATE);
		}

		return templates;
	}

	/**
	 * Templates shown after a container page under V1. After login these are the profile and
	 * subscribe templates, one-step or two-step. After a password request it is the unsubscribe
	 * template, and otherwise null.
	 */
	public EnumSet<TemplateKey> getTemplatesToShowAfterDatasetPage(PageKey previousPage) {
		if (this.getDraftLayoutVersion() == DefaultLayoutVersion.V2) {
			// New layout does not use templates, return null
			return null;
		}

		if (previousPage == PageKey.LOGIN_PAGE) {
			if (HostedUtil.checkIfContainerRequiresTwoSteps(this)) {
				return EnumSet.of(
					TemplateKey.EDIT_LIST_PROFILE_TEMPLATE,
					TemplateKey.LIST_SUBSCRIBE_STEP1_TEMPLATE,
					TemplateKey.LIST_SUBSCRIBE_STEP2_TEMPLATE);
			}
			return EnumSet.of(
				TemplateKey.EDIT_LIST_PROFILE_TEMPLATE,
				TemplateKey.LIST_SUBSCRIBE_TEMPLATE);
		}

		if (previousPage == PageKey.REQUEST_PASSWORD_PAGE) {
			return EnumSet.of(TemplateKey.UNSUBSCRIBE_LIST_TEMPLATE);
		}

		return null;
	}

	

	public Collection<ListContainerNotificationMailType> getCustomizableNotificationMails() {

		DefaultLayoutVersion draftLayout = this.getDraftLayoutVersion();

		// A V1 single list site is the only case served from the single list set. V1 MULTIPLE
		// returns the member area mails without WELCOME_MAIL, and V2 returns them without
		// CONFIRM_MEMBER_AREA_JOIN.
		if (mMembershipAreaMode == MembershipAreaMode.MULTIPLE || draftLayout != DefaultLayoutVersion.V1) {

			// In multiple lists scenario and in New Layout all notification mails are used.
			// An exception is CONFIRM_MEMBER_AREA_JOIN in new layout and WELCOME_MAIL in old layout which is not used
			EnumSet<ListContainerNotificationMailType> multipleListsMails = MEMBERSHIP_AREA_NOTIFICATION_MAILS.clone();

			if (draftLayout == DefaultLayoutVersion.V2) {
				// Remove CONFIRM_MEMBER_AREA_JOIN as it is not used in V2
				multipleListsMails.remove(ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN);
			}
			else {
				// V1 - Remove WELCOME_MAIL as it is not used
				multipleListsMails.remove(ListContainerNotificationMailType.WELCOME_MAIL);
			}
			return multipleListsMails;
		}
		else {
			// Single list site => only single list notification mails are used
			return SINGLE_LIST_NOTIFICATION_MAILS.clone();
		}
	}

	public Iterator<PageKey> getCustomizablePages() {

		if (this.getDraftLayoutVersion() == DefaultLayoutVersion.V1) {

			// Layout 1.0 - iterate all pages returned by getSetOfCustomizablePages
			// Subscribe pages depend on whether the container requires two steps

			boolean containerRequiresTwoSteps = HostedUtil.checkIfContainerRequiresTwoSteps(this);

			EnumSet<PageKey> actualPages = EnumSet.noneOf(PageKey.class);

			EnumSet<PageKey> possiblePages = getSetOfCustomizablePages(mMembershipAreaMode != MembershipAreaMode.MULTIPLE);

			for (PageKey pageKey : Util.nonDeprecatedConstants(possiblePages)) {

				// A two-step container drops SUBSCRIBE_PAGE, and a one-step container drops both
				// step pages.
				if (containerRequiresTwoSteps && pageKey == PageKey.SUBSCRIBE_PAGE
					|| !containerRequiresTwoSteps && (pageKey == PageKey.SUBSCRIBE_PAGE_STEP1 || pageKey == PageKey.SUBSCRIBE_PAGE_STEP2)) {
					continue;
				}
				actualPages.add(pageKey);
			}
			return actualPages.iterator();
		}
		else {
			// Layout 2.0 - iterate all possible customizable pages except SUBSCRIBE_PAGE and SUBSCRIBE_PAGE_SINGLE_LIST

			EnumSet<PageKey> actualPages = EnumSet.noneOf(PageKey.class);

			EnumSet<PageKey> possiblePages = getSetOfCustomizablePages(false);

			for (PageKey pageKey : Util.nonDeprecatedConstants(possiblePages)) {

				if (pageKey != PageKey.SUBSCRIBE_PAGE && pageKey != PageKey.SUBSCRIBE_PAGE_SINGLE_LIST) {
					actualPages.add(pageKey);
				}
			}
			return actualPages.iterator();
		}
	}

	/**
	 * True if any page is hidden: the container is incomplete, in maintenance or closed for
	 * subscribers, or its subscribe pages are not public.
	 */
	public boolean hasNonPublicPages() throws InternalServerException {

		assert Sync.hasLock(this);

		return !isCompletelyDefined() ||
			noAccessBecauseOfMaintenance() ||
			!ismOpenForSubscribers() ||
			isSubscribePageNonPublic();
	}

	/**
	 * Incomplete containers expose no pages, and closed or maintenance ones only message and
	 * forward-to-friend pages. Otherwise all customizable pages are public, minus every subscribe
	 * page when those are not public.
	 */
	public EnumSet<PageKey> getPublicPages() throws InternalServerException {

		assert Sync.hasLock(this);

		if (!isCompletelyDefined()) {
			return EnumSet.noneOf(PageKey.class);
		}
		else if (!ismOpenForSubscribers() || noAccessBecauseOfMaintenance()) {
			return EnumSet.of(
				PageKey.MESSAGE_PAGE, PageKey.MESSAGE_PAGE_SINGLE_LIST,
				PageKey.FORWARD_TO_FRIEND_PAGE, PageKey.FORWARD_TO_FRIEND_PAGE_SINGLE_LIST
			);
		}
		else {
			EnumSet<PageKey> publicPages =
				Util.nonDeprecatedConstants(getSetOfCustomizablePages());
			if (isSubscribePageNonPublic()) {
				publicPages.removeAll(
					EnumSet.of(
						PageKey.SUBSCRIBE_PAGE_STEP1,
						PageKey.SUBSCRIBE_PAGE_STEP2,
						PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST,
						PageKey.SUBSCRIBE_PAGE_STEP2_SINGLE_LIST,
						PageKey.SUBSCRIBE_PAGE,
						PageKey.SUBSCRIBE_PAGE_SINGLE_LIST
					)
				);
			}
			return publicPages;
		}
	}

	/**
	 * Subscribe pages are hidden when access is restricted to subscribed users, or under V1 for a
	 * non-SINGLE container that has a list with a consent field.
	 */
	public boolean isSubscribePageNonPublic()
		throws InternalServerException {

		return
			ismRestrictedToSubscribedUsers() ||
				(
					getDraftLayoutVersion() == DefaultLayoutVersion.V1
						&&
						getMembershipAreaMode() != MembershipAreaMode.SINGLE
						&&
						hasListWithConsentField()
				);
	}

	private EnumSet<PageKey> getSetOfCustomizablePages() {
		if (getDraftLayoutVersion() == DefaultLayoutVersion.V1) {
			return getSetOfCustomizablePages(
				mMembershipAreaMode != MembershipAreaMode.MULTIPLE
			);
		}
		else {
			return getSetOfCustomizablePages(false); // New layout does not use single list pages
		}
	}

	/**
	 * Single list sites get the single list range. Other sites get the membership area pages minus
	 * quick access, default profile fields, linked list subscribe, both quick unsubscribe pages,
	 * unsubscribe confirmation and unsubscribe list.
	 */
	private EnumSet<PageKey> getSetOfCustomizablePages(boolean forSingleListSite) {

		if (forSingleListSite) {
			return SINGLE_LIST_ACCESS_PAGES.clone();
		}
		else {

			EnumSet<PageKey> pagesRemovedFromContainer = EnumSet.of(PageKey.QUICK_ACCESS_PAGE,
				PageKey.DEFAULT_LIST_PROFILE_FIELDS_PAGE,
				PageKey.SUBSCRIBE_LINKED_LIST_PAGE,
				PageKey.QUICK_UNSUBSCRIBE_PAGE,
				PageKey.QUICK_UNSUBSCRIBE_PAGE_SINGLE_LIST,
				PageKey.UNSUBSCRIBE_CONFIRMATION_PAGE
			);
			pagesRemovedFromContainer.add(PageKey.UNSUBSCRIBE_LIST_PAGE);
			EnumSet<PageKey> pagesToShow = MEMBERSHIP_AREA_ACCESS_PAGES.clone();
			pagesToShow.removeAll(pagesRemovedFromContainer);
			return pagesToShow;
		}
	}

	/**
	 * Pages active for the draft layout. V1 keeps one-step or two-step subscribe pages according
	 * to the container, V2 drops the plain subscribe pages, and the LISTSERV password page is
	 * always removed.
	 */
	public Iterator<PageKey> getActiveCustomizablePages() {

		try (Sync.Lock lock = Sync.getReadLock(this)) {

			EnumSet<PageKey> pgs = Util.nonDeprecatedConstants(getSetOfCustomizablePages());
			if (getDraftLayoutVersion() == DefaultLayoutVersion.V1) {
				if (HostedUtil.checkIfContainerRequiresTwoSteps(this)) {
					pgs.remove(PageKey.SUBSCRIBE_PAGE);
					pgs.remove(PageKey.SUBSCRIBE_PAGE_SINGLE_LIST);
				}
				else {
					pgs.remove(PageKey.SUBSCRIBE_PAGE_STEP1);
					pgs.remove(PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST);
					pgs.remove(PageKey.SUBSCRIBE_PAGE_STEP2);
					pgs.remove(PageKey.SUBSCRIBE_PAGE_STEP2_SINGLE_LIST);
				}
			}
			else {
				pgs.remove(PageKey.SUBSCRIBE_PAGE);
				pgs.remove(PageKey.SUBSCRIBE_PAGE_SINGLE_LIST);
			}
			pgs.remove(PageKey.LISTSERV_PASSWORD_PAGE);
			return pgs.iterator();
		}
	}

	/**
	 * The page body version defaults to PRODUCTION and the outer template version to the body
	 * version. The JSP name is the last path segment, so '/x/y/login.jsp' gives 'login.jsp', or
	 * 'sl/login.jsp' for a non-MULTIPLE container when both layers use V1.
	 */
	public String getSubscriberPagesTemplate(TemplatePart part, CustomizationId customizationID, HttpServletRequest request) throws InternalServerException {
		CustomizationVersion customizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(request);
		if (customizationVersion == null) {
			customizationVersion = CustomizationVersion.PRODUCTION;
		}
		CustomizationVersion outerCustomizationVersion = LayoutCustomization.getOuterTemplateCustomizationVersion(request);
		if (outerCustomizationVersion == null) {
			outerCustomizationVersion = customizationVersion;
		}

		try (Sync.Lock lock = Sync.getReadLock(this)) {
			String pageURL = request.getRequestURI();
			String jspPage = pageURL.substring(pageURL.lastIndexOf('/') + 1);
			if (this.mMembershipAreaMode != MembershipAreaMode.MULTIPLE) {
				if (this.getDefaultLayoutVersion(true) == DefaultLayoutVersion.V1
					&& this.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1) { // Only for old layout - for the new one stay the same

					// In single list mode the old layout uses the single list versions of the pages, marked by the sl prefix

					jspPage = "sl/" + jspPage;
				}
			}
			return this.getSubscriberPagesTemplateForJSP(request, jspPage, customizationID, part, outerCustomizationVersion);
		}
	}

	/**
	 * Resolves a template part in order: the list's own layout when a group page is shown for a
	 * list, then the member area customization, then the system default template. The result has
	 * any enclosing paragraph tag stripped.
	 */
	public String getSubscriberPagesTemplateForJSP(HttpServletRequest request, String jspPage, CustomizationId customizationID, TemplatePart part, CustomizationVersion outerCustomizationVersion) throws InternalServerException {

		try (Sync.Lock lock = Sync.getReadLock(this)) {
			String htmlText = null;

			ListLayoutCustomization customization = null;

			if (mMembershipAreaMode == MembershipAreaMode.MULTIPLE) {
				if (customizationID != null && customizationID.mObjectType == CustomizationId.ObjectType.HOSTED_LIST) {
					HostedListBase list = this.getList(customizationID);
					if (list != null) {
						customization = list.getmListPagesLayout();
					}
				}
			}
		
			// Two-step page keys are used in customization mode and under V2. Under V1 the
			// container setting decides, and the default container always uses one-step keys.
			boolean showAsTwoStepPages;
			if (DisplayPageAction.getCustomizationStatus(request) != null) {

				showAsTwoStepPages = true;
			}
			else if (this.getDefaultLayoutVersion(outerCustomizationVersion) == DefaultLayoutVersion.V2) {

				showAsTwoStepPages = true; // V2 always uses the two-step page keys
			}
			else if (this != ListContainerBaseAction.DEFAULT_CONTAINER) {

				showAsTwoStepPages = HostedUtil.checkIfContainerRequiresTwoSteps(this);
			}
			else {

				// The default container does not check its configured lists

				showAsTwoStepPages = false;
			}

			if (null != customization) {
				htmlText = customization.getPageTemplatePart(PageKey.byJspPage(jspPage, showAsTwoStepPages), outerCustomizationVersion, part);
			}

			if (null == htmlText) {
				if (mMemberAreaCustomization != null) {
					htmlText = mMemberAreaCustomization.getPageTemplatePart(PageKey.byJspPage(jspPage, showAsTwoStepPages),
						outerCustomizationVersion,
						part,
						request.getParameter("lPT") != null || customizationID != null,
						mMembershipAreaMode != MembershipAreaMode.MULTIPLE, // single list mode
						getDefaultLayoutVersion(outerCustomizationVersion));
				}

				if (null == htmlText) {
					htmlText = getDefaultTemplatePart(outerCustomizationVersion, request, part);
				}
			}

			return part.stripEnclosingParagraphTag(htmlText);
		}
	}

	/**
	 * HEADER gives the part before the body placeholder, and any other part the part after it.
	 */
	public String getDefaultTemplatePart(CustomizationVersion outerCustomizationVersion, HttpServletRequest request, TemplatePart part) throws InternalServerException {
		String[] parts = getDefaultTemplateParts(outerCustomizationVersion, request);
		return part == TemplatePart.HEADER ? parts[0] : parts[1];
	}

	/**
	 * Splits the master template at '{{maestro:body}}' into header and footer. The customized
	 * template is used unless the request asks to ignore customization, in which case the CURRENT
	 * system default is used for comparison. Missing or misplaced delimiters end in an Error.
	 */
	public String[] getDefaultTemplateParts(CustomizationVersion customizationVersion, HttpServletRequest request) throws InternalServerException {
		boolean forVersionsComparison = request.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION) != null;
		try {
			
			if (!forVersionsComparison && this.mMemberAreaCustomization != null) {

				PageLayout layout = this.mMemberAreaCustomization.getTemplate(this.getMasterPageTemplateKey(customizationVersion), customizationVersion);
				if (layout != null) {
					return Util.splitAtDelim(layout.getmInnerBody(), "{{maestro:body}}");
				}
			}

			return Util.splitAtDelim(
				this.getSystemDefaultTemplate(forVersionsComparison ? DefaultLayoutVersion.CURRENT :
					this.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(request)), request),
				"{{maestro:body}}"
			);
		}
		catch (Util.MissingOrMisplacedDelimitersException x) {
			throw new Error(x);
		}
	}

	public TemplateKey getMasterPageTemplateKey(CustomizationVersion customizationVersion) {
		return getMasterPageTemplateKey(
			this.getDefaultLayoutVersion(customizationVersion),
			this.mMembershipAreaMode != MembershipAreaMode.MULTIPLE);
	}

	/**
	 * V2 uses CONTAINER_TEMPLATE in every mode. V1 uses the single list container template for a
	 * non-MULTIPLE container.
	 */
	public static TemplateKey getMasterPageTemplateKey(DefaultLayoutVersion layoutVersion, boolean singleListMode) {
		return layoutVersion == DefaultLayoutVersion.V2 ?
			TemplateKey.CONTAINER_TEMPLATE : // V2 uses a common template for single list and multiple lists modes

			(singleListMode ?
				TemplateKey.SINGLE_LIST_CONTAINER_TEMPLATE
				: TemplateKey.CONTAINER_TEMPLATE);
	}

	@NotNull
	public PageStyleColors getPagesColors(CustomizationVersion version) {
		return getPagesColors(version, false);
	}

	/**
	 * Returns the customized page colors unless the system default is forced or no colors are
	 * customized, so the result is never null.
	 */
	@NotNull
	public PageStyleColors getPagesColors(CustomizationVersion version, boolean forceUseSystemDefault) {

		PageStyleColors pagesColors = null;
		if (this.mMemberAreaCustomization != null && !forceUseSystemDefault) {
			pagesColors = this.mMemberAreaCustomization.getStyles().getPagesColors(version);
		}

		if (pagesColors == null) {
			pagesColors = CustomizationStyles.getDefaultColors();
		}
		return pagesColors;
	}

	/**
	 * Same fallback for mails, without a force flag: customized mail colors or the default colors.
	 */
	@NotNull
	public PageStyleColors getNotificationMailsColors(CustomizationVersion version) {

		PageStyleColors mailColors = null;
		if (this.mMemberAreaCustomization != null) {
			mailColors = this.mMemberAreaCustomization.getStyles().getNotificationMailsColors(version);
		}

		if (mailColors == null) {
			mailColors = CustomizationStyles.getDefaultColors();
		}
		return mailColors;
	}

	@NotNull
	public ZFontInfo getPagesBaseFont(CustomizationVersion version) {
		return this.getPagesBaseFont(version, false);
	}

	/**
	 * Returns the customized base font unless the system default is forced or none is set. The
	 * mail and web font getters below fall back the same way.
	 */
	@NotNull
	public ZFontInfo getPagesBaseFont(CustomizationVersion version, boolean forceUseSystemDefault) {

		ZFontInfo pagesFont = null;
		if (this.mMemberAreaCustomization != null && !forceUseSystemDefault) {
			pagesFont = this.mMemberAreaCustomization.getStyles().getPagesBaseFont(version);
		}

		if (pagesFont == null) {
			pagesFont = CustomizationStyles.DEFAULT_BASE_FONT;
		}
		return pagesFont;
	}

	@NotNull
	public ZFontInfo getNotificationMailsBaseFont(CustomizationVersion version) {

		ZFontInfo mailFont = null;
		if (this.mMemberAreaCustomization != null) {
			mailFont = this.mMemberAreaCustomization.getStyles().getNotificationMailsBaseFont(version);
		}

		if (mailFont == null) {
			mailFont = CustomizationStyles.DEFAULT_BASE_FONT;
		}
		return mailFont;
	}

	@NotNull
	public FontList getPagesWebFonts(CustomizationVersion version) {

		FontList pagesFonts = null;
		if (this.mMemberAreaCustomization != null) {
			pagesFonts = this.mMemberAreaCustomization.getStyles().getPagesWebFonts(version);
		}

		if (pagesFonts == null) {
			pagesFonts = CustomizationStyles.DEFAULT_WEB_FONTS;
		}
		return pagesFonts;
	}

	@NotNull
	public FontList getNotificationMailsWebFonts(CustomizationVersion version) {

		FontList mailFonts = null;
		if (this.mMemberAreaCustomization != null) {
			mailFonts = this.mMemberAreaCustomization.getStyles().getNotificationMailsWebFonts(version);
		}

		if (mailFonts == null) {
			mailFonts = CustomizationStyles.DEFAULT_WEB_FONTS;
		}
		return mailFonts;
	}

    /**
     * Thrown by the public verifyPassword when LISTSERV cannot be reached to check a password.
     */
    public static class UnableToVerifyPasswordException extends Exception {
    }

    /**
     * Returns the default notification mail template for this membership area.
     *
     * @return the default notification mail template for this membership area.
     * @throws InternalServerException InternalServerException.
     */
    @NotNull
    public NotificationMailTemplate getSystemDefaultNotificationMailTemplate(boolean includeNew, HttpServletRequest request) throws InternalServerException {
        // Returning default value instead of a null-value

        try (Sync.Lock sl2 = Sync.getReadLock(this)) {
            // V1 builds its template inline. V2 renders the HTML and plain text JSPs, trims both
            // and marks the template as simple.
            DefaultLayoutVersion defaultLayoutVersion = getDefaultLayoutVersion(includeNew);
            if (defaultLayoutVersion == DefaultLayoutVersion.V1) {
                return getV1SystemDefaultNotificationMailTemplate();
            } else {
                String html = getSystemDefaultNotificationMailTemplateHTML(request);
                String plain = getSourceFromJSP("/V2/JSP/defaultSubscriberNotificationMailTemplatePlain.jsp", null, request);
                NotificationMailTemplate template = new NotificationMailTemplate(html.trim(), plain.trim());
                template.setSimpleMode(true);
                return template;
            }
        }
    }

    public NotificationMailTemplate getV1SystemDefaultNotificationMailTemplate() throws InternalServerException {
        try (Sync.Lock sl2 = Sync.getReadLock(this)) {
            // The logo image is placed before the body placeholder only when the scope has a
            // custom logo. The plain text part is just the body placeholder.
            final String htmlTemplate = CustomDesignUtil.isCustomLogoDefined(getmOwner())?
              "<html>\r\n" +
              "<body>\r\n" +
              "<img src=\"" + "{{maestro:logoURL}}" + "\">\r\n" +
              "{{maestro:body}}" + "\r\n" +
              "</body>\r\n" +
              "</html>" : "<html>\r\n" +
                                 "<body>\r\n" +
                                 "{{maestro:body}}" + "\r\n" +
                                 "</body>\r\n" +
                                 "</html>";
            return new NotificationMailTemplate(htmlTemplate, "{{maestro:body}}");
        }
    }

    public String getSystemDefaultNotificationMailTemplateHTML(HttpServletRequest request) throws InternalServerException {
        // Passes the logo flag when a custom logo exists, and shows contact fields only when none
        // of them is undefined. The JSP is rendered in the subscriber page locale.
        boolean hasLogo = CustomDesignUtil.isCustomLogoDefined(getmOwner());
        InternalJSPRequest.Parameters params = new InternalJSPRequest.Parameters();
        if (hasLogo) {
            params.put("logo", "true");
        }
        if (!LUIMain.getContactDataCache().isAnyContactFieldUndefined(getmOwner())) {
            params.put("showContactFields", "true");
        }
        return NetUtil.getResultFromJSP("/V2/JSP/defaultSubscriberNotificationMailTemplateHTML.jsp", params, IconTag.SVGWriter.SPRITE, HostedUtil.getSubscriberPageLocale(this), request, LUIMain.getListContext());
    }

    private String getSourceFromJSP(String s, InternalJSPRequest.Parameters params, HttpServletRequest request) throws InternalServerException {
        return NetUtil.getResultFromJSP(s, params, IconTag.SVGWriter.SPRITE, HostedUtil.getSubscriberPageLocale(this), request, LUIMain.getListContext());
    }

    /**
     * Returns the default subscriber pages template for this membership area.
     *
     * @return the default subscriber pages template for this membership area.
     * @throws InternalServerException InternalServerException.
     */
    public @NotNull String getSystemDefaultTemplate(DefaultLayoutVersion version, HttpServletRequest request) throws InternalServerException {
        // Returning default value instead of a null-value
        try (Sync.Lock sl2 = Sync.getReadLock(this)) {
            // The logo flag is passed only when the scope has a custom logo. V1 non-MULTIPLE
            // containers also pass singleList, so a V1 single list with a logo gets both. Every
            // other case renders the JSP without parameters.
            String res = null;
            String defaultJSPTemplate;
            CacheScope scope = getmOwner();
            InternalJSPRequest.Parameters params = new InternalJSPRequest.Parameters();
            params.put("logo", "true");
            if (version == DefaultLayoutVersion.V2) {
                defaultJSPTemplate = "/V2/JSP/defaultSubscriberPagesTemplate.jsp";
                if (CustomDesignUtil.isCustomLogoDefined(scope)) {
                    res = getSourceFromJSP(defaultJSPTemplate, params, request);
                    return res;
                }
            } else {

                defaultJSPTemplate = "/V1/JSP/defaultTemplate.jsp";
                if (mMembershipAreaMode == MembershipAreaMode.MULTIPLE) {
                    if (CustomDesignUtil.isCustomLogoDefined(scope)) {
                        res = getSourceFromJSP(defaultJSPTemplate, params, request);
                        return res;
                    }
                } else {
                    InternalJSPRequest.Parameters params1 = new InternalJSPRequest.Parameters();
                    params1.put("singleList", "true");
                    if (CustomDesignUtil.isCustomLogoDefined(scope)) {
                        params1.putAll(params);
                    }
                    res = getSourceFromJSP(defaultJSPTemplate, params1, request);
                    return res;
                }

            }
            res = getSourceFromJSP(defaultJSPTemplate, null, request);
            return res;
        }
    }

    /**
     * Returns the user defined subscriber pages template for this membership area
     * (if mMemberAreaCustomization == null then null is returned).
     *
     * @return the user defined subscriber pages template for this membership area.
     */
    public String getUserDefinedSubscriberPagesTemplate() {
        // The field is read once into a local, so the null check and the use see the same object.
        MemberAreaLayoutCustomization mMemberAreaCustomization = this.mMemberAreaCustomization;
        if (mMemberAreaCustomization == null) {
            return null;
        }
        PageLayout template = mMemberAreaCustomization.getTemplate(getMasterPageTemplateKey(CustomizationVersion.PRODUCTION), CustomizationVersion.PRODUCTION);
        return template == null ? null : template.getmInnerBody();
    }

    /**
     * Returns <code>true</code> if default subscriber pages template (with default layout)
     * is currently used as a user defined page template, otherwise <code>false</code>.
     * This template is used if
     * <code>mMemberAreaCustomization</code> == null
     * or if the production master page template of <code>mMemberAreaCustomization</code> == null.
     * In all other cases <code>false</code> is returned.
     *
     * @return <code>true</code> if default page template is currently used, otherwise <code>false</code>.
     */
    public boolean isDefaultSubscriberPagesTemplateUsed() {
        MemberAreaLayoutCustomization mMemberAreaCustomization = this.mMemberAreaCustomization;
        return mMemberAreaCustomization == null ||
                 mMemberAreaCustomization.getTemplate(getMasterPageTemplateKey(CustomizationVersion.PRODUCTION), CustomizationVersion.PRODUCTION) == null;
    }

    /**
     * Returns the seqNo on a match and -1 on a mismatch, an unknown address or a pending address
     * change. WA-linked containers whose owner has an interface link check against LISTSERV and
     * sync the digest, while others compare the stored digest.
     */
    public long verifyPassword(String emailAddress, String password, Connection con) throws SQLException, InternalServerException, UnableToVerifyPasswordException, HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer {
        try (Sync.Lock sl1 = Sync.getReadLock(this);
             Sync.Lock sl2 = getDatabaseWriteLock()) {
            if (isLinkedToWA() && WAAccessManager.isInterfaceLinkDefined(getmOwner())) {
               return verifyAndSyncListservPassword(emailAddress, password, con);
            }
            else {
                return verifyPassword(emailAddress, password, 2, con);
            }
        }
        catch(HostedUtil.ZXAddressNotInContainer | HostedUtil.ZXAddressAlreadyPendingForConfirmation e) {
            return -1;
        }
    }

    /**
     * Compares the given string with the plain value in system slot 3. The pending exception
     * cannot occur on this path, so it becomes an Error.
     */
    public long verifySystemPassword(String emailAddress, String systemPassword, Connection con) throws HostedUtil.ZXAddressNotInContainer, SQLException, InternalServerException {
        try {
            return verifyPassword(emailAddress, systemPassword, 3, con);
        }
        catch(HostedUtil.ZXAddressAlreadyPendingForConfirmation impossible) {
            throw new Error(impossible);
        }
    }
    /**
     * Checks if password matches password associated with given email address
     * or SEQUALS in SYSTEM_VALUES profile (depending on passwordIndex
     * argument) and returns subscriber ID of provided email address if matches
     * or -1 if password does not match.
     *
     * @param emailAddress  email address of subscriber to verify password for
     * @param password      password to be verified
     * @param passwordIndex field to check: 2 - PASSWORD field, 3 - SEQUALS in SYSTEM_VALUES profile
     * @param connection    connection to be utilised
     * @return if password match
     * @throws SQLException                                                  SQLException.
     * @throws HostedUtil.ZXAddressNotInContainer                            if emailAddress not exists in the container
     * @throws HostedUtil.ZXAddressAlreadyPendingForConfirmation             if
     *                                                                       <code>passwordIndex</code> = 2 and user trying to change password before confirmation.
     * @throws InternalServerException                                       if any underlying exception occurred that prevents further operation.
     */
    private long verifyPassword(String emailAddress, String password, int passwordIndex, Connection connection) throws HostedUtil.ZXAddressNotInContainer, HostedUtil.ZXAddressAlreadyPendingForConfirmation, SQLException, InternalServerException {
        assert passwordIndex == 2 || passwordIndex == 3 : "incorrect passwordIndex";
        try (ConnectionGetter cg = new ConnectionGetter(connection);
             Sync.Lock sl1 = Sync.getReadLock(this);
                 Sync.Lock sl2 = getDatabaseWriteLock()) {
            final ZMemberInfo mi = getMemberInfo(emailAddress, cg.mConn);
            if (mi.getSeqNo() == -1) {
                throw new HostedUtil.ZXAddressNotInContainer(emailAddress);
            }

            Object[] uc = getSubscriberValues(mi.getSeqNo(), SubscriberValuesType.SYSTEM, cg.mConn);
            if (passwordIndex == 2) {
                assert !isLinkedToWA() || !WAAccessManager.isInterfaceLinkDefined(getmOwner());
                // An unconfirmed lookup whose row address does not start with '.' is a confirmed
                // member with a pending address change, and is reported as pending. A candidate
                // row holding '.' is checked normally.
                if(!mi.mConfirmed && ((String)uc[1]).charAt(0) != '.') {
                    throw new HostedUtil.ZXAddressAlreadyPendingForConfirmation(emailAddress, mi.getSeqNo());
                }

                if (PasswordUtil.checkIfPasswordMatchesDigest(password, (String) uc[passwordIndex])) {
                    // A matching digest in a format that must be updated is rewritten from the
                    // plain password and committed at once.
                    if(PasswordUtil.mustUpdateDigest((String) uc[passwordIndex])) {
                        changeMemberPasswordAndCommit(mi.getSeqNo(), password, cg);
                    }
                    return mi.getSeqNo();
                }
            } else {
                // Slot 3 is compared as plain text, not as a digest.
                if (password.equals(uc[passwordIndex])) {
                    return mi.getSeqNo();
                }
            }
            return -1;
        }
    }

    /**
     * @param emailAddress email address of the subscriber to verify the password for.
     * @param password     password to be checked.
     * @param conn         connection to be utilised.
     * @return id of the user
     * @throws SQLException                                                        SQLException.
     * @throws InternalServerException                                             InternalServerException.
     * @throws HostedUtil.ZXAddressNotInContainer                                  if emailAddress is not found in the container
     * @throws UnableToVerifyPasswordException                                     when communication with LISTSERV failed
     * @throws HostedUtil.ZXAddressAlreadyPendingForConfirmation                   when user trying to change password before confirmation
     * @throws HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer         when there is a valid LISTSERV password for emailAddress but the address does not exist in container
     */
    private long verifyAndSyncListservPassword(String emailAddress, String password, Connection conn) throws SQLException, InternalServerException, HostedUtil.ZXAddressNotInContainer, UnableToVerifyPasswordException, HostedUtil.ZXAddressAlreadyPendingForConfirmation, HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer {
        assert checkIfDatabaseWriteAllowed(this);
        try (ConnectionGetter cg = new ConnectionGetter(conn)) {
            final ListservConnection listAdminConn = ScopeLevelListservConnector.getConnector(getmOwner()).getmListAdminConnection();
            try {
                final ListservConnection.ListservPasswordState backendPasswordState = listAdminConn.checkListservPasswordForAddress(emailAddress, password);
                // VALID and NO_PASSWORD continue, and any other answer returns -1. With VALID,
                // LISTSERV's check decides and the local digest is updated for passwords of at
                // least MIN_PASSWORD_LENGTH. With NO_PASSWORD the local digest decides, and a
                // matching password with legal characters is then set in LISTSERV.
                if (backendPasswordState == ListservConnection.ListservPasswordState.VALID
                        || backendPasswordState == ListservConnection.ListservPasswordState.NO_PASSWORD) {
                        final ZMemberInfo mi = getMemberInfo(emailAddress, cg.mConn);
                        if (mi.getSeqNo() == -1) {
                            if(backendPasswordState == ListservConnection.ListservPasswordState.VALID) {
                                throw new HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer(emailAddress);
                            }
                            // a subscriber without a LISTSERV password that is not found in the container
                            throw new HostedUtil.ZXAddressNotInContainer(emailAddress);
                        }
                        Object[] uc = getSubscriberValues(mi.getSeqNo(), SubscriberValuesType.SYSTEM, cg.mConn);

                        if (!mi.mConfirmed && ((String) uc[1]).charAt(0) != '.') {
                            throw new HostedUtil.ZXAddressAlreadyPendingForConfirmation(emailAddress, mi.getSeqNo());
                        }

                        if (backendPasswordState == ListservConnection.ListservPasswordState.VALID) {
                            if(password.length() >= MIN_PASSWORD_LENGTH) {
                                changeMemberPasswordAndCommit(mi.getSeqNo(), password, cg);
                            }
                        } else {
                            if (!PasswordUtil.checkIfPasswordMatchesDigest(password, (String) uc[2])) {
                                return -1;
                            }
                            if (PasswordUtil.mustUpdateDigest((String) uc[2])) {
                                changeMemberPasswordAndCommit(mi.getSeqNo(), password, cg);
                            }
                            // do not change backend password if it has illegal characters
                            if (ListservConnection.isPasswordWithLegalCharacters(password)) {
                                listAdminConn.setListservPasswordForAddress(emailAddress, password, false);
                            }
                        }
                        return mi.getSeqNo();
                }
            } catch (ListservConnection.LISTSERVCommunicationFailedException e) {
                throw new UnableToVerifyPasswordException();
            }
            return -1;
        }
    }

    /**
     * Writes and commits the new digest on the getter's own connection when it has one. Otherwise
     * it uses a fresh main connection that is released afterwards, so the caller's transaction is
     * not committed by this update.
     */
    private void changeMemberPasswordAndCommit(long seqNo, String password, ConnectionGetter cg) throws SQLException, InternalServerException {
        Connection c = null;
        try {
            try {
                c = cg.ismHasOwnConnection() ? cg.mConn : LUIMain.getMainDBConnection();
                changeMemberPassword(seqNo, password, c);
                c.commit();
            } catch (HostedUtil.ZXSeqNoNotInContainer impossible) {
                throw new Error(impossible);
            }
        } finally {
            if(!cg.ismHasOwnConnection()) {
                try {
                    LUIMain.releaseMainDBConnection(c);
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns hosted lists that belong with this object container.
     *
     * @return Iterator&lt;HostedListBase&gt;.
     * @throws InternalServerException InternalServerException.
     */
    public Iterator<HostedListBase> getHostedLists() throws InternalServerException {
        // The read lock covers only getting the iterator, so the iteration itself runs after the
        // lock is released.
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getListsIgnoreNameDuplicates();
        }
    }

    /**
     * Returns hosted lists including lists that belong to name duplicate group with this object container.
     *
     * @return Iterator&lt;HostedListBase&gt;.
     * @throws InternalServerException InternalServerException.
     */
    private Iterator<HostedListBase> getHostedListsIncludingNameDuplicates() throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getListsIncludingNameDuplicates();
        }
    }

    /**
     * Returns a Hosted object for the given hosted object ID
     * or null if there is no such object.
     *
     * @param hostedObjID hosted object ID
     * @return HostedObjectBase for the given hosted object ID
     * or null if there is no such object
     * @throws InternalServerException InternalServerException.
     */
    public @Nullable
    HostedListBase getHostedList(String hostedObjID) throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getList(hostedObjID);
        }
    }
    /**
     * Finds hosted list with matching list seq no and replaces it with new instance.
     *
     * @param listSeqNo SeqNo of hosted object ID
     * @param newList new hosted list instance
     * @throws InternalServerException InternalServerException.
     */
    public void replaceHostedList(String listSeqNo, HostedListBase newList) throws InternalServerException {
        try (Sync.Lock sl = Sync.getWriteLock(this)) {
            mHostedListCache.replace(listSeqNo, newList);
        }
    }

    /**
     * Returns hosted list with matching customization id if exists in this container.
     *
     * @param customizationId the customization id to check.
     * @return the hosted list with matching customization id or null if no matching list found.
     * @throws InternalServerException InternalServerException.
     */
    public HostedListBase getList(CustomizationId customizationId) throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getList(customizationId.mID);
        }
    }

    public int getHostedListsCount() throws InternalServerException {
        return mHostedListCache.getListCount();
    }

    /**
     * Adds the hosted list to the list of hosted lists.
     *
     * @param list a hosted list to add to the member area
     * @throws InternalServerException InternalServerException.
     */
    public void addHostedList(HostedListBase list) throws InternalServerException {
        // Creates the container table for the first list and adds the list. A non-MULTIPLE
        // container switches to MULTIPLE once it holds more than one list. On failure the list is
        // deleted again and the exception rethrown, and a failed delete is only logged.
        try {
            try (Sync.Lock sl = Sync.getWriteLock(this)) {
                if (!mTableCreated) {
                    createTable(DummyConnection.GET_INTERNAL_CONNECTION);
                }

                mHostedListCache.addListToCache(list);

                if (mMembershipAreaMode != MembershipAreaMode.MULTIPLE) {
                    if (getHostedListsCount() > 1) {
                        switchToMultiListMode();
                    }
                }
            }
        } catch (InternalServerException e) {
            try {
                list.delete(true);
            } catch (Exception ex) {
                LUIMain.sLogger.logAndNotify(list,"Unable to delete hosted list after add to container failed. Error during delete: " + Util.getStackTrace(ex));
            }
            throw e;
        }
    }

    /**
     * Checks if hosted list exists in the Container, and if so removes it.
     *
     * @param listSeqNo the id of the list to remove.
     * @param force <code>true</code> - operation is forced so it will not break when another operation is already in progress.
     * @return <code>true</code> if the list exist in the container and has been deleted.
     * @throws InternalServerException InternalServerException.
     */
    public boolean checkIfHostedListExistsAndDelete(String listSeqNo, boolean force, boolean removeObsoleteFiles) throws InternalServerException {
        // Deletes the list under the write lock. When no list and no subscriber remain, the
        // container table is dropped. In a non-MULTIPLE container with a customization, a deleted
        // list makes the single list pages adapt to LIST_FIELDS_CHANGED, and the container is
        // stored if any page changed.
        try (Sync.Lock sl = Sync.getWriteLock(this)) {
            boolean result = mHostedListCache.checkIfListExistsAndDelete(listSeqNo, force);

            try (Connection con = LUIMain.getMainDBConnection()){
                if(mHostedListCache.getListCount() == 0) {
                    long totalSubscriberCount = getTotalSubscriberCount(con);
                    if(totalSubscriberCount == 0L) {
                        dropTableAndCleanupDatabase(con, false);
                        con.commit();
                    }
                }
            }

            if (mMembershipAreaMode != MembershipAreaMode.MULTIPLE && result && mMemberAreaCustomization != null) {
                int res = mMemberAreaCustomization.preparePagesToAdaptStructureChange(HostedObjectChangeType.LIST_FIELDS_CHANGED, false,
                        getDefaultLayoutVersion(true), getDefaultLayoutVersion(false));
                if (res > 0) {
                    LUIMain.sLogger.log(this, getmOwner(), "Hosted list with seq no " + listSeqNo + " deleted, prepared " + res + " single list mode page layouts to adapt to changes");
                    store(getmOwner());
                }
            }
            return result;
        }
        catch(SQLException e) {
            throw new InternalServerException("Unable to delete hosted list " + listSeqNo, e);
        }
    }

    /**
     * Sets only the upload ID column of one container row and commits through the getter.
     */
    public void updateUploadIdForMember(long subscriberId, int uploadId, Connection connection) throws SQLException {
        assert mTableCreated : "Container table has not been created yet";
        assert checkIfDatabaseWriteAllowed(this);

        try (ConnectionGetter cg = new ConnectionGetter(connection)) {
            try (PreparedStatement updateStatement = cg.mConn.prepareStatement("update "+ mTableWrapper.getmDatabaseTable().getName() +
                                                                                        " set " + getUploadIDColumnName() + "=? where " + getSeqNoColumnName() + "=?")) {
                updateStatement.setInt(1, uploadId);
                updateStatement.setLong(2, subscriberId);
                updateStatement.executeUpdate();
                cg.commit();
            }
        }
    }

    /**
     * Same as updateUploadIdForMember, but on the list's own table, which must already exist.
     */
    public void updateUploadIdForSubscriber(HostedListBase hostedList, long subscriberId, int uploadId, Connection connection) throws SQLException, InternalServerException {
        assert mTableCreated : "Container table has not been created yet";
        assert getHostedList(hostedList.getmSeqNo()) == hostedList : "Not the same list";
        assert hostedList.ismTableCreated() : "List table has not been created yet";
        assert checkIfDatabaseWriteAllowed(this);

        try (ConnectionGetter cg = new ConnectionGetter(connection)) {
            try (PreparedStatement updateStatement = cg.mConn.prepareStatement("update "+ hostedList.getmTableWrapper().getmDatabaseTable().getName() +
                                                                                " set "+ hostedList.getUploadIDColumnName() +"=? where "+hostedList.getSeqNoColumnName()+"=?")) {
                updateStatement.setInt(1, uploadId);
                updateStatement.setLong(2, subscriberId);
                updateStatement.executeUpdate();
                cg.commit();
            }
        }
    }

    /**
     * Links a WA-linked container again to the new interface address without writing to WA, then
     * tells each LISTSERV list about the new connection. A link failure returns its message at
     * once, list errors are collected per list, and null means no problem.
     */
    public HUBRegistryProxy.ZContainerProblems notifyAboutChangedLISTSERVConnection(CacheScope cacheScope, String newWAInterfaceAddress) throws InternalServerException {
        try (Sync.Lock sl = Sync.getWriteLock(this)) {
            // set back link in the list container
            if(newWAInterfaceAddress != null && mWAInterfaceLink) {
                try {
                    ListContainerCache.setContainerLinkedToWaWithoutWritingToWa(newWAInterfaceAddress, this, true);
                }
                catch(ZXObjectStoreException e) {
                    return new HUBRegistryProxy.ZContainerProblems(e.getMessage());
                }
            }

            // notify lists
            Hashtable<HostedListBase, String> listErrors = null;
            for(Iterator<HostedListBase> it = getHostedLists(); it.hasNext();) {
                HostedListBase list = it.next();
                if(list instanceof HostedListservList) {
                    final HostedListservList listservList = (HostedListservList) list;
                    final String error = listservList.notifyAboutChangedLISTSERVConnection(cacheScope);
                    if(error != null) {
                        if(listErrors == null) {
                            listErrors = new Hashtable<>();
                        }
                        listErrors.put(list, error);
                    }
                }
            }

            return listErrors != null ? new HUBRegistryProxy.ZContainerProblems(listErrors) : null;
        }
    }

    @Override
    public String getSubscriberAccessSQL(String selectList, String selectCondition) throws InternalServerException {
        // With lookup joins, the database plugin builds the join. Otherwise it is a plain select
        // from the table aliased cont, with a where clause only for a non-empty condition, so
        // ('cont.X', null) gives 'select cont.X from <table> cont'.
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            if (getmJoinTree() != null) {
                return LUIMain.getMainDBPlugin().getJoin(selectList, getmJoinTree(), selectCondition);
            } else {
                StringBuilder sql = new StringBuilder();
                sql.append("select ").append(selectList).append(" from ").append(mTableWrapper.getmDatabaseTable().getName()).append(" cont");
                if (selectCondition != null && !selectCondition.isEmpty()) {
                    sql.append(" where ").append(selectCondition);
                }
                return sql.toString();
            }
        }
    }

    @Override
    public boolean isSubscriberStatisticsReportResultOutdated(long cacheEntryMemberSeqNo, long targetCacheEntrySeqNo, Connection conn) throws InternalServerException, SQLException {
        return isSubscriberStatisticsReportResultOutdated(HostedObjectType.LIST_CONTAINER, cacheEntryMemberSeqNo, targetCacheEntrySeqNo, conn);
    }

    @Override
    public String getConfirmedSubscribersWhereSQL() {
        return "(" + getTableAlias() + "." + getUEMailColumnName() + ">'" + ".9999999999999999999" + "')";
    }

    @Override
    public String getUnconfirmedSubscribersWhereSQL() {
        return "(" + getTableAlias() + "." + getUEMailColumnName() + "<='" + ".9999999999999999999" + "')";
    }

    /* Returns most advanced charset from all of the lists */
    public String getCommonCharset() throws InternalServerException {
       return getCommonCharset(null);
    }

    /* Returns most advanced charset from all of the lists, merged with listToJoin (if listToJoin param is not null)
       listToJoin list could be either new or already added
     */
    public String getCommonCharset(HostedListBase listToJoin) throws InternalServerException {
        // Starts from the container charset and widens it with the charset of each selection list
        // the columns use. ASCII lists change nothing, an ASCII result takes the list's charset,
        // and a non-ASCII list meeting a non-ASCII result gives UTF-8. The loop stops once UTF-8
        // is reached, and a LISTSERV list to join keeps the container charset.
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            if(listToJoin instanceof HostedListservList) {
                return mCharset;
            }

            final UserColumns userColumns = listToJoin == null ? mUserColumns : HostedUtil.joinUserColumns(listToJoin);

            String charset = mCharset;
            for(int i=0, n=userColumns.sizeOfAll(); !"UTF-8".equals(charset) && i<n; i++) {
                final SelectionListSource src = userColumns.getFromAll(i).getmSelectionListSource();
                if(src == null || src.getmSelectionListSeqNo() == null) {
                    continue;
                }

                final DBSelectionList list = LUIMain.getSelectionListCache().getEntry(getmOwner(), src.getmSelectionListSeqNo());
                if(list == null) {
                    continue;
                }

                final String listCharset = list.getmCharset();
                if("ASCII".equals(listCharset)) {
                    // do nothing
                }
                else if("ASCII".equals(charset)) {
                    charset = listCharset;
                }
                else {
                    // both listCharset and charset are not ASCII here
                    charset = "UTF-8";
                }
            }

            return charset;
        }
    }

    public boolean isLinkedToWA()
    {
        return this.mWAInterfaceLink;
    }

    public void setLinkedToWA(boolean linkedToWA)
    {
        try (
            Sync.Lock wl = Sync.getWriteLock(this);
        )
        {
            this.mWAInterfaceLink = linkedToWA;
        }
    }

    public boolean ismMailLimitEnabled()
    {
        return mMailLimitEnabled;
    }

    private void setmMailLimitEnabled(boolean aMailLimitEnabled)
    {
        assert Sync.hasWriteLock(this);
        mMailLimitEnabled = aMailLimitEnabled;
    }

    public int getmMailLimitMaximum()
    {
        return mMailLimitMaximum;
    }

    private void setmMailLimitMaximum(int aMailLimitMaximum)
    {
        assert Sync.hasWriteLock(this);
        mMailLimitMaximum = aMailLimitMaximum;
    }

    public int getmMailLimitDayCount()
    {
        return mMailLimitDayCount;
    }

    private void setmMailLimitDayCount(int aMailLimitDayCount)
    {
        assert Sync.hasWriteLock(this);
        mMailLimitDayCount = aMailLimitDayCount;
    }

    /**
     * Acts only when the container is currently linked and the flag is false. Production page
     * blocks are then reset, and member area layouts adapt to LINKED_TO_WA_CHANGED, with a store
     * if any changed. applyPublicWebsiteSettingsAndStore passes the new link state, so only
     * unlinking a linked container triggers this.
     */
    public void prepareForNewLinkedToWAState(boolean isInitialLoad)
        throws InternalServerException
    {
        try (
            Sync.Lock wl = Sync.getWriteLock(this);
        )
        {
            // only prepare when currently linked and the given flag is not set
            if (this.mWAInterfaceLink && !isInitialLoad)
            {
                // clear possible existing content cache
                if (this.mProductionPageBlockContentResolver != null)
                {
                    this.mProductionPageBlockContentResolver.resetContent();
                }

                // if a member area layout customization exists, prepare it for the new state
                if (this.mMemberAreaCustomization != null)
                {
                    int changedCount =
                        this.mMemberAreaCustomization.preparePagesToAdaptStructureChange(
                            HostedObjectChangeType.LINKED_TO_WA_CHANGED,
                            false,
                            getDefaultLayoutVersion(true),
                            getDefaultLayoutVersion(false)
                        );
                    if (changedCount > 0)
                    {
                        this.store(getmOwner());
                        LUIMain.sLogger.log(this, getmOwner(), "List container changed, prepared " + changedCount + " member area and/or list page layouts to adapt to changes");
                    }
                }
            }
        }
    }

    public Locale getmMemberAreaLocale()
    {
        return this.mMemberAreaLocale;
    }

    private void setmMemberAreaLocale(Locale aMemberAreaLocale)
    {
        assert(Sync.hasWriteLock(this));
        this.mMemberAreaLocale = aMemberAreaLocale;
    }

    public String getmCharset()
    {
        return this.mCharset;
    }

    private void setmCharset(String aCharset)
    {
        assert(Sync.hasWriteLock(this));
        this.mCharset = aCharset;
    }

    /**
     * Sets UTF-8 and stores the container, both under the write lock.
     */
    public void switchToUnicode()
        throws InternalServerException
    {
        try (
            Sync.Lock wl = Sync.getWriteLock(this);
        )
        {
            this.setmCharset("UTF-8");
            this.store(this.getmOwner());
        }
    }

    public String getAdministrationMailFromAddress()
    {
        return mAdministrationMailFromAddress;
    }

    public String getAdministrationMailFromName()
    {
        return mAdministrationMailFromName;
    }

    public MembershipAreaMode getMembershipAreaMode()
    {
        return mMembershipAreaMode;
    }

    /**
     * One-step adding by an admin is supported in SINGLE mode, or when the container has exactly
     * one user column.
     */
    public boolean isOneStepAdminAddSupported()
    {
        try (
            Sync.Lock rl = Sync.getReadLock(this);
        )
        {
            return mMembershipAreaMode == MembershipAreaMode.SINGLE || getUserColumnCount() == 1;
        }
    }

    /**
     * Lets each list convert its folder nodes, logging failures per list, then deletes every
     * linked LISTSERV list node. Node seqNos are collected before deleting, so the iteration is
     * not disturbed.
     */
    public void convertHostedListsTreeDuringToV47Conversion()
        throws InternalServerException,
               TreeViewTree.NodeNotFoundException
    {
        Iterator<HostedListBase> htIt = this.getHostedLists();
        while (htIt.hasNext())
        {
            HostedListBase hl = htIt.next();
            try
            {
                hl.convertListFolderTreeNodesForList(mTree);
            }
            catch (TreeViewTree.NodeNotFoundException
                   | TreeViewNode.AddChildNotSupportedException
                   | TreeViewNode.ChildInvalidInParentException e)
            {
                LUIMain.sLogger.logAndNotify(hl, "Error when trying to convert hosted list:\r\n" + Util.getStackTrace(e));
            }
        }

        // collect and remove linked listserv list nodes
        @SuppressWarnings("unchecked")
        Iterator<String> nameIt = mTree.getNodeSeqNos();
        Vector<String> linkedListserv = new Vector<String>();
        while (nameIt.hasNext())
        {
            String seqNo = nameIt.next();
            if (mTree.getNodeContent(seqNo) instanceof LinkedListservListWarehouseTreeNodeContent)
            {
                linkedListserv.add(seqNo);
            }
        }

        for (String seqNo : linkedListserv)
        {
            try
            {
                mTree.deleteNode(seqNo, null, true);
            }
            catch (TreeViewNode.InnerContentException | TreeViewNode.NodeCannotBeDeletedException e)
            {
                new InternalServerException("", e).logException(LUIMain.sLogger, "Unable to remove linked listserv list nodes");
            }
        }
    }

    /**
     * Chooses the new mode. A non-single legacy container with at most one list, no list content
     * and an empty or single-list-incompatible customization becomes SINGLE, or MULTIPLE without a
     * list, and any other becomes MULTIPLE. A legacy single container becomes SINGLE when its list
     * has no user columns, otherwise LEGACY_SINGLE. In SINGLE mode the list moves to the tree
     * root.
     */
    public void convertMembershipAreaModeDuringToV47Conversion()
        throws InternalServerException
    {
        assert Sync.hasWriteLock(this);
        boolean hasContent = false;
        String singleListName = null;
        HostedListBase singleList = null;
        if (!mSingleListMode)
        {
            boolean incompatibleCustomization = false;

            MemberAreaLayoutCustomization customization = this.getmMemberAreaCustomization();
            if (customization == null || customization.isEmpty())
            {
                incompatibleCustomization = true;
            }
            else if (!customization.isCustomizationCompatibleWithSingleListMode())
            {
                incompatibleCustomization = true;
            }

            // The loop stops once content is found and a second list has been seen, since the
            // outcome is then MULTIPLE.
            int numListsInLegacySingleListMode = 0;
            Iterator<HostedListBase> hlIt = getHostedLists();
            while (hlIt.hasNext())
            {
                HostedListBase hl = hlIt.next();
                ++numListsInLegacySingleListMode;
                singleListName = hl.getmName();
                singleList = hl;

                if (hl.getUserColumnCount() > 0)
                {
                    hasContent = true;
                    if (numListsInLegacySingleListMode > 1)
                    {
                        break;
                    }
                }
                ListLayoutCustomization listPagesLayout = hl.getmListPagesLayout();
                if (listPagesLayout != null && !listPagesLayout.isEmpty())
                {
                    hasContent = true;
                    if (numListsInLegacySingleListMode > 1)
                    {
                        break;
                    }
                }
            }

            // no content, at most one list and a customization not compatible with single list mode:
            // single list mode if there is one list, multiple list mode if there is none
            if (!hasContent && numListsInLegacySingleListMode <= 1 && incompatibleCustomization)
            {
                // with exactly one list and an existing customization, convert the container template
                if (customization != null && numListsInLegacySingleListMode == 1)
                {
                    EnumMap<CustomizationVersion, PageLayout> newContainerLayouts = null;

                    // For both layers, dataset placeholders in the container template become list
                    // placeholders, so '{{maestro:datasetName}}' becomes '{{maestro:listName}}'.
                    for (CustomizationVersion customizationVersion : new CustomizationVersion[] { CustomizationVersion.EDIT, CustomizationVersion.PRODUCTION })
                    {
                        PageLayout oldContainerLayout = customization.getTemplate(TemplateKey.CONTAINER_TEMPLATE, customizationVersion);
                        if (oldContainerLayout != null)
                        {
                            // replace dataset placeholders with list placeholders
                            String innerBody = oldContainerLayout.getmInnerBody();

                            innerBody = innerBody.replace("{{maestro:datasetName}}", "{{maestro:listName}}");

                            innerBody = innerBody.replace("{{maestro:datasetDescription}}", "{{maestro:listDescription}}");

                            // copy the layout, using the converted inner body
                            PageLayout preparedContainerLayout = (PageLayout)oldContainerLayout.clone();
                            preparedContainerLayout.setmInnerBody(innerBody);

                            if (newContainerLayouts == null)
                            {
                                newContainerLayouts = new EnumMap<CustomizationVersion, PageLayout>(CustomizationVersion.class);
                            }
                            newContainerLayouts.put(customizationVersion, preparedContainerLayout);

                        }
                    }

                    MemberAreaLayoutCustomization newCustomization = null;
                    if (newContainerLayouts != null)
                    {
                        // first of all: create new customization
                        newCustomization = new MemberAreaLayoutCustomization(this);
                        // Production is handled first: its layout is set and copied from edit to
                        // production, after which the edit layout is set. Each layer thus ends
                        // with its own converted layout.
                        for (CustomizationVersion customizationVersion : new CustomizationVersion[] { CustomizationVersion.PRODUCTION, CustomizationVersion.EDIT })
                        {
                            // set the converted template with default styles
                            newCustomization.setTemplate(
                                newContainerLayouts.get(customizationVersion),
                                CustomizationStyles.DEFAULT_BASE_FONT,
                                CustomizationStyles.DEFAULT_WEB_FONTS,
                                CustomizationStyles.getDefaultColors()
                            );

                            // if PROD: Copy the template from EDIT to PROD
                            if (customizationVersion == CustomizationVersion.PRODUCTION)
                            {
                                newCustomization.copyTemplateEditToProd(TemplateKey.CONTAINER_TEMPLATE);
                            }
                        }
                    }
                    // apply the new customization; if newCustomization is null, the customization is removed
                    this.setmMemberAreaCustomization(newCustomization);
                }
                mMembershipAreaMode = (numListsInLegacySingleListMode == 0 ? MembershipAreaMode.MULTIPLE : MembershipAreaMode.SINGLE);
            }
            else
            {
                mMembershipAreaMode = MembershipAreaMode.MULTIPLE;
            }
        }
        else
        {
            // legacy single list mode
            try
            {
                singleList = getListForSingleListMode();
                mMembershipAreaMode = singleList.getUserColumnCount() == 0 ?
                    MembershipAreaMode.SINGLE :
                    MembershipAreaMode.LEGACY_SINGLE;
                singleListName = singleList.getmName();
            }
            catch (RequiredListForSingleListModeNotFoundException e)
            {
                mMembershipAreaMode = MembershipAreaMode.MULTIPLE;
            }
        }

        CacheScope scope = this.getmOwner();
        DatasetsTree datasetTree = DatasetsTree.getForScope(scope);

        try
        {
            if (mMembershipAreaMode == MembershipAreaMode.SINGLE)
            {
                // rename container to the list's name
                if (singleListName != null)
                {
                    // rename to singleListName if not used, otherwise to "singleListName (container name)" or "singleListName (n)"
                    int uid = 0;
                    boolean isUnique = false;
                    String uidName = singleListName;
                    try (
                        Sync.Lock l = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, scope);
                    )
                    {
                        ListContainerCache containerCache = LUIMain.getListContainerCache();
                        while (!isUnique)
                        {
                            try
                            {
                                ++uid;
                                containerCache.verifyNewEntryNameIsUnique(scope, this, uidName);
                                isUnique = true;
                            }
                            catch (CacheBase.EntryNameAlreadyExistsException ignore)
                            {
                                uidName = singleListName + " (" + (uid == 1 ? this.mName : uid) + ")";
                            }
                        }
                    }

                    // rename container
                    setmName(uidName);

                    // rename list to match container
                    try (Sync.Lock hostedWl = Sync.getWriteLock(singleList))
                    {
                        singleList.setmName(uidName);
                    }
                }

                // move list to root level
                if (singleList != null)
                {
                    // The dataset tree anchor and the list node are refreshed for the new name,
                    // and the list node moves to the root if it sits inside a folder.
                    DatasetTreeAnchorNodeContent dsc = (DatasetTreeAnchorNodeContent) datasetTree.getNodeContent(
                        datasetTree.getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(this)));
                    dsc.update(this);

                    TreeViewTree listTree = this.getmTree();

                    String tvs = listTree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(singleList));
                    String pSeq = listTree.getParentSeqNo(tvs);
                    if (!listTree.isRoot(pSeq))
                    {
                        listTree.moveNode(tvs, listTree.getmRootSeqNo(), false, null);
                    }
                    HostedListWarehouseTreeNodeContent hlc = (HostedListWarehouseTreeNodeContent) listTree.getNodeContent(tvs);
                    hlc.update(singleList);

                    // remove category folders on root level, keeping the referenced objects
                    @SuppressWarnings("unchecked")
                    Iterator<String> childIt = listTree.getChildSeqNos(listTree.getmRootSeqNo());
                    Vector<String> children = new Vector<String>();
                    while (childIt.hasNext())
                    {
                        children.add(childIt.next());
                    }
                    for (String childSeq : children)
                    {
                        if (listTree.getNodeContent(childSeq) instanceof HostedObjectCategoryNodeContent)
                        {
                            listTree.removeSubtreeKeepReferencedObjects(childSeq);
                        }
                    }
                }
            }
        }
        catch (TreeViewTree.NodeNotFoundException |
               TreeViewNode.MoveNodeNotSupportedException |
               TreeViewNode.InnerContentException |
               TreeViewNode.ChildInvalidInParentException |
               TreeViewNode.AddChildNotSupportedException e)
        {
            // not supposed to happen
            throw new Error("not supposed to happen", e);
        }
    }

    public void convertSubscriberAreaLayoutDuringToV47Conversion()
        throws InternalServerException
    {
        if (this.mMemberAreaCustomization != null)
        {
            this.mMemberAreaCustomization.convertToV47();
        }
    }

    /**
     * Sends the V1 welcome mail to one address, with the group or list name filled in. Undefined
     * content sends nothing and send failures are logged, while placeholder and store errors are
     * rethrown.
     */
    private void sendLegacyV1LayoutWelcomeMail(String recipientAddress)
        throws InternalServerException
    {
        if (this.mMemberAreaCustomization != null)
        {
            ListContainerNotificationMailType type = ListContainerNotificationMailType.WELCOME_MAIL;
            try (
                Sync.Lock rl = Sync.getReadLock(this)
            )
            {
                ListContainerMailData mailData = new ListContainerMailData(this, type);
                NotificationMailPlaceholderValues mailDataValues = new NotificationMailPlaceholderValues(type, this, false);
                mailDataValues.put(NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, recipientAddress);
                if (this.mMembershipAreaMode == MembershipAreaMode.MULTIPLE)
                {
                    mailDataValues.put(NotificationMailPlaceholder.DATASET_NAME, this.getListOrGroupNameForDisplay());
                }
                else
                {
                    mailDataValues.put(NotificationMailPlaceholder.LIST_NAME, this.getListOrGroupNameForDisplay());
                }
                mailData.prepareForDelivery(this, mailDataValues);
                MailJobSender.sendSimpleMailData(mailData, LUIMain.getUserCache().getUserForScope(this.getmOwner()), recipientAddress);
            }
            catch (HostedObjectMailData.UndefinedMailContentException ignore)
            {
            }
            catch (MailJobSender.ZXNotificationMailSendException | ListRecipients.InvalidZeroRecipientsException e)
            {
                LUIMain.sLogger.logAndNotify(this, "Unable to send notification mail \"" + type + "\" to member: " + Util.getStackTrace(e));
            }
            catch (
                PageBlockContentResolverBase.InvalidPlaceholderException
                | PageBlockContentResolverBase.UnknownPlaceholderException
                | PageBlockContentResolverBase.PlaceholderReplacementException
                | NotificationMailPlaceholderValues.UnknownPlaceholderException
                | ZXObjectStoreException e
            )
            {
                throw new InternalServerException("Problem sending notification mail \"" + type + "\" to member", e);
            }
        }
    }

    /**
     * Copies old V1 draft welcome content into the member area customization as the WELCOME_MAIL
     * draft, converting placeholders in the subject and bodies. A customization is created first
     * when none exists.
     */
    public void createDraftWelcomeMailDuringToV47Conversion(NotificationMailContent oldV1WelcomeMailDraftContent)
        throws ZXObjectStoreException
    {
        if (oldV1WelcomeMailDraftContent != null)
        {
            if (this.mMemberAreaCustomization == null)
            {
                this.mMemberAreaCustomization = new MemberAreaLayoutCustomization(this);
            }
            // convert placeholders here
            String subject = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmSubject());
            String genericHtmlBodyTemplate = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmCustomHTMLBodyTemplate());
            String genericPlainBodyTemplate = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmCustomBodyTemplate());
            String htmlBody = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmHTMLBody());
            String plainBody = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmBody());

            this.mMemberAreaCustomization.setMailContent(
                ListContainerNotificationMailType.WELCOME_MAIL,
                new NotificationMailContent(
                    subject,
                    plainBody,
                    genericPlainBodyTemplate,
                    htmlBody,
                    genericHtmlBodyTemplate,
                    oldV1WelcomeMailDraftContent.ismDifferentHTMLAndPlainPartsUsed(),
                    new Vector<>(),
                    new TreeMap<>()
                )
            );
        }
    }

    /**
     * Rewrites three V1 placeholders. The dataset name is inserted as literal text, so a later
     * rename of the container does not change it. Null stays null.
     */
    private String convertPlaceholdersInString(String input)
    {
        if (input == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(input);

        // see PageBlockContentResolver for "maestro" placeholder names.

        // (1) v1 LIST_NAME: converted to the SysDropIn.LIST_NAME placeholder
        Util.replaceStringBuilder(sb,
                "{{maestro:" + PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME.mName + "}}",
                "{{" + SysDropIn.LIST_NAME.mName + "}}"
        );

        // (2) v1 DATASET_NAME: replaced by the container's name
        Util.replaceStringBuilder(sb,
                "{{maestro:" + PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME.mName + "}}",
                this.getmName()
        );

        // (3) subscriber address: transformed to the recipient token
        Util.replaceStringBuilder(sb,
                "{{maestro:" + PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS.mName + "}}",
                "&*TO;"
        );

        return sb.toString();
    }

    /**
     * Sets MULTIPLE without taking a lock and refreshes the tree node flags. addHostedList calls
     * it while holding the write lock.
     */
    public void switchToMultiListMode()
        throws InternalServerException
    {
        mMembershipAreaMode = MembershipAreaMode.MULTIPLE;

        doAfterLoadForTreeNodes();
    }

    /**
     * Deploys the selected draft parts to production under mDeploySync, with no Sync lock held on
     * entry. Under the write lock the parts are deployed, page blocks reset and the container
     * stored. After a mail template or welcome mail deployment, a new welcome job is then created
     * without the lock and its ID stored, and the old job is deleted if it sent nothing. The last
     * error is thrown at the end.
     */
    public void deployLayout(
        DeployCustomizedLayoutViewData customDeployData,
        User context)
        throws InternalServerException,
               InvalidImageException
    {
        assert Sync.getLockedObjects() == null || Sync.getLockedObjects().isEmpty();

        // to avoid concurrent handling of welcome mail jobs, the following is synchronized on a separate object:
        synchronized (mDeploySync)
        {
            boolean analyzeNotificationMailContentForWelcomeMail = false;
            NotificationMailContent welcomeMailContent = null;
            // The old job ID is read before the lock, so the job replaced below is the one from
            // before this deployment.
            String oldWelcomeJobID = this.mWelcomeMailJobID;

            // the write lock is released before the welcome mail job handling below
            try
            (
                Sync.Lock wl = Sync.getWriteLock(this);
            )
            {
                if (customDeployData.isDeployWithCurrentDefaultLayout())
                {
                    this.convertProductionToCurrentDefaultLayoutVersion();
                }

                MemberAreaLayoutCustomization editCustomization = getmMemberAreaCustomization();
                if (editCustomization != null)
                {
                    // main template
                    if (customDeployData.isDeployOuterPageTemplate())
                    {
                        editCustomization.deployTemplate(TemplateKey.CONTAINER_TEMPLATE, context);
                    }

                    // mail template
                    if (customDeployData.isDeployMailTemplate())
                    {
                        analyzeNotificationMailContentForWelcomeMail = true;
                        editCustomization.deployNotificationMailTemplate(context);
                    }

                    // errors
                    if (customDeployData.isDeployErrorDisplayTemplate())
                    {
                        editCustomization.deployErrorDisplayTemplate(context);
                    }

                    // certain error groups
                    for (SubscriberInputErrorGroup errorGroup : customDeployData.getErrorGroupsToDeploy())
                    {
                        editCustomization.deployErrorGroup(errorGroup, context);
                    }

                    // certain dataset pages
                    for (PageKey key : customDeployData.getDatasetPagesToDeploy())
                    {
                        editCustomization.deployPage(key, context);
                    }

                    // certain message pages
                    for (SubscriberMessagePageType msgPageType : customDeployData.getMessagePagesToDeploy())
                    {
                        editCustomization.deployMessagePage(msgPageType, context);
                    }

                    // remove deprecated pages from production content
                    for (SubscriberMessagePageType deprecatedpageType : Util.deprecatedConstants(SubscriberMessagePageType.class))
                    {
                        editCustomization.removeMessagePageContent(deprecatedpageType, CustomizationVersion.PRODUCTION);
                    }

                    // datasets for notification mails
                    for (ListContainerNotificationMailType mailType : customDeployData.getDatasetMailsToDeploy())
                    {
                        if (mailType == ListContainerNotificationMailType.WELCOME_MAIL)
                        {
                            analyzeNotificationMailContentForWelcomeMail = true;
                        }
                        editCustomization.deployNotificationMail(mailType, context);
                    }

                    // remove deprecated mail types from production content
                    for (ListContainerNotificationMailType deprecatedType : Util.deprecatedConstants(ListContainerNotificationMailType.class))
                    {
                        editCustomization.removeMailContent(deprecatedType, CustomizationVersion.PRODUCTION);
                    }

                    editCustomization.releasePersistentRefsToUnnecessaryImagePLOs(CustomizationActionBase.getReferenceHolders(this));
                }

                // reset cached content on current layout change
                resetPageBlockContent();

                if (analyzeNotificationMailContentForWelcomeMail)
                {
                    // editCustomization is not null here, because the flag is only set inside its
                    // null check.
                    welcomeMailContent = editCustomization.getWelcomeMailProductionContent();
                    // no welcome mail content: forget the job
                    if (welcomeMailContent == null)
                    {
                        // Without production welcome content the ID is cleared, and the old job is
                        // still deleted below if unused.
                        mWelcomeMailJobID = null;
                    }
                }
                this.store(context);
            }

            // welcome mail handling outside of synchronization
            if (analyzeNotificationMailContentForWelcomeMail)
            {
                InternalServerException pendingException = null;
                JobCache jobCache = LUIMain.getJobCache();

                // get old job, if any.
                MailJob oldJob = null;
                if (oldWelcomeJobID != null)
                {
                    try
                    {
                        oldJob = jobCache.getJob(oldWelcomeJobID);
                    }
                    catch (InternalServerException e)
                    {
                        pendingException = e;
                    }
                }

                // create new job, if content is there.
                if (welcomeMailContent != null)
                {
                    MailJob newWelcomeMailJob = null;

                    try
                    {
                        // if we have old job, any new job is created in the same folder
                        String welcomeMailTargetFolderSeqNo = null;
                        if (oldJob != null)
                        {
                            welcomeMailTargetFolderSeqNo = oldJob.getmFolderSeqNo();
                        }

                        // create job
                        newWelcomeMailJob = jobCache.createWelcomeMailJob(
                            this,
                            welcomeMailContent,
                            welcomeMailTargetFolderSeqNo,
                            context,
                            customDeployData.getmBundle()
                        );
                    }
                    catch (InternalServerException e)
                    {
                        if (pendingException != null)
                        {
                            // An earlier error is logged before the newer one replaces it, so only
                            // the last is thrown.
                            pendingException.logException(LUIMain.sLogger, "Error during welcome mail deployment (more errors follow)");
                        }
                        pendingException = e;
                    }

                    try
                    (
                        Sync.Lock wl = Sync.getWriteLock(this);
                    )
                    {
                        // An empty ID records that content exists but job creation failed.
                        this.mWelcomeMailJobID = newWelcomeMailJob == null ? "" : newWelcomeMailJob.getmID();
                        this.store(context);
                    }
                    catch (InternalServerException e)
                    {
                        if (pendingException != null)
                        {
                            pendingException.logException(LUIMain.sLogger, "Error during welcome mail deployment (more errors follow)");
                        }
                        pendingException = e;
                    }
                }

                // delete old job, if any.
                if (oldJob != null)
                {
                    try
                    (
                        Sync.Lock jl = Sync.getLock(JobCache.MULTI_JOB_LOCK, context);
                        Sync.Lock wl = Sync.getWriteLock(oldJob);
                    )
                    {
                        // The old job is deleted silently only while it still exists and no
                        // recipient has been sent to. A job that already mailed is kept.
                        if (!oldJob.isDeleted() && oldJob.getmSentRecipientsCount() == 0)
                        {
                            // no emails have been sent, remove silently.
                            jobCache.deleteJob(oldWelcomeJobID, false, context);
                        }
                    }
                    catch (
                            InternalServerException
                            | SQLException
                            | ExceptionAwareIterator.IteratorException
                            | MailJobUtil.IncorrectJobStateException
                        e
                    )
                    {
                        LUIMain.sLogger.logAndNotify("Unable to remove old unused welcome email job " + oldWelcomeJobID + ": " + Util.getStackTrace(e));
                    }
                }
                if (pendingException != null)
                {
                    throw pendingException;
                }
            }
        }
    }

    public String getWelcomeMailJobId()
    {
        return mWelcomeMailJobID;
    }

  public void sendWelcomeMailNowInBackground(@NotNull final String email, @NotNull CacheScope scope, @NotNull final ResourceBundle bundle, @NotNull final HostedListBase list) {
    // Without a job ID nothing is sent. Otherwise sendWelcomeEmail prepares the job under its
    // locks, and the callback hands the address to ExternalOnDemandDeliveryAction with the list
    // details for placeholders.
    final String jobId = getWelcomeMailJobId();
    if(jobId == null) {
      return; //nothing to do
    }

    sendWelcomeEmail(
        jobId,
        this,
        scope,
        bundle,
        () -> {
          try {
            // this runs while holding a gate keeper and the
            // correct locks, so we can just go ahead.
            // using the ExternalOnDemandDeliveryAction
            // we can create the JSON required to send out the mail
            JSONObject recipient = new JSONObject().put("email", email);
            ExternalOnDemandDeliveryAction.handleRecipient(
                recipient,
                bundle,
                scope,
                jobId,
                new ListContainer.ListInfoProviderForMailJobDeliveryImpl(list),
                null,
                null);
          } catch(ExternalOnDemandDeliveryAction.DeliveryException | JSONException e) {
            LUIMain.sLogger.logAndNotify("Unable to send welcome email job " + jobId + ": " + Util.getStackTrace(e));
          }
        });
  }

  public static void sendWelcomeEmail(@NotNull final String jobId, @NotNull final ListContainer container, final CacheScope scope, @NotNull final ResourceBundle bundle, @NotNull final Runnable runnable) {
    // Loads the job, then takes the gatekeeper, the scope's multi-job lock and the job and
    // container write locks. It initializes the recipients and updates the sender when an address
    // is set and name or address differ ignoring case, then stores the job and runs the callback.
    // A deleted job is left alone, and a missing name counts as empty.
    TaskPerformerThread.addTaskForImmediateExecution(() -> {
      // initialize an already existing job as relates to the
      // recipients and the sender name and address.
      // We can just assume that only the welcome email control is
      // requesting this, so the job is indeed of the correct type.

      MailJob job = null;
      try {
        job = LUIMain.getJobCache().getJob(jobId);
      } catch(InternalServerException e) {
        LUIMain.sLogger.logAndNotify("Unable to load welcome email job " + jobId + ": " + Util.getStackTrace(e));
      }
      if(job != null) {
        try(
            Gatekeeper mGK = LUIMain.GATEKEEPER.enter();
            //we need to be sure we're not interfering with the mail barrier etc
            Sync.Lock scopedMultiJobLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, scope);
            Sync.Lock jobLock = Sync.getWriteLock(job);
            Sync.Lock containerLock = Sync.getWriteLock(container)) {
          //repeat the "if there is a written lock on the job, it cannot be deleted"
          if(!job.isDeleted()) {
            job.initializeRecipientsForWelcomeMailJob(container, job.getmOwner(), bundle);
            // set the sender name and address
            String address = container.getAdministrationMailFromAddress();
            String name = container.getAdministrationMailFromName();
            if(name == null) {
              name = "";
            }
            boolean changed = address != null && (!Util.areStringObjectsEqualIgnoreCase(job.getSenderAddress(), address)
                || !Util.areStringObjectsEqualIgnoreCase(job.getSenderName(), name));
            if(changed) {
              job.getmSender().initializeForWelcomeMailJob(address, name);
            }

            job.store();
            runnable.run();
          }
        } catch(ZXObjectStoreException | InternalServerException e) {
          LUIMain.sLogger.logAndNotify("Unable to send welcome email job " + job.getmID() + ": " + Util.getStackTrace(e));
        }
      }

      return -1L; //we never want to re-run this
    });
  }

  public void renameWelcomeEmailJobIfExists(final ResourceBundle bundle) {
    // imitate the behaviour of sendWelcomeMailNowInBackground and queue a background task
    final String jobId = mWelcomeMailJobID;
    if(jobId == null) {
      return; //nothing to do
    }

    TaskPerformerThread.addTaskForImmediateExecution(() -> {
      try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
        JobCache cache = LUIMain.getJobCache();
        cache.renameMailJob(jobId, MailJob.createTitle(bundle, "hosted/customization/customizationOverview.msg.welcomeMailJobTitle", getmName()));
      } catch(InternalServerException e) {
        LUIMain.sLogger.logAndNotify("Unable to update title of welcome email job " + jobId + ": " + Util.getStackTrace(e));
      }

      return -1L;
    });
  }

  public HostedListBase getListForSingleListMode()
    throws
      InternalServerException,
      ListContainer.RequiredListForSingleListModeNotFoundException {
    try(Sync.Lock mLock = Sync.getReadLock(this)) {
      // The first list in the cache stands for the site in single list mode. An empty container
      // throws.
      final HostedListBase fl = this.mHostedListCache.getFirstList();
      if(fl == null) {
        throw new RequiredListForSingleListModeNotFoundException();
      }

      return fl;
    }
  }

  /**
   * @return  list container name if the system is in multiple mode, otherwise the display name of the first-and-only list.
   */
  public String getListOrGroupNameForDisplay()
    throws
      InternalServerException {
    try {
      // Falls back to the container name when a non-MULTIPLE container has no list.
      return mMembershipAreaMode == MembershipAreaMode.MULTIPLE
        ? getmName()
        : getListForSingleListMode().getDisplayName();
    }
    catch(ListContainer.RequiredListForSingleListModeNotFoundException e) {
      return getmName();
    }
  }

  public ZCustomizableControlDisplayDetails getDefaultLoginPasswordControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.loginPassword",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultSubscribePasswordControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.subscribePassword",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultPasswordConfirmationControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.passwordConfirmation",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultSubscriptionStatusControlDisplayDetails() {
    return
      getDefaultControlDisplayDetails(
        HostedUtil.getSubscriberPageBundle(this),
        "hosted/subs.label.subscriptionStatus",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultTopicsControlDisplayDetails() {
    return getDefaultTopicsControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public ZCustomizableControlDisplayDetails getDefaultSubscriptionTypeControlDisplayDetails() {
    return getDefaultSubscriptionTypeControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultTopicsControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.topics",
        "hosted/subs/list.msg.listWithTopics");
  }

  public static ZCustomizableControlDisplayDetails getDefaultSubscriptionTypeControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.subscriptionType",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultMailHeaderStyleControlDisplayDetails() {
    return getDefaultMailHeaderStyleControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultMailHeaderStyleControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.mailHeaderStyle",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultAcknowledgeStyleControlDisplayDetails() {
    return getDefaultAcknowledgeStyleControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultAcknowledgeStyleControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.acknowledgeStyle",
        null);
  }

  public ZCustomizableControlDisplayDetails getDefaultConcealControlDisplayDetails() {
    return getDefaultConcealControlDisplayDetails(HostedUtil.getSubscriberPageBundle(this));
  }

  public static ZCustomizableControlDisplayDetails getDefaultConcealControlDisplayDetails(final ExPropertyResourceBundle bundle) {
    return
      getDefaultControlDisplayDetails(
        bundle,
        "hosted/subs/list.label.concealSubscription",
        null);
  }

  /**
   * Reads the label and the optional description from the bundle and replaces HTML character
   * references in them. The default attributes stay null.
   */
  public static ZCustomizableControlDisplayDetails getDefaultControlDisplayDetails(final ResourceBundle bundle, final String displayNameMessageKey, final String descriptionMessageKey) {
    final String displayName = bundle.getString(displayNameMessageKey);
    final String description = descriptionMessageKey == null ? null : bundle.getString(descriptionMessageKey);

    return
      new ZCustomizableControlDisplayDetails(
        ContentTransformationUtil.replaceHTMLCharacterReferences(displayName, null),
        description == null ? null : ContentTransformationUtil.replaceHTMLCharacterReferences(description, null),
        null);
  }

  public ZCustomizableControlDisplayDetails getLoginPasswordControlDisplayDetails() {
    // Stored details take precedence, and null falls back to the bundle default. The other
    // password getters below follow the same rule.
    final ZCustomizableControlDisplayDetails result = this.mLoginPasswordControlDisplayDetails;
    return result != null ? result : getDefaultLoginPasswordControlDisplayDetails();
  }

  public ZCustomizableControlDisplayDetails getLoginAddressControlDisplayDetails() {
    ZCustomizableControlDisplayDetails result = this.mLoginAddressControlDisplayDetails;
    // Without stored details, label, description and attributes come from the first single user
    // column.
    if(result == null) {
      // fall back to the first single user column
      final UserColumnDefinition desc = getmUserColumns().getFromSingle(0);
      result =
        new ZCustomizableControlDisplayDetails(
          desc.getmDisplayName(),
          desc.getmDescription(),
          desc.getmDefaultAttributes());
    }
    return result;
  }

  public ZCustomizableControlDisplayDetails getSubscribeAddressControlDisplayDetails() {
    // taken from the first single user column
    final UserColumnDefinition desc = getmUserColumns().getFromSingle(0);
    final ZCustomizableControlDisplayDetails result =
      new ZCustomizableControlDisplayDetails(
        desc.getmDisplayName(),
        desc.getmDescription(),
        desc.getmDefaultAttributes());
    return result;
  }

  public ZCustomizableControlDisplayDetails getSubscribePasswordControlDisplayDetails() {
    ZCustomizableControlDisplayDetails result = this.mSubscribePasswordControlDisplayDetails;
    return result != null ? result : getDefaultSubscribePasswordControlDisplayDetails();
  }

  public ZCustomizableControlDisplayDetails getPasswordConfirmationControlDisplayDetails() {
    ZCustomizableControlDisplayDetails result = this.mPasswordConfirmationControlDisplayDetails;
    return result != null ? result : getDefaultPasswordConfirmationControlDisplayDetails();
  }

  @Override
  public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails() {
    // Containers have no subscription status field; only lists provide one.
    throw new UnsupportedOperationException("Only allowed for a list");
  }

  @Override
  public @NotNull ZCustomizableControlDisplayDetails getDisplayDetails(final ExposedProfileFieldBase profileField) {
    // Maps a profile field to display details by production layout version. V2 knows five fields
    // and V1 only address and password. Any other field ends in an Error.
    if(mProductionDefaultLayoutVersion == DefaultLayoutVersion.V2) {
      if(profileField == ExposedProfileField.SUBSCRIBE_ADDRESS) {
        return getSubscribeAddressControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.SUBSCRIBE_PASSWORD) {
        return getSubscribePasswordControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.LOGIN_PASSWORD) {
        return getLoginPasswordControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.LOGIN_ADDRESS) {
        return getLoginAddressControlDisplayDetails();
      }
      else if(profileField == ExposedProfileField.PASSWORD_CONFIRMATION) {
        return getPasswordConfirmationControlDisplayDetails();
      }
    }
    else {
      if(profileField == com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.ADDRESS) {
        return getSubscribeAddressControlDisplayDetails();
      }
      else if(profileField == com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.PASSWORD) {
        return getSubscribePasswordControlDisplayDetails();
      }
    }

    throw new Error("Missing/invalid profile field type: " + profileField);
  }

  @Override
  public void readProfileFieldDisplayDetailsFrom(final CustomizableObjectWithProfileFields sourceForUpdate) {
    // Copies display details from another object by production layout version. V2 copies the two
    // login details and the two password details, and V1 only the subscribe password.
    try(Sync.Lock l = Sync.getWriteLock(this)) {
      if(mProductionDefaultLayoutVersion == DefaultLayoutVersion.V2) {
        this.mLoginAddressControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.LOGIN_ADDRESS);
        this.mLoginPasswordControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.LOGIN_PASSWORD);
        this.mSubscribePasswordControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.SUBSCRIBE_PASSWORD);
        this.mPasswordConfirmationControlDisplayDetails = sourceForUpdate.getDisplayDetails(ExposedProfileField.PASSWORD_CONFIRMATION);
      }
      else {
        this.mSubscribePasswordControlDisplayDetails = sourceForUpdate.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.PASSWORD);
      }
    }
  }

  public boolean ismPasswordDefinedBySystem() {
    return this.mPasswordDefinedBySystem;
  }

  private void setmPasswordDefinedBySystem(boolean value) {
    assert Sync.hasWriteLock(this);

    this.mPasswordDefinedBySystem = value;
  }

  public boolean ismQuickLoginAllowed() {
    return this.mQuickLoginAllowed;
  }

  private void setmQuickLoginAllowed(boolean value) {
    assert Sync.hasWriteLock(this);

    this.mQuickLoginAllowed = value;
  }

  @Override
  public String getSystemMergeFieldColumnNameWithTableAlias(final SendableHostedRecipient.SystemMergeField field) {
    String result;
    // Qualifies a system column with the cont alias, so SEQ_NO gives 'cont.' plus the seqNo column
    // name. Other fields end in an Error.
    switch(field) {
      case SEQ_NO:
        result = getTableAlias() + '.' + getSeqNoColumnName();
        break;
      case SYS_PASSWORD:
        result = getTableAlias() + '.' + getSysPasswordColumnName();
        break;
      case SUBSCRIBE_TIME:
        result = getTableAlias() + '.' + getSubscribeTimeColumnName();
        break;
      case SUBSCRIPTION_CHANGE_SOURCE:
        result = getTableAlias() + '.' + getSubscriptionChangeSourceColumnName();
        break;
      default:
        throw new Error("Invalid/unsupported merge field: " + field);
    }

    return result;
  }

  @Override
  public String getSeqNoColumnName() {
    // Takes the column name from the table definition at the first system column plus the slot
    // offset, so the name follows the actual table layout. For example, 4 single table columns put
    // the seqNo at 4 and the address at 5.
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_SEQ_NO_INDEX]
        .mName;
  }

  @Override
  public String getUploadIDColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_UPLOAD_ID_INDEX]
        .mName;
  }

  public String getUEMailColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_UEMAIL_INDEX]
        .mName;
  }

  @Override
  public String getSubscribeTimeColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_SUBSTIME_INDEX]
        .mName;
  }

  public String getSubscriptionChangeSourceColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX]
        .mName;
  }

  public String getSysPasswordColumnName() {
    return
      mTableWrapper
        .getmDatabaseTable()
        .getTableDefinition()
        .mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_SYSPASSWORD_INDEX]
        .mName;
  }

  @Override
  public String getTableAlias() {
    return "cont";
  }

  public Iterator<ZSysMergeInfo> getSystemMergeFields(final SendableHostedRecipient toBeSent) {
    try(Sync.Lock l = Sync.getReadLock(this)) {
      // Returns the seqNo and the system password merge values, in that order, read from the
      // recipient by enum ordinal.
      final Vector<ZSysMergeInfo> v = new Vector<ZSysMergeInfo>(2);
      v.add(
        new ZSysMergeInfo(
          getSeqNoColumnName(),
          toBeSent.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SEQ_NO.ordinal())));
      v.add(
        new ZSysMergeInfo(
          getSysPasswordColumnName(),
          toBeSent.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SYS_PASSWORD.ordinal())));

      return v.iterator();
    }
  }

  public void validateHostedListName(final String name, final HostedListBase forFilter)
    throws
      InternalServerException,
      ListContainer.HostedListNameAlreadyExistsInThisContainerException {
    // Checks all lists, name duplicates included, and throws at the first other list with the same
    // name. A null forFilter checks against every list.
    try(Sync.Lock l = Sync.getReadLock(this)) {
      Iterator<HostedListBase> iter = getHostedListsIncludingNameDuplicates();
      while(iter.hasNext()) {
        final HostedListBase lst = iter.next();
        if((forFilter == null || !forFilter.equals(lst)) && lst.isSameListName(name)) {
          throw new HostedListNameAlreadyExistsInThisContainerException();
        }
      }
    }
  }

  @Override
  public boolean isEditingRestricted()
    throws InternalServerException {
    // Groups use the base rule. A single list site is restricted as soon as its table exists and
    // holds any subscriber.
    try(Sync.Lock l = Sync.getReadLock(this)) {
      if(getMembershipAreaMode() != MembershipAreaMode.SINGLE) {
        return super.isEditingRestricted();
      }
      else {
        if(!ismTableCreated()) {
          return false;
        }

        try(Connection c = LUIMain.getMainDBConnection()) {
          // restricted as soon as the table holds any subscriber
          final long subscribers = getTotalSubscriberCount(c);
          return subscribers > 0;
        } catch(SQLException e) {
          throw new InternalServerException("Unable to determine if table is empty", e);
        }
      }
    }
  }

  @Override
  public void verifyChangesAllowedForBeanToModel(final ChangedHostedObjectModelData bean, final String semicolonSeparatedSubTablePrefixes, final CacheScope dbScope, final Boolean customTableChanged)
    throws
      HostedUtil.ZXHostedObjectNotEditable,
      HostedObjectBase.HostedObjectIsBeingBackedUpException,
      InternalServerException {
    assert Sync.hasWriteLock(this);

    // A charset change in the form counts as a custom table change before the base check runs.
    // Otherwise the caller's flag, which may be null, is passed on.
    Boolean actualCustomTableChanged = customTableChanged;
    if(bean instanceof ChangedListContainerModelData) {
      // a charset change counts as a custom table change
      if(!((ChangedListContainerModelData)bean).getmCharset().equals(this.mCharset)) {
        actualCustomTableChanged = true;
      }
    }

    super.verifyChangesAllowedForBeanToModel(
      bean,
      semicolonSeparatedSubTablePrefixes,
      dbScope,
      actualCustomTableChanged);
  }

  public LUIReg.Entry getRegistryEntryForCounter() {
    return LUIReg.Entry.LIST_CONTAINER_COUNT;
  }

  @Override
  public StringBuilder appendLogMessagePart(final StringBuilder sb) {
    // Appends, for example, List Container 'News' (12).
    sb
      .append("List Container ")
      .append('\'')
      .append(mName)
      .append('\'')
      .append(" (")
      .append(mSeqNo)
      .append(')');
    return sb;
  }

  public void setStringCharsetSafe(PreparedStatement ps, int columnIndex, String value)
    throws SQLException, InternalServerException {

    // Strings are written and read through DBUtil with the container charset.
    DBUtil.setStringCharsetSafe(ps, columnIndex, value, mCharset);
  }

  public String getStringCharsetSafe(ResultSet rslt, int columnIndex)
    throws SQLException, InternalServerException {

    return DBUtil.getStringCharsetSafe(rslt, columnIndex, mCharset);
  }

    public MemberAreaLayoutCustomization getmMemberAreaCustomization() {
        return mMemberAreaCustomization;
    }

    public void setmMemberAreaCustomization(MemberAreaLayoutCustomization pMemberAreaCustomization) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            mMemberAreaCustomization = pMemberAreaCustomization;
        }
    }


    @Override
    public TreeSet<String> getCustomPlaceholderKeys() throws InternalServerException {
        // Collects the container's keys plus those of every list. getmCustomPlaceholderKeys
        // returns the container's keys alone.
        TreeSet<String> tr = super.getCustomPlaceholderKeys();
        Iterator<HostedListBase> listIter = getHostedLists();
        while (listIter.hasNext()) {
            HostedListBase list = listIter.next();
            tr.addAll(list.getCustomPlaceholderKeys());
        }
        return tr;
    }

    public TreeSet<String> getmCustomPlaceholderKeys() throws InternalServerException {
        return super.getCustomPlaceholderKeys();
    }


    public DefaultLayoutVersion getmDefaultLayoutVersion() {
        return getDefaultLayoutVersion(false);
    }

    private void setmDefaultLayoutVersion(DefaultLayoutVersion pDefaultLayoutVersion) {
        mProductionDefaultLayoutVersion = pDefaultLayoutVersion;
    }

    public DefaultLayoutVersion getDefaultLayoutVersion(boolean pEditModeActive) {
        // true selects the draft version and false the production version.
        return getDefaultLayoutVersion((pEditModeActive) ? (CustomizationVersion.EDIT) : (CustomizationVersion.PRODUCTION));
    }

    public DefaultLayoutVersion getDefaultLayoutVersion(CustomizationVersion pVersion) {
        return ((pVersion == CustomizationVersion.PRODUCTION) ? (getProductionLayoutVersion()) : (getDraftLayoutVersion()));
    }

    public boolean hasLayoutToDeploy() throws InternalServerException {
        // True if the member area or any list has something to deploy. The lists are checked only
        // when the member area has nothing.
        boolean result = ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.hasLayoutToDeploy()));
        if (!result) {
            Iterator<HostedListBase> listIter = getHostedLists();
            while (listIter.hasNext()) {
                HostedListBase list = listIter.next();
                HostedListLayoutCustomization cust = list.getmListPagesLayout();
                if ((cust != null) && (cust.hasLayoutToDeploy())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasIncompatibleElementsInDraft() throws InternalServerException {
        assert (Sync.hasLock(this));
        boolean result = ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.hasIncompatibleElementsInDraft()));
        if (!result) {
            Iterator<HostedListBase> listIter = getHostedLists();
            while (listIter.hasNext()) {
                HostedListBase list = listIter.next();
                HostedListLayoutCustomization cust = list.getmListPagesLayout();
                if ((cust != null) && (cust.hasIncompatibleElementsInDraft())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isDraftDefaultLayoutDifferentFromProduction() {
        // Any difference between the draft and production layout versions makes every dirty check
        // below return true.
        return ((getDraftLayoutVersion() != getProductionLayoutVersion()));
    }

    public boolean isTemplateDirty(TemplateKey pTemplateKey) {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isTemplateDirty(pTemplateKey)))
        ;
    }

    public boolean isMailTemplateDirty() {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isMailTemplateDirty()))
        ;
    }
    public boolean isErrorTemplateDirty() {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isErrorDisplayTemplateDirty()))
        ;
    }
    public boolean isAnyErrorElementDirty() {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isAnyErrorElementDirty()))
        ;
    }
    public synchronized boolean isAnyMessagePageOrContentDirty() {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isAnyMessageContentDirty()))
        ;
    }

    public boolean isPageDirty(PageKey pPageKey) {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isPageDirty(pPageKey)))
        ;
    }

    public boolean isMailContentDirty(ListContainerNotificationMailType pMailType) throws InternalServerException {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isMailContentDirty(pMailType)))
                ;
    }

    public boolean isErrorDisplayTemplateDirty() {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isErrorDisplayTemplateDirty()))
        ;
    }

    public boolean isErrorGroupTitleDirty(SubscriberInputErrorGroup pGroup) {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isErrorGroupTitleDirty(pGroup)))
        ;
    }

    public boolean isErrorTextDirty(SubscriberInputErrorType pErrorType) {
        assert (Sync.hasLock(this));
        return (isDraftDefaultLayoutDifferentFromProduction())
                || ((mMemberAreaCustomization != null) && (mMemberAreaCustomization.isErrorTextDirty(pErrorType)))
        ;
    }

    public void convertDraftToCurrentDefaultLayoutVersion() throws InternalServerException {
        // Moves the draft layer to CURRENT and drops the cached draft resolver, so the next use
        // builds one of the matching kind. It removes every draft page, template, mail, message
        // page, error title and error text of the member area, plus all draft layouts of the
        // lists. Production is untouched.
        assert (Sync.hasWriteLock(this));

        mDraftDefaultLayoutVersion = DefaultLayoutVersion.CURRENT;
        mDraftPageBlockContentResolver = null;

        if (mMemberAreaCustomization != null) {
            for (PageKey pageKey : PageKey.values()) {
                mMemberAreaCustomization.removePageLayout(pageKey, CustomizationVersion.EDIT);
            }
            mMemberAreaCustomization.removePageLayout(PageKey.SUBSCRIBE_PAGE, CustomizationVersion.EDIT);

            mMemberAreaCustomization.removeMailTemplate(CustomizationVersion.EDIT);

            for (ListContainerNotificationMailType mailType : ListContainerNotificationMailType.values()) {
                mMemberAreaCustomization.removeMailContent(mailType, CustomizationVersion.EDIT);
            }

            for (TemplateKey templKey : TemplateKey.values()) {
                mMemberAreaCustomization.removeTemplate(templKey, CustomizationVersion.EDIT);
            }

            for (SubscriberMessagePageType pageType : SubscriberMessagePageType.values()) {
                mMemberAreaCustomization.removeMessagePageContent(pageType, CustomizationVersion.EDIT);
            }

            for (SubscriberInputErrorGroup group : SubscriberInputErrorGroup.values()) {
                mMemberAreaCustomization.removeErrorGroupTitle(group, CustomizationVersion.EDIT);
            }

            for (SubscriberInputErrorType errType : SubscriberInputErrorType.values()) {
                mMemberAreaCustomization.removeErrorText(errType, CustomizationVersion.EDIT);
            }
        }
        Iterator<HostedListBase> listIter = getHostedLists();
        while (listIter.hasNext()) {
            HostedListBase list = listIter.next();
            HostedListLayoutCustomization cust = list.getmListPagesLayout();
            if (cust != null) {
                cust.removeAllDraftLayouts();
            }
        }
    }

    public void convertProductionToCurrentDefaultLayoutVersion() throws InternalServerException {
        // Moves production to CURRENT and drops the cached resolver. The join confirmation mail is
        // removed from both layers, along with production layouts of page keys that have a
        // multi-list counterpart and every production template except CONTAINER_TEMPLATE. All list
        // page layouts are cleared.
        assert (Sync.hasWriteLock(this));

        mProductionDefaultLayoutVersion = DefaultLayoutVersion.CURRENT;
        mProductionPageBlockContentResolver = null;

        if (mMemberAreaCustomization != null) {
            mMemberAreaCustomization.removeMailContent(ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN,
                    CustomizationVersion.EDIT);
            if (mMemberAreaCustomization.removeMailContent(ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN,
                    CustomizationVersion.PRODUCTION)) {
                LUIMain.sLogger.log(this, "Discarded legacy member area join confirmation mail");
            }
            for (PageKey pageKey : PageKey.values()) {
                if (pageKey.mMatchingMultiListPageKey != null) { //discard legacy page layout
                    if (mMemberAreaCustomization.removePageLayout(pageKey, CustomizationVersion.PRODUCTION)) {
                        LUIMain.sLogger.log(this, "Page " + pageKey + ": discarded legacy layout");
                    }
                }
            }
            for (TemplateKey templKey : TemplateKey.values()) {
                if (templKey != TemplateKey.CONTAINER_TEMPLATE) { //discard legacy template
                    if (mMemberAreaCustomization.removeTemplate(templKey, CustomizationVersion.PRODUCTION)) {
                        LUIMain.sLogger.log(this, "Template " + templKey + ": discarded legacy layout");
                    }
                }
            }
        }

        //discard layouts for lists
        Iterator<HostedListBase> listIter = getHostedLists();
        while (listIter.hasNext()) {
            HostedListBase list = listIter.next();
            list.setmListPagesLayout(null);
        }
    }

    private DefaultLayoutVersion getProductionLayoutVersion() {
        // A null version reads as V1; the draft getter below does the same.
        return ((mProductionDefaultLayoutVersion == null) ? (DefaultLayoutVersion.V1) : (mProductionDefaultLayoutVersion));
    }


    private DefaultLayoutVersion getDraftLayoutVersion() {
        return ((mDraftDefaultLayoutVersion == null) ? (DefaultLayoutVersion.V1) : (mDraftDefaultLayoutVersion));
    }

    public PageBlockContentResolverBase getPageBlockContentResolver(boolean pEditVersion) {
        return getPageBlockContentResolver((pEditVersion) ? (CustomizationVersion.EDIT) : (CustomizationVersion.PRODUCTION));
    }

    public PageBlockContentResolverBase getPageBlockContentResolver(CustomizationVersion pVersion) {
        // Builds each resolver on first use, of the V1 or V2 kind according to that layer's layout
        // version. The conversion methods set it to null, so the next call builds the kind that
        // matches.
        if (pVersion == CustomizationVersion.EDIT) {
            if (mDraftPageBlockContentResolver == null) {
                if (getDraftLayoutVersion() == DefaultLayoutVersion.V1) {
                    mDraftPageBlockContentResolver = new PageBlockContentResolver();
                } else {
                    mDraftPageBlockContentResolver = new com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver();
                }
            }
            return mDraftPageBlockContentResolver;
        } else {
            if (mProductionPageBlockContentResolver == null) {
                if (getProductionLayoutVersion() == DefaultLayoutVersion.V1) {
                    mProductionPageBlockContentResolver = new PageBlockContentResolver();
                } else {
                    mProductionPageBlockContentResolver = new com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver();
                }
            }
            return mProductionPageBlockContentResolver;
        }
    }

    public void resetPageBlockContent() {
        // Resets both layers, building the resolvers first if needed.
        getPageBlockContentResolver(true).resetContent();
        getPageBlockContentResolver(false).resetContent();
    }

    public String getUserDefinedPageBlockContent(PageKey pPageKey, CustomizationVersion pVersion, HttpServletRequest pRequest) throws InternalServerException {
        // In edit mode of a member area customization, the HTML of the edit buffer takes
        // precedence for the EDIT layer. Otherwise the stored page body is used, and outside
        // customization mode it is first validated and reset if incompatible.
        try (Sync.Lock l = Sync.getReadLock(this)) {
            String customizationFromRequest = null;
            CustomizationStatus cust = DisplayPageAction.getCustomizationStatus(pRequest);

            if ((cust instanceof MemberAreaCustomizationStatus)
                    && ((MemberAreaCustomizationStatus) cust).isEditMode()
                    && (pVersion == CustomizationVersion.EDIT)) {
                CustomizationEditBufferBase censeo = ((MemberAreaCustomizationStatus) cust).getEditBuffer();
                if (censeo instanceof CustomizationEditBufferHTML) {
                    customizationFromRequest = ((CustomizationEditBufferHTML) censeo).getHTMLSource().getFullSource();
                }
            }
            String result = customizationFromRequest;
            if (result == null) {
                if (mMemberAreaCustomization != null) {
                    if (cust == null) {
                        mMemberAreaCustomization.validatePageAndResetIfIncompatible(pPageKey, pVersion, pRequest);
                    }
                    PageLayout pageLayout = mMemberAreaCustomization.getPageLayout(pPageKey, pVersion);
                    if (pageLayout != null) {
                        result = pageLayout.getmInnerBody();
                    }
                }
            }
            return result;
        }
    }

    public String getUserDefinedPageBlockContent(PageKey pPageKey, CustomizationId pHostedListObjectVersionIdToCount, HttpServletRequest pRequest, CustomizationVersion cv,
                                                 CustomizationVersion cv1, CustomizationVersion cv2) throws InternalServerException {
        // Edit buffer HTML takes precedence. Without lPT, a list customization id yields the
        // list's page layout, and a non-list id ends in an Error. Unless expert mode is on, the
        // content is merged with the template, or with lPT only the template is returned. lPT
        // requests never fall back to member area pages.
        CustomizationStatus cust = DisplayPageAction.getCustomizationStatus(pRequest);
        MemberAreaCustomizationStatus memAreaStatus = null;
        if (cust instanceof MemberAreaCustomizationStatus) {
            memAreaStatus = (MemberAreaCustomizationStatus) cust;
        }
        try (Sync.Lock l = Sync.getReadLock(this)) {
            String customizationFromRequest = null;
            CustomizationEditBufferBase censeo = (memAreaStatus == null) ? (null) : (memAreaStatus.getEditBuffer());
            if ((memAreaStatus != null) && (memAreaStatus.isEditMode()) && (censeo instanceof CustomizationEditBufferHTML)) {
                customizationFromRequest = ((CustomizationEditBufferHTML) censeo).getHTMLSource().getFullSource();
            }

            PageLayout layout = null;

            boolean lptFlag = (pRequest.getParameter("lPT") != null);
            boolean legacyPageKey = (pRequest.getParameter("iLCC") != null);

            if ((customizationFromRequest == null) && !lptFlag) {
                if ((pHostedListObjectVersionIdToCount != null)) {
                    if (pHostedListObjectVersionIdToCount.mObjectType == CustomizationId.ObjectType.HOSTED_LIST) {
                        HostedListBase list = mHostedListCache.getList(pHostedListObjectVersionIdToCount.mID);
                        if (list != null) {
                            HostedListLayoutCustomization custo = list.getmListPagesLayout();
                            if (custo != null) {
                                custo.validatePageAndResetIfIncompatible(pPageKey, cv, pRequest);
                                layout = custo.getPageLayout(pPageKey, cv);
                                if (layout != null) {
                                    customizationFromRequest = layout.getmInnerBody();
                                }
                            }
                        }
                    } else {
                        throw new Error();
                    }
                }
            }

            String result = null;

            if (lptFlag || (censeo == null) || !censeo.isExpertMode()) { //expert mode does not use templates
                // The cast relies on layout being set only from a list customization above.
                String customizationTemplate = (layout == null) ? (null) : (((HostedListPageLayout) layout).getmCustomBodyTemplate());

                if (lptFlag) {
                    String templateTemp = (!legacyPageKey) && (customizationFromRequest != null) ? (customizationFromRequest) : (MemberAreaLayoutCustomization.getTemplateForPageKey(pPageKey, customizationFromRequest, pRequest, this,
                            pHostedListObjectVersionIdToCount, cv, cv1, cv2));
                    result = templateTemp;
                } else {
                    result = MemberAreaLayoutCustomization.getContentMergedWithTemplate(pPageKey, customizationFromRequest, customizationTemplate, pRequest, this,
                            pHostedListObjectVersionIdToCount, cv, cv1, cv2);
                }
            }
            if (null != result) {
                return result;
            }

            if (lptFlag) {
                return null; //isolated from Member Area templates
            } else if (mMemberAreaCustomization != null) {
                PageLayout pl = mMemberAreaCustomization.getPageLayout(pPageKey, cv);
                if (null != pl) {
                    return pl.getmInnerBody();
                }
            }
            return null;
        }
    }

    public Iterator<HostedListBase> getListsSortedByName() throws InternalServerException {
        try(Sync.Lock l = Sync.getReadLock(this)) {
            // Sorted by display name ignoring case. The TreeSet treats names differing only in
            // case as equal, so such lists appear once.
            TreeSet<HostedListBase> result = new TreeSet<>((o1, o2) -> o1.getDisplayName()
                    .compareToIgnoreCase(o2.getDisplayName()));

            Iterator<HostedListBase> listIter = getHostedLists();
            while (listIter.hasNext()) {
                result.add(listIter.next());
            }
            return result.iterator();
        }
    }

    public boolean hasRight(User currentUser, ListContainerCollaboration.Right right) {
        ListContainerCollaboration collaboration = mCollaboration;
        // Dataset admins hold every right, and group users who may view everything in the scope
        // may browse. Otherwise the collaboration decides, and without one no further right is
        // granted.
        return HostedUtil.isDatasetAdmin(currentUser)
                || ((right == ListContainerCollaboration.Right.BROWSE) && (currentUser.isGroupScope()) && (currentUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE)))
                || ((collaboration != null) && collaboration.hasRight(currentUser, right));
    }

    @Nullable
    public ListContainerCollaboration getmCollaboration() {
        return mCollaboration;
    }

    public boolean hasAnyRight(User currentUser) {
        ListContainerCollaboration collaboration = mCollaboration;
        return HostedUtil.isDatasetAdmin(currentUser)
                || (currentUser.isGroupScope()) && (currentUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
                || ((collaboration != null) && collaboration.hasAnyRight(currentUser));
    }

    public void updateCollaboration(ContainerCollaborationForm form)
            throws ActionFormModelBase.ModelExternallyModifiedException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // A form older than the collaboration's timestamp is rejected, and its timestamp is
            // advanced to the current one.
            if (form.getmModificationTimestamp() < mCollaboration.getmModificationTimestamp()) {
                form.setmModificationTimestamp(mCollaboration.getmModificationTimestamp());
                throw new ActionFormModelBase.ModelExternallyModifiedException("hosted/teamCollaboration.err.externallyModified");
            }
            updateCollaboration(form.getListContainerCollaboration());
        }
    }

    public void updateCollaboration(@NotNull ListContainerCollaboration pCollaboration) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // The new collaboration is stamped and petrified before it replaces the old one, so
            // the installed instance cannot be edited afterwards.
            pCollaboration.setmModificationTimestamp(System.currentTimeMillis());
            pCollaboration.petrify();
            mCollaboration = pCollaboration;
        }
    }

    @Override
    public void convertObjectNewUserColumns(UserColumns pNewUserColumns) throws InternalServerException {
        // Installs new columns under the write lock: it stamps the change and binds the table
        // wrapper and the join tree again. Every list's wrapper is bound again, and its join tree
        // where the list table exists. Selection list references are registered against the old
        // columns and production page blocks are reset.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            UserColumns oldUserColumns = mUserColumns;
            setmUserColumns(pNewUserColumns);
            mUserColumnsTimeStamp = System.currentTimeMillis();

            //init coerced mTableWrapper
            mTableWrapper.initWrapper(mSeqNo, mUserColumns);

            //init coerced join tree
            initJoinTree();

            //refresh all depending table wrappers
            Iterator<HostedListBase> listIter = getHostedLists();

            while (listIter.hasNext()) {
                HostedListBase list = listIter.next();
                if (list != null) {
                    list.getmTableWrapper().initWrapper(mSeqNo, pNewUserColumns);
                    if (list.ismTableCreated()) {
                        list.initJoinTree();
                    }
                }
            }
            LUIMain.getSelectionListCache().registerColumnRefs(mName, mSeqNo, null,
                    null, mUserColumns, oldUserColumns, getmOwner());
            if (mProductionPageBlockContentResolver != null) {
                mProductionPageBlockContentResolver.resetContent();
            }
        } // sync
    }

    @Override
    public void moveToNewScope(@NotNull CacheScope oldScope, @NotNull CacheScope newScope) throws InternalServerException {
        // Moves the container and its lists, importers and pending confirmations to another owner.
        // The collaboration is reset to an empty one, the download token renewed and the container
        // counter moved from the old scope to the new.
        assert Sync.hasWriteLock(this);

        LUIMain.sLogger.log(this, "Starting to move list container from " + oldScope.getUserInfoTextForLogging() + " to " +
                newScope.getUserInfoTextForLogging());

        if (mTableCreated) {
            initJoinTree();
        }

        try {
            setmOwner(newScope);

            updateCollaboration(new ListContainerCollaboration());

            Iterator<HostedListBase> listListIter = getHostedLists();
            while (listListIter.hasNext()) {
                HostedListBase mhl = listListIter.next();
                mhl.moveToNewScope(oldScope, newScope);
            }
            PendingDoubleOptinConfirmationsTableTask.refreshContainerOwner(getmSeqNo(), newScope, DummyConnection.GET_INTERNAL_CONNECTION);

            initDownloadSecurityToken();

            Iterator<HostedDataImporter> importerIter = mImportersCache.getImporters();
            while (importerIter.hasNext()) {
                HostedDataImporter importer = importerIter.next();
                importer.moveToNewScope(mSeqNo, null, oldScope, getmOwner());
            }

            HostedUtil.decreaseCount(oldScope, getRegistryEntryForCounter());
            HostedUtil.increaseCount(newScope, getRegistryEntryForCounter());
        } catch (ZXObjectStoreException | SQLException pEx) {
            throw new InternalServerException("Unable to move list container to new owner", pEx);
        }
    }


	/**
	 * Deletes this container together with its contained lists, importers and database table.
	 * The column references in the selection list cache are unregistered as well.
	 *
	 * @param dropData passed on when the contained lists are deleted
	 * @throws InternalServerException this exception is thrown if the delete operation fails
	 */
	public void delete(boolean dropData) throws InternalServerException
	{
		assert Sync.hasWriteLock(this);
		try
		{
			// if container is linked to a WA-interface, we unlink it. 
			// Failed unlinking is not critical for success of the deleting process, so we log, but don't fail.
			if (isLinkedToWA())
			{
				try
				{
					ListContainerCache.setContainerLinkedToWa(this, false, false);
				}
				catch (ListservConnection.BadListservPasswordException | ListservConnection.MissingListservPasswordException | InternalServerException | ListservConnection.ListservIOException | ListservConnection.MissingPostmasterPrivilegeException e)
				{
					LUIMain.sLogger.logAndNotify("Could not remove WA-interface-link for ListContainer that is being deleted: " + Util.getStackTrace(e));
				}
			}
			final int listContainerSeqNo = Integer.parseInt(mSeqNo);
		  // A MULTIPLE container deletes every list referenced by its tree nodes, collecting the
		  // nodes first and then deleting each list with its node. Other modes delete their one
		  // list if present.
		  if (mMembershipAreaMode == MembershipAreaMode.MULTIPLE)
		  {
		  	// we also have to delete contained lists (and their requests)
				final Iterator nodeSeqNos = mTree.getNodeSeqNos();
				Vector<String> nodesToDelete = new Vector<>();
				while (nodeSeqNos.hasNext())
				{
					try
					{
						final String nodeSeqNo = (String) nodeSeqNos.next();
						if (mTree.getNodeContent(nodeSeqNo) instanceof HostedListWarehouseTreeNodeContent)
						{
							nodesToDelete.add(nodeSeqNo);
						}
					}
					catch (TreeViewTree.NodeNotFoundException e)
					{
						// can't occur, because we iterate over seqNos contained in tree
						throw new Error(e);
					}
				}
				for (String nodeSeqNo: nodesToDelete)
				{
					try
					{
						final String listSeqNo = ((HostedListWarehouseTreeNodeContent) mTree.getNodeContent(nodeSeqNo)).getListSeqNo();
						mHostedListCache.checkIfListExistsAndDelete(listSeqNo, dropData);
						mTree.deleteNode(nodeSeqNo, null);
					}
					catch (
							TreeViewNode.NodeCannotBeDeletedException e)
					{
						// can't occur
						throw new Error(e);
					}
					catch (TreeViewTree.NodeNotFoundException e)
					{
						// can't occur, because we iterate over seqNos contained in tree
						throw new Error(e);
					}
					catch (TreeViewNode.InnerContentException e)
					{
						// can't occur, because nodeSeqNo stays the same and refers to the warehouse node
						throw new Error(e);
					}
				}
		  }
		  else
		  {
		  	// this container is in single list mode, so there is one list that needs to be deleted as well (and its request)
		  	try
				{
					final String listSeqNo = getListForSingleListMode().getmSeqNo();
					mHostedListCache.checkIfListExistsAndDelete(listSeqNo, dropData);
				}
				catch (RequiredListForSingleListModeNotFoundException e)
				{
					// if no list exists, we don't need to delete anything
				}
		  }

			if (mImportersCache != null)
			{
				final Iterator iterator = mImportersCache.getImporters();
				while (iterator.hasNext())
				{
					final HostedDataImporter importer = (HostedDataImporter) iterator.next();
					importer.delete(mSeqNo, HostedObjectType.LIST_CONTAINER);
				}
			}
			LUIMain.getSelectionListCache().unregisterColumnRefs(getmSeqNo(), null, mUserColumns, getmOwner());

			// Table conversions are stopped and cleaned up before the pending confirmations and
			// the table itself are removed.
			TableConverter.cleanUpAfterDelete(this);
			TableConverterV2.abortAndCleanupConversions(this);

			CleanupTask.getInstance().deleteAllConfirmationEntriesForContainer(Integer.parseInt(mSeqNo),
										     DummyConnection.GET_INTERNAL_CONNECTION);
			this.dropTableAndCleanupDatabase(DummyConnection.GET_INTERNAL_CONNECTION, false);

			// Subscribe-time statistics are cleaned in a separate thread holding the gatekeeper.
			// It uses the seqNo captured before rather than this object.
			new Thread("DeleteContainerStats")
			{
				public void run()
				{
					try
					{
						LUIMain.GATEKEEPER.enter();
						HostedObjectBase.cleanupSubscribeTimeStats(listContainerSeqNo, HostedObjectType.LIST_CONTAINER);
					}
					finally
					{
						LUIMain.GATEKEEPER.exit();
					}
				}
			}.start();

			// The counter and the statistics preferences are adjusted and the download action
			// unregistered. The customization's image and attachment references are released
			// before the deletion is logged.
			HostedUtil.decreaseCount(getmOwner(), getRegistryEntryForCounter());
			deleteUserPreferencesForSubscriberStatistics();
			ExternallyTriggeredAction.unRegisterAction(getmDownloadSecurityToken());
			// [ATTENTION] if there are additional objects that were created at store time, delete them here!
			if (mMemberAreaCustomization != null)
			{
				mMemberAreaCustomization.releaseImageRefs();
				mMemberAreaCustomization.releaseNotificationMailAttachmentRefs();
			}

			LUIMain.sChangeLogger.logDelete(this);
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Database error when trying to delete container " + getmSeqNo(), e);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Error when trying to delete container " + getmSeqNo(), e);
		}
	}

	public boolean hasCategories()
	{
		try (Sync.Lock rl = Sync.getReadLock(this))
		{
			// Only the direct children of the root are checked for a category node.
			final Iterator iterator = mTree.getChildSeqNos(mTree.getmRootSeqNo());
			while (iterator.hasNext())
			{
				final String childSeqNo = (String) iterator.next();
				if (mTree.getNodeContent(childSeqNo) instanceof HostedObjectCategoryNodeContent)
					return true;
			}
			return false;
		}
		catch (TreeViewTree.NodeNotFoundException e)
		{
			// should not happen
			throw new Error();
		}
	}

	/*************************************************************************
	 *  Object CacheBase.CachedEntry
	 *************************************************************************/

	// this doesn't need synchronization
	public @NotNull String getCompareAttribute()
	{
		// The cache compares containers by name.
		return mName;
	}


	// this doesn't need synchronization
	public void makeUniqueCompareAttribute(@NotNull String deletedString, @NotNull String uniqueId)
	{
		// Replaces the name with deletedString followed by uniqueId.
		mName = deletedString + uniqueId;
	}


	public void renameCompareAttribute(@NotNull String newName, @NotNull final CacheScope scope) throws InternalServerException
	{
		// Renames, stamps and stores under the write lock, then registers the selection list
		// references again under the new name with unchanged columns.
		try (Sync.Lock wlock = Sync.getWriteLock(this))
		{
			mModificationTimestamp = System.currentTimeMillis();
			setmName(newName);
			store(scope);
			LUIMain.getSelectionListCache().registerColumnRefs(mName, mSeqNo, null, null, mUserColumns, mUserColumns, scope);
		}
	}


	public @Nullable String getSeqNo()
	{
		return getmSeqNo();
	}


	public ListContainer store(final @NotNull CacheScope scope) throws InternalServerException
	{
		// On first store it assigns a seqNo from the cache, sets the owner and increases the scope
		// counter. It also registers or updates the download action and creates the importers
		// cache. Every store then writes the container to the registry under its scope key and
		// binds the table wrapper to the current seqNo and columns.
		try
		{
			if (mSeqNo == null)
			{
				try (Sync.Lock wLock = Sync.getWriteLock(this))
				{
					mSeqNo = LUIMain.getListContainerCache().mSeqNoSynchronizer.getNextSeqNo();
					setmOwner(scope);
					HostedUtil.increaseCount(scope, LUIReg.Entry.LIST_CONTAINER_COUNT);
					if (getmDownloadSecurityToken() == null)
					{
						initDownloadSecurityToken();
					}
					else
					{
						ExternallyTriggeredAction.updateRegisteredAction(getmDownloadSecurityToken(),
												 new TriggerableSubscriberDownload(mSeqNo, null, scope));
					}
					mImportersCache = new HostedDataImportersCache(this, mSeqNo);
				}
			}
			LUIMain.getRegistry().put(LUIReg.Key.LIST_CONTAINER.subkeyForScope(scope), LUIReg.Entry.make(mSeqNo), this);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Could not store list container", e);
		}

		// might be triggered several times
		// (e.g. if this list container is changed).
		mTableWrapper.initWrapper(mSeqNo, mUserColumns);

		return this;
	}


	/*************************************************************************
	 *  Object Listserv verification
	 *************************************************************************/
	public static ActionForward verifyIfHLLsAllowed(ActionMapping mapping, User user, HttpSession session) throws InternalServerException
	{
		// Returns null when LISTSERV can host lists. Known causes, such as incomplete settings, a
		// bad password, a missing privilege, an invalid database configuration or the list limit,
		// are logged and shown on the message page whose forward is returned. Communication and
		// command errors are rethrown.
		final LUIResources bundle = LUIMain.getBundle(session); 
		try
		{
			ScopeLevelListservConnector.getConnector(user).getmListAdminConnection().checkLISTSERVForHLLs();
			return null;
		}
		catch (ListservConnection.NoListservDefinedException e)
		{
			// no LISTSERV defined at all
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"Hosted LISTSERV Lists can not be created because the LISTSERV connection settings are incomplete.", 
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(Util.format(bundle, "hosted/listservList.msg.canNotCreateBecauseOfIncompleteConnectionSettingsPart1"));
			content.addMessage(e.getError(), bundle);
      content.addMessage(Util.format(bundle, "hosted/listservList.msg.canNotCreateBecauseOfIncompleteConnectionSettingsPart2"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.ListservPasswordException e)
		{
			// wrong password
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"Hosted LISTSERV Lists can not be created because the password " +
				"of the postmaster address in the LISTSERV connection settings is incorrect.", 
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseOfBadPassword"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.MissingPostmasterPrivilegeException e)
		{
			// user has no postmaster privilege
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"Hosted LISTSERV Lists can not be created due to a missing POSTMASTER privilege: " +
				Util.getStackTrace(e),
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseOfMissingPostmasterPrivilege"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.InvalidListservDatabaseServerException e)
		{
			// invalid database server configuration in LISTSERV
			LUIMain.sLogger
			.logSessionActivity(
				session, 
				user, 
				"Hosted LISTSERV Lists can not be created because the database server configuration " +
				"in LISTSERV's SITE.CFG is incorrect. LISTSERV's response: " +
				e.getMessage());
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseOfInvalidListservDBConnection"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e)
		{
			// maximum number of lists in LISTSERV is reached
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"No more Hosted LISTSERV Lists can be created because the maximum number of LISTSERV lists supported by the current license has been reached. LISTSERV's response: " +
				e.getMessage(),
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseLISTSERVListLimitReached"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.ListservIOException e)
		{
			throw new InternalServerException("Could not validate LISTSERV DB-connection", e);
		}
		catch (ListservConnection.BadListservCommandException e)
		{
			throw new InternalServerException("Could not validate LISTSERV DB-connection", e);
		}
		catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e)
		{
			throw new InternalServerException("Could not validate LISTSERV DB-connection", e);
		}
	}

	public TargetGroupWithParameters prepareSimpleSendTargetGroup()
		throws InternalServerException
	{
		// Builds a target group of all dataset members, with headers from this container.
		try (Sync.Lock rlock = Sync.getReadLock(this))
		{
			final TargetGroupDatasetMembers targetGroup=new TargetGroupDatasetMembers(new GeneralInfo());
			updateSimpleSendTargetGroup(targetGroup);
			return targetGroup;
		}
	}


	/**
	 * Set the source dataset and the headers.
	 *
	 * @param targetGroup The target group to be updated.
	 * @throws InternalServerException if the dataset can't be set in the target group
	 */
	public void updateSimpleSendTargetGroup(TargetGroupDatasetMembers targetGroup)
		throws InternalServerException
	{
		// Headers come from the container's user columns without extra fields. An incomplete
		// dataset ends in InternalServerException.
		assert Sync.hasLock(this);

		targetGroup.setmHeaders(determineHeaders(this, null));

		try
		{
			final DatasetMembersSource source=(DatasetMembersSource)targetGroup.getSource();
			source.defineDataset(this);
		}
		catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
		{
			throw new InternalServerException("Unable to set dataset in target group", e);
		}
	}

	
	public static boolean checkIfDatabaseWriteAllowed(HostedObjectBase object)
	{
		// Used in assertions. Writes are allowed when the object has no container, when the caller
		// holds the container write lock, or when it holds a container lock plus the database
		// write lock. A bulk delete holding a read lock and getDatabaseWriteLock passes, while a
		// read lock alone fails.
		ListContainer listContainer = object.getListContainer();
		if (listContainer == null || Sync.hasWriteLock(listContainer))
			return true;
		if (Sync.hasLock(listContainer) && Sync.hasWriteLock(listContainer.mDatabaseWriteLock))
			return true;
		return false;
	}
	
	
	public Sync.Lock getDatabaseWriteLock()
	{
		// Returns the held lock, meant for try-with-resources as in the bulk loops.
		return Sync.getWriteLock(mDatabaseWriteLock);
	}

	public static class DatasetNotFoundException extends Exception
	{
	}

	public static class ListNotAllowedInContainerException extends Exception
	{
	}

	
  public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjects, boolean isRead)
  {
  	// Checks the held locks against the lower-level lock classes and the lower-level monitors, and
  	// runs the same-level check for ListContainer with the multi-container lock. The assertion
  	// fails on any warning.
  	boolean allOk = true;
  	allOk &= Sync.checkNoLowerLevelLockWarnings("ListContainer", lockedObjects, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mDatabaseWriteLock, "mDatabaseWriteLock", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mTree, "mTree", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mProductionPageBlockContentResolver, "mPageBlockContentBuffer", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mMemberAreaCustomization, "mMemberAreaCustomization", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoSameLevelLockWarnings(lockedObjects, ListContainer.class, ListContainerCache.MULTI_CONTAINER_LOCK, LUIMain.sLogger);
		assert allOk;
  }

  static
  {
  	// Combines the three lower-level classes with their own lower-level sets.
  	LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(new Class[]{SuppressionListCache.class, SelectionListCache.MultiSelectionListLock.class, HostedListBase.class});
  	LOWER_LEVEL_LOCK_CLASSES.addAll(SuppressionListCache.LOWER_LEVEL_LOCK_CLASSES);
  	LOWER_LEVEL_LOCK_CLASSES.addAll(SelectionListCache.MultiSelectionListLock.LOWER_LEVEL_LOCK_CLASSES);
  	LOWER_LEVEL_LOCK_CLASSES.addAll(HostedListBase.LOWER_LEVEL_LOCK_CLASSES);
  }


	/**
	 * Supplies list details for welcome mail delivery: name, description, customization id, and
	 * the system password column for LISTSERV lists only. Placeholder values fall back from the
	 * list to its container.
	 */
	public static class ListInfoProviderForMailJobDeliveryImpl implements CustomizationInfoProvider
	{
		private final HostedListBase mList;
		
		public ListInfoProviderForMailJobDeliveryImpl(HostedListBase list)
		{
			mList = list;
		}
		
		public String getHostedObjectName()
		{
			return mList.getDisplayName();
		}
		
		public String getHostedObjectDescription()
		{
			return mList.getDescription();
		}

		@Override
		public CustomizationId getCustomizationId()
		{
			return mList.getCustomizationId();
		}

		@Override
		public String getCustomListSysPasswordColumnName()
		{
			// only lists connected to LISTSERV might access the password
			final String sysPasswordColumnName = (mList instanceof HostedListservList) ? 
						((HostedListservList) mList).getSysPasswordColumnName(): 
						null;
			return sysPasswordColumnName;
		}
		
		@Override
		public String getCustomPlaceholderValue(final String columnName)
		{
			String result = mList.getCustomPlaceholderValue(columnName);
			if (result == null)
			{
				result = mList.getListContainer().getCustomPlaceholderValue(columnName);
			}
			return result;
		}
	}
}
