/*
 * Installs or upgrades a mail-list server component by running a bundled executable, then writes
 * its license file, copies a web-archive executable into the other component's cgi folder, and
 * records a version string and a SHA hash of the installed executable in the registry. The hash,
 * taken at construction and again after setup, is how getInstallationStatus tells whether the
 * registered executable is the one this installer recorded. doSetup stores the status it finds
 * before running, and requiresStartAfterFinish reads that stored value afterwards.
 */
package com.mitevik.setup.bundle.components;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.RegistryRootKey;
import com.mitevik.lib.win.RegistryUtil;
import com.mitevik.setup.bundle.BundleSetupData;
import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.bundle.SetupType;
import com.mitevik.setup.common.RegEntry;
import com.mitevik.setup.common.RegKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A class which represents LISTSERV Express
 * which needs to be set up via the installer
 * program.
 */
public class ListservComponent extends SetupComponent
{
	
	/**
	 * The evaluation LICENSE data.
	 */
	private String mEvalLicense;
	
	/**
	 * The SMTP host.
	 */
	private String mSMTPHost = "";
	
	/**
	 * The SMTP port.
	 */
	private int mSMTPPort = 25;
	
	/**
	 * The postmaster address.
	 */
	private String mPostmasterAddress;
	
	/**
	 * The SHA hex string of the
	 * LISTSERV executable registered
	 * for the service from the current
	 * installation, or an empty string
	 * if such file does not exist.
	 */
	private String mCurrentListservExeCRC = "";
	
	/**
	 * Creates a new <code>ListservComponent</code> instance.
	 * 
	 * @param pInstaller The associated <code>OakInstaller</code>
	 * @throws IOException in case of an I/O error
	 * @throws RegistryException in case of a registry related error
	 */
	public ListservComponent(OakInstaller pInstaller) throws IOException, RegistryException
	{
		super("LISTSERV", pInstaller);
		// The evaluation license is read once from the bundle folder under the setup root and is
		// written out in doSetup only when no license key was entered.
		mEvalLicense = IOUtil.readStringData(new File(mInstaller.getmData().getmRootFolder(), "bundle\\LISTSERV-license.merge"), "ISO8859_1");
		File lExe = this.getExeFile();
		// Only an existing executable registered for the service is hashed; otherwise the hash
		// stays empty, which getInstallationStatus reads as not installed.
		if (lExe != null)
			mCurrentListservExeCRC = this.calculateCRC(lExe);
	}

	/**
	 * @see com.mitevik.setup.bundle.components.SetupComponent#getComponentTargetFolder()
	 */
	@Override
	public File getComponentTargetFolder() throws RegistryException
	{
		// On an upgrade the folder is two levels above the registered executable, so an executable
		// at <dir>\sub\file gives <dir>.
		if (mInstaller.getBundleSetupData().getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION) {
			return this.getExeFile().getParentFile().getParentFile();
		} else {
			return new File(mInstaller.getBundleSetupData().getmListservTargetFolder());
		}
	}

