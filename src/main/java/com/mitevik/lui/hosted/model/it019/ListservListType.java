/*
 * Defines the five fixed listserv list kinds as constants, each with a tag used for lookup by name
 * through BaseType and an index from 0 to 4.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

/**
 * Selector of listserv type list.
 */

public class ListservListType extends BaseType {

	static final long serialVersionUID = -8388085581047047633L;
	
	public static final ListservListType STANDARD_ANNOUNCEMENT =
		new ListservListType("STANDARD_ANNOUNCEMENT", 0);

	public static final ListservListType ANNOUNCEMENT =
		new ListservListType("ANNOUNCEMENT", 1);

	public static final ListservListType FREE_DISCUSSION =
		new ListservListType("FREE_DISCUSSION", 2);

	public static final ListservListType MODERATED_DISCUSSION =
		new ListservListType("MODERATED_DISCUSSION", 3);

	public static final ListservListType ADVANCED =
		new ListservListType("ADVANCED", 4);
		
	/**
	 * Marked transient, so serialization does not store it.
	 */
	public final transient int mIndex;

    private ListservListType (final String pTag, final int pIndex) {
        super(pTag);
        mIndex = pIndex;
    }

    /**
     * Casts the BaseType result, which is looked up by the tags given above, such as ANNOUNCEMENT.
     */
    public static ListservListType getTypeByName (final String pName) {
        return (ListservListType)BaseType.getTypeByName(ListservListType.class, pName);
    }

	public int getmIndex() {
		return mIndex;
	}
}
