package com.mitevik.lui.hosted.actions2;

/**
 * Converts HTML source for display in the edit page, and tells whether the result is in expert mode.
 */
public interface CustomizationModeConverter
{
	String getConvertedBody();
	String getPrefix();
	String getSuffix();
	/**
	 * Read after conversion. The edit buffer adopts it as its expert mode.
	 */
	boolean isExpertModeAfterConversion();
}
