package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerMemberModifyDetails;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {

	public static class UnableToChangeListservPasswordException extends Exception {
	}

	/**
	 * EnumSet.range takes every PageKey declared from SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST
	 * through MESSAGE_PAGE_SINGLE_LIST inclusive, so reordering or inserting PageKey constants
	 * changes which pages count as single-list pages.
	 */
	private static final EnumSet<PageKey> SINGLE_LIST_ACCESS_PAGES = EnumSet.range(
		PageKey.SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST,
		PageKey.MESSAGE_PAGE_SINGLE_LIST
	);

	/**
	 * Every PageKey outside that range lands here, including any constant added later outside it.
	 */
	private static final EnumSet<PageKey> MEMBERSHIP_AREA_ACCESS_PAGES = EnumSet.complementOf(SINGLE_LIST_ACCESS_PAGES);

	/**
	 * Volatile so that reads made without the container lock, as in the style getters, see the
	 * latest assigned customization.
	 */
	private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;

	private volatile MembershipAreaMode mMembershipAreaMode;

	private void deleteSingleSubscriberFromAllLists(ListContainerMemberModifyDetails.ZRowToModify rowToModify, Connection connection, ZSubscriptionChangeSourceDetails sourceDetails) throws SQLException, InternalServerException {
		deleteSingleSubscriberFromListSet(rowToModify, getHostedLists(), connection, sourceDetails);
	}

	private void deleteSingleSubscriberFromListSet(ListContainerMemberModifyDetails.ZRowToModify rowToModify, Iterator<HostedListBase> lists, Connection connection, ZSubscriptionChangeSourceDetails sourceDetails) throws SQLException, InternalServerException {
		assert mTableCreated : "Table has not been created yet";
		assert checkIfDatabaseWriteAllowed(this);

		// All lists are processed on one connection and commit runs once, after the last list.
		try (ConnectionGetter cg = new ConnectionGetter(connection)) {
			while (lists.hasNext()) {
				HostedListBase list = lists.next();
				// Each list must be the same instance this container has registered under its
				// sequence number.
				assert getHostedList(list.getmSeqNo()) == list;
				list.deleteSubscriber(rowToModify.mSubscriberSeqNo, cg.mConn, this, sourceDetails);
			}
			cg.commit();
		}
	}

	public void changeMemberPassword(long subscriberSeqNo, String password, Connection connection) throws HostedUtil.ZXSeqNoNotInContainer, SQLException, InternalServerException {
		// The plain password is digested here and never stored as given.
		changeMemberPasswordDigest(subscriberSeqNo, PasswordUtil.digestPassword(password), connection);
	}

	public void changeMemberAndListservPassword(long subscriberSeqNo, String password, Connection connection) throws HostedUtil.ZXSeqNoNotInContainer, SQLException, InternalServerException, UnableToChangeListservPasswordException {
		assert checkIfDatabaseWriteAllowed(this);

		// The listserv password is set before the stored digest is written. An ERROR result throws
		// before the digest is touched.
		try (ConnectionGetter cg = new ConnectionGetter(connection)) {
			if (isLinkedToWA()) {
				Object[] subscriberValues = getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
				if (subscriberValues == null) {
					throw new HostedUtil.ZXSeqNoNotInContainer(subscriberSeqNo);
				}

				ListservConnection listservConnection = ScopeLevelListservConnector.getConnector(getmOwner()).getmListAdminConnection();

				String emailAddress = (String) subscriberValues[0];
				// A leading '.' marks a pending double opt-in subscriber whose real address is not
				// stored in the row.
				if (emailAddress.charAt(0) == '.') {
					// Address of a pending double opt-in subscriber is kept in the confirmations table
					emailAddress = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(subscriberSeqNo, mSeqNo, cg.mConn).mEMailAddress;
				}

				// Only ERROR aborts. Any other result goes on to update the stored digest.
				if (listservConnection.setListservPasswordForAddress(emailAddress, password, false) == ListservConnection.SetListservPasswordResult.ERROR) {
					throw new UnableToChangeListservPasswordException();
				}
			}

			changeMemberPasswordDigest(subscriberSeqNo, PasswordUtil.digestPassword(password), cg.mConn);
			cg.commit();
		}
	}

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

			// Subscriber values are written back as read, from offset 0, so only the system
			// columns change.
			mTableWrapper.updateSubscriberTableRow(getmCharset(), mUserColumns, subscriberValues, 0, systemValues, getSeqNoColumnName(), subscriberSeqNo, cg.mConn);
			cg.commit();
		}
	}
	
	/**
	 * Returns null for V2 layouts, so callers must handle null.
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

	private static final EnumSet<ListContainerNotificationMailType> MEMBERSHIP_AREA_NOTIFICATION_MAILS =
		Util.nonDeprecatedConstants(
			EnumSet.complementOf(SINGLE_LIST_NOTIFICATION_MAILS)
		);

	/**
	 * Only LOGIN_PAGE and REQUEST_PASSWORD_PAGE yield templates. Every other page, and any V2
	 * layout, yields null.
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

		// A layout that is neither V1 nor V2 also enters this branch and then loses WELCOME_MAIL
		// like V1 does. A null mode with V1 falls to the single-list branch.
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

			// In V1 a null mode also selects the single-list page set, because only MULTIPLE is
			// excluded.
			EnumSet<PageKey> possiblePages = getSetOfCustomizablePages(mMembershipAreaMode != MembershipAreaMode.MULTIPLE);

			for (PageKey pageKey : Util.nonDeprecatedConstants(possiblePages)) {

				// Two-step containers drop the one-step subscribe page, and one-step containers
				// drop both step pages.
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

	public boolean hasNonPublicPages() throws InternalServerException {

		// The caller must already hold this container's lock.
		assert Sync.hasLock(this);

		return !isCompletelyDefined() ||
			noAccessBecauseOfMaintenance() ||
			!ismOpenForSubscribers() ||
			isSubscribePageNonPublic();
	}

	public EnumSet<PageKey> getPublicPages() throws InternalServerException {

		assert Sync.hasLock(this);

		// An incompletely defined container has no public pages. A closed or maintenance container
		// exposes only the message and forward-to-friend pages.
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

	public boolean isSubscribePageNonPublic()
		throws InternalServerException {

		// In V1, a non-single-list site with a list that has a consent field hides its subscribe
		// pages.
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

	private EnumSet<PageKey> getSetOfCustomizablePages(boolean forSingleListSite) {

		if (forSingleListSite) {
			// Cloned so callers can remove entries without changing the static set.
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
			// UNSUBSCRIBE_LIST_PAGE is removed along with the other pages that are not shown in a
			// membership area.
			pagesRemovedFromContainer.add(PageKey.UNSUBSCRIBE_LIST_PAGE);
			EnumSet<PageKey> pagesToShow = MEMBERSHIP_AREA_ACCESS_PAGES.clone();
			pagesToShow.removeAll(pagesRemovedFromContainer);
			return pagesToShow;
		}
	}

	public Iterator<PageKey> getActiveCustomizablePages() {

		// Unlike getCustomizablePages, this takes its own read lock and also drops
		// LISTSERV_PASSWORD_PAGE.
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

	public String getSubscriberPagesTemplate(TemplatePart part, CustomizationId customizationID, HttpServletRequest request) throws InternalServerException {
		CustomizationVersion customizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(request);
		// The page body version defaults to PRODUCTION and the outer version defaults to it. Only
		// the outer version is passed on.
		if (customizationVersion == null) {
			customizationVersion = CustomizationVersion.PRODUCTION;
		}
		CustomizationVersion outerCustomizationVersion = LayoutCustomization.getOuterTemplateCustomizationVersion(request);
		if (outerCustomizationVersion == null) {
			outerCustomizationVersion = customizationVersion;
		}

		try (Sync.Lock lock = Sync.getReadLock(this)) {
			String pageURL = request.getRequestURI();
			// Keeps the text after the last '/', so "/a/b/login.jsp" gives "login.jsp". A URI
			// without '/' is kept whole because lastIndexOf returns -1.
			String jspPage = pageURL.substring(pageURL.lastIndexOf('/') + 1);
			if (this.mMembershipAreaMode != MembershipAreaMode.MULTIPLE) {
				// The sl/ prefix applies only when both layout versions are V1, for example
				// "subscribe.jsp" becomes "sl/subscribe.jsp". A null mode counts as single-list
				// mode here.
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
	 * Lookup order: the list's own layout (multiple mode with a HOSTED_LIST id only), then the
	 * member area customization, then the system default template.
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
		
			boolean showAsTwoStepPages;
			// Any customization status on the request forces the two-step page keys, whatever the
			// container's lists require.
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
					// Customization preview applies when the lPT parameter is present or a
					// customization id was given.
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

	public String getDefaultTemplatePart(CustomizationVersion outerCustomizationVersion, HttpServletRequest request, TemplatePart part) throws InternalServerException {
		String[] parts = getDefaultTemplateParts(outerCustomizationVersion, request);
		// HEADER selects the part before the body delimiter. Every other part selects the part
		// after it.
		return part == TemplatePart.HEADER ? parts[0] : parts[1];
	}

	public String[] getDefaultTemplateParts(CustomizationVersion customizationVersion, HttpServletRequest request) throws InternalServerException {
		// With the IGNORE_CUSTOMIZATION parameter present, member area customization is skipped
		// and the CURRENT system default layout is used, so versions can be compared against it.
		boolean forVersionsComparison = request.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION) != null;
		try {
			
			if (!forVersionsComparison && this.mMemberAreaCustomization != null) {

				PageLayout layout = this.mMemberAreaCustomization.getTemplate(this.getMasterPageTemplateKey(customizationVersion), customizationVersion);
				if (layout != null) {
					// The template must contain the "{{maestro:body}}" delimiter. Text before it
					// is the header and text after it is the footer.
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
			// A missing or misplaced delimiter surfaces as an unchecked Error, not as an
			// InternalServerException.
			throw new Error(x);
		}
	}

	public TemplateKey getMasterPageTemplateKey(CustomizationVersion customizationVersion) {
		return getMasterPageTemplateKey(
			this.getDefaultLayoutVersion(customizationVersion),
			this.mMembershipAreaMode != MembershipAreaMode.MULTIPLE);
	}

	public static TemplateKey getMasterPageTemplateKey(DefaultLayoutVersion layoutVersion, boolean singleListMode) {
		// V2 always uses CONTAINER_TEMPLATE, whatever the mode.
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
}
