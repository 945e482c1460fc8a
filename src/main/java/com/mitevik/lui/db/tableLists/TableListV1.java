/*
 * Defines the table set for schema version 1, registered under key 1 when getTableList loads this
 * class by name. It differs from TableListV0 only in the events table, which uses
 * EventsTableDefV2. The other ten entries are the same INSTANCE objects used by version 0.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.EventsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV1;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV1;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV1;
import com.mitevik.lui.db.tableDefs.JobsTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV1;
import com.mitevik.lui.db.tableDefs.URLTableDefV1;
import com.mitevik.lui.db.tableDefs.UserAgentsTableDefV1;

public class TableListV1 extends TableList
{
    static
    {
        // The key must match the class-name number 1, or getTableList(1) returns null after
        // loading the class.
        sTableLists.put( 1, new TableListV1() );
    }

    private TableListV1()
    {
        // This is the only entry that changes from version 0.
        mTableDefs.put( TableID.EVENTS_TABLE,                   EventsTableDefV2.INSTANCE );
        // Reusing the version-0 INSTANCE objects means that, for unchanged tables, both versions
        // read the same column and index definitions.
        mTableDefs.put( TableID.JOB_CATALOG_TABLE,              JobCatalogTableDefV1.INSTANCE );
        mTableDefs.put( TableID.JOB_RIGHTS_TABLE,               JobRightsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.JOB_SUMMARIES_TABLE,            JobSummariesTableDefV1.INSTANCE );
        mTableDefs.put( TableID.JOB_URL_MAP_TABLE,              JobURLMapTableDefV1.INSTANCE );
        mTableDefs.put( TableID.JOBS_TABLE,                     JobsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.REPORT_RIGHTS_TABLE,            ReportRightsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.REPORT_SUMMARIES_TABLE,         ReportSummariesTableDefV1.INSTANCE );
        mTableDefs.put( TableID.TABLES_CATALOG_TABLE,           TablesCatalogTableDefV1.INSTANCE );
        mTableDefs.put( TableID.URL_TABLE,                      URLTableDefV1.INSTANCE );
        mTableDefs.put( TableID.USER_AGENTS_TABLE,              UserAgentsTableDefV1.INSTANCE );
    }

}
