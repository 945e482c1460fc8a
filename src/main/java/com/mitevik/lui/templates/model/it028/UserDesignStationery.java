package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.TemplateDownloadOutputStream;
import com.mitevik.lui.templates.model.UserContentTemplate;

import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

/**
 * A user-owned stationery, stored in the registry under its seqNo for each cache scope.
 */
public class UserDesignStationery
	extends DesignStationery
	implements
		UserContentTemplate
{
	/**
	 * Serial version identifier.
	 */
	private static final long serialVersionUID = 4642022566750732469L;

	//-----------------------------------------------------------------------
	// Fields
	//-----------------------------------------------------------------------

	/**
	 * Acts as a flag for whether the object has been stored in the Cache;
	 * <code>null</code> until the first store.
	 */
	private volatile String mSeqNo;


    /** A flag indicating if this Stationery has been enabled or not */
    private volatile boolean mEnabled;

	//-----------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------

	public UserDesignStationery(
		String name,
		HTMLPage htmlPage,
		FontList listOfFonts,
        boolean isWysiwygDemo,
        String templateId,
        String templateSource,
        String templateFingerprint,
        boolean hasAltText,
        boolean isEnabled
        ) {
		super(
			name, htmlPage,
			listOfFonts,
            false,
            isWysiwygDemo,
            templateId,
            templateSource,
            templateFingerprint,
            hasAltText
        );

         this.mEnabled = isEnabled;

     }

	//-----------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------

	@Override
	public @Nullable String getSeqNo() {
		return this.mSeqNo;
	}

	@Override
	public CacheBase.CachedEntry store(
		@NotNull final CacheScope primary
	) throws InternalServerException {
		try
		{
			try ( Sync.Lock writeLock = Sync.getWriteLock(this); ) {
				// The seqNo is assigned only on the first store. Later stores reuse it and
				// overwrite the same registry entry.
				if (this.mSeqNo == null) {
					this.mSeqNo = DesignStationeryCache.getInstance()
						.mSeqNoSynchronizer
						.getNextSeqNo();
				}
				// The key depends on the scope, so storing into another scope reuses the same
				// seqNo under a different key.
				LUIMain.getRegistry().put(
					LUIReg.Key.USER_DESIGN_STATIONERY.subkeyForScope(primary),
					LUIReg.Entry.make(this.mSeqNo),
					this
				);
				return this;
			}
		}
		catch (ZXObjectStoreException zxose)
		{
			throw new InternalServerException("Could not store stationery", zxose);
		}
	}

	@Override
	public void renameCompareAttribute(
		@NotNull final String newName,
		@NotNull final CacheScope primary
	) throws InternalServerException {
		// The write lock spans both the rename and the store, so no other writer sees the new name
		// before it is stored. store() takes the write lock again while it is held here.
		try ( Sync.Lock writeLock = Sync.getWriteLock(this) ) {
			this.setmName(newName);
			this.store(primary);
		}
	}

	/**
	 * Factory method for getting an Node Object for this DesignStationery.
	 */
	@Override
	public TreeViewNodeContent createTreeViewNodeContent() {

		return new UserDesignStationeryNodeContent(this);

	}

	@Override
	public TemplateCacheUtil.ZTypeAndSeqNo getTypedSeqNo() {
		return new TemplateCacheUtil.ZTypeAndSeqNo(this);
	}

	@Override
	public void storeAfterImport(
		@NotNull final CacheScope primary
	) throws InternalServerException {
		// Clearing the seqNo makes store() allocate a fresh one, instead of reusing any seqNo the
		// imported object carried.
		this.mSeqNo = null;
		this.store(primary);
	}

	@Override
	public @NotNull String getCompareAttribute() {
		return this.getmName();
	}

	@Override
	public void makeUniqueCompareAttribute(
		final @NotNull String name,
		final @NotNull String suffix
	) {
		this.setmName(name + suffix);
	}

	@Override
	public void moveToNewScope(
		@NotNull final CacheScope sourceScope,
		@NotNull final CacheScope destScope
	) throws InternalServerException
	{
		// Callers must hold both the multi-template lock and the write lock on this object.
		assert Sync.hasLock(TemplateCache.MULTI_TEMPLATE_LOCK);
		assert Sync.hasWriteLock(this);
		final UserDesignStationeryNodeContent nodeContentTemplate = new UserDesignStationeryNodeContent(
			this
		);
		// The name may change, because the tree move returns the name to use in the destination
		// scope.
		this.setmName(
			TemplateCacheUtil.moveTemplateToNewScopeTree(
				sourceScope,
				destScope,
				this.getmName(),
				nodeContentTemplate
			)
		);
	}

	@Override
	public void writeToDownload(
		final ZipOutputStream stream,
		final CacheScope primary
	) throws IOException
	{
		// The page is swapped for a stripped copy only while it is written. The finally block puts
		// the stored page back even if writing fails.
		try ( Sync.Lock readLock = Sync.getReadLock(this); ) {
			// HTMLPage should always contain internally consistent values, so
			// we just need to get a reference to it instead of cloning it
			// high-level.
			final HTMLPage savePage = this.mHTMLPage;
			try ( final TemplateDownloadOutputStream wrapper = new TemplateDownloadOutputStream(
				this,
				stream
			); )
			{
				// Write a copy of the page with the URL references to our server
				// stripped out. These exist if stationeries have embedded default images.
				this.mHTMLPage = new HTMLPage(savePage);
				// For example, src="<protocol and host>/lui/images/default2.png" becomes
				// src="/lui/images/default2.png". Pattern.quote makes the host match literally.
				this.mHTMLPage.setmHTMLCode(
					this.mHTMLPage.getmHTMLCode().replaceAll(
						"src=\"" + Pattern.quote(LUIMain.getServerProtocolAndHost(primary)) + "(/lui/images/default(2|3|2_640|3_640|4_640|Logo).png)\"",
						"src=\"$1\""
					)
				);
				wrapper.writeObject(this);
			}
			finally {
				this.mHTMLPage = savePage;
			}
		}
	}

	/**
	 * Only asserts that the caller holds a write lock on this object.
	 */
	@Override
	public void delete(boolean clearParentRep) throws InternalServerException {
		assert Sync.hasWriteLock(this);
	}

	public void setmHTMLPage(HTMLPage htmlPage) {
		try ( Sync.Lock writeLock = Sync.getWriteLock(this); ) {
			// Keeps an HTMLPage built from the argument rather than the caller's instance.
			this.mHTMLPage = new HTMLPage(htmlPage);
		}
	}



    /**
     * Answers the status of this stationery
     */
    public boolean ismEnabled() {
        // The field is volatile, so this read without a lock sees the latest written status.
        return this.mEnabled;
    }

    /**
     * Sets the status of this stationery
     * @param enabled - the new status
     */
    @Override
    public void setmEnabled(boolean enabled) {
        try ( Sync.Lock writeLock = Sync.getWriteLock(this); ) {
            this.mEnabled = enabled;
        }
    }

}
