/*
 * Handles choosing a user in the admin interface, or starting a new one when no user is named.
 * performAction looks up the "seq_no" request parameter in the hub's user list and drops the
 * selected group from the session unless "keep_group" is present. It then passes the user to
 * selectUser. selectUser needs only the user, mapping and session. It stores the user and its
 * config level in the session and picks the next page: a migration view while a migration is
 * active, the authentication-settings form when the user has no password and LDAP is off, and the
 * user settings page otherwise.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectUserAction extends ExceptionAwareAction {

   @Override
   public ActionForward performAction(ActionMapping pMapping,
                                      ActionForm pForm,
                                      HttpServletRequest pRequest,
                                      HttpServletResponse pResponse)
   throws ServletException, InternalServerException, ActionException,
          ZXObjectStoreException, ZXRemoteException {

      HttpSession session = pRequest.getSession();

      // The cleanup runs before the branch below, so it happens both on the create path and on the
      // select path.
      InitialUserSettingsPages.cleanup(session);

      String seqNoString = pRequest.getParameter("seq_no");

      // A missing "seq_no" means a new user: an empty UserDataForm goes into the session and the
      // "create" forward is returned without reading the user list.
      if (seqNoString == null) {
         session.setAttribute("userDataForm", new UserDataForm());
         return pMapping.findForward("create");
      }

      UserList userList = RegistryHub.getUserList();

      // A non-numeric "seq_no" makes Integer.parseInt throw NumberFormatException, which this
      // method does not catch.
      User user = userList.getUser(Integer.parseInt(seqNoString));

      // A null result means no user has this sequence number any more; the exception carries the
      // "userlist" forward, so the error is shown with the list.
      if (user == null) {
         throw new ActionException(new ActionError("user.err.userHasBeenDeleted"),
                                   pMapping.findForward("userlist"));
      }

      // Do not keep the select group for EVERY user

      if (pRequest.getParameter("keep_group") == null) {
         session.removeAttribute(SelectGroupAction.SESSION_KEY_GROUP);
      }

      return selectUser(user, pMapping, session);
   }

   public static ActionForward selectUser(User pUser,
                                                ActionMapping pMapping,
                                                HttpSession pSession)
   throws InternalServerException, ZXObjectStoreException, ZXRemoteException {

      // Repeated here because selectUser is public and static and can be reached without going
      // through performAction.
      InitialUserSettingsPages.cleanup(pSession);

      pSession.setAttribute(User.SESSION_KEY, pUser);

      // The level depends only on whether the group id is null. SwitchToLUIAction sends both
      // SINGLE_USER and GROUP_USER to userSettings.jsp.
      ConfigLevel.setLevel(pSession,
                           pUser.getmGroup() == null
                              ? ConfigLevel.SINGLE_USER
                              : ConfigLevel.GROUP_USER
      );

      // The migration check comes before the authentication check, so a migrating user never
      // reaches the settings form.
      if (pUser.isMigrationActive()) {

         // An empty-string group id counts as no group here but not in the level above. For
         // example, with group "" the level is GROUP_USER, yet the forward is "migrateUser".
         if (pUser.getmGroup() != null && !pUser.getmGroup().isEmpty()) {
            return pMapping.findForward("migrateGroup");
         }
         return pMapping.findForward("migrateUser");
      }

      if (pUser.isAuthenticationSettingsIncomplete()) {

         MitevikProperties props = SessionAwarePluginServlet.getPluginProperties("LUI");
         // The default domain is the LUI plugin's "RegistryDomain" setting, or "" when it is not
         // set.
         String defaultDomain = props.getIniString("RegistryDomain", "");

         AuthenticationSettingsForm form =
            new AuthenticationSettingsForm(defaultDomain, pUser.getmSeqNo());

         // Read the registry data up front, before the form is stored.
         form.readFromRegistry();

         // The form's registry data was already read above, so whatever page is behind this
         // forward finds it filled in under this session key.
         pSession.setAttribute("lui19AuthenticationSettingsForm", form);
         return pMapping.findForward("lui19AuthenticationSettings");
      }

      return pMapping.findForward("userSettings");
   }
}
