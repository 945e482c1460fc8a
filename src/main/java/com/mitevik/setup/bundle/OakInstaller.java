package com.mitevik.setup.bundle;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.ShellException;
import com.mitevik.lib.win.ShellUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.bundle.components.InstallationStatus;
import com.mitevik.setup.bundle.components.ListservComponent;
import com.mitevik.setup.bundle.components.MaestroComponent;
import com.mitevik.setup.bundle.components.SetupComponent;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.InstallerType;
import com.mitevik.setup.common.RegEntry;
import com.mitevik.setup.common.RegKey;
import com.mitevik.setup.common.form.InstallWizardFrame;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.PropertyResourceBundle;

import org.apache.tools.ant.util.KeepAliveInputStream;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
public class OakInstaller extends InstallerBase {

    public final Object mCOMPLETION_SYNC = new Object();

    private int mCurrentInstallerVersion;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static void main(String[] args) {
        try {
            String externalRoot = null;
            System.setProperty("sun.awt.exception.handler", InstallerBase.GeneralExceptionHandler.class.getName());
            for (String arg : args) {
                if ("-headless".equals(arg)) {
                    sHeadless = true;
                } else if (arg.startsWith("-root:")) {
                    externalRoot = arg.substring("-root:".length());
                }
            }
            if (sHeadless) {
                runHeadless(args);
            } else {
                final BundleSetupData data = new BundleSetupData(externalRoot);
                final PropertyResourceBundle forms = loadBundle(com.mitevik.setup.alone.OakInstaller.class,
                        "/com/mitevik/setup/bundle/form/forms.properties");

                final OakInstaller installer = new OakInstaller(data, forms);
                // wait until installerFinished() signals completion
                if (installer.getmFrame() != null) {
                    synchronized (installer.mCOMPLETION_SYNC) {
                        installer.mCOMPLETION_SYNC.wait();
                    }
                }
            }
        } catch (final InputCancelledException ice) {
            // ignore.
        } catch (final Throwable ex) {
            GeneralExceptionHandler.sInstaller = null;
            new GeneralExceptionHandler().handle(ex);
        }

    }
    ///////////////////////////////////////////////////////////////////////////
    private static void runHeadless(String[] args) {
        System.out.println();
        System.out.println("Setup was started with the \"-headless\" parameter.");
        System.out.println("The Setup-Suite will be skipped and the individual");
        System.out.println("LISTSERV Maestro Setup package will be launched");
        System.out.println("right away, in headless (text) mode.");
        System.out.println();
        System.out.println("[Press ENTER]");
        System.out.println("============================================================");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new KeepAliveInputStream(System.in)));) {
            reader.readLine();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read input from console.", e);
        }
        com.mitevik.setup.alone.OakInstaller.main(args);
    }

    ///////////////////////////////////////////////////////////////////////////
    public OakInstaller(
        final BundleSetupData setupData,
        final PropertyResourceBundle textBundle
    ) throws IOException, RegistryException {
        super(
            textBundle,
            setupData,
            new String[] {
                "11.0-19",
                textBundle.getString("Installer.currentVersion.LISTSERV")
            }
        );
        mCurrentInstallerVersion = Integer.parseInt(textBundle.getString("Installer.currentVersion.installer"));
        setupData.initComponents(this);

        if (!ShellUtil.userIsAdmin()) {
            showOKMessage(null, getText("win.msg.userNoAdmin", new String[0]), getText("win.title.userNoAdmin", new String[0]), 1);
            throw new InputCancelledException();
        }

        setupData.setmOriginalInstallStatus(getCurrentInstallationStatus());

        if (setupData.isJavaSelectionPageRequired()) {
            setupData.setJavaSelected(true);
        } else {
            final File maestroInstallDir = new File(setupData.getmMaestroTargetFolder(), "java");
            final File reboBinDir = new File(maestroInstallDir, "bin");
            setupData.setJavaSelected(reboBinDir.exists() && reboBinDir.isDirectory());
        }

        this.mWizardLogic = new BundleWizardLogic(this);
        GeneralExceptionHandler.sInstaller = this;
        final InstallWizardPageBase page1 = this.mWizardLogic.next();
        if (page1 != null) {
            this.mFrame.show(page1, InstallWizardFrame.ShowDirection.NEXT);
        } else {
            mFrame = null;
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    public BundleSetupData getBundleSetupData() {
        return (BundleSetupData) this.mData;
    }
    ///////////////////////////////////////////////////////////////////////////
    public String getCurrentMaestroAndInstallerVersion() {
        return getVersionInInstaller() + INSTALLER_VERSION_SEPARATOR + getCurrentInstallerVersion();
    }
    ///////////////////////////////////////////////////////////////////////////
    public int getCurrentInstallerVersion() {
        return this.mCurrentInstallerVersion;
    }
    ///////////////////////////////////////////////////////////////////////////
    public void log(String message) {
    }
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void installerFinished() {
        try {
            final BundleSetupData data = getBundleSetupData();
            if (data.ismExpressSetupWasPerformed()) {
                try {
                    final MaestroComponent maestroComponent = data.getMaestroComponent();
                    if (data.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
                        this.executeExternalCommand(
                            null,
                            false,
                            false,
                            new String[] {
                                "rundll32",
                                "url.dll,FileProtocolHandler",
                                "\"" + (new File(maestroComponent.getComponentTargetFolder(), "setup-data\\FirstSteps.html")).getAbsolutePath() + "\""
                            }
                        );
                    }
                    final ListservComponent listservComponent = data.getListservComponent();
                    if (listservComponent.requiresStartAfterFinish()) {
                        boolean isSMTPLInstalled = RegKey.SMTPL_SERVICE.get(RegEntry.IMAGE_PATH) != null;
                        // 2: start as console, 1: start as service
                        if (listservComponent.getmStartupType() == BundleSetupData.STARTUP_CONSOLE) {
                            final File mainDir = new File(listservComponent.getComponentTargetFolder(), "MAIN");
                            if (isSMTPLInstalled)
                                this.executeExternalCommand(
                                    mainDir,
                                    false,
                                    false,
                                    new String[] {
                                        "cmd",
                                        "/c",
                                        "start",
                                        "\"LISTSERV SMTP Listener\"",
                                        "smtpl.exe",
                                        "START"
                                    }
                                );
                            this.executeExternalCommand(
                                mainDir,
                                false,
                                false,
                                new String[] {
                                    "cmd",
                                    "/c",
                                    "start",
                                    "\"LISTSERV\"",
                                    "lsv.exe",
                                    "START"
                                }
                            );
                        } else if (listservComponent.getmStartupType() == BundleSetupData.STARTUP_SERVICE) {
                            if (isSMTPLInstalled)
                                this.executeExternalCommand(
                                        null,
                                        false,
                                        false,
                                        new String[] {
                                                "net",
                                                "start",
                                                "LISTSERV-SMTP"
                                        }
                                );
                            this.executeExternalCommand(
                                    null,
                                    false,
                                    false,
                                    new String[] {
                                            "net",
                                            "start",
                                            "LISTSERV"
                                    }
                            );
                        }
                    }
                    if (maestroComponent.requiresStartAfterFinish()) {
                        if (maestroComponent.getmStartupType() == BundleSetupData.STARTUP_CONSOLE) {
                            this.executeExternalCommandFile(
                                "StartServerAsConsole.cmd",
                                new File(maestroComponent.getComponentTargetFolder(), "commands"),
                                true,
                                false,
                                new String[] { "start_separate" }
                            );
                        } else if (maestroComponent.getmStartupType() == BundleSetupData.STARTUP_SERVICE) {
                            this.executeExternalCommandFile(
                                "StartServerAsService.cmd",
                                new File(maestroComponent.getComponentTargetFolder(), "commands"),
                                true,
                                false,
                                new String[0]
                            );
                        }
                    }
                } catch (IOException | RegistryException e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            synchronized (this.mCOMPLETION_SYNC) {
                mCOMPLETION_SYNC.notifyAll();
            }
        }
    }
    public InstallationStatus getCurrentInstallationStatus() throws RegistryException, IOException {
        InstallationStatus result = InstallationStatus.STATUS_NOT_INSTALLED;
        for (Iterator iter = ((BundleSetupData) this.mData).getComponents(); iter.hasNext(); ) {
            final SetupComponent component = (SetupComponent) iter.next();
            final InstallationStatus current = component.getInstallationStatus();
            if (current != InstallationStatus.STATUS_NOT_INSTALLED) {
                if (
                        current == InstallationStatus.STATUS_UNKNOWN_INSTALLATION
                     || (result != InstallationStatus.STATUS_NOT_INSTALLED && result != current)
                ) {
                    result = InstallationStatus.STATUS_UNKNOWN_INSTALLATION;
                    break;
                } else {
                    result = current;
                }
            }
        }
        return result;
    }
    ///////////////////////////////////////////////////////////////////////////
    public boolean isExpressSetupPossible() throws RegistryException, IOException {
        final InstallationStatus status = getCurrentInstallationStatus();
        return
            status == InstallationStatus.STATUS_NOT_INSTALLED
         || status == InstallationStatus.STATUS_PREVIOUS_VERSION;
    }
    ///////////////////////////////////////////////////////////////////////////
    public boolean isOldWindows() throws ShellException {
        final com.mitevik.lib.win.ShellUtil.WindowsVersion version = ShellUtil.getWindowsVersion();
        return
            version == ShellUtil.WindowsVersion.WINDOWS_OLD
         || version == ShellUtil.WindowsVersion.WINDOWS_2000_SERVER
         || version == ShellUtil.WindowsVersion.WINDOWS_2000_WORKSTATION;
    }
    ///////////////////////////////////////////////////////////////////////////
    public void doSetup() {
        try {
            ((BundleWizardLogic) mWizardLogic).getProcessingPage().setIndeterminate(true);
            final BundleSetupData data = getBundleSetupData();
            final MaestroComponent maestroComponent = data.getMaestroComponent();
            if (
                    data.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED
                ||  maestroComponent.getInstallationStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION
            ) {
                maestroComponent.doSetup();
                if (!maestroComponent.ismAloneSetupSuccessful()) {
                    return;
                }
            }
            final ListservComponent listservComponent = data.getListservComponent();
            if (
                    data.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED
                ||  listservComponent.getInstallationStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION
            ) {
                listservComponent.doSetup();
            }

            data.setmExpressSetupWasPerformed(true);

            if (data.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
                final File siteCfg = new File(listservComponent.getComponentTargetFolder(), "MAIN" + File.separator + "site.cfg");
                final String siteCfgLastPart =
                    IOUtil.readStringData(siteCfg, "ISO8859_1")
                  + LINEBREAK + "DIST_ALLOWED_USERS=" + data.getClientAddress()
                  + LINEBREAK + "** The automatically defined password for " + data.getClientAddress()
                    + " is " + maestroComponent.getClientPassword()
                  + LINEBREAK + "** The automatically defined password for " + data.getPostmasterAddress()
                    + " is " + maestroComponent.getPostmasterPassword();

                final String luDbID = maestroComponent.getAloneSetupData().getmLUIInstanceID();
                IOUtil.writeStringData(
                    siteCfg,
                    siteCfgLastPart
                  + LINEBREAK + "ODBC_DSN_MAESTRODB_" + luDbID + "=LISTSERV Maestro System DB"
                  + LINEBREAK + "ODBC_UID_MAESTRODB_" + luDbID + "=luiuser"
                  + LINEBREAK + "ODBC_AUTH_MAESTRODB_" + luDbID + "=lui"
                  + LINEBREAK + "ODBC_DSN=DUMMY"
                  + LINEBREAK + "ODBC_UID=DUMMY"
                  + LINEBREAK + "ODBC_AUTH=DUMMY",
                  "ISO8859_1"
                );
                IOUtil.writeStringData(
                    new File(listservComponent.getComponentTargetFolder(), "MAIN" + File.separator + "warmstrt.file"),
                    "1 LISTSERV@" + data.getmConnectionHostName().toUpperCase() + " QUIET PWC ADD " + data.getClientAddress() + " " + maestroComponent.getClientPassword() +
                    "\r\n" + "1 LISTSERV@" + data.getmConnectionHostName().toUpperCase() + " QUIET PWC ADD " + data.getPostmasterAddress() + " " + maestroComponent.getPostmasterPassword(),
                    "ISO8859_1"
                );

                final String serviceAccount = data.getmServiceAccountName();
                if (serviceAccount != null) {
                    ShellUtil.addFileAccessRight(
                        new File(listservComponent.getComponentTargetFolder(), "LISTS"),
                        serviceAccount,
                        Integer.MIN_VALUE
                    );
                }

                final File sitewwwtpl = new File(listservComponent.getComponentTargetFolder(), "MAIN" + File.separator + "SITE.WWWTPL");
                final AloneSetupData luiData = maestroComponent.getAloneSetupData();
                final String waLinkUrl = "http://" + data.getmConnectionHostName() + "/lui/JSP/waInterfaceLinkJavaScript.jsp?base=" + Util.encodeURLString(luiData.getmWAInterfaceLinkURL()) + "&+OPTXY;";
                final String defaultwwwtpl = IOUtil.readStringData(new File(listservComponent.getComponentTargetFolder(), "MAIN" + File.separator + "default.wwwtpl"), "ISO8859_1");
                final String subnav = defaultwwwtpl.substring(defaultwwwtpl.indexOf(">>> BODY-GLOBAL-SUBNAV"));
                final String subnavEnd = subnav.substring(0, subnav.indexOf(">>>", 3));
                IOUtil.writeStringData(
                    sitewwwtpl,
                    (
                        ">>> MAESTRO-MENU Maestro Access Menu" + "\r\n"
                      + "+* This template is automatically generated by LISTSERV Maestro." + "\r\n"
                      + "+* Do NOT edit or delete this template!" + "\r\n"
                      + "+* {{{*LMA_{0}*}}}" + "\r\n"
                      + "+BB &+LOGGED_IN;" + "\r\n"
                      + "+SE LMA_OPEN_SCRIPT lma_openLUIWindow" + "\r\n"
                      + "+SE LMA_SHOW_HUB_MENUITEM true" + "\r\n"
                      + "<script language=\"JavaScript\" src=\"{1}\"></script>" + "\r\n"
                      + "<script language=\"JavaScript\">lma_init('&+PREF(GLOBAL_SUBNAV_MAESTRO);'=='1', '&+PREF(GLOBAL_SUBNAV_SUBSCRIBER_AREA);'=='1', '&+SKIN;', '&+SUBNAV-LINK-COLOR;', '&+HIDEOPTXY;'=='1', '&+EMAIL-ADDRESS;');</script>" + "\r\n"
                      + "+EB" + "\r\n"
                    )
                    .replace("{0}", luiData.getmLUIInstanceID())
                    .replace("{1}", waLinkUrl)
                  + ">>> MAESTRO-REDIRECTS Target associations for LMA -> WA" + "\r\n"
                      + "+BB &+LISTNAME;" + "\r\n"
                      + "listAdmin WIZARD=&+LNAME;&t=1" + "\r\n"
                      + "archiveSearch REPORT&z=4&1=&+LNAME;&L=&+LNAME;" + "\r\n"
                      + "+ELSE" + "\r\n"
                      + "listAdmin OWNER" + "\r\n"
                      + "archiveSearch REPORT&z=4" + "\r\n"
                      + "+EB" + "\r\n"
                      + "serverAdmin ADMINDASH" + "\r\n"
                      + "siteConfig SYSCFG&t=1" + "\r\n"
                      + "serverArchives INDEX" + "\r\n"
                      + "serverUsage REPORT&z=6&9=R&9=C&9=D&9=I&9=T&9=Y&9=%5C&f=on&s=0" + "\r\n"
                      + "virusSpam REPORT&z=6&9=R&9=Z&9=X&9=Y&9=%5D&9=%5B&9=%5C&f=on&s=0" + "\r\n"
                      + "serverActivity LOG&t=1&0=0+1+2+3+4+5+6+7+8&2=2c%7FMAIL%7F%7F%01&2=2c%7FDIST-NJE%7F%7F%01&2=2c%7FMAIL-MERGE%7F%7F%01&2=2c%7FVIRUS%7F%7F%01" + "\r\n"
                  + subnavEnd
                  + "+IM MAESTRO-MENU" + "\r\n",
                  "ISO8859_1"
                );
            }
        } catch (IOException | RegistryException | ShellException e) {
            throw new RuntimeException(e);
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String getFinishMessageKey() {
        return "msg.finish";
    }

    @NotNull
    @Override
    public InstallerType getInstallerType() {
        try {
            MaestroComponent maestroComponent = ((BundleSetupData) this.mData).getMaestroComponent();
            switch (maestroComponent.getInstallationStatus()) {
                case STATUS_NOT_INSTALLED:
                    return InstallerType.FRESH_INSTALL;
                case STATUS_CURRENT_VERSION:
                    return InstallerType.MODIFY_SAME_VERSION_AND_BUILD;
                case STATUS_PREVIOUS_VERSION:
                    String previousVersion = maestroComponent.getInstalledVersion();
                    assert previousVersion != null : "Cannot be null if installation status is STATUS_PREVIOUS_VERSION";
                    if (
                        this.getMajorMinorVersionInInstaller().equals(
                            getMajorMinorVersion(previousVersion)
                        )
                    ) {
                        return InstallerType.UPDATE_SAME_VERSION;
                    } else {
                        return InstallerType.UPGRADE_PREVIOUS_VERSION;
                    }
                case STATUS_UNKNOWN_INSTALLATION:
                default:
                    return InstallerType.UNKNOWN;
            }
        } catch (RegistryException e) {
            return InstallerType.UNKNOWN;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static final int LISTSERV = 1;

    ///////////////////////////////////////////////////////////////////////////
    public static final int MAESTRO = 0;

    public static final String INSTALLER_VERSION_SEPARATOR = "#";
}
