package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;

import java.util.ResourceBundle;
import java.util.Vector;

public class SocialMediaSharingApplicationListViewData
    extends Struts2ViewData
    {
    public static final String SESSION_KEY = SocialMediaSharingApplicationListViewData.class.getSimpleName()+".sessionKey";

    /**
     * Parallel to mOriginallyEnabled: index i of both refers to the same application. modelToView
     * must run before viewToModel or isSocialMediaListEmpty, which otherwise hit null.
     */
    protected Vector<SocialMediaSharingApplicationViewData> mSharingApplications;
    // Whether each application was enabled when the view was built
    private Vector<Boolean> mOriginallyEnabled;



    public SocialMediaSharingApplicationListViewData(
        final ResourceBundle pBundle)
        {
        super(pBundle);
        }


    public void modelToView(
        final User pUser)
        throws InternalServerException, ZXObjectStoreException
        {
            SocialMediaSharingSettings settings = LUIMain.getSocialMediaSettingsCache().getEntry(pUser);
            mSharingApplications = new Vector<>();
            mOriginallyEnabled = new Vector<>();

            for (final SocialMediaSharingApplicationSettings appSettings :settings.getApplicationSettings())
            {
                // Each entry holds the appSettings object itself, not a clone, so changes bound
                // through the view change that object directly.
                mSharingApplications.add(new SocialMediaSharingApplicationViewData(
                    appSettings,
                    appSettings.isForwardToFriend(),
                    settings.indexOfInSocialMediaSysDropInContents(appSettings) > -1));

                // Remembers the state at build time, so viewToModel can detect a change from
                // disabled to enabled.
                mOriginallyEnabled.add(Boolean.valueOf(appSettings.isEnabled()));
            }
        }



    /**
     * Returns the Social Media list as a Vector
     */
    public Vector<SocialMediaSharingApplicationViewData> getSocialMedia()
        {
        return mSharingApplications;
        }



    /**
     * Updates the Social Media Drop-In contents of the user's settings according to the
     * enabled state of each application and stores the settings.
     */
    public void viewToModel(
        final User pUser)
        throws InternalServerException, ZXObjectStoreException
        {
        final SocialMediaSharingSettingsCache cache = LUIMain.getSocialMediaSettingsCache();
        // The settings are fetched again here instead of reusing the ones read in modelToView.
        SocialMediaSharingSettings settings = cache.getEntry(pUser);

        for (int i=0; i<mSharingApplications.size(); i++)
            {
            final SocialMediaSharingApplicationSettings appSettings =
                mSharingApplications.elementAt(i).getApplicationSettings();

            // A disabled application is always removed from the Drop-In, whatever its earlier
            // state.
            if (appSettings.isEnabled() == false)
                {
                // Remove the application settings from the current
                //  Social Media Drop-In Contents if the setting is now disabled
                settings.removeSettingsFromSysDropInContents(appSettings);
                } // if
            else if (mOriginallyEnabled.get(i).booleanValue() == false
                && appSettings.isIncludedByDefaultForSocialMediaSysDropIn())
                {
                // The setting was originally disabled
                // Now it is enabled and included by default in drop-in
                if (settings.indexOfInSocialMediaSysDropInContents(appSettings) < 0)
                    {
                    // Add them now, because they are not in the drop-in contents yet
                    settings.addApplicationSettingsToSocialMediaSysDropInContents(appSettings);
                    } // if
                } // else

            // If the setting was originally enabled and is still enabled, the drop-in contents
            //  are left unchanged.
            } // for i

        try
            {
            cache.updateEntry(pUser, settings);
            }
        catch (final ZXObjectStoreException e)
            {
            // A store failure reaches the caller as an InternalServerException.
            throw new InternalServerException(e);
            } // catch
        }



    public boolean isSocialMediaListEmpty()
        {
        return mSharingApplications.isEmpty();
        }
    }
