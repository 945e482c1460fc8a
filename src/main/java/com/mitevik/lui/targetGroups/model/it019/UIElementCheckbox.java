/*
 * Declares a getter and setter for an element's boolean value.
 */
package com.mitevik.lui.targetGroups.model.it019;

public interface UIElementCheckbox
{
	boolean getmBooleanValue();

	void setmBooleanValue(
		final boolean pValue
	);
}
