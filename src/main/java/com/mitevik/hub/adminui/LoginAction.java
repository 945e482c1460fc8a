/*
 * Handles the admin login form. The administrator is found by the form's user name or, when that
 * is null, by the numeric "ref" request parameter; a found administrator is checked against the
 * per-user lockout, then the password is verified by LDAP, by the stored digest, or as a
 * disposable "pw" value confirmed through the LUI plugin's registry proxy. On success the session
 * is renewed, the form and administrator are stored in it, the failed-attempt history is cleared
 * and control forwards to "home". Otherwise the password is cleared, a failed attempt is
 * registered and the input page is shown with an error.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.HUBIni;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.servlet.LoginAttemptManager;
import com.mitevik.lib.servlet.UserAndGroupLoginAttemptManager;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends ExceptionAwareAction {

   public ActionForward performAction(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
         throws IOException, ServletException, ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException, ZXRemoteException {

      Administrator administrator = null;
      AdminLoginForm adminLoginForm = (AdminLoginForm) form;
      if (adminLoginForm.getmUsername() != null) {
         administrator = RegistryHub.getUserList().getAdministratorByName(adminLoginForm.getmUsername());
      } else {
         // A missing or non-numeric "ref" makes Integer.parseInt throw NumberFormatException,
         // which leaves administrator null and leads to the failure branch.
         try {
            // login from an internal application through the "ref" parameter:
            administrator = RegistryHub.getUserList().getAdministrator(Integer.parseInt(request.getParameter("ref")));
         } catch (NumberFormatException e) {
         }
      }

      UserAndGroupLoginAttemptManager.LUIUserGroupKey luiUgk = null;
      UserAndGroupLoginAttemptManager loginAttemptManager = null;
      boolean passwordValid = false;
      if (administrator != null) {

         // is login for this administrator locked?
         luiUgk = new UserAndGroupLoginAttemptManager.LUIUserGroupKey(administrator.getmUserName(), null);
         loginAttemptManager = RegistryHub.getUserAndGroupLoginAttemptManager();
         try {
            // validate throws ZXLoginLockingException while this user name is locked.
            loginAttemptManager.validate(luiUgk);
         } catch (LoginAttemptManager.ZXLoginLockingException e) {
            // login is locked. remove lock
            // if flagged in INI file:
            HUBIni unlockIni = new HUBIni(RegistryHub.sIniValues.getmPropertiesFile());
            // The INI file is read fresh on each locked attempt; a true UNLOCK_LOCKED_ACCESS lets
            // this login through, and removing and storing the entry makes that unlock work only
            // once.
            if (!unlockIni.getIniBoolean(HUBIni.Entry.UNLOCK_LOCKED_ACCESS, false)) {
               adminLoginForm.setmPassword("");
               ActionErrors errors = new ActionErrors();
               // For example 5 minutes to wait selects the message with the minute count; 1 or
               // less selects the plain locked message.
               if (e.mMinutesToWait > 1) {
                  errors.add("errors", new ActionError("login.err.accessIsLockedForMinutes", e.mMinutesToWait));
               } else {
                  errors.add("errors", new ActionError("login.err.accessIsLocked"));
               }
               saveErrors(request, errors);
               return new ActionForward(mapping.getInput());
            }
            unlockIni.remove(HUBIni.Entry.UNLOCK_LOCKED_ACCESS);
            unlockIni.store();
         }

         // administrator found; check password:
         String password = adminLoginForm.getmPassword();
         // A null form password selects the disposable password path instead of the LDAP or digest
         // check.
         if (password != null) {
            final UserAuthenticationSettings authenSettings = UserAuthenticationSettings.getForAdmin(administrator);
            if (authenSettings.isLdapAuthenticationEnabled()) {
               // verify password againts LDAP server
               passwordValid = LDAPAuthenticationChecker.checkIfPasswordIsValidThroughLdap(administrator.getmUserName(),
                               password, authenSettings, RegistryHub.sLogger);
            } else {
               // verify password using the User object
               passwordValid = PasswordUtil.checkIfPasswordMatchesDigest(password, administrator.getmPasswordDigest());
            }
         } else {
            // check the parameter "pw"
            String disposablePassword = request.getParameter("pw");
            if (disposablePassword != null) {
               // ask LUI if the password is valid:
               HUBPluginCallbackForLUI rpl = (HUBPluginCallbackForLUI) RegistryHub.
                                                getRegistryProxy(SessionAwarePluginServlet.getPluginDomain("LUI"), "application", "HubRegProxy");
               passwordValid = rpl.isValidDisposablePassword(administrator.getmSeqNo(), disposablePassword);
            }
         }
      }

      // Only a successful login renews the session, so the session id changes after
      // authentication; failures keep the current session.
      final HttpSession session = passwordValid ? renewSession(request) : request.getSession();
      if (passwordValid) {
         // login ok
         adminLoginForm.initAdministrator(administrator);
         session.setAttribute("com.mitevik.lib.LoginForm$sessionKey", adminLoginForm);
         session.setAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, administrator);
         // loginAttemptManager and luiUgk are set here, because passwordValid can be true only
         // when an administrator was found.
         loginAttemptManager.forgetLoginAttemptHistory(luiUgk);

         // log login
         final String userAgentHeader = request.getHeader("user-agent");
         RegistryHub.sLogger.logSessionActivity(session, "HUB successfully logged in. (Host: " + request.getRemoteHost() + " [" + request.getRemoteAddr() + "], User Agent: " + userAgentHeader + ")");
         return mapping.findForward("home");
      } else {
         // login not ok
         adminLoginForm.setmPassword("");
         ActionErrors errors = new ActionErrors();
         try {
            // The manager is null when no administrator was resolved, so unknown names are not
            // counted as failed attempts.
            if (loginAttemptManager != null) {
               loginAttemptManager.registerFailedLogin(luiUgk);
            }
            errors.add("errors", new ActionError("login.err.wrongPassword"));
         } catch (LoginAttemptManager.ZXLoginLockingException e) {
            RegistryHub.sLogger.log("Too many unsuccessful login attempts. Login to the HUB is now locked for " + e.mMinutesToWait + " minutes.");
            errors.add("errors", new ActionError("login.err.loginFailedAccessNowLocked", e.mMinutesToWait));
         }
         saveErrors(request, errors);
         return new ActionForward(mapping.getInput());
      }
   }

   /**
    * Moves every attribute and the inactivity timeout from the old session into a new one, so the
    * id changes while the state is kept. Without an old session it just creates a new empty one.
    */
   private static HttpSession renewSession(HttpServletRequest request) {
      HttpSession oldSession = request.getSession(false);
      Map<String, Object> attributes = new HashMap<String, Object>();
      int maxInactiveInterval = 0;
      if (oldSession != null) {
         maxInactiveInterval = oldSession.getMaxInactiveInterval();
         Enumeration<?> names = oldSession.getAttributeNames();
         while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // Attributes are copied before invalidate, because an invalidated session no longer
            // allows getAttribute.
            attributes.put(name, oldSession.getAttribute(name));
         }
         oldSession.invalidate();
      }
      HttpSession newSession = request.getSession(true);
      if (oldSession != null) {
         // The timeout is restored only when an old session existed; otherwise the new session
         // keeps the container's default.
         newSession.setMaxInactiveInterval(maxInactiveInterval);
      }
      for (Map.Entry<String, Object> entry : attributes.entrySet()) {
         newSession.setAttribute(entry.getKey(), entry.getValue());
      }
      return newSession;
   }
   
}
