/*
 * Model-driven action for editing the list of social media sharing applications. The view data is
 * looked up under its session key. prepareForEdit fills it from the current user's settings and
 * returns INPUT. saveSettings checks the user's right inside the gatekeeper and then writes the
 * view back to the stored settings.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.UserRightType;

import org.apache.struts.action.ActionError;

public class SocialMediaSharingApplicationListAction
    extends LUIStruts2ModelDrivenAction<SocialMediaSharingApplicationListViewData>
    {
    /**
     * Key under which the list view data lives in the session between prepareForEdit and
     * saveSettings.
     */
    protected String getModelSessionKey()
        {
        return SocialMediaSharingApplicationListViewData.SESSION_KEY;
        }



    @Override
    protected SocialMediaSharingApplicationListViewData createNewViewData()
        throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
        {
        return new SocialMediaSharingApplicationListViewData(mBundle);
        }



    public String prepareForEdit()
        {
        return execute(() ->
            {
            mViewData.modelToView(mCurrentUser);

            return INPUT;
            });
        }



    public String saveSettings()
        {
        return execute(() ->
            {
            // The gatekeeper is closed when the try block exits, including when the rights check
            // throws.
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter(); )
                {
                if (!mCurrentUser.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS))
                    {
                    // Thrown before viewToModel runs, so a user without the right changes nothing.
                    throw new ActionException(new ActionError("app.err.insufficientRights"));
                    }

                // Relies on view data filled by an earlier prepareForEdit.
                mViewData.viewToModel(mCurrentUser);

                return SUCCESS;
                }
            });
        }
    }
