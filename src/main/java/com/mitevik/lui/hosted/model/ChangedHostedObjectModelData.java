/*
 * Read access to the changed data of a hosted object: its user columns, the mapping of those
 * columns, and its name.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;

public interface ChangedHostedObjectModelData
{
	UserColumns getUserColumns()
		throws InternalServerException;

	PetrifiableVector<MappedUserColumnInfo> getUserColumnsMapping();

	String getName();
}
