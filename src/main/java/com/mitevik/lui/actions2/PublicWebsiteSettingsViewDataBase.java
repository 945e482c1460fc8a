package com.mitevik.lui.actions2;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.VisibilityState;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 * Common presentation logic for public website settings of lists and list
 * containers.
 */
public abstract class PublicWebsiteSettingsViewDataBase extends Struts2ViewData {

	/**
	 * Key under which the page context is stored.
	 */
	public static final String PAGE_CONTEXT_KEY = PublicWebsiteSettingsViewDataBase.class.getSimpleName() + ".pageContextKey";


	/**
	 * Base action form constructor; see {@link Struts2ViewData#Struts2ViewData(ResourceBundle)}.
	 *
	 * @param bundle
	 * 	resource bundle.
	 *
	 * @param user
	 * 	See {@link #mCurrentUser}.
	 */
	protected PublicWebsiteSettingsViewDataBase(ResourceBundle bundle, User user) {
		super(bundle);
		mCurrentUser = user;
	}


	/**
	 * Current logged-in user that is carrying out the operation.
	 */
	protected final User mCurrentUser;

	/**
	 * True if the object is open for subscription.
	 */
	protected boolean mOpenForSubscribers;


	/**
	 * True if only subscribers should be able to access the object.
	 */
	protected boolean mRestrictedToSubscribedUsers;


	/**
	 * List or list container whose settings are shown.
	 */
	protected HostedObjectBase mHostedObject;

	/**
	 * Locale in which the WA is to be displayed to subscribers. May be null.
	 * Initial value is obtained from
	 * {@link ListContainer#getmMemberAreaLocale()}.
	 */
	protected Locale mMemberAreaLocale;


	/**
	 * Locale used for displaying Locale options.
	 */
	protected Locale mLocaleForLocaleDisplay;


	/**
	 * Charset used for displaying web pages.
	 */
	protected String mCharset = "ISO-8859-1";

	/**
	 * True if the member area password is defined by the system.
	 */
	protected boolean mPasswordDefinedBySystem = true;

	/**
	 * True if quick login to the member area is allowed.
	 */
	protected boolean mQuickLoginAllowed;

	/**
	 * This is filled from the list container in modelToView. getAdministrationMailFromAddress
	 * turns null into "".
	 */
	protected String mAdministrationMailFromAddress;

	protected String mAdministrationMailFromName;

	/**
	 * True for lists, false for list containers.
	 */
	protected boolean mForList;


	private String mSeqNo;


	private String mName;

	/**
	 * Public description of the object.
	 */
	protected String mPublicDescription;


	/**
	 * These are the effective placeholder values, sorted by name. An object value replaces the
	 * container value with the same name. Example: container {A=1, B=2} and object {B=3} give
	 * {A=1, B=3}.
	 */
	protected final TreeMap<String, String> mCustomPlaceholders = new TreeMap<>();


	/**
	 * Entries are ordered by ZPlaceholderValueInfo.compareTo. A later entry that compares equal to
	 * an existing one is dropped, so object entries, which are added first, win over such
	 * container entries.
	 */
	protected TreeSet<ZPlaceholderValueInfo> mPlaceholders
		= new TreeSet<>(ZPlaceholderValueInfo::compareTo);

	/**
	 * True if the object is closed for maintenance.
	 */
	protected boolean mClosedForMaintenance;


	/**
	 * True if the site is linked to WA.
	 */
	private boolean mLinkedToWA;


	/**
	 * Visibility state of the container of the object being managed by this
	 * view data.
	 */
	private VisibilityState mContainerVisibilityState;


	public String getSeqNo() {
		return mSeqNo;
	}

	public void setSeqNo(String seqNo) {
		mSeqNo = seqNo;
	}


	/**
	 * Name of the list/list container.
	 */
	public String getName() {
		return mName;
	}


	public void setName(String name) {
		mName = name;
	}


	/**
	 * Description of the list used for the public website.
	 */
	public String getPublicDescription() {
		return mPublicDescription;
	}

	/**
	 * Public description, or a placeholder message if none was supplied.
	 */
	public String getPublicDescription_Page() {
		if (isPublicDescriptionSupplied())
			return getPublicDescription();
		else
			return mBundle.getString("hosted/listContainer/general.msg.empty");
	}

	/**
	 * True if a non-empty public description has been supplied.
	 */
	public boolean isPublicDescriptionSupplied() {
		return mPublicDescription != null && !mPublicDescription.isEmpty();
	}


	/**
	 * Returns true if the object is closed for maintenance.
	 */
	public boolean isClosedForMaintenance() {
		return mClosedForMaintenance;
	}


