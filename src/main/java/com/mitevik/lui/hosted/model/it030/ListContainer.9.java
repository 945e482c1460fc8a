package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.actions2.DeployCustomizedLayoutViewData;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedObjectMailData;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListContainerMailData;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholder;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholderValues;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

/**
 * container class encompassing multiple datasets
 *
 */
public class ListContainer
    extends HostedObjectBase
    implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields
{
    private volatile String mAdministrationMailFromAddress;
    private volatile String mAdministrationMailFromName;

    private volatile TreeViewTree mTree;

    private volatile Locale mMemberAreaLocale;

    private volatile String mCharset;

    private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;

    private volatile boolean mWAInterfaceLink;

    private volatile boolean mMailLimitEnabled;
    private volatile int mMailLimitMaximum;
    private volatile int mMailLimitDayCount;
    
    private volatile MembershipAreaMode mMembershipAreaMode;

    /**
     * lock object for deployLayout(), so that welcome mail jobs are not handled by two deployments at the same time.
     */
    private transient Object mDeploySync = new Object();

    /**
     * Welcome mail job ID. It is null when no job is recorded, and it is read and replaced in
     * deployLayout.
     */
    private volatile String mWelcomeMailJobID;

    /**
     * resolver for production page block content. May be null.
     */
    private transient volatile PageBlockContentResolverBase mProductionPageBlockContentResolver;

