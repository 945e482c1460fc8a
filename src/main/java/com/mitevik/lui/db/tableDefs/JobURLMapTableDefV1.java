/*
 * Defines, once when the class is initialized, the LUI_JOBURLS_1 table as two INT columns, JOB_REF
 * and URL_REF. It adds one index spanning both, with the last flag set to true, and exposes the
 * result through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobURLMapTable;

/**
 * Definition for the Job URL map table.
 */
@Deprecated
public class JobURLMapTableDefV1 extends ZTableWithIndexes {

    /**
     * The single index uses the one-name constructor form, so its only name is TABLE_NAME + "0_1",
     * which is LUI_JOBURLS_10_1.
     */
    private static final String TABLE_NAME = "LUI_JOBURLS_1";

    /**
     * Assigned once at the end of the static block. It is the sole instance because the
     * constructor is private.
     */
    public static final JobURLMapTableDefV1 INSTANCE;

    // build definitions
    static {
        // define columns in table JobURLMapTable
        final ZColumnDefinition[] a_cols;
        {
            // Both columns use NullableType.AS_EMPTY_STRING. Their positions 0 and 1 are what the
            // index selects through a_cols[0] and a_cols[1].
            a_cols = new ZColumnDefinition[] {
                    new ZColumnDefinition(JobURLMapTable.Col.JOB_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING, "Reference of the job"), // 0
                    new ZColumnDefinition(JobURLMapTable.Col.URL_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_EMPTY_STRING, "Reference of the URL"), // 1
            };
        }

        // define the indexes
        final ZIndexDefinition[] a_indexes = new ZIndexDefinition[] {
                new ZIndexDefinition(TABLE_NAME + "0_1", new ZColumnDefinition[] { a_cols[0], a_cols[1] }, true),
        };

        // build table
        INSTANCE = new JobURLMapTableDefV1(TABLE_NAME, a_cols, a_indexes, "LUI job url map table");
    }

    /**
     * hidden cTor
     */
    private JobURLMapTableDefV1(final String a_name, final ZColumnDefinition[] a_cols,
                                final ZIndexDefinition[] a_indexes, final String a_doc) {
        // Swaps the last two arguments, because the base constructor takes the doc string before
        // the index array.
        super(a_name, a_cols, a_doc, a_indexes);
    }

}
