package com.mitevik.setup.common;

/**
 * How this setup relates to what is already installed. It stays UNKNOWN until detection runs.
 */
public enum InstallerType
{
    UNKNOWN, // setup type not detected (yet)
    FRESH_INSTALL, // fresh install
    UPGRADE_PREVIOUS_VERSION, // setup is a higher version than the installed one
    UPDATE_SAME_VERSION,// update for the same version, but has a higher build number
    MODIFY_SAME_VERSION_AND_BUILD // the same build (or CRC) of the version is installed

}
