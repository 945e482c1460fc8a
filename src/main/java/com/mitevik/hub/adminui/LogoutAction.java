/*
 * Ends the admin session and sends the browser on. When SwitchFromOtherComponentAction stored a
 * return URL, the response redirects to "/switchFromHUB.do" on the default server context with
 * that target; otherwise it forwards to "login".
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

public class LogoutAction extends ExceptionAwareAction {

   public ActionForward performAction(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
         throws IOException, ServletException, ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException, ZXRemoteException {
      HttpSession session = request.getSession();
      String target = (String) session.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_URL);
      String lurId = (String) session.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_SESSION);
      // Both session values are read before this call, because an invalidated session rejects
      // getAttribute.
      session.invalidate();
      RegistryHub.sLogger.log("Admin logged out manually");
      if (target != null) {
         String lurIdSuffix = "";
         // With a stored return session id, the target becomes "/logout.do" and the id is appended
         // as a ";jsessionid=" path parameter so the redirect reaches that other session.
         if (lurId != null) {
            // we are returning to LUI
            target = "/logout.do";
            lurIdSuffix = ";jsessionid=" + lurId;
            RegistryHub.sLogger.log("Switching admin interface to LUI");
         }
         response.sendRedirect(PluginMain.getDefaultServerContextURL()
                               + "/switchFromHUB.do" + lurIdSuffix + "?target=" + Util.encodeURLString(target));
         // Returning null tells Struts the response is already complete after the redirect.
         return null;
      } else {
         return mapping.findForward("login");
      }
   }

}
