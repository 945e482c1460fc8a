package com.mitevik.lui.hosted.actions2;

/**
 * Constants from older LUI versions which are used for backward-compatible data formats.
 */
public abstract class V1LegacyConstants {
	
	/**
	 * URL parameter for the list page templates of older LUI versions.
	 */
	public static final String URL_PARAM_LIST_PAGES_TEMPLATE = "lPT";
}
