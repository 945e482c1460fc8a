/*
 * Tracks size changes of a hosted list by handing the list, the HOSTED_LIST object type and the
 * JDBC connection to the base history class.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;

import java.sql.Connection;
import java.sql.SQLException;

public class HostedListSizeChangeHistory extends HostedObjectSizeChangeHistory
{
    public HostedListSizeChangeHistory(Connection connection, HostedListBase listToTrack) throws SQLException
    {
        super(listToTrack, HostedObjectType.HOSTED_LIST, connection);
    }
}