	/**
	 * Returns true if the object is visible to all.
	 */
	public boolean isVisibleToAll() {
		return getVisibilityType() == VisibilityState.VISIBLE_TO_ALL;
	}


	/**
	 * Returns true if the object is visible to subscribers only.
	 */
	public boolean isVisibleToSubscribersOnly() {
		return getVisibilityType() == VisibilityState.VISIBLE_TO_SUBSCRIBED_USERS_ONLY;
	}


	/**
	 * Returns true if the object is hidden from all.
	 */
	public boolean isHiddenFromAll() {
		return getVisibilityType() == VisibilityState.HIDDEN_FROM_ALL;
	}



	/**
	 * True if the object is to be open for subscription, false if not.
	 */
	public void setOpenForSubscribers(boolean openForSubscribers) {
		mOpenForSubscribers = openForSubscribers;
	}

	/**
	 * True if the object is to be restricted for access by subscribers only,
	 * false if not.
	 */
	public void setRestrictedToSubscribedUsers(boolean restrictedToSubscribedUsers) {
		mRestrictedToSubscribedUsers = restrictedToSubscribedUsers;
	}


	/**
	 * True if the object is open for subscription.
	 */
	public boolean isOpenForSubscribers() {
		return mOpenForSubscribers;
	}

	/**
	 * True if the object is restricted to subscribed users.
	 */
	public boolean isRestrictedToSubscribedUsers() {
		return mRestrictedToSubscribedUsers;
	}


	/**
	 * User-friendly logical form of {@link #isOpenForSubscribers()} and
	 * {@link #isRestrictedToSubscribedUsers()}.
	 */
	public VisibilityState getVisibilityType() {
		return getVisibilityState(mOpenForSubscribers, mRestrictedToSubscribedUsers);
	}

	/**
	 * A closed object is HIDDEN_FROM_ALL whatever the restricted flag says. The restricted flag
	 * matters only when the object is open. isContainerMoreRestricted compares ordinals, so
	 * VisibilityState must stay declared from least to most restrictive.
	 */
	@NotNull
	private static VisibilityState getVisibilityState(boolean isOpenForSubscribers, boolean isRestrictedToSubscribedUsers) {
		if (!isOpenForSubscribers)
			return VisibilityState.HIDDEN_FROM_ALL;

		if (isRestrictedToSubscribedUsers)
			return VisibilityState.VISIBLE_TO_SUBSCRIBED_USERS_ONLY;

		return VisibilityState.VISIBLE_TO_ALL;
	}

	/**
	 * String form of {@link #getVisibilityType()}.
	 */
	public String getVisibilityType_Page() {
		return getVisibilityType().toString();
	}

	/**
	 * Returns true if the container's visibility state is more restrictive
	 * than this object's.
	 */
	public boolean isContainerMoreRestricted() {
		// null for list containers.
		return (mContainerVisibilityState != null
			&& mContainerVisibilityState.ordinal() > getVisibilityType().ordinal());
	}

	/**
	 * Reads the hosted object and the locale for locale display from the
	 * session.
	 *
	 * @param session
	 * 	session from which to get the list or {@link ListContainer} object.
	 */
	public void initFromSession(HttpSession session) {
		// mForList must be set before this call, because it picks the session key. If the
		// attribute is absent, mHostedObject becomes null and later getters that dereference it
		// fail.
		mHostedObject = (mForList
			? (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY)
			: (ListContainer)session.getAttribute(ListContainer.SESSION_KEY));

		// used to localize locale display strings.
		mLocaleForLocaleDisplay = LoginAction.getLocale(session);
	}


	/**
	 * Locale in which the WA is to be displayed to subscribers. May be null.
	 */
	protected void setMemberAreaLocale(Locale locale) {
		if (!Util.areObjectsEqual(mMemberAreaLocale, locale)) {
			mMemberAreaLocale = locale;
		}
	}
	/**
	 * Locale in which the WA is to be displayed to subscribers. May be null.
	 */
	public Locale getMemberAreaLocale() {
		return mMemberAreaLocale;
	}
	/**
	 * Locale in which the WA is to be displayed to subscribers. May be null.
	 */
	public String getMemberAreaLocale_String() {
		return (mMemberAreaLocale == null ? null : mMemberAreaLocale.toString());
	}


	/**
	 * True if the member area password is defined by the system.
	 */
	public boolean isPasswordDefinedBySystem() {
		return mPasswordDefinedBySystem;
	}
	/**
	 * True if the member area password is defined by the system.
	 */
	public void setPasswordDefinedBySystem(boolean passwordDefinedBySystem) {
		mPasswordDefinedBySystem = passwordDefinedBySystem;
	}


