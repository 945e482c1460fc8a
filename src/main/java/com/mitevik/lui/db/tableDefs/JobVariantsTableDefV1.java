/*
 * Defines, once when the class is initialized, the LUI_JOB_VARIANTS_1 table as five columns keyed
 * by JobVariantsTable.Col, plus two indexes, and exposes the result through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobVariantsTable;

/**
 * The static block creates the one instance. Its three leading columns are non-nullable and its
 * last two use NullableType.AS_NULL.
 */
public class JobVariantsTableDefV1 extends ZTableWithIndexes {

    /**
     * Both indexes use the one-name form built from this prefix, giving LUI_JOB_VARIANTS_1_0_1 and
     * LUI_JOB_VARIANTS_1_2.
     */
    private static final String TABLE_NAME = "LUI_JOB_VARIANTS_1";

    /**
     * Assigned once at the end of the static block. It is the only instance because the
     * constructor is private.
     */
    public static final JobVariantsTableDefV1 INSTANCE;

    // build definitions
    static {
        // define columns in table JobVariantsTable
        final ZColumnDefinition[] a_cols;
        {
            // Indexes refer to these entries by position. The pair JOB_ID and CONTENT_VARIANT_REF
            // (0 and 1) forms the index with the last flag set to true. EARLIEST_SEND_DATE (2)
            // alone forms one with the flag set to false. TITLE and UNSUBSCRIBE_COUNT get no
            // index. JOB_ID passes the same third argument, 20, as the JOB_ID column of the job
            // summaries definitions.
            a_cols = new ZColumnDefinition[] {
                new ZColumnDefinition(JobVariantsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the job"), // 0
                new ZColumnDefinition(JobVariantsTable.Col.CONTENT_VARIANT_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Reference of the content variant"), // 1
                new ZColumnDefinition(JobVariantsTable.Col.EARLIEST_SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The timestamp when this variant was created"), // 2
                new ZColumnDefinition(JobVariantsTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The variant title"), // 3
                new ZColumnDefinition(JobVariantsTable.Col.UNSUBSCRIBE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The unsubscribe count for this variant"), // 4
            };
        }

        // define the indexes
        final ZIndexDefinition[] a_indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0_1", new ZColumnDefinition[] { a_cols[0], a_cols[1] }, true),
            new ZIndexDefinition(TABLE_NAME + "_2", new ZColumnDefinition[] { a_cols[2] }, false),
        };

        // build table
        INSTANCE = new JobVariantsTableDefV1(TABLE_NAME, a_cols, a_indexes, "LUI job variants table");
    }

    /**
     * hidden cTor
     */
    private JobVariantsTableDefV1(final String a_name, final ZColumnDefinition[] a_cols,
                                          final ZIndexDefinition[] a_indexes, final String a_doc) {
        // Swaps the last two arguments, because the base constructor expects the doc string before
        // the index array.
        super(a_name, a_cols, a_doc, a_indexes);
    }

}
