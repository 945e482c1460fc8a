package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.BaseType;

/**
 * Describes how a suffix (or no suffix ("none")) is added to the name of a
 * LISTSERV list.
 */
public class ListservListNameSuffixType extends BaseType {
	static final long serialVersionUID = 6766859294422261584L;

	/**
	 * No suffix.
	 */
	public static final ListservListNameSuffixType NONE = new ListservListNameSuffixType("none");

	/**
	 * The suffix is chosen automatically.
	 */
	public static final ListservListNameSuffixType AUTO = new ListservListNameSuffixType("auto");

	/**
	 * The suffix is entered manually.
	 */
	public static final ListservListNameSuffixType MANUAL = new ListservListNameSuffixType("manual");


    /**
     * The private constructor limits the type to the three constants above. getTypeByName looks
     * them up by "none", "auto" or "manual".
     */
    private ListservListNameSuffixType(String paramName)
    {
        super(paramName);
    } // constructor
    
    public static ListservListNameSuffixType getTypeByName(String pName)
    {
        return (ListservListNameSuffixType)BaseType.getTypeByName(ListservListNameSuffixType.class, pName);
    }
}
