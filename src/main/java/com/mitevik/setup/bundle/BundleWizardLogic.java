/*
 * Decides which wizard page follows the current one for the bundle installer, and builds each page
 * reflectively with the installer object passed in. A null current page marks the start: a
 * same-version update runs the Maestro component setup at once and shows no pages, while other
 * installer types begin at the welcome page. From there the route depends on the Windows check,
 * whether express setup is possible, the chosen setup type and the current installation status.
 * Pages are fetched through the inherited getPage, and checked exceptions from installer queries
 * are rethrown unchecked.
 */
package com.mitevik.setup.bundle;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.ShellException;
import com.mitevik.setup.bundle.components.InstallationStatus;
import com.mitevik.setup.bundle.form.BundleFinishPage;
import com.mitevik.setup.bundle.form.BundleFolderSelectionPage;
import com.mitevik.setup.bundle.form.ComponentSelectionPage;
import com.mitevik.setup.bundle.form.HostNamePage;
import com.mitevik.setup.bundle.form.LAKPage;
import com.mitevik.setup.bundle.form.NoExpressSetupPage;
import com.mitevik.setup.bundle.form.OldWindowsSetupPage;
import com.mitevik.setup.bundle.form.SMTPPage;
import com.mitevik.setup.bundle.form.SetupDataInputPage;
import com.mitevik.setup.bundle.form.SetupTypePage;
import com.mitevik.setup.bundle.form.SummaryPage;
import com.mitevik.setup.common.InstallerType;
import com.mitevik.setup.common.WizardLogic;
import com.mitevik.setup.common.form.DefaultAccountPage;
import com.mitevik.setup.common.form.InstallWizardFrame;
import com.mitevik.setup.common.form.InstallWizardPageBase;
import com.mitevik.setup.common.form.JavaSelectionPage;
import com.mitevik.setup.common.form.PasswordsPage;
import com.mitevik.setup.common.form.ProcessingInstallationPage;
import com.mitevik.setup.common.form.ServiceAccountPage;
import com.mitevik.setup.common.form.WelcomePage;

