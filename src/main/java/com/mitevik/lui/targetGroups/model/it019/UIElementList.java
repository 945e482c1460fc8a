package com.mitevik.lui.targetGroups.model.it019;

import java.util.Iterator;

/**
 * This class defines an interface for an object which is a list of user interface elements.
 *
 */
public interface UIElementList
{
	/**
	 * get the user interface elements in the list.
	 *
	 */
	ParameterList.UIElementsWithGroupHeadings getmUIElements();

	/**
	 * get the user interface elements in the list.
	 *
	 */
	Iterator<? extends UIElement> getUIElements();

	/**
	 * get the number of user interface elements in the list.
	 *
	 * @return get the number of user interface elements in the list
	 */
	int getUIElementCount();
}
