package com.mitevik.lui.hubplugin.it019.form;

/**
 * A Boolean field that can also be marked with the INHERIT
 * state.
 */
public enum InheritableBoolean {

	/**
	 * Declaration order sets the ordinals, so reordering these changes any ordinal-based mapping.
	 */
	INHERIT,
	FALSE,
	TRUE;

}
