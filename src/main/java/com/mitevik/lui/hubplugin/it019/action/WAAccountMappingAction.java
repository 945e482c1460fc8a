/*
 * Serves a Struts admin page that edits mappings from an account, identity or admin host to an
 * e-mail address within the domain held in the session. performAction looks at which request
 * parameters are present and sends the request to one of four handlers. One handler prepares a
 * blank form and one loads an existing mapping for editing. The other two store or delete the
 * mapping, choosing the key in a fixed order: selected user first, then identity, then admin host.
 * The store and delete handlers do their work between RegistryHub.GATEKEEPER.enter() and an exit()
 * in a finally block.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.WAAccountMappingForm;
import com.mitevik.lui.hubplugin.it019.model.WAMappings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WAAccountMappingAction extends ExceptionAwareAction {

    /**
     * Only the presence of ok, delete and new is tested, so their values never matter, while the
     * three select parameters carry the ID or host being chosen.
     */
    public static final String OK_PARAM = "ok";
    public static final String DELETE_PARAM = "delete";
    public static final String NEW_PARAM = "new";
    public static final String SELECT_ADMIN_PARAM = "selectAdmin";
    public static final String SELECT_ACCOUNT_PARAM = "selectAccount";
    public static final String SELECT_IDENTITY_PARAM = "selectIdentity";

    public ActionForward performAction(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
            throws IOException,
            ServletException,
            ActionUserInputException,
            ActionException,
            InternalServerException,
            InvalidUsageException,
            ZXObjectStoreException,
            ZXRemoteException {

        // Cancel is checked before anything else, so a cancelled submit returns the cancel forward
        // even when other parameters are present.
        if (isCancelled(request)) {
            return mapping.findForward("cancel");
        }

        WAAccountMappingForm mForm = (WAAccountMappingForm) form;

        // The checks run in a fixed order: new wins over any select parameter, select wins over
        // ok, and ok wins over delete. A request with none of them gets InvalidUsageException.
        if (request.getParameter(NEW_PARAM) != null) {
            return handlePrepareForNewMapping(mapping, mForm);
        }
        else if ((request.getParameter(SELECT_ACCOUNT_PARAM) != null) || (request.getParameter(SELECT_IDENTITY_PARAM) != null) || (request.getParameter(SELECT_ADMIN_PARAM) != null)) {
            return handlePrepareForEditMapping(mapping, mForm, request);
        }
        else if (request.getParameter(OK_PARAM) != null) {
            return handleOK(mapping, mForm, request);
        }
        else if (request.getParameter(DELETE_PARAM) != null) {
            return handleDelete(mapping, mForm, request);
        }

        throw new InvalidUsageException();
    }

    /**
     * Deletes the mapping for the first selection the form holds. If neither a user nor an
     * identity is selected, the admin host is used, whatever its value.
     */
    private ActionForward handleDelete(ActionMapping mapping, WAAccountMappingForm mForm, HttpServletRequest request) throws ZXObjectStoreException, ZXRemoteException {
        try {
            RegistryHub.GATEKEEPER.enter();

            // The session's domain attribute scopes which mapping is deleted.
            String domain = (String) request.getSession().getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);

            if (mForm.getmSelectedUser() != null) {
                WAMappings.deleteMapping(domain, mForm.getmSelectedUser());
            } else if (mForm.getmSelectedIdentity() != null) {
                WAMappings.deleteMapping(domain, mForm.getmSelectedIdentity());
            }
            else {
                WAMappings.deleteMapping(domain, mForm.getmSelectedAdminHost());
            }
        }
        finally {
            RegistryHub.GATEKEEPER.exit();
        }

        return mapping.findForward("success");
    }


    /**
     * An unchanged form skips validation and storage and goes straight to success. Otherwise,
     * validation errors or a duplicate address send the user back to the input page with the
     * errors saved.
     */
    private ActionForward handleOK(ActionMapping mapping, WAAccountMappingForm mForm, HttpServletRequest request) throws ZXObjectStoreException, ZXRemoteException {

        try {
            RegistryHub.GATEKEEPER.enter();

            if (mForm.isChanged()) {

                ActionErrors errors = mForm.validateForm();

                // A null result from validateForm means the form is valid, so only then is the
                // address stored.
                if (errors == null) {
                    try {
                        String domain = (String) request.getSession().getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);

                        if (mForm.getmSelectedUser() != null) {
                            WAMappings.storeMapping(domain, mForm.getmSelectedUser(), mForm.getmEMailAddress());
                        }
                        else if (mForm.getmSelectedIdentity() != null) {
                            WAMappings.storeMapping(domain, mForm.getmSelectedIdentity(), mForm.getmEMailAddress());
                        }
                        else {
                            WAMappings.storeMapping(domain, mForm.getmSelectedAdminHost(), mForm.getmEMailAddress());
                        }
                    }
                    catch (WAMappings.AddressAlreadyMappedOnSameListservException aame) {
                        // Any earlier errors are replaced by a new set holding the
                        // duplicate-address message, a marker on the mEMailAddress field, and a
                        // header and footer.
                        errors = new ActionErrors();
                        errors.add("errors", new ActionError("plugin/LUI19/editWAAccountMapping.err.addressAlreadyMapped"));
                        errors.add("mEMailAddress", new ActionError("app.err.fieldMarker"));
                        errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
                        errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
                    }
                }

                if (errors != null) {
                    saveErrors(request, errors);

                    // This is a plain forward, not a redirect, because saveErrors puts the errors
                    // in the request and a redirect would drop them.
                    return new ActionForward(mapping.getInput());
                }
            }
        }
        finally {
            RegistryHub.GATEKEEPER.exit();
        }

        return mapping.findForward("success");
    }


    private ActionForward handlePrepareForNewMapping(ActionMapping mapping, WAAccountMappingForm mForm) throws ZXObjectStoreException, ZXRemoteException {

        // IDs of -1 and a null host mean nothing is selected, and the address starts empty. The
        // redirect means a browser refresh does not repeat the new request.
        mForm.initForm(-1, -1, null, "");

        return new ActionForward(mapping.getInput(), true);
    }


    /**
     * Reads the selection from whichever select parameter is present, account first, then
     * identity, then admin host. If the selection no longer exists, it returns to the mappings
     * list. Otherwise it loads the stored address from the registry key for that kind of selection
     * and fills the form with it.
     */
    private ActionForward handlePrepareForEditMapping(ActionMapping mapping, WAAccountMappingForm mForm, HttpServletRequest request) throws ZXObjectStoreException, InvalidUsageException, ZXRemoteException {
        HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());

        int selectedAccountID = -1;
        int selectedIdentityID = -1;
        String selectedAdminHost = null;

        if (request.getParameter(SELECT_ACCOUNT_PARAM) != null) {
            try {
                // For example, selectAccount=42 checks user 42 in the user list, while
                // selectAccount=abc throws NumberFormatException and becomes
                // InvalidUsageException.
                selectedAccountID = Integer.parseInt(request.getParameter(SELECT_ACCOUNT_PARAM));

                if (RegistryHub.getUserList().getUser(selectedAccountID) == null) {
                    return mapping.findForward("lui19WAAccountMappings");
                }
            }
            catch (NumberFormatException nfe) {
                throw new InvalidUsageException();
            }
        }
        else if (request.getParameter(SELECT_IDENTITY_PARAM) != null) {
            try {
                selectedIdentityID = Integer.parseInt(request.getParameter(SELECT_IDENTITY_PARAM));

                if (RegistryHub.getIdentityList().get(selectedIdentityID) == null) {
                    return mapping.findForward("lui19WAAccountMappings");
                }
            }
            catch (NumberFormatException nfe) {
                throw new InvalidUsageException();
            }
        }
        else {
            try {
                selectedAdminHost = request.getParameter(SELECT_ADMIN_PARAM);

                // An admin host is accepted only if it appears among the list-server hosts in use
                // for this registry.
                if (!WAAccountMappingForm.getListservHostsInUse(registry).contains(selectedAdminHost)) {
                    return mapping.findForward("lui19WAAccountMappings");
                }
            }
            catch (NumberFormatException nfe) {
                throw new InvalidUsageException();
            }
        }


        String address;

        // The -1 defaults say which kind was selected: an account ID above -1 picks the account
        // mapping, then an identity ID, and otherwise the admin-host mapping.
        if (selectedAccountID > -1) {
            address = (String) registry.get(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, HUBReg.Entry.make(selectedAccountID));
        }
        else if (selectedIdentityID > -1) {
            address = (String) registry.get(HUBReg.Key.IDENTITY_MAPPINGS, HUBReg.Entry.make(selectedIdentityID));
        }
        else {
            address = (String) registry.get(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make(selectedAdminHost));

        }

        // With no stored address there is nothing to edit, so the request ends at the cancel
        // forward rather than opening an empty form.
        if (address != null) {
            if (selectedAccountID > -1) {
                // Only the chosen kind gets a real value, and the other slots are set to -1 or
                // null so the store and delete handlers pick the same key later.
                mForm.initForm(selectedAccountID, -1, null, address);
            }
            else if (selectedIdentityID > -1) {
                mForm.initForm(-1, selectedIdentityID, null, address);
            }
            else {
                mForm.initForm(-1, -1, selectedAdminHost, address);
            }

            return new ActionForward(mapping.getInput(), true);
        }

        return mapping.findForward("cancel");
    }


}
