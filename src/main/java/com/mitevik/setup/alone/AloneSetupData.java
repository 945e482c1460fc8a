/*
 * Builds and holds the state of one setup run: what doPreparations detects about an existing
 * installation, and the choices later stored through the setters. doPreparations reads the
 * installed version and home folder from the registry on Windows, or from a .build.maestro file
 * elsewhere. It then checks for component folders under the target folder, works out the installed
 * MySQL version, and picks an installation type along with default component and Java selections.
 * The port setters store -1 when the value equals the default, so -1 always means the default
 * port. toString renders the whole state, with passwords shown only in masked form.
 */
package com.mitevik.setup.alone;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.RegEntry;
import com.mitevik.setup.common.RegKey;
import com.mitevik.setup.common.SetupData;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * Extends SetupData, which supplies mMaestroTargetFolder, mRootFolder, the admin and sample
 * passwords, the host name, the service account and the Java selection used below.
 */
public class AloneSetupData extends SetupData {

    //initialisation infos
    private InstallationType mInstallationType;
    /**
     * Null means no installed version was found; doPreparations uses this to choose between a
     * fresh install and modify, upgrade or fallback handling.
     */
    private String mInstalledVersion;
    private boolean mLUIInstalled;
    private boolean mHUBInstalled;
    private boolean mTRKInstalled;
    private boolean mJavaInstalled;
    private String mMySQLInstalledVersion;
    private File mListservMainFolder;

    private SetupType mSetupType;
    private boolean mLUISelected;
    private boolean mHUBSelected;
    private boolean mTRKSelected;
    private boolean mMySQLSelected;
    private String mConnectionHostName;
    /**
     * -1 stands for the default port 80, because setmHTTPPort stores -1 in place of 80.
     */
    private int mHTTPPort = -1;
    private boolean mUseExistingListserv;
    private String mClientAddress;
    private String mClientPassword;
    /**
     * Starts as true and changes only through its setter; the postmaster flag below follows the
     * same rule.
     */
    private boolean mClientPasswordMustBeRegistered = true;
    private String mPostmasterAddress;
    private String mPostmasterPassword;
    private boolean mPostmasterPasswordMustBeRegistered = true;
    private String mLISTSERVHost;
    private int mTCPGUIPort = -1;
    private String mLISTSERVArchiveFolder;
    private String mTrackingURLHost;
    /**
     * Starts at -2, and its setter stores any value unchanged, unlike the other port setters.
     */
    private int mTrackingURLPort = -2;
    private String mHubHost;
    private int mHubHTTPPort = -1;
    private String mTrkHost;
    private String mWAInterfaceLinkURL;

    private boolean mSilent;
    private String mLUIInstanceID;

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_TCPGUI_PORT = 2306;
    public static final String FIRST_VERSION_WITH_OPEN_JDK = "11.0-1";
    /**
     * Threshold for both isVersionWithNewCacerts and isJavaSelectionPageRequired; it holds the
     * same value as FIRST_VERSION_WITH_OPEN_JDK.
     */
    private static final String MOST_RECENT_VERSION_WITH_NEW_CACERTS = FIRST_VERSION_WITH_OPEN_JDK;

    public AloneSetupData(String aImageFolderPath) throws UnknownHostException {
        super(aImageFolderPath);
    }

