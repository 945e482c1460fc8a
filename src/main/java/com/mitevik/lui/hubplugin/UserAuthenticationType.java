/*
 * Enumerates three user authentication types: internal passwords, Windows AD and LDAPS.
 */
package com.mitevik.lui.hubplugin;

public enum UserAuthenticationType {
	INTERNAL_PASSWORDS,
	WINDOWS_AD,
	LDAPS;
}
