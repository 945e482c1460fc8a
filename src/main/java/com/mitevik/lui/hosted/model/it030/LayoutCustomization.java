/*
 * Keeps a hosted object's customized page layouts and notification mail contents, each in up to
 * three versions (draft EDIT, PRODUCTION, PRODUCTION_BACKUP), in the two CustomizableLayoutParts
 * containers that all instance methods share under the object's monitor. Drafts are edited through
 * setPageLayout and setMailContent, and reach production through deployPage or
 * deployNotificationMail, which copy EDIT to PRODUCTION and drop any backup. Structure changes
 * flag affected page versions as incompatible; resetIncompatiblePage then rebuilds the body from a
 * default layout and, for production, parks the old layout as PRODUCTION_BACKUP until the next
 * deployment. The static helpers render default layouts by running JSPs and cutting out the text
 * between the body markers, pass customization versions along as request parameters, and flatten
 * placeholder and mail merge key trees into flat rows for display.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.net.InternalJSPRequest.Parameters;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.ReflectionUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.Util.MissingOrMisplacedDelimitersException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.ContentPlaceholder;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedImageReferenceHolder;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.model.it019.CustomizableLayoutParts;
import com.mitevik.lui.hosted.model.it019.SubscriberPagesLayoutCustomization;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.model.it019.User;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Custom layout information of pages and notification mails.
 */
public abstract class LayoutCustomization<P extends PageLayout> implements Serializable {
	/**
	 * Fixed serialization id, so stored instances stay readable as long as the serialized fields
	 * stay compatible.
	 */
	static final long serialVersionUID = -7211680024317917213L;

	/**
	 * Session key for the flag whether subscription requires two separate steps.
	 */
	public static final String TWO_STEPS_REQUIRED_SESSION_KEY = "subscribeStep1#twoStepsRequired";
	/**
	 * Session key for the flag whether the password in subscribe step 1 is defined by the system.
	 */
	public static final String SUBSCRIBE_STEP1_PASSWORD_DEFINED_BY_SYSTEM_SESSION_KEY = "subscribeStep1#passwordDefinedBySystem";

	/**
	 * Custom tags are written as TAG_PREFIX_OPEN + name + TAG_SUFFIX and closed with
	 * TAG_PREFIX_CLOSED + name + TAG_SUFFIX; BLOCK_BODY_MARKER further down is built this way,
	 * giving {{maestro:body}} and {{/maestro:body}}.
	 */
	public static final String TAG_PREFIX = "{{";
	public static final String TAG_SUFFIX = "}}";
	public static final String CUSTOM_TAG_NAMESPACE = "maestro:";
	public static final String TAG_PREFIX_OPEN = TAG_PREFIX + CUSTOM_TAG_NAMESPACE;
	public static final String TAG_PREFIX_CLOSED = TAG_PREFIX + "/" + CUSTOM_TAG_NAMESPACE;

	/** Parameter name for customization version that should be used for inner page body */
	private static final String PARAM_PAGE_BODY_CUSTOMIZATION_VERSION = "pBCV";
	/** Parameter name for customization version that should be used for outer template */
	private static final String PARAM_OUTER_TEMPLATE_CUSTOMIZATION_VERSION = "oTCV";
	/** Parameter name for customization version that should be used for list pages template */
	private static final String PARAM_LIST_PAGES_TEMPLATE_CUSTOMIZATION_VERSION = "lPTCV";
	/** Parameter name for customization version that should be used for error display template */
	private static final String PARAM_ERROR_DISPLAY_TEMPLATE_CUSTOMIZATION_VERSION = "eTCV";
	/** Parameter name for customization version that should be used for message page */
	private static final String PARAM_MESSAGE_PAGE_CUSTOMIZATION_VERSION = "mPCV";
	/** Parameter name for customization version that should be used for message page content */
	private static final String PARAM_MESSAGE_PAGE_CONTENT_CUSTOMIZATION_VERSION = "mPCCV";

	/**
	 * Both containers come from their field initializers, so a new instance starts with no pages,
	 * no mails and the draft welcome mail flag false.
	 */
	protected LayoutCustomization() {
	}

	/**
	 * Copy constructor.
	 */
	protected LayoutCustomization(LayoutCustomization<P> other) {
		// The containers are taken via clone and the draft welcome mail flag is carried over, so
		// the copy starts with the same pages, mails and flag state as the source.
		mPages = other.mPages.clone();
		mMailContents = other.mMailContents.clone();
		mDraftWelcomeMailDefined = other.mDraftWelcomeMailDefined;
	}
	
	/**
	 * Collects image reference holders from every stored page layout first, then from every mail
	 * content, by letting each layout object add its own holders to the given vector. The raw
	 * iterators are why the unchecked warning is suppressed; unlike most instance methods here
	 * this one is not synchronized.
	 */
	@SuppressWarnings("unchecked")
	public void addHostedImageReferenceHolders(
		@NotNull HostedImageReferenceHolder.VectorBase holders) {

		Iterator it = mPages.entrySet().iterator();
		while (it.hasNext()) {
			CustomizableLayoutObject layout = (CustomizableLayoutObject)((Map.Entry)it.next()).getValue();
			layout.addHostedImageReferenceHolders(holders);
		}

		it = mMailContents.entrySet().iterator();
		while (it.hasNext()) {
			CustomizableLayoutObject layout = (CustomizableLayoutObject)((Map.Entry)it.next()).getValue();
			layout.addHostedImageReferenceHolders(holders);
		}
	}

	// *******************************************************************************************************
	// Customization version accessors and helpers
	// *******************************************************************************************************

	public static CustomizationVersion getPageBodyCustomizationVersion(HttpServletRequest request) {
		// A missing parameter gives null, meaning no version was requested; a present value is
		// parsed back with valueOf from the text the append helpers write via version.toString().
		String ordinal = request.getParameter(PARAM_PAGE_BODY_CUSTOMIZATION_VERSION);
		return ordinal != null ? CustomizationVersion.valueOf(ordinal) : null;
	}

	/**
	 * Puts the page body version into a parameter map for a JSP call; a null version leaves the
	 * map unchanged.
	 */
	public static void appendPageBodyCustomizationVersion(
		CustomizationVersion version,
		Parameters parameters) {
		appendCustomizationVersionParameterToParameters(
			parameters,
			PARAM_PAGE_BODY_CUSTOMIZATION_VERSION,
			version);
	}

	/**
	 * Appends the page body version as a query parameter to a path under construction; a null
	 * version leaves the path unchanged.
	 */
	public static void appendPageBodyCustomizationVersion(
		CustomizationVersion version,
		StringBuilder targetPath) {
		appendCustomizationVersionParameterToPath(
			targetPath,
			PARAM_PAGE_BODY_CUSTOMIZATION_VERSION,
			version);
	}

	public static void appendMessagePageCustomizationVersionToPath(
		CustomizationVersion version,
		StringBuilder targetPath) {
		appendCustomizationVersionParameterToPath(
			targetPath,
			PARAM_MESSAGE_PAGE_CUSTOMIZATION_VERSION,
			version);
	}

	public static void appendMessagePageContentCustomizationVersionToPath(
		CustomizationVersion version,
		StringBuilder targetPath) {
		appendCustomizationVersionParameterToPath(
			targetPath,
			PARAM_MESSAGE_PAGE_CONTENT_CUSTOMIZATION_VERSION,
			version);
	}

	/**
	 * Null versions are ignored, so callers may pass a version they have not resolved without
	 * checking it first.
	 */
	private static void appendCustomizationVersionParameterToParameters(
		Parameters parameters,
		String parameterName,
		CustomizationVersion version) {
		if (version != null) {
			parameters.put(parameterName, version.toString());
		}
	}

	private static void appendCustomizationVersionParameterToPath(
		StringBuilder targetPath,
		String parameterName,
		CustomizationVersion version) {
		if (version != null) {
			// The path is prepared for one more query parameter before name=value is appended, so
			// e.g. version EDIT yields a trailing pBCV= followed by the text of EDIT.
			CustomizationActionBase.prepareQueryString(targetPath);
			targetPath.append(parameterName).append('=').append(version);
		}
	}

	/**
	 * The remaining getters follow the same pattern for their own parameter names: an absent
	 * parameter yields null, anything else goes through valueOf.
	 */
	public static CustomizationVersion getOuterTemplateCustomizationVersion(HttpServletRequest request) {
		String ordinal = request.getParameter(PARAM_OUTER_TEMPLATE_CUSTOMIZATION_VERSION);
		return ordinal != null ? CustomizationVersion.valueOf(ordinal) : null;
	}

