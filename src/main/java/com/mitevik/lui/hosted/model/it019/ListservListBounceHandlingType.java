/*
 * Three bounce-handling choices, each a BaseType keyed by its name, with getTypeByName resolving a
 * name to one of them through BaseType's lookup for this class.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

public class ListservListBounceHandlingType extends BaseType {

	static final long serialVersionUID = 8745340980934662571L;
	
	public static final ListservListBounceHandlingType DELETE_BOUNCES_IMMEDIATELY = new ListservListBounceHandlingType("DELETE_BOUNCES_IMMEDIATELY"); //$NON-NLS-1$
	public static final ListservListBounceHandlingType DELAYED_BOUNCE_DELETE = new ListservListBounceHandlingType("DELAYED_BOUNCE_DELETE"); //$NON-NLS-1$
	public static final ListservListBounceHandlingType COLLECT_BOUNCES = new ListservListBounceHandlingType("COLLECT_BOUNCES"); //$NON-NLS-1$


    /**
     * Private, so the three constants above are the only instances this class can create.
     */
    private ListservListBounceHandlingType(final String name) {
        super(name);
    }

    public static ListservListBounceHandlingType getTypeByName(final String theName) {
        return (ListservListBounceHandlingType) BaseType.getTypeByName(ListservListBounceHandlingType.class, theName); 
    }
    
}
