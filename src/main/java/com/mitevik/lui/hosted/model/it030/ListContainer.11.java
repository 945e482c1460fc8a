package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferHTML;
import com.mitevik.lui.hosted.form.ContainerCollaborationForm;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Container of hosted lists that owns the member area layout, the team collaboration and separate
 * draft and production default layout versions. Page block resolvers are caches that are rebuilt
 * from the layout version.
 */
public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {
    /**
     * Not serialized. It is used unchecked when a page is resolved for a hosted list id.
     */
    private transient volatile HostedListCache mHostedListCache;

    /**
     * Built lazily from the draft layout version. Setting it to null forces a rebuild for the
     * current version.
     */
    private transient volatile PageBlockContentResolverBase mDraftPageBlockContentResolver;

    private transient volatile PageBlockContentResolverBase mProductionPageBlockContentResolver;

    private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;

    private volatile ListContainerCollaboration mCollaboration;

    /**
     * Null counts as V1 (see getDraftLayoutVersion).
     */
    private volatile DefaultLayoutVersion mDraftDefaultLayoutVersion;

    private volatile DefaultLayoutVersion mProductionDefaultLayoutVersion;

    public MemberAreaLayoutCustomization getmMemberAreaCustomization() {
        return mMemberAreaCustomization;
    }

    /**
     * Readers use the volatile field without a lock. Only writers take the write lock.
     */
    public void setmMemberAreaCustomization(MemberAreaLayoutCustomization pMemberAreaCustomization) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            mMemberAreaCustomization = pMemberAreaCustomization;
        }
    }


    /**
     * Merges the container's own placeholder keys with the keys of every hosted list. Duplicates
     * collapse in the set.
     */
    @Override
    public TreeSet<String> getCustomPlaceholderKeys() throws InternalServerException {
        TreeSet<String> tr = super.getCustomPlaceholderKeys();
        Iterator<HostedListBase> listIter = getHostedLists();
        while (listIter.hasNext()) {
            HostedListBase list = listIter.next();
            tr.addAll(list.getCustomPlaceholderKeys());
        }
        return tr;
    }

    /**
     * Container keys only, without the keys of its lists.
     */
    public TreeSet<String> getmCustomPlaceholderKeys() throws InternalServerException {
        return super.getCustomPlaceholderKeys();
    }


    public DefaultLayoutVersion getmDefaultLayoutVersion() {
        return getDefaultLayoutVersion(false);
    }

    /**
     * Sets the production version only. The draft version is untouched.
     */
    private void setmDefaultLayoutVersion(DefaultLayoutVersion pDefaultLayoutVersion) {
        mProductionDefaultLayoutVersion = pDefaultLayoutVersion;
    }

    public DefaultLayoutVersion getDefaultLayoutVersion(boolean pEditModeActive) {
        return getDefaultLayoutVersion((pEditModeActive) ? (CustomizationVersion.EDIT) : (CustomizationVersion.PRODUCTION));
    }

    /**
     * Any version other than PRODUCTION, including null, resolves to the draft layout version.
     */
    public DefaultLayoutVersion getDefaultLayoutVersion(CustomizationVersion pVersion) {
        return ((pVersion == CustomizationVersion.PRODUCTION) ? (getProductionLayoutVersion()) : (getDraftLayoutVersion()));
    }

    /**
     * True as soon as the member area or any one list has a layout to deploy. Lists are scanned
     * only when the member area has none.
     */
    public boolean hasLayoutToDeploy() throws InternalServerException {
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

    /**
     * Caller must hold the lock on this container. The scan stops at the first list with
     * incompatible draft elements.
     */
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

    /**
     * Compares the versions with null read as V1. Any mismatch makes every dirty check below true,
     * whatever the member area says.
     */
    private boolean isDraftDefaultLayoutDifferentFromProduction() {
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

    /**
     * Caller must hold the write lock. Moves the draft to CURRENT and drops every EDIT
     * customization of the member area and all draft layouts of the lists. Clearing the resolver
     * makes the next lookup build one that matches CURRENT.
     */
    public void convertDraftToCurrentDefaultLayoutVersion() throws InternalServerException {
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

    /**
     * Caller must hold the write lock. Moves production to CURRENT and discards only the layouts
     * that CURRENT no longer uses. Clearing the resolver makes the next production lookup build
     * one for CURRENT.
     */
    public void convertProductionToCurrentDefaultLayoutVersion() throws InternalServerException {
        assert (Sync.hasWriteLock(this));

        mProductionDefaultLayoutVersion = DefaultLayoutVersion.CURRENT;
        mProductionPageBlockContentResolver = null;

        if (mMemberAreaCustomization != null) {
            // The join confirmation mail is dropped from both versions. Only its removal from
            // production is logged.
            mMemberAreaCustomization.removeMailContent(ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN,
                    CustomizationVersion.EDIT);
            if (mMemberAreaCustomization.removeMailContent(ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN,
                    CustomizationVersion.PRODUCTION)) {
                LUIMain.sLogger.log(this, "Discarded legacy member area join confirmation mail");
            }
            for (PageKey pageKey : PageKey.values()) {
                // Only pages that have a matching multi-list page key lose their production
                // layout.
                if (pageKey.mMatchingMultiListPageKey != null) { //discard legacy page layout
                    if (mMemberAreaCustomization.removePageLayout(pageKey, CustomizationVersion.PRODUCTION)) {
                        LUIMain.sLogger.log(this, "Page " + pageKey + ": discarded legacy layout");
                    }
                }
            }
            for (TemplateKey templKey : TemplateKey.values()) {
                // CONTAINER_TEMPLATE is the only template whose production version is kept.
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
            // Lists lose their whole layout customization, not only the production part.
            list.setmListPagesLayout(null);
        }
    }

    private DefaultLayoutVersion getProductionLayoutVersion() {
        return ((mProductionDefaultLayoutVersion == null) ? (DefaultLayoutVersion.V1) : (mProductionDefaultLayoutVersion));
    }


    private DefaultLayoutVersion getDraftLayoutVersion() {
        return ((mDraftDefaultLayoutVersion == null) ? (DefaultLayoutVersion.V1) : (mDraftDefaultLayoutVersion));
    }

    public PageBlockContentResolverBase getPageBlockContentResolver(boolean pEditVersion) {
        return getPageBlockContentResolver((pEditVersion) ? (CustomizationVersion.EDIT) : (CustomizationVersion.PRODUCTION));
    }

    /**
     * The resolver class follows the layout version: V1 gets the v1 resolver, any other version
     * gets the v2 resolver. Creation is not guarded by a lock. Concurrent first calls may each
     * build one, and the last assignment stays.
     */
    public PageBlockContentResolverBase getPageBlockContentResolver(CustomizationVersion pVersion) {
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

    /**
     * Builds either resolver first if it is not cached yet.
     */
    public void resetPageBlockContent() {
        getPageBlockContentResolver(true).resetContent();
        getPageBlockContentResolver(false).resetContent();
    }

    /**
     * An unsaved HTML edit buffer wins only in member area edit mode and only for the EDIT
     * version. Otherwise the stored page layout is used. Returns null when neither exists.
     */
    public String getUserDefinedPageBlockContent(PageKey pPageKey, CustomizationVersion pVersion, HttpServletRequest pRequest) throws InternalServerException {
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
                    // Incompatible layouts are validated and reset only for plain visitor requests
                    // that have no customization status.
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

    /**
     * Resolves page content for a hosted list page. An HTML edit buffer in member area edit mode
     * is used for any version. Failing that, the list's own layout for cv is used. The member area
     * layout for cv is the last fallback.
     */
    public String getUserDefinedPageBlockContent(PageKey pPageKey, CustomizationId pHostedListObjectVersionIdToCount, HttpServletRequest pRequest, CustomizationVersion cv,
                                                 CustomizationVersion cv1, CustomizationVersion cv2) throws InternalServerException {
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

            // Only the presence of these request parameters matters, not their values.
            boolean lptFlag = (pRequest.getParameter("lPT") != null);
            boolean legacyPageKey = (pRequest.getParameter("iLCC") != null);

            if ((customizationFromRequest == null) && !lptFlag) {
                if ((pHostedListObjectVersionIdToCount != null)) {
                    // Only hosted list ids are accepted here. Any other object type throws Error.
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

            // Expert mode content is returned as is, without a template, unless lPT is set.
            if (lptFlag || (censeo == null) || !censeo.isExpertMode()) { //expert mode does not use templates
                // Layouts of hosted lists are expected to be HostedListPageLayout, which carries
                // the custom body template.
                String customizationTemplate = (layout == null) ? (null) : (((HostedListPageLayout) layout).getmCustomBodyTemplate());

                if (lptFlag) {
                    // With lPT, the edit buffer or list content is used directly unless iLCC is
                    // present. Otherwise the page key template is built.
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
                // lPT results never fall back to the member area layout.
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

    /**
     * Returns a snapshot taken under the read lock, so later changes to the lists are not seen.
     * Names equal ignoring case count as one entry, and only the first such list is kept.
     */
    public Iterator<HostedListBase> getListsSortedByName() throws InternalServerException {
        try(Sync.Lock l = Sync.getReadLock(this)) {
            TreeSet<HostedListBase> result = new TreeSet<>((o1, o2) -> o1.getDisplayName()
                    .compareToIgnoreCase(o2.getDisplayName()));

            Iterator<HostedListBase> listIter = getHostedLists();
            while (listIter.hasNext()) {
                result.add(listIter.next());
            }
            return result.iterator();
        }
    }

    /**
     * Dataset admins hold every right. Group-scope users with VIEW_ALL_IN_SCOPE get BROWSE only.
     * Everyone else relies on the collaboration. The volatile field is read once so that the null
     * check and the call use the same object.
     */
    public boolean hasRight(User currentUser, ListContainerCollaboration.Right right) {
        ListContainerCollaboration collaboration = mCollaboration;
        return HostedUtil.isDatasetAdmin(currentUser)
                || ((right == ListContainerCollaboration.Right.BROWSE) && (currentUser.isGroupScope()) && (currentUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE)))
                || ((collaboration != null) && collaboration.hasRight(currentUser, right));
    }

    @Nullable
    public ListContainerCollaboration getmCollaboration() {
        return mCollaboration;
    }

    /**
     * VIEW_ALL_IN_SCOPE in group scope counts as a right, matching the BROWSE rule in hasRight.
     */
    public boolean hasAnyRight(User currentUser) {
        ListContainerCollaboration collaboration = mCollaboration;
        return HostedUtil.isDatasetAdmin(currentUser)
                || (currentUser.isGroupScope()) && (currentUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
                || ((collaboration != null) && collaboration.hasAnyRight(currentUser));
    }

    /**
     * Optimistic check: a form older than the stored collaboration is rejected. Equal timestamps
     * pass. The form gets the stored timestamp so a reloaded form can be submitted.
     */
    public void updateCollaboration(ContainerCollaborationForm form)
            throws ActionFormModelBase.ModelExternallyModifiedException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            if (form.getmModificationTimestamp() < mCollaboration.getmModificationTimestamp()) {
                form.setmModificationTimestamp(mCollaboration.getmModificationTimestamp());
                throw new ActionFormModelBase.ModelExternallyModifiedException("hosted/teamCollaboration.err.externallyModified");
            }
            updateCollaboration(form.getListContainerCollaboration());
        }
    }

    /**
     * Stamps the object and petrifies it before publishing it through the volatile field. From
     * updateCollaboration(form) it runs with the write lock already held.
     */
    public void updateCollaboration(@NotNull ListContainerCollaboration pCollaboration) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            pCollaboration.setmModificationTimestamp(System.currentTimeMillis());
            pCollaboration.petrify();
            mCollaboration = pCollaboration;
        }
    }

    /**
     * The container wrapper and join tree are rebuilt first. Each list wrapper then gets the new
     * columns, and join trees are rebuilt only for lists whose table exists. The old columns go to
     * the selection list cache together with the new ones.
     */
    @Override
    public void convertObjectNewUserColumns(UserColumns pNewUserColumns) throws InternalServerException {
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
            // Production block content depends on the columns, so cached content is dropped.
            if (mProductionPageBlockContentResolver != null) {
                mProductionPageBlockContentResolver.resetContent();
            }
        } // sync
    }

    /**
     * Caller must hold the write lock. The join tree is rebuilt before the owner changes.
     */
    @Override
    public void moveToNewScope(@NotNull CacheScope oldScope, @NotNull CacheScope newScope) throws InternalServerException {
        assert Sync.hasWriteLock(this);

        LUIMain.sLogger.log(this, "Starting to move list container from " + oldScope.getUserInfoTextForLogging() + " to " +
                newScope.getUserInfoTextForLogging());

        if (mTableCreated) {
            initJoinTree();
        }

        try {
            // Set first, so the importer move below reads the new owner through getmOwner.
            setmOwner(newScope);

            // Rights granted in the old scope do not carry over. The collaboration starts empty.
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

            // Counters are adjusted last, so they change only when every earlier step completed.
            HostedUtil.decreaseCount(oldScope, getRegistryEntryForCounter());
            HostedUtil.increaseCount(newScope, getRegistryEntryForCounter());
        } catch (ZXObjectStoreException | SQLException pEx) {
            throw new InternalServerException("Unable to move list container to new owner", pEx);
        }
    }
}
