package com.mitevik.hub.adminui;

import com.mitevik.lib.util.Util;

import java.io.Serializable;

/**
 * Represents a group (scope) by its id and name.
 */
public class GroupInfoBase implements Serializable, GroupIdSupplier {

	private static final long serialVersionUID = 8368922165810317198L;

	/**
	 * Unique id, stored lower-cased. Groups are identified by this id.
	 */
	public final String mId;
	
	/**
	 * Human-readable name, stored lower-cased.
	 */
	protected String mName;

	/**
	 * @param id  any String identifying this entity uniquely; case-insensitive
	 * @param name  human-readable name
	 */
	public GroupInfoBase(String id, String name)	{
		// Id and name are lower-cased on entry, so ids differing only in case are equal. A null id
		// or name throws NullPointerException.
		mId = id.toLowerCase();
		mName = name.toLowerCase();
	}

	@Override
	public String getUniqueGroupId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName.toLowerCase();
	}

	public StringBuilder appendLogMessagePart(StringBuilder sb) {
		sb.append(mName);
		return sb;
	}

	/**
	 * @return 0 if the name equals
	 */
	public int compareTo(final GroupInfoBase aOther)	{
		// GroupInfoBase is not declared Comparable itself. Only GroupInfo implements Comparable,
		// with the same name order.
		return mName.compareTo(aOther.mName);
	}
	
	@Override
	public boolean equals(Object aObject) {
		if (aObject instanceof GroupInfoBase) {
			// Equality and hash use only the id. A group renamed through setName keeps its place
			// in hash-based collections.
			return Util.areObjectsEqual(mId, ((GroupInfoBase)aObject).mId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

}
