/*
 * Defines, once when the class is initialized, the LUI_JOBURLS_2 table as two non-nullable INT
 * columns, JOB_REF and URL_REF. It adds one index over both, with the last flag set to true, and
 * exposes the result through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobURLMapTable;

/**
 * Definition for the job URL map table.
 */
public class JobURLMapTableDefV2 extends ZTableWithIndexes {

    /**
     * The index is built with two strings from this prefix, TABLE_NAME + "_0_1" giving
     * LUI_JOBURLS_2_0_1 and TABLE_NAME + "0_1" giving LUI_JOBURLS_20_1.
     */
    private static final String TABLE_NAME = "LUI_JOBURLS_2";

    /**
     * Assigned once at the end of the static block. It is the only instance because the
     * constructor is private.
     */
    public static final JobURLMapTableDefV2 INSTANCE;

    // build definitions
    static {
        // define columns in table JobURLMapTable
        final ZColumnDefinition[] a_cols;
        {
            // Both columns use NullableType.NO. The index picks them by position, so reordering
            // this array changes the indexed column order.
            a_cols = new ZColumnDefinition[] {
                    new ZColumnDefinition(JobURLMapTable.Col.JOB_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the job"), // 0
                    new ZColumnDefinition(JobURLMapTable.Col.URL_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the URL"), // 1
            };
        }

        // define the indexes
        final ZIndexDefinition[] a_indexes = new ZIndexDefinition[] {
                new ZIndexDefinition(TABLE_NAME + "_0_1", TABLE_NAME + "0_1", new ZColumnDefinition[] { a_cols[0], a_cols[1] }, true),
        };

        // build table
        INSTANCE = new JobURLMapTableDefV2(TABLE_NAME, a_cols, a_indexes, "LUI job url map table");
    }

    /**
     * hidden cTor
     */
    private JobURLMapTableDefV2(final String a_name, final ZColumnDefinition[] a_cols,
                                final ZIndexDefinition[] a_indexes, final String a_doc) {
        // The base constructor takes the doc string before the index array, hence the swapped
        // order.
        super(a_name, a_cols, a_doc, a_indexes);
    }

}
