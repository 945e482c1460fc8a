package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.SwitchFromOtherComponentAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
  * If the admin interface is switched from LUI, we capture some additional
  * parameters from the request before dispatching to the common switching
  * action.
  */
public class SwitchFromLUIAction extends SwitchFromOtherComponentAction {

   /**
     * Session key under which the name of the LUI window from which the switch
     * to admin was initiated is stored.
     */
   public static final String WA_WINDOW_NAME_SESSION_KEY =
      SwitchFromLUIAction.class + "#waWin";

   /**
     * Request parameter carrying the window name.
     */
   public static final String WA_WINDOW_PARAM = "waWindow";


   @Override
   public ActionForward perform(ActionMapping pMapping,
                                ActionForm pForm,
                                HttpServletRequest pRequest,
                                HttpServletResponse pResponse)
   throws IOException, ServletException {

      RegistryHub.sLogger.log("Admin interface switched from LUI");

      HttpSession s = pRequest.getSession();

      // Store the WA window name.

      s.setAttribute(WA_WINDOW_NAME_SESSION_KEY,
                     pRequest.getParameter(WA_WINDOW_PARAM));

      return super.perform(pMapping, pForm, pRequest, pResponse);
   }
}
