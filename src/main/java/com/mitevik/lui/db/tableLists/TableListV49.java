package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.EventsTableDefV9;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV10;
import com.mitevik.lui.db.tableDefs.SystemInfoTableDefV1;

/**
 * Table list for schema number 49 (also in effect for 50): the tables of list 48 with the device
 * type column in the events table, the new job summaries columns (see ToV49Converter) and the
 * system info table.
 */
public class TableListV49
    extends TableList
{
    static
    {
        TableList.sTableLists.put(49,
                                  new TableListV49());
    }

    // non-public constructor
    private TableListV49()
    {
        mTableDefs.putAll(getTableList(48).getTableDefs());
        mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV9.INSTANCE);
        mTableDefs.put(TableID.JOB_SUMMARIES_TABLE,
                       JobSummariesTableDefV10.INSTANCE);
        mTableDefs.put(TableID.SYSTEM_INFO_TABLE,
                       SystemInfoTableDefV1.INSTANCE);
    }
}
