package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.model.v06.UnsubscribeLinks;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class Content
	extends MailJobComponent
{
	public static class ContentLockedException extends Exception
	{
		public ContentLockedException(String pMessageKey)
		{
			super(pMessageKey);
		}

		public String getMessageKey()
		{
			// The message passed to the constructor is a message key and is returned unchanged.
			return super.getMessage();
		}
	}
	/**
	* The separator that will be used to separate a "plain"
	* URL from an alias.
	*/
	public static final char URL_ALIAS_SEPARATOR = '|';

	private static final long					serialVersionUID					= 6913934589583864815L;

	/**
	* e-mail subject
	*/
	private volatile String						mSubject;
	/**
	* mail attachments
	*/
	private volatile Vector<MailAttachment> mAttachments = new Vector<MailAttachment>();

	private volatile TreeMap<String, HostedAttachment>	                 mHostedAttachmentsMap                    = new TreeMap<String, HostedAttachment>();
	/**
	* charset-string, like ISO-2022-JP, used for the mails
	*/
	private volatile String mCharset;
	/**
	* Always true for newly created content.
	*/
	private boolean mUseDropIns;
	/**
	* start-string of a drop-in
	*/
	private volatile String mDropInOpeningTag;
	/**
	* end-string of a drop-in
	*/
	private volatile String mDropInClosingTag;
	/**
	* additional information on occurred drop-in substitutions
	*/
	private volatile Hashtable<String, DropInElementReplacementResult> mDropInResults;
	/**
	* RSS abstract content. May be null.
	*/
	private volatile String mRSSAbstract;
	/**
	 * Landing pages connected with this content; null if there are none.
	 */
	private volatile LandingPages mLandingPages;

	/**
	 * Auto-saved contents, keyed by the reference of the user who entered them.
	 */
	private volatile HashMap<Integer, Content>	                 mAutoSaveContents;
	/**
	 * null if not yet chosen; -1 means no custom unsubscribe link is referenced.
	 */
	protected volatile Integer mUnsubscribeLinkRef;

	public static final String			STORE_KEY_PREFIX							= "it.Content.";
	/**
	 * Conditional block lines that are still allowed after the drop-in replacement, for example:
	 *
	 * <pre>
	 * .BB &UNKNOWN1; = true
	 * </pre>
	 */
	private static final Pattern        ALLOWED_BB_BLOCK_AFTER_DROP_IN_REPLACEMENT = Pattern.compile("\\.(BB|bb|Bb|bB)\\s+&UNKNOWN\\d+;\\s*=\\s*true\\s*");

	@Deprecated
	private volatile Hashtable<String, SysDropInReplacementResult>	mSysDropInResults;
	/**
	* selected mail-template, may be null
	*/
	private volatile TemplateSelectionDetails mSelectedTemplate;
	/**
	* template-placeholder-values
	*/
	private volatile TemplatePlaceholderValues mPlaceholderValues;
	/**
	* true, if the values for the (HTML-) placeholder inputs are complete, false, if they are not
	*/
	private volatile boolean mPlaceholderValuesComplete;

	/**
	 * true while the user still has to select the content type.
	 */
	private volatile boolean	mMustSelectContentType;
	/**
	 * @param pMyJob the MailJob that contains this MailJobComponent.
	 */
	protected Content(@NotNull MailJob pMyJob)
	{
		super(pMyJob);
	}

	/**
	* Creates content using the drop-in tags and charset from the user's preferences,
	* falling back to the defaults.
	*/
	protected Content(
		MailJob pMyJob,
		PreferencesUser pPreferencesUser)
	{
		this(
			pMyJob,
			pPreferencesUser == null ? "{{" : Util.requireNonNullNonEmptyElse(
				(String)pPreferencesUser.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG),
				"{{"),
			pPreferencesUser == null ? "}}" : Util.requireNonNullNonEmptyElse(
				(String)pPreferencesUser.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG),
				"}}"),
			pPreferencesUser == null ? getDefaultCharset() : Util.requireNonNullNonEmptyElse(
				(String)pPreferencesUser.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__CHARSET),
				getDefaultCharset()));
	}

	protected Content(
		MailJob pMyJob,
		String pDropInOpeningTag,
		String pDropInClosingTag,
		String pCharset)
	{
		super(pMyJob);
		// New content starts with an empty subject, which the completeness check calls isEmpty on,
		// and must have its content type selected first.
		mSubject = "";
		mUseDropIns = true;
		mDropInOpeningTag = pDropInOpeningTag;
		mDropInClosingTag = pDropInClosingTag;
		mCharset = pCharset;
		mMustSelectContentType = true;
	}

	/**
	* Constructor, creates a copy of the given source content
	*/
	@SuppressWarnings({"deprecation","NullableProblems"})
	protected Content(
		MailJob pMyJob,
		Content pSource,
		String pSubject)
		throws InternalServerException
	{
		super(pMyJob);

		mSubject = pSubject;

		mCharset = pSource.getmCharset();
		mUseDropIns = pSource.ismUseDropIns();
		mDropInOpeningTag = pSource.getmDropInOpeningTag();
		mDropInClosingTag = pSource.getmDropInClosingTag();

		mRSSAbstract = pSource.getmRSSAbstract();

		if (pSource.getmSelectedTemplate() != null)
		{
			mSelectedTemplate = pSource.getmSelectedTemplate().clone();
		}
		if (pSource.getmPlaceholderValues() != null)
		{
			mPlaceholderValues = pSource.getmPlaceholderValues().clone();
		}
		mPlaceholderValuesComplete = pSource.ismPlaceholderValuesComplete();

		Hashtable<String, DropInElementReplacementResult> lHashtable = pSource.getmDropInResults();
		if (lHashtable != null)
		{
			mDropInResults = new Hashtable<String, DropInElementReplacementResult>();
			for (String lKey : lHashtable.keySet())
			{
				// Each replacement result is cloned, so the copy's results are independent of the
				// source's.
				mDropInResults.put(
					lKey,
					lHashtable.get(lKey).clone());
			}
		}

		// The getters return copies and the fields start out empty, so the setters lock a
		// reference for this content on each attachment and have nothing old to release.
		setmAttachments(pSource.getmAttachments());
		setmHostedAttachments(pSource.getmHostedAttachments());

		setmUnsubscribeLinkRef(pSource.getmUnsubscribeLinkRef());
		LandingPages lLandingPages = pSource.getmLandingPages();
		// An empty LandingPages is stored as null, so hasLandingPages is true only for non-empty
		// pages.
		mLandingPages = lLandingPages == null || lLandingPages.isEmpty() ? null : lLandingPages;
		mMustSelectContentType = pSource.ismMustSelectContentType();
		// do not copy auto-saves
		mAutoSaveContents = null;
	}

	/**
	 * Appends an alias to a URL, separated by {@link #URL_ALIAS_SEPARATOR}.
	 *
	 * @param pHRef
	 *        URL
	 * @param pAlias
	 *        alias; if null or empty, the URL is returned unchanged
	 * @return the URL with the alias
	 */
	public static String getHrefURLWithAlias(String pHRef, String pAlias) {
		// Without an alias no separator is added, so getURLAndAlias on the result returns null
		// unless the URL itself contains '|'.
		if (pAlias == null || pAlias.isEmpty()) {
			return pHRef;
		}
		return pHRef + Content.URL_ALIAS_SEPARATOR + pAlias;
	}

	/**
	 * Splits the URL at the last alias separator into what is
	 * before and after it.
	 *
	 * @param pHRef
	 * @return the URL and alias, or null if there is no separator after the first character
	 */
	public static HTMLContent.URLAndAlias getURLAndAlias(String pHRef) {
		// Splits at the last separator, so "a|b|c" gives URL "a|b" and alias "c", and "x|" gives
		// an empty alias. A separator at index 0 is not treated as one, and the result is null.
		int lSeparatorIndex = pHRef.lastIndexOf(Content.URL_ALIAS_SEPARATOR);
		if (lSeparatorIndex > 0) {
			return new HTMLContent.URLAndAlias(pHRef.substring(0, lSeparatorIndex), pHRef.substring(lSeparatorIndex + 1));
		}
		return null;
	}

	/**
	 * Returns a URL cleared up of possible alias.
	 * If fed with a plain URL, it yields the same value.
	 *
	 * @param pHRef
	 * @return
	 */
	public static String getURLWithoutAlias(String pHRef) {
		int lSeparatorIndex = pHRef.lastIndexOf(Content.URL_ALIAS_SEPARATOR);

		// Unlike getURLAndAlias, a separator at index 0 is honoured here: "|x" yields "".
		return lSeparatorIndex > -1 ? pHRef.substring(0, lSeparatorIndex) : pHRef;
	}

	/**
	 * Deserialization does not run field initializers, so a field absent from an older stream
	 * stays null unless set here.
	 */
	private void readObject(ObjectInputStream pInputStream)
		throws IOException, ClassNotFoundException
	{
		pInputStream.defaultReadObject();

		// serialized instances may lack the hosted attachments map
		if (mHostedAttachmentsMap == null)
		{
			mHostedAttachmentsMap = new TreeMap<String, HostedAttachment>();
		}
	}

	@Override
	protected MailJobComponentType getComponentType()
	{
		return MailJobComponentType.CONTENT;
	}

	/**
	 * Not supported: use the overload taking an {@link HttpSession}.
	 */
	@Override
	public void beanToModel(
		ActionForm pContentForm,
		@Nullable CacheScope pCacheScope,
		boolean pLockOnly)
		throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
	{
		throw new UnsupportedOperationException();
	}

	protected void validateCustomUnsubscribeLinkNotDeleted()
		throws InternalServerException, MessageForUserException
	{
		try
		{
			final Integer lUnsubscribeLinkRef = getmUnsubscribeLinkRef();
			// The null test comes first so a null reference is never unboxed for the comparison
			// with -1. A value of -1 (no custom link on purpose) skips the lookup.
			if ((lUnsubscribeLinkRef == null || lUnsubscribeLinkRef != -1)
				&& UnsubscribeLinks.get(mMyJob.getmOwner(), lUnsubscribeLinkRef) == null)
			{
				setmUnsubscribeLinkRef(null);

				mMyJob.getmTestSendInfo().resetInfo(false);
				// Stored before throwing so the cleared reference and the reset test-send info
				// persist although the caller only gets the message.
				store();

				throw new MessageForUserException("app.err.sendExceptionUnsubscribeLinkNotFound");
			}
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException(e);
		}
	}

	/**
	* This method copies the data from the bean to this instance,
	* after removing the auto save of the session's user.
	*/
	public void beanToModel(
		ActionForm pContentForm,
		HttpSession pSession,
		boolean pLockOnly)
		throws ContentLockedException,
			ActionFormModelBase.ModelExternallyModifiedException,
			InternalServerException
	{
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			User lUser = pSession == null ? null : (User)pSession.getAttribute(User.SESSION_KEY);

			// The user's auto save is dropped before the form is applied. Without a session user
			// nothing is removed.
			removeAutoSaveForUser(lUser);

			super.beanToModel(pContentForm, lUser, pLockOnly);
		}
	}

	/**
	 * Saves the form contents as auto save for the given user, replacing
	 * a previous auto save of that user.
	 *
	 * @param pContentBaseForm the contents to save
	 * @param pUser the user editing the contents
	 */
	public void autoSave(
		@NotNull ContentBaseForm pContentBaseForm,
		@NotNull User pUser)
		throws InternalServerException
	{
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			pContentBaseForm.cleanupUnusedPlaceholderValues();

			pContentBaseForm.setmAutoSaveTimestamp(null);

			@NotNull Content lNewAutoSave = pContentBaseForm.createContentForAutoSave();

			// getAutoSaveTimestamp reports this copied form timestamp for the auto save.
			lNewAutoSave.mModificationTimestamp = pContentBaseForm.getmModificationTimestamp();

			lNewAutoSave.autoSaveBeanToModel(pContentBaseForm);

			// now save or replace our auto save with this information
			if (mAutoSaveContents == null)
			{
				mAutoSaveContents = new HashMap<Integer, Content>();
			}
			else
			{
				final Content lOldAutoSave = mAutoSaveContents.get(pUser.getmRef());
				if (lOldAutoSave != null)
				{
					// The replaced auto save of this user is released before the new one takes its
					// place.
					lOldAutoSave.releaseExceptMyJob();
				}
			}
			mAutoSaveContents.put(pUser.getmRef(), lNewAutoSave);
			// The map is already updated if store fails; the InternalServerException does not undo
			// it.
			mIsModified = true;

			store();
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Error storing auto save state for job " + mMyJob.getmID(), e);
		}
	}

	/**
	 * Copies the form values into this auto save content and puts its attachments,
	 * landing pages and placeholder values back into the form.
	 *
	 * @param pContentBaseForm the contents to read the forms values from
	 */
	protected void autoSaveBeanToModel(@NotNull ContentBaseForm pContentBaseForm)
		throws InternalServerException
	{
		beanToModelStrict(pContentBaseForm);

		pContentBaseForm.setmAttachments(getmAttachments());
		pContentBaseForm.setmHostedAttachments(getmHostedAttachments());
		final LandingPages lLandingPages = getmLandingPages();
		if (lLandingPages != null)
		{
			pContentBaseForm.setmLandingPages(lLandingPages);
		}
		pContentBaseForm.setmPlaceholderValues(mPlaceholderValues);
	}

	/**
	 * Removes and releases the auto save of the given user, if any.
	 *
	 * @param pUser may be null
	 * @throws InternalServerException
	 */
	protected void removeAutoSaveForUser(User pUser)
		throws InternalServerException
	{
		// Callers must hold the write lock.
		assert Sync.hasWriteLock(this);

		if (pUser == null || mAutoSaveContents == null)
		{
			return;
		}
		final Content lAutoSaveToRemove = mAutoSaveContents.remove(pUser.getmRef());
		if (lAutoSaveToRemove != null) {
			lAutoSaveToRemove.releaseExceptMyJob();
		}
	}

	/**
	 * Removes all auto saves.
	 */
	public void removeAllAutoSaves()
		throws InternalServerException
	{
		if (mAutoSaveContents == null)
		{
			return;
		}
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			for (Content lAutoSave : mAutoSaveContents.values())
			{
				lAutoSave.releaseExceptMyJob();
			}
			mAutoSaveContents = null;
		}
	}

	/**
	 * Transfer auto saves from pSourceContent to (this.) Content.
	 *
	 * Releases old autosaves.
	 *
	 * @param pSourceContent
	 */
	public void transferAutoSaves(Content pSourceContent)
		throws InternalServerException
	{
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			// This content's own auto saves are released first, so transferred ones replace them
			// rather than being merged.
			removeAllAutoSaves();

			this.mAutoSaveContents = pSourceContent.mAutoSaveContents;
			// Clearing the source's map means releasing the source no longer releases the
			// transferred auto saves.
			pSourceContent.mAutoSaveContents = null;
		}
	}

	/**
	 * @param pUser
	 * @return the modification timestamp of the user's auto save, or null if there is none
	 */
	public Long getAutoSaveTimestamp(User pUser)
	{
		if (mAutoSaveContents != null)
		{
			// pUser must not be null once any auto save exists.
			final Content lAutoSaveContent = mAutoSaveContents.get(pUser.getmRef());
			if (lAutoSaveContent != null)
			{
				return lAutoSaveContent.getmModificationTimestamp();
			}
		}
		return null;
	}

	/**
	 * Prepares editing of the user's auto save contents, if there are any;
	 * otherwise forwards to "editContent".
	 *
	 * @param pUser
	 * @param pRequest
	 * @param pResponse
	 * @return
	 * @throws InternalServerException
	 * @throws ActionException
	 */
	public ActionForward restoreAutoSave(
		@NotNull ActionMapping pMapping,
		@NotNull HttpSession pSession,
		@NotNull User pUser,
		@NotNull HttpServletRequest pRequest,
		@NotNull HttpServletResponse pResponse)
		throws InternalServerException,
			ActionException
	{
		if (mAutoSaveContents != null)
		{
			final Content lAutoSaveContent = mAutoSaveContents.get(pUser.getmRef());
			if (lAutoSaveContent != null)
			{
				return SelectJobDetailAction.prepareForContent(
					pMapping,
					pSession,
					lAutoSaveContent,
					mMyJob,
					pUser,
					true,
					pRequest,
					pResponse);
			}
		}
		return pMapping.findForward("editContent");
	}

	// debugging output string
	@Override
	public StringBuilder appendLogMessagePart(StringBuilder pBuilder)
	{
		super.appendLogMessagePart(pBuilder);
		TemplateSelectionDetails lSelectedTemplate = this.mSelectedTemplate;
		if (lSelectedTemplate != null)
		{
			pBuilder.append(", from template '").append(lSelectedTemplate.getmTemplateName()).append("' (").append(lSelectedTemplate.getmTemplateSeqNo()).append(')');
		}
		pBuilder.append(", dropIns(").append(mUseDropIns).append(')');

		// the fields are volatile, read each once
		Vector<MailAttachment> lAttachments = mAttachments;
		TreeMap<String, HostedAttachment> lHostedAttachments = mHostedAttachmentsMap;
		// For two mail attachments and one hosted attachment this appends ", att(2/1)". A null or
		// empty collection counts as 0.
		pBuilder.append(", att(").append(lAttachments == null || lAttachments.isEmpty() ? 0 : lAttachments.size()).append('/').append(lHostedAttachments == null || lHostedAttachments.isEmpty() ? 0 : lHostedAttachments.size()).append(')');

		return pBuilder;
	}

	/**
	* Releases the persistent references of the attachments and all auto saves.
	*/
	@Override
	public void release(Vector<ReleaseDemander> pList, String pDemanderLogInfo) throws InternalServerException
	{
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			super.release(pList, pDemanderLogInfo);

			for (int i = 0; i < mAttachments.size(); i++)
			{
				try
				{
					mAttachments.elementAt(i).releasePersistentRef();
				}
				catch (ZXObjectStoreException se)
				{
					throw new InternalServerException("Error releasing mail binary PLO-reference in model", se);
				}
			}

			for (HostedAttachment lHostedAttachment : mHostedAttachmentsMap.values())
			{
				try
				{
					lHostedAttachment.releasePersistentRef();
				}
				catch (ZXObjectStoreException se)
				{
					throw new InternalServerException("Error releasing hosted attachment PLO-reference in model", se);
				}
			}

			if (mAutoSaveContents != null)
			{
				for (Content lContent : mAutoSaveContents.values())
				{
					lContent.release(pList);
				}
				// Dropping the map keeps a later release from releasing the same auto saves again.
				mAutoSaveContents = null;
			}
		}
	}

	/**
	 * Releases this content with the own job as demander.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void releaseExceptMyJob()
		throws InternalServerException
	{
		Vector lVector = new Vector<>();
		lVector.add(mMyJob);
		release(lVector);
	}

	public boolean ismPlaceholderValuesComplete() {
		return mPlaceholderValuesComplete;
	}

	public void setmPlaceholderValuesComplete(boolean pPlaceholderValuesComplete) {
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this)) {
			mPlaceholderValuesComplete = pPlaceholderValuesComplete;
		}
	}

	/**
	 * Returns true if the subclass has its unsubscribe configuration complete.
	 *
	 * @param pAlsoOptional
	 *        true if the owner's unsubscribe URL reference is optional
	 * @return
	 */
	protected abstract boolean isUnsubscribeConfigurationComplete(boolean pAlsoOptional);

	/**
	 * Returns true if there is a subject, the drop-in tags are set (when drop-ins are used)
	 * and the placeholder values of a selected template are complete.
 	 */
	public boolean isPre11LegacyComplete() {
		// Relies on mSubject being non-null: new content starts with "" and setmSubject asserts
		// it. Example: subject "Hi", drop-ins on with "{{" and "}}", and no template gives true.
		// An empty subject always gives false.
		return
			!mSubject.isEmpty() &&
			// enough dropins
			(!mUseDropIns ||
				(
					!mDropInOpeningTag.isEmpty() &&
					!mDropInClosingTag.isEmpty()
				)
			) &&
			// template complete
			(mSelectedTemplate == null || mPlaceholderValuesComplete);
	}

	@Override
	public boolean ismComplete()
	{
		try (Sync.Lock lReadLock = Sync.getReadLock(this))
		{
			final User lOwner = mMyJob.getmOwner();

			// Without an owner the unsubscribe URL reference is treated as required.
			final boolean lUnsubscribeURLRefOptional = lOwner == null ? false : lOwner.isUnsubscribeURLRefOptional();

			final boolean lPre11LegacyComplete = isPre11LegacyComplete();

			final boolean lUnsubscribeConfigurationCompleted = this.isUnsubscribeConfigurationComplete(
				lUnsubscribeURLRefOptional);

			TestSendInfo lTestSendInfo = mMyJob.getmTestSendInfo();

			// a completed test send from before the unsubscribe URL drop-in became mandatory also counts
			final boolean lUnsubscribeUrlDllTested = lTestSendInfo.ismComplete()
				&& !DataConverter.isTimestampAfterUpgradeToMandatoryUnsubscribeURLDropIn(lTestSendInfo.getmModificationTimestamp());

			return lPre11LegacyComplete && (lUnsubscribeConfigurationCompleted || lUnsubscribeUrlDllTested);
		}
	}

	/**
	 * Validates before test-sending.
	 *
	 * @param pAlsoOptional
	 *
	 * @throws MessageForUserException
	 * @throws InternalServerException
	 */
	public abstract void validateBeforeTestSending(boolean pAlsoOptional)
		throws MessageForUserException,
			InternalServerException;

	/**
	 * @return true while the user still has to select the content type
	 */
	public boolean ismMustSelectContentType()
	{
		return mMustSelectContentType;
	}

	private void setmMustSelectContentType(boolean pMustSelectContentType)
	{
		assert Sync.hasWriteLock(this);
		mMustSelectContentType = pMustSelectContentType;
	}

	public String getmSubject()
	{
		return mSubject;
	}

	protected void setmSubject(String pSubject)
	{
		assert Sync.hasWriteLock(this);
		assert pSubject != null;
		mSubject = pSubject;
	}

	public TemplateSelectionDetails getmSelectedTemplate()
	{
		return mSelectedTemplate;
	}

	private void setmSelectedTemplate(TemplateSelectionDetails pSelectedTemplate)
	{
		assert Sync.hasWriteLock(this);
		mSelectedTemplate = pSelectedTemplate;
	}

	public TemplatePlaceholderValues getmPlaceholderValues()
	{
		return mPlaceholderValues;
	}

	private void setmPlaceholderValues(TemplatePlaceholderValues pPlaceholderValues)
	{
		assert Sync.hasWriteLock(this);
		if (pPlaceholderValues != null) { pPlaceholderValues.petrify(); }
		mPlaceholderValues = pPlaceholderValues;
	}

	@SuppressWarnings("unchecked")
	public Vector<MailAttachment> getmAttachments()
	{
		// Shallow copy: callers may change the list without affecting this content, but the
		// MailAttachment objects are shared.
		return (Vector<MailAttachment>)mAttachments.clone();
	}

	public boolean ismUseDropIns()
	{
		return mUseDropIns;
	}

	@Deprecated
	private void setmUseDropIns(boolean mUseDropIns) {
		assert Sync.hasWriteLock(this);
		assert mUseDropIns: "The only allowed value for mUseDropIns is 'true'";
		this.mUseDropIns = mUseDropIns;
	}

	public String getmDropInOpeningTag()
	{
		return mDropInOpeningTag;
	}

	private void setmDropInOpeningTag(String pDropInOpeningTag)
	{
		assert Sync.hasWriteLock(this);
		mDropInOpeningTag = pDropInOpeningTag;
	}

	public String getmDropInClosingTag()
	{
		return mDropInClosingTag;
	}

	private void setmDropInClosingTag(String pDropInClosingTag)
	{
		assert Sync.hasWriteLock(this);
		mDropInClosingTag = pDropInClosingTag;
	}

	public Hashtable<String, DropInElementReplacementResult> getmDropInResults()
	{
		Hashtable<String, DropInElementReplacementResult> lDropInResults = mDropInResults;
		if (lDropInResults == null)
		{
			return null;
		}
		// Copy of the table; the result objects themselves are shared.
		return new Hashtable<String, DropInElementReplacementResult>(lDropInResults);
	}

	public void setmAttachments(Vector<MailAttachment> pAttachments) throws InternalServerException
	{
		for (int i = 0; i < pAttachments.size(); i++)
		{
			try
			{
				// All new attachments are locked before any old one is released, so an attachment
				// that is in both lists keeps a held reference throughout the swap.
				pAttachments.elementAt(i).lockPersistentRef();
			}
			catch (ZXObjectStoreException se)
			{
				throw new InternalServerException("Error getting mail binary PLO-reference in model", se);
			}
		}

		for (int i = 0; i < mAttachments.size(); i++)
		{
			try
			{
				mAttachments.elementAt(i).releasePersistentRef();
			}
			catch (ZXObjectStoreException se)
			{
				throw new InternalServerException("Error releasing mail binary PLO-reference in model", se);
			}
		}

		// The given vector itself becomes the field. Pass a list no one else modifies, such as the
		// copy getmAttachments returns.
		mAttachments = pAttachments;
	}

	public String getmCharset()
	{
		return mCharset;
	}

	private void setmCharset(String pCharset) {
		assert Sync.hasWriteLock(this);
		mCharset = pCharset;
	}

	public String getmRSSAbstract()
	{
		return mRSSAbstract;
	}

	private void setmRSSAbstract(String pRSSAbstract) {
		assert Sync.hasWriteLock(this);
		mRSSAbstract = pRSSAbstract;
	}
	@SuppressWarnings("unchecked")
	public TreeMap<String, HostedAttachment> getmHostedAttachments() {
		return (TreeMap<String, HostedAttachment>)mHostedAttachmentsMap.clone();
	}

	/**
	 * update hosted attachments, making the correct locking and releasing on their persistent refs!
	 *
	 * @param pHostedAttachmentsMap
	 *             list of {@link HostedAttachment HostedAttachments}
	 * @throws InternalServerException
	 */
	public void setmHostedAttachments(@NotNull TreeMap<String, HostedAttachment> pHostedAttachmentsMap)
		throws InternalServerException {
		try
		{
			// Same order as in setmAttachments: lock every new reference first, then release the
			// old ones, so entries present in both maps stay referenced.
			for (HostedAttachment lNewHostedAttachment : pHostedAttachmentsMap.values())
			{
				lNewHostedAttachment.lockPersistentRef();
			}
		}
		catch (ZXObjectStoreException lE)
		{
			throw new InternalServerException("Error locking PLO-reference for new hosted attachment in model", lE);
		}

		try
		{
			for (HostedAttachment lOldAttachment : mHostedAttachmentsMap.values())
			{
				lOldAttachment.releasePersistentRef();
			}
		}
		catch (ZXObjectStoreException lE)
		{
			throw new InternalServerException("Error releasing PLO-reference of old hosted attachment in model", lE);
		}
		mHostedAttachmentsMap = pHostedAttachmentsMap;
	}

	/**
	 * Returns hosted attachment with id.
	 * @param pId
	 * @return the attachment, or null if there is none with this id
	 */
	public HostedAttachment getHostedAttachment(@NotNull String pId) {
		// Looks up by mID, not by map key, so every entry is scanned and the first match wins.
		for (HostedAttachment lHostedAttachment : mHostedAttachmentsMap.values())
		{
			if (lHostedAttachment.mID.equals(pId))
			{
				return lHostedAttachment;
			}
		}
		return null;
	}

	/**
	 * null if not yet chosen, -1 if no custom unsubscribe link is referenced.
	 */
	public Integer getmUnsubscribeLinkRef()
	{
		return mUnsubscribeLinkRef;
	}

	/**
	 * Sets the unsubscribe link reference and marks this content modified if it changed.
	 *
	 * @param pUnsubscribeLinkRef
	 */
	protected void setmUnsubscribeLinkRef(Integer pUnsubscribeLinkRef)
	{
		// Objects.equals handles null and compares Integer values rather than identities.
		// mIsModified is set only on an actual change.
		if (!Objects.equals(mUnsubscribeLinkRef, pUnsubscribeLinkRef))
		{
			mUnsubscribeLinkRef = pUnsubscribeLinkRef;
			mIsModified = true;
		}
	}

	/**
	 * Sets the unsubscribe link reference to -1 if none has been chosen yet.
	 */
	public Content prepareUnsubscribeRefForHostedOrClassicLISTSERV()
	{
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			// A reference already chosen is left unchanged.
			if (mUnsubscribeLinkRef == null)
			{
				mUnsubscribeLinkRef = -1;
				mIsModified = true;
			}
			return this;
		}
	}

	/**
	 * Resets an unsubscribe link reference of -1 to null.
	 */
	public Content resetUnsubscribeRefForOtherRecipientsTypes()
	{
		try (Sync.Lock lWriteLock = Sync.getWriteLock(this))
		{
			// The null check keeps a null Integer from being unboxed. Only -1 is reset; a chosen
			// link reference stays.
			if (mUnsubscribeLinkRef != null && mUnsubscribeLinkRef == -1)
			{
				mUnsubscribeLinkRef = null;
				mIsModified = true;
			}
			return this;
		}
	}

	public boolean hasLandingPages()
	{
		return mLandingPages != null;
	}

	@Nullable
	public LandingPages getmLandingPages()
	{
		return mLandingPages == null ? null : new LandingPages(mLandingPages, true);
	}

	private void setmLandingPages(@Nullable LandingPages pLandingPages)
	{
		assert Sync.hasWriteLock(this);
		// Same normalisation as in the copy constructor: empty becomes null.
		mLandingPages = pLandingPages != null && !pLandingPages.isEmpty() ? pLandingPages : null;
	}

	/**
	 * Initializes the font list of the form before copying the model into it,
	 * then sets the job and resets the change effect.
	 */
	@Override
	public void modelToBean(ActionForm pForm) throws InternalServerException
	{
		try (Sync.Lock lLock = Sync.getReadLock(this))
		{
			final CacheScope lCacheScope = MailJobUtil.getOwningScope(mMyJob);
			((ContentBaseForm)pForm).initFontList(Objects.requireNonNull(lCacheScope));

			super.modelToBean(pForm);

			((ContentBaseForm)pForm).setmJob(mMyJob);
			((ContentBaseForm)pForm).setChangeEffect(ContentBaseForm.ChangeEffect.NO_CHANGES);
		}
	}

	/**
	 * Checks whether the content contains a drop-in that is not a comment
	 * (a comment drop-in starts with '*').
	 *
	 * @param pIncludeSubject
	 *        also check the subject
	 * @return true if a user drop-in is present
	 */
	public boolean isUserDropInsPresent(boolean pIncludeSubject)
	{
		// read the values consistently, retry if the content was modified meanwhile
		String lDropInOpeningTag, lDropInClosingTag;
		long lModificationTimestamp;
		String lContent;
		// Content, subject and tags are read again until the modification timestamp is the same
		// before and after, so all values belong to one state of the content.
		do
		{
			lModificationTimestamp = mModificationTimestamp;

			lContent = getCombinedContent();
			if (pIncludeSubject)
			{
				lContent += mSubject;
			}
			lDropInOpeningTag = mDropInOpeningTag;
			lDropInClosingTag = mDropInClosingTag;

		}
		while (lModificationTimestamp != mModificationTimestamp);

		if (mUseDropIns)
		{
			// Can only be null when the subject is not appended, since string concatenation never
			// yields null.
			if (lContent == null)
			{
				return false;
			}
			int lOpeningTagLength = lDropInOpeningTag.length();
			int lClosingTagLength = lDropInClosingTag.length();
			// Starting at minus the opening tag length makes the first search begin at index 0.
			// Every later search starts at lIndex plus that length.
			int lLastOpenIndex, lIndex = -lOpeningTagLength;
			do
			{
				lLastOpenIndex = lContent.indexOf(
					lDropInOpeningTag,
					lIndex + lOpeningTagLength);
				if(lLastOpenIndex > -1)
				{
					int lLastCloseIndex = lContent.indexOf(
						lDropInClosingTag,
						lLastOpenIndex + lOpeningTagLength);

					// indexOf started after the opening tag yields either -1 or an index past
					// lLastOpenIndex, so this only tests whether a closing tag was found.
					if (lLastCloseIndex > lLastOpenIndex)
					{
						String lDropInRaw = lContent.substring(
							lLastOpenIndex + lOpeningTagLength, lLastCloseIndex).trim();

						// An empty drop-in such as "{{ }}" counts as a user drop-in. Only text
						// starting with '*' after trimming is skipped.
						if (lDropInRaw.isEmpty() || lDropInRaw.charAt(0) != '*')
						{
							return true;
						}

						// Moves the next search to just past the closing tag. With tags "{{" and
						// "}}" and content "a{{*x}}{{y}}", the comment "*x" closes at 5, so lIndex
						// becomes 5 + 2 - 2 = 5. The next search then starts at 7, where "{{y}}"
						// is found and reported.
						lIndex = lLastCloseIndex + lClosingTagLength - lOpeningTagLength;
					}
					else
					{
						// An opening tag without a later closing tag ends the scan, and drop-ins
						// after it are not looked at.
						return false;
					}
				}
			}
			while (lLastOpenIndex > -1);
		}

		return false;
	}

	protected abstract String getCombinedContent();

	/**
	 * Checks if the hosted attachment pHostedAttachment is used in this content.
	 *
	 * @return {@code true} if hosted attachment is used
	 */
	protected abstract boolean isHostedAttachmentUsed(
		@NotNull HostedAttachment pHostedAttachment);

	/**
	 * Checks if the hosted attachment URLs are valid.
	 *
	 * @return {@code true} if the hosted attachment URLs are invalid.
	 */
	protected abstract boolean containsInvalidHostedAttachmentUrl();

	/**
	 * Remove hosted attachments which are not used any more
	 *
	 * @throws InternalServerException
	 */
	public void removeUnusedHostedAttachments()
		throws InternalServerException {
		boolean lAttachmentListChanged = false;
		TreeMap<String, HostedAttachment> lHostedAttachmentsMap = new TreeMap<String, HostedAttachment>();
		for (HostedAttachment lHostedAttachment : mHostedAttachmentsMap.values()) {
			if (isHostedAttachmentUsed(lHostedAttachment)) {
				// The rebuilt map is keyed by file name.
				lHostedAttachmentsMap.put(lHostedAttachment.getmFilename(), lHostedAttachment);
			} else {
				lAttachmentListChanged = true;
			}
		}
		if (lAttachmentListChanged) {
			try {
				// Kept attachments are locked again by the setter and then released as part of the
				// old map, so only the dropped ones lose a reference. Storing happens only when at
				// least one was dropped.
				setmHostedAttachments(lHostedAttachmentsMap);
				store();
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException("Error when removing unused attachments", e);
			}
		}
	}

	/**
	 * Sets the landing pages of an already handled job, adds a journal entry and stores.
	 *
	 * @param pLandingPages
	 * @param pModifier
	 * @throws ZXObjectStoreException
	 */
	public void saveEditedLandingPageOfDeliveredJob(LandingPages pLandingPages, User pModifier) throws ZXObjectStoreException
	{
		assert mMyJob.getmState() == StateType.HANDLED_OK: "This is meant to be used only with handled jobs";

		try (Sync.Lock lLock = Sync.getWriteLock(this))
		{
			setmLandingPages(pLandingPages);

			addEntryToJournal(pModifier, MailJobComponentLifeCycleEvent.LANDING_PAGE_EDITED, null, null);

			setModified();

			storeWithLogging(pModifier);
		}
	}

	/**
	 * @return
	 * The default charset specified using the mail charset entry
	 * in lui.ini -- or "AUTO-YES-UTF-8" if it is missing or invalid.
	 */
	public static String getDefaultCharset()
	{
		String lMailCharset = LUIMain.sIniValues.getIniString(
			LUIIni.Entry.MAIL_CHARSET,
			"AUTO-YES-UTF-8");

		// Matching ignores case and returns the canonical spelling, e.g. "utf-8" in lui.ini yields
		// "UTF-8". Any other value is logged and replaced by "AUTO-YES-UTF-8".
		if (lMailCharset.equalsIgnoreCase("US-ASCII"))
		{
			return "US-ASCII";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-1"))
		{
			return "ISO-8859-1";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-2"))
		{
			return "ISO-8859-2";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-3"))
		{
			return "ISO-8859-3";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-4"))
		{
			return "ISO-8859-4";
		}
		else if (lMailCharset.equalsIgnoreCase("AUTO-NO-UTF-8"))
		{
			return "AUTO-NO-UTF-8";
		}
		else if (lMailCharset.equalsIgnoreCase("AUTO-YES-UTF-8"))
		{
			return "AUTO-YES-UTF-8";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-15"))
		{
			return "ISO-8859-15";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-5"))
		{
			return "ISO-8859-5";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-6"))
		{
			return "ISO-8859-6";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-7"))
		{
			return "ISO-8859-7";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-8"))
		{
			return "ISO-8859-8";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-8859-9"))
		{
			return "ISO-8859-9";
		}
		else if (lMailCharset.equalsIgnoreCase("GB2312"))
		{
			return "GB2312";
		}
		else if (lMailCharset.equalsIgnoreCase("BIG5"))
		{
			return "BIG5";
		}
		else if (lMailCharset.equalsIgnoreCase("ISO-2022-JP"))
		{
			return "ISO-2022-JP";
		}
		else if (lMailCharset.equalsIgnoreCase("X-EUC-JP"))
		{
			return "X-EUC-JP";
		}
		else if (lMailCharset.equalsIgnoreCase("X-SJIS"))
		{
			return "X-SJIS";
		}
		else if (lMailCharset.equalsIgnoreCase("EUC-KR"))
		{
			return "EUC-KR";
		}
		else if (lMailCharset.equalsIgnoreCase("KSC_5601"))
		{
			return "KSC_5601";
		}
		else if (lMailCharset.equalsIgnoreCase("UTF-8"))
		{
			return "UTF-8";
		}
		LUIMain.sLogger.log("Invalid entry \"" + lMailCharset + "\" for "
			+ LUIIni.Entry.MAIL_CHARSET
			+ " in lui.ini. Using default charset: AUTO-YES-UTF-8");
		return "AUTO-YES-UTF-8";
	}

	/**
	 * @return a copy of the system drop-in results; may be null
	 */
	@Deprecated
	public Hashtable<String, SysDropInReplacementResult> getmSysDropInResults()
	{
		Hashtable<String, SysDropInReplacementResult> lSysDropInResults = mSysDropInResults;
		if (lSysDropInResults == null)
		{
			return null;
		}
		return new Hashtable<String, SysDropInReplacementResult>(lSysDropInResults);
	}

	/**
	 * Checks whether the content has a <code>.BB</code> line which is not a conditional block
	 * using the {@link SysDropIn#CALCULATE CALCULATE} drop-in.
	 *
	 * @param pContent
	 * @param pOpeningTag
	 *            drop-in opening tag
	 * @param pClosingTag
	 *            drop-in closing tag
	 * @return {@code true} if a <code>.BB</code> line exists which does not match
	 */
	public static boolean isContentWithUnsupportedConditionalBlocks(
		@NotNull String pContent,
		@NotNull String pOpeningTag,
		@NotNull String pClosingTag)
	{
		// Pre-check: lines are only split and matched when ".BB" occurs somewhere.
		if (Util.indexIn(pContent, ".BB", 0, true) > -1) {
			// The tags are quoted because characters such as '{' have a meaning in regular
			// expressions. Between the CALCULATE name and the closing tag there must be at least
			// one character, none of which starts the closing tag, and only whitespace may follow
			// it. With tags "{{" and "}}" and N being the CALCULATE name, ".BB {{N a > 1}}"
			// matches, while ".BB {{N a}} x" and ".BB {{other}}" do not.
			final Pattern lPattern = Pattern.compile(
				"\\.(BB|bb|Bb|bB)\\s+"
					+ Pattern.quote(pOpeningTag)
					+ "\\s*"
					+ Pattern.quote(SysDropIn.CALCULATE.mName)
					+ "\\s+"
					+ "((?!"
					+ Pattern.quote(pClosingTag)
					+ ").)+"
					+ Pattern.quote(pClosingTag)
					+ "\\s*");
			// Splitting on \r and \n skips empty lines. matches() tests the whole line, and a line
			// with blanks before ".BB" is not checked at all.
			for (final StringTokenizer lLineTokenizer = new StringTokenizer(pContent, "\r\n"); lLineTokenizer.hasMoreTokens(); ) {
				final String lLine = lLineTokenizer.nextToken();
				if (Util.startsWithIgnoreCase(lLine, ".BB")) {
					if (!lPattern.matcher(lLine).matches()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks that every <code>.BB</code> line left after the drop-in replacement
	 * has the allowed form, for example:
	 *
	 * <pre>
	 * .BB &UNKNOWN1; = true
	 * </pre>
	 *
	 * @param pContent
	 * @return {@code false} if a line with an unsupported conditional block exists
	 */
	public static boolean hasNoUnsupportedConditionalBlocksAfterDropInReplacement(@NotNull CharSequence pContent)
	{
		if (Util.indexIn(pContent, ".BB", 0, true) > -1)
		{
			for (final StringTokenizer lLineTokenizer = new StringTokenizer(pContent.toString(), "\r\n"); lLineTokenizer.hasMoreTokens(); )
			{
				final String lLine = lLineTokenizer.nextToken();
				if (Util.startsWithIgnoreCase(lLine, ".BB"))
				{
					// ".BB &UNKNOWN1; = true" and ".bb &UNKNOWN12;=true" pass. ".BB &UNKNOWN; =
					// true" (no digits) and ".BB &UNKNOWN1; = false" fail.
					if (!ALLOWED_BB_BLOCK_AFTER_DROP_IN_REPLACEMENT.matcher(lLine).matches())
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	public void cleanupAfterCopy()
	{
		// do not copy auto-saves
		mAutoSaveContents = null;
		if (mLandingPages != null) {
			// Gives this content its own LandingPages instance instead of sharing the source's.
			mLandingPages = new LandingPages(mLandingPages, false);
		}
	}
}
