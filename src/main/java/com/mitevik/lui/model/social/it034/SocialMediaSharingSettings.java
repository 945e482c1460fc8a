package com.mitevik.lui.model.social.it034;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.it012.SocialMediaSharingReportChartType;

import java.awt.Color;
import java.io.Serializable;
import java.util.Vector;

/**
 * The social media sharing settings of one scope, kept in the LUI registry by
 * SocialMediaSharingSettingsCache: the settings of every sharing application in the scope's order,
 * and the ordered subset that the social media system drop-in shows. Both lists hold the same
 * objects; settings are matched by their application ref.
 */
public class SocialMediaSharingSettings
    implements Serializable
{
    private static final long serialVersionUID = -2262841870651376945L;

    private final Vector<SocialMediaSharingApplicationSettings> mApplicationSettings = new Vector<SocialMediaSharingApplicationSettings>();

    private final Vector<SocialMediaSharingApplicationSettings> mSocialMediaSysDropInContents = new Vector<SocialMediaSharingApplicationSettings>();

    public Vector<SocialMediaSharingApplicationSettings> getApplicationSettings()
    {
        return mApplicationSettings;
    }

    public Vector<SocialMediaSharingApplicationSettings> getSocialMediaSysDropInContents()
    {
        return mSocialMediaSysDropInContents;
    }

    /**
     * Appends the settings of a newly rolled out application. If it is enabled and included by
     * default, it joins the system drop-in as well.
     */
    public void addApplicationSettings(SocialMediaSharingApplicationSettings aSettings)
    {
        mApplicationSettings.add(aSettings);
        if (aSettings.isEnabled() && aSettings.isIncludedByDefaultForSocialMediaSysDropIn()
            && indexOfInSocialMediaSysDropInContents(aSettings) < 0)
        {
            mSocialMediaSysDropInContents.add(aSettings);
        }
    }

    /**
     * Replaces the settings with the same ref (in both lists) by the given ones.
     */
    public void updateApplicationSettings(SocialMediaSharingApplicationSettings aSettings)
    {
        int index = indexOf(mApplicationSettings, aSettings.getRef());
        if (index > -1)
        {
            mApplicationSettings.set(index, aSettings);
        }
        index = indexOfInSocialMediaSysDropInContents(aSettings);
        if (index > -1)
        {
            mSocialMediaSysDropInContents.set(index, aSettings);
        }
    }

    public void deleteApplicationSettings(int aRef)
    {
        int index = indexOf(mApplicationSettings, aRef);
        if (index > -1)
        {
            mApplicationSettings.remove(index);
        }
    }

    @Nullable
    public SocialMediaSharingApplicationSettings getSettingsBySharingApplicationRef(int aRef)
    {
        int index = indexOf(mApplicationSettings, aRef);
        return index > -1 ? mApplicationSettings.get(index) : null;
    }

    /**
     * The first settings whose application is of the given type, or null.
     */
    @Nullable
    public SocialMediaSharingApplicationSettings getApplicationSettings(@Nullable SocialMediaApplicationType aType)
    {
        if (aType == null)
        {
            return null;
        }
        for (SocialMediaSharingApplicationSettings settings : mApplicationSettings)
        {
            if (settings.getType() == aType)
            {
                return settings;
            }
        }
        return null;
    }

    /**
     * A publish media ref is the ref of an application type (see
     * SocialMediaSharingSettingsCache.toPublishMediaRef).
     */
    @Nullable
    public SocialMediaSharingApplicationSettings getSettingsByPublishMediaRef(int aPublishMediaRef)
    {
        return getApplicationSettings(SocialMediaApplicationType.getByRef(aPublishMediaRef));
    }

    @Nullable
    public SocialMediaSharingApplicationSettings getForwardToFriendSettings()
    {
        for (SocialMediaSharingApplicationSettings settings : mApplicationSettings)
        {
            if (settings.isForwardToFriend())
            {
                return settings;
            }
        }
        return null;
    }

    public int indexOfInSocialMediaSysDropInContents(SocialMediaSharingApplicationSettings aSettings)
    {
        return indexOf(mSocialMediaSysDropInContents, aSettings.getRef());
    }

    public void addApplicationSettingsToSocialMediaSysDropInContents(SocialMediaSharingApplicationSettings aSettings)
    {
        mSocialMediaSysDropInContents.add(aSettings);
    }

    public void removeSettingsFromSysDropInContents(SocialMediaSharingApplicationSettings aSettings)
    {
        int index = indexOfInSocialMediaSysDropInContents(aSettings);
        if (index > -1)
        {
            mSocialMediaSysDropInContents.remove(index);
        }
    }

    /**
     * Puts the settings at the given position of the drop-in contents (used when reordering).
     */
    public void setSettingsForSysDropInContents(int aIndex, SocialMediaSharingApplicationSettings aSettings)
    {
        mSocialMediaSysDropInContents.set(aIndex, aSettings);
    }

    /**
     * Each application gets a report colour by its position in the scope's list (an application
     * ref or, failing that, a publish media ref); message views use the dark version of it and
     * subscribes a brighter one.
     */
    public Color getColorForSharingMediaRef(int aMediaRef, SocialMediaSharingReportChartType aChartType)
    {
        int index = indexOf(mApplicationSettings, aMediaRef);
        if (index < 0)
        {
            index = mApplicationSettings.indexOf(getSettingsByPublishMediaRef(aMediaRef));
        }
        if (index < 0)
        {
            index = Math.floorMod(aMediaRef, 10);
        }
        int base = index % 10;
        switch (aChartType)
        {
            case MESSAGE_VIEWS:
                return QuickReport.COLOR[base + 10];
            case SUBSCRIBES:
                return QuickReport.COLOR[base].brighter();
            default:
                return QuickReport.COLOR[base];
        }
    }

    private static int indexOf(Vector<SocialMediaSharingApplicationSettings> aList, int aRef)
    {
        for (int i = 0; i < aList.size(); i++)
        {
            if (aList.get(i).getRef() == aRef)
            {
                return i;
            }
        }
        return -1;
    }
}
