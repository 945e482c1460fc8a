package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataInputError;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hubplugin.it019.model.UserRightsFacade;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * A user's rights, edited by an administrator. Exists at user level only; the flags are held by a
 * UserRightsFacade, which the page binds to as "mUserRights.mRights.*".
 */
public class SectionUserRightsForm extends SettingsSectionBaseForm
{
    /** The administrator who edits the rights, logged as the executing user. */
    private final Administrator mActor;

    private final UserRightsFacade mRights = new UserRightsFacade();

    public SectionUserRightsForm(Administrator actor)
    {
        mActor = actor;
    }

    @Override
    public void readFromRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        mRights.readFromRegistry(mUserSeqNo);
    }

    @Override
    public void storeInRegistry()
    throws ZXObjectStoreException, ZXRemoteException, UserDataActionException
    {
        User user = RegistryHub.getUserList().getUser(mUserSeqNo);
        if(user == null)
        {
            throw new UserDataActionException(UserDataActionException.Type.USER_HAS_BEEN_DELETED);
        }
        mRights.storeInRegistry(mRegDomain, user, mActor);
    }

    /**
     * The alternative job owner must be chosen and be in the user's group, as for a group admin's
     * change of the account (User.beanToModel).
     */
    @Override
    public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest request)
    throws InternalServerException, ActionException
    {
        UserDataInputError.Type error = null;
        try
        {
            mRights.validate(RegistryHub.getUserList(), mGroup != null ? mGroup : "");
        }
        catch(UserRightsFacade.NoAlternativeJobOwnerSelectedException e)
        {
            error = UserDataInputError.Type.NO_ALTERNATIVE_JOB_OWNER_SELECTED;
        }
        catch(UserRightsFacade.AlternativeJobOwnerNotFoundInGroupException e)
        {
            error = UserDataInputError.Type.ALTERNATIVE_JOB_OWNER_HAS_BEEN_DELETED;
        }
        if(error != null)
        {
            errors.add("errors", new ActionError("plugin/LUI19/userRights.err." + error.mErrorKeySuffix));
        }
    }

    /**
     * Unchecked boxes are not submitted, so every right is cleared before the form is populated.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        mRights.setCreateJobsAllowed(false);
        mRights.setViewAllInScopeAllowed(false);
        mRights.setCreateReportsAllowed(false);
        mRights.setCreateSenderProfilesAllowed(false);
        mRights.setCreateContentTemplateAllowed(false);
        mRights.setCreateDropInAllowed(false);
        mRights.setAdministerTargetGroupsAllowed(false);
        mRights.setAdministerDatasetsAllowed(false);
        mRights.setWAInterfaceLinksAllowed(false);
        mRights.setEditSuppressionListDataAllowed(false);
        mRights.setEditScopeWideSettingsAllowed(false);
        mRights.setDataProtectionOfficer(false);
        mRights.setGroupAdmin(false);
    }

    public UserRightsFacade getmRights()
    {
        return mRights;
    }
}
