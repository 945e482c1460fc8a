/*
 * Defines the LUI_JOBMAPPING_1 table with the same three columns and two unique indexes as
 * MailJobIDMappingTableDefV1. Here, however, ORI_JOB_ID and JOB_ID are sized to 20 characters,
 * while INSTANCE_ID keeps 100. The definition is exposed only through INSTANCE, which the static
 * initializer builds once.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.MailJobIDMappingTable;

/**
 * Table defs for the LUI_JOBMAPPING_1 table, version 2.
 *
 */
public class MailJobIDMappingTableDefV2
    extends ZTableWithIndexes
    {
    /**
     * Serves as the table name and as the prefix of the index names LUI_JOBMAPPING_1_0 and
     * LUI_JOBMAPPING_1_1.
     */
    private static final String TABLE_NAME = "LUI_JOBMAPPING_1";
    /**
     * The sole instance, assigned only by the static block below.
     */
    public static final MailJobIDMappingTableDefV2 INSTANCE;

    /**
     * Column order matters. Index 0 takes positions 0 and 1 (INSTANCE_ID, ORI_JOB_ID), and index 1
     * takes position 2 (JOB_ID). With both unique, a pair such as instance A with job 7 can map to
     * only one local job, and that local job ID can belong to no other pair.
     */
    static
        {
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(MailJobIDMappingTable.Col.INSTANCE_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,           "ID of the system that the job was originally created on"),
            new ZColumnDefinition(MailJobIDMappingTable.Col.ORI_JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,            "ID of the job (no prefix), as assigned at the original system"),
            new ZColumnDefinition(MailJobIDMappingTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,               "ID of the job (no prefix) after import to this system"),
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
        INSTANCE = new MailJobIDMappingTableDefV2(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI mapping table of migrated mail jobs");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private MailJobIDMappingTableDefV2(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // The description is passed before the index array, as the superclass constructor
        // requires.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