	public static CustomizationVersion getListPagesTemplateCustomizationVersion(HttpServletRequest request) {
		String ordinal = request.getParameter(PARAM_LIST_PAGES_TEMPLATE_CUSTOMIZATION_VERSION);
		return ordinal != null ? CustomizationVersion.valueOf(ordinal) : null;
	}

	public static CustomizationVersion getErrorDisplayTemplateCustomizationVersion(HttpServletRequest request) {
		String ordinal = request.getParameter(PARAM_ERROR_DISPLAY_TEMPLATE_CUSTOMIZATION_VERSION);
		return ordinal != null ? CustomizationVersion.valueOf(ordinal) : null;
	}

	public static CustomizationVersion getMessagePageCustomizationVersion(HttpServletRequest request) {
		String ordinal = request.getParameter(PARAM_MESSAGE_PAGE_CUSTOMIZATION_VERSION);
		return ordinal != null ? CustomizationVersion.valueOf(ordinal) : null;
	}

	public static CustomizationVersion getMessagePageContentCustomizationVersion(HttpServletRequest request) {
		String ordinal = request.getParameter(PARAM_MESSAGE_PAGE_CONTENT_CUSTOMIZATION_VERSION);
		return ordinal != null ? CustomizationVersion.valueOf(ordinal) : null;
	}

	/**
	 * The appenders below pair each parameter name with the shared helpers, one for paths and one
	 * for parameter maps.
	 */
	public static void appendOuterTemplateCustomizationVersion(CustomizationVersion version, StringBuilder targetPath) {
		appendCustomizationVersionParameterToPath(
			targetPath,
			PARAM_OUTER_TEMPLATE_CUSTOMIZATION_VERSION,
			version);
	}

	public static void appendOuterTemplateCustomizationVersion(
		CustomizationVersion version,
		Parameters parameters) {
		appendCustomizationVersionParameterToParameters(
			parameters,
			PARAM_OUTER_TEMPLATE_CUSTOMIZATION_VERSION,
			version);

	}

	public static void appendListPagesTemplateCustomizationVersion(CustomizationVersion version, StringBuilder targetPath) {
		appendCustomizationVersionParameterToPath(
			targetPath,
			PARAM_LIST_PAGES_TEMPLATE_CUSTOMIZATION_VERSION,
			version);
	}

	public static void appendListPagesTemplateCustomizationVersion(
		CustomizationVersion version,
		Parameters parameters) {
		appendCustomizationVersionParameterToParameters(
			parameters,
			PARAM_LIST_PAGES_TEMPLATE_CUSTOMIZATION_VERSION,
			version);
	}

	/**
	 * Stores all page layouts of this hosted object.
	 * Each page may exist up to three times:<ol>
	 * <li>as production version,</li>
	 * <li>as backup of the former production version,</li>
	 * <li>as edit version.</li></ol>
	 * The customization versions are stored within the CustomizableLayoutParts container.
	 */
	protected CustomizableLayoutParts<PageKey> mPages = new CustomizableLayoutParts<PageKey>();
	/**
	 * Notification mail contents keyed by mail type, using the same EDIT, PRODUCTION and
	 * PRODUCTION_BACKUP scheme as mPages.
	 */
	protected CustomizableLayoutParts<NotificationMailType> mMailContents = new CustomizableLayoutParts<NotificationMailType>();
	/**
	 * Set by setMailContent when a draft welcome mail existed or is stored, cleared only when
	 * removeMailContent deletes the EDIT welcome mail, and read in inverted form by
	 * isDraftWelcomeMailUndefined.
	 */
	private boolean mDraftWelcomeMailDefined;

	/**
	 * Takes over the other customization's drafts for every PageKey value, then checks each local
	 * draft page against every given change type and flags it as incompatible where
	 * isPageAffectedByChange says so, using CURRENT as the default layout for both versions. Mail
	 * drafts are copied last, for this class's mail types only and without any compatibility
	 * check.
	 */
	public synchronized void copyDraftFromOther(
		LayoutCustomization<P> other,
		Vector<HostedObjectChangeType> hostedObjectChanges) {
		mPages.copyDraftFromOther(other.mPages, PageKey.values());
		// Iterates over all stored page keys, including those whose EDIT version is absent; such
		// pages are skipped by the null check below.
		for (Iterator iPage = mPages.getKeys(); iPage.hasNext();) {
			PageKey pageKey = (PageKey)iPage.next();
			PageLayout editPage = (PageLayout)mPages.getLayoutVersion(pageKey, CustomizationVersion.EDIT);
			if (editPage != null) {
				// editPage is reassigned on each hit, so several matching change types are applied
				// in turn, each to a fresh clone of the previous result.
				for (HostedObjectChangeType changeType: hostedObjectChanges) {
					if (isPageAffectedByChange(
						pageKey,
						changeType,
						CustomizationVersion.EDIT,
						DefaultLayoutVersion.CURRENT,
						DefaultLayoutVersion.CURRENT)) {
						// The page is cloned before it is flagged, so the flag lands only on the
						// new object that is then put back as the EDIT version.
						editPage = (PageLayout)editPage.clone();
						editPage.setIncompatibleToHostedObject(changeType);
						mPages.setLayoutVersion(
							pageKey,
							CustomizationVersion.EDIT,
							editPage);
					}
				}
			}
		}
		mMailContents.copyDraftFromOther(other.mMailContents, getNotificationMailTypes());
	}

	/**
	 * Converts a customization of the older it019 model by reading the private Hashtable behind
	 * each old container through reflection and writing converted entries straight into the
	 * Hashtable behind the new container. Keys and layout objects are each translated by their
	 * createFromOld methods; a converted key equal to one already present overwrites that entry.
	 * Mail contents are converted only when the old object is a MemberAreaLayoutCustomization.
	 */
	public static void initFromOld(
		LayoutCustomization newCustomization,
		SubscriberPagesLayoutCustomization oldCustomization) {
		try {
			// The declaring class is passed explicitly to look up mPages, while mMailContents
			// below is looked up on the instance alone.
			Hashtable oldPages =
				(Hashtable)ReflectionUtil.getPrivateField(
					ReflectionUtil.getPrivateField(
						SubscriberPagesLayoutCustomization.class,
						oldCustomization,
						"mPages"),
					"mLayoutParts");
			Hashtable newPages =
				(Hashtable)ReflectionUtil.getPrivateField(
					newCustomization.mPages,
					"mLayoutParts");
			for (Serializable oldPageKey: (Set<Serializable>)oldPages.keySet()) {
				newPages.put(
					PageKey.createFromOld((SubscriberPagesLayoutCustomization.PageKey)oldPageKey),
					CustomizableLayoutObject.createFromOld(
						(com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject)(oldPages.get(oldPageKey))));
			}
			if (oldCustomization instanceof com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization) {
				Hashtable oldMailContents =
					(Hashtable)ReflectionUtil.getPrivateField(
						ReflectionUtil.getPrivateField(
							oldCustomization,
							"mMailContents"),
						"mLayoutParts");
				Hashtable newMailContents =
					(Hashtable)ReflectionUtil.getPrivateField(
						newCustomization.mMailContents,
						"mLayoutParts");
				for (Serializable oldMailType: (Set<Serializable>)oldMailContents.keySet()) {
					newMailContents.put(
						ListContainerNotificationMailType.createFromOld(
							(com.mitevik.lui.hosted.model.it019.NotificationMailType)oldMailType),
						CustomizableLayoutObject.createFromOld(
							(com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject)(oldMailContents.get(oldMailType))));
				}
			}
		} catch (Exception e) {
			// Any reflection or cast failure is rethrown as an unchecked Error, which aborts the
			// conversion; entries already put before the failure stay in the new containers.
			throw new Error(e);
		}
	}

	/**
	 * Delegates to the container, which decides dirtiness from the stored versions of the given
	 * mail type.
	 */
	public synchronized boolean isMailContentDirty(ListContainerNotificationMailType mailType) throws InternalServerException {
		return (mMailContents.isLayoutPartDirty(mailType));
	}

	/**
	 * Returns null when the given version of the mail type has not been stored.
	 */
	public synchronized NotificationMailContent getMailContent(
		NotificationMailType mailType,
		CustomizationVersion version) throws InternalServerException {
		return (NotificationMailContent)(mMailContents.getLayoutVersion(
			mailType,
			version));
	}