	/**
	 * @see com.mitevik.setup.bundle.components.SetupComponent#getInstallationStatus()
	 */
	@Override
	public @NotNull InstallationStatus getInstallationStatus() throws RegistryException
	{
		if (mCurrentListservExeCRC.isEmpty()) {
			return InstallationStatus.STATUS_NOT_INSTALLED;
		}
		String lVersion = RegKey.LISTSERV.get(RegEntry.LMA_EXPRESS_INSTALL_VERSION);
		String lCRC = RegKey.LISTSERV.get(RegEntry.LISTSERV_EXE_CRC);
		// A stored hash that differs from the current executable's hash means the executable was
		// replaced since it was recorded, so the install counts as unknown.
		if ((lVersion != null) && (lCRC != null) && (lCRC.equals(mCurrentListservExeCRC))) {
			// The stored value has the form "<version>#<installer revision>", and the revision
			// defaults to 1 when there is no '#'. For example, "2.1#3" gives version "2.1" and
			// revision 3, and against installer version "2.1" with revision 4 this returns
			// previous version.
			int lOldInstVer = 1;
			int lIndex = lVersion.indexOf("#");
			if (lIndex > -1) {
				try {
					lOldInstVer = Integer.parseInt(lVersion.substring(lIndex + 1));
				} catch (NumberFormatException e) {
					return InstallationStatus.STATUS_UNKNOWN_INSTALLATION;
				}
				lVersion = lVersion.substring(0, lIndex);
			}
			if (lVersion.equals(mInstaller.getVersionInInstaller())) {
				if (lOldInstVer == mInstaller.getCurrentInstallerVersion()) {
					return InstallationStatus.STATUS_CURRENT_VERSION;
				} else if (lOldInstVer < mInstaller.getCurrentInstallerVersion()) {
					return InstallationStatus.STATUS_PREVIOUS_VERSION;
				} else {
					return InstallationStatus.STATUS_UNKNOWN_INSTALLATION;
				}
			} else if (com.mitevik.setup.alone.OakInstaller.isUpgradePossible(lVersion, null)) {
				return InstallationStatus.STATUS_PREVIOUS_VERSION;
			} else {
				return InstallationStatus.STATUS_UNKNOWN_INSTALLATION;
			}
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
		// The status is saved before the executable runs, because afterwards it would report
		// current version, while the later steps and requiresStartAfterFinish need the status from
		// before.
		this.setmOriginalInstallStatus(this.getInstallationStatus());

		// This relative path is resolved against the process's working directory.
		String lCommand = "..\\..\\bundle\\listserv-64.exe";
		File lTargetFolder = this.getComponentTargetFolder();
		String lWAFolder = null;
		BundleSetupData lData = mInstaller.getBundleSetupData();
		// In a non-custom setup, only a fresh bundle install or an upgrade of this component runs
		// the executable, and any other case returns without changes. A custom setup runs it with
		// no options.
		if (lData.getmSetupType() != SetupType.CUSTOM) {
			if ((lData.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED)
					|| (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION)) {
				File lMaestroFolder = lData.getMaestroComponent().getComponentTargetFolder();
				String lPath = lMaestroFolder.getAbsolutePath();
				lWAFolder = lPath + "\\webapps\\scripts\\WEB-INF\\cgi";
				// Options are joined with "//", for example "
				// mode=autoupgrade//target_dir=C:\dir", with auto for a new install and
				// autoupgrade for an upgrade.
				lCommand += " mode=" + ((this.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) ? "auto" : "autoupgrade") + "//target_dir=" + lTargetFolder.getAbsolutePath();
				if (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
					// Only a new install passes the host name, postmaster, SMTP forward as
					// host:port (port 25 unless set) and archive and web paths under the other
					// component's folder.
					lCommand += "//fqdn=" + lData.getmConnectionHostName() + "//postmaster=" + mPostmasterAddress + " QUIET: HIDE: " + lData.getPostmasterAddress()
								+ "//smtp_forward=" + mSMTPHost + ":" + mSMTPPort
								+ "//www_archive_dir=" + lPath + "\\webapps\\archives//wadest=" + lWAFolder;
				}
			} else {
				return;
			}
		}
		Process lProcess = Runtime.getRuntime().exec(lCommand);
		try {
			// The call blocks until the started process exits, and an interruption only ends the
			// wait.
			lProcess.waitFor();
		} catch (InterruptedException e) {
			// nothing to do
		}
		if (lData.getmSetupType() != SetupType.CUSTOM) {
			File lLicenseFile = new File(lTargetFolder, "MAIN\\license.merge");
			// An upgrade deletes the license file. A new install writes the entered key with its
			// line endings converted to CRLF, or the evaluation license if no key was entered.
			if (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION) {
				lLicenseFile.delete();
			} else {
				String lLicense;
				if (lData.getmListservLAK() != null) {
					lLicense = lData.getmListservLAK().replace("\n", "\r\n");
				} else {
					lLicense = mEvalLicense;
				}
				IOUtil.writeStringData(lLicenseFile, lLicense, "ISO8859_1");
			}
			File lWAExe = new File(lWAFolder, "WA.EXE");
			File lNewWAExe = new File(lTargetFolder, "MAIN\\WA.EXE");
			// The copy happens only when the new file exists, the destination folder exists, and
			// the destination is missing or differs in size.
			if (lNewWAExe.isFile() && lWAExe.getParentFile().exists() && ((!lWAExe.exists()) || (lWAExe.length() != lNewWAExe.length()))) {
				Files.copy(lNewWAExe.toPath(), lWAExe.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		// The executable is looked up again after setup. If it is gone, the registry entries are
		// removed and the hash is cleared, so later status checks report not installed.
		File lExe = this.getExeFile();
		if (lExe == null) {
			RegKey lKey = RegKey.LISTSERV;
			lKey.delete(RegEntry.LMA_EXPRESS_INSTALL_VERSION);
			lKey.delete(RegEntry.LISTSERV_EXE_CRC);
			mCurrentListservExeCRC = "";
		} else {
			mCurrentListservExeCRC = this.calculateCRC(lExe);
			RegKey lKey = RegKey.LISTSERV;
			// This combined string is what getInstallationStatus later splits at '#'.
			lKey.set(RegEntry.LMA_EXPRESS_INSTALL_VERSION, this.mInstaller.getCurrentMaestroAndInstallerVersion());
			lKey.set(RegEntry.LISTSERV_EXE_CRC, mCurrentListservExeCRC);
			try {
				String lProductID64 = "{F229197E-3C5A-46B7-94E4-00BE4D7FD969}";
				// The 32-bit registry view is checked first, then the native one. If that entry's
				// install location equals the folder above the executable, the folder holding its
				// log file and the entry itself are removed.
				String lKeyName = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
				String lInstallLocation = RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, lKeyName + "\\" + lProductID64, "InstallLocation");
				if (lInstallLocation == null) {
					lKeyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
					lInstallLocation = RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, lKeyName + "\\" + lProductID64, "InstallLocation");
				}
				if ((lInstallLocation != null) && (new File(lInstallLocation).equals(lExe.getParentFile().getParentFile()))) {
					String lLogFile = RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, lKeyName + "\\" + lProductID64, "LogFile");
					if (lLogFile != null) {
						try {
							IOUtil.removeDir((new File(lLogFile)).getParentFile());
						} catch (IOException e) {
							// nothing to do
						}
					}
					RegistryUtil.deleteKey(RegistryRootKey.HKEY_LOCAL_MACHINE, lKeyName, lProductID64);
				}
			} catch (RegistryException e) {
				//nothing to do
			}
		}
	}
	
	/**
	 * @return the installed LISTSERV executable, or <code>null</code> if it does not exist
	 * @throws RegistryException in case of a registry related error
	 */
	protected File getExeFile() throws RegistryException
	{
		// Returns null when the service has no registered image path or the file at that path is
		// missing.
		String lImagePath = RegKey.LISTSERV_SERVICE.get(RegEntry.IMAGE_PATH);
		if (lImagePath == null) {
			return null;
		}
		File lExe = new File(lImagePath);
		if (! lExe.exists()) {
			return null;
		} else {
			return lExe;
		}
	}

	/**
	 * Calculates the SHA hex string of a file.
	 * 
	 * @param pFile the file to calculate the CRC of
	 * @throws IOException in case of an I/O error
	 * @return The hex string.
	 */
	protected String calculateCRC(File pFile) throws IOException
	{
		try {
			MessageDigest lDigest = MessageDigest.getInstance("SHA");
			// The whole file is read into memory before hashing, and each hash byte is then
			// appended as hex.
			byte[] lData = IOUtil.readByteData(pFile);
			byte[] lHash = lDigest.digest(lData);
			StringBuilder lResultBuilder = new StringBuilder();
			for (byte b: lHash) {
				if (b < 0x10) lResultBuilder.append('0');
				lResultBuilder.append(Integer.toHexString(b & 0xFF));
			}
			return lResultBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is rethrown as an IOException to fit the declared exceptions.
			throw new IOException(e.toString());
		}
	}

	/**
	 * @see com.mitevik.setup.bundle.components.SetupComponent#getInstalledVersion()
	 */
	@Override
	public @Nullable String getInstalledVersion()
	{
		// Installation status here rests on the registry version and the executable hash, not on
		// this value.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.setup.bundle.components.SetupComponent#requiresStartAfterFinish()
	 */
	@Override
	public boolean requiresStartAfterFinish()
	{
		// The same condition under which a non-custom doSetup runs the executable.
		return (mInstaller.getBundleSetupData().getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED)
				|| (this.getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION);
	}


	/**
	 * @return the SMTP host
	 */
	public String getmSMTPHost() { 
		return mSMTPHost; 
	}

	/**
	 * @param pSMTPHost the SMTP host to set
	 */
	public void setmSMTPHost(String pSMTPHost) {
		mSMTPHost = pSMTPHost;
	}

	/**
	 * @return the SMTP port
	 */
	public int getmSMTPPort() {
		return mSMTPPort;
	}

	/**
	 * @param pSMTPPort the SMTP port to set
	 */
	public void setmSMTPPort(int pSMTPPort) {
		mSMTPPort = pSMTPPort;
	}

	/**
	 * @return the postmaster address
	 */
	public String getmPostmasterAddress() {
		return mPostmasterAddress;
	}

	/**
	 * @param pPostmasterAddress the postmaster address to set
	 */
	public void setmPostmasterAddress(String pPostmasterAddress) {
		mPostmasterAddress = pPostmasterAddress;
	}

}
