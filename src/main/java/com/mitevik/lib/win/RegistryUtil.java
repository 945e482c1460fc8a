/*
 * Reads, writes and deletes Windows registry values and keys through native code. Each public
 * method turns the RegistryRootKey into its constant name and forwards to a private native
 * overload with the same remaining arguments. The only Java-side logic is the unboxing in the
 * Integer overload of setIntValue and the key-name split in deleteKey.
 */
package com.mitevik.lib.win;

public class RegistryUtil {
	static {
		// Load failures are swallowed so the class still initializes; a missing library then
		// surfaces as UnsatisfiedLinkError at the first native call.
		try {
			System.loadLibrary("lsoftlib");
		} catch (Throwable e) {
		}
	}

	private RegistryUtil() {
	}

	public static String getStringValue(RegistryRootKey rootKey, String keyPath, String valueName) throws RegistryException {
		return getStringValue(rootKey.toString(), keyPath, valueName);
	}
	private static native String getStringValue(String rootKey, String keyPath, String valueName) throws RegistryException;
	
	public static Integer getIntValue(RegistryRootKey rootKey, String keyPath, String valueName) throws RegistryException {
		return getIntValue(rootKey.toString(), keyPath, valueName);
	}
	private static native Integer getIntValue(String rootKey, String keyPath, String valueName) throws RegistryException;

	public static void setStringValue(RegistryRootKey rootKey, String keyPath, String valueName, String value) throws RegistryException {
		setStringValue(rootKey.toString(), keyPath, valueName, value);
	}
	private static native void setStringValue(String rootKey, String keyPath, String valueName, String value) throws RegistryException;

	public static void setIntValue(RegistryRootKey rootKey, String keyPath, String valueName, int value) throws RegistryException {
		setIntValue(rootKey.toString(), keyPath, valueName, value);
	}
	private static native void setIntValue(String rootKey, String keyPath, String valueName, int value) throws RegistryException;

	/**
	 * Unboxes value to reach the int native, so a null value throws NullPointerException before
	 * any native code runs.
	 */
	public static void setIntValue(RegistryRootKey rootKey, String keyPath, String valueName, Integer value) throws RegistryException {
		setIntValue(rootKey.toString(), keyPath, valueName, value);
	}
	
	public static void deleteEntry(RegistryRootKey rootKey, String keyPath, String valueName) throws RegistryException {
		deleteEntry(rootKey.toString(), keyPath, valueName);
	}
	private static native void deleteEntry(String rootKey, String keyPath, String valueName) throws RegistryException;
	
	public static void deleteKey(RegistryRootKey rootKey, String parentPath, String keyName) throws RegistryException {
		// Only the last backslash splits: parentPath Software with keyName Vendor\App becomes
		// parentPath Software\Vendor and keyName App, so the native call always receives a
		// single-level key name.
		int pos = keyName.lastIndexOf('\\');
		if (pos > -1) {
			parentPath = parentPath + "\\" + keyName.substring(0, pos);
			keyName = keyName.substring(pos + 1);
		}
		deleteKey(rootKey.toString(), parentPath, keyName);
	}
	private static native void deleteKey(String rootKey, String keyPath, String keyName) throws RegistryException;
}