	/**
	 * Stores a new draft for a mail type, moving the persistent attachment references from the old
	 * draft to the new one. The new content's references are locked before the old draft's are
	 * released, so a ZXObjectStoreException from the lock leaves both the old draft and its
	 * references untouched. A null content is passed on to the container as the EDIT version.
	 */
	public synchronized void setMailContent(
		ListContainerNotificationMailType mailType,
		NotificationMailContent mailContent) throws ZXObjectStoreException {
		if (mailContent != null) {
			mailContent.lockPersistentAttachmentRefs();
		}
		NotificationMailContent oldEditContent =
			(NotificationMailContent)mMailContents.getLayoutVersion(mailType, CustomizationVersion.EDIT);
		if (oldEditContent != null) {
			oldEditContent.releasePersistentAttachmentRefs();
		}
		mMailContents.setLayoutVersion(
			mailType,
			CustomizationVersion.EDIT,
			mailContent);
		// The flag is set when a draft welcome mail already existed before this call, even if
		// the new content is null, or when this call stores one.
		if (mailType == ListContainerNotificationMailType.WELCOME_MAIL) {
			if ((oldEditContent != null) || (mailContent != null)) {
				mDraftWelcomeMailDefined = true;
			}
		}
	}

	/**
	 * Writes any version directly for data conversion, without locking or releasing attachment
	 * references and without touching the draft welcome mail flag.
	 */
	public synchronized void modifyMailContentForDataConversion(
		ListContainerNotificationMailType mailType,
		CustomizationVersion version,
		NotificationMailContent mailContent) {
		mMailContents.setLayoutVersion(
			mailType,
			version,
			mailContent);
	}

	/**
	 * Returns true only when the given version existed; its attachment references are released
	 * before the entry is removed, and a store failure is rethrown as InternalServerException
	 * before anything is removed. Deleting the EDIT welcome mail is the only path that clears
	 * mDraftWelcomeMailDefined.
	 */
	public synchronized boolean removeMailContent(
		NotificationMailType mailType,
		CustomizationVersion version) throws InternalServerException {
		NotificationMailContent mailContent =
			(NotificationMailContent)mMailContents.getLayoutVersion(mailType, version);
		if (mailContent != null) {
			try {
				mailContent.releasePersistentAttachmentRefs();
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException(e);
			}
			mMailContents.removeLayoutVersion(mailType, version);
			if ((version == CustomizationVersion.EDIT) &&
				(mailType == ListContainerNotificationMailType.WELCOME_MAIL)) {
				mDraftWelcomeMailDefined = false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Not synchronized; it just reads the flag kept by setMailContent and removeMailContent.
	 */
	public boolean isDraftWelcomeMailUndefined() {
		return (! mDraftWelcomeMailDefined);
	}

	/**
	 * Promotes the draft mail to production only when the mail type is dirty. The draft's
	 * attachment references are locked once more before the draft is copied into PRODUCTION, and
	 * the old production content's references are released since it is replaced; store failures
	 * become InternalServerException before anything is copied.
	 */
	public synchronized void deployNotificationMail(ListContainerNotificationMailType mailType, User user) throws InternalServerException {
		if (isMailContentDirty(mailType)) {
			try {
				NotificationMailContent oldEditContent =
					(NotificationMailContent)mMailContents.getLayoutVersion(
						mailType,
						CustomizationVersion.EDIT);
				if (oldEditContent != null) {
					oldEditContent.lockPersistentAttachmentRefs();
				}
				NotificationMailContent oldProdContent =
					(NotificationMailContent)mMailContents.getLayoutVersion(
						mailType,
						CustomizationVersion.PRODUCTION);
				if (oldProdContent != null) {
					oldProdContent.releasePersistentAttachmentRefs();
				}
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException(e);
			}
			mMailContents.copyLayoutVersion(
				mailType,
				CustomizationVersion.EDIT,
				CustomizationVersion.PRODUCTION);
			// Dropping the backup goes through removeMailContent so the backup's attachment
			// references are released too; the boolean result is ignored because a missing backup
			// is normal.
			removeMailContent(mailType, CustomizationVersion.PRODUCTION_BACKUP);
			LUIMain.sLogger.log(
				getParentForLogging(),
				user,
				"Notification mail " + mailType + ": deployed new production version");
		}
	}

	/**
	 * Defines which mail types copyDraftFromOther copies and which ones isCustomized inspects.
	 */
	protected abstract ListContainerNotificationMailType[] getNotificationMailTypes();

	/**
	 * Context object passed to the logger for deployment messages.
	 */
	public abstract LoggingAwareObject getParentForLogging();

	/**
	 * Runs when the draft differs from production or production is in reset state, meaning it is
	 * flagged incompatible or a PRODUCTION_BACKUP exists. A draft that is itself flagged
	 * incompatible is not deployed, only logged; otherwise EDIT is copied to PRODUCTION and the
	 * backup left by a reset is dropped, which ends the reset state.
	 */
	public synchronized void deployPage(PageKey pageKey, User user) {
		if (isPageDirty(pageKey) ||
			isPageReset(pageKey, CustomizationVersion.PRODUCTION)) {
			if (isPageReset(pageKey, CustomizationVersion.EDIT)) {
				LUIMain.sLogger.log(
					getParentForLogging(),
					user,
					"Page " + pageKey + ": deployment skipped because draft version is incompatible");
			} else {
				copyPageEditToProd(pageKey);
				removePageLayout(pageKey, CustomizationVersion.PRODUCTION_BACKUP);
				LUIMain.sLogger.log(
					getParentForLogging(),
					user,
					"Page " + pageKey + ": deployed new production version");
			}
		}
	}

	/**
	 * True only when neither pages nor mails hold any entry.
	 */
	public synchronized boolean isEmpty() {
		return (mPages.isEmpty() && mMailContents.isEmpty());
	}

	/**
	 * Only page layouts are considered; mail contents are not part of this check.
	 */
	public synchronized boolean hasLayoutToDeploy() throws InternalServerException{
		return mPages.hasLayoutToDeploy();
	}
	
	public synchronized boolean isPageDirty(PageKey pageKey) {
		return (mPages.isLayoutPartDirty(pageKey));
	}

	/**
	 * A version is in reset state when it is flagged incompatible or, for PRODUCTION only, when a
	 * PRODUCTION_BACKUP exists. Example: a compatible PRODUCTION page with a backup gives true for
	 * PRODUCTION, while EDIT is judged by its flag alone.
	 */
	public synchronized boolean isPageReset(PageKey pageKey, CustomizationVersion versionType) {
		PageLayout page = (PageLayout)(mPages.getLayoutVersion(pageKey, versionType));
		return
			((page != null) && page.ismIncompatibleToHostedObject()) ||
			((versionType == CustomizationVersion.PRODUCTION) &&
			 (mPages.getLayoutVersion(pageKey, CustomizationVersion.PRODUCTION_BACKUP) != null));
	}

	/**
	 * Returns true at the first stored page whose EDIT version is flagged incompatible; mail
	 * contents are not checked.
	 */
	public synchronized boolean hasIncompatibleElementsInDraft() {
		for (Iterator iPage = mPages.getKeys(); iPage.hasNext();) {
			PageKey pageKey = (PageKey)iPage.next();
			if (isPageIncompatible(pageKey, CustomizationVersion.EDIT)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isPageIncompatible(PageKey pageKey, CustomizationVersion version) {
		PageLayout page = (PageLayout)mPages.getLayoutVersion(pageKey, version);
		return (page != null) && page.ismIncompatibleToHostedObject();
	}

	/**
	 * Applies one change type to every stored page and returns how many page versions went from
	 * compatible to incompatible.
	 */
	public synchronized int preparePagesToAdaptStructureChange(
		HostedObjectChangeType hostedObjectChangeType,
		boolean productionVersionIncompatible,
		DefaultLayoutVersion editVersion,
		DefaultLayoutVersion productionVersion) {
		int pagesMarkedAsIncompatible = 0;
		for (Iterator iPage = mPages.getKeys(); iPage.hasNext();) {
			pagesMarkedAsIncompatible += preparePageToAdaptStructureChange(
				(PageKey)iPage.next(),
				hostedObjectChangeType,
				productionVersionIncompatible,
				editVersion,
				productionVersion);
		}
		return pagesMarkedAsIncompatible;
	}

	/**
	 * Applies every change type to every page, always covering both EDIT and PRODUCTION. A version
	 * already flagged by an earlier change type is not counted again: for SUBSCRIBE_PAGE_STEP1
	 * outside V2, LIST_FIELDS_CHANGED followed by JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED adds 1
	 * for EDIT, not 2.
	 */
	public synchronized int preparePagesToAdaptStructureChanges(
		Vector<HostedObjectChangeType> hostedObjectChangeTypes,
		DefaultLayoutVersion editVersion,
		DefaultLayoutVersion productionVersion) {
		int pagesMarkedAsIncompatible = 0;
		for (Iterator iPage = mPages.getKeys(); iPage.hasNext();) {
			PageKey pageKey = (PageKey)iPage.next();
			for (HostedObjectChangeType changeType: hostedObjectChangeTypes) {
				pagesMarkedAsIncompatible += preparePageToAdaptStructureChange(
					pageKey,
					changeType,
					false,
					editVersion,
					productionVersion);
			}
		}
		return pagesMarkedAsIncompatible;
	}

	/**
	 * Checks EDIT on the first pass and PRODUCTION on the second, so one call adds at most 2 to
	 * the count.
	 */
	private synchronized int preparePageToAdaptStructureChange(
		PageKey pageKey,
		HostedObjectChangeType hostedObjectChangeType,
		boolean productionVersionIncompatible,
		DefaultLayoutVersion editVersion,
		DefaultLayoutVersion productionVersion) {
		int pagesMarkedAsIncompatible = 0;
		for (int iVers = 0; iVers < 2; ++iVers) {
			CustomizationVersion version = (iVers == 0) ? CustomizationVersion.EDIT : CustomizationVersion.PRODUCTION;
			// When production is already known to be incompatible, the second pass is left out and
			// only the draft is examined.
			if ((iVers > 0) && productionVersionIncompatible) {
				break;
			}
			if (isPageAffectedByChange(
				pageKey,
				hostedObjectChangeType,
				version,
				editVersion,
				productionVersion)) {
				PageLayout page = (PageLayout)mPages.getLayoutVersion(pageKey, version);
				if (page != null) {
					// Cloning keeps the stored object unchanged; the flagged copy replaces it in
					// the container.
					page = (PageLayout)page.clone();
					// Read before the new change type is set, so only a transition from compatible
					// to incompatible is counted.
					boolean wasIncompatible = page.ismIncompatibleToHostedObject();
					page.setIncompatibleToHostedObject(hostedObjectChangeType);
					mPages.setLayoutVersion(
						pageKey,
						version,
						page);
					if (! wasIncompatible) {
						++ pagesMarkedAsIncompatible;
					}
				}
			}
		}
		return pagesMarkedAsIncompatible;
	}

	/**
	 * Decides whether a change type makes the given page version incompatible.
	 * SWITCH_TO_CURRENT_DEFAULT_LAYOUT affects every page; the other listed types never affect a
	 * version whose default layout is V2 and otherwise affect only the pages listed for them; any
	 * other type affects nothing.
	 */
	@SuppressWarnings("fallthrough")
	protected synchronized boolean isPageAffectedByChange(
		PageKey pageKey,
		HostedObjectChangeType hostedObjectChangeType,
		CustomizationVersion version,
		DefaultLayoutVersion editVersion,
		DefaultLayoutVersion productionVersion) {
		// Only EDIT and PRODUCTION are matched against their default layout versions; any other
		// version, such as PRODUCTION_BACKUP, gives false here. Example: version PRODUCTION with
		// productionVersion V2 is false whatever editVersion is.
		boolean defaultVersionV2 =
			(((version == CustomizationVersion.EDIT) && (editVersion == DefaultLayoutVersion.V2)) ||
			 ((version == CustomizationVersion.PRODUCTION) && (productionVersion == DefaultLayoutVersion.V2)));
		switch (hostedObjectChangeType) {
			case SWITCH_TO_CURRENT_DEFAULT_LAYOUT:
				return true;
			// With no V2 default layout this case falls through into LIST_FIELDS_CHANGED, so both
			// change types affect the same page set.
			case CONTAINER_FIELDS_CHANGED:
				if (defaultVersionV2) {
					return false;
				}
			case LIST_FIELDS_CHANGED:
				if (defaultVersionV2) {
					return false;
				}
				return ((pageKey == PageKey.SUBSCRIBE_PAGE_STEP1) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP2) ||
						(pageKey == PageKey.EDIT_PROFILE_PAGE) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP2_SINGLE_LIST) ||
						(pageKey == PageKey.SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST) ||
						(pageKey == PageKey.EDIT_PROFILE_PAGE_SINGLE_LIST));
			// Affects the subscribe pages in single and multi list form but, unlike the field
			// changes, not the profile or subscription details pages.
			case JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED:
				if (defaultVersionV2) {
					return false;
				}
				return ((pageKey == PageKey.SUBSCRIBE_PAGE) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP1) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP2) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_SINGLE_LIST) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST) ||
						(pageKey == PageKey.SUBSCRIBE_PAGE_STEP2_SINGLE_LIST));
			default:
				return false;
		}
	}