	public boolean isQuickLoginAllowed() {
		return mQuickLoginAllowed;
	}

	public void setQuickLoginAllowed(boolean quickLoginAllowed) {
		mQuickLoginAllowed = quickLoginAllowed;
	}

	/**
	 * @return true if site is linked to WA.
	 */
	public boolean isLinkedToWA() {

		return mLinkedToWA;

	}

	/**
	 * @param linkedToWA
	 */
	public void setLinkedToWA(boolean linkedToWA) {

		mLinkedToWA = linkedToWA;
	}

	/**
	 * Sequence number of the list container of this view data.
	 */
	public String getDatasetSeqNo() {
		// This and the other getters that go through mHostedObject require initFromSession or
		// modelToView to have run first.
		return this.mHostedObject.getListContainerSeqNo();
	}


	public void setForList(boolean forList) {
		mForList = forList;
	}

	public boolean isForList() {
		return mForList;
	}

	/**
	 * From name for administration mail.
	 */
	public String getAdministrationMailFromName() {
		return mAdministrationMailFromName;
	}

	public ListContainer getListContainer() {
		return this.mHostedObject.getListContainer();
	}

	public HostedObjectBase getHostedObject() {

		return mHostedObject;
	}

	/**
	 * True if the list container uses a single-list membership area.
	 */
	public boolean isSingleListDataset() {
		return (this.mHostedObject.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE);
	}


	/**
	 * Fills this view data from the hosted object stored in session.
	 *
	 * @throws InternalServerException
	 * @throws ActionException
	 */
	public void modelToView(final HttpSession session) throws InternalServerException, ActionException {

		// The hosted object is re-read from the session on every call. The view therefore never
		// keeps an object from an earlier request.
		initFromSession(session);

		// retrieve user preferences, in particular, default customization
		// locale.
		final PreferencesUser prefs = PreferencesUser.getFromSession(session);

		// member area locale.
		Locale locale = mHostedObject.getListContainer().getmMemberAreaLocale();
		// Fallback order for the member area locale: the container's own locale, then the user's
		// preferred subscriber language, then the system default customization locale.
		if (locale == null)
			locale = (Locale)prefs.getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);
		if (locale == null)
			locale = HostedUtil.getDefaultCustomizationLocale();
		mMemberAreaLocale = locale;

		// open for subscribers.
		mOpenForSubscribers = mHostedObject.ismOpenForSubscribers();

		// administration mail from address.
		mAdministrationMailFromAddress = mHostedObject.getListContainer().getAdministrationMailFromAddress();

		// administration mail from name.
		mAdministrationMailFromName = mHostedObject.getListContainer().getAdministrationMailFromName();

		// restricted to subscribed users.
		mRestrictedToSubscribedUsers = mHostedObject.ismRestrictedToSubscribedUsers();

		// closed for maintenance.
		mClosedForMaintenance = mHostedObject.ismClosedForMaintenance();

		// get the visibility state of the container.
		mContainerVisibilityState = (!(mHostedObject instanceof HostedListBase)
			? null
			: getVisibilityState(
				mHostedObject.getListContainer().ismOpenForSubscribers(),
				mHostedObject.getListContainer().ismRestrictedToSubscribedUsers()));

		// Quick Login.
		mQuickLoginAllowed = mHostedObject.getListContainer().ismQuickLoginAllowed();

		// WA is linked
		mLinkedToWA = mHostedObject.getListContainer().isLinkedToWA();

		// If the web site is linked password by system is always true
		mPasswordDefinedBySystem = (mLinkedToWA ? true : mHostedObject.getListContainer().ismPasswordDefinedBySystem());


		// name of the object.
		setName(mHostedObject.getmName());

