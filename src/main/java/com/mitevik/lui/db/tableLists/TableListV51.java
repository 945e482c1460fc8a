/*
 * Builds the table definitions for schema number 51 from those of list 50. It drops three tables,
 * puts newer definitions for seven others, and registers the single instance under 51 when the
 * class is initialized.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.EventsTableDefV10;
import com.mitevik.lui.db.tableDefs.JobDeliveryStatsTableDefV4;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV11;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV3;
import com.mitevik.lui.db.tableDefs.JobVariantsTableDefV1;
import com.mitevik.lui.db.tableDefs.JobsTableDefV9;
import com.mitevik.lui.db.tableDefs.SocialSharingCountsTableDefV3;

/**
 * Table list for schema number 51: the tables of list 49 (50) with the content variant columns
 * and the new job variants table, without the tables that ToV51Converter drops.
 */
public class TableListV51
    extends TableList
{
    static
    {
        // The private constructor means this is the only instance, which is created once during
        // static initialization.
        TableList.sTableLists.put(51,
                                  new TableListV51());
    }

    // non-public constructor
    private TableListV51()
    {
        // The definitions of list 50 are copied first, so the removals and puts below act on this
        // list's own map. Each put replaces any entry with the same TableID.
        mTableDefs.putAll(getTableList(50).getTableDefs());
        mTableDefs.remove(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE);
        mTableDefs.remove(TableID.LIST_CONTAINER_REDIRECT_TABLE);
        mTableDefs.remove(TableID.MAIL_JOB_REDIRECT_TABLE);
        mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV10.INSTANCE);
        mTableDefs.put(TableID.JOB_DELIVERY_STATS_TABLE,
                       JobDeliveryStatsTableDefV4.INSTANCE);
        mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV9.INSTANCE);
        mTableDefs.put(TableID.JOB_SUMMARIES_TABLE,
                       JobSummariesTableDefV11.INSTANCE);
        mTableDefs.put(TableID.JOB_URL_MAP_TABLE,
                       JobURLMapTableDefV3.INSTANCE);
        mTableDefs.put(TableID.JOB_VARIANTS_TABLE,
                       JobVariantsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SOCIAL_SHARING_COUNTS_TABLE,
                       SocialSharingCountsTableDefV3.INSTANCE);
    }
}
