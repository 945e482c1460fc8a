/*
 * Maps each Windows command script to its path under the install's commands folder, along with
 * three flags saying whether the script applies when LUI, HUB or TRK is present.
 * replaceConfigFileText rewrites a script in place, filling its placeholder tokens with the
 * install drive and the install path.
 */
package com.mitevik.setup.alone;

import com.mitevik.setup.common.InstallerBase;

import java.io.IOException;

public enum WindowsCommandFile {
    INSTALL_SERVICE("InstallService.cmd", true, true, true),
    UNINSTALL_SERVICE("UninstallService.cmd", true, true, true),
    SET_CONFIG("SetConfig.cmd", true, true, true),
    START_AS_CONSOLE("StartServerAsConsole.cmd", true, true, true),
    START_AS_SERVICE("StartServerAsService.cmd", true, true, true),
    STOP_SERVER("StopServer.cmd", true, true, true),
    THREAD_DUMP("ThreadDump.cmd", true, true, true),
    /**
     * This name holds a subfolder, so the script is found under commands\prepareRestore.
     */
    PREPARE_BACKUP_RESTORE("prepareRestore\\PrepareBackupRestore.cmd", true, true, true);

    private String mName;
    private boolean mUsedByLUI;
    private boolean mUsedByHUB;
    private boolean mUsedByTRK;

    WindowsCommandFile(String name, boolean usedByLUI, boolean usedByHUB, boolean usedByTRK) {
        mName = name;
        mUsedByLUI = usedByLUI;
        mUsedByHUB = usedByHUB;
        mUsedByTRK = usedByTRK;
    }



    public void replaceConfigFileText(String installPath, boolean LUIPresent, boolean HUBPresent, boolean TRKPresent) throws IOException {
        // The method returns without touching the file unless at least one component is both
        // present and flagged for this script. For example, with all three presence flags false it
        // returns at once.
        if (
            !(LUIPresent && mUsedByLUI) &&
            !(HUBPresent && mUsedByHUB) &&
            !(TRKPresent && mUsedByTRK)
        ) {
            //ничего не делаем
            return;
        }

        // The first two characters of the path are taken as the drive, so "C:\Oak" gives "C:".
        // installPath must therefore have at least two characters.
        String driveLetter = installPath.substring(0, 2);
        String commandFile = installPath + "\\commands\\" + mName;
        InstallerBase.replaceConfigFileText(commandFile, "#TODO:DRIVE_LETTER", driveLetter);
        InstallerBase.replaceConfigFileText(commandFile, "#TODO:TOMCAT_HOME", installPath);
    }

}
