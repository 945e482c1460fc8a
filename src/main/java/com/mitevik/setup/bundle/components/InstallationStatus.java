package com.mitevik.setup.bundle.components;

/**
 * An enumeration of the possible installation
 * status.
 */
public enum InstallationStatus
{
	/**
	 * Starting value of a component's original status until its doSetup records the real one.
	 */
	STATUS_UNDEFINED,
	STATUS_NOT_INSTALLED,
	STATUS_UNKNOWN_INSTALLATION,
	STATUS_CURRENT_VERSION,
	STATUS_PREVIOUS_VERSION
}
