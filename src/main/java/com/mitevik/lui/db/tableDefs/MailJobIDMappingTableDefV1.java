/*
 * Defines the LUI_JOBMAPPING_1 table, which pairs an instance ID and the job ID given there
 * (ORI_JOB_ID) with a job ID on this system (JOB_ID); each column is a string of up to 100
 * characters. Two unique indexes enforce the mapping in both directions. The first covers
 * INSTANCE_ID and ORI_JOB_ID, so each job from a given instance maps at most once. The second
 * covers JOB_ID alone, so no local job ID is claimed by two source jobs. The static initializer
 * builds the arrays and stores the single instance in INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.MailJobIDMappingTable;

/**
 * Table defs for the LUI_JOBMAPPING_1 table, version 1.
 *
 */
    @Deprecated
public class MailJobIDMappingTableDefV1
    extends ZTableWithIndexes
    {
    /**
     * Serves as the table name and the index-name prefix. The indexes are LUI_JOBMAPPING_1_0 and
     * LUI_JOBMAPPING_1_1, each with a fixed second name that drops the last underscore.
     */
    private static final String TABLE_NAME = "LUI_JOBMAPPING_1";
    /**
     * Set once, at the end of the static block, after both arrays exist. The first index takes
     * column positions 0 and 1 and the second takes position 2, so the column order must not
     * change.
     */
    public static final MailJobIDMappingTableDefV1 INSTANCE;

    //-----------------------------------------------------------------------------------------------------------------

    static
        {
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(MailJobIDMappingTable.Col.INSTANCE_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,           "ID of the system that the job was originally created on"),
            new ZColumnDefinition(MailJobIDMappingTable.Col.ORI_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,            "ID of the job (no prefix), as assigned at the original system"),
            new ZColumnDefinition(MailJobIDMappingTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,               "ID of the job (no prefix) after import to this system"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
            {
            new ZIndexDefinition(TABLE_NAME + "_0",
                                 "LUI_JOBMAPPING_10",
                                 new ZColumnDefinition[]{ columnDefinitions[0], columnDefinitions[1]},
                                 true /*unique*/
            ),
            new ZIndexDefinition(TABLE_NAME + "_1",
                                 "LUI_JOBMAPPING_11",
                                 new ZColumnDefinition[]{ columnDefinitions[2]},
                                 true /*unique*/
            ),
            };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new MailJobIDMappingTableDefV1(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI mapping table of migrated mail jobs");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private MailJobIDMappingTableDefV1(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // Arguments are passed on with the description and the index array swapped into the
        // superclass's order.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
