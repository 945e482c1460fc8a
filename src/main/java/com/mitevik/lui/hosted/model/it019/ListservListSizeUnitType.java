/*
 * Defines the named size units (lines, kilobytes, megabytes) on top of BaseType. getTypeByName
 * resolves a name to one of these instances through the BaseType lookup keyed by this class.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

public class ListservListSizeUnitType extends BaseType
{
	static final long serialVersionUID = -1688609791195156570L;

	public static final ListservListSizeUnitType LINES = new ListservListSizeUnitType("LINES");

	public static final ListservListSizeUnitType KILOBYTES = new ListservListSizeUnitType("KILOBYTES");

	public static final ListservListSizeUnitType MEGABYTES = new ListservListSizeUnitType("MEGABYTES");

    public ListservListSizeUnitType(final String aName)
	{
		super(aName);
	}

	public static ListservListSizeUnitType getTypeByName(final String aName)
	{
		// Calls the inherited two-argument overload rather than itself, then casts the result to
		// this type.
		return (ListservListSizeUnitType) getTypeByName(ListservListSizeUnitType.class, aName);
	}
}
