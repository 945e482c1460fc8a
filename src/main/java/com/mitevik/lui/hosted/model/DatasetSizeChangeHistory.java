/*
 * Size change history for a list container, passing the LIST_CONTAINER type and the connection to
 * the shared superclass.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.sql.SQLException;

public class DatasetSizeChangeHistory
	extends HostedObjectSizeChangeHistory
{
	public DatasetSizeChangeHistory(Connection conn, ListContainer container)
		throws SQLException
	{
		super(container, HostedObjectType.LIST_CONTAINER, conn);
	}
}
