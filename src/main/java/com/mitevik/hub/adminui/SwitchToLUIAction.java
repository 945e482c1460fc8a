/*
 * Sends the browser from the hub admin interface back to the LUI component. It reads the return
 * URL and return session id that SwitchFromOtherComponentAction left in the session. It picks a
 * JSP to come back to from the session's ConfigLevel. It then builds a redirect to
 * "switchFromHUB.do" under PluginMain's default server context URL. The stored session id is added
 * as a ";jsessionid=" path parameter, and the target, return page and current session id go into
 * the query string.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SwitchFromOtherComponentAction;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SwitchToLUIAction extends ExceptionAwareAction {

   @Override
   public ActionForward performAction(ActionMapping pMapping,
                                      ActionForm pForm,
                                      HttpServletRequest pRequest,
                                      HttpServletResponse pResponse)
   throws ServletException, ActionUserInputException, ActionException,
          InternalServerException, InvalidUsageException, ZXObjectStoreException,
          IOException, ZXRemoteException
   {
      HttpSession s = pRequest.getSession();

      String targetURL = (String)s.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_URL);
      String defaultSession = ";jsessionid=" + s.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_SESSION);

      ConfigLevel level = ConfigLevel.getLevel(s);

      String p;

      // GROUP leads to the group settings page, SINGLE_USER or GROUP_USER to the user settings
      // page, and any other level, including none, to the user list.
      if (level == ConfigLevel.GROUP) {
         p = "/JSP/groupSettings.jsp";
      }
      else if (level == ConfigLevel.SINGLE_USER || level == ConfigLevel.GROUP_USER) {
         p = "/JSP/userSettings.jsp";
      }
      else {
         p = "/JSP/userList.jsp";
      }
      String adminURL = PluginMain.getDefaultServerContextURL();

      // Each query value goes through Util.encodeURLString. Only the jsessionid part is added as
      // it is. For a user-level session the result has the shape: context URL,
      // "/switchFromHUB.do;jsessionid=", the stored id, then "?target=", the encoded return URL,
      // "&return=", the encoded "/JSP/userSettings.jsp", "&session=", the encoded current id.
      String url = adminURL
                 + "/switchFromHUB.do"
                 + defaultSession
                 + "?target=" + Util.encodeURLString(targetURL)
                 + "&return=" + Util.encodeURLString(p)
                 + "&session=" + Util.encodeURLString(s.getId());

      RegistryHub.sLogger.log("Switching admin interface to LUI, using: " + adminURL);

      // sendRedirect commits the response, so null is returned to tell Struts not to forward
      // anywhere.
      pResponse.sendRedirect(url);

      return null;
   }
}
