/*
 * Holds the choices and state for a bundle setup run that installs two components, a Maestro
 * component and a Listserv component. The constructor fills in defaults: an express setup type, a
 * free Listserv target folder found on disk, and a connection host name taken from the base class.
 * initComponents must run before any component getter, since those getters read fixed positions in
 * the component list. The wizard pages read and write this state through the accessors, and
 * isJavaSelectionPageRequired combines the stored original install status with the installed
 * Maestro version.
 */
package com.mitevik.setup.bundle;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.bundle.components.InstallationStatus;
import com.mitevik.setup.bundle.components.ListservComponent;
import com.mitevik.setup.bundle.components.MaestroComponent;
import com.mitevik.setup.bundle.components.SetupComponent;
import com.mitevik.setup.common.SetupData;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

public class BundleSetupData extends SetupData{
    
    private SetupType mSetupType; // selected setup type
    
    private String mListservTargetFolder; // Listserv installation directory
    private String mConnectionHostName;
    private String mListservLAK;

    private boolean mExpressSetupWasPerformed;
    private InstallationStatus mOriginalInstallStatus = InstallationStatus.STATUS_UNDEFINED;

    /**
     * Ordered so that index 0 is the Maestro component and index 1 the Listserv component;
     * getMaestroComponent and getListservComponent depend on this order.
     */
    private final Vector<SetupComponent> mComponents = new Vector<>();
    
    public static final int STARTUP_NOT     = 0;
    public static final int STARTUP_SERVICE = 1;
    public static final int STARTUP_CONSOLE = 2;

    
    public BundleSetupData(String arg) throws UnknownHostException {
        super(arg);
        
        // setup type
        this.mSetupType = SetupType.EXPRESS; // selected setup type
        
        // Listserv installation directory
        File listservDirectory = new File("C:\\LISTSERV");
        // Probes C:\LISTSERV, then C:\LISTSERV2, C:\LISTSERV3 and so on, and stops at the first
        // path that is missing or is an empty directory. For example, if C:\LISTSERV holds files
        // and C:\LISTSERV2 does not exist, the folder becomes C:\LISTSERV2.
        File directory = listservDirectory;
        int index = 2;
        while (true) {
            if (!directory.exists()) {
                break;
            }
            // A null result from list() makes requireNonNull throw a NullPointerException out of
            // the constructor.
            if (directory.isFile() || Objects.requireNonNull(directory.list()).length > 0) {
                directory = new File(listservDirectory.getParent(), listservDirectory.getName() + (index++));
            } else {
                break;
            }
        }
        this.mListservTargetFolder = directory.getAbsolutePath();
        
        // Starts as the host name from the base class; the setter replaces it, and the mail
        // addresses below are built from it.
        this.mConnectionHostName = this.getmHostName();
    }
    
    public void initComponents(OakInstaller installer) 
    throws IOException, RegistryException {
        // Explicit indices fix the order the component getters rely on. A second call inserts new
        // objects at 0 and 1 again and pushes the earlier ones down the list.
        this.mComponents.add(0, new MaestroComponent(installer));
        this.mComponents.add(1, new ListservComponent(installer));
    }

    public Iterator<SetupComponent> getComponents(){
        return this.mComponents.iterator();
    }

    public MaestroComponent getMaestroComponent(){
        // Throws ArrayIndexOutOfBoundsException if initComponents has not run yet.
        return (MaestroComponent) this.mComponents.elementAt(0);
    }

    public ListservComponent getListservComponent(){
        return (ListservComponent) this.mComponents.elementAt(1);
    }

    public boolean isJavaSelectionPageRequired() {
        // A fresh install always shows the Java selection page. Otherwise the page is shown only
        // when the installed Maestro version is earlier than 11.0-1.
        if (mOriginalInstallStatus == InstallationStatus.STATUS_NOT_INSTALLED) {
            return true;
        } else {
            try {
                // previous version of maestro is installed
                assert this.getMaestroComponent().getInstalledVersion() != null;
                return com.mitevik.setup.alone.OakInstaller.isVersionBeforeThresholdVersion(
                        this.getMaestroComponent().getInstalledVersion(),
                        "11.0-1");
            } catch (RegistryException e) {
                // A registry failure is rethrown unchecked, so callers need no checked exception
                // handling.
                throw new RuntimeException(e);
            }
        }
    }

    public SetupType getmSetupType() {
        return mSetupType;
    }

    public void setmSetupType(SetupType mSetupType) {
        this.mSetupType = mSetupType;
    }

    public String getmListservTargetFolder() {
        return mListservTargetFolder;
    }

    public void setmListservTargetFolder(String mListservTargetFolder) {
        this.mListservTargetFolder = mListservTargetFolder;
    }

    public String getmConnectionHostName() {
        return mConnectionHostName;
    }

    public void setmConnectionHostName(String mConnectionHostName) {
        this.mConnectionHostName = mConnectionHostName;
    }

    public boolean ismExpressSetupWasPerformed() {
        return mExpressSetupWasPerformed;
    }

    public void setmExpressSetupWasPerformed(boolean mExpressSetupWasPerformed) {
        this.mExpressSetupWasPerformed = mExpressSetupWasPerformed;
    }

    public String getmListservLAK() {
        return mListservLAK;
    }

    public void setmListservLAK(String mListservLAK) {
        this.mListservLAK = mListservLAK;
    }

    public InstallationStatus getmOriginalInstallStatus() {
        return mOriginalInstallStatus;
    }

    public void setmOriginalInstallStatus(InstallationStatus mOriginalInstallStatus) {
        this.mOriginalInstallStatus = mOriginalInstallStatus;
    }

    public String getClientAddress() {
        return "maestroclient@" + mConnectionHostName;
    }

    public String getPostmasterAddress() {
        return "maestropostmaster@" + mConnectionHostName;
    }

}
