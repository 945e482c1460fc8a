/*
 * Records the requested group name in the session and switches the configuration level to GROUP.
 * While migration of that group is still active it goes to "migrateGroup"; otherwise it redirects
 * to the group settings page. Initial user settings state in the session is cleared on every call.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for selecting the group in the console
 * 
 */
public class SelectGroupAction extends ExceptionAwareAction
{
   /** Name of the group parameter in the request */
   public static final String GROUP_PARAM = "group";
   // session key
   public final static String SESSION_KEY_GROUP = SelectGroupAction.class + ".group";

   @Override
   public ActionForward performAction(ActionMapping mapping, ActionForm form, 
      HttpServletRequest request, HttpServletResponse response) throws ServletException, 
      ActionException, InternalServerException
   {
      HttpSession session = request.getSession();
      // Cleanup runs before the parameter check, so even a request without a group clears that
      // state.
      InitialUserSettingsPages.cleanup(session);

      String groupName = request.getParameter(GROUP_PARAM);
      // A null or empty group name keeps any earlier session group and level and goes straight to
      // the redirect.
      if (groupName != null && !groupName.isEmpty())
      {
         session.setAttribute(SESSION_KEY_GROUP, groupName);
         ConfigLevel.setLevel(session, ConfigLevel.GROUP);
         
         if (User.isGroupMigrationActive(RegistryHub.getUserList().getGroup(groupName)))
         {
             // Group migration is still active
             return mapping.findForward("migrateGroup");
         }
      }
      // The redirect flag makes the browser request the JSP anew instead of the server forwarding
      // to it.
      return new ActionForward("/JSP/groupSettings.jsp", true);
   }
}
