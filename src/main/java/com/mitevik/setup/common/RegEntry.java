/*
 * Names registry values, each constant holding in mName the exact value name it stands for;
 * constants are passed to RegKey lookups, as InstallerBase and SetupData do.
 */
package com.mitevik.setup.common;

public enum RegEntry
{
    VERSION("Version"),
    HOME("Home"),
    MYSQL_VERSION("MySQLVersion"),
    LMA_EXPRESS_INSTALL_VERSION("Express LMA-Build"),
    LISTSERV_EXE_CRC("Express LMA-CRC"),
    IMAGE_PATH("ImagePath"),
    COMMON_PROGRAMS("Common Programs"),
    DISPLAY_VERSION("DisplayVersion"),
    PROGRAM_FILES_DIR("ProgramFilesDir"),
    LOG_FILE("LogFile"),

    // old keys (for old installer uninstall detection)
    OLD_BUILD("LISTSERV Maestro Build"),
    OLD_BUILD2("ProductBuild"),
    OLD_PATCH("LISTSERV Maestro Patch"),
    OLD_HOME("HOME"),
    OLD_MYSQL_BUILD("MySQLBuild"),
    OLD_MYSQL_SERVICE_NAME("ServiceName"),;

    public final String mName;

    RegEntry(String pName)
    {
        mName = pName;
    }
}