		// In the case of edit the LISTSERV object needs to be synchronized with
		// the CID object
		if (mHostedObject instanceof HostedListservList && (this instanceof EditPublicWebsiteSettingsViewData)) {
			// Only LISTSERV lists opened through the edit view are synchronized with LISTSERV.
			// Read-only views skip the round trip.
			final HostedListservList hostedList = (HostedListservList)mHostedObject;

			ScopeLevelListservConnector listservConnection = ScopeLevelListservConnector.getConnector(mCurrentUser);
			try {
				hostedList.getAndSyncHeaderWithLISTSERV(
					listservConnection, HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);
			} catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e) {
				// Each LISTSERV failure is logged with its stack trace and mapped to its own user
				// message. Loading the view stops there.
				LUIMain.sLogger.logAndNotify(mCurrentUser,
					"Error when preparing hosted list for edit: "
						+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(
					new ActionError("app.err.listHeaderNotAcceptedByLISTSERV"));
			} catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e) {
				LUIMain.sLogger.logAndNotify(mCurrentUser,
					"Error when preparing hosted list for edit: "
						+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException("hosted.err",
					new ActionError(
						"app.err.listHeaderNotAcceptedByLISTSERVBecauseLimitReached"));
			} catch (ListservConnection.MissingPostmasterPrivilegeException e) {
				LUIMain.sLogger.logAndNotify(mCurrentUser,
					"Error when preparing hosted list for edit: "
						+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(
					new ActionError("app.err.missingPostmasterPrivilege"));
			} catch (ListservConnection.MissingListservPasswordException e) {
				LUIMain.sLogger.logAndNotify(mCurrentUser,
					"Error when preparing hosted list for edit: "
						+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(
					new ActionError("app.err.noLISTSERVPassword"));
			} catch (ListservConnection.BadListservPasswordException e) {
				LUIMain.sLogger.logAndNotify(mCurrentUser,
					"Error when preparing hosted list for edit: "
						+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(
					new ActionError("app.err.incorrectLISTSERVPassword"));
			} catch (ListservConnection.ListservIOException | ListservConnection.BadListservCommandException e) {
				LUIMain.sLogger.logAndNotify(mCurrentUser,
					"Error when preparing hosted list for edit: "
						+ Util.getStackTrace(e),
					(ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
				throw new ActionException(
					new ActionError("app.err.unableToTalkToLISTSERV"));
			} catch (ListservListHeaderParser.ZXIncompatibleListHeaderException | ZXConflictingListFoundException e) {
				// ignored.
			} catch (ListservConnection.NoListservDefinedException e) {
				// An incompatible header or a conflicting list is ignored, and the page is still
				// filled. When no LISTSERV is defined, the exception supplies its own action
				// error.
				throw e.getActionException();
			}
		}

		mPublicDescription = mHostedObject.getmPublicDescription();

		// Both placeholder collections are cleared first. Calling modelToView again does not leave
		// entries from an earlier object.
		mCustomPlaceholders.clear();

		final HashMap<String, String> objectPlaceholders
			= mHostedObject.getmCustomPlaceholderValues();

		// container placeholders only apply when the object is not the container itself.
		final HashMap<String, String> containerPlaceholders
			= (mHostedObject != mHostedObject.getListContainer()
				? mHostedObject.getListContainer().getmCustomPlaceholderValues()
				: null);

		// The container values are put first and the object values second, so object values
		// overwrite shared names.
		if (objectPlaceholders != null) {
			if (containerPlaceholders != null)
				mCustomPlaceholders.putAll(containerPlaceholders);
			mCustomPlaceholders.putAll(objectPlaceholders);
		}


		mPlaceholders.clear();

		if (objectPlaceholders != null) {
			for (Map.Entry<String, String> placeholderInfo : objectPlaceholders.entrySet()) {

				final String listContainerPlaceholderValue = (containerPlaceholders == null ? null
					: containerPlaceholders.get(placeholderInfo.getKey()));

				// For object placeholders, the info carries the container's value for the same
				// name, or null if the container has none, not the object's own value.
				mPlaceholders.add(
					new ZPlaceholderValueInfo(
						listContainerPlaceholderValue, placeholderInfo.getKey(), true));
			}
		}

		// This loop runs even when the object has no placeholders of its own. In that case the
		// container values alone fill mCustomPlaceholders.
		if (containerPlaceholders != null) {
			for (Map.Entry<String, String> placeholderInfo : containerPlaceholders.entrySet()) {

				final String listContainerPlaceholderValue = containerPlaceholders.get(placeholderInfo.getKey());
				mPlaceholders.add(
					new ZPlaceholderValueInfo(
						listContainerPlaceholderValue, placeholderInfo.getKey(), false));

				// add container placeholders not overridden by the object.
				if (!mCustomPlaceholders.containsKey(placeholderInfo.getKey()))
					mCustomPlaceholders.put(placeholderInfo.getKey(),
						listContainerPlaceholderValue);
			}
		}
	}

	/**
	 * From address for administration mail, or an empty string if none is
	 * set.
	 */
	public String getAdministrationMailFromAddress() {
		// An empty string is returned instead of null for display.
		return (mAdministrationMailFromAddress == null ? "" : mAdministrationMailFromAddress);
	}
}