	/**
	 * Subclasses check one page version and reset it if it is incompatible.
	 */
	public abstract void validatePageAndResetIfIncompatible(
		PageKey pageKey,
		CustomizationVersion version,
		HttpServletRequest request) throws InternalServerException;

	/**
	 * Rebuilds a page version from the default layout rendered with customization ignored, either
	 * replacing the whole body or only the section between one placeholder pair, depending on the
	 * page and its reset types. For PRODUCTION the old layout is kept as PRODUCTION_BACKUP, which
	 * keeps isPageReset true for production until deployPage removes it. The result is stored as a
	 * compatible clone of the old layout with the new body.
	 */
	protected synchronized void resetIncompatiblePage(
		PageKey pageKey,
		PageLayout layout,
		CustomizationVersion version,
		ListContainer container,
		CustomizationId listId,
		HttpServletRequest request) throws InternalServerException {
		// Starts as the current body so the resetToDefault cases can replace one section and keep
		// the rest of the customization.
		StringBuilder newLayout = new StringBuilder(layout.getmInnerBody());
		// Stays null unless a subscribe page with a list and an existing custom body template is
		// rebuilt; only then is the template replaced too.
		StringBuilder newCustomBodyTemplate = null;
		switch (pageKey) {
			case MEMBER_AREA_PAGE:
			case LOGIN_PAGE:
				// in these cases the page has no relation with a list in particular
				newLayout = getLayoutForFullPage(pageKey, container, null, request, true, version);
				break;
			case SUBSCRIBE_PAGE:
				// Without a list id the whole default page is used; with one, the body is cut down
				// to the SUBSCRIBE section further below.
				newLayout = getLayoutForFullPage(pageKey, container, listId, request, true, version);
				if (listId != null) {
					try {
						boolean customizationDefined = ((HostedListPageLayout)layout).getmCustomBodyTemplate() != null;
						if (customizationDefined) {
							// The template gets the default page with the SUBSCRIBE section
							// removed, while the body below keeps only that section.
							newCustomBodyTemplate = new StringBuilder(newLayout);
							Util.removePartWithin(
								newCustomBodyTemplate,
								ContentPlaceholder.SUBSCRIBE.mOpeningTag, ContentPlaceholder.SUBSCRIBE.mClosingTag,
								true, false);
						}
						// The last argument follows whether a custom body template exists.
						Util.shrinkToPartWithin(
							newLayout,
							ContentPlaceholder.SUBSCRIBE.mOpeningTag, ContentPlaceholder.SUBSCRIBE.mClosingTag,
							customizationDefined);
						// Collapses repeated line breaks left around the cut section.
						postProcessSourceCode(newLayout);
					}
					catch (MissingOrMisplacedDelimitersException e) {
						// can not happen here because we work on a default layout which has to be valid
						assert false : "Can not happen here because we work on a default layout which has to be valid";
					}	
				}
				break;
			case SUBSCRIBE_PAGE_STEP1:
				// A password display toggle rebuilds the whole page; any other reset replaces only
				// the DISABLED_SUBSCRIBE_STEP2 section of the existing body.
				if (layout.getmResetTypes().contains(HostedObjectResetType.TOGGLE_PASSWORD_DISPLAY)) {
					newLayout = getLayoutForFullPage(pageKey, container, listId, request, true, version);
					if (listId != null) {
						try {
							boolean customizationDefined = ((HostedListPageLayout)layout).getmCustomBodyTemplate() != null;
							if (customizationDefined) {
								newCustomBodyTemplate = new StringBuilder(newLayout);
								Util.removePartWithin(
									newCustomBodyTemplate,
									ContentPlaceholder.SUBSCRIBE.mOpeningTag, ContentPlaceholder.SUBSCRIBE.mClosingTag,
									true, false);
								Util.removePartWithin(
									newCustomBodyTemplate,
									ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mOpeningTag, ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mClosingTag,
									true, false);
							}
							// Copied before newLayout is shrunk in place, so the disabled step 2
							// section can still be cut from the full default page.
							StringBuilder newDisabledStep2 = new StringBuilder(newLayout);
							Util.shrinkToPartWithin(
								newLayout,
								ContentPlaceholder.SUBSCRIBE.mOpeningTag, ContentPlaceholder.SUBSCRIBE.mClosingTag,
								true);
							postProcessSourceCode(newLayout);
							Util.shrinkToPartWithin(
								newDisabledStep2,
								ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mOpeningTag, ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mClosingTag,
								true);
							postProcessSourceCode(newDisabledStep2);
							// The body becomes the SUBSCRIBE section followed by the
							// DISABLED_SUBSCRIBE_STEP2 section, each cleaned of extra line breaks
							// separately.
							newLayout.append(newDisabledStep2);
						}
						catch (MissingOrMisplacedDelimitersException e) {
							// can not happen here because we work on a default layout which has to be valid
							assert false : "Can not happen here because we work on a default layout which has to be valid";
						}	
					}
					// Leaves the switch here; without the toggle, control reaches the section-only
					// reset below.
					break;
				}
				resetToDefault(
					pageKey,
					newLayout,
					ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mOpeningTag, ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mClosingTag,
					container, listId, request, version);
				break;
			// Same choice as step 1, but with the toggle the full default page is used as it is,
			// without splitting it into sections.
			case SUBSCRIBE_PAGE_STEP1_SINGLE_LIST:
				if (layout.getmResetTypes().contains(HostedObjectResetType.TOGGLE_PASSWORD_DISPLAY)) {
					newLayout = getLayoutForFullPage(pageKey, container, listId, request, true, version);
					break;
				}
				resetToDefault(
					pageKey,
					newLayout,
					ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mOpeningTag, ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2.mClosingTag,
					container, listId, request, version);
				break;
			case SUBSCRIBE_PAGE_STEP2_SINGLE_LIST:
			// Both step 2 variants reset either the whole page or only the SUBSCRIBE_STEP2
			// section.
			case SUBSCRIBE_PAGE_STEP2:
				if (layout.getmResetTypes().contains(HostedObjectResetType.TOGGLE_PASSWORD_DISPLAY)) {
					newLayout = getLayoutForFullPage(pageKey, container, listId, request, true, version);
					break;
				}
				resetToDefault(
					pageKey,
					newLayout,
					ContentPlaceholder.SUBSCRIBE_STEP2.mOpeningTag, ContentPlaceholder.SUBSCRIBE_STEP2.mClosingTag,
					container, listId, request, version);
				break;
			case EDIT_PROFILE_PAGE:
				// Without a list only the PROFILE_FIELDS section is replaced; with a list the body
				// becomes just the default PROFILE_FIELDS section.
				if (listId == null) {
					resetToDefault(
						pageKey,
						newLayout,
						ContentPlaceholder.PROFILE_FIELDS.mOpeningTag, ContentPlaceholder.PROFILE_FIELDS.mClosingTag,
						container, null, request, version);
					break;
				}
				newLayout = getLayoutForFullPage(pageKey, container, listId, request, true, version);
				try {
					Util.shrinkToPartWithin(
						newLayout,
						ContentPlaceholder.PROFILE_FIELDS.mOpeningTag, ContentPlaceholder.PROFILE_FIELDS.mClosingTag,
						false);
				}
				catch (MissingOrMisplacedDelimitersException e) {
					// can not happen here because we work on a default layout which has to be valid
					assert false : "Can not happen here because we work on a default layout which has to be valid";
				}	
				postProcessSourceCode(newLayout);
				break;
			case EDIT_PROFILE_PAGE_SINGLE_LIST:
				// Always passes a null list id; getLayoutForFullPage then resolves the single list
				// itself when the container is not in MULTIPLE mode.
				resetToDefault(
					pageKey,
					newLayout,
					ContentPlaceholder.PROFILE_FIELDS.mOpeningTag, ContentPlaceholder.PROFILE_FIELDS.mClosingTag,
					container, null, request, version);
				break;
			default:
				// Every other page is replaced wholesale by its default body.
				newLayout = getLayoutForFullPage(pageKey, container, listId, request, true, version);
				break;
		}
		// Only production keeps a backup of the replaced layout; resetting a draft discards its
		// old body.
		if (version == CustomizationVersion.PRODUCTION) {
			mPages.setLayoutVersion(
				pageKey,
				CustomizationVersion.PRODUCTION_BACKUP,
				layout.clone());
		}
		// A separate clone is stored, so the backup and the old layout object keep their content.
		PageLayout newPage = (PageLayout)layout.clone();
		newPage.setmInnerBody(newLayout.toString());
		if (newCustomBodyTemplate != null) {
			((HostedListPageLayout)newPage).setmCustomBodyTemplate(newCustomBodyTemplate.toString());
		}
		newPage.setCompatibleToHostedObject();
		mPages.setLayoutVersion(
			pageKey,
			version,
			newPage);
	}

