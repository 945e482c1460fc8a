package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The version 9 jobs table (schema 51, which ToV51Converter creates the indexes of and ToV52Converter drops by name).
 */
class JobsTableDefV9Test {

    /** The non-unique index named for position 3 covers JOB_ID, the column that jobs are looked up by */
    @Test
    void secondIndexIsOnJobID() {
        ZIndexDefinition index = JobsTableDefV9.INSTANCE.mIndexes[1];
        assertEquals("LUI_JOBS_3_3", index.mName);
        assertEquals(1, index.mIndexColumns.length);
        assertEquals(JobsTable.Col.JOB_ID.name(), index.mIndexColumns[0].mName);
    }
}
