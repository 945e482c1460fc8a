/*
 * Compares two structure states to report which list options, and whether user columns, a change
 * from this state to the target would affect.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.Collection;

public interface StructureChangeState
{
	Collection<ExposedListOptionBase> getListOptionsAffectedByChange(StructureChangeState target);

	boolean areUserColumnsAffectedByChange(StructureChangeState target);
}
