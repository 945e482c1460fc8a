/*
 * Describes version 1 of the LUI user agents table, LUI_USRAGS_1, with two columns: an INT
 * reference and the agent string, both NullableType.AS_EMPTY_STRING. One index covers the
 * reference. TABLE_NAME is private here, so other classes reach this schema only through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.UserAgentsTable;

/**
 * The table that contains the user agents.
 */
@Deprecated
public class UserAgentsTableDefV1 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    private static final String TABLE_NAME = "LUI_USRAGS_1";
    
    
    /**
     * REF must stay first, since the index uses columns[0].
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    UserAgentsTable.Col.REF,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Reference of this user agent"),
            new ZColumnDefinition(
                    UserAgentsTable.Col.AGENT,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "The user agent string")            
        };
    
    
    /**
     * Follows columns in the source so that array is initialized first. The index name is
     * LUI_USRAGS_10.
     */
    private static ZIndexDefinition[] indexes =
    {
        new ZIndexDefinition(
                TABLE_NAME + "0",
                new ZColumnDefinition[]{columns[0]},
                true
                )
    };


    /**
     * Object instance.
     */
    public static final UserAgentsTableDefV1 INSTANCE = new UserAgentsTableDefV1();


    /**
     * Private, so INSTANCE, declared after both arrays, is the only object.
     */
    private UserAgentsTableDefV1()
    {
        super(TABLE_NAME,  columns, "LUI user agents table", indexes);
    }
}
