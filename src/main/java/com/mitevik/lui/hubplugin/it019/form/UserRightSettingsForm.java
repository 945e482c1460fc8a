/*
 * Wraps a user-rights section that exists only at user scope. The single constructor passes the
 * acting Administrator to the section and binds it to one user sequence number. Reset, read and
 * store go straight to the section. validate turns section exceptions into request-level handling
 * and frames any errors with header and footer messages.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class UserRightSettingsForm
    extends SettingsBaseForm
{
    public static final String NAME = "lui19UserRightSettingsForm";

    private final SectionUserRightsForm mUserRights;

    /**
     * Group and domain constructors are not offered, so these rights are always edited for a
     * single user.
     */
    public UserRightSettingsForm(String regDomain, int userSeqNo, Administrator actor)
    {
        mUserRights = new SectionUserRightsForm(actor);
        mUserRights.initialize(regDomain, userSeqNo);
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        mUserRights.reset(mapping, request);
    }

    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        mUserRights.readFromRegistry();
    }

    /**
     * The store can also fail with UserDataActionException, which callers must handle alongside
     * registry errors.
     */
    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException, UserDataActionException
    {
        mUserRights.storeInRegistry();
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors = new ActionErrors();

        try
        {
            mUserRights.validate(errors, mapping, request);
        }
        catch (InternalServerException ise)
        {
            // The exception is handed to the shared handler with the request. Errors added before
            // it are still returned.
            ExceptionAwareAction.handleInternalServerException(request, ise);
        }
        catch (ActionException e)
        {
            ExceptionAwareAction.handleActionException(mapping, request, e);
        }

        // Header and footer appear only when the section reported an error, so a clean form
        // returns an empty result.
        if (!errors.empty())
        {
            errors.add("header",
                new ActionError("plugin/LUI19/userRights.err.header"));
            errors.add("footer",
                new ActionError("plugin/LUI19/userRights.err.footer"));
        }

        return errors;
    }

    public SectionUserRightsForm getmUserRights()
    {
        return mUserRights;
    }
}
