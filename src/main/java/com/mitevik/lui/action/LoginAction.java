/*
 * Handles the login request for the LUI web interface, and performAction picks one of three paths:
 * a link carrying a target parameter (handleWALogin), a switch to a peer account
 * (handleSwitchUser), or an ordinary form login (handleManualLogin). When a new account is logged
 * in, the path ends in handleLogin, which records the login in the static LOGGED_IN_USERS registry
 * via userLogsIn, changes the session id, stores the User and prepares session state and the start
 * page. The StartPage enum maps a requested target to user and admin forwards and to an explorer
 * tree selection. Session attributes are the shared state throughout: cleanSession removes all but
 * a fixed set of keys, and during a user switch the removed values are parked per account and
 * restored when switching back.
 */
package com.mitevik.lui.action;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.ZPasswordValidationResult;
import com.mitevik.hub.adminui.AdministratorAccount;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.LoginAttemptManager;
import com.mitevik.lib.servlet.UserAndGroupLoginAttemptManager;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.HelpSectionActionAction;
import com.mitevik.lui.form.DashboardSettingsForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.hosted.model.DeliveryStatisticsReportTreeNodeContent;
import com.mitevik.lui.hosted.model.TrackingStatisticsReportTreeNodeContent;
import com.mitevik.lui.menu.ListservMenuItem;
import com.mitevik.lui.menu.MainMenu;
import com.mitevik.lui.menu.SecondaryMenu;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerSection;
import com.mitevik.lui.model.ExplorerShortCut;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.TouchUtil;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.model.it034.HelpSectionType;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.MailJobTrackingEventDistributionReportResultsManager;
import com.mitevik.lui.res.LUIResources;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.RequestUtils;

