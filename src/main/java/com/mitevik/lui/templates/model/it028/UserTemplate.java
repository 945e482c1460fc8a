/*
 * Represents a template owned by a user: it can be copied from another user template or built from
 * a system template with styles applied, and it is stored in the registry under a sequence number.
 * The setters, store, beanToModel and renameCompareAttribute take the Sync write lock on the
 * object, and writeToDownload takes the read lock, while the getters read the volatile fields
 * without locking. store draws a sequence number from TemplateCache the first time and then puts
 * the object into the registry under the user-template key for the given scope. beanToModel
 * rejects stale forms, copies the form into the model, petrifies the source and stores the result.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontDefinitionWeb;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.TemplateDownloadOutputStream;
import com.mitevik.lui.templates.model.UserContentTemplate;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class UserTemplate extends Template implements UserContentTemplate {
    /**
     * Null until the first store; store and appendLogMessagePart both test for null before using
     * it.
     */
    private volatile String mSeqNo;
    private volatile boolean mComplete;
    private volatile boolean mEnabled;
    private volatile long mModificationTimestamp;
    private static final long serialVersionUID = -4031909502537801281L;

    /**
     * Passes a clone of the source template's TemplateSource rather than the shared instance, so
     * edits to the copy go to their own source object. mSeqNo is not copied, so the first store
     * assigns a new number.
     */
    public UserTemplate(String name, UserTemplate template) {
        super(name, template, template.getmTemplateSource().clone());
        mComplete = template.mComplete;
    }

    public UserTemplate(String name, SystemTemplate template, String parentHTML, AdvancedTemplateStyles styles) {
        super(name, template, template.getTemplateSource(parentHTML));
        mComplete = true;
        TemplateSource tmpSrc = getmTemplateSource();

        // The styles are written into the HTML first and the custom style markers are stripped
        // afterwards, so the markers are still present while the styles are being applied.
        StringBuilder sb = new StringBuilder(tmpSrc.getmHTMLSource());
        styles.applyStylesToHtml(sb);
        AdvancedTemplateStyles.removeCustomStyleMarkersFromHtml(sb);

        tmpSrc.setmHTMLSource(sb.toString());

        // The base font is looked up in the styles' font list by its CSS family. Web fonts are set
        // to a one-entry list only when that font is a FontDefinitionWeb; any other font, or no
        // match, leaves web fonts set to null.
        final FontDefinition basefont = styles.getFontList().getByCssFontFamily(styles.getBaseFont().mFamily);
        if (basefont instanceof FontDefinitionWeb) {
            FontList mWebFonts = new FontList(basefont);
            tmpSrc.setmWebFonts(mWebFonts);
        } else {
            tmpSrc.setmWebFonts(null);
        }
    }

    public UserTemplate(String name, String seqNo, boolean enabled, boolean complete, TemplateContentType contentType, String defaultPaperSize, String defaultPaperOrientation, String defaultPageGuide, TemplateSource templateSource) {
        super(name, seqNo, enabled, complete, contentType, defaultPaperSize, defaultPaperOrientation, defaultPageGuide, templateSource);
        mComplete = true;
    }

    @Override
    public void writeToDownload(ZipOutputStream zipOutputStream, CacheScope mCacheScope) throws IOException {
        /* open a stream and export this object */
        try (Sync.Lock l = Sync.getReadLock(this)) {
            // The read lock is held for the whole serialization, so a writer that takes the write
            // lock waits until the object has been written out.
            TemplateDownloadOutputStream tdos = new TemplateDownloadOutputStream(this, zipOutputStream);
            tdos.writeObject(this);
            tdos.close();
        }
    }

    public boolean ismComplete() {
        return mComplete;
    }

    public void setmComplete(boolean mComplete) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            this.mComplete = mComplete;
        }
    }

    public boolean ismEnabled() {
        return mEnabled;
    }

    @Override
    public void setmEnabled(boolean mEnabled) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            this.mEnabled = mEnabled;
        }
    }

    @Override
    @Nullable
    public String getSeqNo() {
        return mSeqNo;
    }

    @Override
    public CacheBase.CachedEntry store(@NotNull CacheScope mCacheScope) throws InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // The number is assigned once, so later stores reuse it and overwrite the same
            // registry entry.
            if (mSeqNo == null) {
                /*
                 * This is a new entry that has not been assigned a sequence
                 * number yet.
                 */
                mSeqNo = TemplateCache.getInstance().mSeqNoSynchronizer.getNextSeqNo();
            }

            /* keep a pointer to this object in the registry */
            LUIMain.getRegistry().put(
                    LUIReg.Key.USER_EXPERT_TEMPLATE.subkeyForScope(mCacheScope),
                    LUIReg.Entry.make(mSeqNo),
                    this);
        } catch (ZXObjectStoreException e) {
            // Registry failures reach callers as InternalServerException. Any sequence number
            // assigned just before the failure stays on the object.
            throw new InternalServerException("Could not store template", e);
        }

        // The template itself is the cache entry that is returned.
        return this;
    }

    /**
     * Append information about the identity of this Entry to a StringBuilder
     * object. The string will be used in log messages describing a certain
     * event related to this entry.
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder sb) {
        sb.append("User Template '");
        sb.append(getmName());
        sb.append('\'');
        // The suffix appears only after a number has been assigned, for example "User Template
        // 'Invoice' (42)" versus "User Template 'Invoice'" for an unstored copy.
        if (mSeqNo != null) {
            sb.append(" (");
            sb.append(mSeqNo);
            sb.append(')');
        }
        return sb;
    }

    public String getmSeqNo() {
        return mSeqNo;
    }

    public void beanToModel(EditTemplateForm bean, User user) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {

        /* check for external modification */
            if (bean.getmModificationTimestamp() < getmModificationTimestamp()) {
                bean.setmModificationTimestamp(getmModificationTimestamp());
                bean.setmChanged(true);
                throw new ActionFormModelBase.ModelExternallyModifiedException(
                        "templates/editUserTemplate.err.externallyModified"
                );
            }

        /* return immediately if the form was not changed by the user */
            if (!bean.ismChanged()) {
                // An unchanged form neither bumps the timestamp nor stores anything.
                return;
            }

            // The timestamp is bumped before copying, so any other open form that still carries
            // the old value is rejected by the check above.
            mModificationTimestamp = System.currentTimeMillis();
            beanToModelStrict(bean);

            /*
             * Petrify the TemplateSource object to release memory held by intermediate result
             * strings from the beautifier.
             */
            getmTemplateSource().petrify();

            // The template is stored in the editing user's scope under the write lock that is
            // already held.
            store(user);
        }
    }

    public long getmModificationTimestamp() {
        return mModificationTimestamp;
    }

    @Override
    public void moveToNewScope(@NotNull CacheScope oldScope, @NotNull CacheScope newScope) throws InternalServerException {
        // The caller must already hold the multi-template lock and this object's write lock; these
        // asserts check that only when assertions are enabled.
        assert Sync.hasLock(TemplateCache.MULTI_TEMPLATE_LOCK);
        assert Sync.hasWriteLock(this);

        // The template adopts whatever name TemplateCacheUtil returns after moving its tree node
        // into the new scope.
        String newName = TemplateCacheUtil.moveTemplateToNewScopeTree(oldScope, newScope, getmName(), new UserTemplateNodeContent(this));
        setmName(newName);
    }

    @Override
    public void delete(boolean recordOwnerNotifier) throws InternalServerException {
        assert Sync.hasWriteLock(this);
        /*
         * In case of user template, this method does nothing but assert(Sync.hasWriteLock(this)).
         */
    }

    @Override
    public void renameCompareAttribute(@NotNull String newName, @NotNull CacheScope mCacheScope) throws InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // The name is set and stored only when it actually changes; an identical name causes
            // no registry write.
            if (!Util.areObjectsEqual(getmName(), newName)) {
                setmName(newName);
                store(mCacheScope);
            }
        }
    }

    @Override
    public TreeViewNodeContent createTreeViewNodeContent() {
        return new UserTemplateNodeContent(this);
    }


    @Override
    public TemplateCacheUtil.ZTypeAndSeqNo getTypedSeqNo() {
        return new TemplateCacheUtil.ZTypeAndSeqNo(this);
    }

    @Override
    public void storeAfterImport(@NotNull CacheScope mCacheScope) throws InternalServerException { /* clearing the sequence number makes store assign a new one */
        mSeqNo = null;
        store(mCacheScope);
    }
}
