package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;

public enum ListservListBounceAutomation {
	/**
	 * Each constant carries its exact header text; SEMI_AUTO, for example, writes "Semi-Auto".
	 */
	MANUAL("Manual"),
	SEMI_AUTO("Semi-Auto"),
	FULL_AUTO("Full-Auto");

    /**
     * The version of this enum value that appears in headers
     */
	@NotNull
    public final String mValueForHeader;
    
	private ListservListBounceAutomation(String valueForHeader)
	{
		mValueForHeader = valueForHeader;
	}
}
