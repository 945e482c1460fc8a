package com.mitevik.lib.backup;

/**
 * Describes different types of sandbox backup.
 */

public enum SandboxBackupType
{
    SANDBOX,

    SANDBOX_WITH_INDICATOR_FILE
}