    /**
     * Read only by the membership area mode conversion.
     */
    @Deprecated
    private volatile boolean mSingleListMode;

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
            // Only the flag is set here, with no store and no page preparation.
            this.mWAInterfaceLink = linkedToWA;
        }
    }

    public boolean ismMailLimitEnabled()
    {
        return mMailLimitEnabled;
    }

    private void setmMailLimitEnabled(boolean aMailLimitEnabled)
    {
        // Private setters like this one require the caller to hold the write lock. The assert only
        // checks this when assertions are enabled.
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
                    // Cached production block content is cleared before the pages are prepared for
                    // the new state.
                    this.mProductionPageBlockContentResolver.resetContent();
                }

                // if a member area layout customization exists, prepare it for the new state
                if (this.mMemberAreaCustomization != null)
                {
                    // Both default layout versions are passed, so the prepared pages can adapt to
                    // either version.
                    int changedCount =
                        this.mMemberAreaCustomization.preparePagesToAdaptStructureChange(
                            HostedObjectChangeType.LINKED_TO_WA_CHANGED,
                            false,
                            getDefaultLayoutVersion(true),
                            getDefaultLayoutVersion(false)
                        );
                    // The container is stored only when at least one page was prepared.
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

    public void switchToUnicode()
        throws InternalServerException
    {
        try (
            Sync.Lock wl = Sync.getWriteLock(this);
        )
        {
            // The new charset is set and stored under the same write lock.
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

    public boolean isOneStepAdminAddSupported()
    {
        try (
            Sync.Lock rl = Sync.getReadLock(this);
        )
        {
            // One-step admin add needs SINGLE mode or a container with exactly one user column.
            return mMembershipAreaMode == MembershipAreaMode.SINGLE || getUserColumnCount() == 1;
        }
    }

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
                // A failure for one list is logged and reported, and conversion continues with the
                // remaining lists.
                LUIMain.sLogger.logAndNotify(hl, "Error when trying to convert hosted list:\r\n" + Util.getStackTrace(e));
            }
        }

        // collect and remove linked listserv list nodes
        @SuppressWarnings("unchecked")
        Iterator<String> nameIt = mTree.getNodeSeqNos();
        // Collected first and deleted in a second pass so the tree is not changed while its
        // sequence numbers are being iterated.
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
                // A node that cannot be deleted is logged and skipped, and the remaining nodes are
                // still processed.
                new InternalServerException("", e).logException(LUIMain.sLogger, "Unable to remove linked listserv list nodes");
            }
        }
    }

    public void convertMembershipAreaModeDuringToV47Conversion()
        throws InternalServerException
    {
        // Caller must hold the write lock on this container. Fields are assigned directly, and the
        // container itself is not stored here.
        assert Sync.hasWriteLock(this);
        boolean hasContent = false;
        String singleListName = null;
        HostedListBase singleList = null;
        if (!mSingleListMode)
        {
            boolean incompatibleCustomization = false;

            MemberAreaLayoutCustomization customization = this.getmMemberAreaCustomization();
            // A missing or empty customization counts as incompatible. In the test below this
            // allows single mode rather than blocking it.
            if (customization == null || customization.isEmpty())
            {
                incompatibleCustomization = true;
            }
            else if (!customization.isCustomizationCompatibleWithSingleListMode())
            {
                incompatibleCustomization = true;
            }

            // After the loop, singleListName and singleList hold the last list iterated. They are
            // only meaningful when exactly one list exists.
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
                    // Once content is found and more than one list has been counted, the outcome
                    // is already MULTIPLE, so counting can stop. The count is then at least 2, not
                    // the real total.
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

                    // EDIT and PRODUCTION are converted separately. A version without a container
                    // template gets no entry in newContainerLayouts.
                    for (CustomizationVersion customizationVersion : new CustomizationVersion[] { CustomizationVersion.EDIT, CustomizationVersion.PRODUCTION })
                    {
                        PageLayout oldContainerLayout = customization.getTemplate(TemplateKey.CONTAINER_TEMPLATE, customizationVersion);
                        if (oldContainerLayout != null)
                        {
                            // replace dataset placeholders with list placeholders
                            String innerBody = oldContainerLayout.getmInnerBody();

                            // Only the inner body is rewritten: dataset name and description
                            // placeholders become list placeholders.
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
                // Reached only with no content and at most one list. Zero lists gives MULTIPLE and
                // exactly one gives SINGLE.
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
                // In legacy single list mode, a list without user columns becomes SINGLE and a
                // list with columns becomes LEGACY_SINGLE.
                mMembershipAreaMode = singleList.getUserColumnCount() == 0 ?
                    MembershipAreaMode.SINGLE :
                    MembershipAreaMode.LEGACY_SINGLE;
                singleListName = singleList.getmName();
            }
            catch (RequiredListForSingleListModeNotFoundException e)
            {
                // With no list available for legacy single list mode, the container falls back to
                // MULTIPLE.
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
                    // The multi-container lock is held for the uniqueness checks only. setmName
                    // below runs after it has been released.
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
                                // The first collision appends the container's current name and
                                // later ones append the counter. Example: list "News" in container
                                // "Box" tries "News", then "News (Box)", then "News (2)", "News
                                // (3)" and so on.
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
                    // The anchor node in the datasets tree is refreshed after the rename above.
                    DatasetTreeAnchorNodeContent dsc = (DatasetTreeAnchorNodeContent) datasetTree.getNodeContent(
                        datasetTree.getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(this)));
                    dsc.update(this);

                    TreeViewTree listTree = this.getmTree();

                    String tvs = listTree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(singleList));
                    String pSeq = listTree.getParentSeqNo(tvs);
                    // The list node is moved to the root only when it is not already there.
                    if (!listTree.isRoot(pSeq))
                    {
                        listTree.moveNode(tvs, listTree.getmRootSeqNo(), false, null);
                    }
                    HostedListWarehouseTreeNodeContent hlc = (HostedListWarehouseTreeNodeContent) listTree.getNodeContent(tvs);
                    hlc.update(singleList);

                    // remove category folders on root level, keeping the referenced objects
                    @SuppressWarnings("unchecked")
                    Iterator<String> childIt = listTree.getChildSeqNos(listTree.getmRootSeqNo());
                    // Child sequence numbers are copied first because removing subtrees while
                    // iterating the live child iterator would change the tree being iterated.
                    Vector<String> children = new Vector<String>();
                    while (childIt.hasNext())
                    {
                        children.add(childIt.next());
                    }
                    for (String childSeq : children)
                    {
                        if (listTree.getNodeContent(childSeq) instanceof HostedObjectCategoryNodeContent)
                        {
                            // Only category folders are removed, and the objects they reference
                            // are kept.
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

    private void sendLegacyV1LayoutWelcomeMail(String recipientAddress)
        throws InternalServerException
    {
        // Without a customization, no mail is sent.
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
                // In MULTIPLE mode the display name fills the dataset placeholder. In every other
                // mode it fills the list placeholder.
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
                // Send failures and zero-recipient failures are logged and reported, not thrown.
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
                // Placeholder and object store failures are rethrown to the caller.
                throw new InternalServerException("Problem sending notification mail \"" + type + "\" to member", e);
            }
        }
    }

    public void createDraftWelcomeMailDuringToV47Conversion(NotificationMailContent oldV1WelcomeMailDraftContent)
        throws ZXObjectStoreException
    {
        // A null draft leaves the customization untouched.
        if (oldV1WelcomeMailDraftContent != null)
        {
            if (this.mMemberAreaCustomization == null)
            {
                // A customization is created when none exists. Nothing here takes a lock or stores
                // the container.
                this.mMemberAreaCustomization = new MemberAreaLayoutCustomization(this);
            }
            // convert placeholders here
            String subject = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmSubject());
            String genericHtmlBodyTemplate = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmCustomHTMLBodyTemplate());
            String genericPlainBodyTemplate = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmCustomBodyTemplate());
            String htmlBody = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmHTMLBody());
            String plainBody = this.convertPlaceholdersInString(oldV1WelcomeMailDraftContent.getmBody());

            // The new content starts with an empty Vector and an empty TreeMap.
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

    private String convertPlaceholdersInString(String input)
    {
        if (input == null)
        {
            return null;
        }
        // Replacement order: v1 list name, v1 dataset name, then subscriber address. A null input
        // gives null.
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

    public void switchToMultiListMode()
        throws InternalServerException
    {
        // The mode is set without taking a lock, and then the tree nodes are processed again.
        mMembershipAreaMode = MembershipAreaMode.MULTIPLE;

        doAfterLoadForTreeNodes();
    }

    public void deployLayout(
        DeployCustomizedLayoutViewData customDeployData,
        User context)
        throws InternalServerException,
               InvalidImageException
    {
        // Precondition: the caller holds no Sync locks. This method takes the mDeploySync monitor
        // first and only then Sync locks (this object's write lock, later MULTI_JOB_LOCK and the
        // old job's write lock), so entering with a lock already held would break that order.
        assert Sync.getLockedObjects() == null || Sync.getLockedObjects().isEmpty();

        // to avoid concurrent handling of welcome mail jobs, the following is synchronized on a separate object:
        synchronized (mDeploySync)
        {
            boolean analyzeNotificationMailContentForWelcomeMail = false;
            NotificationMailContent welcomeMailContent = null;
            // The old job ID is captured before the write lock. Deployment may clear or replace
            // mWelcomeMailJobID, but the old job still has to be found afterwards so it can be
            // deleted.
            String oldWelcomeJobID = this.mWelcomeMailJobID;

            // the write lock is released before the welcome mail job handling below
            try
            (
                Sync.Lock wl = Sync.getWriteLock(this);
            )
            {
                // Production is converted to the current default layout version before any parts
                // are deployed.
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
                        // Deploying the mail template also triggers welcome mail job handling,
                        // just like deploying the welcome mail itself.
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
                        // Deprecated message pages are removed from production on every
                        // deployment, whatever was selected.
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
                        // Deprecated mail types are removed from production on every deployment,
                        // whatever was selected.
                        editCustomization.removeMailContent(deprecatedType, CustomizationVersion.PRODUCTION);
                    }

                    editCustomization.releasePersistentRefsToUnnecessaryImagePLOs(CustomizationActionBase.getReferenceHolders(this));
                }

                // reset cached content on current layout change
                resetPageBlockContent();

                if (analyzeNotificationMailContentForWelcomeMail)
                {
                    // editCustomization is non-null here because the flag is only set inside the
                    // editCustomization != null block.
                    welcomeMailContent = editCustomization.getWelcomeMailProductionContent();
                    // no welcome mail content: forget the job
                    if (welcomeMailContent == null)
                    {
                        // With no production welcome mail content the ID is cleared now, and no
                        // new job is created below. The old job is still deleted afterwards if it
                        // has sent nothing.
                        mWelcomeMailJobID = null;
                    }
                }
                // Stored while the write lock is still held, before any job work starts.
                this.store(context);
            }

            // welcome mail handling outside of synchronization
            if (analyzeNotificationMailContentForWelcomeMail)
            {
                // Collects failures from getting, creating and storing jobs. When a newer failure
                // replaces an older one, the older one is logged first. Only the last failure is
                // thrown, and only after old-job cleanup has run.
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
                        // The new job is placed in the old job's folder. With no old job the
                        // folder stays null.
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
                            pendingException.logException(LUIMain.sLogger, "Error during welcome mail deployment (more errors follow)");
                        }
                        pendingException = e;
                    }

                    // The write lock is taken again only to record the new job ID and store it.
                    try
                    (
                        Sync.Lock wl = Sync.getWriteLock(this);
                    )
                    {
                        // If job creation threw, newWelcomeMailJob is still null and an empty ID
                        // is stored instead of null. The store runs either way.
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
                    // Lock order here is MULTI_JOB_LOCK first, then the job's write lock.
                    try
                    (
                        Sync.Lock jl = Sync.getLock(JobCache.MULTI_JOB_LOCK, context);
                        Sync.Lock wl = Sync.getWriteLock(oldJob);
                    )
                    {
                        // A job that was already deleted, or that has sent to at least one
                        // recipient, is kept. Only an unsent job is removed.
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
                // Thrown only at the end so that the old job is still cleaned up when an earlier
                // step failed.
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

    /**
     * Thrown when no list is available for legacy single list mode.
     */
    public static class RequiredListForSingleListModeNotFoundException extends Exception {}
}