public class LoginAction
extends ExceptionAwareAction
{
	/**
	 * Maps each account-specific key from GroupLoginForm to the sessions currently logged into
	 * that account, in login order. userLogsIn appends, userLogsOut removes and isUserLoggedIn
	 * reads, all synchronized on the class. When multiple logins are disallowed, only the first
	 * entry of a list is compared.
	 */
	private static final Hashtable<String, LinkedList<LoggedInUserInfo>> LOGGED_IN_USERS = new Hashtable<>();

	/**
	 * Record of one login: the session plus the remote address and host seen at login time.
	 * userLogsIn compares the address to decide whether a second login comes from the same
	 * workstation.
	 */
	private static class LoggedInUserInfo
	{
		public final HttpSession mSession;
		public final String mIPAddress;
		public final String mHost;

		private LoggedInUserInfo(HttpSession session, String ipAddress, String host)
		{
			mSession = session;
			mIPAddress = ipAddress;
			mHost = host;
		}
	}

	/**
	 * Sessions currently being emptied by cleanSession during a user switch, guarded by
	 * synchronizing on the list itself. Membership lasts only for the cleanSession call in
	 * handleSwitchUser, bracketed by beginUserSwitch and endUserSwitch in try/finally, so an
	 * exception does not leave a session listed.
	 */
	private static final LinkedList<HttpSession> sSessionsPendingSwitch = new LinkedList<HttpSession>();

	/**
	 * Request parameter whose presence confirms a login after the same-workstation page.
	 * handleManualLogin checks only whether it is present, not its value.
	 */
	public static final String OK = "ok";

	/**
	 * Returns the Struts locale stored under Globals.LOCALE_KEY, or null for a null session or
	 * when no locale is stored.
	 */
	public static Locale getLocale(javax.servlet.http.HttpSession session)
	{
		if (session == null)
		{
			return null;
		}

		return (Locale) session.getAttribute(Globals.LOCALE_KEY);
	}

	/**
	 * Request parameters read by handleWALogin: address and ticket identify the user, target names
	 * a StartPage constant, and both window names must be present or the request is rejected as
	 * invalid usage.
	 */
	public static final String ADDRESS_PARAM = "addr";
	public static final String TARGET_PARAM = "target";
	public static final String TICKET_PARAM = "ticket";
	public static final String LUI_WINDOW_NAME_PARAM = "luiWindow";
	public static final String WA_WINDOW_NAME_PARAM = "waWindow";

	/**
	 * Both keys are built from the Class's string form plus a suffix, which makes them specific to
	 * this class. The error key holds a message resource key and is set just before the redirect
	 * to /JSP/errorEx.jsp.
	 */
	public static final String SESSION_KEY_ERROR_EX_MESSAGE =
		LoginAction.class + "#errorExMessage";
	/**
	 * Holds the ZPasswordValidationResult when a login succeeded but the password fails the
	 * current requirements; it is set just before the redirect to the enforced password change.
	 */
	public static final String SESSION_KEY_PASSWORD_VALIDATION_RESULT =
		LoginAction.class + "#passwordValidationResult";

	/**
	 * Marker compared by identity in performAction. When userLogsIn throws with this instance, the
	 * session is not cleaned, so the form parked under GroupLoginForm.SESSION_KEY survives and the
	 * confirmation page can resubmit with OK.
	 */
	private static final ActionError ALREADY_LOGGED_IN_DUMMY_ERROR = new ActionError("dummyErrorToDirectToAlreadyLoggedInPage");

	public static final String AUTO_LOGIN_PARAM_USER = "user";
	public static final String AUTO_LOGIN_PARAM_GROUP = "group";
	public static final String AUTO_LOGIN_PARAM_PASSWORD= "password";
	public static final String AUTO_LOGIN_PARAM_RETURN_URL = "returnURL";
	public static final String AUTO_LOGIN_PARAM_AFTER_TARGET = "targetAfterLogin";

	/**
	 * Each constant carries the forward name for a normal user and for an administrator, where
	 * null means the page is not offered to that role and DASHBOARD is used instead. It also
	 * carries at most one explorer tree selection: an anchor type or a concrete node. Constants
	 * are looked up by name from the target parameter and from the DISPLAY__STANDARD_START_PAGE
	 * preference.
	 */
	public enum StartPage
	{
		DASHBOARD("home", "home", null, null),
		MAIL_JOBS("explorer", "explorer", ExplorerTreeAnchorType.JOBS_BY_FOLDERS, null),
		SYSTEM_METRICS(null, "systemMetrics", null, null),
		/**
		 * This constant has no admin forward, so a newly logging-in admin gets DASHBOARD, and an
		 * admin already logged in who follows a link gets a message page instead.
		 */
		TRACKING_STATISTICS("explorer", null, null, new TrackingStatisticsReportTreeNodeContent(0)),
		DELIVERY_STATISTICS("explorer", "handledJobsDeliveryStatistics", null,
			new DeliveryStatisticsReportTreeNodeContent(0)),
		TRACKING_REPORTS("explorer", "reportsAdmin", ExplorerTreeAnchorType.USER_REPORTS, null),
		SUBSCRIBER_WAREHOUSE("explorer", "recipientRepositoryListAdmin", ExplorerTreeAnchorType.DATASETS, null),
		TEMPLATES("explorer", null, ExplorerTreeAnchorType.USER_TEMPLATES, null),
		HOME("home", "home", null, null),
		/**
		 * Admins are turned away with a message page on both the link path and the login path.
		 * Users select nothing in the tree, but prepareExplorerTree still moves them to the mail
		 * jobs section.
		 */
		START_NEW_JOB("createMailJobWithDefaultRecipients", null, null, null),
		RESUME_JOB("explorerFrameNewJobs", "explorerFrameNewJobs", ExplorerTreeAnchorType.JOBS_BY_FOLDERS, null),
		OUTBOX("explorerFrameUnhandledJobs", "explorerFrameUnhandledJobs", ExplorerTreeAnchorType.JOBS_BY_FOLDERS, null),
		DELIVERED_JOBS("explorerFrameHandledJobs", "explorerFrameHandledJobs", ExplorerTreeAnchorType.JOBS_BY_FOLDERS,
			null),
		/**
		 * Both forwards are null. Admins are redirected to /switchToHUB.do before any forward
		 * lookup, and users get a message page.
		 */
		HUB(null, null, null, null),
		/**
		 * These still resolve by name. None of them has an admin forward, so admins fall back to
		 * DASHBOARD, while users get the listed forward.
		 */
		@Deprecated COMPACT_RECIPIENT_LIST("explorer", null, null, null),
		@Deprecated COMPACT_REPORTS("reports", null, null, null),
		@Deprecated SYSTEM_REPORTS("reports", null, null, null);

		private final String mUserForwardName;
		private final String mAdminForwardName;
		private final ExplorerTreeAnchorType mNodeTypeToSelectInExplorerTree;
		private final TreeViewNodeContent mNodeContentToSelectInExplorerTree;

		/**
		 * When assertions are enabled, the assertion enforces that at most one tree selection is
		 * given, because prepareExplorerTree checks the anchor type first and would ignore the
		 * node content.
		 */
		StartPage(String userForwardName, String adminForwardName,
			ExplorerTreeAnchorType nodeTypeToSelectInExplorerTree,
			TreeViewNodeContent nodeContentToSelectInExplorerTree)
		{
			assert nodeTypeToSelectInExplorerTree == null || nodeContentToSelectInExplorerTree == null : "Must not specify both nodeTypeToSelectInExplorerTree and nodeContentToSelectInExplorerTree. At least one of the two must be null.";
			mUserForwardName = userForwardName;
			mAdminForwardName = adminForwardName;
			mNodeTypeToSelectInExplorerTree = nodeTypeToSelectInExplorerTree;
			mNodeContentToSelectInExplorerTree = nodeContentToSelectInExplorerTree;
		}

		/**
		 * Sets the explorer section and application area for the target, then installs fresh
		 * report result managers in the session, replacing any earlier results. Finally it selects
		 * the configured anchor type or node in the session's tree view. Constants not listed in
		 * the switch, such as HUB, leave section and area unchanged but still get new managers. A
		 * node that cannot be found surfaces as an InternalServerException.
		 */
		private void prepareExplorerTree(HttpSession session)
			throws InternalServerException, InvalidUsageException
		{
			switch (this)
			{
				case DASHBOARD:
				case HOME:
					ExplorerSection.set(session, ExplorerSection.ROOT);
					ApplicationArea.set(session, ApplicationArea.DASHBOARD);
					break;
				case MAIL_JOBS:
				case START_NEW_JOB:
				case RESUME_JOB:
				case OUTBOX:
				case DELIVERED_JOBS:
					ExplorerSection.set(session, ExplorerSection.MAIL_JOBS);
					ApplicationArea.set(session, ApplicationArea.JOB);
					break;
				case SYSTEM_METRICS:
				case TRACKING_STATISTICS:
				case DELIVERY_STATISTICS:
				case SYSTEM_REPORTS:
					ExplorerSection.set(session, ExplorerSection.REPORTS);
					ApplicationArea.set(session, ApplicationArea.SYSTEM_REPORT);
					break;
				case TRACKING_REPORTS:
				case COMPACT_REPORTS:
					ExplorerSection.set(session, ExplorerSection.REPORTS);
					ApplicationArea.set(session, ApplicationArea.REPORT);
					break;
				case SUBSCRIBER_WAREHOUSE:
				case COMPACT_RECIPIENT_LIST:
					ExplorerSection.set(session, ExplorerSection.WAREHOUSE);
					ApplicationArea.set(session, ApplicationArea.DATASET);
					break;
				case TEMPLATES:
					ExplorerSection.set(session, ExplorerSection.CONTENT_TEMPLATES);
					ApplicationArea.set(session, ApplicationArea.CONTENT_TEMPLATE);
					break;
				default:
					break;
			}

			try
			{
				session.setAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY,
					new ExplorerReportResultsManager());
				session.setAttribute(MailJobTrackingEventDistributionReportResultsManager.REPORT_RESULTS_SESSION_KEY,
					new MailJobTrackingEventDistributionReportResultsManager());

				if (mNodeTypeToSelectInExplorerTree != null)
				{
					ExplorerTreeUtil.getTreeViewFromSession(session)
						.selectFirstAnchorNodeWithType(mNodeTypeToSelectInExplorerTree);
				}
				else if (mNodeContentToSelectInExplorerTree != null)
				{
					ExplorerTreeUtil.getTreeViewFromSession(session)
						.selectNode(mNodeContentToSelectInExplorerTree);
				}
			}
			catch (TreeViewTree.NodeNotFoundException e)
			{
				throw new InternalServerException("Error preparing job tree", e);
			}
		}
	}

	/**
	 * A cancelled form clears the session and returns to the login page, and a stopped or
	 * UI-locked application refuses the login outright. Otherwise dispatch runs under the
	 * gatekeeper: a target parameter selects the link login, a peer account number of 0 or more on
	 * a GroupLoginForm selects a user switch, and anything else is a manual login. Input errors
	 * are rethrown, invalid peer accounts become input errors carrying their key, and all other
	 * listed failures lead to the generic error page.
	 */
	@Override
	public ActionForward performAction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws ActionUserInputException
	{
		HttpSession session = request.getSession();

		if (isCancelled(request))
		{
			cleanSession(session);

			return mapping.findForward("login");
		}

		if (!LUIMain.isRunning() || LUIMain.isUILock())
		{
			throw new ActionUserInputException(
				new ActionError("login.err.loginFailed"));
		}

		// The gatekeeper is released when the try block ends, whether a handler returns a forward
		// or throws.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
			if (request.getParameter(TARGET_PARAM) != null)
			{
				return handleWALogin(mapping, request);
			}

			// A value of -1 or less means no switch was requested; 0 and upward name the account
			// to switch to.
			if (form instanceof GroupLoginForm
				&& ((GroupLoginForm) form).getmPeerAccountSeqNo() > -1)
			{
				return handleSwitchUser(mapping, request, (GroupLoginForm) form);
			}

			return handleManualLogin(mapping, request, form);
		}
		catch (ActionUserInputException e)
		{
			// The already-logged-in case must keep the parked form in the session so the
			// confirmation page can complete the login, so only other input errors clear the
			// session.
			if (e.getmSingleError() != ALREADY_LOGGED_IN_DUMMY_ERROR)
			{
				cleanSession(session);
			}

			throw e;
		}
		catch (InvalidPeerAccountException e)
		{
			throw new ActionUserInputException(
				new ActionError(e.mErrorKey));
		}
		catch (InternalServerException | Error | RuntimeException | ZXObjectStoreException | InvalidUsageException | ZXRemoteException e)
		{

			// The session is cleaned before the error key is set, because cleanSession would
			// otherwise remove the key as well.
			cleanSession(session);

			session.setAttribute(SESSION_KEY_ERROR_EX_MESSAGE,
				"login.err.errorDuringLogin");

			// An InternalServerException logs itself with the session's activity backlog. Any
			// other failure, including an Error, is written as session activity with its full
			// stack trace.
			if (e instanceof InternalServerException)
			{
				((InternalServerException) e).logException(
					LUIMain.sLogger,
					(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY),
					"Error in login action");
			}
			else
			{
				LUIMain.sLogger.logSessionActivity(session, "Error in login action:\r\n" +
					Util.getStackTrace(e));
			}

			return new ActionForward("/JSP/errorEx.jsp", true);
		}
	}

	/**
	 * The target and the link window name are stored first; both are among the keys that
	 * cleanSession keeps. If no user can be resolved, the session is cleaned and the login page is
	 * shown with the link window name preset. If the same account is already logged into this
	 * session (or, for identity mappings, any account of that identity), the target page is shown
	 * directly. Otherwise the session is cleaned and the resolved user is logged in through
	 * handleLogin.
	 */
	private ActionForward handleWALogin(ActionMapping mapping, HttpServletRequest request)
		throws InvalidUsageException, ActionUserInputException,
		InternalServerException, ZXObjectStoreException, ZXRemoteException
	{
		HttpSession session = request.getSession();

		// HOME is passed as the fallback for a name that matches no constant.
		StartPage target = Util.safeValueOf(
			StartPage.class,
			request.getParameter(TARGET_PARAM),
			StartPage.HOME);

		String luiWindowName = request.getParameter(LUI_WINDOW_NAME_PARAM);
		String waWindowName = request.getParameter(WA_WINDOW_NAME_PARAM);
		if (luiWindowName == null || waWindowName == null)
		{
			throw new InvalidUsageException();
		}

		session.setAttribute(GroupLoginForm.SESSION_KEY_TARGET, target);
		session.setAttribute(GroupLoginForm.SESSION_KEY_WA_WINDOW_NAME, waWindowName);

		// Resolve the user from the address/ticket pair: admin mappings, then account mappings, then identities
		User requestedUser = null;
		String address = request.getParameter(ADDRESS_PARAM);
		String ticket = request.getParameter(TICKET_PARAM);
		int requestedIdentitySeqNo = -1;
		// Without both a non-empty address and a non-empty ticket, no lookup happens and
		// requestedUser stays null, which leads to the login page.
		if (address != null && !address.isEmpty() &&
			ticket != null && !ticket.isEmpty())
		{
			HUBRegLocal registry = LUIMain.getHubRegistry();
			Vector<HUBReg.Entry> adminMappingEntries = registry.getEntries(
				HUBReg.Key.ADMIN_MAPPINGS);
			// Admin mappings: an entry whose value matches the address, ignoring case, names a
			// listserv host. If that host's connection accepts the ticket, the cached user with
			// sequence number -2 is used. When validation fails, later entries are still tried.
			for (HUBReg.Entry entry : adminMappingEntries)
			{
				String entryAddress = (String) registry.get(
					HUBReg.Key.ADMIN_MAPPINGS,
					entry);
				if (address.equalsIgnoreCase(entryAddress))
				{
					UserLevelListservConnector connector = UserLevelListservConnector
						.getConnector( ListservMenuItem
								.getUserForListservHost(entry.mName));
					if (connector.getmListAdminConnection()
						.validateListservTicketForAddress(address, ticket))
					{
						requestedUser = LUIMain.getUserCache()
							.getUser(-2);
						break;
					}
				}
			}

			if (requestedUser == null)
			{
				// Account mappings: entry names are account sequence numbers. The first matching
				// entry whose user's own listserv connection accepts the ticket wins.
				adminMappingEntries = registry.getEntries(
					HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS);
				for (HUBReg.Entry entry : adminMappingEntries)
				{
					String entryAddress = (String) registry.get(
						HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS,
						entry);
					if (address.equalsIgnoreCase(entryAddress))
					{
						User user = LUIMain.getUserCache().getUser(entry.nameAsInt());
						UserLevelListservConnector connector = UserLevelListservConnector
							.getConnector(user);
						if (connector.getmListAdminConnection()
							.validateListservTicketForAddress(address, ticket))
						{
							requestedUser = user;
							break;
						}
					}
				}
			}

			if (requestedUser == null)
			{
				// Identity mappings: entry names are identity sequence numbers. The ticket is
				// tried against the connection of each account in the identity, at most once per
				// listserv host. The first account whose host accepts it becomes the requested
				// user, and its identity number is remembered for the reuse check and the switch
				// page.
				adminMappingEntries = registry.getEntries(
					HUBReg.Key.IDENTITY_MAPPINGS);
				for (HUBReg.Entry entry : adminMappingEntries)
				{
					String entryAddress = (String) registry.get(
						HUBReg.Key.IDENTITY_MAPPINGS,
						entry);
					if (address.equalsIgnoreCase(entryAddress))
					{
						int identitySeqNo = entry.nameAsInt();
						// Each listserv host only needs to validate the ticket once
						TreeSet<String> usedHosts = new TreeSet<String>();
						TreeSet<UserAccount> accounts = LUIMain.getAccountValidator()
							.getAccountsInIdentity(identitySeqNo);
						for (UserAccount account : accounts)
						{
							User user = LUIMain.getUserCache().getUser(account.getmSeqNo());
							UserLevelListservConnector connector = UserLevelListservConnector
								.getConnector(user);
							String host = connector.getmScopeHubSettings()
								.getListAdminConnection().mHost;
							// Example: with accounts A and B both on host h, a ticket rejected for
							// A is not sent to h again for B.
							if (usedHosts.contains(host))
							{
								continue;
							}
							usedHosts.add(host);
							if (connector.getmListAdminConnection()
								.validateListservTicketForAddress(address, ticket))
							{
								requestedIdentitySeqNo = identitySeqNo;
								requestedUser = user;
								break;
							}
						}
						// Stops scanning further identity entries once an account has matched.
						if (requestedUser != null)
						{
							break;
						}
					}
				}
			}
		}

		if (requestedUser == null)
		{
			cleanSession(session);

			GroupLoginForm waGroupLoginForm = new GroupLoginForm();
			waGroupLoginForm.setmWindowName(luiWindowName);
			request.setAttribute("loginForm", waGroupLoginForm);
			return mapping.findForward("login");
		}

		// userLogsIn sets the LoginForm session key, so its presence means this session has
		// already completed a login.
		boolean alreadyLoggedIntoLUI = false;
		if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") != null)
		{
			alreadyLoggedIntoLUI = true;
		}
		User loggedInUser = (User) session.getAttribute(User.SESSION_KEY);
		// Administrators and sessions without a user get -1. That value cannot equal a requested
		// identity, because identities are only compared when requestedIdentitySeqNo is 0 or more.
		int loggedInUserIdentitySeqNo = (loggedInUser == null || loggedInUser.isAdmin()) ? -1 :
			LUIMain.getAccountValidator().getIdentitySeqNo(
				loggedInUser.getmRef().intValue());
		// The existing login is reused when the session is logged in and either the resolved user
		// is the same account (non-identity lookups) or the logged-in account belongs to the
		// requested identity. For example, requested identity 7 and logged-in identity 7 reuse the
		// login even if the matched account differs.
		if (alreadyLoggedIntoLUI && (
			(
			requestedIdentitySeqNo < 0
				&& loggedInUser != null
				&& requestedUser.getmRef().equals(loggedInUser.getmRef()))
			||
			(requestedIdentitySeqNo >= 0
				&& loggedInUserIdentitySeqNo == requestedIdentitySeqNo)))
		{
			LUIMain.sLogger.logSessionActivity(session, loggedInUser,
				"User returned via WA-link. (Host: " + request.getRemoteHost() +
					" [" + request.getRemoteAddr() + "], " +
					"User Agent: " + request.getHeader("user-agent") + ")");

			if (target == StartPage.HUB)
			{
				if (loggedInUser.isAdmin())
				{
					return new ActionForward("/switchToHUB.do", true);
				}

				session.setAttribute(LUIMessagePageContent.SESSION_KEY,
					new LUIMessagePageContent(
						"login.title.unableToShowRequestedTargetPage",
						"home",
						LUIMain.getBundle(session).getString(
							"login.msg.unableToShowHubPageForNonAdmin")));
				return mapping.findForward("message");
			}
			// Admins cannot start a new job or view tracking statistics from a link; they get a
			// message page pointing to home instead.
			if (loggedInUser.isAdmin())
			{
				if (target == StartPage.START_NEW_JOB)
				{
					session.setAttribute(LUIMessagePageContent.SESSION_KEY,
						new LUIMessagePageContent(
							"login.title.unableToShowRequestedTargetPage",
							"home",
							LUIMain.getBundle(session).getString(
								"login.msg.unableToCreateNewJobForAdmin")));
					return mapping.findForward("message");
				}
				if (target == StartPage.TRACKING_STATISTICS)
				{
					session.setAttribute(LUIMessagePageContent.SESSION_KEY,
						new LUIMessagePageContent(
							"login.title.unableToShowRequestedTargetPage",
							"home",
							LUIMain.getBundle(session).getString(
								"login.msg.unableToShowTrackingStatisticsForAdmin")));
					return mapping.findForward("message");
				}
			}

			// A target not offered to the role falls back to DASHBOARD. Admins record LUI as the
			// last component used, and users get the explorer tree prepared for the target.
			if (loggedInUser.isAdmin())
			{
				if (target.mAdminForwardName == null)
				{
					target = StartPage.DASHBOARD;
				}
				PreferencesUser userPrefs = PreferencesUser.getFromSession(session);
				userPrefs.putDefaultEntry(PreferencesUser.Key.LAST_COMPONENT_USED_BY_ADMIN,
					"LUI");
			}
			else
			{
				if (target.mUserForwardName == null)
				{
					target = StartPage.DASHBOARD;
				}
				target.prepareExplorerTree(session);
			}

			return mapping.findForward(loggedInUser.isAdmin() ?
				target.mAdminForwardName : target.mUserForwardName);
		}

		// From here a fresh login is performed for the resolved user, which discards the state of
		// any previous login in this session.
		cleanSession(session);

		GroupLoginForm groupLoginForm = new GroupLoginForm();

		groupLoginForm.setmUsername(requestedUser.getmName());
		groupLoginForm.setmGroupName(
			requestedUser.isGroupScope() ? requestedUser.getmGroupName() : "");
		groupLoginForm.setmWindowName(luiWindowName);

		// The server name and port of the current request are passed as the host the request
		// arrived on, and handleLogin compares that host with the one required for the user.
		// Because userSwitch is false, the multiple-login check may still route to the
		// same-workstation page.
		ActionForward forward = handleLogin(groupLoginForm, requestedUser.getmRef().intValue(),
			mapping, request, false,
			request.getServerName() + ":" + request.getServerPort());

		// When the matched identity has more than one account, the account switch page replaces
		// whatever start page handleLogin chose.
		if (requestedIdentitySeqNo > -1)
		{
			TreeSet<UserAccount> accountsInIdentity =
				LUIMain.getAccountValidator().getAccountsInIdentity(requestedIdentitySeqNo);
			if (accountsInIdentity != null && accountsInIdentity.size() > 1)
			{
				forward = mapping.findForward("switchUser");
			}
		}
		return forward;
	}

	/**
	 * If a form was parked in the session by the same-workstation check, the request must carry OK
	 * to continue with that form, which marks the login as confirmed; otherwise the confirmation
	 * page is shown again. Authentication uses the peer account number, administrator
	 * impersonation or the account credentials, with lockout handled by the login attempt manager.
	 * After handleLogin succeeds, logins without LDAP authentication are checked against the
	 * password requirements. Object store and remote errors become the unable-to-access message.
	 */
	private ActionForward handleManualLogin(
		ActionMapping mapping, HttpServletRequest request, ActionForm form)
		throws InvalidUsageException, ActionUserInputException,
		InternalServerException, ZXObjectStoreException
	{
		try
		{
			HttpSession session = request.getSession();

			boolean confirmed = false;
			GroupLoginForm groupLoginForm;
			if (session.getAttribute(GroupLoginForm.SESSION_KEY) != null)
			{
				if (request.getParameter(LoginAction.OK) == null)
				{
					return new ActionForward("/JSP/loggedInFromSameWorkstation.jsp");
				}
				else
				{
					groupLoginForm = (GroupLoginForm) session.getAttribute(
						GroupLoginForm.SESSION_KEY);
					confirmed = true;
				}
			}
			else
			{
				groupLoginForm = (GroupLoginForm) form;
			}

			// An empty form password falls back to the session's "password" attribute. With
			// neither, a form marked for preparation goes back to its input page and any other
			// form fails with the generic login error.
			String password = groupLoginForm.getmPassword();

			if (password == null || password.isEmpty())
			{
				password = (String) session.getAttribute("password");
				if (password == null || password.isEmpty())
				{
					if (groupLoginForm.ismPrepareForLogin())
					{
						return new ActionForward(mapping.getInput());
					}
					throw new ActionUserInputException(new ActionError(
						groupLoginForm.ismHideGroup() ?
							"login.err.loginFailedHideGroup" :
							"login.err.loginFailed"));
				}
				else
				{
					groupLoginForm.setmPassword(password);
				}
			}

			// A null group becomes the empty string. Further down, an empty group is turned into
			// null for account lookup.
			if (groupLoginForm.getmGroupName() == null)
			{
				groupLoginForm.setmGroupName("");
			}


			int userSeqNo;
			UserAuthenticationSettings authenticationSettings = null;

			RecoveringRemoteAccountValidatorWrapper accountValidator =
				LUIMain.getAccountValidator();
			// A peer account number on the form is used directly, without credential checks and
			// without lockout accounting.
			if (groupLoginForm.getmPeerAccountSeqNo() > -1)
			{
				userSeqNo = groupLoginForm.getmPeerAccountSeqNo();
			}
			else
			{
				// Lockout is tracked per username and group pair. A locking exception raised in
				// this block becomes an account-locked message.
				UserAndGroupLoginAttemptManager.LUIUserGroupKey uug =
					new UserAndGroupLoginAttemptManager.LUIUserGroupKey(groupLoginForm.getmUsername(),
						groupLoginForm.getmGroupName());
				UserAndGroupLoginAttemptManager uAndGAttMgr =
					LUIMain.getUserAndGroupLoginAttemptManager();

				try
				{
					uAndGAttMgr.validate(uug);

					String impostorLoginName = groupLoginForm.getmAdminName();
					String groupName = groupLoginForm.getmGroupName().isEmpty() ?
						null : groupLoginForm.getmGroupName();

					if (impostorLoginName != null && !impostorLoginName.isEmpty())
					{
						// An administrator logs into the account with the administrator's own password
						userSeqNo = -1;
						// Impersonation works only when enabled in the ini settings, which default
						// to false; otherwise userSeqNo stays -1 and the attempt counts as failed.
						// The named administrator is validated with the submitted password and
						// must resolve to an Administrator in the user cache. The named account,
						// with the group if one is given, then becomes the login target, and a log
						// line records who authenticated for whom. An unknown account leaves -1.
						if (LUIMain.sIniValues
							.getIniBoolean(LUIIni.Entry.ADMIN_IMPOSTOR_LOGIN_ENABLED, false))
						{
							AdministratorAccount impersonatedAdmin =
								accountValidator.getAdministratorByName(impostorLoginName);

							authenticationSettings = impersonatedAdmin == null ? null :
								accountValidator.getAdminAuthenticationSettings(
									impersonatedAdmin.getmSeqNo());

							int adminSeqNo = impersonatedAdmin == null ? -1 :
								LUIMain.validateAdministratorAccount(impersonatedAdmin,
									groupLoginForm.getmPassword(),
									authenticationSettings);
							if (adminSeqNo != -1)
							{
								User admin = LUIMain.getUserCache().getUser(adminSeqNo);
								if (!(admin instanceof Administrator))
								{
									throw new ActionUserInputException(new ActionError(
										groupLoginForm.ismHideGroup() ?
											"login.err.loginFailedHideGroup" :
											"login.err.loginFailed"));
								}

								groupLoginForm.initAdministrator((Administrator) admin);


								UserAccount impersonatedAccount = accountValidator.getAccountByName(
									groupLoginForm.getmUsername(), groupName);
								if (impersonatedAccount != null)
								{
									userSeqNo = impersonatedAccount.getmSeqNo();

									LUIMain.sLogger.log(impersonatedAccount +
										": Authenticated with password of " +
										admin);
								}
							}
						}
					}
					else
					{
						// validateAccount returns settings carrying the user's sequence number, or
						// null for bad credentials, which maps to -1.
						authenticationSettings = LUIMain.validateAccount(
							groupLoginForm.getmUsername(),
							groupName,
							groupLoginForm.getmPassword());
						userSeqNo = authenticationSettings == null ? -1 :
							authenticationSettings.getUserSeqNo().intValue();
					}
				}
				catch (LoginAttemptManager.ZXLoginLockingException e)
				{
					// With more than one minute left, the message includes the minutes; otherwise
					// the plain locked message is used.
					if (e.mMinutesToWait > 1)
					{
						throw new ActionUserInputException(new ActionError(
							"login.err.accountIsLockedForMinutes",
							e.mMinutesToWait));
					}
					throw new ActionUserInputException(new ActionError(
						"login.err.accountIsLocked"));
				}
				catch (UserDataActionException e)
				{
					throw new ActionUserInputException(
						e.getActionError("login"));
				}

				// Any negative result other than -2 is a failed login: the password field is
				// cleared and the failure is registered. If that registration trips the lock, the
				// lock is logged and reported with its minutes. Examples: userSeqNo -1 fails,
				// while -2 passes on to handleLogin.
				if (userSeqNo < 0 && userSeqNo != -2)
				{
					groupLoginForm.setmPassword("");
					try
					{
						uAndGAttMgr.registerFailedLogin(uug);
					}
					catch (LoginAttemptManager.ZXLoginLockingException e)
					{
						LUIMain.sLogger.log("Account "
							+ groupLoginForm.getmUsername() + " ("
							+ groupLoginForm.getmGroupName()
							+ "): Too many unsuccessful login attempts. "
							+ "Login with this account is now locked for "
							+ e.mMinutesToWait
							+ " minutes.");
						throw new ActionUserInputException(new ActionError(
							"login.err.loginFailedAccountNowLocked",
							e.mMinutesToWait));
					}
					throw new ActionUserInputException(new ActionError(
						groupLoginForm.ismHideGroup() ?
							"login.err.loginFailedHideGroup" :
							"login.err.loginFailed"));
				}
				// A successful login clears the failure history for this username and group pair.
				uAndGAttMgr.forgetLoginAttemptHistory(uug);
			}

			// confirmed is passed as userSwitch, so a login confirmed on the same-workstation page
			// passes the multiple-login check in userLogsIn instead of being parked again.
			ActionForward af = handleLogin(groupLoginForm, userSeqNo,
				mapping, request, confirmed,
				request.getServerName() + ":" + request.getServerPort());


			// LDAP-authenticated accounts skip the local password requirement check.
			if (authenticationSettings != null &&
				authenticationSettings.isLdapAuthenticationEnabled())
			{
				return af;
			}

			// The requirement check runs only when the session holds the login form key that
			// userLogsIn sets.
			if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null)
			{
				return af;
			}

			// When an administrator authenticated on behalf of the account, the requirements are
			// checked against the administrator's account, because the submitted password was the
			// administrator's.
			Administrator impersonatedAdmin = groupLoginForm.getAdministrator();
			int passwordDerivationSeqNo = impersonatedAdmin != null ?
				impersonatedAdmin.getmRef().intValue() : userSeqNo;

			ZPasswordValidationResult result =
				AccountValidatorServer.validatePasswordRequirementsDuringLogin(
					passwordDerivationSeqNo, password, accountValidator);

			// No error means the password meets the requirements. Otherwise the result is stored
			// in the session and the browser is redirected to the enforced password change.
			if (result.mError == null)
			{
				return af;
			}

			session.setAttribute(SESSION_KEY_PASSWORD_VALIDATION_RESULT, result);
			return new ActionForward(
				"/changeUserPassword_prepareForEnforcedPasswordChange.action",
				true);
		}
		catch (ZXObjectStoreException | ZXRemoteException ex)
		{
			throw new ActionUserInputException(
				new ActionError("login.err.unableToAccessAccountValidator"));
		}
	}

	/**
	 * Completes a login for userSeqNo: the user must exist in the cache and its scope must not be
	 * disabled. It decides whether the browser must move to another host, registers the login via
	 * userLogsIn, changes the session id and stores the user. It then builds the start page from
	 * the target stored in the session. When a redirect is needed, the forward is rewritten to an
	 * absolute URL on the user's server context.
	 */
	private ActionForward handleLogin(GroupLoginForm groupLoginForm, int userSeqNo,
			ActionMapping mapping, HttpServletRequest request,
			boolean userSwitch, String hostAndPort)
		throws InternalServerException, ActionUserInputException,
		InvalidUsageException
	{
		HttpSession session = request.getSession();

		User user = LUIMain.getUserCache().getUser(userSeqNo);
		if (user == null)
		{
			throw new ActionUserInputException(new ActionError(
				groupLoginForm.ismHideGroup() ?
					"login.err.loginFailedHideGroup" :
					"login.err.loginFailed"));
		}

		if (user.isScopeDisabled())
		{
			throw new ActionUserInputException(
				new ActionError("login.err.accountCurrentlyDisabled"));
		}



		boolean redirect = false;
		// A redirect is needed when the request host differs, ignoring case, from the one required
		// for the user, unless it matches the host configured behind a proxy. Example: required
		// a:443 and request b:443 give no redirect with proxy b:443, but a redirect when no proxy
		// host is configured.
		String requiredHostAndPort = getRequiredLoginHostAndPort(user);
		if (!requiredHostAndPort.equalsIgnoreCase(hostAndPort))
		{
			String proxyHostAndPort = LUIMain.getLoginHostAndPortBehindProxy();
			redirect = proxyHostAndPort == null ||
				!proxyHostAndPort.equalsIgnoreCase(hostAndPort);
		}
		LUIMain.sLogger.log(user, "Login host/port check passed");

		groupLoginForm.initUser(user);
		userLogsIn(mapping, groupLoginForm, request, userSwitch);
		// The id is changed after the login is registered and before the user is stored, so the id
		// used before authentication does not carry over. The same session object stays registered
		// in LOGGED_IN_USERS.
		request.changeSessionId();
		session.setAttribute(User.SESSION_KEY, user);

		ActionForward forward = prepareSessionAndStartPageForUserLoggingIn(
			mapping,
			request,
			session,
			user,
			(StartPage) session.getAttribute(GroupLoginForm.SESSION_KEY_TARGET),
			LUIMain.getBundle(session),
			groupLoginForm,
			false);

		if (redirect)
		{
			forward = createForwardForServerContext(forward,
				LUIMain.getServerContext(user), session);
		}

		return forward;
	}

	/**
	 * A first login is detected by the missing what's-new help preference, which is then set to
	 * NEW_USER (no time zone stored) or V101_USER; unless this is a switch, the target also
	 * becomes DASHBOARD. The job list, explorer state (users only), login logging and touch
	 * settings follow. Admins are routed by target, then by last component used and the standard
	 * start page. Users are routed the same way without the HUB option, with the tree prepared
	 * under the gatekeeper and an optional after-login message page shown before the start page.
	 */
	private ActionForward prepareSessionAndStartPageForUserLoggingIn(
		ActionMapping mapping,
		HttpServletRequest request,
		HttpSession session,
		User user,
		StartPage target,
		LUIResources bundle,
		GroupLoginForm groupLoginForm,
		boolean userSwitch)
		throws InternalServerException, InvalidUsageException
	{
		PreferencesUser userPrefs = PreferencesUser.getPreferences(user, session);
		HelpSectionType helpSectionType =

			(HelpSectionType) userPrefs.getDefaultEntry(
				PreferencesUser.Key.DASHBOARD__HELP_SECTIONS__WHATS_NEW);
		if (helpSectionType == null)
		{
			if (userPrefs.getDefaultEntry(
				PreferencesUser.Key.GENERAL__FORMAT__TIME__ZONE) == null)
			{
				helpSectionType = HelpSectionType.NEW_USER;
			}
			else
			{
				helpSectionType = HelpSectionType.V101_USER;
			}
			userPrefs.putDefaultEntry(
				PreferencesUser.Key.DASHBOARD__HELP_SECTIONS__WHATS_NEW,
				helpSectionType);

			if (!userSwitch)
			{
				target = StartPage.DASHBOARD;
			}
		}

		PreferencesScope.getPreferences(user, session);

		// Any help type other than HIDDEN sets the main menu hint, including the types just
		// assigned to first-time users.
		if (helpSectionType != HelpSectionType.HIDDEN)
		{
			session.setAttribute(
				HelpSectionActionAction.SHOW_MAIN_MENU_HINT_SESSION_KEY,
				Boolean.TRUE);
		}

		session.setAttribute("dashboardSettingsForm", new DashboardSettingsForm(
			user, userPrefs));

		try
		{
			// A job list is created for every user, but the explorer frame state and tree view
			// state are attached only for non-admins. An InvalidUsageException here is reported as
			// an internal error.
			JobList jobList = new JobList(session);
			session.setAttribute(JobList.SESSION_KEY, jobList);

			if (!user.isAdmin())
			{
				session.setAttribute(ExplorerFrameState.SESSION_KEY,
					new ExplorerFrameState(userPrefs));
				jobList.setExplorerTreeViewState(new ExplorerTreeViewState(
					ExplorerTreeUtil.getTreeFromSession(session),
					session,
					bundle));
			}
		}
		catch (InvalidUsageException e)
		{
			throw new InternalServerException("Error preparing for jobFrame page", e);
		}

		try
		{
			// Both messages include the absolute URL of the application root, and a malformed URL
			// aborts the login with an internal error.
			if (userSwitch)
			{
				LUIMain.sLogger.logSessionActivity(request.getSession(), user,
					"LUI user switch succeeded, forwarding to target page " +
						target + ". (URL: " +
						RequestUtils.absoluteURL(request, "/") +
						", Host: " + request.getRemoteHost() + " [" + request.getRemoteAddr() + "], " +
						"User Agent: " + request.getHeader("user-agent") + ")");
			}
			else
			{
				LUIMain.sLogger.logSessionActivity(request.getSession(), user,
					"LUI successfully logged in. (URL: " +
						RequestUtils.absoluteURL(request, "/") +
						", Host: " + request.getRemoteHost() + " [" + request.getRemoteAddr() + "], " +
						"User Agent: " + request.getHeader("user-agent") + ")");
			}
		}
		catch (MalformedURLException ex)
		{
			throw new InternalServerException("Error logging URL", ex);
		}

		TouchUtil.setTouchUsedForLogin(session, groupLoginForm.ismTouchUsedForLogin());

		TouchUtil.defineInterfaceType(session);

		if (user.isAdmin())
		{
			user.setServerStatusForAdmin();

			if (target == StartPage.HUB)
			{
				return new ActionForward("/switchToHUB.do", true);
			}
			if (target == StartPage.START_NEW_JOB)
			{
				session.setAttribute(LUIMessagePageContent.SESSION_KEY,
					new LUIMessagePageContent(
						"login.title.unableToShowRequestedTargetPage",
						"home",
						LUIMain.getBundle(session).getString(
							"login.msg.unableToCreateNewJobForAdmin")));
				return mapping.findForward("message");
			}

			// With no requested target, an admin whose last component was HUB returns there.
			// Otherwise the standard start page preference is used, falling back to DASHBOARD for
			// a missing or unknown name.
			if (target == null)
			{
				if ("HUB".equals(userPrefs.getDefaultEntry(
					PreferencesUser.Key.LAST_COMPONENT_USED_BY_ADMIN)))
				{
					return new ActionForward("/switchToHUB.do", true);
				}
				else
				{
					String startPageName = userPrefs.getDefaultEntry(
						PreferencesUser.Key.DISPLAY__STANDARD_START_PAGE, null);
					target = Util.safeValueOf(
						StartPage.class, startPageName, StartPage.DASHBOARD);
				}
			}

			// Admin targets without an admin forward become DASHBOARD. System metrics and delivery
			// statistics set the system report area, and mail jobs and warehouse set the explorer
			// area. Reaching this point records LUI as the last component used.
			if (target.mAdminForwardName == null)
			{
				target = StartPage.DASHBOARD;
			}
			else if (target == StartPage.SYSTEM_METRICS ||
				target == StartPage.DELIVERY_STATISTICS)
			{
				ApplicationArea.set(session, ApplicationArea.SYSTEM_REPORT);
			}
			else if (target == StartPage.MAIL_JOBS || target == StartPage.SUBSCRIBER_WAREHOUSE)
			{
				ApplicationArea.set(session, ApplicationArea.EXPLORER);
			}
			userPrefs.putDefaultEntry(
				PreferencesUser.Key.LAST_COMPONENT_USED_BY_ADMIN,
				"LUI");

			return mapping.findForward(target.mAdminForwardName);
		}
		else
		{
			if (target == StartPage.HUB)
			{
				session.setAttribute(LUIMessagePageContent.SESSION_KEY,
					new LUIMessagePageContent(
						"login.title.unableToShowRequestedTargetPage",
						"home",
						LUIMain.getBundle(session).getString(
							"login.msg.unableToShowHubPageForNonAdmin")));
				return mapping.findForward("message");
			}
			if (target == null)
			{

				String startPageName = userPrefs.getDefaultEntry(
					PreferencesUser.Key.DISPLAY__STANDARD_START_PAGE, null);
				target = Util.safeValueOf(
					StartPage.class, startPageName, StartPage.DASHBOARD);
			}

			if (target.mUserForwardName == null)
			{
				target = StartPage.DASHBOARD;
			}

			ActionForward forward;
			// Tree preparation and the choice of forward run inside the gatekeeper. A shortcut
			// carried by the login form takes precedence over the target's user forward and sets
			// its own application area.
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
			{
				user.determineRunModeInBackground();

				target.prepareExplorerTree(session);


				ExplorerShortCut explorerShortCut =
					ExplorerShortCut.getFromGroupLoginForm(groupLoginForm);
				if (explorerShortCut != null)
				{
					ApplicationArea.set(session, explorerShortCut.getApplicationArea());
					forward = explorerShortCut.createActionForward(session);
				}
				else
				{
					forward = mapping.findForward(target.mUserForwardName);
				}
			}

			// A configured after-login message is shown first, and the chosen forward is passed
			// into the message page content.
			String message = (String) LUIMain.getHubRegistry().get(
				HUBReg.Key.APPLICATION, HUBReg.Entry.AFTER_LOGIN_MESSAGE);

			if (message != null)
			{
				session.setAttribute(LUIMessagePageContent.SESSION_KEY,
					new LUIMessagePageContent("app.title.appName", forward, message));

				return mapping.findForward("message");
			}

			return forward;
		}
	}

	/**
	 * Gets the protocol and host for the user (null is passed for admins, the user itself
	 * otherwise) and reduces it to host and port, which is the form handleLogin compares against
	 * the request.
	 */
	public static String getRequiredLoginHostAndPort(User user)
	{
		String hostAndPort = LUIMain.getServerProtocolAndHost(
			user.isAdmin() ? null : user);
		return LUIMain.getHostAndPort(hostAndPort);
	}

	/**
	 * Per-account store of session attributes saved during user switches, keyed by account
	 * sequence number. It lives in the session under its own key, which cleanSession keeps. When
	 * the session unbinds the store, each parked value that is a binding listener receives its own
	 * valueUnbound call with an event carrying the attribute key it was parked under.
	 */
	private static class ParkedSessionValues
		extends Hashtable<Integer, Hashtable<String, Object>>
		implements HttpSessionBindingListener
	{
		public static final String SESSION_KEY = ParkedSessionValues.class.getSimpleName()
			+ ".sessionKey";

		/**
		 * Returns the table for the account, creating and storing an empty one on first use.
		 */
		private Hashtable<String, Object> getValuesForUser(Integer seqNo)
		{
			return computeIfAbsent(seqNo, x -> new Hashtable<String, Object>());
		}

		/**
		 * Binding needs no action; only unbinding passes notifications on.
		 */
		public void valueBound(HttpSessionBindingEvent event)
		{
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event)
		{
			for (Hashtable<String, Object> userMap : values())
			{
				for (String key : userMap.keySet())
				{
					Object value = userMap.get(key);
					if (value instanceof HttpSessionBindingListener)
					{
						((HttpSessionBindingListener) value).valueUnbound(
							new HttpSessionBindingEvent(event.getSession(), key));
					}
				}
			}
		}
	}

	/**
	 * Returns true only while handleSwitchUser is inside its cleanSession call for this session;
	 * the list lookup uses equals.
	 */
	public static boolean isUserSwitchActive(HttpSession httpSession)
	{
		synchronized (sSessionsPendingSwitch)
		{
			return sSessionsPendingSwitch.contains(httpSession);
		}
	}

	private static void beginUserSwitch(HttpSession session)
	{
		synchronized (sSessionsPendingSwitch)
		{
			sSessionsPendingSwitch.add(session);
		}
	}

	private static void endUserSwitch(HttpSession session)
	{
		synchronized (sSessionsPendingSwitch)
		{
			sSessionsPendingSwitch.remove(session);
		}
	}

	/**
	 * Switches a logged-in session to the peer account named on the form. When that is the current
	 * account, it only rebuilds the start page. A session without a login gets the login page. The
	 * peer must exist, be enabled and list the current account among its peers. The current
	 * account's attributes are parked, the session is cleaned, and values parked earlier for the
	 * peer are restored before handleLogin logs the peer in. The forward returned at the end is
	 * made absolute on the server context of the account now active.
	 */
	private ActionForward handleSwitchUser(
		ActionMapping mapping, HttpServletRequest request, GroupLoginForm groupLoginForm)
		throws ActionUserInputException, InternalServerException, InvalidUsageException,
		InvalidPeerAccountException
	{
		if (groupLoginForm == null)
		{
			throw new InvalidUsageException();
		}

		HttpSession session = request.getSession();
		ActionForward forward;

		if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null)
		{
			return mapping.findForward("login");
		}

		User loggedInUser = (User) session.getAttribute(User.SESSION_KEY);
		User peerAccount = null;

		if (loggedInUser.getmRef().intValue() != groupLoginForm.getmPeerAccountSeqNo())
		{
			GroupLoginForm loggedInForm = (GroupLoginForm) session.getAttribute(
				"com.mitevik.lib.LoginForm$sessionKey");
			// Marks the outgoing login form, so that userLogsOut, when called for it, logs an
			// account switch instead of a logout.
			loggedInForm.setmUserSwitchPerformed(true);

			peerAccount = LUIMain.getUserCache().getUser(
				groupLoginForm.getmPeerAccountSeqNo());

			if (peerAccount == null)
			{
				throw new InvalidPeerAccountException("switchUser.err.invalidPeerAccount");
			}

			if (peerAccount.isScopeDisabled())
			{
				throw new InvalidPeerAccountException("switchUser.err.peerAccountDisabled");
			}

			StringBuilder logSb = new StringBuilder("Switching to ");
			peerAccount.appendLogMessagePart(logSb);

			LUIMain.sLogger.logSessionActivity(session, logSb.toString());

			// A lookup failure leaves peerAccounts null, which ends as an invalid peer account.
			// With fewer than two peers, including the null case, the menus are rebuilt before the
			// check.
			TreeSet<UserAccount> peerAccounts = null;
			try
			{
				peerAccounts = LUIMain.getAccountValidator().getPeerAccounts(
					groupLoginForm.getmPeerAccountSeqNo());
			}
			catch (ZXObjectStoreException | ZXRemoteException e)
			{
			}

			if (peerAccounts == null || peerAccounts.size() < 2)
			{
				session.setAttribute(MainMenu.SESSION_KEY, new MainMenu(session));
				session.setAttribute(SecondaryMenu.SESSION_KEY, new SecondaryMenu(session));
			}

			if (peerAccounts == null)
			{
				throw new InvalidPeerAccountException("switchUser.err.invalidPeerAccount");
			}

			// The current account must appear among the peer's accounts; otherwise the switch is
			// refused.
			boolean validPeerAccount = false;
			for (UserAccount account : peerAccounts)
			{
				if (loggedInUser.getmRef().intValue() == account.getmSeqNo())
				{
					validPeerAccount = true;
					break;
				}
			}
			if (!validPeerAccount)
			{
				throw new InvalidPeerAccountException("switchUser.err.invalidPeerAccount");
			}

			// Park the current user's session values so they can be restored when switching back
			ParkedSessionValues parkedSessionValues = (ParkedSessionValues) session
				.getAttribute(ParkedSessionValues.SESSION_KEY);
			if (parkedSessionValues == null)
			{
				parkedSessionValues = new ParkedSessionValues();
			}
			Hashtable<String, Object> loggedOutUserValues = parkedSessionValues
				.getValuesForUser(loggedInUser.getmRef());

			// Copies every attribute that cleanSession would remove into the outgoing account's
			// table, except the login form. The form is not parked: cleanSession removes it, and
			// userLogsIn sets a new one for the peer login.
			for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();)
			{
				String key = e.nextElement();

				if (key.equals("com.mitevik.lib.LoginForm$sessionKey"))
				{
					continue;
				}

				if (isSessionCleanupOfAttributeNeeded(key))
				{
					loggedOutUserValues.put(key, session.getAttribute(key));
				}
			}

			// finally guarantees removal from the pending list even if an attribute removal
			// throws.
			try
			{
				beginUserSwitch(session);

				cleanSession(session);
			}
			finally
			{
				endUserSwitch(session);
			}

			// The store is set after cleaning, so a newly created store is attached as well;
			// cleanSession would keep this key in any case.
			session.setAttribute(ParkedSessionValues.SESSION_KEY, parkedSessionValues);

			// Values parked when the peer account was last left are put back and dropped from the
			// store. For example, switching A to B and back to A restores A's attributes and
			// leaves B's parked.
			Hashtable<String, Object> loggedInUserValues = parkedSessionValues
				.get(groupLoginForm.getmPeerAccountSeqNo());
			if (loggedInUserValues != null)
			{
				for (String key : loggedInUserValues.keySet())
				{
					session.setAttribute(key, loggedInUserValues.get(key));
				}
				parkedSessionValues.remove(groupLoginForm.getmPeerAccountSeqNo());
			}

			// The form is filled with the peer's name and group. An administrator who impersonated
			// the previous account stays attached to the new one.
			groupLoginForm.setmGroupName(peerAccount.getmGroupName());
			groupLoginForm.setmUsername(peerAccount.getmName());

			Administrator admin = loggedInForm.getAdministrator();
			if (admin != null)
			{
				groupLoginForm.setmAdminName(admin.getmUserName());
				groupLoginForm.initAdministrator(admin);
			}

			// The peer's required host is passed as the request host, so handleLogin does not
			// redirect; the redirect is done below instead.
			forward = handleLogin(groupLoginForm, groupLoginForm.getmPeerAccountSeqNo(),
				mapping, request, false, getRequiredLoginHostAndPort(peerAccount));
		}
		else
		{
			// Selecting the current account reruns start page preparation with the stored target
			// as a switch, which keeps that target even when the what's-new preference is missing.
			// Without a stored target, the home forward is used.
			StartPage target = (StartPage) session.getAttribute(GroupLoginForm.SESSION_KEY_TARGET);
			if (target != null)
			{
				forward = prepareSessionAndStartPageForUserLoggingIn(
					mapping,
					request,
					session,
					loggedInUser,
					target,
					LUIMain.getBundle(session),
					groupLoginForm,
					true);
			}
			else
			{
				forward = mapping.findForward("home");
			}
		}
		return createForwardForServerContext(forward,
			LUIMain.getServerContext(peerAccount != null ? peerAccount : loggedInUser), session);
	}

	/**
	 * Builds a redirect to serverContext plus the forward path, with a jsessionid path parameter
	 * inserted before any query string. Example: /home.do?x=1 with session id ABC becomes
	 * serverContext + /home.do;jsessionid=ABC?x=1.
	 */
	@NotNull
	private ActionForward createForwardForServerContext(ActionForward forward,
		String serverContext, HttpSession session)
	{
		String url = forward.getPath();
		int iQuery = url.indexOf('?');
		String relativeURL;
		if (iQuery > -1)
		{
			relativeURL = url.substring(0, iQuery)
				+ ";jsessionid=" + session.getId()
				+ url.substring(iQuery);
		}
		else
		{
			relativeURL = url + ";jsessionid=" + session.getId();
		}
		return new ActionForward(serverContext + relativeURL, true);
	}

	/**
	 * Carries the message key for a rejected peer account; performAction turns it into a user
	 * input error.
	 */
	private static class InvalidPeerAccountException extends Exception
	{
		public final String mErrorKey;

		private InvalidPeerAccountException(String errorKey)
		{
			mErrorKey = errorKey;
		}
	}



	/**
	 * Removes every attribute except those that isSessionCleanupOfAttributeNeeded keeps.
	 */
	private void cleanSession(HttpSession session)
	{
		for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();)
		{
			String key = e.nextElement();
			if (isSessionCleanupOfAttributeNeeded(key))
			{
				session.removeAttribute(key);
			}
		}
	}

	/**
	 * Kept across cleanup: the link target and window name, the parked switch values, the activity
	 * backlog, the locale and both touch settings. Everything else, including the login form and
	 * the User, is treated as per-login state.
	 */
	private boolean isSessionCleanupOfAttributeNeeded(String key)
	{
		return !key.equals(GroupLoginForm.SESSION_KEY_TARGET) &&
			!key.equals(GroupLoginForm.SESSION_KEY_WA_WINDOW_NAME) &&
			!key.equals(ParkedSessionValues.SESSION_KEY) &&
			!key.equals(SessionActivityBacklog.SESSION_KEY) &&
			!key.equals(Globals.LOCALE_KEY) &&
			!key.equals(TouchUtil.TOUCH_USED_FOR_LOGIN_SESSION_KEY) &&
			!key.equals(TouchUtil.INTERFACE_TYPE_SESSION_KEY)
			;
	}


	/**
	 * Tokens are checked in the order Chrome, AppleWebKit, Firefox, and the first token found with
	 * a parsable number decides by comparing against its minimum. If none applies, Trident, MSIE
	 * or Opera mark the browser as outdated, and anything else counts as current. A null agent
	 * counts as outdated. Example: "Chrome/71.0" gives 71 < 72, so true.
	 */
	public static boolean isOutdatedBrowser(String userAgent)
	{
		if (userAgent == null)
		{
			return true;
		}


		Boolean isChromeOutdated = isOutdatedBrowser(userAgent, "Chrome/", 72);
		if (isChromeOutdated == null)
		{
			Boolean isSafariOutdated = isOutdatedBrowser(userAgent, "AppleWebKit/", 605);
			if (isSafariOutdated == null)
			{
				Boolean isFirefoxOutdated = isOutdatedBrowser(userAgent, "Firefox/", 65);
				if (isFirefoxOutdated == null)
				{
					return (userAgent.contains("Trident/") ||
							userAgent.contains("MSIE ") ||
							userAgent.contains("Opera"));
				}
				else
				{
					return isFirefoxOutdated.booleanValue();
				}
			}
			else
			{
				return isSafariOutdated.booleanValue();
			}
		}
		else
		{
			return isChromeOutdated.booleanValue();
		}
	}

	/**
	 * Returns null when the token is missing or no number follows it; otherwise returns whether
	 * the version is below the minimum. The number spans the first character after the token plus
	 * any digits that follow it. Example: "Firefox/64.0" parses "64" and gives true for minimum
	 * 65. A token at the very end yields an empty substring, which fails to parse and gives null.
	 */
	private static Boolean isOutdatedBrowser(String userAgent, String token, int minimumVersionNumber)
	{
		int idx = userAgent.indexOf(token);
		if (idx > -1)
		{
			int i1 = idx + token.length();

			int i2 = Math.min(i1 + 1, userAgent.length());
			while (i2 < userAgent.length() && '0' <= userAgent.charAt(i2) && userAgent.charAt(i2) <= '9')
			{
				i2++;
			}

			try
			{
				return (Integer.parseInt(userAgent.substring(i1, i2)) < minimumVersionNumber);
			}
			catch (NumberFormatException e)
			{
			}
		}

		return null;
	}

	/**
	 * With multiple logins disallowed and an existing login for the account, a different remote
	 * address fails. The same address without a switch parks the form and throws the marker error
	 * to show the confirmation page, and a confirmed login removes the login form from the first
	 * session. Synchronized on the class together with isUserLoggedIn and userLogsOut, so registry
	 * reads and updates do not interleave.
	 */
	private static synchronized void userLogsIn(
		ActionMapping mapping,
		GroupLoginForm groupLoginForm,
		HttpServletRequest request,
		boolean userSwitch) throws ActionUserInputException
	{
		HttpSession session = request.getSession();
		String remoteAddress = request.getRemoteAddr();
		String accountSpecificKey = groupLoginForm.getAccountSpecificKey();

		LinkedList<LoggedInUserInfo> accountSpecificList =
			LOGGED_IN_USERS.computeIfAbsent(accountSpecificKey, x -> new LinkedList<>());

		if (LUIMain.getHubRegistry().get(
			HUBReg.Key.APPLICATION,
			HUBReg.Entry.DISALLOW_MULTIPLE_LOGINS,
			Boolean.FALSE)
			.booleanValue())
		{
			if (!accountSpecificList.isEmpty())
			{
				LoggedInUserInfo first = accountSpecificList.getFirst();

				if (!first.mIPAddress.equals(remoteAddress))
				{
					throw new ActionUserInputException(new ActionError(
						"login.err.alreadyLoggedInFromOtherWorkstation"));
				}

				if (!userSwitch)
				{
					session.setAttribute(GroupLoginForm.SESSION_KEY, groupLoginForm);

					throw new ActionUserInputException(
						ALREADY_LOGGED_IN_DUMMY_ERROR,
						mapping.findForward("loggedInFromSameWorkstation"));
				}

				session.removeAttribute(GroupLoginForm.SESSION_KEY);
				// The earlier session loses its login form key, so checks of that key, such as the
				// one in handleSwitchUser, no longer see it as logged in. Its entry in the list is
				// not removed here.
				first.mSession.removeAttribute("com.mitevik.lib.LoginForm$sessionKey");
			}
		}

		session.setAttribute("com.mitevik.lib.LoginForm$sessionKey", groupLoginForm);
		accountSpecificList.add(new LoggedInUserInfo(
			session, remoteAddress, request.getRemoteHost()));

		// Replaces the value kept under the session's "password" attribute, which
		// handleManualLogin reads as a fallback when the form password is empty.
		session.setAttribute("password", "redacted");
	}

	/**
	 * Returns true when at least one session is registered for the user's account key; a null key
	 * gives false.
	 */
	public static synchronized boolean isUserLoggedIn(User user)
	{
		String accountSpecificKey = GroupLoginForm.getAccountSpecificKey(user);

		if (accountSpecificKey == null)
		{
			return false;
		}

		LinkedList<LoggedInUserInfo> sessionList = LOGGED_IN_USERS.get(accountSpecificKey);
		return sessionList != null && !sessionList.isEmpty();
	}

	/**
	 * Removes the entry for this exact session, compared by identity, and logs the reason with
	 * this priority: manual logout, then account switch, then system logout or expiry. A missing
	 * key, list or entry is logged as unexpected, and the list stays in the map even when it
	 * becomes empty.
	 */
	public static synchronized void userLogsOut(GroupLoginForm groupLoginForm, HttpSession session)
	{
		String accountSpecficKey = groupLoginForm.getAccountSpecificKey();

		if (accountSpecficKey == null)
		{
			return;
		}

		LinkedList<LoggedInUserInfo> accountSpecificList =
			LOGGED_IN_USERS.get(accountSpecficKey);

		if (accountSpecificList == null)
		{
			LUIMain.sLogger.log(groupLoginForm,
				"Unexpected situation: User logs out, no user list found");
			return;
		}

		for (Iterator<LoggedInUserInfo> i = accountSpecificList.iterator(); i.hasNext();)
		{
			if (i.next().mSession == session)
			{
				i.remove();

				LUIMain.sLogger.log(groupLoginForm,
					groupLoginForm.ismManualLogoutPerformed() ?
						"User has logged out manually" :
						groupLoginForm.ismUserSwitchPerformed() ?
							"Account switch; session buffered for future reuse" :
							"User logged out by the system (or session has expired)");
				return;
			}
		}

		LUIMain.sLogger.log(groupLoginForm, "Unexpected situation: User logs out, "
			+ "no entry in list found for " + accountSpecficKey);
	}
}