	/**
	 * Replaces one tagged section of a customized body with the same section from the default
	 * page. The default page is cut down to the section and cleaned of extra line breaks; the
	 * section is then removed from the body and Util.replaceStringBuilder substitutes the default
	 * section text where openingTag occurs.
	 */
	private static void resetToDefault(
		PageKey pageKey,
		StringBuilder newLayout,
		String openingTag,
		String closingTag,
		ListContainer container,
		CustomizationId listId,
		HttpServletRequest request,
		CustomizationVersion runningVersion) throws InternalServerException {
		try {
			StringBuilder defaultLayout =
				getLayoutForFullPage(pageKey, container, listId, request, true, runningVersion);
			Util.shrinkToPartWithin(
				defaultLayout,
				openingTag, closingTag,
				true);
			postProcessSourceCode(defaultLayout);
			Util.removePartWithin(
				newLayout,
				openingTag, closingTag,
				true, false);
			Util.replaceStringBuilder(newLayout, openingTag, defaultLayout.toString());
		}
		catch (MissingOrMisplacedDelimitersException e) {
			// can not happen here due to pre-validation
			assert false : "Can not happen here due to pre-validation";
		}	
	}
	
	/**
	 * Returns null when the page has no layout stored for that version.
	 */
	public synchronized PageLayout getPageLayout(PageKey pagePartKey, CustomizationVersion version) {
		return (PageLayout)mPages.getLayoutVersion(pagePartKey, version);
	}
	
	/**
	 * New layouts always go into the draft; production changes only through deployPage or
	 * copyPageEditToProd.
	 */
	public synchronized void setPageLayout(PageKey pagePartKey, P layout) {
		mPages.setLayoutVersion(pagePartKey, CustomizationVersion.EDIT, layout);
	}
	
	/**
	 * Returns true only when the version existed and was removed.
	 */
	public synchronized boolean removePageLayout(PageKey pagePartKey, CustomizationVersion version) {
		if (mPages.getLayoutVersion(pagePartKey, version) != null) {
			mPages.removeLayoutVersion(pagePartKey, version);
			return true;
		}
		return false;
	}

	public synchronized void copyPageEditToProd(PageKey pagePartKey) {
		mPages.copyLayoutVersion(pagePartKey, CustomizationVersion.EDIT, CustomizationVersion.PRODUCTION);
	}

	/**
	 * Splits the page's custom outer template at BLOCK_BODY_MARKER; index 0 of the pieces is
	 * returned for HEADER and index 1 for any other part. Null is returned when the page version
	 * or its custom outer template is absent.
	 */
	public synchronized String getPageTemplatePart(
		PageKey pageKey,
		CustomizationVersion version,
		TemplatePart part) {
		PageLayout layout = (PageLayout)(mPages.getLayoutVersion(pageKey, version));
		if (layout != null) {
			String customOuterTemplate = layout.getmCustomOuterTemplate();
			if (customOuterTemplate != null) {
				String[] headerAndFooter = null;
				try {
					headerAndFooter = Util.splitAtDelim(
						customOuterTemplate,
						BLOCK_BODY_MARKER);
				}
				catch (MissingOrMisplacedDelimitersException e) {
					// can not happen here due to pre-validation
					assert false : "Can not happen here due to pre-validation";
				}
				return part == TemplatePart.HEADER ?
					headerAndFooter[0] :
					headerAndFooter[1];
			}
		}
		return null;
	}

