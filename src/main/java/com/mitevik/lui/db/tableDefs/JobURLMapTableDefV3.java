/*
 * Defines, once when the class is initialized, the LUI_JOBURLS_2 table, the same name
 * JobURLMapTableDefV2 uses. It has three non-nullable INT columns: JOB_REF, CONTENT_VARIANT_REF
 * and URL_REF. It adds two indexes and exposes the result through INSTANCE.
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
 * Introduced column {@link JobURLMapTable.Col#CONTENT_VARIANT_REF}
 */
public class JobURLMapTableDefV3 extends ZTableWithIndexes {

    /**
     * Index strings derive from this prefix, e.g. TABLE_NAME + "_0_1_2" gives LUI_JOBURLS_2_0_1_2
     * and TABLE_NAME + "0_1_2" gives LUI_JOBURLS_20_1_2.
     */
    private static final String TABLE_NAME = "LUI_JOBURLS_2";

    /**
     * Assigned once at the end of the static block. It is the only instance because the
     * constructor is private.
     */
    public static final JobURLMapTableDefV3 INSTANCE;

    // build definitions
    static {
        // define columns in table JobURLMapTable
        final ZColumnDefinition[] a_cols;
        {
            // CONTENT_VARIANT_REF sits at position 1, which moves URL_REF to position 2. That is
            // why the indexes use a_cols[2] for the URL. The index over JOB_REF and URL_REF has
            // the last flag set to false. The index over all three columns has it set to true.
            a_cols = new ZColumnDefinition[] {
                new ZColumnDefinition(JobURLMapTable.Col.JOB_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the job"), // 0
                new ZColumnDefinition(JobURLMapTable.Col.CONTENT_VARIANT_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Vector position of the content variant in MailJob.mContentVariants, -1 for newest"), // 1
                new ZColumnDefinition(JobURLMapTable.Col.URL_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the URL"), // 2
            };
        }

        // define the indexes
        final ZIndexDefinition[] a_indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0_2", TABLE_NAME + "0_2", new ZColumnDefinition[] { a_cols[0], a_cols[2] }, false),
            new ZIndexDefinition(TABLE_NAME + "_0_1_2", TABLE_NAME + "0_1_2", new ZColumnDefinition[] { a_cols[0], a_cols[1], a_cols[2] }, true),
        };

        // build table
        INSTANCE = new JobURLMapTableDefV3(TABLE_NAME, a_cols, a_indexes, "LUI job url map table");
    }

    /**
     * hidden cTor
     */
    private JobURLMapTableDefV3(final String a_name, final ZColumnDefinition[] a_cols,
                                final ZIndexDefinition[] a_indexes, final String a_doc) {
        // Passes the doc string before the index array, as the base constructor expects.
        super(a_name, a_cols, a_doc, a_indexes);
    }

}
