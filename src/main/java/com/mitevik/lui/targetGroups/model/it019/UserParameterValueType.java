package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.BaseType;

/**
 * Enumeration of all parameter value types.
 *
 */
public class UserParameterValueType extends BaseType
{
	static final long serialVersionUID = -8913027820044899754L;
    /**
     * Multiple numbers.
     */
    public static final UserParameterValueType MULTIPLE_NUMBERS = new UserParameterValueType("multipleNumbers");
    /**
     * Multiple strings.
     */
    public static final UserParameterValueType MULTIPLE_STRINGS = new UserParameterValueType("multipleStrings");
    /**
     * This is a single entry out of a list.
     */
    public static final UserParameterValueType SINGLE_LIST_ENTRY = new UserParameterValueType("singleListEntry");
    /**
     * Multiple entries out of a list.
     */
    public static final UserParameterValueType MULTIPLE_LIST_ENTRIES = new UserParameterValueType("multipleListEntries");
    /**
     * This is just a single number.
     */
    public static final UserParameterValueType SINGLE_NUMBER = new UserParameterValueType("singleNumber");
    /**
     * This is just a single string.
     */
    public static final UserParameterValueType SINGLE_STRING = new UserParameterValueType("singleString");
    /**
     * This is just a single boolean.
     */
    public static final UserParameterValueType SINGLE_BOOLEAN = new UserParameterValueType("singleBoolean");
	/**
	 * Tracked links.
     */
    public static final UserParameterValueType TRACKED_LINKS = new UserParameterValueType("trackedLinks");
    /**
     * Social media.
     */
    public static final UserParameterValueType SOCIAL_MEDIA = new UserParameterValueType("socialMedia");
	/**
	 * Tracked actions.
     */
    public static final UserParameterValueType TRACKED_ACTIONS = new UserParameterValueType("trackedActions");

    /**
     * The constructor is public, so types other than the constants above can be created.
     */
    public UserParameterValueType(final String pName)
    {
        super(pName);
    }

    public static UserParameterValueType getTypeByName(final String pName)
    {
		// pName is one of the strings given to the constants above, e.g. "singleListEntry" for
		// SINGLE_LIST_ENTRY. The result is cast to this class.
		return (UserParameterValueType) getTypeByName(UserParameterValueType.class, pName);
    }
}
