package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.adminui.menu.MainMenu;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.WAInterfaceLinkForm;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.model.ListservConnection;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for editing ListServ templates on the hub.
 */
public class WAInterfaceLinkAction extends ExceptionAwareAction {

   /**
    * The presence of these parameters selects the action. Only the select parameter's value is
    * used, as the host key of the link to edit.
    */
   public static final String OK_PARAM = "ok";

   public static final String DELETE_PARAM = "delete";

   public static final String NEW_PARAM = "new";

   public static final String SELECT_PARAM = "select";

   public WAInterfaceLinkAction() {
   }

   @Override
   public ActionForward performAction(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response
                                      ) throws
                                               IOException,
                                               ServletException,
                                               ActionUserInputException,
                                               ActionException,
                                               InternalServerException,
                                               InvalidUsageException,
                                               ZXObjectStoreException,
                                               ZXRemoteException {

      WAInterfaceLinkForm mForm = (WAInterfaceLinkForm) form;

      // The overwrite flag is read before it is reset below. It is set only when an OK attempt
      // fails because another instance owns the template, so it carries the user's consent into
      // the very next submission and no further.
      boolean overwriteOtherInstances = mForm.ismOverwriteOtherInstance();

      // Both flags are cleared on every request so they describe only the outcome of this one. The
      // failure paths in handleOK and handleDelete set them again before throwing.
      mForm.setmOverwriteOtherInstance(false);
      mForm.setmPreviousDeleteNotSuccessful(false);

      // The first matching button wins, in the order cancel, new, select, OK, delete. A request
      // carrying none of them is treated as a host change.
      if (isCancelled(request)) {
         // the user pressed "Return to Administration"
         return mapping.findForward("cancel");
      }
      if (request.getParameter(NEW_PARAM) != null) {
         // the user pressed an "Add Interface Link" button
         return handleNewLink(mapping, mForm);
      }
      if (request.getParameter(SELECT_PARAM) != null) {
         // the user pressed a "Modify Interface Link" button
         return handleSelectLink(mapping, mForm, request);
      }
      if (request.getParameter(OK_PARAM) != null) {
         // the user pressed "OK" for a "Modify Interface Link" action
         return handleOK(mapping, mForm, request, overwriteOtherInstances);
      }
      if (request.getParameter(DELETE_PARAM) != null) {
         // the user pressed "Delete Interface Link" for a "Modify Interface Link" action
         return handleDelete(mapping, mForm, request);
      }

      // refresh based on a host selection to update current postmaster
      // and access password
      return handleListservHostSelected(mapping, mForm);
   }

   /**
    * Handles a change of the host field by updating all the other
    * fields based on the existing
    * interface links.
    */
   private ActionForward handleListservHostSelected(ActionMapping mapping,
                                                    WAInterfaceLinkForm mForm) {

      // The first mappable host whose name equals the selected host supplies the postmaster
      // fields. If none matches, including when no host is selected, the fields keep their current
      // values.
      for (Iterator itr = mForm.getMappableHosts(); itr.hasNext(); ) {
         WAInterfaceLinkForm.ZListservHostInfo hostInfo = (WAInterfaceLinkForm.ZListservHostInfo) itr.next();
         String host = mForm.getmListservHost();
         if (hostInfo.mHost.equals(host)) {
            // we have the search target
            mForm.setmPostmasterAddress(hostInfo.mPostmasterAddress);
            mForm.setmPostmasterPassword(hostInfo.mPostmasterPassword);
            mForm.setmTCPGUIPort(hostInfo.mTCPGUIPort);
            break;
         }
      }

      // return the user to the input page for continued editing
      return new ActionForward(mapping.getInput(), true);
   }

