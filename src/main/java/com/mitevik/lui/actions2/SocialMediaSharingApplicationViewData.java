package com.mitevik.lui.actions2;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * View data used to edit the custom name and icon of a Social Media sharing application and to remove
 * the application from the Social Media Drop-In contents.
 */
public class SocialMediaSharingApplicationViewData
extends SocialMediaSharingApplicationViewDataBase
{
    public static final String SESSION_KEY = SocialMediaSharingApplicationViewData.class.getSimpleName()+".sessionKey";

    private boolean mForwardToFriendForStandardScope;
    private boolean mIncludedInSocialMediaSysDropIn;
    private String mCustomIconFileContentType;
    private String mCustomIconFileName;



    /**
     * setApplicationSettings sets mRef again and resets the icon and name modes from the settings.
     */
    public SocialMediaSharingApplicationViewData(
        final SocialMediaSharingApplicationSettings pApplicationSettings,
        final boolean pForwardToFriendForStandardScope,
        final boolean pIncludedInSocialMediaSysDropIn)
    {
        mRef = pApplicationSettings.getRef();
        mForwardToFriendForStandardScope = pForwardToFriendForStandardScope;
        setApplicationSettings(pApplicationSettings);
        mIncludedInSocialMediaSysDropIn = pIncludedInSocialMediaSysDropIn;
    }


    /**
     * Until setApplicationSettings is called, mApplicationSettings is null and the getters that
     * read it throw.
     */
    public SocialMediaSharingApplicationViewData()
    {
    }


    /**
     * Gets the original name of the application
     */
    public String getOriginalName()
    {
        return mApplicationSettings.getOriginalDisplayName();
    }


    /**
     * Gets the name currently shown to web users.
     * This is the name chosen by the user if there is a name chosen, otherwise it is the original
     * name.
     */
    public String getName()
    {
        return mApplicationSettings.getDisplayName();
    }


    /**
     * Checks whether or not this application is configured to get forward-to-friend Drop-Ins for the
     * standard Scope of this Social Media Application
     */
    public boolean isForwardToFriendForStandardScope()
    {
        return mForwardToFriendForStandardScope;
    }


    /**
     * Checks if an icon is defined
     */
    public boolean isIconDefined()
    {
        return mApplicationSettings.getIcon() != null;
    }


    /**
     * Returns the current icon
     */
    public SocialSharingIcon getIcon()
    {
        return mApplicationSettings.getIcon();
    }


    /**
     * This field is populated by Struts2
     */
    public File getCustomIconFile()
    {
        return mCustomIconFile;
    }


    /**
     * This field is populated by Struts2
     */
    public void setCustomIconFile(
        final File pCustomIconFile)
    {
        mCustomIconFile = pCustomIconFile;
    }


    /**
     * This field is populated by Struts2
     */
    public void setCustomIconFileContentType(
        final String pContentType)
    {
        mCustomIconFileContentType = pContentType;
    }


    /**
     * Gets whether/how the icon is maintained
     */
    public String getIconMaintenance()
    {
        // Never null: the field has a default and the setter passes a fallback.
        return mIconMaintenance.toString();
    }


    /**
     * Sets whether/how the icon is maintained
     */
    public void setIconMaintenance(
        final String pIconMaintenance)
    {
        // KEEP is passed as the fallback for text that names no constant.
        mIconMaintenance = Util.safeValueOf(IconMaintenance.class, pIconMaintenance, IconMaintenance.KEEP);
    }


    /**
     * Gets whether/how the name is maintained
     */
    public String getDisplayNameMaintenance()
    {
        return mDisplayNameMaintenance.toString();
    }


    /**
     * Sets whether/how the name is maintained
     */
    public void setDisplayNameMaintenance(
        final String pDisplayNameMaintenance)
    {
        // The fallback here is USE_CUSTOM, while the field's default in the base class is
        // USE_ORIGINAL.
        mDisplayNameMaintenance = Util.safeValueOf(DisplayNameMaintenance.class, pDisplayNameMaintenance, DisplayNameMaintenance.USE_CUSTOM);
    }


    /**
     * This field is populated by Struts2
     */
    public void setCustomIconFileName(
        final String pCustomIconFileName)
    {
        mCustomIconFileName = pCustomIconFileName;
    }


    /**
     * Check if the specified applicationDisplayName is already in use, either as the custom name of
     * another Social Media Sharing application or as the original name of any application in the
     * settings of the scope being edited.
     */
    private boolean isNameAlreadyInUse(
        final SocialMediaSharingSettings pSocialMediaSharingSettings,
        final String pApplicationDisplayName)
    {
        for (final SocialMediaSharingApplicationSettings a : pSocialMediaSharingSettings.getApplicationSettings() )
        {
            // Custom names of other applications are taken. The application's own custom name is
            // skipped by ref.
            if (mRef != a.getRef()
                && a.getCustomDisplayName() != null
                && a.getCustomDisplayName().equals(pApplicationDisplayName))
            {
                return true;
            }

            SocialMediaSharingApplicationSettings s = pSocialMediaSharingSettings.getSettingsBySharingApplicationRef( a.getRef() );
            // The original name of any application counts as taken, including this one's. Choosing
            // one's own original name as a custom name is therefore rejected. All comparisons are
            // case-sensitive.
            if ( s != null && s.getOriginalDisplayName().equals(pApplicationDisplayName))
            {
                return true;
            }
        }


        return false;
    }


    /**
     * Indicates whether the application is included in the Social Media Sharing Drop-In contents
     */
    public boolean isIncludedInSocialMediaSysDropIn()
    {
        return mIncludedInSocialMediaSysDropIn;
    }


    /**
     * Sets whether the application is included in the Social Media Sharing Drop-In contents
     */
    public void setIncludedInSocialMediaSysDropIn(
        final boolean pIncludedInSocialMediaSysDropIn)
    {
        mIncludedInSocialMediaSysDropIn = pIncludedInSocialMediaSysDropIn;
    }

    /**
     * Indicates whether the application is included in the Share URL Drop-In
     */
    public boolean isIncludedInSocialMediaShareURLDysDropIn()
    {
        return !mApplicationSettings.isDisabledForSocialMediaShareURLSysDropIn();
    }


    /**
     * Sets whether the application is included in the Share URL Drop-In contents
     */
    public void setIncludedInSocialMediaShareURLDysDropIn(
        final boolean pIncludedInSocialMediaShareURLDropIn)
    {
        // Stored inverted: including the application means setting its disabled flag to false.
        mApplicationSettings.setDisabledForCustomShareURLDropIn(!pIncludedInSocialMediaShareURLDropIn);
    }


    /**
     * Validates the values provided by the user.
     *
     * @param pSocialMediaSharingSettings a SocialMediaSharingSettings object read from
     *  cache where the application settings are stored
     * @return Vector with errors found, null if no errors found
     * @throws InternalServerException if the uploaded icon file cannot be read
     */
    public Vector<ZErrorInfo> validate(
        final SocialMediaSharingSettings pSocialMediaSharingSettings)
    throws InternalServerException
    {
        // Stays null when no error is found, so callers must check for null as well as empty.
        Vector<ZErrorInfo> errors = null;

        if (mDisplayNameMaintenance == DisplayNameMaintenance.USE_CUSTOM)
        {
            final String customName = mApplicationSettings.getCustomDisplayName();
            // An empty custom name is rejected just like a missing one.
            if (customName == null || customName.isEmpty())
            {
                // The name is mandatory
                errors = addError(
                    errors,
                    new ZErrorInfo(
                            "socialMedia/socialMediaSharingApplicationSettings.err.displayNameEmpty",
                            null,
                            "customDisplayName"));
            }
            else if (isNameAlreadyInUse(pSocialMediaSharingSettings, customName))
            {
                // All names must be unique
                errors = addError(
                    errors,
                    new ZErrorInfo(
                            "socialMedia/socialMediaSharingApplicationSettings.err.nameAlreadyInUse",
                            customName,
                            "customDisplayName"));
            }
        }
        else
        {
            // Choosing the original name clears the custom name at once, even if the icon check
            // below fails.
            mApplicationSettings.setCustomDisplayName(null);
        }

        // Build the icon settings
        if (mIconMaintenance == IconMaintenance.UPLOAD_NEW)
        {
            // No upload and a zero-length file are reported the same way.
            if (mCustomIconFile == null || mCustomIconFile.length() == 0)
            {
                errors = addError(
                    errors,
                    new ZErrorInfo(
                            "plugin/LUI19/socialMediaSharingApplicationSettings.err.missingOrInvalidIconFile",
                            null,
                            "customIconFile"));
            }
            // At most 100 KB
            else if (mCustomIconFile.length() > 102400L)
            {
                // The limit is 100 × 1024 = 102400 bytes. A 102400-byte file passes, and a
                // 102401-byte file is rejected.
                errors = addError(
                    errors,
                    new ZErrorInfo(
                            "plugin/LUI19/socialMediaSharingApplicationSettings.err.iconFileTooLarge",
                            mCustomIconFileName,
                            "customIconFile"));
            }
            else
            {
                try
                {
                    final BufferedImage bufferedImage;
                    try (final FileInputStream iconIn = new FileInputStream(mCustomIconFile))
                    {
                        bufferedImage = ServletUtil.readBufferedImage( iconIn );
                    }
                    // A null image means the file holds no image that could be decoded.
                    if (bufferedImage == null)
                    {
                        errors = addError(
                            errors,
                            new ZErrorInfo(
                                    "plugin/LUI19/socialMediaSharingApplicationSettings.err.noIconFoundInFile",
                                    mCustomIconFileName,
                                    "customIconFile"));
                    }
                    else
                    {
                        // Read the image in memory so that we can store it to database
                        final ByteArrayOutputStream bout = new ByteArrayOutputStream();

                        // The file is read a second time, so the stored bytes are the upload
                        // unchanged. Only the width and height come from the decoded image.
                        IOUtil.copyFileToStream(
                            mCustomIconFile,
                            bout);

                        final SocialSharingIcon icon = new SocialSharingIcon(
                            bout.toByteArray(),
                            mCustomIconFileContentType,
                            bufferedImage.getWidth(),
                            bufferedImage.getHeight());

                        // The icon is set on the settings before validate returns. Other errors do
                        // not undo it.
                        mApplicationSettings.setCustomIcon(icon);
                        bout.close();
                    }
                }
                catch (final IOException e)
                {
                    // A read failure is a server error. A decode failure, below, becomes a form
                    // error on the icon field instead.
                    throw new InternalServerException("Error setting social sharing icon", e);
                }
                catch (final ServletUtil.UnableToReadBufferedImageException e)
                {
                    errors = addError(
                        errors,
                        new ZErrorInfo(
                                "plugin/LUI19/socialMediaSharingApplicationSettings.err.unableToProcessIconFile",
                                e.getCauseMessage(),
                                "customIconFile"));
                }
            }
        }
        else if (mIconMaintenance == IconMaintenance.USE_ORIGINAL)
        {
            // USE_ORIGINAL clears the custom icon. KEEP leaves the icon settings untouched.
            mApplicationSettings.setCustomIcon(null);
        }

        return errors;
    }





    // Private helper methods...

    /**
     * Append the pInputFieldError to the errors Vector.
     * If the errors Vector is null, a new Vector is created.
     */
    private Vector<ZErrorInfo> addError(
        Vector<ZErrorInfo> pErrors,
        final ZErrorInfo pInputFieldError)
    {
        // Creating the Vector only when needed is what lets validate return null when there are no
        // errors.
        if (pErrors == null)
        {
            pErrors = new Vector<>();
        }

        pErrors.add( pInputFieldError );

        return pErrors;
    }



    /**
     * How validate treats the icon; anything but UPLOAD_NEW ignores the uploaded file.
     */
    public enum IconMaintenance
        {
        KEEP,       //< leave settings as is
        USE_ORIGINAL,   //< user gave checkbox to say to use original icon
        UPLOAD_NEW,     //< user uploaded a new icon
        }



    public enum DisplayNameMaintenance
        {
        USE_ORIGINAL,   //< user gave checkbox to say to use original name
        USE_CUSTOM,     //< use the custom name
        }
}
