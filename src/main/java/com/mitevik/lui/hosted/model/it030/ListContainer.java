package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.ReflectionUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry,
        CustomizableObjectWithProfileFields {

    private static final long serialVersionUID = 1016234310269350592L;

    public static final int SUBSCRIBER_PAGES_TEMPLATE_HEADER = 0;
    public static final int SUBSCRIBER_PAGES_TEMPLATE_FOOTER = 1;

    public static final String SUBSCRIBER_TABLE_PREFIX = "LUI_LCSUBS";

    public static final String SUBSCRIBER_INDEX_PREFIX = "LUI_LC";

    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Session key for the currently worked with list container.
     */
    public static final String SESSION_KEY = ListContainer.class.toString();

    public static final int EMAIL_COL_INDEX = 0;

    public static final int SYS_SEQ_NO_INDEX = 0;

    public static final int SYS_UEMAIL_INDEX = 1;

    public static final int SYS_PASSWORD_INDEX = 2;

    public static final int SYS_SYSPASSWORD_INDEX = 3;

    public static final int SYS_SUBSTIME_INDEX = 4;

    public static final int SYS_CHANGED_MANUALLY_INDEX = 5;

    public static final int SYS_UPLOAD_ID_INDEX = 6;

    public static final int SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX = 7;

    public static final String LOOKUP_TABLE_ALIAS_SUFFIX = "_C";

    /**
     * Computed once per class load and shared by all instances.
     */
    private static final String INITIAL_DUMMY_SUBSCRIBER_PASSWORD =
            PasswordUtil.digestPassword(HostedUtil.createRandomPassword());

    public static final String EMAIL_COLUMN_NAME = "EMAIL";

    public static final String NAME_COLUMN_NAME = "NAME";

    /**
     * The range depends on PageKey declaration order. Every constant declared between these two
     * counts as a single-list page, and all others count as membership area pages.
     */
    private static final EnumSet<PageKey> SINGLE_LIST_ACCESS_PAGES = EnumSet.range(
        PageKey.SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST, PageKey.MESSAGE_PAGE_SINGLE_LIST);

    private static final EnumSet<PageKey> MEMBERSHIP_AREA_ACCESS_PAGES =
            EnumSet.complementOf(SINGLE_LIST_ACCESS_PAGES);

    private static final EnumSet<ListContainerNotificationMailType> SINGLE_LIST_NOTIFICATION_MAILS =
            EnumSet.of(
                ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD_SINGLE_LIST,
                ListContainerNotificationMailType.CONFIRM_SUBSCRIPTION_SINGLE_LIST,
                ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE_SINGLE_LIST,
                ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST);

    /**
     * Complement of the single-list mails, without deprecated constants.
     */
    private static final EnumSet<ListContainerNotificationMailType> MEMBERSHIP_AREA_NOTIFICATION_MAILS =
            Util.nonDeprecatedConstants(EnumSet.complementOf(SINGLE_LIST_NOTIFICATION_MAILS));


    private volatile String mAdministrationMailFromAddress;


    // @purpose:    Stores the from name that will be used for list administration mails.
    private volatile String mAdministrationMailFromName;


    private volatile String mCharset;

    private volatile boolean mDefaultListGroup;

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

    @Deprecated
    private String[] mSubscriberPagesTemplate;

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
    private volatile boolean mQuickLoginAllowed;
    private volatile boolean mWAInterfaceLink;


    // @purpose:    if TRUE, the mail limit will be enabled for the list
    private volatile boolean mMailLimitEnabled;


    // @purpose:    the max. count of emails to be sent by the users of the list
    //              in the period specified by #mMailLimitDayCount
    private volatile int mMailLimitMaximum;


    // @purpose:    the period (in days) in which the user should try to send
    //              mailLimitMaximum-maximum number of mails
    private volatile int mMailLimitDayCount;


    private volatile MembershipAreaMode mMembershipAreaMode;


    // @purpose:    Stores the default layout version of this container.
    private volatile DefaultLayoutVersion mDraftDefaultLayoutVersion;

    private volatile DefaultLayoutVersion mProductionDefaultLayoutVersion;

    /**
     * Java deserialization does not run this initializer, so a deserialized instance holds null
     * here unless it is set again.
     */
    private transient Object mDeploySync = new Object();


    // @purpose:    Holds the ID of the job for the mail with the welcome mail content as it is
    //              active in the production layer.
    private volatile String mWelcomeMailJobID;


    /**
     * Same as mDeploySync: this initializer is not run when the object is deserialized.
     */
    private transient volatile DatabaseWriteLock mDatabaseWriteLock =
            new DatabaseWriteLock();


    private static long sNextSubscriberSeqNo;

    private static final Object NEXT_SUBSCRIBER_SEQ_NO_SYNC = new Object();


    /**
     * Used by createFromOld and createListContainer. It defaults to a standalone container with V2
     * layouts; createListContainer switches it to MULTIPLE.
     */
    private ListContainer() {
        // @lockarea READ not-necessary (new object)
        mMembershipAreaMode = MembershipAreaMode.SINGLE;

        mDraftDefaultLayoutVersion = DefaultLayoutVersion.V2;
        mProductionDefaultLayoutVersion = DefaultLayoutVersion.V2;
    }


    /**
     * Copy constructor. Caches and page block resolvers are not shared with the source: they are
     * recreated or left null. The tree, collaboration and control display details are copied or
     * cloned. The welcome job ID, WA link and subscriber access are not taken over.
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

        // Deep copy, so edits to the new tree do not reach the source's tree.
        mTree = (source.mTree != null ? new TreeViewTree(source.mTree) : null);

        mMemberAreaLocale = source.mMemberAreaLocale;

        mMemberAreaCustomization = null;
        mWelcomeMailJobID = null;

        if (null != source.mMemberAreaCustomization) {
            mMemberAreaCustomization = new MemberAreaLayoutCustomization(this, source.mMemberAreaCustomization);
            if (mMemberAreaCustomization.getWelcomeMailProductionContent() != null) {
                // The copy must not point at the source's welcome mail job. An empty ID marks that
                // production welcome content exists but no job has been created yet. The
                // background task in copy replaces it with the new job's ID, or leaves it empty on
                // failure.
                mWelcomeMailJobID =  "";
            }
        }

        ListContainerCollaboration collaboration = null;
        if (null != source.mCollaboration) {
            // The cloned collaboration gets a fresh modification timestamp instead of the
            // source's.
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
        mWAInterfaceLink = false;

        mMailLimitEnabled = source.mMailLimitEnabled;

        mMailLimitMaximum = source.mMailLimitMaximum;

        mMailLimitDayCount = source.mMailLimitDayCount;

        // @lockarea READ not necessary (new object)
        mMembershipAreaMode = source.mMembershipAreaMode;

        mDraftDefaultLayoutVersion = source.mDraftDefaultLayoutVersion;

        mProductionDefaultLayoutVersion = source.mProductionDefaultLayoutVersion;

        // Transient fields are set explicitly here as well as in their declarations.
        mDeploySync = new Object();

        mDatabaseWriteLock = new DatabaseWriteLock();

        mTableWrapper = new ListContainerTableWrapper();
        mOpenForSubscribers = false;
    }


    /**
     * Petrifies the base state first, then the collaboration settings.
     */
    @Override
    public void petrify() {
        super.petrify();

        mCollaboration.petrify();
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

        ListContainerCache cache = LUIMain.getListContainerCache();
        ListContainer listContainer = cache.getEntry(user, seqNo);
        if (listContainer == null) {
            throw new HostedListActionBase.ListContainerHasBeenDeletedException(null);
        }

        HostedListBase hostedList = null;
        if (listSeqNo != null) {
            hostedList = listContainer.getHostedList(listSeqNo);
            if (hostedList == null) {
                throw new HostedListActionBase.ListHasBeenDeletedException(null);
            }

            // Copying one list out of a container is only expected for list groups; a standalone
            // container is copied whole.
            assert listContainer.getMembershipAreaMode() != MembershipAreaMode.SINGLE;
        }

        final ListContainer newListContainer;
        final HostedObjectBase reportTarget;
        final String welcomeJobId;
        final NotificationMailContent welcomeMailContent;

        // Lock order is gatekeeper, then the multi-container cache lock, then the source
        // container's write lock. The new container and the source list are locked inside these.
        // Try-with-resources releases them in reverse.
        try (
            Gatekeeper g = LUIMain.GATEKEEPER.enter();
            Sync.Lock listContainerCacheLock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user);
            Sync.Lock srcContainerLock = Sync.getWriteLock(listContainer)
        ) {

            // Checked again under the locks, because the cache and list lookups above ran without
            // them.
            HostedListActionBase.verifyExists(
                listContainer,
                CompletionVerification.YES,
                hostedList != null
                    ? ConversionVerification.LIST_ONLY
                    : ConversionVerification.NONE,
                user
            );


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
                // For a standalone container, its first list is used for logging, so at least one
                // list is expected here.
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
            try (
                Sync.Lock newContainerLock = Sync.getWriteLock(newListContainer);
                Sync.Lock srcListLock = Sync.getReadLock(hostedList)
            ) {
                if (hostedList != null) {
                    HostedListActionBase.verifyExists(hostedList, CompletionVerification.YES, ConversionVerification.NONE);
                    // A list copied out of a group becomes a standalone container and takes the
                    // list's user columns into the container.
                    newListContainer.mMembershipAreaMode = MembershipAreaMode.SINGLE;
                    newListContainer.mUserColumns.addAll((UserColumns) hostedList.getmUserColumns().clone());
                }

                // Runs after the list's columns have been added, so those columns are validated
                // and mapped too.
                newListContainer.mUserColumns.validateDefaultAttributes(newListContainer.getmDefaultLayoutVersion());
                newListContainer.mUserColumns.initMultiValueColumnMappingTables();

                // determine name of copy
                String name = hostedList != null ? hostedList.getmName() : listContainer.getmName();
                String copyNamePattern = name;
                int index = 1;
                String nameFormat = root.getString("app.msg.copyOfForFirstCopy");

                // Tries the plain name first and then numbered patterns until no container of this
                // user has the name. If "News" is taken, the next try is the first-copy pattern
                // with 1, then the subsequent-copies pattern with 2, 3 and so on. The first-copy
                // format is used only once, for index 1. If the plain name is free, the copy keeps
                // it unchanged.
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
                    // The list's node and its subtree are copied under the root of a fresh tree.
                    // This replaces the whole-tree copy made by the constructor.
                    String listNodeSeqNo = srcTree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(hostedList));
                    TreeViewNode listNode = srcTree.getNode(listNodeSeqNo);
                    newListContainer.initTree();
                    TreeViewTree destTree = newListContainer.getmTree();
                    listNode.createCopyRecursive(destTree.getmRootSeqNo(), destTree);

                } // otherwise the tree copied by the constructor is kept

                // The container is petrified, stored and cached before any list is copied into it.
                // It is stored again below, after the tree node contents have been rewritten.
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
                    try (Sync.Lock srcListReadLock = Sync.getReadLock(srcList)) {
                        HostedListBase dstList = srcList.copyToNewContainer(newListContainer, singleListCopy, user, root);
                        listSeqNoMap.put(srcList.getmSeqNo(), dstList.getmSeqNo());
                    }
                }

                //
                // update data
                //

                TreeViewTree newTree = newListContainer.getmTree();
                Iterator<String> nodeIterator = newTree.getNodeSeqNos();
                // Removals are deferred until the node iteration is finished, so the tree is not
                // changed while its node seq nos are being walked.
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

                        // The segment is looked up in the source container. A node for a segment
                        // its source list no longer has is removed from the copy after the loop.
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
                        // Removing one subtree can take later entries of seqNosToDelete with it,
                        // which is why a missing node is ignored.
                        newTree.removeSubtreeKeepReferencedObjects(nodeSeqNo);
                    } catch (TreeViewTree.NodeNotFoundException ex) {
                        /* node already removed */
                    }
                }

                newListContainer.store(user);

                // Log target matches the source kind: the new container for a group, otherwise its
                // first list.
                if (reportSource instanceof ListContainer) {
                    reportTarget = newListContainer;
                } else {
                    reportTarget = newListContainer.getHostedLists().next();
                }

                String logMsgSuffix = logLabelTarget + " '" + reportTarget.getmName() + "' (" + reportTarget.getmSeqNo() + ")";
                LUIMain.sLogger.log(reportSource, user, "Copying " + logLabelSource + " completed, new " + logMsgSuffix + " created successfully.");

                // Importers are copied only when the result is a list group.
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
            // Runs after the copy has been returned. Failures here are only logged, so the new
            // container stays valid without a welcome mail job.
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
                    // An empty or null ID means there is no source job to look up; the folder then
                    // stays null.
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

                    // The outer locks are already released, so the new container is locked again
                    // for the ID update and store.
                    try (Sync.Lock writeLock = Sync.getWriteLock(newListContainer)) {
                        // An empty ID is stored if job creation failed.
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
                return -1L;
            });
        }

        return newListContainer;
    }


    /**
     * Migrates a container of the older model. The private mSubscriberPagesTemplate is read by
     * reflection, and any reflection or initialisation failure is turned into an Error.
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
            // Runs last, once all migrated fields are assigned.
            result.initAfterLoad();
        } catch (Exception ex) {
            throw new Error(ex);
        }

        return result;
    }


    /**
     * New containers start as list groups with a new table wrapper, list cache and default tree.
     */
    public static ListContainer createListContainer() {
        ListContainer listContainer = new ListContainer();
        listContainer.mMembershipAreaMode = MembershipAreaMode.MULTIPLE;
        listContainer.mTableWrapper = new ListContainerTableWrapper();

        listContainer.mHostedListCache = new HostedListCache(listContainer);
        listContainer.initTree();

        return listContainer;
    }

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
     * Separate lock target for database writes, independent of the container's own lock. Deadlock
     * detection does nothing for it.
     */
    private static class DatabaseWriteLock implements Sync.ReadWriteTarget {

        private final ReentrantReadWriteLock mWriteLock = new ReentrantReadWriteLock();

        public ReentrantReadWriteLock getAccessLock() {
            return mWriteLock;
        }


        public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjectList, boolean b) {

        }
    }
}
