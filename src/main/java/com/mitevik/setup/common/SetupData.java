/*
 * Holds the values the wizard collects: target and root folders, host name, the Java selection and
 * several account names and passwords, each behind a plain getter and setter. The constructor
 * fixes the root folder, derives a default target folder from it and records the local host's
 * canonical name; subclasses decide whether the Java selection page is needed.
 */
package com.mitevik.setup.common;

import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

public abstract class SetupData
{

    private String mHostName;
    /**
     * Starts as getDefaultMaestroTargetFolder's result and can be replaced through the setter.
     */
    protected String mMaestroTargetFolder;
    protected String mRootFolder;
    private boolean mJavaSelected;
    private String mServiceAccountName;
    private String mServiceAccountPassword;
    private String mDefaultAccountName;
    private String mDefaultAccountPassword;
    protected String mAdminPassword;
    protected String mSamplePassword;

    protected SetupData(String pRootFolder)
        throws UnknownHostException
    {
        mRootFolder = pRootFolder;
        mMaestroTargetFolder = getDefaultMaestroTargetFolder(pRootFolder);
        // getLocalHost can throw UnknownHostException, which the constructor passes on; the
        // canonical name is lower-cased, e.g. "MyHost" becomes "myhost".
        mHostName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
    }

    public String getmMaestroTargetFolder()
    {
        return mMaestroTargetFolder;
    }

    public void setmMaestroTargetFolder(String pMaestroTargetFolder)
    {
        mMaestroTargetFolder = pMaestroTargetFolder;
    }

    public String getmRootFolder()
    {
        return mRootFolder;
    }

    public String getDefaultMaestroTargetFolder(String pRootFolder)
    {
        File target;
        if (Util.isOSWindows())
        {
            String instdir;
            // on windows: check if requested install folder exists (and is not empty)
            // and add an increasing number (#) to the name until it is unused
            try
            {
                // The base folder sits under the program-files directory read from the registry,
                // or under C: if that read fails.
                instdir =
                    RegKey.WINDOWS_CURRENT_VERSION.get(RegEntry.PROGRAM_FILES_DIR);
            }
            catch (RegistryException ex)
            {
                // ProgramFiles entry could not be read, fall back to
                // C:
                instdir = "C:";
            }
            target = new File(instdir, "L-Soft" + File.separator + "Application Server");
            int i = 2;
            File targetBase = target;
            // An existing file, or a directory with entries, counts as taken, while an empty
            // directory is reused; list() returns null on an I/O error, which requireNonNull turns
            // into a NullPointerException.
            while (target.exists()
                && (target.isFile() || Objects.requireNonNull(target.list()).length > 0))
            {
                // Numbers start at 2 and go onto the original name, e.g. a taken folder X gives
                // X2, then X3.
                target = new File(targetBase.getParent(), targetBase.getName() + (i++));
            }
        }
        else
        {
            // Only whether pRootFolder is null matters, not its value. With a root folder the
            // target is a fixed folder in the user's home; without one it is the grandparent of
            // the working directory, e.g. /opt/a/b/c gives /opt/a.
            if (pRootFolder != null)
            {
                target = new File(System.getProperty("user.home"), "LISTSERVMaestro");
            }
            else
            {
                // unpacked contents with setup.xml
                target = new File("setup.xml").getAbsoluteFile().getParentFile()
                    .getParentFile().getParentFile();
            }
        }
        return target.getAbsolutePath();
    }

    public abstract boolean isJavaSelectionPageRequired();

    public boolean isJavaSelected()
    {
        return mJavaSelected;
    }

    public void setJavaSelected(boolean pJavaSelected)
    {
        mJavaSelected = pJavaSelected;
    }

    public String getmServiceAccountName()
    {
        return mServiceAccountName;
    }

    public void setmServiceAccountName(String pServiceAccountName)
    {
        mServiceAccountName = pServiceAccountName;
    }

    public String getmServiceAccountPassword()
    {
        return mServiceAccountPassword;
    }

    public void setmServiceAccountPassword(String pServiceAccountPassword)
    {
        mServiceAccountPassword = pServiceAccountPassword;
    }

    public String getmDefaultAccountName()
    {
        return mDefaultAccountName;
    }

    public void setmDefaultAccountName(String pDefaultAccountName)
    {
        mDefaultAccountName = pDefaultAccountName;
    }

    public String getmDefaultAccountPassword()
    {
        return mDefaultAccountPassword;
    }

    public void setmDefaultAccountPassword(String pDefaultAccountPassword)
    {
        mDefaultAccountPassword = pDefaultAccountPassword;
    }

    public String getmHostName()
    {
        return mHostName;
    }

    public String getmAdminPassword()
    {
        return mAdminPassword;
    }

    public void setmAdminPassword(String pAdminPassword)
    {
        mAdminPassword = pAdminPassword;
    }

    public String getmSamplePassword()
    {
        return mSamplePassword;
    }

    public void setmSamplePassword(String pSamplePassword)
    {
        mSamplePassword = pSamplePassword;
    }
}
