package com.mitevik.lui.model.it019;

/**
 * General interface for any entries that can be offered for user selection.
 */
public interface ListEntry {
	/**
	 * Each entry offers two separate strings: an internal value and a display text.
	 */
	public String getmInternalValue();

	public String getmDisplayText();
}
