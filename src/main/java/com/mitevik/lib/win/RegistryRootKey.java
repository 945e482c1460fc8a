/*
 * Registry root keys; RegistryUtil hands each constant's name string to its native methods.
 */
package com.mitevik.lib.win;

public enum RegistryRootKey {
	HKEY_LOCAL_MACHINE,
	HKEY_CURRENT_CONFIG,
	HKEY_CURRENT_USER,
	HKEY_CLASSES_ROOT,
	HKEY_USERS,
	HKEY_PERFORMANCE_DATA;
}