import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class BundleWizardLogic extends WizardLogic {

    /**
     * Holds the same installer that is handed to the base class, kept with its concrete type so
     * the installer-specific queries and the frame are reachable here.
     */
    private OakInstaller mInstaller;

    public BundleWizardLogic(OakInstaller wizard){
        super(wizard);
        mInstaller = wizard;
    }

    @Override
    public InstallWizardPageBase determineNext(InstallWizardPageBase currentPage) {
        // A null page means the wizard is just starting, so no page has been shown yet.
        if (currentPage == null) {
            // same-version update: no wizard pages, run the Maestro setup directly
            if (mInstaller.getInstallerType() == InstallerType.UPDATE_SAME_VERSION) {
                try {
                    final BundleSetupData bundleSetupData = this.mInstaller.getBundleSetupData();
                    // The setup type is forced to CUSTOM before doSetup, so the Maestro setup runs
                    // with that type whatever was stored before.
                    bundleSetupData.setmSetupType(SetupType.CUSTOM);
                    bundleSetupData.getMaestroComponent().doSetup();
                    // Returning null here means no wizard page is shown for this update.
                    return null;
                } catch (IOException | RegistryException e) {
                    throw new RuntimeException(e);
                }
            } else {
                return getPage(WelcomePage.class);
            }
        } else if (currentPage.getClass().equals(WelcomePage.class)) {
            try {
                // The order of checks matters: on old Windows the express-setup query is never
                // made, and the old-Windows page wins even where express setup would be possible.
                if (this.mInstaller.isOldWindows()) {
                    return getPage(OldWindowsSetupPage.class);
                } else if (this.mInstaller.isExpressSetupPossible()) {
                    return getPage(SetupTypePage.class);
                } else {
                    return getPage(NoExpressSetupPage.class);
                }
            } catch (RegistryException | IOException | ShellException e) {
                throw new RuntimeException(e);
            }
        } else if (currentPage.getClass().equals(SetupTypePage.class)) {
            // Any type other than CUSTOM takes the express route; CUSTOM goes straight to
            // component selection.
            if (this.mInstaller.getBundleSetupData().getmSetupType() != SetupType.CUSTOM) {
                try {
                    // A fresh install first asks for the folder; an existing installation skips it
                    // and goes to Java selection.
                    if (this.mInstaller.getCurrentInstallationStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
                        return getPage(BundleFolderSelectionPage.class);
                    } else {
                        return getPage(JavaSelectionPage.class);
                    }
                } catch (RegistryException | IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                return getPage(ComponentSelectionPage.class);
            }
        } else if (currentPage.getClass().equals(BundleFolderSelectionPage.class)) {
            return getPage(JavaSelectionPage.class);
        } else if (currentPage.getClass().equals(JavaSelectionPage.class)) {
            try {
                // no previous installation: continue with the configuration pages
                if (this.mInstaller.getCurrentInstallationStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
                    return getPage(HostNamePage.class);
                } else {
                    // With an installation already present, all configuration pages are skipped
                    // and installation runs directly.
                    return getPage(ProcessingInstallationPage.class);
                }
            } catch (RegistryException | IOException e) {
                throw new RuntimeException(e);
            }
        } else if (currentPage.getClass().equals(HostNamePage.class)) {
            // From here the chain is fixed: host name, SMTP, passwords, default account, setup
            // data, service account, LAK, summary, processing, finish.
            return getPage(SMTPPage.class);
        } else if (currentPage.getClass().equals(SMTPPage.class)) {
            return getPage(PasswordsPage.class);
        } else if (currentPage.getClass().equals(PasswordsPage.class)) {
            return getPage(DefaultAccountPage.class);
        } else if (currentPage.getClass().equals(DefaultAccountPage.class)) {
            return getPage(SetupDataInputPage.class);
        } else if (currentPage.getClass().equals(SetupDataInputPage.class)) {
            return getPage(ServiceAccountPage.class);
        } else if (currentPage.getClass().equals(ServiceAccountPage.class)) {
            return getPage(LAKPage.class);
        } else if (currentPage.getClass().equals(LAKPage.class)) {
            return getPage(SummaryPage.class);
        } else if (currentPage.getClass().equals(SummaryPage.class)) {
            return getPage(ProcessingInstallationPage.class);
        } else if (currentPage.getClass().equals(ProcessingInstallationPage.class)) {
            return getPage(BundleFinishPage.class);
        } else if (currentPage.getClass().equals(NoExpressSetupPage.class)) {
                // Both the no-express and old-Windows pages lead only to component selection, the
                // custom route.
                return getPage(ComponentSelectionPage.class);
        } else if (currentPage.getClass().equals(OldWindowsSetupPage.class)) {
            return getPage(ComponentSelectionPage.class);
        } else if (currentPage.getClass().equals(ComponentSelectionPage.class)) {
            // processWindowEvent delivers the closing event to the frame at once rather than
            // queueing it; the same page class is then returned as the next page.
            InstallWizardFrame frame = mInstaller.getmFrame();
            frame.processWindowEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return getPage(ComponentSelectionPage.class);
        } else {
            // Any page not listed, the finish page included, has no successor, and null is
            // returned.
            return null;
        }
    }

    @Override
    protected InstallWizardPageBase instantiatePage(Class<?> page) {
        InstallWizardPageBase pageObject = null;

        try {
            // Needs a constructor taking exactly an OakInstaller; a class without one throws
            // NoSuchMethodException and lands in the fallback below.
            pageObject = (InstallWizardPageBase)
                    page.getDeclaredConstructor(OakInstaller.class)
                    .newInstance(mInstaller);
            // The GUI is built only after construction; if this throws IOException or
            // RegistryException, the already created object is dropped as well.
            pageObject.instantiateGUIPage();
            return pageObject;
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | InstantiationException
                | IOException
                | RegistryException e) {
            // discard any partially built page and fall back below
            pageObject = null;
        }

        // Reached only when reflective creation or GUI setup failed, so the base class gets a
        // second try at building the page.
        if (pageObject == null) {
            // base class implementation...
            pageObject = super.instantiatePage(page);
        }

        return pageObject;
    }

    /**
     * The cast holds as long as getPage returns an instance of the class asked for.
     */
    public ProcessingInstallationPage getProcessingPage() {
        return (ProcessingInstallationPage)this.getPage(ProcessingInstallationPage.class);
    }
}
