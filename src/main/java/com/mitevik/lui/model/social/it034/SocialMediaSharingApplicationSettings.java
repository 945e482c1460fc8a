package com.mitevik.lui.model.social.it034;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.model.ForwardToFriend;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;

import java.io.Serializable;

/**
 * A scope's settings for one sharing application (a social media application rolled out by the
 * HUB, or forward-to-friend): enabled or not, a custom display name and icon that replace the
 * application's own, and whether the share URL system drop-in may use it. The application itself
 * is kept under its ref; SocialMediaSharingSettingsCache links the current one from the HUB
 * registry after loading.
 */
public class SocialMediaSharingApplicationSettings
    implements Serializable, Cloneable
{
    private static final long serialVersionUID = 3403492857103740212L;

    /** Recipient IDs of published public views are "PUB" + publish media ref, e.g. "PUB1". */
    private static final String PUBLISH_RECIPIENT_ID_PREFIX = "PUB";

    private final int mRef;

    @Nullable
    private SocialSharingBase mSharingApplication;

    private boolean mEnabled;

    @Nullable
    private String mCustomDisplayName;

    @Nullable
    private SocialSharingIcon mCustomIcon;

    private boolean mDisabledForSocialMediaShareURLSysDropIn;

    /**
     * New settings take the application's "enabled by default" flag.
     */
    public SocialMediaSharingApplicationSettings(SocialSharingBase aSharingApplication)
    {
        mRef = aSharingApplication.getRef();
        mSharingApplication = aSharingApplication;
        mEnabled = aSharingApplication.isEnabledByDefault();
    }

    /**
     * True for the recipient ID under which a published public view is tracked.
     */
    public static boolean isPublishRecipientID(@Nullable String aRecipientID)
    {
        if (aRecipientID == null || !aRecipientID.startsWith(PUBLISH_RECIPIENT_ID_PREFIX))
        {
            return false;
        }
        try
        {
            Integer.parseInt(aRecipientID.substring(PUBLISH_RECIPIENT_ID_PREFIX.length()));
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public int getRef()
    {
        return mRef;
    }

    @Nullable
    public SocialSharingBase getSharingApplication()
    {
        return mSharingApplication;
    }

    public void setSharingApplication(@Nullable SocialSharingBase aSharingApplication)
    {
        mSharingApplication = aSharingApplication;
    }

    @Nullable
    public SocialMediaApplicationType getType()
    {
        return mSharingApplication == null ? null : mSharingApplication.getType();
    }

    public boolean isForwardToFriend()
    {
        return mSharingApplication instanceof ForwardToFriend || mRef == SocialMediaApplicationType.EMAIL.mRef;
    }

    @Nullable
    public String getUniqueID()
    {
        return mSharingApplication == null ? null : mSharingApplication.getUniqueId();
    }

    /**
     * The share URL (with merge tokens) of a social media application; null for forward-to-friend.
     */
    @Nullable
    public String getShareURL()
    {
        return mSharingApplication instanceof SocialMediaSharingApplication
            ? ((SocialMediaSharingApplication) mSharingApplication).getShareURL()
            : null;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean aEnabled)
    {
        mEnabled = aEnabled;
    }

    /**
     * An application enabled by default joins the social media system drop-in when it is enabled.
     */
    public boolean isIncludedByDefaultForSocialMediaSysDropIn()
    {
        return mSharingApplication != null && mSharingApplication.isEnabledByDefault();
    }

    public boolean isDisabledForSocialMediaShareURLSysDropIn()
    {
        return mDisabledForSocialMediaShareURLSysDropIn;
    }

    public void setDisabledForCustomShareURLDropIn(boolean aDisabled)
    {
        mDisabledForSocialMediaShareURLSysDropIn = aDisabled;
    }

    /**
     * The application's own name.
     */
    @Nullable
    public String getOriginalDisplayName()
    {
        return mSharingApplication == null ? null : mSharingApplication.getName();
    }

    @Nullable
    public String getCustomDisplayName()
    {
        return mCustomDisplayName;
    }

    public void setCustomDisplayName(@Nullable String aCustomDisplayName)
    {
        mCustomDisplayName = aCustomDisplayName;
    }

    /**
     * The custom name if one is set, else the application's own.
     */
    @Nullable
    public String getDisplayName()
    {
        return mCustomDisplayName != null ? mCustomDisplayName : getOriginalDisplayName();
    }

    public String getHTMLSafeDisplayName()
    {
        return Util.encodeHTMLString(getDisplayName());
    }

    @Nullable
    public SocialSharingIcon getCustomIcon()
    {
        return mCustomIcon;
    }

    public void setCustomIcon(@Nullable SocialSharingIcon aCustomIcon)
    {
        mCustomIcon = aCustomIcon;
    }

    /**
     * The custom icon if one is set, else the application's own (may be null).
     */
    @Nullable
    public SocialSharingIcon getIcon()
    {
        if (mCustomIcon != null)
        {
            return mCustomIcon;
        }
        return mSharingApplication == null ? null : mSharingApplication.getIcon();
    }

    /**
     * A copy to edit; it replaces the original through SocialMediaSharingSettings.updateApplicationSettings.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }
}
