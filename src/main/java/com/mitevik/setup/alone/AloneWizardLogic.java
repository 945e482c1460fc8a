package com.mitevik.setup.alone;

import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.alone.form.AloneDefaultAccountPage;
import com.mitevik.setup.alone.form.AloneServiceAccountPage;
import com.mitevik.setup.alone.form.ComponentSelectionPage;
import com.mitevik.setup.alone.form.ExpressSelectionPage;
import com.mitevik.setup.alone.form.ForcedUninstallConfirmPage;
import com.mitevik.setup.alone.form.GeneralSettingsPage;
import com.mitevik.setup.alone.form.HubSettingsPage;
import com.mitevik.setup.alone.form.ListservClientAddressPage;
import com.mitevik.setup.alone.form.ListservPostmasterAddressPage;
import com.mitevik.setup.alone.form.ListservSettingsPage;
import com.mitevik.setup.alone.form.MaintenanceSelectionPage;
import com.mitevik.setup.alone.form.SummaryPage;
import com.mitevik.setup.alone.form.TrackingURLPage;
import com.mitevik.setup.alone.form.TrkSettingsPage;
import com.mitevik.setup.alone.form.UpgradeConfirmPage;
import com.mitevik.setup.alone.form.UseExistingListservPage;
import com.mitevik.setup.common.InstallerType;
import com.mitevik.setup.common.WizardLogic;
import com.mitevik.setup.common.form.FinishPage;
import com.mitevik.setup.common.form.FolderSelectionPage;
import com.mitevik.setup.common.form.InstallWizardPageBase;
import com.mitevik.setup.common.form.JavaSelectionPage;
import com.mitevik.setup.common.form.PasswordsPage;
import com.mitevik.setup.common.form.ProcessingInstallationPage;
import com.mitevik.setup.common.form.WelcomePage;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Manager of the current setup logic.<br>
 * If current OS is Windows then the wizard logic will be different to the non-windows OS.
 * Be careful by changing anything in this place.<br>
 *
 */
