package com.mitevik.setup.bundle.components;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.ShellUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.bundle.BundleSetupData;
import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.bundle.SetupType;
import com.mitevik.setup.common.RegEntry;
import com.mitevik.setup.common.RegKey;

import java.io.File;
import java.io.IOException;

/**
 * A class which represents Maestro which needs
 * to be set up via the alone installer.
 */
public class MaestroComponent extends SetupComponent
{

	/**
	 * The random generated client password.
	 */
	private String mClientPassword = Util.createRandomPassword(16);
	
	/**
	 * The random generated postmaster password.
	 */
	private String mPostmasterPassword = Util.createRandomPassword(16);

	/**
	 * The setup data used for the silent
	 * setup.
	 */
	private AloneSetupData mAloneSetupData;
	
	/**
	 * <code>true</code> if the
	 * alone setup was successful.
	 */
	private boolean mAloneSetupSuccessful;		

	/**
	 * Creates a new <code>MaestroComponent</code> instance. This requires the setup data to be prepared.
	 * 
	 * @param pInstaller The associated <code>OakInstaller</code>
	 */
	public MaestroComponent(OakInstaller pInstaller)
	{
		// Each instance gets new 16-character client and postmaster passwords. They are used only
		// on a fresh install and stay readable through the getters.
		super("Maestro", pInstaller);
	}

	/**
	 * @see com.mitevik.setup.bundle.components.SetupComponent#getComponentTargetFolder()
	 */
	@Override
	public File getComponentTargetFolder() throws RegistryException
	{
		String lInstalledFolder = this.getTargetFolderFromRegistry();
		// The registry folder is used only for upgrades; fresh installs go to the folder chosen in
		// the bundle setup.
		if ((lInstalledFolder == null) || (mInstaller.getBundleSetupData().getmOriginalInstallStatus() != InstallationStatus.STATUS_PREVIOUS_VERSION)) {
			return new File(mInstaller.getBundleSetupData().getmMaestroTargetFolder());
		} else {
			return new File(lInstalledFolder);
		}
	}

	/**
	 * @see com.mitevik.setup.bundle.components.SetupComponent#getInstallationStatus()
	 */
	@Override
	public @NotNull InstallationStatus getInstallationStatus() throws RegistryException
	{
		String lVersion = this.getInstalledVersion();
		if (lVersion == null) {
			return InstallationStatus.STATUS_NOT_INSTALLED;
		} else if (lVersion.equals(mInstaller.getVersionInInstaller())) {
			return InstallationStatus.STATUS_CURRENT_VERSION;
		} else if (com.mitevik.setup.alone.OakInstaller.isUpgradePossible(lVersion, this.getTargetFolderFromRegistry())) {
			return InstallationStatus.STATUS_PREVIOUS_VERSION;
		} else {
			return InstallationStatus.STATUS_UNKNOWN_INSTALLATION;
		}
	}

