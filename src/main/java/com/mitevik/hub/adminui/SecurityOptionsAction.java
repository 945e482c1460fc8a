/*
 * Handles a submit of the security options page. Cancel returns home. The unlock button sets the
 * unlock flag in the HUB registry, resets login-attempt tracking and shows the page again. Any
 * other submit writes the form to the account registry through storeInRegistry. All registry work
 * runs while holding the RegistryHub gatekeeper, and registry store or remote failures become
 * InternalServerException.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.HUBReg;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that displays/sets information from the Security Options page.
 * 
 */
public class SecurityOptionsAction extends ExceptionAwareAction
{
   public static final String UNLOCK_ACCOUNTS_BUTTON = "UnlockAccountsButton";

   @Override
   public ActionForward performAction( ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res ) throws ServletException, ActionException,
      InternalServerException
   {
      if ( isCancelled( req ) )
      {
         return mapping.findForward( "home" );
      }

      try
      {
         // Try-with-resources releases the gatekeeper on both returns and on any exception.
         try ( Gatekeeper gk = RegistryHub.GATEKEEPER.enter() )
         {
            // Only the parameter's presence matters, not its value; in this branch the form values
            // are not stored.
            if ( req.getParameter( UNLOCK_ACCOUNTS_BUTTON ) != null )
            {
               // The registry domain comes from the LUI plugin properties, or an empty string if
               // it is unset.
               String registryName = SessionAwarePluginServlet.getPluginProperties( "LUI" ).getIniString( "RegistryDomain", "" );
               HUBReg reg = new HUBReg( RegistryHub.getRegistryProxy( registryName, "application", "HubRegProxy" ) );

               reg.put( HUBReg.Key.APPLICATION, HUBReg.Entry.UNLOCK_LOCKED_ACCOUNTS, true );
               RegistryHub.sLogger.log( "Unlocking all locked accounts" );

               RegistryHub.getUserAndGroupLoginAttemptManager().initLoginAttemptInfo();

               // Marks in the session that an unlock was done before the page is shown again.
               req.getSession().setAttribute( UNLOCK_ACCOUNTS_BUTTON, true );
               return mapping.findForward( "securityOptions" );
            }

            ((SecurityOptionsForm) form).storeInRegistry();
            // storeInRegistry writes or deletes only the settings whose value differs from the
            // registry.
            return mapping.findForward( "home" );
         }
      }
      catch ( ZXObjectStoreException | ZXRemoteException e )
      {
         throw new InternalServerException( "Unable to store settings in registry", e );
      }
   }
}
