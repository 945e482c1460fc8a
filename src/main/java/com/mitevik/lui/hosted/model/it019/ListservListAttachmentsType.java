/*
 * Five named attachment-policy values, each built from its name through BaseType, with
 * getTypeByName resolving a name back to one of them by asking BaseType's lookup for this class
 * and casting the result.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

public class ListservListAttachmentsType extends BaseType {
    
	static final long serialVersionUID = 6771875377519504173L;
	
	public static final ListservListAttachmentsType SOME_ALLOWED = new ListservListAttachmentsType("SOME_ALLOWED"); //$NON-NLS-1$
	public static final ListservListAttachmentsType SOME_ALLOWED_CUT_OFF = new ListservListAttachmentsType("SOME_ALLOWED_CUT_OFF"); //$NON-NLS-1$
	public static final ListservListAttachmentsType ALL_ALLOWED = new ListservListAttachmentsType("ALL_ALLOWED"); //$NON-NLS-1$
	public static final ListservListAttachmentsType CUT_OFF = new ListservListAttachmentsType("CUT_OFF"); //$NON-NLS-1$
	public static final ListservListAttachmentsType REJECT_POSTING = new ListservListAttachmentsType("REJECT_POSTING"); //$NON-NLS-1$


    public ListservListAttachmentsType(final String name) {
        super(name);
    }

    /**
     * The cast relies on BaseType's lookup for this class handing back an instance of this class.
     */
    public static ListservListAttachmentsType getTypeByName(final String theName) {
        return (ListservListAttachmentsType) BaseType.getTypeByName(ListservListAttachmentsType.class, theName); 
    }
    
}
