package com.mitevik.lui.model;

/**
 * Common view of a collaboration member: its reference and its combined roles.
 */
public interface CollaborationMember
{
	Integer getmRef();

	/***
	@return Combined roles of this member.
	***/
	int getCombinedRoles();
}//class CollaborationMember
