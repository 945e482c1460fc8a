package com.mitevik.lui.hosted.model.it019;

import java.util.Vector;

/**
 * Interface for objects which represent Listserv list header
 * DEFAULT-OPTIONS settings.
 */
public interface ListservListDefaultOptionsSetting
{
	/**
	 * Adds the values for this setting to the given list of values.
	 * @param values
	 * 		<code>Vector</code> of values to which this option's value(s) are to be added.
	 */
	public void addToValues(Vector<String> values);
}
