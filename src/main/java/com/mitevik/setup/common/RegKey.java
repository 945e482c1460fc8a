/*
 * Maps each registry key that the setup reads or writes to its root hive and path, and wraps the
 * RegistryUtil calls so that callers name a key and a RegEntry value instead of passing raw
 * strings. Every constant here sits under HKEY_LOCAL_MACHINE. The get, set and delete methods work
 * on string values inside the key, deleteSubkey removes a child of it, and deleteFromParent
 * removes the key itself by splitting its own path into a parent path and a last segment.
 */
package com.mitevik.setup.common;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.RegistryRootKey;
import com.mitevik.lib.win.RegistryUtil;

/**
 * The registry keys the setup reads and writes. The value names come from RegEntry.
 */
public enum RegKey
{
    MITEVIK_ROOT(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mitevik"),
    LMA(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mitevik\\LMA"),
    OLD_LMA(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mitevik\\OldLMA"),
    OLD_LUI(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mitevik\\OldLMA\\LUI"),
    OLD_MYSQL(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mitevik\\LMAMySQL"),
    LISTSERV(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mitevik\\ListServer"),
    LISTSERV_SERVICE(RegistryRootKey.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\ListServer"),
    SMTPL_SERVICE(RegistryRootKey.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\SMTPL"),
    UNINSTALL_LMA(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\LMA"),
    WINDOWS_CURRENT_VERSION(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"),
    EXPLORER_SHELL_FOLDERS(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders"),
    VS_CPP_REDISTRIBUTABLE_RUNTIME_MIMIMUM(RegistryRootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x64");

    /**
     * Fixed per constant; every method resolves its target from this root and path pair.
     */
    private final RegistryRootKey mRoot;
    private final String mPath;

    RegKey(RegistryRootKey pRoot, String pPath)
    {
        mRoot = pRoot;
        mPath = pPath;
    }

    /**
     * @return the value, or <code>null</code> if it is not set
     */
    public String get(RegEntry pEntry) throws RegistryException
    {
        return RegistryUtil.getStringValue(mRoot, mPath, pEntry.mName);
    }

    public void set(RegEntry pEntry, String pValue) throws RegistryException
    {
        set(pEntry.mName, pValue);
    }

    /**
     * Writes a value by its raw name, for values that have no RegEntry constant.
     */
    public void set(String pName, String pValue) throws RegistryException
    {
        RegistryUtil.setStringValue(mRoot, mPath, pName, pValue);
    }

    /**
     * Removes one value from this key and leaves the key and its other values in place.
     */
    public void delete(RegEntry pEntry) throws RegistryException
    {
        RegistryUtil.deleteEntry(mRoot, mPath, pEntry.mName);
    }

    public void deleteSubkey(String pName) throws RegistryException
    {
        RegistryUtil.deleteKey(mRoot, mPath, pName);
    }

    /**
     * Deletes this key itself.
     */
    public void deleteFromParent() throws RegistryException
    {
        // Every path here contains a backslash, so lPos is never -1; SMTPL_SERVICE, for example,
        // splits into parent "SYSTEM\CurrentControlSet\Services" and child "SMTPL".
        int lPos = mPath.lastIndexOf('\\');
        RegistryUtil.deleteKey(mRoot, mPath.substring(0, lPos), mPath.substring(lPos + 1));
    }

    /**
     * Any RegistryException from the delete is dropped, so callers cannot tell whether the key was
     * actually removed.
     */
    public void deleteFromParentIgnoringFailures()
    {
        try
        {
            deleteFromParent();
        }
        catch (RegistryException e)
        {
            // nothing to do
        }
    }
}
