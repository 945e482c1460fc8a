package com.mitevik.lui.report.model.v08;

public enum ClickRatesRelativeTo
{
	/**
	 * Click rates are relative to the number of messages that did not bounce.
	 */
	UNBOUNCED,
	/**
	 * Click rates are relative to the number of messages opened (read).
	 */
	OPENED;
}
