package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.JobsTableDefV10;

/**
 * Table list for schema number 52, the current one: the tables of list 51 with the jobs table
 * that ToV52Converter converts to.
 */
public class TableListV52
    extends TableList
{
    static
    {
        TableList.sTableLists.put(52,
                                  new TableListV52());
    }

    // non-public constructor
    private TableListV52()
    {
        mTableDefs.putAll(getTableList(51).getTableDefs());
        mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV10.INSTANCE);
    }
}