   /**
    * Handles the "Delete Interface Link" button by deleting the link from
    * the domain and, if configured to do so, by unlinking the postmaster
    * interface from the host.
    */
   private ActionForward handleDelete(ActionMapping mapping,
                                      WAInterfaceLinkForm mForm,
                                      HttpServletRequest request) throws InvalidUsageException,
                                                                         ZXObjectStoreException,
                                                                         ActionUserInputException,
                                                                         InternalServerException,
                                                                         ZXRemoteException {

      String postmasterHost = mForm.getmListservHost();
      String postmasterAddress = mForm.getmPostmasterAddress();
      String postmasterPassword = mForm.getmPostmasterPassword();
      String tcpGuiPort = mForm.getmTCPGUIPort();

      // All four fields are needed both to address the host and to authenticate against it.
      // Validation precedes any registry change.
      if (postmasterHost.equals("") ||
          postmasterAddress.isEmpty() ||
          postmasterPassword.isEmpty() ||
          tcpGuiPort.isEmpty()) {
         throw new InvalidUsageException();
      }

      // The gatekeeper is held across the snapshot, the modification and any rollback, so they all
      // happen inside one entry. try-with-resources releases it on every exit, including the
      // thrown user errors.
      try (Gatekeeper g = RegistryHub.GATEKEEPER.enter()) {
         HttpSession session = request.getSession();
         // The domain stored in the session selects which registry proxy is edited.
         String dName = (String) session.getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);
         HUBReg reg = new HUBReg(
                  RegistryHub.getRegistryProxy(dName, "application", "HubRegProxy"));
         // Links are keyed by host name, one subkey per host. This is the same value
         // handleSelectLink receives as the select parameter.
         HUBReg.Key key = HUBReg.Key.INTERFACE_LINKS.subkey(postmasterHost);

         // in case something goes wrong later, store the original
         // contents
         String oldUrl = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_URL);
         String oldAddress = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_ADDRESS);
         String oldPassword = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_PASSWORD);
         String oldPort = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_PORT);
         String oldLuiUrl = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL);

         // The entry is removed before the ListServ call. If "delete from list only" is set, this
         // removal stands and the host is never contacted. Otherwise the finally block puts the
         // entry back unless the call succeeds.
         reg.delete(key);
         // try to delete the WA template from the postmaster interface
         if (!mForm.ismDeleteFromListOnly()) {
            // This starts false so that only reaching the end of the try counts as success. It is
            // set after the menu refresh, so a failure there also rolls the registry back.
            boolean succeeded = false;
            try {
               HUBPluginCallbackForLUI hubPlugin =
                  (HUBPluginCallbackForLUI) reg.getWrappedRegistry();
               // A null URL with no overwrite clears this instance's template on the host. It is
               // the removal counterpart of the call in handleOK.
               hubPlugin.defineWAInterfaceLink(
                        postmasterHost,
                        postmasterAddress,
                        postmasterPassword,
                        tcpGuiPort,
                        null,
                        false);
               MainMenu.updateListservForAdminMenus();
               succeeded = true;
            }
            catch (ListservConnection.WATemplateAlreadyDefinedByOtherInstanceException ex) {
               // there shouldn't be an issue with this exception,
               // since we wouldn't set to null if we hadn't first
               // made sure our template is defined
               succeeded = true;
            }
            catch (ListservConnection.ListservIOException ex) {
               // if this error occurred, make sure we re-add the link
               // remember that we would have failed, so control can return
               // to the user to possibly try again after some configuration
               mForm.setmPreviousDeleteNotSuccessful(true);
               // The "header", "errors" and "footer" entries frame the message. The entries keyed
               // by form property names place markers next to the fields the user should correct.
               ActionErrors errors = new ActionErrors();
               errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
               errors.add("errors", new ActionError(
                        "plugin/LUI19/editWAInterfaceLink.err.unableToConnectForDelete"));
               errors.add("mHost", new ActionError("plugin/LUI19/app.err.fieldMarker"));
               errors.add("mTCPGUIPort", new ActionError("plugin/LUI19/app.err.fieldMarker"));
               errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
               throw new ActionUserInputException(errors);
            }
            catch (ListservConnection.ListservPasswordException ex) {
               // if this error occurred, make sure we re-add the link
               // remember that we would have failed, so control can return
               // to the user to possibly try again after some configuration
               mForm.setmPreviousDeleteNotSuccessful(true);
               ActionErrors errors = new ActionErrors();
               errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
               errors.add("errors", new ActionError(
                        "plugin/LUI19/editWAInterfaceLink.err.invalidAddressOrPasswordForDelete"));
               errors.add("mPostmasterAddress", new ActionError("plugin/LUI19/app.err.fieldMarker"));
               errors.add("mPostmasterPassword", new ActionError("plugin/LUI19/app.err.fieldMarker"));
               errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
               throw new ActionUserInputException(errors);
            }
            catch (ListservConnection.MissingPostmasterPrivilegeException ex) {
               // if this error occurred, make sure we re-add the link
               // remember that we would have failed, so control can return
               // to the user to possibly try again after some configuration
               mForm.setmPreviousDeleteNotSuccessful(true);
               ActionErrors errors = new ActionErrors();
               errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
               errors.add("errors", new ActionError(
                        "plugin/LUI19/editWAInterfaceLink.err.addressForDeleteNotPostmaster"));
               errors.add("mPostmasterAddress", new ActionError("plugin/LUI19/app.err.fieldMarker"));
               errors.add("mPostmasterPassword", new ActionError("plugin/LUI19/app.err.fieldMarker"));
               errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
               throw new ActionUserInputException(errors);
            }
            catch (ListservConnection.BadListservCommandException ex) {
               // let internal server error be reported by the calling
               // framework
               throw new InternalServerException("Error resetting WA template", ex);
            }
            catch (RemoteException ex) {
               throw new InternalServerException("Error resetting WA template", ex);
            }
            catch (ListservConnection.NoListservDefinedException ex) {
               // if no ListServ is defined at this point, we have
               // a logical error that won't get fixed by the
               // user trying again.  Also, the user cannot take any
               // action that makes sense
               throw new Error(ex);
            }
            finally {
               // Every path except normal completion restores the snapshot. This covers user-input
               // errors, internal errors, the Error for a missing ListServ and any unchecked
               // exception, including one from the menu refresh.
               if (!succeeded) {
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_URL, oldUrl);
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_ADDRESS, oldAddress);
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_PASSWORD, oldPassword);
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_PORT, oldPort);
                  // An absent or empty LUI URL is stored as no entry at all, the same convention
                  // handleOK uses when writing.
                  if (oldLuiUrl == null || oldLuiUrl.isEmpty()) {
                     reg.delete(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL);
                  }
                  else {
                     reg.put(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL, oldLuiUrl);
                  }
               }
            }

         }
      }
      return mapping.findForward("success");
   }

   /**
    * Handles the "Modify Interface Link" process when the user
    * presses the "OK" button.  The new values are added to the
    * list and, if configured to do so, the interface information
    * is added to the postmaster interface for the host.
    */
   private ActionForward handleOK(ActionMapping mapping,
                                  WAInterfaceLinkForm mForm,
                                  HttpServletRequest request,
                                  boolean overwriteOtherInstances) throws ZXObjectStoreException,
                                                                          InvalidUsageException,
                                                                          InternalServerException,
                                                                          ActionUserInputException,
                                                                          ZXRemoteException {

      String postmasterHost = mForm.getmListservHost();
      String waAccessUrl = mForm.getmWAAccessURL();
      String postmasterAddress = mForm.getmPostmasterAddress();
      String postmasterPassword = mForm.getmPostmasterPassword();
      String tcpGuiPort = mForm.getmTCPGUIPort();
      String luiAccessUrl = mForm.getmLUIAccessURL();

      // The LUI URL is the only optional field. Rejecting here, before the gatekeeper is entered,
      // guarantees that bad input never changes the registry.
      if (postmasterHost.equals("") ||
          waAccessUrl.equals("") ||
          postmasterAddress.isEmpty() ||
          postmasterPassword.isEmpty() ||
          tcpGuiPort.isEmpty()) {
         throw new InvalidUsageException();
      }

      // The gatekeeper is held from the snapshot through the remote call to the rollback. It is
      // released on every exit path.
      try (Gatekeeper g = RegistryHub.GATEKEEPER.enter()) {
         HttpSession session = request.getSession();
         String dName = (String) session.getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);
         HUBReg reg = new HUBReg(
                  RegistryHub.getRegistryProxy(dName, "application", "HubRegProxy"));
         HUBReg.Key key = HUBReg.Key.INTERFACE_LINKS.subkey(postmasterHost);

         // in case something goes wrong later, store the original
         // contents, which may be null
         String oldUrl = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_URL);
         String oldAddress = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_ADDRESS);
         String oldPassword = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_PASSWORD);
         String oldPort = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_PORT);
         String oldLuiUrl = (String) reg.get(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL);

         // register the link information prior to attempting
         // the update to the postmaster interface
         reg.put(key, HUBReg.Entry.INTERFACE_LINK_URL, waAccessUrl);
         reg.put(key, HUBReg.Entry.INTERFACE_LINK_ADDRESS, postmasterAddress);
         reg.put(key, HUBReg.Entry.INTERFACE_LINK_PASSWORD, postmasterPassword);
         reg.put(key, HUBReg.Entry.INTERFACE_LINK_PORT, tcpGuiPort);
         // A blank LUI URL is stored as no entry, never as an empty string.
         if (luiAccessUrl == null || luiAccessUrl.isEmpty()) {
            reg.delete(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL);
         }
         else {
            reg.put(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL, luiAccessUrl);
         }

         // try to update the postmaster interface and, if the
         // update fails, restore the previous configuration,
         // such as it was
         boolean succeeded = false;
         // The remote definition runs after the registry write. Any exception, checked or not,
         // leaves succeeded false, and the finally block then restores or removes the entry.
         try {
            HUBPluginCallbackForLUI hubPlugin =
               (HUBPluginCallbackForLUI) reg.getWrappedRegistry();
            hubPlugin.defineWAInterfaceLink(
                     postmasterHost,
                     postmasterAddress,
                     postmasterPassword,
                     tcpGuiPort,
                     waAccessUrl,
                     overwriteOtherInstances);
            MainMenu.updateListservForAdminMenus();
            succeeded = true;
         }
         catch (ListservConnection.WATemplateAlreadyDefinedByOtherInstanceException ex) {
            // remember that we would have failed, so control can return
            // to the user to possibly try again after some configuration
            mForm.setmOverwriteOtherInstance(true);
            ActionErrors errors = new ActionErrors();
            errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
            errors.add("errors", new ActionError(
                     "plugin/LUI19/editWAInterfaceLink.err.templateNotReplacedBecauseDefinedByOtherInstance"));
            errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
            throw new ActionUserInputException(errors);
         }
         catch (ListservConnection.ListservIOException ex) {
            // remember that we would have failed, so control can return
            // to the user to possibly try again after some configuration
            ActionErrors errors = new ActionErrors();
            errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
            errors.add("errors", new ActionError(
                     "plugin/LUI19/editWAInterfaceLink.err.unableToConnectForDefine"));
            errors.add("mHost", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            errors.add("mTCPGUIPort", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
            throw new ActionUserInputException(errors);
         }
         catch (ListservConnection.ListservPasswordException ex) {
            // remember that we would have failed, so control can return
            // to the user to possibly try again after some configuration
            ActionErrors errors = new ActionErrors();
            errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
            errors.add("errors", new ActionError(
                     "plugin/LUI19/editWAInterfaceLink.err.invalidAddressOrPasswordForDefine"));
            errors.add("mPostmasterAddress", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            errors.add("mPostmasterPassword", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
            throw new ActionUserInputException(errors);
         }
         catch (ListservConnection.MissingPostmasterPrivilegeException ex) {
            // remember that we would have failed, so control can return
            // to the user to possibly try again after some configuration
            ActionErrors errors = new ActionErrors();
            errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
            errors.add("errors", new ActionError(
                     "plugin/LUI19/editWAInterfaceLink.err.addressForDefineNotPostmaster"));
            errors.add("mPostmasterAddress", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            errors.add("mPostmasterPassword", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
            throw new ActionUserInputException(errors);
         }
         catch (ListservConnection.BadListservCommandException ex) {
            // let internal server error be reported by the calling
            // framework
            throw new InternalServerException("Error defining WA template", ex);
         }
         catch (RemoteException ex) {
            // let internal server error be reported by the calling
            // framework
            throw new InternalServerException("Error defining WA template", ex);
         }
         catch (ListservConnection.NoListservDefinedException ex) {
            // if no ListServ is defined at this point, we have
            // a logical error that won't get fixed by the
            // user trying again.  Also, the user cannot take any
            // action that makes sense
            throw new Error(ex);
         }
         finally {
            // if we failed, restore the previous situation
            if (!succeeded) {
               // A null old URL means the host had no link before this request. The whole key is
               // removed instead of writing null entries. For example, a first-time add whose
               // connection fails leaves no trace.
               if (oldUrl == null) {
                  reg.delete(key);
               }
               else {
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_URL, oldUrl);
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_ADDRESS, oldAddress);
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_PASSWORD, oldPassword);
                  reg.put(key, HUBReg.Entry.INTERFACE_LINK_PORT, oldPort);
                  if (oldLuiUrl == null || oldLuiUrl.isEmpty()) {
                     reg.delete(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL);
                  }
                  else {
                     reg.put(key, HUBReg.Entry.INTERFACE_LINK_LUI_URL, oldLuiUrl);
                  }
               }
            }
         }
      }
      return mapping.findForward("success");
   }

   /**
    * Initializes the form for adding a new
    * interface link by filling in default values
    * where applicable.
    */
   private ActionForward handleNewLink(ActionMapping mapping,
                                       WAInterfaceLinkForm mForm) throws ZXObjectStoreException,
                                                                        ZXRemoteException {

      // A new link starts with an empty host and URL, and null for the remaining fields.
      mForm.initForm("", "", null, null, null, null);

      // This redirects back to the input page instead of forwarding to it.
      return new ActionForward(mapping.getInput(), true);
   }

   /**
    * Retrieves a set of interface link parameters from the domain and
    * initializes the form with them.
    */
   private ActionForward handleSelectLink(ActionMapping mapping,
                                          WAInterfaceLinkForm mForm,
                                          HttpServletRequest request) throws ZXObjectStoreException,
                                                                             ZXRemoteException {

      String key = request.getParameter(SELECT_PARAM);
      // This lookup reads the main registry without entering the gatekeeper, whereas OK and delete
      // go through the session domain's proxy.
      HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
      HUBReg.Key k = HUBReg.Key.INTERFACE_LINKS.subkey(key);
      String url = (String) reg.get(k, HUBReg.Entry.INTERFACE_LINK_URL);

      // A missing URL is taken to mean no link exists for this host, for example because it was
      // deleted since the list was shown.
      if (url == null) {
         // the entry no longer exists, so return without
         // further ado
         return mapping.findForward("cancel");
      }

      String address = (String) reg.get(k, HUBReg.Entry.INTERFACE_LINK_ADDRESS);
      String password = (String) reg.get(k, HUBReg.Entry.INTERFACE_LINK_PASSWORD);
      String port = (String) reg.get(k, HUBReg.Entry.INTERFACE_LINK_PORT);
      String luiUrl = (String) reg.get(k, HUBReg.Entry.INTERFACE_LINK_LUI_URL);

      // The arguments follow initForm's order: host key, WA URL, address, password, port and LUI
      // URL.
      mForm.initForm(key, url, address, password, port, luiUrl);

      return new ActionForward(mapping.getInput(), true);
   }
}
