package com.mitevik.lui.model.it019;

/**
 * Possible types of statistical information displayed by LUI (view rate, click rate, share count), each associated with
 * a resource key for human-readable representation.
 */
public enum StatisticsType
	{
	/**
	 * Resource key names are camel-case forms of the constant names, e.g. CLICK_RATE uses
	 * "clickRate".
	 */
	VIEW_RATE("viewRate"), CLICK_RATE("clickRate"), SHARE_COUNT("shareCount");

	public final String mResourceKeyName;

	private StatisticsType(String resourceKeyName)
		{
		mResourceKeyName = resourceKeyName;
		}
	}
