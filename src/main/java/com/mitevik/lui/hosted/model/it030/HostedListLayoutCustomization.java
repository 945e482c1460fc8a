/*
 * Ties a list layout customization to the hosted list it belongs to, so that logging, storing and
 * page resets can reach that list and its container. The list reference is transient. It stays
 * null after deserialization and after createFromOld until initAfterListLoad sets it. Callers must
 * do that before anything uses the list. Beyond the base class, it narrows which pages a
 * container-field change affects and can drop all draft layouts. It also resets a page flagged as
 * incompatible and then stores the list again on a background task.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ContentPlaceholder;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class HostedListLayoutCustomization extends ListLayoutCustomization {

    static final long serialVersionUID = -6980072371337260427L;

    /**
     * Not serialized, so it is null after deserialization until initAfterListLoad runs;
     * getParentForLogging returns that null and validatePageAndResetIfIncompatible would
     * dereference it.
     */
    private transient HostedListBase mMyList;

    public HostedListLayoutCustomization(HostedListBase pMyList) {
        mMyList = pMyList;
    }

    /**
     * The copy shares the same list reference as the original, since both describe the same hosted
     * list.
     */
    private HostedListLayoutCustomization(HostedListLayoutCustomization pOrig) {
        super(pOrig);
        mMyList = pOrig.mMyList;
    }

    @Override
    public synchronized HostedListLayoutCustomization clone() {
        return new HostedListLayoutCustomization(this);
    }

    public static HostedListLayoutCustomization createFromOld(com.mitevik.lui.hosted.model.it019.HostedListLayoutCustomization pOld) {
        if (pOld == null) {
            return null;
        }

        // The cast picks the public constructor over the private copy constructor for the null
        // argument; the owning list is unknown during conversion and must be set later with
        // initAfterListLoad.
        HostedListLayoutCustomization c = new HostedListLayoutCustomization((HostedListBase) null);
        LayoutCustomization.initFromOld(c, pOld);

        return c;
    }

    public synchronized void initAfterListLoad(HostedListBase pMyList) {
        mMyList = pMyList;
    }

    @Override
    public synchronized LoggingAwareObject getParentForLogging() {
        return mMyList;
    }

    /**
     * Only the EDIT version of each page layout and mail content is removed, so the other versions
     * stay untouched.
     */
    public void removeAllDraftLayouts() throws InternalServerException {
        for (Iterator k = mPages.getKeys() ; k.hasNext(); ) {
            removePageLayout((PageKey) k.next(), CustomizationVersion.EDIT);
        }

        for (Iterator j = mMailContents.getKeys() ; j.hasNext(); ) {
            removeMailContent((NotificationMailType) j.next(), CustomizationVersion.EDIT);
        }
    }

    @Override
    protected ListContainerNotificationMailType[] getNotificationMailTypes() {
        throw new UnsupportedOperationException();  // not supported for hosted lists
    }

    public static class ZLayoutPlaceholderInfo {
        public final String mJspForSystemDefaultLayout;
        public final ContentPlaceholder mContentPlaceholder;
        public final boolean mLayoutContainsDelimiters;

        public ZLayoutPlaceholderInfo(String pJspForSystemDefaultLayout,
                                      ContentPlaceholder pContentPlaceholder,
                                      boolean pLayoutContainsDelimiters) {
            mJspForSystemDefaultLayout = pJspForSystemDefaultLayout;
            mContentPlaceholder = pContentPlaceholder;
            mLayoutContainsDelimiters = pLayoutContainsDelimiters;
        }
    }

    protected void store(HostedListBase pMyList, User pUser) throws InternalServerException {
        ListContainer cont = pMyList.getListContainer();
        // A null user falls back to the list owner; the container supplies the sequence number and
        // user columns the store needs.
        pMyList.store((pUser == null) ? pMyList.getmOwner() : pUser, cont.getmSeqNo(), cont.getmUserColumns());
    }

    @Override
    public synchronized boolean isPageAffectedByChange(PageKey pPageKey, HostedObjectChangeType pChangeType, CustomizationVersion pVersion, DefaultLayoutVersion pPreviousDefaultLayoutVer, DefaultLayoutVersion pCurrentDefaultLayoutVer) {
        if (pChangeType == HostedObjectChangeType.CONTAINER_FIELDS_CHANGED) {
            // container field changes only affect the subscribe pages
            return (pPageKey == PageKey.SUBSCRIBE_PAGE_STEP1) || (pPageKey == PageKey.SUBSCRIBE_PAGE_STEP2);
        } else {
            // Every other change type uses the base class rules.
            return super.isPageAffectedByChange(pPageKey, pChangeType, pVersion, pPreviousDefaultLayoutVer, pCurrentDefaultLayoutVer);
        }
    }

    @Override
    public synchronized void validatePageAndResetIfIncompatible(PageKey pPageKey, CustomizationVersion pVersion, HttpServletRequest pRequest) throws InternalServerException {
        // A missing layout, or one not flagged as incompatible, leaves the method without doing
        // anything.
        final PageLayout layout = (PageLayout) mPages.getLayoutVersion(pPageKey, pVersion);
        if ((layout != null) && layout.ismIncompatibleToHostedObject()) {
            final ListContainer container = mMyList.getListContainer();
            resetIncompatiblePage(pPageKey, layout, pVersion, container, mMyList.getCustomizationId(), pRequest);

            // The session is taken here so the background task only holds the session and does not
            // use the request object later.
            final HttpSession session = pRequest.getSession();
            TaskPerformerThread.addTaskForImmediateExecution(() -> {
                // The gatekeeper is entered first, then the container read lock, then the list
                // write lock; try-with-resources releases them in reverse order.
                try (Gatekeeper _gk = LUIMain.GATEKEEPER.enter();
                     Sync.Lock _lk1 = Sync.getReadLock(container);
                     Sync.Lock _lk2 = Sync.getWriteLock(mMyList)) {

                    try {
                        mMyList.store(container.getmOwner(), container.getmSeqNo(), container.getmUserColumns());
                        LUIMain.sLogger.logSessionActivity(session, mMyList, pPageKey + ": customized layout for " + pVersion + " has been reset and is now compatible with the hosted list again");
                    } catch (InternalServerException ise) {
                        LUIMain.sLogger.logAndNotify("Error while trying to reset incompatible list page: " + Util.getStackTrace(ise));
                    }
                }
                return -1L;
            });
        }
    }

    public synchronized boolean checkIfCustomizationContainsTextInHTML (CustomizationVersion pVersion, String pText) {
        // Every page key is checked in turn for the given version, and the first match returns
        // true; keys with no layout are skipped.
        for (PageKey key : PageKey.values()) {
            PageLayout lay = getPageLayout(key, pVersion);
            if ((lay != null) && lay.getmInnerBody().contains(pText)) {
                return true;
            }
        }
        return false;
    }
}
