/*
 * Fields shared by the view data of a single sharing application: its ref, its settings, an
 * uploaded icon file, and how the icon and the name are to be maintained. setApplicationSettings
 * derives both modes from what the settings already hold, so a form opens showing the current
 * choice.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lui.actions2.SocialMediaSharingApplicationViewData.DisplayNameMaintenance;
import com.mitevik.lui.actions2.SocialMediaSharingApplicationViewData.IconMaintenance;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;

import java.io.File;

public class SocialMediaSharingApplicationViewDataBase
    {
    protected int mRef;

    protected SocialMediaSharingApplicationSettings mApplicationSettings;



    protected File mCustomIconFile;
    /**
     * These defaults apply only until setApplicationSettings runs.
     */
    protected IconMaintenance mIconMaintenance = IconMaintenance.KEEP;
    protected DisplayNameMaintenance mDisplayNameMaintenance = DisplayNameMaintenance.USE_ORIGINAL;



    public int getRef()
        {
        return mRef;
        }



    public SocialMediaSharingApplicationSettings getApplicationSettings()
        {
        return mApplicationSettings;
        }



    public void setApplicationSettings(
        final SocialMediaSharingApplicationSettings pApplicationSettings)
        {
        // The ref always follows the settings object that was passed in.
        mRef = pApplicationSettings.getRef();
        mApplicationSettings = pApplicationSettings;

        // Settings with a custom icon keep it. Settings without one start at USE_ORIGINAL, so no
        // upload is expected.
        if (mApplicationSettings.getCustomIcon() != null)
            {
            mIconMaintenance = IconMaintenance.KEEP;
            }
        else
            {
            mIconMaintenance = IconMaintenance.USE_ORIGINAL;
            }

        // A custom name, even an empty one, selects USE_CUSTOM.
        if (mApplicationSettings.getCustomDisplayName() != null)
            {
            mDisplayNameMaintenance = DisplayNameMaintenance.USE_CUSTOM;
            }
        else
            {
            mDisplayNameMaintenance = DisplayNameMaintenance.USE_ORIGINAL;
            }

        // Any earlier upload is dropped, so a new settings object never carries over an old file.
        mCustomIconFile = null; // define a file by uploading a new file
        }



    /**
     * Sets only the ref and leaves the settings and both modes untouched.
     */
    public void setSharingApplication(
        final SocialMediaSharingApplication pApplication)
        {
        mRef = pApplication.getRef();
        }
    }
