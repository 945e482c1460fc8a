package com.mitevik.setup.bundle.components;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.bundle.OakInstaller;

import java.io.File;
import java.io.IOException;

/**
 * An abstract class which represents a product
 * which needs to be set up via the installer
 * program.
 */
public abstract class SetupComponent
{
	
	/**
	 * The name.
	 */
	private String mName;

	/**
	 * The installation status
	 * before upgrade. If the
	 * product is installed for
	 * the first time, this will
	 * be STATUS_NOT_INSTALLED.
	 */
	private InstallationStatus mOriginalInstallStatus = InstallationStatus.STATUS_UNDEFINED;
	
	/**
	 * The startup type.
	 */
	protected int mStartupType = 0;

	/**
	 * The parent installer.
	 */
	protected OakInstaller mInstaller;

	/**
	 * Creates a new <code>SetupComponent</code> instance.
	 * 
	 * @param pName The name for the new component
	 * @param pInstaller The associated <code>OakInstaller</code>
	 */
	protected SetupComponent(String pName, OakInstaller pInstaller)
	{
		mName = pName;
		mInstaller = pInstaller;
	}

	/**
	 * @return the target folder
	 * @throws RegistryException for registry related errors
	 * @throws IOException for I/O errors
	 */
	public abstract File getComponentTargetFolder() throws RegistryException, IOException;

	/**
	 * @return the installation status
	 * @throws RegistryException for registry related errors
	 * @throws IOException for I/O errors
	 */
	public abstract @NotNull InstallationStatus getInstallationStatus() throws RegistryException, IOException;

	/**
	 * @return The version of the installed product,
	 * 			or <code>null</code> is the product
	 * 			is not installed.
	 * 			Note: Can this return values if only
	 * 					a different installation of the
	 * 					product, e.g. an old Oak install
	 * 					or a Grandma exists?
	 * @throws RegistryException for registry related errors
	 */
	public abstract @Nullable String getInstalledVersion() throws RegistryException;
	
	/**
	 * Installs the product.
	 * 
	 * @throws RegistryException for registry related errors
	 * @throws IOException for I/O errors
	 */
	public abstract void doSetup() throws IOException, RegistryException;

	/**
	 * Returns if the user needs to be questioned if the LmaService must be started after the installation is complete.
	 * @return <code>true</code> if the user needs to be asked after the installation
	 */
	public abstract boolean requiresStartAfterFinish();

	/**
	 * @return the name
	 */
	public String getmName()
	{
		return mName;
	}

	/**
	 * @return the start type
	 */
	public int getmStartupType()
	{
		return mStartupType;
	}

	/**
	 * @param pStartupType the start type to set
	 */
	public void setmStartupType(int pStartupType)
	{
		mStartupType = pStartupType;
	}

	/**
	 * @return the installation status before upgrade
	 */
	public InstallationStatus getmOriginalInstallStatus()
	{
		// Returns STATUS_UNDEFINED until setmOriginalInstallStatus is called. Both components call
		// it first thing in doSetup.
		return mOriginalInstallStatus;
	}

	/**
	 * @param pOriginalInstallStatus the installation status
	 * 									before upgrade to set
	 */
	public void setmOriginalInstallStatus(InstallationStatus pOriginalInstallStatus)
	{
		// Callers set this before the install changes what getInstallationStatus would report, so
		// it keeps the state before the upgrade.
		mOriginalInstallStatus = pOriginalInstallStatus;
	}
	
}
