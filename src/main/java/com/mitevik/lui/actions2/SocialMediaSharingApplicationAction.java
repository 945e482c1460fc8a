package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;

import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Edit the settings of the specified application.
 * The settings are edited on a copy of the SocialMediaSharingApplicationSettings object, which
 * is stored in the settings of the current user's scope when the user presses Save.
 */
public class SocialMediaSharingApplicationAction
    extends LUIStruts2ModelDrivenAction<SocialMediaSharingApplicationViewData>
    {
    /**
     * Ref of the application being edited. It is set from the request before prepareForEdit runs.
     */
    private int mMediaRef;



    @Override
    protected String getModelSessionKey()
        {
        return SocialMediaSharingApplicationViewData.SESSION_KEY;
        }



    @Override
    protected SocialMediaSharingApplicationViewData createNewViewData()
        throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
        {
        return new SocialMediaSharingApplicationViewData();
        }



    public String prepareForEdit()
        {
        return execute(() ->
            {
            final SocialMediaSharingSettings settings = LUIMain.getSocialMediaSettingsCache().getEntry(mCurrentUser);
            final SocialMediaSharingApplicationSettings s = settings.getSettingsBySharingApplicationRef(mMediaRef);
            // The form edits a clone, so the cached settings change only when saveSettings stores
            // them.
            mViewData.setApplicationSettings((SocialMediaSharingApplicationSettings)s.clone());
            // The Drop-In flag is read using the cached object, before any edit.
            mViewData.setIncludedInSocialMediaSysDropIn(settings.indexOfInSocialMediaSysDropInContents(s) > -1);

            return "socialMediaSharingApplicationSettings";
            });
        }



    public String saveSettings()
        {
        return execute(() ->
            {
            // The gatekeeper is held across the rights check, validation and the cache write, so
            // the read-modify-write of the settings happens while it is held. Try-with-resources
            // releases it on every return and exception.
            try (
                Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter(); )
                {
                // Rights are checked only on save. Preparing the form does not check them.
                if (!mCurrentUser.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS))
                    {
                    throw new ActionException(new ActionError("app.err.insufficientRights"));
                    }

                final SocialMediaSharingSettingsCache cache = LUIMain.getSocialMediaSettingsCache();
                final SocialMediaSharingSettings settings = cache.getEntry(mCurrentUser);
                // Validation may already have changed the edited settings, for example clearing
                // the custom name or setting a new icon.
                final Vector<ZErrorInfo> errors = mViewData.validate(settings);
                if (errors != null && !errors.isEmpty())
                    {
                    for (final ZErrorInfo error : errors)
                        {
                        error.addErrorAndInputFieldMarkers(this);
                        } // for

                    // Form will be redisplayed
                    return "socialMediaSharingApplicationSettings";
                    } // if

                // Remove the application settings from the current Drop-In Contents if the setting
                //  is no longer included in Drop-In
                if (!mViewData.isIncludedInSocialMediaSysDropIn())
                    {
                    settings.removeSettingsFromSysDropInContents(
                        mViewData.getApplicationSettings());
                    } // if
                // Add the application settings to the current Drop-In Contents if the setting
                //  must be included in the Drop-In, but it was not included yet
                else if (settings.indexOfInSocialMediaSysDropInContents(
                    mViewData.getApplicationSettings()) < 0)
                    {
                    settings.addApplicationSettingsToSocialMediaSysDropInContents(
                        mViewData.getApplicationSettings());
                    } // else if

                // The edited copy replaces the stored application settings only after the Drop-In
                // contents have been adjusted, and then the whole settings object is written back
                // to the cache.
                settings.updateApplicationSettings(mViewData.getApplicationSettings());
                cache.updateEntry(mCurrentUser, settings);

                return SUCCESS;
                } // try
            });
        }



    public void setMediaRef(
        final int pMediaRef)
        {
        mMediaRef = pMediaRef;
        }
    }