    /**
     * Resets and re-detects all installation facts, then sets default selections from them. Call
     * setmSilent first, because silent mode changes how the Java selection is set. On non-Windows
     * systems mMaestroTargetFolder must already hold the target folder, since it is read before
     * anything assigns it. aVersionToInstall is compared with the detected version, so it must be
     * non-null whenever a version is found. Any RegistryException or IOException is rethrown
     * wrapped in a RuntimeException.
     */
    public void doPreparations(String aVersionToInstall) {

        try {

            //installed version
            mInstalledVersion = null;
            mListservMainFolder = null;
            // Detected anew, so a folder chosen again does not keep the type of the one before.
            mInstallationType = null;

            if (Util.isOSWindows()) {
                //use the new registry key if present,
                //otherwise fall back to the old one
                mInstalledVersion = RegKey.LMA.get(RegEntry.VERSION);
                if (mInstalledVersion != null) {
                    mMaestroTargetFolder = RegKey.LMA.get(RegEntry.HOME);
                }
                else {
                    // Old key order: OLD_BUILD, then OLD_BUILD2 if that is absent; a present
                    // OLD_PATCH value then overrides both. For example, build "A" together with
                    // patch "B" yields "B".
                    mInstalledVersion = RegKey.OLD_LMA.get(RegEntry.OLD_BUILD);
                    if (mInstalledVersion == null) {
                        mInstalledVersion = RegKey.OLD_LMA.get(RegEntry.OLD_BUILD2);
                    }
                    String oldPatchVersion = RegKey.OLD_LMA.get(RegEntry.OLD_PATCH);
                    if (oldPatchVersion != null) {
                        mInstalledVersion = oldPatchVersion;
                    }
                    if (mInstalledVersion != null) {
                        // The home folder is read only when some old version value exists;
                        // otherwise mMaestroTargetFolder keeps its earlier value.
                        mMaestroTargetFolder = RegKey.OLD_LMA.get(RegEntry.OLD_HOME);
                    }
                }

                //listserv
                String imagePath = RegKey.LISTSERV_SERVICE.get(RegEntry.IMAGE_PATH);
                // The LISTSERV main folder is recorded only when both the service executable and a
                // site.cfg beside it exist on disk; otherwise it stays null.
                if (imagePath != null) {
                    File imageFile = new File(imagePath);
                    File parentFile = imageFile.getParentFile();
                    File siteCfgFile = new File(parentFile, "site.cfg");

                    if (imageFile.exists() && siteCfgFile.exists()) {
                        mListservMainFolder = parentFile;
                    }
                }
            }
            else {
                // On non-Windows systems the version is the trimmed text of this marker file; if
                // the file is missing, the version stays null.
                File buildFile = new File(mMaestroTargetFolder, ".build.maestro");
                if (buildFile.exists() && buildFile.isFile()) {
                    mInstalledVersion = IOUtil.readStringData(buildFile, Charset.defaultCharset().name()).trim();
                }
            }

            //lui installed
            File luiFolder = new File(mMaestroTargetFolder, "lui");
            // A component counts as installed only when its folder exists and is a directory; a
            // plain file with the same name does not count.
            mLUIInstalled = luiFolder.exists() && luiFolder.isDirectory();

            //hub installed
            File hubFolder = new File(mMaestroTargetFolder, "hub");
            mHUBInstalled = hubFolder.exists() && hubFolder.isDirectory();

            //trk installed
            File trkFolder = new File(mMaestroTargetFolder, "trk");
            mTRKInstalled = trkFolder.exists() && trkFolder.isDirectory();

            //java installed
            File javaBinFolder = new File(new File(mMaestroTargetFolder, "java"), "bin");
            // Java counts as installed only when the java/bin subfolder exists.
            mJavaInstalled = javaBinFolder.exists() && javaBinFolder.isDirectory();

            //mysql installed
            mMySQLInstalledVersion = null;

            //setup type
            if (mInstalledVersion == null) {
                File targetFolder = new File(mMaestroTargetFolder);
                String[] children;
                //fresh install
                if (Util.isOSWindows() || !targetFolder.exists() || (targetFolder.isDirectory() && ((children = targetFolder.list()) != null && children.length == 0))) {
                    mInstallationType = InstallationType.FRESH_INSTALL;

                    mLUISelected = true;
                    mHUBSelected = true;
                    mTRKSelected = true;
                    mMySQLSelected = true;
                    // For a fresh install every component is preselected, but Java is preselected
                    // only in interactive mode.
                    if (!mSilent) {
                        setJavaSelected(true);
                    }
                }
            }
            else {
                // The MySQL version is looked up only when the LUI folder exists; otherwise it
                // stays null, and so MySQL is not selected.
                if (mLUIInstalled) {
                    //query mysql installed version
                    if (Util.isOSWindows()) {
                        // Tries the current registry entry first, then falls back to the old LUI
                        // key.
                        mMySQLInstalledVersion = RegKey.LMA.get(RegEntry.MYSQL_VERSION);
                        if (mMySQLInstalledVersion == null) {
                            mMySQLInstalledVersion = RegKey.OLD_LUI.get(RegEntry.OLD_MYSQL_BUILD);
                        }
                    }
                    else {
                        if (mInstalledVersion != null) {
                            File databaseBinFolder = new File(mMaestroTargetFolder, "lui/database/bin");
                            // The version is inferred from the folder layout. Both
                            // lui/database/bin and lui/database/lib give "8.0.25"; bin alone gives
                            // "5.5.16"; no bin folder leaves it null.
                            if (databaseBinFolder.exists() && databaseBinFolder.isDirectory()) {
                                File databaseLibFolder = new File(mMaestroTargetFolder, "lui/database/lib");
                                if (databaseLibFolder.exists() && databaseLibFolder.isDirectory()) {
                                    mMySQLInstalledVersion = "8.0.25";
                                }
                                else {
                                    mMySQLInstalledVersion = "5.5.16";
                                }
                            }
                        }
                    }
                }

                // Selections start out mirroring what is installed, so a repair or upgrade keeps
                // the same component set by default.
                if (mMaestroTargetFolder != null) {

                    mLUISelected = mLUIInstalled;
                    mHUBSelected = mHUBInstalled;
                    mTRKSelected = mTRKInstalled;
                    mMySQLSelected = isAnyMySQLInstalled();
                    // The same version as the one being installed means modify. On Windows this
                    // choice also offers repair and full removal.
                    if (aVersionToInstall.equals(mInstalledVersion)) {
                        //modify / repair / uninstall all
                        if (Util.isOSWindows()) {
                            mInstallationType = InstallationType.MODIFY_OR_REPAIR_OR_REMOVE_ALL;
                        }
                        else {
                            mInstallationType = InstallationType.MODIFY;
                        }
                    }
                    else if (OakInstaller.isUpgradePossible(mInstalledVersion, mMaestroTargetFolder)) {
                        mInstallationType = InstallationType.UPGRADE;
                    }

                    // In silent mode the Java selection is left untouched while the Java selection
                    // page is still required, which depends on the installation type just set.
                    // Otherwise it mirrors whether Java is already present.
                    if (!this.mSilent || !isJavaSelectionPageRequired()) {
                        setJavaSelected(mJavaInstalled);
                    }
                }
            }

            //if installation type has not been detected until now
            if (mInstallationType == null) {
                if (Util.isOSWindows()) {
                    mInstallationType = InstallationType.FORCED_UNINSTALL;
                }
                else {
                    mInstallationType = InstallationType.IMPOSSIBLE;
                }
            }

            // The connection host starts as the host name from the base class and can be replaced
            // through setmConnectionHostName.
            mConnectionHostName = this.getmHostName();

        }
        catch (RegistryException | IOException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * Reads the Port key from conf/tomcat.ini under the target folder, defaulting to 80, and
     * passes it through setmHTTPPort. So Port=8080 stores 8080, while a missing key or Port=80
     * stores -1.
     */
    public void parseHTTPPortFromConfigFile() {
        setmHTTPPort(new MitevikProperties(this.mMaestroTargetFolder + File.separator + "conf" + File.separator + "tomcat.ini").getIniInteger("Port", DEFAULT_HTTP_PORT));
    }

    /**
     * Passes the installed version and the "11.0-1" threshold to
     * OakInstaller.isVersionBeforeThresholdVersion and returns its answer.
     */
    public boolean isVersionWithNewCacerts() {
        return OakInstaller.isVersionBeforeThresholdVersion(mInstalledVersion, MOST_RECENT_VERSION_WITH_NEW_CACERTS);
    }

    public boolean isJavaInstalled() {
        return mJavaInstalled;
    }

    @Override
    public boolean isJavaSelectionPageRequired() {
        // Every installation type except UPGRADE needs the page. An upgrade needs it only when the
        // installed version is before the threshold that isVersionWithNewCacerts also uses.
        return (mInstallationType != InstallationType.UPGRADE) || OakInstaller.isVersionBeforeThresholdVersion(mInstalledVersion, MOST_RECENT_VERSION_WITH_NEW_CACERTS);
    }

    public String getmInstalledVersion() {
        return mInstalledVersion;
    }

    public InstallationType getmInstallationType() {
        return mInstallationType;
    }

    /**
     * Lets callers override the type chosen by doPreparations; isJavaSelectionPageRequired reads
     * the stored value.
     */
    public void setmInstallationType(InstallationType aInstallationType) {
        mInstallationType = aInstallationType;
    }

    public boolean ismLUIInstalled() {
        return mLUIInstalled;
    }

    public boolean ismHUBInstalled() {
        return mHUBInstalled;
    }

    public boolean ismTRKInstalled() {
        return mTRKInstalled;
    }

    public String getmMySQLInstalledVersion() {
        return mMySQLInstalledVersion;
    }

    /**
     * Depends only on whether doPreparations found a MySQL version, from the registry or from the
     * folder layout.
     */
    public boolean isAnyMySQLInstalled() {
        return (mMySQLInstalledVersion != null);
    }

    /**
     * Null unless doPreparations found both the LISTSERV service executable and its site.cfg.
     */
    public File getmListservMainFolder() {
        return mListservMainFolder;
    }

    public SetupType getmSetupType() {
        return mSetupType;
    }

    public void setmSetupType(SetupType setupType) {
        mSetupType = setupType;
    }

    public boolean ismLUISelected() {
        return mLUISelected;
    }

    public void setmLUISelected(boolean aLUISelected) {
        mLUISelected = aLUISelected;
    }

    public boolean ismHUBSelected() {
        return mHUBSelected;
    }

    public void setmHUBSelected(boolean aHUBSelected) {
        mHUBSelected = aHUBSelected;
    }

    public boolean ismTRKSelected() {
        return mTRKSelected;
    }

    public void setmTRKSelected(boolean aTRKSelected) {
        mTRKSelected = aTRKSelected;
    }

    public boolean ismMySQLSelected() {
        return mMySQLSelected;
    }

    public void setmMySQLSelected(boolean aMySQLSelected) {
        mMySQLSelected = aMySQLSelected;
    }

    /**
     * Holds the base-class host name after doPreparations, unless it has been set explicitly.
     */
    public String getmConnectionHostName() {
        return mConnectionHostName;
    }

    public void setmConnectionHostName(String aConnectionHostName) {
        mConnectionHostName = aConnectionHostName;
    }

    public int getmHTTPPort() {
        return mHTTPPort;
    }

    /**
     * Stores -1 for the default port 80. For example, 8080 is stored as is, while 80 becomes -1.
     */
    public void setmHTTPPort(int aHTTPPort) {
        if (aHTTPPort != DEFAULT_HTTP_PORT) {
            mHTTPPort = aHTTPPort;
        } else {
            mHTTPPort = -1;
        }
    }

    public boolean ismUseExistingListserv() {
        return mUseExistingListserv;
    }

    public void setmUseExistingListserv(boolean aUseExistingListserv) {
        mUseExistingListserv = aUseExistingListserv;
    }

    public String getmClientAddress() {
        return mClientAddress;
    }

    public void setmClientAddress(String aClientAddress) {
        mClientAddress = aClientAddress;
    }

    public String getmClientPassword() {
        return mClientPassword;
    }

    public void setmClientPassword(String aClientPassword) {
        mClientPassword = aClientPassword;
    }

    public boolean ismClientPasswordMustBeRegistered() {
        return mClientPasswordMustBeRegistered;
    }

    public void setmClientPasswordMustBeRegistered(boolean aClientPasswordMustBeRegistered) {
        mClientPasswordMustBeRegistered = aClientPasswordMustBeRegistered;
    }

    public String getmPostmasterAddress() {
        return mPostmasterAddress;
    }

    public void setmPostmasterAddress(String aPostmasterAddress) {
        mPostmasterAddress = aPostmasterAddress;
    }

    public String getmPostmasterPassword() {
        return mPostmasterPassword;
    }

    public void setmPostmasterPassword(String aPostmasterPassword) {
        mPostmasterPassword = aPostmasterPassword;
    }

    public boolean ismPostmasterPasswordMustBeRegistered() {
        return mPostmasterPasswordMustBeRegistered;
    }

    public void setmPostmasterPasswordMustBeRegistered(boolean aPostmasterPasswordMustBeRegistered) {
        mPostmasterPasswordMustBeRegistered = aPostmasterPasswordMustBeRegistered;
    }

    public String getmLISTSERVHost() {
        return mLISTSERVHost;
    }

    public void setmLISTSERVHost(String aLISTSERVHost) {
        mLISTSERVHost = aLISTSERVHost;
    }

    public int getmTCPGUIPort() {
        return mTCPGUIPort;
    }

    /**
     * Same rule as the HTTP port, but with default 2306: 2306 is stored as -1, and any other value
     * is kept.
     */
    public void setmTCPGUIPort(int aTCPGUIPort) {
        if (aTCPGUIPort != DEFAULT_TCPGUI_PORT) {
            mTCPGUIPort = aTCPGUIPort;
        } else {
            mTCPGUIPort = -1;
        }
    }

    public String getmLISTSERVArchiveFolder() {
        return mLISTSERVArchiveFolder;
    }

    public void setmLISTSERVArchiveFolder(String aLISTSERVArchiveFolder) {
        mLISTSERVArchiveFolder = aLISTSERVArchiveFolder;
    }

    public String getmTrackingURLHost() {
        return mTrackingURLHost;
    }

    public void setmTrackingURLHost(String aTrackingURLHost) {
        mTrackingURLHost = aTrackingURLHost;
    }

    public int getmTrackingURLPort() {
        return mTrackingURLPort;
    }

    /**
     * No normalization here, so a value of 80 is stored as 80.
     */
    public void setmTrackingURLPort(int aTrackingURLPort) {
        mTrackingURLPort = aTrackingURLPort;
    }

    public String getmHubHost() {
        return mHubHost;
    }

    public void setmHubHost(String aHubHost) {
        mHubHost = aHubHost;
    }

    public int getmHubHTTPPort() {
        return mHubHTTPPort;
    }

    /**
     * Applies the HTTP default rule to the hub port: 80 becomes -1.
     */
    public void setmHubHTTPPort(int hubHTTPPort) {
        if (hubHTTPPort != DEFAULT_HTTP_PORT) {
            mHubHTTPPort = hubHTTPPort;
        } else {
            mHubHTTPPort = -1;
        }
    }

    public String getmTrkHost() {
        return mTrkHost;
    }

    public void setmTrkHost(String aTrkHost) {
        mTrkHost = aTrkHost;
    }

    public String getmWAInterfaceLinkURL() {
        return mWAInterfaceLinkURL;
    }

    public void setmWAInterfaceLinkURL(String mWAInterfaceLinkURL) {
        this.mWAInterfaceLinkURL = mWAInterfaceLinkURL;
    }

    public boolean ismSilent() {
        return mSilent;
    }

    /**
     * Read by doPreparations to decide whether the Java selection is set, so it must be set before
     * that call.
     */
    public void setmSilent(boolean aSilent) {
        mSilent = aSilent;
    }

    public String getmLUIInstanceID() {
        return mLUIInstanceID;
    }

    public void setmLUIInstanceID(String mLUIInstanceID) {
        this.mLUIInstanceID = mLUIInstanceID;
    }

    /**
     * Lists detected facts and then selections, one per line. The admin and sample passwords
     * appear only as "[redacted]" or "---". Client and postmaster passwords appear as asterisks
     * matching their length, or "-" when null. Ports print their stored values, so -1 means the
     * default. The service account line appears only on Windows.
     */
    @Override
    public String toString() {

        String versionStr =
            "Type: " + mInstallationType + InstallerBase.LINEBREAK + "Silent: " + mSilent
            + InstallerBase.LINEBREAK + "Maestro Targetfolder: " + mMaestroTargetFolder
            + InstallerBase.LINEBREAK + "Rootfolder: " + mRootFolder + InstallerBase.LINEBREAK + "Installed: " + mInstalledVersion
            + InstallerBase.LINEBREAK + "LUI: " + mLUIInstalled + InstallerBase.LINEBREAK + "HUB: " + mHUBInstalled
            + InstallerBase.LINEBREAK + "TRK: " + mTRKInstalled + InstallerBase.LINEBREAK + "Java: " + mJavaInstalled
            + InstallerBase.LINEBREAK + "MySQL: " + mMySQLInstalledVersion + InstallerBase.LINEBREAK + "LISTSERV MAIN: " + mListservMainFolder
            + InstallerBase.LINEBREAK + "Selected:" + InstallerBase.LINEBREAK + "LUI: " + mLUISelected
            + InstallerBase.LINEBREAK + "HUB: " + mHUBSelected + InstallerBase.LINEBREAK + "TRK: " + mTRKSelected
            + InstallerBase.LINEBREAK + "Java: " + isJavaSelected() + InstallerBase.LINEBREAK + "MySQL: " + mMySQLSelected
            + InstallerBase.LINEBREAK + "Admin-Password: " + (mAdminPassword == null ? "---" : "[redacted]")
            + InstallerBase.LINEBREAK + "Sample-Password: " + (mSamplePassword == null ? "---" : "[redacted]")
            + InstallerBase.LINEBREAK + "Host Name: " + mConnectionHostName + InstallerBase.LINEBREAK + "HTTP-Port: " + mHTTPPort
            + InstallerBase.LINEBREAK + "Hub-Host: " + mHubHost + InstallerBase.LINEBREAK + "Hub-HTTP Port: " + mHubHTTPPort
            + InstallerBase.LINEBREAK + "Trk-Host: " + mTrkHost + InstallerBase.LINEBREAK + "Use Existing LISTSERV: " + mUseExistingListserv
            + InstallerBase.LINEBREAK + "LISTSERV Host: " + mLISTSERVHost + InstallerBase.LINEBREAK + "TCPGUI Port: " + mTCPGUIPort
            + InstallerBase.LINEBREAK + "Client Address: " + getmClientAddress() + InstallerBase.LINEBREAK + "Client Password: " + (getmClientPassword() == null ? "-" : Util.getCharSequence('*', getmClientPassword().length()))
            + InstallerBase.LINEBREAK + "Client Password must be registered: " + ismClientPasswordMustBeRegistered()
            + InstallerBase.LINEBREAK + "Postmaster Address: " + getmPostmasterAddress()
            + InstallerBase.LINEBREAK + "Postmaster Password: " + (getmPostmasterPassword() == null ? "-" : Util.getCharSequence('*', getmPostmasterPassword().length()))
            + InstallerBase.LINEBREAK + "Postmaster Password must be registered: " + ismPostmasterPasswordMustBeRegistered()
            + InstallerBase.LINEBREAK + "LISTSERV Archive Folder: " + mLISTSERVArchiveFolder
            + InstallerBase.LINEBREAK + "Tracking-URL-Host: " + mTrackingURLHost + InstallerBase.LINEBREAK + "Tracking-URL-Port: "
            + mTrackingURLPort + InstallerBase.LINEBREAK + "WA Interface Link URL: " + mWAInterfaceLinkURL
            + InstallerBase.LINEBREAK + "LUI Instance ID: " + mLUIInstanceID
            + InstallerBase.LINEBREAK + (Util.isOSWindows() ? ("Service Account: " + getmServiceAccountName()) : "");

        return versionStr;
    }
}