public class AloneWizardLogic
    extends WizardLogic
{
    /**
     * Same object as passed to super, kept with its concrete type for getAloneSetupData and for
     * page construction.
     */
    private OakInstaller mInstaller;

    public AloneWizardLogic(OakInstaller parInstaller)
    {
        super(parInstaller);
        mInstaller = parInstaller;
    }

    /**
     * Page flow of the wizard: returns the page after parOldPage, or the first page when
     * parOldPage is null. Pages are matched by exact class, so a subclass of a listed page gets no
     * successor, the same as any unlisted page. Null is also returned after processing in silent
     * mode.
     */
    public InstallWizardPageBase determineNext(InstallWizardPageBase parOldPage)
    {
        AloneSetupData data = mInstaller.getAloneSetupData();
        // Read on every call, so a type set by an earlier page is used for this step.
        InstallationType installationType = data.getmInstallationType();
        if (parOldPage == null)
        {
            // first setup page
            if (Util.isOSWindows())
            {
                // on windows the preparations are done right away
                data.doPreparations(mInstaller.getVersionInInstaller());
            }
            // silent setup goes straight to the processing
            if (data.ismSilent())
            {
                // Silent setup skips every dialog. On non-Windows it also skips doPreparations
                // here.
                return getPage(ProcessingInstallationPage.class);
            }
            else
            {// on update of the same version the welcome page is skipped
                // UPDATE_SAME_VERSION skips WelcomePage and, on non-Windows, the folder logic that
                // follows it.
                if (mInstaller.getInstallerType() == InstallerType.UPDATE_SAME_VERSION)
                {
                    return getInitialTypeSpecificPage(data);
                }
                else
                {// else on the welcome page
                    return getPage(WelcomePage.class);
                }
            }
        }
        // if on welcome page<br>
        else if (parOldPage.getClass().equals(WelcomePage.class))
        {
            if (Util.isOSWindows())
            {// on windows go to the initial type specific page
                return getInitialTypeSpecificPage(data);
            }
            else
            {
                // A null root folder means the default Maestro target folder is used without
                // asking. It is set before doPreparations, because on non-Windows this class runs
                // doPreparations only after the folder is settled.
                if (data.getmRootFolder() == null)
                {// not need to ask user about the main installation folder
                    data.setmMaestroTargetFolder(data.getDefaultMaestroTargetFolder(null));
                    data.doPreparations(mInstaller.getVersionInInstaller());
                    return getInitialTypeSpecificPage(data);
                } else
                {// ask user about the installation folder
                    return getPage(FolderSelectionPage.class);
                }
            }
        }
        // if on the setup folder selection page<br>
        else if (parOldPage.getClass().equals(FolderSelectionPage.class))
        {
            // Windows reaches this page from the FRESH_INSTALL branch of
            // getInitialTypeSpecificPage, after preparations already ran. Non-Windows comes here
            // from WelcomePage and still has to prepare and branch by type.
            if (Util.isOSWindows())
            {// on windows the express selection follows<br>
                return getPage(ExpressSelectionPage.class);
            }
            else
            {// on other OS prepare now and go to the initial type specific page<br>
                data.doPreparations(mInstaller.getVersionInInstaller());
                return getInitialTypeSpecificPage(data);
            }
        }
        // if on the express selection page<br>
        else if (parOldPage.getClass().equals(ExpressSelectionPage.class))
        {// components selection page anyway
            return getPage(ComponentSelectionPage.class);
        }
        // if on the components selection page<br>
        else if (parOldPage.getClass().equals(ComponentSelectionPage.class))
        {// Java selection page anyway
            return getPage(JavaSelectionPage.class);
        }
        // if on the java selection page<br>
        else if (parOldPage.getClass().equals(JavaSelectionPage.class))
        {
            // UPGRADE skips all settings pages. FRESH_INSTALL with HUB selected asks for passwords
            // and the default account first. Other types, such as MODIFY arriving through the
            // maintenance and component pages, go to the HUB/TRK decision.
            if (installationType == InstallationType.UPGRADE)
            {// on upgrade - show upgrade confirmation page
                return getPage(UpgradeConfirmPage.class);
            }
            else if (installationType == InstallationType.FRESH_INSTALL)
            {// on the fresh install - ask passwords if the HUB is selected
                if (data.ismHUBSelected())
                {
                    return getPage(PasswordsPage.class);
                }
                else
                {
                    return getPage(GeneralSettingsPage.class);
                }
            }
            else
            {// then get the HUB or TRK page
                return getHUBorTRKorSummaryPage(data);
            }
        }
        // if on the maintenance page<br>
        else if (parOldPage.getClass().equals(MaintenanceSelectionPage.class))
        {
            // MODIFY goes through component and Java selection again. REMOVE_ALL and the combined
            // maintenance type start processing at once.
            if (installationType == InstallationType.MODIFY)
            {// on modify choose the components
                return getPage(ComponentSelectionPage.class);
            }
            else
            {// otherwise start the processing<br>
                return getPage(ProcessingInstallationPage.class);
            }
        }
        // if on the upgrade confirmation page<br>
        else if (parOldPage.getClass().equals(UpgradeConfirmPage.class))
        {
            return getPage(ProcessingInstallationPage.class);
        }
        // if on the forced uninstall page<br>
        else if (parOldPage.getClass().equals(ForcedUninstallConfirmPage.class))
        {
            return getPage(ProcessingInstallationPage.class);
        }
        else if (parOldPage.getClass().equals(PasswordsPage.class))
        {
            return getPage(AloneDefaultAccountPage.class);
        }
        else if (parOldPage.getClass().equals(AloneDefaultAccountPage.class))
        {
            return getPage(GeneralSettingsPage.class);
        }
        // if on the general settings page<br>
        else if (parOldPage.getClass().equals(GeneralSettingsPage.class))
        {
            if (data.ismLUISelected())
            {// if need to connecting to the LUI - ask for LUI params
                // UseExistingListservPage is offered only on Windows, and only when a LISTSERV
                // main folder is known.
                if (Util.isOSWindows()
                        && data.getmListservMainFolder() != null)
                {// an existing LISTSERV folder is known - ask whether to use it
                    return getPage(UseExistingListservPage.class);
                }
                else
                {// ask about the listserv settings
                    return getPage(ListservSettingsPage.class);
                }
            }
            else
            {// go to the HUB, TRK or summary page
                return getHUBorTRKorSummaryPage(data);
            }
        }
        // if on the use existing LUI settings page<br>
        else if (parOldPage.getClass().equals(UseExistingListservPage.class))
        {
            if (data.ismUseExistingListserv())
            {// then ask for the listserv client address
                return getPage(ListservClientAddressPage.class);
            }
            else
            {// ask about the listserv settings<br>
                return getPage(ListservSettingsPage.class);
            }
        }
        // if on the listserv client address<br>
        else if (parOldPage.getClass().equals(ListservClientAddressPage.class))
        {
            return getPage(ListservPostmasterAddressPage.class);
        }
        // if on the listserv postmaster address<br>
        else if (parOldPage.getClass().equals(ListservPostmasterAddressPage.class))
        {
            // The existing-LISTSERV path and the new-settings path both lead to TrackingURLPage.
            return getPage(TrackingURLPage.class);
        }
        // if on the listserv settings<br>
        else if (parOldPage.getClass().equals(ListservSettingsPage.class))
        {
            return getPage(TrackingURLPage.class);
        }
        // if on the tracking URL page<br>
        else if (parOldPage.getClass().equals(TrackingURLPage.class))
        {
            return getHUBorTRKorSummaryPage(data);
        }
        else if (parOldPage.getClass().equals(HubSettingsPage.class))
        {// then the TRK, service account or summary page
            return getTRKorSummaryPage(data);
        }
        else if (parOldPage.getClass().equals(TrkSettingsPage.class))
        {// windows and fresh install then go to the account page anyway
            // Same Windows FRESH_INSTALL rule as the second branch of getTRKorSummaryPage; the two
            // must agree.
            if (Util.isOSWindows()
                    && data.getmInstallationType() == InstallationType.FRESH_INSTALL
                    )
            {// then information about the account under we can run maestro as service
                return getPage(AloneServiceAccountPage.class);
            }
            else
            {// on other cases then go to the summary page
                return getPage(SummaryPage.class);
            }
        }
        // if we were on the maestro service account page<br>
        else if (parOldPage.getClass().equals(AloneServiceAccountPage.class))
        {// next is the summary page
            return getPage(SummaryPage.class);
        }
        // if we were on the summary page<br>
        else if (parOldPage.getClass().equals(SummaryPage.class))
        {// next is install logic page
            return getPage(ProcessingInstallationPage.class);
        }
        // if we were already on the installation processing page<br>
        else if (parOldPage.getClass().equals(ProcessingInstallationPage.class))
        {// silent installation has no finish page<br>
            // Silent setup returns null here because it shows no FinishPage.
            if (data.ismSilent())
            {
                return null;
            }
            else
            {// finish the setup
                // no other pages logic needed
                return getPage(FinishPage.class);
            }
        }
        // Unlisted page classes, and subclasses of listed ones, have no successor.
        return null;
    }

    /**
     * Chooses the first type-dependent page after the welcome/folder steps.
     */
    private InstallWizardPageBase getInitialTypeSpecificPage(AloneSetupData data)
    {
        switch(data.getmInstallationType())
        {
            case FRESH_INSTALL:
                // On Windows the folder is chosen from here. Non-Windows has already settled it
                // after WelcomePage, so it goes on to express selection.
                if (Util.isOSWindows())
                {// on windows the target folder is selected first
                    return getPage(FolderSelectionPage.class);
                }
                else
                {// otherwise go to the express selection
                    return getPage(ExpressSelectionPage.class);
                }
            // Maintenance types read the HTTP port from the existing config before the maintenance
            // choice is shown.
            case MODIFY:
            case REMOVE_ALL:
            case MODIFY_OR_REPAIR_OR_REMOVE_ALL:
                // on maintenance mode calculate the HTTP port
                data.parseHTTPPortFromConfigFile();
                return getPage(MaintenanceSelectionPage.class);
            case UPGRADE:
                // on the upgrade mode calculate the the HTTP port from the config file
                data.parseHTTPPortFromConfigFile();
                // Upgrade skips express and component selection and starts at Java selection.
                return getPage(JavaSelectionPage.class);
            case FORCED_UNINSTALL:
                return getPage(ForcedUninstallConfirmPage.class);
            // IMPOSSIBLE, and any type not listed above, go straight to FinishPage.
            default:
                // other types end the wizard
                return getPage(FinishPage.class);
        }
    }

    /**
     * Hub settings are asked only when HUB is not selected. Otherwise the TRK decision follows
     * directly.
     */
    private InstallWizardPageBase getHUBorTRKorSummaryPage(AloneSetupData parData)
    {
        if (!parData.ismHUBSelected())
        {// ask for hub parameters
            return getPage(HubSettingsPage.class);
        }
        else
        {// hub is selected - no hub parameters needed
            return getTRKorSummaryPage(parData);
        }
    }

    /**
     * TrkSettingsPage appears only when LUI is selected and TRK is not. Otherwise a Windows
     * FRESH_INSTALL gets the service account page and all other cases get SummaryPage.
     */
    private InstallWizardPageBase getTRKorSummaryPage(AloneSetupData parData)
    {// ask for TRK parameters if LUI is selected without TRK
        if (parData.ismLUISelected()
                && !parData.ismTRKSelected())
        {
            return getPage(TrkSettingsPage.class);
        }
        else if (Util.isOSWindows()
                && parData.getmInstallationType() == InstallationType.FRESH_INSTALL
                )
        {// then information about the account under we can run maestro as service
            return getPage(AloneServiceAccountPage.class);
        }
        else
        {// on other cases then go to the summary page
            return getPage(SummaryPage.class);
        }
    }

    /**
     * Builds a page through its constructor that takes OakInstaller. When that constructor is
     * missing or not accessible, the class is abstract, or the constructor throws, result stays
     * null and the base class builds the page instead.
     */
    protected InstallWizardPageBase instantiatePage(Class<?> parDialogClass)
    {
        InstallWizardPageBase result = null;
        try
        {
            // The parameter type must be exactly OakInstaller; a constructor declared with a
            // supertype is not found here.
            Constructor<?> c = parDialogClass.getDeclaredConstructor(new Class[]{OakInstaller.class});
            Object[] args = new Object[]{mInstaller};
            result = (InstallWizardPageBase)c.newInstance(args);
            result.instantiateGUIPage();
        }
        catch (NoSuchMethodException e)
        {
            // no action - this type of page not aware of the default installer - get other instantiate page
        }
        catch (IllegalAccessException e)
        {
            // no action - this type of page not aware of the default installer - get other instantiate page
        }
        catch (InstantiationException e)
        {
            // no action - this type of page not aware of the default installer - get other instantiate page
        }
        catch (InvocationTargetException e)
        {
            // no action - this type of page not aware of the default installer - get other instantiate page
        }
        catch (IOException e)
        {
            // the page GUI was not built - drop the page and get other instantiate page
            result = null;
        }
        catch (RegistryException e)
        {
            // the page GUI was not built - drop the page and get other instantiate page
            result = null;
        }
        if (result == null)
        {
            result = super.instantiatePage(parDialogClass);
        }
        return result;
    }

    public ProcessingInstallationPage getProcessingPage()
    {
        return (ProcessingInstallationPage)getPage(ProcessingInstallationPage.class);
    }
}
