package com.mitevik.hub.adminui;

/**
 * In HUB is used as an interface for entity that can return a notion of a unique id.
 * 
 * E.g. used as a parameter when listing users that belong to a group.
 */
public interface GroupIdSupplier {

	/**
	 * GroupInfoBase returns this id lower-cased.
	 */
	public String getUniqueGroupId();
}
