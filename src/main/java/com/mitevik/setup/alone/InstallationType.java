package com.mitevik.setup.alone;

/**
 * Available installation types <br>
 *
 */
public enum InstallationType
{
    FRESH_INSTALL,              // Fresh install
    FORCED_UNINSTALL,           // Force Uninstall
    IMPOSSIBLE,                 // Such upgrade or install impossible.<br>
    /**
     * Like MODIFY and REMOVE_ALL, this type leads to the maintenance selection page.
     */
    MODIFY_OR_REPAIR_OR_REMOVE_ALL,
    UPGRADE,                    // Upgrade: Есть установленная версия которая подлежит обновлению
    MODIFY,
    REMOVE_ALL
}