	/**
	 * @see com.mitevik.setup.bundle.components.SetupComponent#doSetup()
	 */
	@Override
	public void doSetup() throws IOException, RegistryException
	{
		// Recorded before installing, because checking afterwards would report
		// STATUS_CURRENT_VERSION.
		this.setmOriginalInstallStatus(this.getInstallationStatus());

		BundleSetupData lData = mInstaller.getBundleSetupData();

		// Custom setups hand everything to the alone installer's GUI. Other setup types act only
		// on a fresh bundle install or an upgrade of this component.
		if (lData.getmSetupType() != SetupType.CUSTOM) {
			if ((lData.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED)
				|| (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION)) {

				// use the alone installation library to perform the installation or upgrade via code
				mAloneSetupData = new AloneSetupData(lData.getmRootFolder());
				mAloneSetupData.doPreparations(mInstaller.getVersionInInstaller());
				mAloneSetupData.setmSilent(true);
				mAloneSetupData.setmMaestroTargetFolder(this.getComponentTargetFolder().getAbsolutePath());
				mAloneSetupData.setJavaSelected(lData.isJavaSelected());
				
				if (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
					// transfer the data from the bundle setup to the alone setup
					mAloneSetupData.setmSetupType(com.mitevik.setup.alone.SetupType.STANDARD);
					// The instance ID is the millisecond clock in base 36; for example, 36 ms
					// gives "10".
					mAloneSetupData.setmLUIInstanceID(Long.toString(System.currentTimeMillis(), 36));
					mAloneSetupData.setmAdminPassword(lData.getmAdminPassword());
					mAloneSetupData.setmSamplePassword(lData.getmSamplePassword());
					mAloneSetupData.setmDefaultAccountName(lData.getmDefaultAccountName());
					mAloneSetupData.setmDefaultAccountPassword(lData.getmDefaultAccountPassword());
					mAloneSetupData.setmConnectionHostName(lData.getmConnectionHostName());
					mAloneSetupData.setmTrackingURLHost(lData.getmConnectionHostName());
					mAloneSetupData.setmLISTSERVHost(lData.getmConnectionHostName());
					mAloneSetupData.setmClientAddress(lData.getClientAddress());
					mAloneSetupData.setmClientPassword(mClientPassword);
					mAloneSetupData.setmPostmasterAddress(lData.getPostmasterAddress());
					mAloneSetupData.setmPostmasterPassword(mPostmasterPassword);
					mAloneSetupData.setmServiceAccountName(lData.getmServiceAccountName());
					mAloneSetupData.setmServiceAccountPassword(lData.getmServiceAccountPassword());
					mAloneSetupData.setmWAInterfaceLinkURL("http://" + lData.getmConnectionHostName() + "/scripts/wa.exe");
					// create the archive folder temporarily to determine its space-free path
					File lArchiveFolder = new File(lData.getmMaestroTargetFolder(), "\\LISTSERV\\LISTS");
					// mkdirs returns false if the LISTS folder already exists, so an existing
					// folder is accepted as well; it is then kept.
					boolean lArchiveFolderCreated = lArchiveFolder.mkdirs();
					if (! lArchiveFolderCreated && ! lArchiveFolder.isDirectory()) {
						throw new IOException("Could not create archive folder");
					}
					// The folder must exist at this point to get its space-free form.
					mAloneSetupData.setmLISTSERVArchiveFolder(ShellUtil.getSpaceFreePath(lArchiveFolder.getAbsolutePath()));
					// remove the temporary folder again
					if (lArchiveFolderCreated) {
						IOUtil.removeDir(lArchiveFolder.getParentFile());
					}
				}

				// finally, perform the installation or upgrade
				mAloneSetupSuccessful = com.mitevik.setup.alone.OakInstaller.executeMainSilent(mAloneSetupData);

				// The overview page is written for fresh installs whatever the result of the alone
				// setup. The template path is relative to the working directory.
				if (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
					File lErsatzOverviewPage = new File("..\\..\\bundle\\FirstSteps.html");
					File lOverviewPage = new File(this.getComponentTargetFolder(), "setup-data\\FirstSteps.html");
					String lPageContent = IOUtil.readStringData(lErsatzOverviewPage, "ISO8859_1");
					lPageContent = lPageContent.replace("#TODO:HOSTNAME", lData.getmConnectionHostName());
					String lAccountName = lData.getmDefaultAccountName();
					if (lAccountName != null) {
						// With a default account, the markers are removed and the account section
						// is shown.
						lPageContent = lPageContent.replace("#TODO:COMMENTSTART", "");
						lPageContent = lPageContent.replace("#TODO:DEFAULTACCOUNT", lAccountName);
						lPageContent = lPageContent.replace("#TODO:COMMENTEND", "");
					} else {
						// Without one, the section is wrapped in an HTML comment so the page hides
						// it.
						lPageContent = lPageContent.replace("#TODO:COMMENTSTART", "<!--");
						lPageContent = lPageContent.replace("#TODO:COMMENTEND", "-->");
					}
					IOUtil.writeStringData(lOverviewPage, lPageContent, "ISO8859_1");
				}
			}
		} else {
			// start the alone setup with its GUI
			com.mitevik.setup.alone.OakInstaller.main(new String[] {"-root:" + lData.getmRootFolder()});
		}
	}

	/**
	 * @return the client password
	 */
	public String getClientPassword()
	{
		return mClientPassword;
	}

	/**
	 * @return the postmaster password
	 */
	public String getPostmasterPassword()
	{
		return mPostmasterPassword;
	}

	/**
	 * @return the setup data used for the silent
	 * 			setup.
	 */
	public AloneSetupData getAloneSetupData()
	{
		return mAloneSetupData;
	}

	/**
	 * @return true if the alone setup for Maestro was successful,
	 * 			false otherwise.
	 */
	public boolean ismAloneSetupSuccessful()
	{
		return mAloneSetupSuccessful;
	}

	// TODO maybe move to AloneSetupData
	/**
	 * Queries the registry to find the target folder from the current installation
	 * (if any exists).
	 * 
	 * @return the target folder, or null if maestro is not installed
	 * @throws RegistryException in case of a registry related error
	 */
	public String getTargetFolderFromRegistry() throws RegistryException
	{
		// The current registry key takes precedence; the old key is only a fallback.
		String lInstalledFolder = RegKey.LMA.get(RegEntry.HOME);
		if (lInstalledFolder == null) {
			lInstalledFolder = RegKey.OLD_LMA.get(RegEntry.OLD_HOME);
		}
		return lInstalledFolder;
	}
	
	// TODO maybe move to AloneSetupData
	/**
	 * Queries the registry to find the version of the current installation
	 * (if any exists).
	 * 
	 * @return the version, or null if maestro is not installed
	 * @throws RegistryException in case of a registry related error
	 */
	@Override
	public @Nullable String getInstalledVersion() throws RegistryException
	{
		// Lookup order is the current version entry, then the two old build entries.
		String lVersion = RegKey.LMA.get(RegEntry.VERSION);
		if (lVersion == null) {
			lVersion = RegKey.OLD_LMA.get(RegEntry.OLD_BUILD);
			if (lVersion == null) {
				lVersion = RegKey.OLD_LMA.get(RegEntry.OLD_BUILD2);
			}
		}
		return lVersion;
	}


	/* (non-Javadoc)
	 * @see com.mitevik.setup.bundle.components.SetupComponent#requiresStartAfterFinish()
	 */
	@Override
	public boolean requiresStartAfterFinish()
	{
		// Before doSetup runs, this component's own status is STATUS_UNDEFINED, so only the bundle
		// status decides.
		return (mInstaller.getBundleSetupData().getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED)
				|| (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION);
	}

}
