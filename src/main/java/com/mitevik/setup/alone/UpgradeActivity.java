/*
 * Describes an upgrade step bound to a version string of the form "version-build", optionally
 * followed by "-" and more text. isUpgradeChainStart accepts an installed version when it equals
 * that string exactly. In the later-builds mode it also accepts the same version part with a build
 * at least as high, provided the instance folder has no commands/UpgradeInfo.properties file.
 * execute does nothing in this class.
 */
package com.mitevik.setup.alone;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.common.InstallerBase;

import java.io.File;
import java.io.IOException;

public class UpgradeActivity
{
    public enum StartHere
    {
        FOR_THIS_VERSION_ONLY,
        FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION
    }

    private String mVersion;
    private String mUpgradeCompatibleVersion;
    private int mUpgradeCompatibleMinimumBuild;

    public UpgradeActivity(String parVersion, StartHere parStartHere)
    {
        mVersion = parVersion;
        // For "5.0-120" this stores "5.0" and 120. In the other mode the compatible version stays
        // null, so only exact matches pass.
        if (parStartHere == StartHere.FOR_THIS_VERSION_AND_LATER_BUILDS_OF_SAME_VERSION)
        {
            mUpgradeCompatibleVersion = extractVersionNumber(parVersion);
            mUpgradeCompatibleMinimumBuild = extractBuildNumber(parVersion);
        }
    }

    public void execute(InstallerBase parInstaller)
            throws IOException, RegistryException
    {
    }

    public String getmVersion()
    {
        return mVersion;
    }

    public boolean isUpgradeChainStart(String parVersion, String parInstallationInstance)
    {// check by specific version and build number
        // With the start set at "5.0-120" in the later-builds mode, "5.0-125" passes and "5.0-119"
        // fails, as does any version when the properties file exists.
        return mVersion.equals(parVersion)
                || ((mUpgradeCompatibleVersion != null)
                && !(new File(parInstallationInstance
                + File.separator + "commands" + File.separator
                + "UpgradeInfo.properties").exists())
                && extractVersionNumber(parVersion).equals(mUpgradeCompatibleVersion)
                && (extractBuildNumber(parVersion) >= mUpgradeCompatibleMinimumBuild));
    }

    private String extractVersionNumber(String parVersionString)
    {
        // A string without "-" gives an empty version and a build of -1.
        int ix = parVersionString.indexOf('-');
        if (ix == -1)
        {
            return "";
        }
        return parVersionString.substring(0, ix);
    }

    private int extractBuildNumber(String parVersionString)
    {
        int ix = parVersionString.indexOf('-');
        if (ix == -1)
        {
            return -1;
        }
        // For "5.0-120-beta" the build is 120. A non-numeric part such as in "5.0-rc" gives -1.
        int ix2 = parVersionString.indexOf('-', ix+1);
        if (ix2 == -1)
        {
            ix2 = parVersionString.length();
        }
        try
        {
            return Integer.parseInt(parVersionString.substring(ix+1, ix2));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