	/**
	 * Removes every trailing char up to and including space, which covers control chars such as
	 * tab and line breaks. Example: "ab \t\n" gives "ab"; null gives null, and the same instance
	 * is returned when nothing is trimmed.
	 */
	public static String removeTrailingWhitespace(String s) {
		if (s == null) {
			return null;
		}
		int end = s.length();
		int old_end = end;
		char[] charArray = s.toCharArray();
		while ((end > 0) && (charArray[end - 1] <= ' ')) {
			--end;
		}
		return ((end < old_end) ? s.substring(0, end) : s);
	}

	/**
	 * Picks the first line-break style found, checking CRLF, then LF, then CR, and only that style
	 * is cleaned. Example: "\n\na\n\n\nb\n" becomes "\na\nb\n" after collapsing, then "a\nb" once
	 * the leading and trailing breaks are removed.
	 */
	public static void postProcessSourceCode(StringBuilder source) {
		if (source.indexOf("\r\n") > -1) {
			stripUnnecessaryLinebreaks(source, "\r\n");
		} else if (source.indexOf("\n") > -1) {
			stripUnnecessaryLinebreaks(source, "\n");
		} else if (source.indexOf("\r") > -1) {
			stripUnnecessaryLinebreaks(source, "\r");
		}
	}

	private static void stripUnnecessaryLinebreaks(StringBuilder source, String lineBreakSequence) {
		// Repeated because a single pass can leave new pairs, as three breaks in a row turn into
		// two.
		while (source.indexOf(lineBreakSequence + lineBreakSequence) > -1) {
			Util.replaceStringBuilder(source, lineBreakSequence + lineBreakSequence, lineBreakSequence);
		}
		// Doubles are collapsed by now, so removing one leading sequence leaves no leading break.
		if (source.indexOf(lineBreakSequence) == 0) {
			source.replace(0, lineBreakSequence.length(), "");
		}
		// The length check keeps the trailing test meaningful for sources shorter than the
		// sequence.
		if (source.length() >= lineBreakSequence.length() &&
			source.lastIndexOf(lineBreakSequence) == source.length() -	lineBreakSequence.length()) {
			source.replace(source.length() - lineBreakSequence.length(), source.length(), "");
		}
	}

	/**
	 * Flattens the placeholder tree below root into pre-order rows with dotted element ids. For
	 * the root case children are numbered "0.0", "0.1" and so on, and the root itself is inserted
	 * first with id "0"; otherwise children start at "0". The offset passed down makes
	 * ZPlaceholderTreeInfo report depth relative to root: a child one level below gives 1 in the
	 * root case and 0 otherwise.
	 */
	public static Vector<ZPlaceholderTreeInfo> getPlaceholdersForTreeDisplay(
		PlaceholderContainerTag root,
		boolean blockTagsOnly,
		boolean isRoot) {
		Vector<ZPlaceholderTreeInfo> ph;
		if (isRoot) {
			ph = getNestedPlaceholders(
				root.getNestedTags(),
				"0",
				blockTagsOnly,
				root.getDistanceToRoot() - 2);
		} else {
			ph = getNestedPlaceholders(
				root.getNestedTags(),
				null,
				blockTagsOnly,
				root.getDistanceToRoot() - 1);
		}
		if (isRoot) {
			ph.add(
				0,
				new ZPlaceholderTreeInfo(
					"0",
					root,
					false,
					-1));
		}
		return ph;
	}

	/**
	 * Numbers kept tags from 0 at each level, appending each tag's subtree right after it.
	 * blockTagsOnly filters only this level, since recursive calls pass false, and a skipped tag
	 * consumes no index, so ids stay consecutive. distanceToRoot is the fixed offset of the root
	 * tag, passed unchanged to every level.
	 */
	private static Vector<ZPlaceholderTreeInfo> getNestedPlaceholders(
		Iterator<PlaceholderContainerTag> placeholders,
		String currentElementId,
		boolean blockTagsOnly,
		int distanceToRoot) {
		Vector<ZPlaceholderTreeInfo> ph = new Vector<ZPlaceholderTreeInfo>();
		int i = 0;
		while (placeholders.hasNext()) {
			PlaceholderContainerTag tag = placeholders.next();
			if (blockTagsOnly && (! tag.isAvailableInTemplate())) {
				continue;
			}
			String elementId =
				(currentElementId != null ?
					currentElementId + "." + i :
					String.valueOf(i));
			ph.add(
				new ZPlaceholderTreeInfo(
					elementId,
					tag,
					false,
					distanceToRoot));
			Iterator<PlaceholderContainerTag> nestedTags = tag.getNestedTags();
			if (nestedTags != null) {
				ph.addAll(
					getNestedPlaceholders(
						nestedTags,
						elementId,
						false,
						distanceToRoot));
			}
			++ i;
		}
		return ph;
	}

	/**
	 * Builds display rows for mail merge keys. In mail mode the top level lists the template's
	 * merge keys, and BODY gets the source keys not among them as nested children when there are
	 * any; otherwise BODY is shown with a closing counterpart and no children. Outside mail mode
	 * the source keys are listed from id "0", marked context-free where they are template keys.
	 */
	public static Vector<ZPlaceholderTreeInfo> getMailMergeKeysForTreeDisplay(
		NotificationMailMergeKey[] sourceKeys,
		boolean eMail,
		NotificationMailTemplate.TemplateMode templateMode) {
		Vector<ZPlaceholderTreeInfo> ph = new Vector<ZPlaceholderTreeInfo>();
		Vector<NotificationMailMergeKey> sourceKeysVector = Util.arrayToVector(sourceKeys);
		Vector<NotificationMailMergeKey> notMailTagGroups =
			Util.iteratorToVector(NotificationMailTemplate.getMergeKeys(templateMode));
		Vector<NotificationMailMergeKey> usedNotMailTagGroups = new Vector<NotificationMailMergeKey>();

		if (eMail) {
			Vector<NotificationMailMergeKey> toMailTags = new Vector<NotificationMailMergeKey>();
			for (Iterator<NotificationMailMergeKey> tagIt = sourceKeysVector.iterator(); tagIt.hasNext(); ) {
				NotificationMailMergeKey tag = tagIt.next();
				if (! notMailTagGroups.contains(tag)) {
					toMailTags.add(tag);
				}
			}
			for (Iterator<NotificationMailMergeKey> tagIt = notMailTagGroups.iterator(); tagIt.hasNext(); ) {
				// Top-level ids follow the current row count, so rows nested under BODY shift
				// later ids: with keys A, BODY, C and two body children, C gets id "4".
				String elementId = String.valueOf(ph.size());
				NotificationMailMergeKey tag = tagIt.next();
				// Keys other than BODY are shown as context-free leaves at depth 0.
				if (tag != NotificationMailMergeKey.BODY) {
					ph.add(
						new ZPlaceholderTreeInfo(
							elementId,
							tag.mPlaceholder.mName,
							tag.mRequired,
							false,
							true,
							0,
							tag.mDescriptionKey,
							null,
							null,
							false,
							false));
				} else if (toMailTags.isEmpty()) {
					ph.add(
						new ZPlaceholderTreeInfo(
							elementId,
							tag.mPlaceholder.mName,
							tag.mRequired,
							false,
							false,
							0,
							tag.mDescriptionKey,
							null,
							null,
							false,
							true));
				} else {
					ph.add(
						new ZPlaceholderTreeInfo(
							elementId,
							tag.mPlaceholder.mName,
							tag.mRequired,
							false,
							false,
							0,
							tag.mDescriptionKey,
							null,
							null,
							true,
							true));
					// usedNotMailTagGroups is still empty in this branch, so none of the nested
					// rows are context-free.
					addNestedMailMergeKeys(ph, toMailTags, elementId, 0, 1, usedNotMailTagGroups);
				}
			}
		} else {
			// Every template merge key counts as context-free wherever it appears among the source
			// keys.
			usedNotMailTagGroups.addAll(notMailTagGroups);
			addNestedMailMergeKeys(ph, sourceKeysVector, null, 0, 0, usedNotMailTagGroups);
		}

		return ph;
	}

