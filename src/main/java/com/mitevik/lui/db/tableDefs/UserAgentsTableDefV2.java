/*
 * Describes version 2 of the LUI user agents table, LUI_USRAGS_2, with the same REF and AGENT
 * columns as version 1 but NullableType.NO on both. Its index on REF uses the two-name
 * ZIndexDefinition form. The private constructor behind INSTANCE passes the arrays to
 * ZTableWithIndexes.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.UserAgentsTable;

@Deprecated
public class UserAgentsTableDefV2 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    private static final String TABLE_NAME = "LUI_USRAGS_2";
    
    
    /**
     * REF at position 0 is the column the index selects.
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    UserAgentsTable.Col.REF,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.NO,
                    "Reference of this user agent"),
            new ZColumnDefinition(
                    UserAgentsTable.Col.AGENT,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.NO,
                    "The user agent string")            
        };
    
    
    /**
     * The names are LUI_USRAGS_2_0 and LUI_USRAGS_20. This array must follow columns so that
     * columns[0] is non-null.
     */
    private static ZIndexDefinition[] indexes =
    {
        new ZIndexDefinition(
                TABLE_NAME + "_0",
                TABLE_NAME + "0",
                new ZColumnDefinition[]{columns[0]},
                true
                )
    };


    /**
     * Object instance.
     */
    public static final UserAgentsTableDefV2 INSTANCE = new UserAgentsTableDefV2();


    /**
     * Private, so INSTANCE is the single object, and it is created after both arrays.
     */
    private UserAgentsTableDefV2()
    {
        super(TABLE_NAME,  columns, "LUI user agents table", indexes);
    }
}
