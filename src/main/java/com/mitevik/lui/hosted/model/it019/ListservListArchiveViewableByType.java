/*
 * Three visibility levels for a list's archives, each a BaseType registered under its name, plus
 * the mapping of each level to the word written into the list header; getTypeByName finds a level
 * by that name through BaseType's lookup for this class.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

public class ListservListArchiveViewableByType extends BaseType {

	static final long serialVersionUID = -334072694628476282L;
	
	public static final ListservListArchiveViewableByType ANYONE = new ListservListArchiveViewableByType("ANYONE"); //$NON-NLS-1$
	public static final ListservListArchiveViewableByType SUBSCRIBERS_ONLY = new ListservListArchiveViewableByType("SUBSCRIBERS_ONLY"); //$NON-NLS-1$
	public static final ListservListArchiveViewableByType ADMIN_ONLY = new ListservListArchiveViewableByType("ADMIN_ONLY"); //$NON-NLS-1$
	
    public ListservListArchiveViewableByType(final String name) {
        super(name);
    }

    public static ListservListArchiveViewableByType getTypeByName(final String theName) {
        return (ListservListArchiveViewableByType) BaseType.getTypeByName(ListservListArchiveViewableByType.class, theName); 
    }

	/**
	 * ANYONE gives "Public" and SUBSCRIBERS_ONLY gives "Private"; every other instance, ADMIN_ONLY
	 * included, falls through to "Owner".
	 */
	public String getValueForHeader() {
		if (this == ANYONE)
			return "Public"; //$NON-NLS-1$
		else if (this == SUBSCRIBERS_ONLY)
			return "Private"; //$NON-NLS-1$
		else
			return "Owner"; //$NON-NLS-1$
	}
}