	/**
	 * Appends one row per key, numbering from i under currentElementId and recursing into nested
	 * keys with depth prefix + 1. Deeper levels receive null for the group list, so nested keys
	 * are never context-free.
	 */
	private static void addNestedMailMergeKeys(
		Vector<ZPlaceholderTreeInfo> ph,
		Vector<NotificationMailMergeKey> keys,
		String currentElementId,
		int i,
		int prefix,
		Vector<NotificationMailMergeKey> notMailTagGroups) {
		for (Iterator<NotificationMailMergeKey> tagIt = keys.iterator(); tagIt.hasNext(); ) {
			NotificationMailMergeKey tag = tagIt.next();
			String elementId =
				(currentElementId != null ?
					currentElementId + "." + i :
					String.valueOf(i));
			boolean contextFree = (notMailTagGroups != null) && notMailTagGroups.contains(tag);
			if (tag.getNestedKeys() == null) {
				ph.add(
					new ZPlaceholderTreeInfo(
						elementId,
						tag.mPlaceholder.mName,
						tag.mRequired,
						false,
						contextFree,
						prefix,
						tag.mDescriptionKey,
						null,
						null,
						false,
						false));
			} else {
				ph.add(
					new ZPlaceholderTreeInfo(
						elementId,
						tag.mPlaceholder.mName,
						tag.mRequired,
						false,
						contextFree,
						prefix,
						tag.mDescriptionKey,
						null,
						null,
						true,
						true));
				addNestedMailMergeKeys(
					ph,
					Util.arrayToVector(tag.getNestedKeys()),
					elementId,
					0,
					prefix + 1,
					null);
			}
			++ i;
		}
	}
	
