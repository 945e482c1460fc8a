/*
 * Holds a page layout's inner body text and an optional custom outer template, plus a flag marking
 * the layout as incompatible with the hosted object and the set of reset types recording which
 * changes caused that. Image URL checks and placeholder replacement run over both texts, the outer
 * template only when it is non-null. Setters throw PetrificationException once ismPetrified()
 * reports true. createFromOld and initFromOld copy state from an older
 * SubscriberPagesLayoutCustomization.PageLayoutBase and convert each reset type. readObject
 * restores the rule that an incompatible layout has a non-null reset set.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.it019.SubscriberPagesLayoutCustomization;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.TreeSet;

public class PageLayout
extends CustomizableLayoutPart
implements CustomizableLayoutPartWithDefaultBody
{
    static final long serialVersionUID = 6947583602461676556L;

    /**
     * Returned as the default body; isImageReferenced calls contains on it without a null check.
     */
    @NotNull
    private String mInnerBody;
    /**
     * Null means no custom outer template; every use here checks for null before reading it.
     */
    private String mCustomOuterTemplate;
    private boolean mIncompatibleToHostedObject;
    /**
     * Null while the layout is compatible; setIncompatibleToHostedObject creates it and
     * setCompatibleToHostedObject sets it back to null.
     */
    private TreeSet<HostedObjectResetType> mResetTypes;

    public PageLayout(@NotNull String pInnerBody) {
        this(pInnerBody, null);
    }

    public PageLayout(@NotNull String pInnerBody, String pCustomOuterTemplate) {
        this(
                pInnerBody,
                pCustomOuterTemplate,
                false,
                null);
    }

    /**
     * Stores the passed reset set itself rather than a copy, so callers hand over ownership of it.
     */
    protected PageLayout(
            @NotNull String pInnerBody,
            String pCustomOuterTemplate,
            boolean pIncompatibleToHostedObject,
            TreeSet<HostedObjectResetType> pResetTypes)
    {
        mInnerBody = pInnerBody;
        mCustomOuterTemplate = pCustomOuterTemplate;
        mIncompatibleToHostedObject = pIncompatibleToHostedObject;
        mResetTypes = pResetTypes;
    }

    @Override
    public String getDefaultBody() {
        return mInnerBody;
    }

    /**
     * True if either prefix occurs in either text; a null previewUrlPrefix is skipped, while
     * relativeUrlPrefix is always checked. Example: previewUrlPrefix null, relativeUrlPrefix
     * "img/", no outer template and an inner body containing "img/a.png" gives true through the
     * last clause.
     */
    @Override
    public boolean isImageReferenced(String previewUrlPrefix, String relativeUrlPrefix) {
        return
            (mCustomOuterTemplate != null
                && ((previewUrlPrefix != null && mCustomOuterTemplate.contains(previewUrlPrefix))
                    || mCustomOuterTemplate.contains(relativeUrlPrefix)))
            || (previewUrlPrefix != null && mInnerBody.contains(previewUrlPrefix))
            || mInnerBody.contains(relativeUrlPrefix);
    }

    /**
     * Rewrites the texts in place through the inherited
     * getWithPreviewURLsReplacedWithPlaceholders, handling the outer template first and only when
     * it is non-null.
     */
    @Override
    public void replaceImagePreviewUrlsWithPlaceholders(
            String previewUrlPrefix,
            Hashtable<String, PersistentLargeObject> relativeUrlsToPLOMap,
            HostedImageServlet.ImageType imageType,
            String relativeUrlPrefix)
    {
        if (mCustomOuterTemplate != null) {
            mCustomOuterTemplate = getWithPreviewURLsReplacedWithPlaceholders(
                    mCustomOuterTemplate,
                    previewUrlPrefix,
                    relativeUrlsToPLOMap,
                    imageType,
                    relativeUrlPrefix);
        }
        mInnerBody = getWithPreviewURLsReplacedWithPlaceholders(
                mInnerBody,
                previewUrlPrefix,
                relativeUrlsToPLOMap,
                imageType,
                relativeUrlPrefix);
    }

    /**
     * The empty body passed to the constructor is a placeholder that initFromOld overwrites at
     * once; the result is returned typed as Object.
     */
    public static Object createFromOld(SubscriberPagesLayoutCustomization.PageLayoutBase pOld) {
        PageLayout n = new PageLayout("");
        initFromOld(n, pOld);
        return n;
    }

    /**
     * Superclass fields are copied first, then this class's. When the old reset set is null,
     * mResetTypes keeps the value it already had, which is null for an object made by
     * createFromOld.
     */
    public static void initFromOld(PageLayout pNew, SubscriberPagesLayoutCustomization.PageLayoutBase pOld) {
        CustomizableLayoutPart.initFromOld(pNew, pOld);
        pNew.mCustomOuterTemplate = pOld.getmCustomOuterTemplate();
        pNew.mInnerBody = pOld.getmInnerBody();
        pNew.mIncompatibleToHostedObject = pOld.ismIncompatibleToHostedObject();
        TreeSet oldResetTypes = pOld.getmResetTypes();
        if (oldResetTypes != null) {
            pNew.mResetTypes = new TreeSet<HostedObjectResetType>();
            for (Object oldResetType : oldResetTypes) {
                pNew.mResetTypes.add(
                        (HostedObjectResetType) HostedObjectResetType.createFromOld(
                                (SubscriberPagesLayoutCustomization.HostedObjectResetType) oldResetType));
            }
        }
    }

    /**
     * Goes through the protected constructor so all four fields carry over; the String fields can
     * be shared because Java strings are immutable.
     */
    @Override
    public PageLayout cloneInternal() {
        // The reset type set is copied, so the clone and this object each hold their own set
        // instance.
        return new PageLayout(
                mInnerBody,
                mCustomOuterTemplate,
                mIncompatibleToHostedObject,
                mResetTypes == null ? null : new TreeSet<HostedObjectResetType>(mResetTypes));
    }

    /**
     * After default deserialization, an incompatible layout that was read without a reset set gets
     * an empty one, so getmResetTypes is non-null whenever the flag is true.
     */
    private synchronized void readObject(ObjectInputStream pStream) throws IOException, ClassNotFoundException {
        pStream.defaultReadObject();

        if (mIncompatibleToHostedObject && mResetTypes == null) {
            mResetTypes = new TreeSet<HostedObjectResetType>();
        }
    }

    public boolean ismIncompatibleToHostedObject() {
        return mIncompatibleToHostedObject;
    }

    /**
     * Reset types accumulate across calls and the TreeSet ignores duplicates. Example:
     * JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED adds TOGGLE_PASSWORD_DISPLAY and PROFILE_FIELDS, and
     * a later LINKED_TO_WA_CHANGED adds TOGGLE_LINKED_TO_WA, leaving three entries.
     */
    public void setIncompatibleToHostedObject(HostedObjectChangeType pChange) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }

        mIncompatibleToHostedObject = true;

        if (mResetTypes == null) {
            mResetTypes = new TreeSet<HostedObjectResetType>();
        }

        switch (pChange) {
            case SWITCH_TO_CURRENT_DEFAULT_LAYOUT:
                mResetTypes.add(HostedObjectResetType.ALL);
                break;
            case FIRST_CATEGORY_ADDED:
            case LAST_CATEGORY_DELETED:
                mResetTypes.add(HostedObjectResetType.TOGGLE_CATEGORIES_DISPLAY);
                break;
            case LINKED_TO_WA_CHANGED:
                mResetTypes.add(HostedObjectResetType.TOGGLE_LINKED_TO_WA);
                break;
            case QUICK_LOGIN_ALLOWANCE_CHANGED:
                mResetTypes.add(HostedObjectResetType.TOGGLE_QUICK_LOGIN_OPTION_DISPLAY);
                break;
            case JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED:
                mResetTypes.add(HostedObjectResetType.TOGGLE_PASSWORD_DISPLAY);
                mResetTypes.add(HostedObjectResetType.PROFILE_FIELDS);
                break;
            case UNEXPECTED_CHANGE:
                mResetTypes.add(HostedObjectResetType.UNEXPECTED_CHANGE);
                break;
            // Any change type not listed above falls back to PROFILE_FIELDS.
            default:
                mResetTypes.add(HostedObjectResetType.PROFILE_FIELDS);
        }
    }

    public void setCompatibleToHostedObject() {
        if (ismPetrified()) {
            throw new PetrificationException();
        }

        // The reset set is dropped to null rather than emptied, matching the state of a newly
        // constructed layout.
        mIncompatibleToHostedObject = false;
        mResetTypes = null;
    }

    /**
     * Returns the live set, not a copy, and null while the layout is compatible.
     */
    public TreeSet<HostedObjectResetType> getmResetTypes() {
        return mResetTypes;
    }

    public String getmCustomOuterTemplate() {
        return mCustomOuterTemplate;
    }

    public void setmCustomOuterTemplate(String pCustomOuterTemplate) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }

        mCustomOuterTemplate = pCustomOuterTemplate;
    }

    public String getmInnerBody() {
        return mInnerBody;
    }

    public void setmInnerBody(String pInnerBody) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }

        mInnerBody = pInnerBody;
    }

    /**
     * Equality covers superclass state and the two texts only; the compatibility flag and the
     * reset types are not compared.
     */
    @Override
    public boolean equals(Object p1) {
        return (p1 instanceof PageLayout)
            && super.equals(p1)
            && Util.areObjectsEqual(((PageLayout) p1).mCustomOuterTemplate, mCustomOuterTemplate)
            && Util.areObjectsEqual(((PageLayout) p1).mInnerBody, mInnerBody);
    }
}
