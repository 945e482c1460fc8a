package com.mitevik.lui.targetGroups.model.it019;

/**
 * This interface identifies UI elements which provide a text edit field to
 * the user.
 *
 */
public interface UIElementEditField
{
	/**
	 * Get the value.
	 *
	 * @return the value
	 */
	String getmValue();

	/**
	 * set the value.
	 *
	 * @param pValue the value to set
	 */
	void setmValue(
		final String pValue
	);
}