	/**
	 * Renders the page's default JSP for the container and returns the trimmed body between the
	 * block body markers, with placeholders left unreplaced. When reset is true the JSP is asked
	 * to ignore stored customizations. The container and a ticket are put into the session before
	 * rendering, so this overwrites any values stored under those keys.
	 */
	public static StringBuilder getLayoutForFullPage(
		PageKey pageKey,
		ListContainer container,
		CustomizationId listId,
		HttpServletRequest request,
		boolean reset,
		CustomizationVersion runningVersion) throws InternalServerException {
		try {
			// When no list is given outside MULTIPLE mode, the single list is used; if none is
			// found the exception is swallowed and listId stays null.
			if ((listId == null) && 
				(container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)) {
				listId = container.getListForSingleListMode().getCustomizationId();
			}
		} catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
			// no single list: return the default template without any list related tags
		}
		String jspPath = pageKey.mJspPage;
		HttpSession session = request.getSession();
		session.setAttribute(
			DisplayPageAction.CONTAINER_SESSION_KEY,
			container);
		// The same value is stored in the session and sent as the "ticket" parameter, so both
		// carry it to the rendered JSP.
		long ticket = System.currentTimeMillis();
		session.setAttribute(DisplayPageAction.TICKET_SESSION_KEY, ticket);
		if (container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
			// Outside MULTIPLE mode every "sl/" in the page path is removed.
			jspPath = jspPath.replace("sl/", "");
		}
		// The draft rendering uses the container's default layout for EDIT, any other version the
		// production one.
		jspPath =
			container.getDefaultLayoutVersion(runningVersion == CustomizationVersion.EDIT).mPathPrefix +
			"/JSP/" + jspPath;
		Parameters parameters = new Parameters();
		ListContainerBaseAction.addListIdToParameters(
			parameters,
			container,
			listId,
			request);
		if (reset) {
			parameters.put(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION, "true");
		}
		parameters.put(
			"ticket",
			String.valueOf(ticket));
		CustomizationStatus customizationStatus =
			(CustomizationStatus)session.getAttribute(CustomizationStatus.SESSION_KEY);
		// A null running version adds no page body version parameter.
		appendPageBodyCustomizationVersion(runningVersion, parameters);
		return (getBlockBodyWithPlaceholdersFromJSP(
			request,
			jspPath,
			parameters,
			customizationStatus != null ? customizationStatus.getmTicket() : null));
	}
	
	/**
	 * Renders a JSP with placeholder replacement switched off and cuts its output down to the text
	 * between BLOCK_BODY_MARKER and BLOCK_BODY_END_MARKER, trimmed. The customization ticket is
	 * taken from the argument or else from the request's CST parameter. The given parameter map is
	 * modified in place.
	 */
	public static StringBuilder getBlockBodyWithPlaceholdersFromJSP(
		HttpServletRequest request,
		String jspPath,
		Parameters parameters,
		String customizationTicket) throws InternalServerException {
		parameters.put(PageBlockContentResolverBase.SKIP_PLACEHOLDER_REPLACEMENT, "true");
		if (customizationTicket != null) {
			parameters.put(
				"CST",
				customizationTicket);
		} else {
			customizationTicket = request.getParameter("CST");
			if (customizationTicket != null) {
				parameters.put(
					"CST",
					customizationTicket);
			}
		}
		String fullPageFromGetJsp =
			NetUtil.getResultFromJSP(
				jspPath,
				parameters,
				request,
				LUIMain.getListContext(),
				IconTag.SVGWriter.SPRITE);
		// JSP_ERROR_MARKER anywhere in the output means the rendering failed, which is reported as
		// a checked exception.
		if (fullPageFromGetJsp.contains(JSP_ERROR_MARKER)) {
			throw new InternalServerException(
				"Error accessing " + jspPath +
				" while preparing JSP for customization");
		}
		StringBuilder modifiedSourceCode = new StringBuilder(fullPageFromGetJsp);
		try {
			Util.shrinkToPartWithin(
				modifiedSourceCode,
				BLOCK_BODY_MARKER, BLOCK_BODY_END_MARKER,
				false);
		}
		catch (MissingOrMisplacedDelimitersException e) {
			// Missing body markers are reported as an unchecked Error rather than as
			// InternalServerException.
			throw new Error(
				"Error accessing " + jspPath +
				" while preparing JSP for customization, expected markers were not found");
		}
		return new StringBuilder(modifiedSourceCode.toString().trim());
	}

	public static final String BODY_TAG_NAME = "body"; 
	public static final String BLOCK_BODY_MARKER = TAG_PREFIX_OPEN + BODY_TAG_NAME + TAG_SUFFIX; 
	public static final String BLOCK_BODY_END_MARKER = TAG_PREFIX_CLOSED + BODY_TAG_NAME + TAG_SUFFIX; 

	/**
	 * Same as getDefaultLayoutForJSP, with the page's own JSP path.
	 */
	public static String getDefaultLayoutForPage(
		PageKey pageKey,
		CustomizationId listId,
		HttpServletRequest request,
		boolean useListPageTemplate,
		Locale locale,
		Boolean useSingleListMode,
		CustomizationVersion runningVersion,
		CustomizationVersion listPagesTemplateVersion,
		CustomizationVersion outerTemplateVersion,
		DefaultLayoutVersion defaultLayoutVersion) throws InternalServerException {
		return getDefaultLayoutForJSP(
			pageKey.mJspPage,
			listId,
			request,
			useListPageTemplate,
			locale,
			useSingleListMode,
			runningVersion,
			listPagesTemplateVersion,
			outerTemplateVersion,
			defaultLayoutVersion);
	}

	/**
	 * Renders the "_default" JSP variant for a page under the given default layout version and
	 * locale. Outer template and list pages template versions default to the running version when
	 * null. jspPage must contain a '.', since its extension is replaced, e.g. "page.jsp" becomes
	 * prefix + "/JSP/page_default.jsp".
	 */
	public static String getDefaultLayoutForJSP(
		String jspPage,
		CustomizationId listId,
		HttpServletRequest request,
		boolean useListPageTemplate,
		Locale locale,
		Boolean useSingleListMode,
		CustomizationVersion runningVersion,
		CustomizationVersion listPagesTemplateVersion,
		CustomizationVersion outerTemplateVersion,
		DefaultLayoutVersion defaultLayoutVersion) throws InternalServerException {
		HttpSession session = request.getSession();
		// Each call registers a new ticket for the session and passes it to the JSP.
		String newTicket = PageBlockContentResolverBase.registerSession(session);
		Parameters parameters = new Parameters();
		parameters.put("ticket", newTicket);
		CustomizationActionBase.appendCustomizationTicketIfPresentInSession(
			request,
			parameters);
		// The list page template flag is either forced on or taken over from the current request.
		if (useListPageTemplate) {
			parameters.put("lPT", "true");
		} else {
			CustomizationActionBase.forwardListPageTemplateParameter(
				request,
				parameters);
		}
		appendPageBodyCustomizationVersion(runningVersion, parameters);
		if (outerTemplateVersion == null) {
			outerTemplateVersion = runningVersion;
		}
		appendOuterTemplateCustomizationVersion(outerTemplateVersion, parameters);
		if (listPagesTemplateVersion == null) {
			listPagesTemplateVersion = runningVersion;
		}
		appendListPagesTemplateCustomizationVersion(listPagesTemplateVersion, parameters);
		// A non-null Boolean is stored under
		// SUBSCRIBE_STEP1_PASSWORD_DEFINED_BY_SYSTEM_SESSION_KEY; null leaves the session
		// attribute as it was.
		if (useSingleListMode != null) {
			request.getSession().setAttribute(
				SUBSCRIBE_STEP1_PASSWORD_DEFINED_BY_SYSTEM_SESSION_KEY,
				useSingleListMode);
		}
		if (listId != null) {
			parameters.put("mListId", listId.getFullListId());
		}
		// The Struts session locale is swapped for the requested one during rendering and restored
		// in the finally block even when rendering throws; a null locale removes the attribute
		// meanwhile, as the Servlet API treats a null value as removal.
		Locale sessionLocale = LoginAction.getLocale(session);
		session.setAttribute("org.apache.struts.action.LOCALE", locale);
		try {
			String result = NetUtil.getResultFromJSP(
				defaultLayoutVersion.mPathPrefix + "/JSP/" + jspPage.substring(0, jspPage.lastIndexOf('.')) + "_default.jsp",
				parameters,
				IconTag.SVGWriter.SPRITE,
				LoginAction.getLocale(session),
				request,
				LUIMain.getListContext());
			return result;
		} finally {
			session.setAttribute("org.apache.struts.action.LOCALE", sessionLocale);
		}
	}
	
	/**
	 * Wraps content in the tag delimiters without the custom namespace, e.g. "body" gives
	 * "{{body}}".
	 */
	public static String getTag(String content) {
		return TAG_PREFIX + content + TAG_SUFFIX;
	}

	/**
	 * Immutable row describing one placeholder or merge key in a flattened tree display.
	 */
	public static class ZPlaceholderTreeInfo {

		/**
		 * Dotted path of positions, e.g. "0.1.0" for the first child of the second child of the
		 * first row.
		 */
		public final String mElementId;
		public final String mName;
		public final boolean mRequired;
		public final boolean mHiddenInTree;
		public final boolean mContextFree;
		/**
		 * Depth of the row relative to the displayed root, computed by the caller or from the tag.
		 */
		public final int mDistanceToRoot;
		public final String mDescriptionKey;
		public final String mDescriptionArg0;
		public final String mDescriptionArg1;
		public final boolean mHasChildren;
		/**
		 * True for rows that need a matching closing tag, such as block tags.
		 */
		public final boolean mHasClosingCounterpart;
		
		/**
		 * Short form for required rows at depth 0 without children, description arguments or
		 * context-free marking.
		 */
		public ZPlaceholderTreeInfo(
			String elementId,
			String name,
			boolean hiddenInTree,
			@NotNull
			String descriptionKey) {
			this(
				elementId,
				name,
				true,
				hiddenInTree,
				false,
				0,
				descriptionKey,
				null,
				null,
				false,
				false);
		}
		
		/**
		 * Form without the hidden flag; rows built this way are always shown.
		 */
		public ZPlaceholderTreeInfo(
			String elementId,
			String name,
			boolean required,
			boolean contextFree,
			int distanceToRoot,
			@NotNull
			String descriptionKey,
			String descriptionArg0,
			String descriptionArg1,
			boolean hasChildren,
			boolean hasClosingCounterpart) {
			this(
				elementId,
				name,
				required,
				false,
				contextFree,
				distanceToRoot,
				descriptionKey,
				descriptionArg0,
				descriptionArg1,
				hasChildren,
				hasClosingCounterpart);
		}
			
		public ZPlaceholderTreeInfo(
			String elementId,
			String name,
			boolean required,
			boolean hiddenInTree,
			boolean contextFree,
			int distanceToRoot,
			@NotNull
			String descriptionKey,
			String descriptionArg0,
			String descriptionArg1,
			boolean hasChildren,
			boolean hasClosingCounterpart) {
			mElementId = elementId;
			mName = name;
			mDistanceToRoot = distanceToRoot;
			mRequired = required;
			mHiddenInTree = hiddenInTree;
			mContextFree = contextFree;
			mDescriptionKey = descriptionKey;
			mDescriptionArg0 = descriptionArg0;
			mDescriptionArg1 = descriptionArg1;
			mHasClosingCounterpart = hasClosingCounterpart;
			mHasChildren = hasChildren;
		}

		/**
		 * Derives every field from the tag; its depth is the tag's distance to root minus 2 minus
		 * the root tag's offset. Example: with offset D - 1 for a non-root tag at distance D, its
		 * direct child at D + 1 gets 0.
		 */
		public ZPlaceholderTreeInfo(
			String elementId,
			PlaceholderContainerTag tag,
			boolean contextFree,
			int distanceOfRootTagToRoot) {
			this (
				elementId,
				tag.getName(),
				tag.isPlaceholderRequired(),
				tag.isHiddenInTree(),
				contextFree,
				tag.getDistanceToRoot() - 2 - distanceOfRootTagToRoot,
				tag.getDescriptionKey(),
				tag.getDescriptionArg0(),
				tag.getDescriptionArg1(),
				((tag.getNestedTags() != null) && (tag.getNestedTags().hasNext())),
				(tag instanceof BlockTagBase) ||
					((tag instanceof PlaceholderBaseTag) &&
					 ((PlaceholderBaseTag)tag).isPlaceholderHasClosingCounterpart()));
		}

	}

	/**
	 * Flags the page version as changed unexpectedly, via a clone that replaces the stored object.
	 * When no page layout exists for that version, the template of the list page is flagged
	 * instead through the subclass. Backups must not be passed, as the assertion states.
	 */
	public synchronized void markPageAsIncompatibleUnexpectedly(PageKey pageKey, CustomizationVersion version) {
		assert (version != CustomizationVersion.PRODUCTION_BACKUP);
		PageLayout layout = getPageLayout(pageKey, version);
		if (layout != null) {
			layout = (PageLayout)layout.clone();
			layout.setIncompatibleToHostedObject(HostedObjectChangeType.UNEXPECTED_CHANGE);
			mPages.setLayoutVersion(
				pageKey, 
				version,
				layout);
		} else { // layout == null
			markTemplateAsIncompatibleUnexpectedly(
				PageKey.getTemplateKeyForListPage(pageKey),
				version);
		}
	}

	/**
	 * Subclasses flag the given template version as incompatible.
	 */
	public abstract void markTemplateAsIncompatibleUnexpectedly(TemplateKey templateKey, CustomizationVersion version);

	/**
	 * True as soon as any PageKey has a layout in any version, or any of this class's mail types
	 * has content in any version. The isEmpty checks skip the loops for empty containers; mail
	 * content stored under a type not returned by getNotificationMailTypes is not counted.
	 */
	public synchronized boolean isCustomized() throws InternalServerException {
		if (! mPages.isEmpty()) {
			for (PageKey pageKey: PageKey.values()) {
				for (CustomizationVersion version: CustomizationVersion.values()) {
					if (getPageLayout(pageKey, version) != null) {
						return true;
					}
				}
			}
		}
		if (! mMailContents.isEmpty()) {
			for (ListContainerNotificationMailType mailType: getNotificationMailTypes()) {
				for (CustomizationVersion version: CustomizationVersion.values()) {
					if (getMailContent(mailType, version) != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Not synchronized; only the two containers are emptied, and mDraftWelcomeMailDefined keeps
	 * its value.
	 */
	public void clear() {
		mPages.clear();
		mMailContents.clear();
	}

	/**
	 * getBlockBodyWithPlaceholdersFromJSP fails when this text occurs anywhere in a rendered JSP's
	 * output.
	 */
	public static final String JSP_ERROR_MARKER = "<!--mitevik.erlangen.development.JSPErrorDetectedOnJSP-->";
}
