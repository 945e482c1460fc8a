/*
 * Struts action that saves the user form. On cancel it returns to the selected user or to the user
 * list. A form seqNo of -1 creates a user without a password; any other seqNo changes an existing
 * user. Both paths run inside the GATEKEEPER try-with-resources and synchronized on the identity
 * list. When UserList signals a change to a new group, a replacement user is created with the old
 * password digest, expiration, cleaned-up rights and authentication settings, and the old user is
 * then deleted with its data kept.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExtendablePropertyResourceBundle;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.SectionAuthenticationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.hubplugin.it019.model.UserRightsFacade;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeUserDataAction extends ExceptionAwareAction {
	@Override
	public ActionForward performAction(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest,
			HttpServletResponse pReponse) throws IOException, ServletException, ActionUserInputException, ActionException,
			InternalServerException, InvalidUsageException, ZXObjectStoreException, ZXRemoteException {
		UserDataForm form = (UserDataForm) pForm;
		HttpSession session = pRequest.getSession();
		final UserList list = RegistryHub.getUserList();
		if (isCancelled(pRequest)) {
			User user;
			// The assignment in the condition runs only when seqNo is not -1. An existing user
			// that can still be found is reselected; otherwise the config level is cleared and the
			// user list is shown.
			if (form.getmSeqNo() != -1 && (user = list.getUser(form.getmSeqNo())) != null)
				return SelectUserAction.selectUser(user, pMapping, session);
			ConfigLevel.cleanup(session);
			return pMapping.findForward("userlist");
		}
		// try-with-resources releases the gatekeeper, and the identity list monitor serializes
		// creations and changes that synchronize on the same object.
		try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
			synchronized (RegistryHub.getIdentityList()) {
				final Administrator admin = (Administrator) session.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
				if (form.getmSeqNo() == -1) {
					User user = list.addUserWithoutPassword(form, admin);
					createSuppressionListForUser(user, (Locale)session.getAttribute("org.apache.struts.action.LOCALE"));
					session.setAttribute(User.SESSION_KEY, user);
					// A user in a group sets GROUP_USER and stores the group in the session; a
					// user without a group sets SINGLE_USER.
					if (user.getmGroup() != null) {
						session.setAttribute(SelectGroupAction.SESSION_KEY_GROUP, user.getmGroup());
						ConfigLevel.setLevel(session, ConfigLevel.GROUP_USER);
					}
					else
						ConfigLevel.setLevel(session, ConfigLevel.SINGLE_USER);
					// With the assigned seqNo written back, a resubmitted form takes the change
					// branch instead of creating a second user.
					form.setmSeqNo(user.getmSeqNo());
					return InitialUserSettingsPages.getFirstPage(form, session, pMapping);
				} else {
					User user;
					try {
						user = list.changeUser(form, admin);
						UserListFilterForm filterForm = (UserListFilterForm) session.getAttribute("userListFilterForm");
						// form.getmGroup() must be non-null here, because isEmpty is called on it.
						if (filterForm != null && filterForm.getmType() != UserListFilterForm.FilterType.ALL) {
							if (!form.getmGroup().isEmpty())
								filterForm.setGroupFilter(form.getmGroup());	// admin may have changed group attribute of a user - update group filter
							else
								filterForm.setmFilter_Page(UserListFilterForm.FilterType.SINGLE.toString());	// user no longer in a group - switch to single user filter
						}
					} catch (UserList.UserChangedToNewGroupException ex) {
						RegistryHub.sLogger.log(ex.mUser, "Group changed - creating new user and deleting the old user (previously owned objects become ownerless!)");
						// move data (user rights, authentication settings) to new user and delete old one
						// save old password data
						String oldPasswordDigest = ex.mUser.getmPasswordDigest();
						long oldPasswordExpirationDate = ex.mUser.getPasswordExpirationDate();
						// create new user
						form.setmSeqNo(-1);
						try {
						    user = list.addUser(form, oldPasswordDigest, oldPasswordExpirationDate, admin);
						} catch (UserDataInputException inputEx) {
						    form.setmSeqNo(ex.mUser.getmSeqNo());
						    throw inputEx;
						}
						// cleanup user rights
						UserRightsFacade facade = new UserRightsFacade();
						// Rights are read under the old seqNo, cleaned up according to whether the
						// new user is in a group, and stored for the new user.
						facade.readFromRegistry(ex.mUser.getmSeqNo());
						facade.cleanupAfterGroupChange(user.getmGroup() != null);
						// write cleaned up user rights to registry
						String pluginId = SessionAwarePluginServlet.getPluginDomain("LUI");
						facade.storeInRegistry(pluginId, user, admin);
						// copy single user authentication settings to new user
						SectionAuthenticationSettingsForm authSettingsForm = new SectionAuthenticationSettingsForm();
						// One form object does the copy: it is initialized with the old seqNo to
						// read, then with the new seqNo to write.
						authSettingsForm.initialize(pluginId, ex.mUser.getmSeqNo());
						authSettingsForm.readFromRegistry();
						authSettingsForm.initialize(pluginId, user.getmSeqNo());
						authSettingsForm.storeInRegistry();
						// log event
						RegistryHub.sLogger.log(ex.mUser, "changed to " + user.getNameForLogging());
						// The replacement may belong to another group, so its suppression list
						// entry is looked up or created for it.
						createSuppressionListForUser(user, (Locale)session.getAttribute("org.apache.struts.action.LOCALE"));
						// delete old user, keeping its data
						DeleteUserDetails details;
						// The delete mode depends on the old user. A single user gives
						// SINGLE_USER__KEEP_DATA. A group user gives GROUP_USER__KEEP_DATA when
						// the group has more than one user, or GROUP_AND_LAST_USER__KEEP_DATA when
						// the count is 1, which includes the old user itself.
						if (ex.mUser.getmGroup() == null)
							details = DeleteUserDetails.SINGLE_USER__KEEP_DATA;
						else {
							if (list.getGroupUsersCount(ex.mUser.getmGroup()) > 1)
							    details = DeleteUserDetails.GROUP_USER__KEEP_DATA;
							else
                                details = DeleteUserDetails.GROUP_AND_LAST_USER__KEEP_DATA;
						}
						// The old user is deleted only after the replacement exists and its rights
						// and settings have been copied.
						list.deleteUser(ex.mUser.getmSeqNo(), details, false, admin);
					}
					return SelectUserAction.selectUser(user, pMapping, session);
				}
			}
		} catch (UserDataActionException ex) {
			// Action errors forward to the user list; input errors are reported under the "user"
			// key.
			throw new ActionException(ex.getActionError("user"), pMapping.findForward("userlist"));
		} catch (UserDataInputException ex) {
			throw new ActionUserInputException(ex.getActionErrors("user"));
		}
	}
	
	/**
	 * Grouped users are keyed by their group, single users by their seqNo. A value is written only
	 * if none exists and the LUI plugin registry is reachable: -1 for the shared default list
	 * type, otherwise a new seqNo from the plugin callback for a localized name.
	 */
	public static void createSuppressionListForUser(User pUser, Locale pLocale) throws ZXObjectStoreException, ZXRemoteException {
		String pluginDomain = SessionAwarePluginServlet.getPluginDomain("LUI");
		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
		final String group = pUser.getmGroup();
		HUBReg.Key key;
		String userName = null;
		if (group != null) {
			userName = null;
			key = HUBReg.Key.GROUP.subkey(group);
		}
		else {
			userName = pUser.getmUserName();
			key = HUBReg.Key.USER.subkey(pUser.getmSeqNo());
		}
		// The existing value is read from the main registry, while new values are written through
		// the plugin registry proxy.
		Integer suppressionListSeqNo = (Integer) reg.get(key, HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
		// suppression list seq no exists already? Take it and leave it as that!
		if (suppressionListSeqNo == null) {
			// check whether the plugin registry is reachable
			boolean isRegistryReachable = false;
			// If the LUI plugin properties are missing, the registry is treated as unreachable and
			// nothing is created.
			MitevikProperties p = SessionAwarePluginServlet.getPluginProperties("LUI");
			if (p != null) {
				isRegistryReachable = SessionAwarePluginServlet.isRegistryReachable(p);
			}	
			String suppressionListType = (String) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.SUPPRESSION_LIST_TYPE);
			// do not create suppression lists if the plugin registry is not reachable
			if (isRegistryReachable) {
				HUBReg pluginReg = new HUBReg(RegistryHub.getRegistryProxy(pluginDomain, "application", "HubRegProxy"));
				// A null list type leads to an individual list; valueOf throws
				// IllegalArgumentException for a name the enum does not contain.
				if (suppressionListType != null && SuppressionListSettingsForm.SuppressionListType.valueOf(suppressionListType) == SuppressionListSettingsForm.SuppressionListType.SHARED_DEFAULT_LIST) {
					// -1 marks the use of the shared default suppression list
					pluginReg.put(key, HUBReg.Entry.SUPPRESSION_LIST_SEQNO, -1);
				} else {
					// initialize suppression list
					ExtendablePropertyResourceBundle messages;
					// Without a locale the default locale's bundle is loaded; the cast requires an
					// ExtendablePropertyResourceBundle.
					if (pLocale != null)
						messages = (ExtendablePropertyResourceBundle)ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", pLocale);
					else
						messages = (ExtendablePropertyResourceBundle)ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources");
					String suppressionListName;
					if (group == null) {
						// "{0}" is replaced ignoring case, e.g. a single user named user1 gets the
						// user template with "user1" inserted; group users get the group name
						// instead.
						suppressionListName = Util.replaceStringIgnoreCase(messages.getString("plugin/LUI19/include/suppressionListSettingsUser.msg.suppressionListNameUser"), "{0}", userName);
					} else {
						suppressionListName = Util.replaceStringIgnoreCase(messages.getString("plugin/LUI19/include/suppressionListSettingsUser.msg.suppressionListNameGroup"), "{0}", pUser.getmGroupName());
					}
					Integer value = null;
					try {
						// The wrapped registry must be the LUI callback type; a RemoteException is
						// rethrown as ZXRemoteException.
						value = ((HUBPluginCallbackForLUI)pluginReg.getWrappedRegistry()).getNewSuppressionListSeqNoForUniqueName(suppressionListName);
					} catch (RemoteException e1) {
						throw new ZXRemoteException("Unable to determine new suppression list seq no", e1);
					}
					pluginReg.put(key, HUBReg.Entry.SUPPRESSION_LIST_SEQNO, value);
				}
			}
		}
	}
}
